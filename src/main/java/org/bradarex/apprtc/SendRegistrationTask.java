/*
 * Registers the device's push token with the registration backend off the main thread, once per
 * install. doInBackground reads the REGID_SEND_TO_SERVER preference, checks the listener's userId
 * and projectId and the token, and sends a RegistrationPayload through a client that
 * RequestHeaderInitializer signs. On success it stores the flag and the user details in the
 * default SharedPreferences. onPostExecute reports to listener.callback.
 */
package org.bradarex.apprtc;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import app.registration.RegistrationClient;
import registrationmodel.RegistrationPayload;

import java.io.IOException;

class SendRegistrationTask extends AsyncTask<Void, Void, Exception> {
  final RegisterTokenListener listener;
  private final String registrationId;

  SendRegistrationTask(RegisterTokenListener listener, String token) {
    this.listener = listener;
    registrationId = token;
  }

  @Override
  public Exception doInBackground(Void... params) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(listener.context.getApplicationContext());
    // Once the flag is stored, later runs return null at once, so the callback gets onSuccess
    // without any request, even if userId has changed.
    boolean sentToServer = prefs.getBoolean("REGID_SEND_TO_SERVER", false);

    if (sentToServer) {
      return null;
    }

    if (listener.userId == null || listener.userId.isEmpty()) {
      return new Exception("userId cannot be null or empty");
    }

    if (listener.projectId == null || listener.projectId.isEmpty()) {
      return new Exception("projectId cannot be null or empty");
    }

    // appId joins the package name and the userId; with package "com.x" and userId "42" it is
    // "com.x.42".
    String appUserId = listener.context.getPackageName() + "." + listener.userId;
    // A null token is reported as an IOException rather than as a plain Exception.
    if (registrationId == null) {
      return new IOException("Slower network, try after some time.");
    }

    //remote connect server
    RegistrationClient.RegistrationClientBuilder builder = new RegistrationClient.RegistrationClientBuilder(
    AndroidHttp.newCompatibleTransport(),
            new AndroidJsonFactory(), null)
            .setRootUrl("https://api.example/_ah/api/")
            .setGoogleClientRequestInitializer(new RequestHeaderInitializer(this));

    builder.setApplicationName(listener.service.getAppPrefix(listener.context) + "/" +
            listener.service.getVersionCode(listener.context));

    RegistrationClient client = builder.build();

    RegistrationPayload regRequest = new RegistrationPayload();
    regRequest.setAppId(appUserId);
    regRequest.setRegistrationId(registrationId);
    try {
      client.registerDevice(regRequest).execute();
    } catch (IOException e) {
      return e;
    }

    // The flag is set only after registerDevice succeeds, so a failed request is tried again on
    // the next run; apply() writes asynchronously.
    prefs.edit()
            .putBoolean("REGID_SEND_TO_SERVER", true)
            .putString("USER_ID", listener.userId)
            .putString("USER_NAME", listener.userName)
            .putString("GOOGLE_CLOUD_PROJECT_ID", listener.projectId)
            .apply();

    return null;
  }

  @Override
  protected void onPostExecute(Exception exception) {
      if(exception != null){
         listener.callback.onError(exception);
      }else
        listener.callback.onSuccess();
  }
}
