// Stand-in for Google Cloud Messaging's InstanceID (play-services-iid, discontinued): the install's
// push token, which is the messaging stand-in's token.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

public class InstanceID {
    private static final InstanceID INSTANCE = new InstanceID();

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    /** Blocks until the token is there; call it off the main thread. */
    public String getToken(String senderId, String scope, Bundle extras) throws IOException {
        try {
            return Tasks.await(FirebaseMessaging.getInstance().getToken());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
