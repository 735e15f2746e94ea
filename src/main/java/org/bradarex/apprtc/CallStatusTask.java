/*
 * Reports a call's status to a regional server off the main thread and hands the outcome to a
 * CallService.Callback. doInBackground validates the two user ids, resolves the server URL from
 * prefixCode, builds a CallStatusClient whose requests CallStatusInitializer signs, and sends the
 * payload, retrying once on an IOException. Failures are returned as an Exception rather than
 * thrown; onPostExecute passes them to onError, or calls onSuccess when null came back. On success
 * the session the server returns is stored in MyFcmListenerService.activeSession.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.os.AsyncTask;

import callstatus.CallStatusClient;
import callstatusmodel.CallStatusPayload;
import callstatusmodel.CallStatusResult;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import java.io.IOException;

class CallStatusTask extends AsyncTask<Void, Void, Exception> {
	/**
	 * Package-private, like userId, so CallStatusInitializer can sign each request.
	 */
	final CallService callService;
	final String userId;
	private final String remoteUserId;
	private final String prefixCode;
	private final Context context;
	private final String callType;
	private final boolean isVideo;
	private final boolean isAudio;
	private final CallService.Callback callback;

	CallStatusTask(CallService callService, String securityKey, String remoteUserId,String prefixCode, Context context,
				   String callType, boolean isVideo,boolean isAudio,CallService.Callback callback) {
		this.callService=callService;
		// The securityKey argument is kept as userId, which is both sent in the payload and signed
		// into the usrToken header.
		this.userId = securityKey;
		this.remoteUserId = remoteUserId;
		this.prefixCode = prefixCode;
		this.context = context;
		this.callType = callType;
		this.isVideo = isVideo;
		this.isAudio = isAudio;
		this.callback = callback;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		// Cleared before validation, so the shared flag is reset even when the task ends early
		// with an error.
		CallActivity.callStatusReceived = false;
		if (null == userId || userId.isEmpty()) {
			return new Exception("userId cannot be null or empty");
		}
		if (null == remoteUserId || remoteUserId.isEmpty()) {
			return new Exception("remoteUserId cannot be null or empty");
		}
		// A null URL ends the task with an error before any client is built.
		String serverUrl = callService.getServerUrl(prefixCode, context);
		if (null == serverUrl) {
			return new Exception("prefix details are not loaded");
		}
		CallStatusClient.CallStatusClientBuilder clientBuilder = new CallStatusClient.CallStatusClientBuilder(
				AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null)
				.setRootUrl(serverUrl)
				.setGoogleClientRequestInitializer(new CallStatusInitializer(this));
		clientBuilder.setApplicationName(callService.getAppPrefix(context) + "/" + callService.getVersionCode(context));

		CallStatusClient client = clientBuilder.build();

		// do the server action
		CallStatusPayload payload = new CallStatusPayload();
		payload.setUserId(userId);
		payload.setRemoteUserId(remoteUserId);
		payload.setCallType(callType);
		payload.setIsVideo(isVideo);
		payload.setAppPrefix(callService.getAppPrefix(context));
		payload.setIsAudio(isAudio);
		CallStatusResult response = null;
		// The first IOException is dropped and the same payload is sent once more; only the second
		// failure is returned.
		try {
			response = client.sendCallStatus(payload).execute();
		} catch (IOException e) {
			try {
				response = client.sendCallStatus(payload).execute();
			} catch (IOException ex) {
				return ex;
			}
		}
		String responseStatus = response.getStatus();
		if (!responseStatus.equals("SUCCESS")) {
			return new Exception(responseStatus);
		}
		MyFcmListenerService.activeSession = response.getActiveSession();

		return null;
	}

	@Override
	protected void onPostExecute(Exception ex) {
		if (null != ex) {
			callback.onError(ex);
		} else {
			callback.onSuccess();
		}
	}
}
