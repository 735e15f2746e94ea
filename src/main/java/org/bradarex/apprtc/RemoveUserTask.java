/*
 * Asks the registration endpoint to remove a user's device registration off the main thread and
 * reports the outcome to an optional callback. doInBackground builds a RemoveUserClient signed by
 * RemoveUserInitializer and sends the user key and regId once, without input checks or a retry.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.os.AsyncTask;

import removeuser.RemoveUserClient;
import removeusermodel.RemoveUserPayload;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import java.io.IOException;

class RemoveUserTask extends AsyncTask<Void, Void, Exception> {
    final CallService callService;
    final String userId;
    private final Context context;
    private final String regId;
    private final CallService.Callback callback;

    RemoveUserTask(CallService callService, String userId, Context context, String regId, CallService.Callback callback) {
    	this.callService=callService;
        this.userId = userId;
        this.context=context;
        this.regId=regId;
        this.callback=callback;
    }

    @Override
    protected Exception doInBackground(Void... params) {

        RemoveUserClient.RemoveUserClientBuilder removeClientBuilder = new RemoveUserClient.RemoveUserClientBuilder(
                AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null)
                .setRootUrl("https://endpoints.example/_ah/api/")
				.setGoogleClientRequestInitializer(new RemoveUserInitializer(this));
        removeClientBuilder.setApplicationName(callService.getAppPrefix(context)+"/"+callService.getVersionCode(context));
		RemoveUserClient removeClient = removeClientBuilder.build();

        // do the server action
        RemoveUserPayload unsub = new RemoveUserPayload();
        // userId is sent as the user key exactly as given, with no package-name prefix added here.
        unsub.setUserKey(userId);
        unsub.setRegId(regId);
        try {
            // The response body is ignored; only an IOException counts as failure.
            removeClient.removeUser(unsub).execute();
        } catch (IOException e) {
            // Deal with the exception.
            return e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Exception ex) {
        // A null callback is allowed and simply drops the outcome.
        if(null!=callback) {
            if (null == ex) {
                callback.onSuccess();
            } else {
                callback.onError(ex);
            }
        }
    }
}
