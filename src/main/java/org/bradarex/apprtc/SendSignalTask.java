/*
 * Delivers a signalling message to a remote user through a regional chat-message server off the
 * main thread and reports the outcome to a CallService.Callback. doInBackground checks both user
 * ids, resolves the server from the first two characters of remoteJid, builds a ChatMessageClient
 * signed by SendSignalInitializer and inserts a MessageRequest, retrying once on an IOException. A
 * result other than SUCCESS, a missing server or the second IOException is returned as the
 * Exception that onPostExecute passes to onError; null leads to onSuccess.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.os.AsyncTask;

import chatmessage.ChatMessageClient;
import app.model.json.MessageRequest;
import app.model.json.MessageResponse;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import java.io.IOException;

class SendSignalTask extends AsyncTask<Void, Void, Exception> {

	final CallService callService;
    final String userId;
    private final String remoteUserId;
    private final String remoteJid;
	private final Context context;
	private final String name;
	private final String body;
	private final String myJid;
	private final String isFriend;
	private final CallService.Callback callback;

	SendSignalTask(CallService callService, String securityKey, String remoteUserId, String remoteJid, Context context,
				   String name, String body, String myJid, String isFriend, CallService.Callback callback) {
		this.callService=callService;
        // The securityKey argument becomes userId, sent as the payload id and signed into the
        // usrToken header.
        this.userId = securityKey;
        this.remoteUserId = remoteUserId;
        this.remoteJid = remoteJid;
        this.context = context;
        this.name = name;
        this.body=body;
        this.myJid=myJid;
        this.isFriend=isFriend;
        this.callback=callback;
    }

    @Override
    protected Exception doInBackground(Void... params) {

        if (null == userId || userId.isEmpty()) {
            return new Exception("userId cannot be null or empty");
        }
        if (null == remoteUserId || remoteUserId.isEmpty()) {
            return new Exception("remoteUserId cannot be null or empty");
        }

		// remoteJid must be non-null and at least two characters long; only its first two
		// characters pick the server, while the whole value still goes into the payload.
		String serverUrl = callService.getServerUrl(remoteJid.substring(0, 2), context);
		if(null==serverUrl){
			return new Exception("prefix details are not loaded");
		}
		ChatMessageClient.Builder clientBuilder = new ChatMessageClient.Builder(
				AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null)
				.setRootUrl(serverUrl)
				.setGoogleClientRequestInitializer(new SendSignalInitializer(this));
        clientBuilder.setApplicationName(callService.getAppPrefix(context)+"/"+callService.getVersionCode(context));

        ChatMessageClient client = clientBuilder.build();

        // do the server action
        MessageRequest payload = new MessageRequest();
        payload.setId(userId);
        payload.setRemoteId(remoteUserId);
        payload.setName(name);
        payload.setBody(body);
        payload.setMyJid(myJid);
		payload.setRemoteJid(remoteJid);
		payload.setIsFriend(isFriend);
        MessageResponse response;
        try {
            response = client.insert(payload).execute();
        } catch (IOException e) {
			try {
				response = client.insert(payload).execute();
			} catch (IOException ex) {
				return ex;
			}
        }
		// Success here is read from getResult and must equal SUCCESS exactly; any other text
		// becomes the error message.
		String responseStatus = response.getResult();
		if(!responseStatus.equals("SUCCESS")){
			return new Exception(responseStatus);
		}

        return null;
    }

    @Override
    protected void onPostExecute(Exception ex) {
		if(null!=ex){
			callback.onError(ex);
		}
		else{
			callback.onSuccess();
		}
    }
}
