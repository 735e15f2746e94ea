/*
 * A completion listener for a token-fetch Task<String>. On failure it passes the task's exception
 * to callback.onError and stops. On success it starts a SendRegistrationTask, handing over itself
 * and the token. The callback is not called here on success. The stored fields carry the
 * registration inputs along with the listener.
 */
package org.bradarex.apprtc;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class RegisterTokenListener implements OnCompleteListener<String> {
    final CallService.Callback callback;
    final Context context;
    final String userId;
    final String userName;
    final String projectId;
    final CallService service;

    RegisterTokenListener(CallService service, Context context, String userId,
                          String projectId, String userName, CallService.Callback callback) {
        this.service = service;
        this.context = context;
        this.userId = userId;
        this.projectId = projectId;
        this.userName = userName;
        this.callback = callback;
    }

    @Override
    public void onComplete(@NonNull Task<String> task) {
        if (!task.isSuccessful()) {
            callback.onError(task.getException());
            return;
        }
        // Get new token
        String token = task.getResult();
        new SendRegistrationTask(this, token).execute();
    }
}
