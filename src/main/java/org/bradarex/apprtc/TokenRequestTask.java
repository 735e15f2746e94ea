/*
 * Uploads a new FCM registration token for a user key to the registration endpoint off the main
 * thread. It builds an UpdateRegIdClient signed by TokenRequestInitializer, sends the key and
 * token once with no retry, and returns any IOException. Its FirebaseTokenListener supplies the
 * CallService, context and callback, and onPostExecute reports to that callback only when it is
 * non-null.
 */
package org.bradarex.apprtc;

import android.os.AsyncTask;

import app.regid.UpdateRegIdClient;
import regidmodel.RegIdPayload;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import java.io.IOException;

class TokenRequestTask extends AsyncTask<Void, Void, Exception> {
    /**
     * Package-private so TokenRequestInitializer can reach the listener's callService and userId.
     */
    final FirebaseTokenListener listener;
    private final String userKey;
    private final String fcmToken;

    TokenRequestTask(FirebaseTokenListener listener, String userKey, String fcmToken) {
        this.listener=listener;
        this.userKey=userKey;
        this.fcmToken=fcmToken;
   }

    @Override
    protected Exception doInBackground(Void... params) {


                UpdateRegIdClient.ClientBuilder builder = new UpdateRegIdClient.ClientBuilder(
                        AndroidHttp.newCompatibleTransport(),new AndroidJsonFactory(), null)
                        .setRootUrl("https://endpoints.example/_ah/api/")
                        .setGoogleClientRequestInitializer(new TokenRequestInitializer(this));
                builder.setApplicationName(listener.callService.getAppPrefix(listener.context)+"/"+listener.callService.getVersionCode(listener.context));
                UpdateRegIdClient client = builder.build();
                // do the server action
                RegIdPayload payload = new RegIdPayload();
                payload.setUserKey(userKey);
                payload.setFcmToken(fcmToken);
                try {
                    // The response is ignored; success means only that no IOException was thrown.
                    client.createRequest(payload).execute();
                } catch (IOException e) {
                    return e;
                }
        return null;
    }

    @Override
    protected void onPostExecute(Exception ex) {
        if(null!=listener.callback) {
            if (null == ex) {
                listener.callback.onSuccess();
            } else {
                listener.callback.onError(ex);
            }
        }
    }
}
