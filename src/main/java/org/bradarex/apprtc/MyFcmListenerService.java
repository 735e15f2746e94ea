/*
 * Turns each incoming push into a broadcast with one shared intent action, delivered only to
 * receivers in this app's package. The push's data map is copied into a Bundle, and its "type"
 * value chooses which keys become intent extras. Pushes of an unknown type are dropped without a
 * broadcast. An untyped push is either rebuilt as NOTIFY_PREF or dropped. An answered
 * CALL_RESPONSE first decrypts its "data" payload, using the static activeSession as the key, and
 * writes the call parameters into static fields of CallActivity before it broadcasts.
 * activeSession must therefore be set before the answer arrives.
 */
package org.bradarex.apprtc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Receives the backend's pushes and hands each on to CallEventsBroadcastReceiver. activeSession is
 * the call or matching session the app waits on; it is also the key of a CALL_RESPONSE's data.
 */
public class MyFcmListenerService extends FirebaseMessagingService {
    /**
     * If this is null when an answered CALL_RESPONSE arrives, that push is dropped and no
     * broadcast is sent.
     */
    public static String activeSession;

    @Override
    public void onNewToken(String token) {
        // The token argument is not used here; updateRegIdToServer is called with this service as
        // context and null as its second argument.
        CallService.getDefaultInstance().updateRegIdToServer(this, null);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Bundle data = new Bundle();
        // Every value is a string, and a key the push lacks makes getString return null, so a
        // missing field becomes a null extra further down.
        for (Map.Entry<String, String> entry : message.getData().entrySet()) data.putString(entry.getKey(), entry.getValue());
        String type = data.getString("type");
        if (type == null) {
            // untyped message with caller id and version becomes a pref notification
            String callerId = data.getString("callerId");
            String version = data.getString("version");
            if (null != callerId && null != version) {
                // The local type is updated together with the Bundle so that the equals chain
                // below takes the NOTIFY_PREF branch, which reads exactly the keys filled in here.
                type = "NOTIFY_PREF";
                data.putString("type", "NOTIFY_PREF");
                data.putString("notifytype", "prefnotify");
                data.putString("nearby", "true");
                data.putString("local", "Y");
                data.putString("title", "someone is trying to reach you");
                data.putString("subtitle", "Tap to see");
                data.putString("datalink", "");
                data.putString("searchType", "nearby");
            } else {
                return;
            }

        }

        // type cannot be null at this point: a null type either was replaced above or caused a
        // return.
        if (type.equals("INCOMING_CALL")) {
            Intent intent = new Intent("com.daltalor.wrtc.intent.CALL_EVENTS");

            intent.putExtra("type", data.getString("type"));
            intent.putExtra("remoteId", data.getString("remoteId"));
            intent.putExtra("remoteName", data.getString("remoteName"));
            intent.putExtra("videoStatus", data.getString("videoStatus"));
            intent.putExtra("appPrefix", data.getString("appPrefix"));

            sendBroadcast(intent.setPackage(getPackageName()));
        } else if (type.equals("CALL_RESPONSE")) {
            // Boolean.valueOf is true only for "true" in any letter case, so a missing or other
            // value means unanswered; such a response skips decryption and is broadcast with
            // answered=false.
            boolean answered = Boolean.valueOf(data.getString("answered"));

            if (answered) {
                // 1. negotiate
                if (activeSession == null)
                    // encryption key was not available
                    // the call will fail because we cant decrypt
                    return;

                String toDecrypt = data.getString("data");
                String decrypted = decrypt(toDecrypt);
                JSONObject jo = null;
                // An answer that can't be decrypted ends the call as an unanswered one.
                if (decrypted == null) answered = false;
                else try {
                    jo = new JSONObject(decrypted);
                    CallActivity.videoHeight = Integer.parseInt(jo.getString("videoHeight"));
                    CallActivity.videoWidth = Integer.parseInt(jo.getString("videoWidth"));
                    CallActivity.wsUrl = jo.getString("wsUrl");
                    CallActivity.iceServers = jo.getString("iceServers");
                    CallActivity.initiator = Boolean.valueOf(jo.getString("initiator"));
                    // status is optional; when it is absent, a value left from an earlier call is
                    // cleared.
                    if (jo.has("status")) {
                        CallActivity.status = jo.getString("status");
                    } else {
                        CallActivity.status = null;
                    }
                } catch (JSONException e) {
                    // A malformed payload drops the push entirely, with no broadcast, unlike a
                    // decryption failure, which still broadcasts answered=false.
                    return;
                }

                // This is the only place the flag is set, and it is never reset here.
                if (answered) CallActivity.isCallNegotiated = true; // reached success state
            }

            Intent intent = new Intent("com.daltalor.wrtc.intent.CALL_EVENTS");

            intent.putExtra("type", data.getString("type"));
            intent.putExtra("remoteId", data.getString("remoteId"));
            intent.putExtra("answered", answered);
            intent.putExtra("appPrefix", data.getString("appPrefix"));

            sendBroadcast(intent.setPackage(getPackageName()));
        } else if (type.equals("INVITE_REQUEST") ||
                type.equals("INVITE_ACCEPT") ||
                type.equals("CHAT_MESSAGE") ||
                type.equals("LIVETALK")) {
            Intent intent = new Intent("com.daltalor.wrtc.intent.CALL_EVENTS");

            intent.putExtra("type", data.getString("type"));
            intent.putExtra("remoteId", data.getString("remoteId"));
            intent.putExtra("remoteName", data.getString("remoteName"));
            intent.putExtra("remoteJid", data.getString("remoteJid"));
            intent.putExtra("body", data.getString("body"));
            intent.putExtra("fbId", data.getString("fbId"));

            sendBroadcast(intent.setPackage(getPackageName()));
        } else if (type.equals("NOTIFY_PREF")) {
            Intent intent = new Intent("com.daltalor.wrtc.intent.CALL_EVENTS");

            intent.putExtra("type", data.getString("type"));
            intent.putExtra("notifytype", data.getString("notifytype"));
            intent.putExtra("nearby", Boolean.valueOf(data.getString("nearby")));
            intent.putExtra("title", data.getString("title"));
            intent.putExtra("subtitle", data.getString("subtitle"));
            intent.putExtra("datalink", data.getString("datalink"));
            intent.putExtra("searchType", data.getString("searchType"));

            sendBroadcast(intent.setPackage(getPackageName()));
        } else if (type.equals("APP_UPDATED")) {
            Intent intent = new Intent("com.daltalor.wrtc.intent.CALL_EVENTS");

            intent.putExtra("type", data.getString("type"));
            intent.putExtra("remoteId", data.getString("remoteId"));
            intent.putExtra("phoneNumber", data.getString("phoneNumber"));
            intent.putExtra("fbId", data.getString("fbId"));

            sendBroadcast(intent.setPackage(getPackageName()));
        }
    }

    /**
     * The key is the raw bytes of activeSession in the platform default charset, and "AES" leaves
     * the mode and padding to the provider's default. The input is Base64 with DEFAULT flags. Any
     * exception yields null; this includes bad Base64, a key length AES rejects, or bad padding.
     */
    private static String decrypt(String data) {
        try {
            Cipher aesCipher = Cipher.getInstance("AES");
            SecretKeySpec keySpec = new SecretKeySpec(activeSession.getBytes(), "AES");
            aesCipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] dec = aesCipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(dec);

        } catch (Exception e) {
        }

        return null;
    }
}
