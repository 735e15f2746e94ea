/*
 * Prepares each request of DeleteUserTask's client: gzip of the body is turned off, a usrToken
 * header carries the task's remoteUserId without its two-character prefix, signed by the
 * CallService, and a debuggable build also sends admin=Y.
 */
package org.bradarex.apprtc;

import android.content.pm.ApplicationInfo;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpHeaders;

class DeleteUserInitializer implements GoogleClientRequestInitializer {
    final DeleteUserTask task;

    DeleteUserInitializer(DeleteUserTask task){
        this.task = task;
    }

    @Override
    public void initialize(AbstractGoogleClientRequest<?> request) {

        request.setDisableGZipContent(true);

        HttpHeaders headers = request.getRequestHeaders();

        String usrToken = task.remoteUserId;
        // Drops the server prefix just as DeleteUserTask does, so for an id "abXYZ" the signed
        // value is "XYZ".
        usrToken = usrToken.substring(2);

        headers.set("usrToken", task.service.signWithUserToken(usrToken)); //auth header
        boolean isDebuggable =  ( 0 != ( task.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
        if(isDebuggable){
            headers.set("admin","Y");
        }

        request.setRequestHeaders(headers);
    }
}
