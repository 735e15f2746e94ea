/*
 * A background task that tells the SendFile endpoint that userId sent a file, described by its
 * name, size, URL, prefix and friend flag, to remoteUserId. doInBackground checks both ids and
 * looks up the server URL by serverPrefix. It then builds a client, posts once, and retries once
 * on IOException. It returns the failure as an Exception, or null on success, and onPostExecute
 * passes that to the callback on the UI thread.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import app.sendfile.SendFileClient;
import model.ChatMessageResult;
import model.UserInfo;

import java.io.IOException;

class SendFileTask extends AsyncTask<Void, Void, Exception> {

    private final CallService.Callback callback;
    private final String remoteUserId;
    /**
     * userId and service are package-private because SendFileInitializer reads them to sign each
     * request.
     */
    final String userId;
    private final String name;
    private final int size;
    private final String url;
    private final String prefix;
    private final String serverPrefix;
    private final Context context;
    private final String isFriend;
    final CallService service;

    SendFileTask(CallService service, String userId, String remoteUserId, String serverPrefix, Context context,
                        String name, int size, String url, String prefix, String isFriend, CallService.Callback callback) {
        this.service = service;
        this.userId = userId;
        this.remoteUserId = remoteUserId;
        this.serverPrefix = serverPrefix;
        this.context = context;
        this.name = name;
        this.size = size;
        this.url = url;
        this.prefix = prefix;
        this.isFriend = isFriend;
        this.callback = callback;
    }

    @Override
    public Exception doInBackground(Void... params) {

        // Errors are returned, not thrown, so they reach onPostExecute and end in
        // callback.onError.
        if (userId == null || userId.isEmpty()) {
            return new Exception("userId cannot be null or empty");
        }

        if (remoteUserId == null || remoteUserId.isEmpty()) {
            return new Exception("remoteUserId cannot be null or empty");
        }

        // A null URL means serverPrefix has no loaded entry, and the task ends with that error
        // before anything is sent.
        String serverUrl = service.getServerUrl(serverPrefix, context);
        if(serverUrl == null)
            return new Exception("prefix details are not loaded");

        SendFileClient.Builder builder = new SendFileClient.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(), null)
                .setRootUrl(serverUrl)
                .setGoogleClientRequestInitializer(new SendFileInitializer(this));

        builder.setApplicationName(service.getAppPrefix(context) + "/" +
                service.getVersionCode(context));

        SendFileClient client = builder.build();

        UserInfo sendInfo = new UserInfo();
        sendInfo.setId(userId);
        sendInfo.setRemoteId(remoteUserId);
        sendInfo.setName(name);
        sendInfo.setSize(size);
        sendInfo.setUrl(url);
        sendInfo.setPrefix(prefix);
        sendInfo.setIsFriend(isFriend);

        ChatMessageResult resp;
        try {
            resp = client.createSendRequest(sendInfo).execute();
        } catch (IOException e) {
            try{
                // The second attempt reuses sendInfo; if it also fails, its IOException is the one
                // reported.
                resp = client.createSendRequest(sendInfo).execute();
            }catch(IOException ie){
                return ie;
            }
        }
        String status = resp.getResult();
        // Only the exact string "SUCCESS" counts as success; any other status, such as "FAILED",
        // becomes the exception message.
        if (!status.equals("SUCCESS")) {
            return new Exception(status);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Exception exception) {
        // The callback is used without a null check, so the constructor must be given a non-null
        // one.
        if(exception != null){
            this.callback.onError(exception);
        }else
            this.callback.onSuccess();
    }
}
