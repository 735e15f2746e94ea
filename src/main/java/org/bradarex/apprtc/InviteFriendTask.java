/*
 * Sends an invite message to a remote user through a regional server off the main thread and
 * reports the outcome to a CallService.Callback. doInBackground checks both user ids, picks the
 * server from the first two characters of regionCode, builds a SendMessageClient configured by
 * SendMessageInitializer, and posts a SendMessagePayload, retrying once on an IOException. Errors,
 * including a status other than SUCCESS, come back as the returned Exception; onPostExecute then
 * calls onError, otherwise onSuccess.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.os.AsyncTask;

import sendmessage.SendMessageClient;
import sendmessagemodel.SendMessagePayload;
import sendmessagemodel.SendMessageResult;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import java.io.IOException;

class InviteFriendTask extends AsyncTask<Void, Void, Exception> {

	final CallService callService;
    final String userId;
    private final String remoteUserId;
    private final String regionCode;
	private final Context context;
	private final String displayName;
	private final boolean isVideo;
	private final String message;
	private final String chatToken;
	private final boolean isAudio;
	private final CallService.Callback callback;

	InviteFriendTask(CallService callService, String securityKey, String remoteUserId,String regionCode, Context context,
									String displayName, boolean isVideo, String message, String chatToken, boolean isAudio,
									CallService.Callback callback) {
		this.callService=callService;
        // The securityKey argument becomes userId, which is sent in the payload as the sender's
        // id.
        this.userId = securityKey;
        this.remoteUserId = remoteUserId;
        this.regionCode = regionCode;
        this.context = context;
        this.displayName = displayName;
        this.isVideo=isVideo;
        this.message = message;
        this.chatToken = chatToken;
        this.isAudio=isAudio;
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

		// regionCode must be non-null and at least two characters long; only its first two
		// characters select the server, so a regionCode of "INW1" looks up "IN", while the full
		// code still goes into the payload.
		String serverUrl = callService.getServerUrl(regionCode.substring(0, 2), context);
		if(null==serverUrl){
			return new Exception("prefix details are not loaded");
		}
		SendMessageClient.SendMessageClientBuilder clientBuilder = new SendMessageClient.SendMessageClientBuilder(
				AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null)
				.setRootUrl(serverUrl)
				.setGoogleClientRequestInitializer(new SendMessageInitializer(this));
        clientBuilder.setApplicationName(callService.getAppPrefix(context)+"/"+callService.getVersionCode(context));

        SendMessageClient client = clientBuilder.build();

        // do the server action
        SendMessagePayload payload = new SendMessagePayload();
        payload.setUserId(userId);
        payload.setRemoteUserId(remoteUserId);
        payload.setDisplayName(displayName);
        payload.setIsVideo(isVideo);
        payload.setMessage(message);
        payload.setRegionCode(regionCode);
        payload.setChatToken(chatToken);
        payload.setIsAudio(isAudio);
        SendMessageResult response;
        // On an IOException the same request is sent a second time; if that fails too, its
        // exception is the result and the first is discarded.
        try {
            response = client.sendMessage(payload).execute();
        } catch (IOException e) {
			try {
				response = client.sendMessage(payload).execute();
			} catch (IOException ex) {
				return ex;
			}
        }
		String responseStatus = response.getStatus();
		// Any status but exactly SUCCESS fails the task, with the status text as the exception
		// message.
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
