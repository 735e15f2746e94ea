/*
 * Sets up each API request made for a SendRegistrationTask: gzip is turned off and a usrToken
 * header is added, holding the listener's user id signed by the listener's service with
 * signWithUserToken, so the signature is keyed by the current user token.
 */
package org.bradarex.apprtc;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpHeaders;

class RequestHeaderInitializer implements GoogleClientRequestInitializer {
    private final SendRegistrationTask task;

    @Override
    public void initialize(AbstractGoogleClientRequest<?> abstractGoogleClientRequest) {
        abstractGoogleClientRequest.setDisableGZipContent(true);
        HttpHeaders headers = abstractGoogleClientRequest.getRequestHeaders();
        headers.set("usrToken", task.listener.service.signWithUserToken(task.listener.userId));

        abstractGoogleClientRequest.setRequestHeaders(headers);
    }

    RequestHeaderInitializer(SendRegistrationTask task) {
        this.task = task;
    }
}
