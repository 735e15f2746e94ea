/*
 * Prepares each request of the registration client built in RegisterUserTask: GZip of the body is
 * turned off and a usrToken header is set, signed from the task's callService and userId.
 */
package org.bradarex.apprtc;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpHeaders;

class RegisterUserInitializer implements GoogleClientRequestInitializer {
	private final RegisterUserTask task;
	RegisterUserInitializer(RegisterUserTask task) {
		this.task=task;
	}
    @Override
    public void initialize(AbstractGoogleClientRequest<?> abstractGoogleClientRequest) {
        // disable GZip
        abstractGoogleClientRequest.setDisableGZipContent(true);
        // set headers
        HttpHeaders headers =abstractGoogleClientRequest.getRequestHeaders();
        // userId here is the raw id, not the package-prefixed user key that goes into the payload.
        headers.set("usrToken", task.callService.signWithUserToken(task.userId));
        abstractGoogleClientRequest.setRequestHeaders(headers);
    }
}
