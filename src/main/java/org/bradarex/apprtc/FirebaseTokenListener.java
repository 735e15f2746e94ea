/*
 * Receives the result of an FCM registration-token request and, when it succeeded, uploads the
 * token for this user through a TokenRequestTask. The listener passes itself to that task, whose
 * initializer and onPostExecute read its callService, context, userId and callback fields, which
 * is why they are package-private.
 */
package org.bradarex.apprtc;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

class FirebaseTokenListener implements OnCompleteListener<String> {

    final CallService callService;
    final Context context;
    final String userId;
    final CallService.Callback callback;


    FirebaseTokenListener(CallService callService,Context context, String userId, CallService.Callback callback) {
        this.callService=callService;
        this.context=context;
        this.userId=userId;
        this.callback=callback;
    }

    @Override
    public void onComplete(@NonNull Task<String> task) {
        String token ;
        // On failure the error is recorded in Crashlytics and reported to the callback; nothing
        // is uploaded.
        if (!task.isSuccessful()) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("FirebaseToken is null"));
            if (callback != null) callback.onError(task.getException());
            return;
        }
        // Get new FCM registration token
        token = task.getResult();
        // Server-side key of the form package name, dot, userId; for package com.example.app and
        // userId 42 it is com.example.app.42.
        String userKey=context.getPackageName()+"."+userId;
        new TokenRequestTask(this,userKey,token).execute();
    }
}
