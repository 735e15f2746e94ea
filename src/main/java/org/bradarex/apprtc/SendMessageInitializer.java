package org.bradarex.apprtc;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpHeaders;

class SendMessageInitializer implements GoogleClientRequestInitializer {
    final SendMessageTask task;

    SendMessageInitializer(SendMessageTask task){
        this.task = task;
    }

    @Override
    public void initialize(AbstractGoogleClientRequest<?> request) {

        request.setDisableGZipContent(true);

        HttpHeaders headers = request.getRequestHeaders();

        headers.set("usrToken", task.service.signWithUserToken(task.from)); //auth header

        request.setRequestHeaders(headers);
    }

}
