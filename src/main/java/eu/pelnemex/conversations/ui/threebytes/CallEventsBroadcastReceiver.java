/*
 * Receives broadcast intents whose "type" extra names an event and sends each to a handler:
 * incoming calls, call answers, friend invites, chat messages, preference updates, account
 * refreshes and live talk starts. Handlers read and change participants through AccountManager,
 * store the call state with AppUtils and start calls through CallService. Chat text goes to
 * XmppConnectionService as a service intent when the app is in the foreground, or through a direct
 * static call otherwise. An incoming call shown as a notification is rejected automatically after
 * 25 seconds by a background countdown thread. onReceive must run first, since it sets the context
 * that every handler uses.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.ixdanor.video.chat.MainActivity;
import com.ixdanor.video.chat.R;

import persistence.AccountManager;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.ConversationsBaseActivity;
import eu.pelnemex.conversations.ui.FirebaseGridActivity;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;
import model.ChatParticipant;
import receiver.BaseBroadcastReceiver;
import util.AppUtils;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.CallService;

public class CallEventsBroadcastReceiver extends BaseBroadcastReceiver {
    /**
     * The application context, set on each receive. Handlers, the call callbacks and the countdown
     * thread all read it.
     */
    public Context context;
    /**
     * Holds the most recent received intent in a static field, so other code can read it after
     * this receiver instance is gone.
     */
    public static  Intent lastIntent;
    /**
     * Starts as true and is then overwritten from the "videoStatus" extra of the last call that
     * goes through showIncomingCall.
     */
    public static boolean isVideoCall = true;
    /**
     * The thread that runs the 25-second timeout for the notified call. Each new timeout replaces
     * it, and interrupting it stops the countdown without a rejection.
     */
    public static Thread countdownThread;

    @Override
    public void onReceive(Context localContext, Intent intent) {

        // lastIntent is assigned before dispatch, so it holds this intent even if the handler
        // fails.
        lastIntent = intent;
        // The application context is kept, not the receiver context, because call callbacks and
        // the countdown thread use it after onReceive returns.
        this.context = localContext.getApplicationContext();
        dispatchIntent(intent);
    }

    protected void dispatchIntent(Intent intent) {
        // Dispatch is keyed on the "type" extra, not on the intent action. A missing or unknown
        // type is ignored, and calling equals on the literal avoids a null check.
        String action = intent.getStringExtra("type");
        if ("INCOMING_CALL".equals(action)) {
            this.handleIncomingCall(intent);
        }
        else if ("CALL_RESPONSE".equals(action)) {
            this.handleCallResponse(intent);
        }
        else if ("INVITE_REQUEST".equals(action)) {
            this.handleInvite(intent);
        }
        else if ("INVITE_ACCEPT".equals(action)) {
            this.handleInvite(intent);
        }
        else if ("CHAT_MESSAGE".equals(action)) {
            this.handleChatMessage(intent);
        }
        else if ("NOTIFY_PREF".equals(action)) {
            this.handlePrefNotify(intent);
        }
        else if ("APP_UPDATED".equals(action)) {
            this.handleAppUpdated(intent);
        }
        else if ("LIVETALK".equals(action)) {
            this.handleLiveTalk(intent);
        }
    }

    private void handleLiveTalk(Intent intent) {
        // Both flags are set before the call starts. The start callbacks are empty, so these flags
        // stay set even if the start fails.
        MainActivity.callSucceeded = true;
        CallActivity.isCallNegotiated = true;
        CallService callService = CallService.getDefaultInstance();


            String to = intent.getStringExtra("remoteId");
            // Passes true where the call-response path passes OutgoingCallActivity.videoEnabled,
            // and passes null where that path passes the user id. The chat and media-player flags
            // come from the extras and default to false.
            callService.start(to, true, this.context, null, true, intent.getBooleanExtra("enableChat",false),intent.getBooleanExtra("isMediaPlayer",false),new CallService.Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception ex) {

                }
            });

        // The found broadcast is sent straight after start is called, without waiting for its
        // result.
        this.context.sendBroadcast(new Intent("com.ixdanor.video.chat.REMOTE_FOUND"));
    }

    private void handleAppUpdated(Intent intent) {
        // The participant is keyed by the "phoneNumber" extra, while its address is built from
        // remoteId.
        String userId = intent.getStringExtra("phoneNumber");
        AccountManager accountManager = AccountManager.getInstance(context);

        String facebookId = intent.getStringExtra("remoteId");
        String xmppServerName = PreferenceManager.getDefaultSharedPreferences(context).getString("XMPP_SERVER", "");
        accountManager.clearParticipant(userId);
        accountManager.removeParticipant(userId);
        accountManager.addParticipant(userId, "dv" + facebookId + "@" + xmppServerName, "3", intent.getStringExtra("fbId"), null);
    }

    private void handleCallResponse(Intent intent) {
        final boolean answered = intent.getBooleanExtra("answered", false);
        if (answered) {
            // The user's own id is passed as the caller only when the reply has prefix "dv" and
            // remoteId is a known participant. In every other case from becomes null.
            String from = PreferenceManager.getDefaultSharedPreferences(context).getString("userId", null);

            if (from != null && intent.getStringExtra("appPrefix").equals("dv")) {
                if (!AccountManager.getInstance(context).isKnownParticipant(intent.getStringExtra("remoteId")))
                    from = null;
            } else
                from = null;

            String to = intent.getStringExtra("remoteId");
            // A missing or empty remoteName falls back to the name stored for remoteId.
            String userName = intent.getExtras().getString("remoteName");
            if (userName == null || userName.equals(""))
                userName = AccountManager.getInstance(context).getParticipantName(to);
            // The ad ids for the end-of-call screens are read from remote config before the call
            // starts, so CallActivity finds them already set.
            CallActivity.interstitialAdId = XmppConnectionService.remoteConfig.getString("interstitial_ad_end_call_with_friends");
            CallActivity.nativeAdId = XmppConnectionService.remoteConfig.getString("native_ad_end_call_with_friends");
            CallService callService = CallService.getDefaultInstance();
            callService.start(to, OutgoingCallActivity.videoEnabled, this.context, from, false,intent.getBooleanExtra("enableChat",false),intent.getBooleanExtra("isMediaPlayer",false),false,false,userName,"","", new CallService.Callback() {
                @Override
                public void onSuccess() {
                    // On success the call state becomes "Y", and a finish broadcast carrying
                    // remoteId and answered is sent.
                    AppUtils.setCallState("Y", context);
                    Intent finishIntent = new Intent();
                    finishIntent.setAction("ACTION_STRING_FINISH");
                    finishIntent.putExtra("remoteId", intent.getStringExtra("remoteId"));
                    finishIntent.putExtra("answered", answered);
                    // The app's own ".PERMISSION" string is required to receive this broadcast.
                    context.sendBroadcast(finishIntent, context.getPackageName() + ".PERMISSION");
                }

                @Override
                public void onError(Exception ex) {
                    // On failure the state becomes "N", and the finish broadcast is sent with no
                    // extras.
                    AppUtils.setCallState("N", context);

                    Intent finishIntent = new Intent();
                    finishIntent.setAction("ACTION_STRING_FINISH");
                    context.sendBroadcast(finishIntent, context.getPackageName() + ".PERMISSION");
                }
            });
        } else {
            // On a declined reply, the state becomes "N" and the finish broadcast is sent at once,
            // without starting any call.
            AppUtils.setCallState("N", context);

            Intent finishIntent = new Intent();
            finishIntent.setAction("ACTION_STRING_FINISH");
            finishIntent.putExtra("remoteId", intent.getStringExtra("remoteId"));
            finishIntent.putExtra("answered", answered);
            context.sendBroadcast(finishIntent, context.getPackageName() + ".PERMISSION");
        }
    }

    private void handleInvite(Intent intent) {
        String to = intent.getStringExtra("remoteId");
        AccountManager accountManager = AccountManager.getInstance(context);
        // An invite from a blocked remoteId is dropped before any other extra is read.
        if (accountManager.isBlocked(to))
            return;
        String action = intent.getStringExtra("type");

        String remoteJid = intent.getStringExtra("remoteJid");
        String facebookId = intent.getStringExtra("fbId");
        String name = intent.getStringExtra("remoteName");
        if ("INVITE_ACCEPT".equals(action)) {
            // An accept is handled only while remoteId has status "0". The contact is then added
            // as status "3" under remoteJid, and a reply is sent back.
            if (accountManager.hasStatus(to, "0")) {
                AppUtils.showInviteAcceptedNotification(context, name);
                accountManager.addParticipant(name, remoteJid, "3", facebookId, null);

                // The reply body is the marker followed by the name, so the name X gives
                // "acceptedname-:-:X".
                sendMessage(remoteJid, name, "acceptedname-:-:"+name, facebookId);
            }
        } else if ("INVITE_REQUEST".equals(action)) {
            // A request is recorded only once. If remoteJid already has status "1", no entry,
            // notification or broadcast follows, so a repeated request does not notify again.
            if (!accountManager.hasStatus(remoteJid, "1")) {
                accountManager.addParticipant(name, remoteJid, "1", facebookId, null);

                AppUtils.showInviteRequestNotification(context);
                Intent inviteIntent = new Intent();
                inviteIntent.setAction(ConversationsBaseActivity.ACTION_INVITE_RECEIVED);
                context.sendBroadcast(inviteIntent, context.getPackageName() + ".PERMISSION");
            }
        }
    }

    private void handleChatMessage(Intent intent) {

        String remoteJid = intent.getStringExtra("remoteJid");
        String remoteName = intent.getStringExtra("remoteName");
        String body = intent.getStringExtra("body");
        AccountManager accountManager = AccountManager.getInstance(context);
        // Senders who are blocked are dropped, except when remoteJid starts with
        // "dvtalk2strangers".
        if(accountManager.isBlocked(remoteJid) && !remoteJid.startsWith("dvtalk2strangers"))
            return;
        //no contact exists

        if(!accountManager.participantExists(remoteJid)) {
            // An unknown sender is stored with status "1" before the body is checked, so even an
            // empty message creates the entry.
            accountManager.addParticipant(remoteName, remoteJid, "1", intent.getStringExtra("fbId"), "");
        }

      // A missing or empty body stops here, after the sender has been recorded.
      if(body==null || body.equals("")) return;
        // A file link from a sender without status "3" is withheld. Such links are spotted by the
        // Firebase Storage prefix or an ".appspot.com/file/" path. A status "1" sender gets a
        // system notice in its place, and any other status gets nothing.
        if (!accountManager.hasStatus(remoteJid, "3") && (body.startsWith("https://firebasestorage.googleapis.com") || body.contains(".appspot.com/file/"))) {
            if (accountManager.hasStatus(remoteJid, "1")) {
                sendMessage(remoteJid,remoteName,"System message: User trying to send picture, accept friend request to receive.","");
            }

        } else {

            // Friends, and text that is not a file link, are passed on unchanged.
            sendMessage(remoteJid,remoteName,body,"");
        }
    }

    private void sendMessage(String remoteJid, String remoteName, String body, String facebookId) {
        // In the foreground, the message goes to the service as a CHAT_MESSAGE intent with
        // remoteJid under "remoteId". Otherwise it is processed at once through a static call on
        // this thread.
        if (XmppConnectionService.appInForeground) {
            Intent intent = new Intent(context, XmppConnectionService.class);
            intent.setAction("CHAT_MESSAGE");
            intent.putExtra("remoteId", remoteJid);
            intent.putExtra("remoteName", remoteName);
            intent.putExtra("body", body);
            intent.putExtra("fbId", facebookId);
            context.startService(intent);
        } else
            XmppConnectionService.processChatMessage(context, remoteName, remoteJid, body, facebookId);
    }

    private void handlePrefNotify(Intent intent) {
        String notifyType = intent.getStringExtra("notifytype");
        // Any notifytype starting with "pref" stores the "nearby" flag, which is false when
        // absent. PREFIX_DETAILS is stored only when the "local" extra is missing and
        // PREFIX_DETAILS is given.
        if (notifyType.startsWith("pref")) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("nearby", intent.getBooleanExtra("nearby", false));
            if (intent.getStringExtra("local") == null) {
                if (intent.getStringExtra("PREFIX_DETAILS") != null)
                    editor.putString("PREFIX_DETAILS", intent.getStringExtra("PREFIX_DETAILS"));
            }
            // apply writes the change in the background, so the receiver does not wait for the
            // disk.
            editor.apply();
        }
        // Only the exact value "prefnotify" also posts a notification, after the preference write
        // above.
        if (notifyType.equals("prefnotify")) {
            String title = intent.getStringExtra("title");
            String text = intent.getStringExtra("subtitle");
            String datalink = intent.getStringExtra("datalink");
            String searchType = intent.getStringExtra("searchType");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent in;
            // The target is chosen in order. A non-empty searchType opens the grid screen in
            // multiple mode; otherwise a non-empty datalink opens as a view URI; otherwise the
            // conversation screen opens. searchType wins when both are set.
            if(searchType!=null && !searchType.equals("")){
                in = new Intent(context, FirebaseGridActivity.class);
                in.setFlags(in.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                in.putExtra("multiple",true);
                in.putExtra("searchType",searchType);
                in.putExtra("fromNotification",true);
            } else if(datalink!=null && !datalink.equals("")) {
                in = new Intent(Intent.ACTION_VIEW);
                in.setData(Uri.parse(datalink));
            }
            else {
                in = new Intent(context, ConversationActivity.class);
                in.setFlags(in.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            // Every target carries this extra, and AppOpenManager.onStart reads it to skip the app
            // open ad.
            in.putExtra("startedFromNotification",true);
            int mutabilityFlag = 0;
            // FLAG_IMMUTABLE exists from API 23 on, so older versions use FLAG_UPDATE_CURRENT
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mutabilityFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                mutabilityFlag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means each new notification replaces the
            // extras of the previous pending intent.
            PendingIntent pi = PendingIntent.getActivity(context, 0, in, mutabilityFlag);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_person_add_white_24dp)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setContentText(text)
                    .setAutoCancel(true);

            // Notification channels exist from API 26 on. Creating an existing channel again does
            // not duplicate it, so it is safe to repeat this step on every notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("channel-01", "Chat Messages", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            builder.setChannelId("channel-01");

            builder.setContentIntent(pi);
            // The fixed id 989898 makes a newer preference notification replace the one already
            // shown.
            notificationManager.notify(989898, builder.build());


        }
    }

    private void handleIncomingCall(Intent intent) {

        String remoteId = intent.getStringExtra("remoteId");

        // "has_been_quit" defaults to true, so calls are ignored until that preference is stored
        // as false.
        boolean incomingCallBlocked = AccountManager.getInstance(context).isBlocked(remoteId)
                || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("has_been_quit", true);
        boolean allCallsBlocked = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification_allcalls_block", false);

        // Only friends, with status "3", can ring. Anyone else returns here with no reply sent.
        boolean isFriend = AccountManager.getInstance(context).hasStatus(remoteId, "3");
        if (incomingCallBlocked || !isFriend)
            return;

        String remoteName = intent.getExtras().getString("remoteName");
        // When all calls are blocked, or the call state is already "Y", the caller gets a reply
        // through sendCallMessage with true, and nothing is shown.
        if (allCallsBlocked || AppUtils.getCallState(context).equals("Y")) {
            IncomingCallActivity.sendCallMessage(remoteName, intent.getExtras().getString("remoteId"), true, context, intent.getExtras().getString("appPrefix"));
            return;
        }
        AccountManager accountManager = AccountManager.getInstance(context);
        String xmppServerName = PreferenceManager.getDefaultSharedPreferences(context).getString("XMPP_SERVER", "abc.com");
        Jid fullSender = null;
        try {
            if(remoteId.contains("@"))
                fullSender = Jid.fromString(remoteId);
            else
                fullSender = Jid.fromString(intent.getStringExtra("appPrefix")+remoteId + "@" + xmppServerName);
        } catch (InvalidJidException e) {

            // An address that cannot be parsed drops the call with no reply.
            return;
        }
        // The lookup uses the first account only. A muted participant gets the same reply as the
        // blocked case, not a ringing screen.
        ChatParticipant chatParticipant = accountManager.findParticipant(accountManager.getAccounts().get(0), fullSender);
        if (chatParticipant != null && chatParticipant.isMuted())
            IncomingCallActivity.sendCallMessage(intent.getExtras().getString("remoteName"), intent.getExtras().getString("remoteId"), true, context, intent.getExtras().getString("appPrefix"));
        else
            showIncomingCall(intent);
    }

    private void showIncomingCall(Intent intent) {
        try {
            // The state becomes "Y" before anything is shown, so a second call arriving meanwhile
            // takes the reply path at 555. The catch below resets the state to "N" on any failure.
            AppUtils.setCallState("Y", context);
            Intent callIntent = new Intent(context, IncomingCallActivity.class);
            callIntent.putExtra("remoteId", intent.getStringExtra("remoteId"));
            callIntent.putExtra("remoteName", intent.getStringExtra("remoteName"));
            callIntent.putExtra("videoStatus",intent.getStringExtra("videoStatus"));
            // Boolean.valueOf is true only for "true", ignoring case, so a missing videoStatus
            // means a voice call.
            isVideoCall = Boolean.valueOf(intent.getStringExtra("videoStatus"));
            callIntent.putExtra("appPrefix",intent.getStringExtra("appPrefix"));
            callIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            // NO_HISTORY keeps the call screen off the back stack once it is left, and CLEAR_TASK
            // with NEW_TASK starts it in a fresh task.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ConversationsBaseActivity.interstitialShownCount++;
            callIntent.putExtra("startedFromNotification",true);
            // In the foreground, the call screen opens at once and no timeout starts. In the
            // background, a call notification is posted and the 25-second timeout runs.
            if (XmppConnectionService.appInForeground) {
                context.startActivity(callIntent);
            } else {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder b = new NotificationCompat.Builder(context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("channel-03", "Incoming call", NotificationManager.IMPORTANCE_HIGH);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }


                b.setChannelId("channel-03");

                int pendingIntentFlags = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                } else {
                    pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                }
                // Accept and decline use request codes 0 and 1. Intents that differ only in extras
                // would otherwise resolve to one shared pending intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0
                        , callIntent,
                        pendingIntentFlags);
                // Decline opens the same screen, which ignores the call at once.
                PendingIntent declineIntent = PendingIntent.getActivity(context, 1,
                        new Intent(callIntent).putExtra("decline", true), pendingIntentFlags);
                b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
                if(isVideoCall){
                    b.setContentTitle("Incoming video call...");
                    b.setContentText("video call from " +intent.getStringExtra("remoteName"))
                            .addAction(R.drawable.actionbar_audio_videocall, "Accept", pendingIntent)
                            .addAction(R.drawable.ic_action_cancel, "Decline", declineIntent)
                            .setSmallIcon(R.drawable.actionbar_audio_videocall);


                } else {
                    b.setContentTitle("Incoming voice call...");
                            b.setContentText("voice call from " +intent.getStringExtra("remoteName"))
                            .addAction(R.drawable.ic_call, "Accept", pendingIntent)
                            .addAction(R.drawable.ic_action_cancel, "Decline", declineIntent)
                            .setSmallIcon(R.drawable.ic_call);

                }

                // A stored, non-empty ringtone URI is set as the notification sound. On API 26 and
                // later, the channel's sound is used instead.
                String soundUri =  PreferenceManager.getDefaultSharedPreferences(context).getString("notification_ringtone",null);
                if(soundUri!=null && !soundUri.equals(""))
                    b.setSound(Uri.parse(soundUri));
                       // An ongoing, high-priority call notification with a full-screen intent can
                       // open the accept screen directly, and the content tap goes through a task
                       // stack holding only the call intent.
                       b.setOngoing(true).setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_CALL).setFullScreenIntent(pendingIntent,true)
                        .setVisibility(Notification.VISIBILITY_PUBLIC);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context.getApplicationContext());
                stackBuilder.addNextIntent(callIntent);
                b.setContentIntent(stackBuilder.getPendingIntent(0, pendingIntentFlags));
                b.setAutoCancel(true);
                // The red light is on for 2 seconds and off for 30 seconds.
                b.setLights(Color.RED, 2000, 30000);

                // The timeout cancels this same id, 9033.
                mNotificationManager.notify(9033, b.build());
                // The video flag is set statically for the call screen, because on this path the
                // screen is opened later from the notification.
                IncomingCallActivity.videoCall =  isVideoCall;
                startCallTimeout(intent);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.setCallState("N", context);
        }
    }

    /** Cancels the incoming call notification and rejects the call after 25 seconds. */
    private void startCallTimeout(final Intent callIntent){
        countdownThread = new Thread() {
            public void run() {
                // The count goes down after each one-second sleep, so after the 25th sleep it
                // reaches 0 and the rejection fires about 25 seconds after posting.
                int countdownTimer = 25;
                while(countdownTimer > 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt during a sleep ends the loop with no cancel and no
                        // rejection; this is how the countdown is stopped.
                        break;

                    }

                    countdownTimer--;
                    // This also catches an interrupt that arrives between sleeps.
                    if (this.isInterrupted()) break;
                    if(countdownTimer==0){
                        NotificationManager notificationManager = ((NotificationManager)
                                context.getApplicationContext()
                                        .getSystemService(Context.NOTIFICATION_SERVICE));
                        // On expiry, the notification is removed, the state is reset to "N", and
                        // the caller is sent the reply built from the original intent's extras.
                        notificationManager.cancel(9033);
                        AppUtils.setCallState("N", context);
                        IncomingCallActivity.sendCallMessage(callIntent.getStringExtra("remoteName"), callIntent.getExtras().getString("remoteId"), true, context, callIntent.getExtras().getString("appPrefix"));
                        countdownThread.interrupt();
                        break;
                    }
                }
            }
        };

        countdownThread.start();
    }
}
