/*
 * Prepares every request of the call-status client built in CallStatusTask: turns off GZip for the
 * request body and adds a usrToken header computed from the task's callService and userId.
 */
package org.bradarex.apprtc;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpHeaders;

class CallStatusInitializer implements GoogleClientRequestInitializer {

	private final CallStatusTask task;

	CallStatusInitializer(CallStatusTask task) {
		this.task=task;
	}

    @Override
    public void initialize(AbstractGoogleClientRequest<?> abstractGoogleClientRequest) {
        // disable GZip
        abstractGoogleClientRequest.setDisableGZipContent(true);
        // set headers
        HttpHeaders headers =abstractGoogleClientRequest.getRequestHeaders();
        // Each sendCallStatus call builds a new request, so the retry in CallStatusTask is signed
        // again here.
        headers.set("usrToken", task.callService.signWithUserToken(task.userId));
        abstractGoogleClientRequest.setRequestHeaders(headers);
   }
}
