/*
 * Applied to each request a SetProfilePictureTask's client creates: it sends the body uncompressed
 * and sets a "usrToken" header from signWithUserToken on the task's userId, which it reads when
 * each request is built.
 */
package org.bradarex.apprtc;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpHeaders;

class SetProfilePictureInitializer implements GoogleClientRequestInitializer {
    final SetProfilePictureTask task;

    SetProfilePictureInitializer(SetProfilePictureTask task){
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
