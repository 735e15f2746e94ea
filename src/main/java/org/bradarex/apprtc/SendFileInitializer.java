/*
 * Applied to each request a SendFileTask's client creates: GZip compression of the body is turned
 * off, and a "usrToken" header is set from signWithUserToken on the task's userId. It reads the
 * task's package-private fields at request time.
 */
package org.bradarex.apprtc;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpHeaders;

class SendFileInitializer implements GoogleClientRequestInitializer {
    final SendFileTask task;

    SendFileInitializer(SendFileTask task){
        this.task = task;
    }

    @Override
    public void initialize(AbstractGoogleClientRequest<?> request) {

        request.setDisableGZipContent(true);

        HttpHeaders headers = request.getRequestHeaders();

        headers.set("usrToken", task.service.signWithUserToken(task.userId)); //auth header
        request.setRequestHeaders(headers);
    }
}
