/*
 * Builds the request initializer from either a SendMessageTask or an InviteFriendTask. Every
 * request it initializes is signed by the task's CallService over an id captured at construction.
 */
package org.bradarex.apprtc;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpHeaders;

/**
 * Per-request setup for SendMessageTask and InviteFriendTask clients: the body is sent uncompressed
 * and a "usrToken" header is added.
 */
class SendMessageInitializer implements GoogleClientRequestInitializer {
    private final CallService service;
    /**
     * Sender id from SendMessageTask, or userId from InviteFriendTask.
     */
    private final String signedValue;

    SendMessageInitializer(SendMessageTask task){
        this.service = task.service;
        this.signedValue = task.from;
    }

	SendMessageInitializer(InviteFriendTask sendMessageTask) {
		this.service = sendMessageTask.callService;
		this.signedValue = sendMessageTask.userId;
	}

    @Override
    public void initialize(AbstractGoogleClientRequest<?> request) {

        request.setDisableGZipContent(true);

        HttpHeaders headers = request.getRequestHeaders();

        // Signing runs again on every request rather than once at construction; set replaces any
        // earlier usrToken value.
        headers.set("usrToken", service.signWithUserToken(signedValue)); //auth header

        request.setRequestHeaders(headers);
    }

}
