/*
 * Prepares each request of the registration-id client built in TokenRequestTask: GZip of the body
 * is turned off and a usrToken header is set.
 */
package org.bradarex.apprtc;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpHeaders;

class TokenRequestInitializer implements GoogleClientRequestInitializer {

    private final TokenRequestTask requestTask;

    TokenRequestInitializer(TokenRequestTask requestTask) {
        this.requestTask =requestTask;

    }
    @Override
    public void initialize(AbstractGoogleClientRequest<?> abstractGoogleClientRequest) {
        // disable GZip
        abstractGoogleClientRequest.setDisableGZipContent(true);
        HttpHeaders headers = abstractGoogleClientRequest.getRequestHeaders();
        // The signing inputs come from the FirebaseTokenListener behind the task, and use its raw
        // userId rather than the package-prefixed user key sent in the payload.
        headers.set("usrToken", requestTask.listener.callService.signWithUserToken(requestTask.listener.userId));

        abstractGoogleClientRequest.setRequestHeaders(headers);
    }
}
