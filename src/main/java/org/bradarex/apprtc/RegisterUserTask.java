/*
 * Registers this device's push token and the user's profile with the registration endpoint once,
 * off the main thread, then caches the server's reply in default SharedPreferences. The
 * REGID_SEND_TO_SERVER preference guards the whole call: once set, later runs succeed at once
 * without any request. doInBackground validates its inputs, builds a RegistrationClient signed by
 * RegisterUserInitializer, sends the payload with at most one retry, and on success stores the
 * user id, profile fields and XMPP details. The returned Exception, or null, is passed to the
 * callback by onPostExecute.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import app.registration.RegistrationClient;
import registrationmodel.ChatRegistrationResult;
import registrationmodel.RegistrationPayload;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import java.io.IOException;

class RegisterUserTask extends AsyncTask<Void, Void, Exception> {
    final CallService callService;
    private final Context context;
    final String userId;
    private final String projectId;
    private final String token;
    private final String name;
    private final String email;
	private final String facebookId;
	private final Integer versionCode;
    private final CallService.Callback callback;

    RegisterUserTask(CallService callService,Context context, String userId, String projectId, String token,
					 				  String name, String email,String facebookId,Integer versionCode,CallService.Callback callback) {
    	this.callService=callService;
        this.context = context;
        this.userId = userId;
        this.projectId = projectId;
        this.token = token;
        this.name = name;
        this.email = email;
		this.facebookId=facebookId;
		this.versionCode=versionCode;
        this.callback=callback;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Checked before validation, so once registered even a null userId or token yields
        // success.
        boolean sentToServer = sharedPreferences.getBoolean("REGID_SEND_TO_SERVER",false);
        if(sentToServer) return null;

        if(null==userId||userId.isEmpty()){
            return new Exception("userId cannot be null or empty");
        }
        if(null==projectId||projectId.isEmpty()){
            return new Exception("projectId cannot be null or empty");
        }

		// For package com.example.app and userId 42 the key is com.example.app.42.
		String userKey=context.getPackageName()+"."+userId;
		// A missing push token fails with an IOException, not a plain Exception, before any client
		// is built.
		if(null==this.token){
			return new IOException("Slower network, try after some time.");
		}
        RegistrationClient.RegistrationClientBuilder registrationClientBuilder = new RegistrationClient.RegistrationClientBuilder(
                AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null)
                .setRootUrl("https://endpoints.example/_ah/api/")
		        .setGoogleClientRequestInitializer(new RegisterUserInitializer(this));
        registrationClientBuilder.setApplicationName(callService.getAppPrefix(context)+"/"+callService.getVersionCode(context));
        RegistrationClient registrationClient = registrationClientBuilder.build();

        // do the server action
        RegistrationPayload registration = new RegistrationPayload();
        registration.setUserKey(userKey);
        registration.setToken(token);
		registration.setName(name);
		registration.setEmail(email);
		registration.setFacebookId(facebookId);
		registration.setVersionCode(versionCode);
		ChatRegistrationResult response;
        try {
			response = registrationClient.registerDeviceForChat(registration).execute();
        } catch (IOException e) {
            // Deal with the exception.
			if(null==e.getMessage()||e.getMessage().contains("java.lang.ArithmeticException: / by zero")){
				return e;
			}
			try {
				response = registrationClient.registerDeviceForChat(registration).execute();
			} catch (IOException ex) {
				return ex;
			}
		}
		String storedUserId=userId;
		// The id the server returns wins over the local userId; if it returns none, the local one
		// is stored.
		if(null!=response.getUserId())
    		storedUserId= response.getUserId();

        // The flag and cached values are written only after a successful response, and apply()
        // saves them asynchronously.
        sharedPreferences.edit().putBoolean("REGID_SEND_TO_SERVER",true)
        				.putString("USER_ID",storedUserId)

						.putString("USER_FB_ID",facebookId)
        				.putString("USER_NAME",name)
						.putString("GOOGLE_CLOUD_PROJECT_ID",projectId)
						.putString("XMPP_PWD",response.getXmppPassword())
						.putString("XMPP_SERVER",response.getXmppServer())
						.putString("DEFAULT_PICTURE",response.getDefaultPicture())
						.apply();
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
