/*
 * Deletes a remote user off the main thread. The first two characters of remoteUserId select the
 * server through CallService.getServerUrl, and the rest is the id passed to deleteUser, the same
 * value DeleteUserInitializer signs. The request is retried once on IOException, and the empty
 * onPostExecute discards the returned exception.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import deleteuser.DeleteUserClient;

import java.io.IOException;

class DeleteUserTask extends AsyncTask<Void, Void, Exception> {

    final String remoteUserId;
    final CallService service;
    final Context context;

    DeleteUserTask(CallService service, String remoteUserId, Context context) {
        this.service = service;
        this.remoteUserId = remoteUserId;
        this.context = context;
    }

    @Override
    public Exception doInBackground(Void... params) {

        // Callers must pass at least two characters: only null and empty are rejected here, and
        // the substring(0, 2) below throws for a one-character id.
        if (remoteUserId == null || remoteUserId.isEmpty()) {
            return new Exception("remoteUserId cannot be null or empty");
        }

        // the first two characters are the server prefix
        String usrPrefix = remoteUserId.substring(0, 2);
        String serverUrl = service.getServerUrl(usrPrefix, context);
        if(serverUrl == null)
            return new Exception("prefix details are not loaded");

        DeleteUserClient.Builder builder = new DeleteUserClient.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(), null)
                .setRootUrl(serverUrl)
                .setGoogleClientRequestInitializer(new DeleteUserInitializer(this));

        builder.setApplicationName(service.getAppPrefix(context) + "/" +
                service.getVersionCode(context));

        DeleteUserClient client = builder.build();

        try {
            // For "abXYZ", prefix "ab" chose the server and "XYZ" is deleted; a second IOException
            // becomes the result.
            client.deleteUser(remoteUserId.substring(2)).execute();
        } catch (IOException e) {
            try {
                client.deleteUser(remoteUserId.substring(2)).execute();
            } catch (IOException ie) {
                return ie;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Exception exception) {
    }
}
