// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the device's token.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.FirebaseApp;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;
    private final List<Map<String, String>> pending = new ArrayList<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The registration token of this install, made on first use. */
    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return Tasks.forResult(token);
    }

    /**
     * The messaging network's side: a backend sends a data message to a registration token. It
     * reaches this install only when the token is this install's: the app's messaging service
     * (the one its manifest declares for MESSAGING_EVENT) is started with the data; without one
     * the message waits here.
     */
    public static void deliver(String token, Map<String, String> data) {
        synchronized (INSTANCE) {
            if (token == null || !token.equals(INSTANCE.token)) return;
            Context context = FirebaseApp.getInstance().getApplicationContext();
            Intent intent = new Intent(FirebaseMessagingService.ACTION).setPackage(context.getPackageName());
            ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
            if (service == null) {
                INSTANCE.pending.add(data);
                return;
            }
            for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
            context.startService(intent.setClassName(context, service.serviceInfo.name));
        }
    }
}
