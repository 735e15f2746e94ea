package org.bradarex.apprtc;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpHeaders;

/**
 * Configures every request a UpdateProfileTask client creates: the body is sent uncompressed and a
 * "usrToken" header is added.
 */
class UpdateProfileInitializer implements GoogleClientRequestInitializer {

    private final UpdateProfileTask task;

    UpdateProfileInitializer(UpdateProfileTask task) {
        this.task=task;
    }
    @Override
    public void initialize(AbstractGoogleClientRequest<?> abstractGoogleClientRequest) {
        // disable GZip
        abstractGoogleClientRequest.setDisableGZipContent(true);
        // set headers
        HttpHeaders headers = abstractGoogleClientRequest.getRequestHeaders();
        // The value comes from signWithUserToken on the raw userId and is computed again for each
        // request.
        headers.set("usrToken", task.callService.signWithUserToken(task.userId));
        abstractGoogleClientRequest.setRequestHeaders(headers);
    }
}
