/*
 * Sends a user's profile fields to a registration endpoint on a background thread and reports the
 * outcome to a callback. doInBackground builds the client, fills a payload and runs one put call.
 * It returns any IOException as its result instead of throwing it. onPostExecute then turns that
 * result into onSuccess or onError on the UI thread.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.os.AsyncTask;

import app.registration.RegistrationClient;
import registrationmodel.RegistrationPayload;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import java.io.IOException;

class UpdateProfileTask extends AsyncTask<Void, Void, Exception> {
    /**
     * Package-visible, unlike the other fields; the whole task is handed to
     * UpdateProfileInitializer when the client is built.
     */
    final CallService callService;
    final String userId;
    private final Context context;
    private final String name;
    private final String email;
    private final String facebookId;
    private final Integer versionCode;
    private final CallService.Callback callback;

    UpdateProfileTask(CallService callService, String userId, Context context,String name,String email,String facebookId,
                    Integer versionCode,CallService.Callback callback) {
        this.callService = callService;
        this.userId = userId;
        this.context=context;
        this.name=name;
        this.email=email;
        this.facebookId=facebookId;
        this.versionCode=versionCode;
        this.callback=callback;
   }

    @Override
    protected Exception doInBackground(Void... params) {


                RegistrationClient.RegistrationClientBuilder builder = new RegistrationClient.RegistrationClientBuilder(
                        AndroidHttp.newCompatibleTransport(),new AndroidJsonFactory(), null)
                        .setRootUrl("https://endpoints.example/_ah/api/")
                        .setGoogleClientRequestInitializer(new UpdateProfileInitializer(this));
                // The application name is the app prefix and the version code joined by a slash,
                // e.g. prefix "x" and version 7 give "x/7".
                builder.setApplicationName(callService.getAppPrefix(context)+"/"+callService.getVersionCode(context));
                RegistrationClient client = builder.build();
                // do the server action
                RegistrationPayload payload = new RegistrationPayload();
                payload.setUserKey(userId);
                payload.setName(name);
                payload.setEmail(email);
                payload.setFacebookId(facebookId);
                payload.setVersionCode(versionCode);
                // Only IOException is caught here; other exceptions never become a callback
                // result.
                try {
                    client.putVoid(payload).execute();

                } catch (IOException e) {
                    return e;
                }

        return null;
    }

    @Override
    protected void onPostExecute(Exception ex) {
        // With a null callback the result is dropped; a null exception means the put call
        // succeeded.
        if(null!=callback) {
            if (null == ex) {
                callback.onSuccess();
            } else {
                callback.onError(ex);
            }
        }
    }
}
