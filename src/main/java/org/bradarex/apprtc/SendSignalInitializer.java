/*
 * Prepares each request of the chat-message client built in SendSignalTask: the body is sent
 * without GZip and a usrToken header signed from the task's callService and userId is added.
 */
package org.bradarex.apprtc;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpHeaders;

class SendSignalInitializer implements GoogleClientRequestInitializer {


	private final SendSignalTask task;

	SendSignalInitializer(SendSignalTask sendSignalTask) {
		this.task=sendSignalTask;
	}


    @Override
    public void initialize(AbstractGoogleClientRequest<?> abstractGoogleClientRequest) {
        // disable GZip
        abstractGoogleClientRequest.setDisableGZipContent(true);
        // set headers
        HttpHeaders headers = abstractGoogleClientRequest.getRequestHeaders();
        // Reads the task's package-private fields, so SendSignalTask must keep callService and
        // userId visible in the package.
        headers.set("usrToken", task.callService.signWithUserToken(task.userId));
        abstractGoogleClientRequest.setRequestHeaders(headers);
    }
}
