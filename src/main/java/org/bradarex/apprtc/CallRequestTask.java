package org.bradarex.apprtc;

import android.content.Context;
import android.os.AsyncTask;

import app.registration.RegistrationClient;
import registrationmodel.RegistrationPayload;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import java.io.IOException;

/**
 * Sends the user's profile (name, email, facebookId, versionCode) with putVoid. An IOException is
 * returned rather than thrown, so onPostExecute can pass it to the callback on the main thread.
 */
class CallRequestTask extends AsyncTask<Void, Void, Exception> {
    final CallService callService;
    final String userId;
    private final Context context;
    private final String name;
    private final String email;
    private final String facebookId;
    private final Integer versionCode;
    private final CallService.Callback callback;

    CallRequestTask(CallService callService, String userName, Context context,String name,String email,String facebookId,
                    Integer versionCode,CallService.Callback callback) {
        this.callService = callService;
        this.userId = userName;
        this.context=context;
        this.name=name;
        this.email=email;
        this.facebookId=facebookId;
        this.versionCode=versionCode;
        this.callback=callback;
   }

    @Override
    protected Exception doInBackground(Void... params) {


                RegistrationClient.RegistrationClientBuilder callRequestBuilder = new RegistrationClient.RegistrationClientBuilder(
                        AndroidHttp.newCompatibleTransport(),new AndroidJsonFactory(), null)
                        .setRootUrl("https://endpoints.example/_ah/api/")
                        .setGoogleClientRequestInitializer(new TokenInitializer(this));
                // The application name is "<appPrefix>/<versionCode>", e.g. prefix "abc" and
                // version 12 give "abc/12".
                callRequestBuilder.setApplicationName(callService.getAppPrefix(context)+"/"+callService.getVersionCode(context));
                RegistrationClient callRequest = callRequestBuilder.build();
                // do the call service action
                RegistrationPayload call = new RegistrationPayload();
                // userId is sent unchanged as the user key, without the package-name prefix that
                // RegisterUserTask adds.
                call.setUserKey(userId);
                call.setName(name);
                call.setEmail(email);
                call.setFacebookId(facebookId);
                call.setVersionCode(versionCode);
                try {
                    callRequest.putVoid(call).execute();
                } catch (IOException e) {
                    return e;
                }

        return null;
    }

    @Override
    protected void onPostExecute(Exception ex) {
        // A null callback is allowed, and the outcome is then dropped.
        if(null!=callback) {
            if (null == ex) {
                callback.onSuccess();
            } else {
                callback.onError(ex);
            }
        }
    }
}
