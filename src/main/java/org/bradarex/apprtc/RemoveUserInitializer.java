/*
 * Prepares each request of the remove-user client built in RemoveUserTask: turns off GZip for the
 * request body and adds a usrToken header signed from the task's callService and userId.
 */
package org.bradarex.apprtc;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpHeaders;

class RemoveUserInitializer implements GoogleClientRequestInitializer {
	private final RemoveUserTask task;
	RemoveUserInitializer(RemoveUserTask task) {
		this.task=task;
	}
    @Override
    public void initialize(AbstractGoogleClientRequest<?> abstractGoogleClientRequest) {
        // disable GZip
        abstractGoogleClientRequest.setDisableGZipContent(true);
        // set headers
        HttpHeaders headers = abstractGoogleClientRequest.getRequestHeaders();
        // The same userId that RemoveUserTask sends as the user key is signed here.
        headers.set("usrToken", task.callService.signWithUserToken(task.userId));
        abstractGoogleClientRequest.setRequestHeaders(headers);
    }
}
