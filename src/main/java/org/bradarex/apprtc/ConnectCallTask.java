/*
 * Connects a call between userId and remoteUserId off the main thread, through the session server
 * that prefix selects, and publishes the server's answer in static fields of CallActivity.
 * doInBackground checks the ids, builds a SessionClient whose requests ConnectCallInitializer
 * signs, and sends an AppRecord, retrying once on IOException. When answered is false, onSuccess
 * fires from onPreExecute before any network work and the final result is ignored. When it is
 * true, onPostExecute reports the error or the success.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import app.signaling.AppRecord;
import app.signaling.CallSessionInfo;
import session.SessionClient;

import java.io.IOException;

class ConnectCallTask extends AsyncTask<Void, Void, Exception> {

    private final CallService.Callback callback;
    private final String remoteUserId;
    final String userId;
    private final String userName;
    private final boolean answered;
    private final String prefix;
    private final Context context;
    final CallService service;

    ConnectCallTask(CallService service, boolean answered, CallService.Callback callback, String userId, String remoteUserId,
                    String prefix, Context context, String userName) {
        this.service = service;
        this.answered = answered;
        this.callback = callback;
        this.userId = userId;
        this.remoteUserId = remoteUserId;
        this.prefix = prefix;
        this.context = context;
        this.userName = userName;
    }

    @Override
    public Exception doInBackground(Void... params) {
        // Reset first, so any early return, failed request or non-SUCCESS result leaves
        // callConnected false; only a SUCCESS result sets it true at the end.
        CallActivity.callConnected = false;
        if (userId == null || userId.isEmpty()) {
            return new Exception("userId cannot be null or empty");
        }

        if (remoteUserId == null || remoteUserId.isEmpty()) {
            return new Exception("remoteUserId cannot be null or empty");
        }

        // A null URL means the prefix has no loaded server details, and the task stops before
        // building any client.
        String serverUrl = service.getServerUrl(prefix, context);
        if(serverUrl == null)
            return new Exception("prefix details are not loaded");

        SessionClient.Builder builder = new SessionClient.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(), null)
                .setRootUrl(serverUrl)
                .setGoogleClientRequestInitializer(new ConnectCallInitializer(this));

        builder.setApplicationName(service.getAppPrefix(context) + "/" +
                service.getVersionCode(context));

        SessionClient client = builder.build();

        AppRecord app = new AppRecord();
        app.setId(userId);
        app.setRemoteId(remoteUserId);
        app.setAnswered(answered);
        app.setAppPrefix(service.getAppPrefix(context));
        app.setName(userName);

        CallSessionInfo record;
        try {
            // One retry on IOException; a second IOException is returned as the task's result.
            record = client.connectCall(app).execute();
        } catch (IOException e) {
            try {
                record = client.connectCall(app).execute();
            } catch (IOException ie) {
                return ie;
            }
        }
        // These fields are written before the result check, so CallActivity holds the server's
        // values even when the result is not SUCCESS.
        CallActivity.videoWidth = record.getVideoWidth();
        CallActivity.videoHeight = record.getVideoHeight();
        CallActivity.wsUrl = record.getWsUrl();
        CallActivity.iceServers = record.getIceServers();
        CallActivity.initiator = record.getInitiator();
        CallActivity.status = record.getStatus();

        String res = record.getResult();
        // Putting the literal first keeps a null result from throwing; a null result then becomes
        // an Exception with a null message.
        if (!"SUCCESS".equals(res)) {
            return new Exception(res);
        }

        CallActivity.callConnected = true;

        return null;
    }

    @Override
    protected void onPostExecute(Exception exception) {
        if(!answered) return;

        if(exception != null){
            this.callback.onError(exception);
        }else
            this.callback.onSuccess();
    }

    @Override
    public void onPreExecute() {
        if(!answered){
            //notify Success
            callback.onSuccess();
        }
    }
}
