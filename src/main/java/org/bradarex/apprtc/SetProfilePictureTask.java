/*
 * A background task that posts a new profile image URL for userId to the picture endpoint, at a
 * fixed root URL. Requests are signed by SetProfilePictureInitializer. There is a single attempt:
 * an IOException is returned and not retried. onPostExecute then reports the outcome to the
 * callback, if one was given.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import app.picture.api.PictureClient;
import picturemodel.ProfileData;

import java.io.IOException;

class SetProfilePictureTask extends AsyncTask<Void, Void, Exception> {

    final String userId;
    private final String imageUrl;
    private final CallService.Callback callback;
    final CallService service;
    private final Context context;

    SetProfilePictureTask(CallService service, String userId, Context context, String imageUrl, CallService.Callback callback) {
        this.service = service;
        this.userId = userId;
        this.context = context;
        this.imageUrl = imageUrl;
        this.callback = callback;
    }

    @Override
    public Exception doInBackground(Void... params) {

        PictureClient.Builder builder = new PictureClient.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(), null)
                .setRootUrl("https://api.example/_ah/api/")
                .setGoogleClientRequestInitializer(new SetProfilePictureInitializer(this));

        builder.setApplicationName(service.getAppPrefix(context) + "/" +
                service.getVersionCode(context));

        PictureClient client = builder.build();

        ProfileData content = new ProfileData();
        content.setUserId(userId);
        // The image URL travels in the ProfileData field set by setRemoteUserId, since the payload
        // is built with no other field for it.
        content.setRemoteUserId(imageUrl);


        try {
            client.newSetProfileRequest(content).execute();
        } catch (IOException e) {
            return e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Exception exception) {
        // A null callback is allowed here; the result is then simply dropped.
        if(callback != null) {
            if (exception != null)
                callback.onError(exception);
            else
                callback.onSuccess();
        }
    }
}
