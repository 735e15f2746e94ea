/*
 * Background job that takes typed event intents and sends each one, by its "type" extra, to a
 * single handler: incoming calls, call answers, invites, chat messages, notification preferences,
 * app updates or live talk. The handlers read the extras and check the AccountManager contact
 * store and the default SharedPreferences. They then start CallService sessions, launch
 * IncomingCallActivity, post notifications or send broadcasts limited to the package's
 * ".PERMISSION" permission. AppUtils' call-active flag is set to "Y" or "N" on the call paths and
 * is read by handleIncomingCall to decide whether to ring.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.ixdanor.video.chat.MainActivity;
import com.ixdanor.video.chat.R;

import database.AccountManager;
import entities.Account;
import entities.ChatParticipant;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.ConversationsBaseActivity;
import eu.pelnemex.conversations.ui.FirebaseGridActivity;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;
import utils.AppUtils;

import org.bradarex.apprtc.CallService;

public class CallEventsIntentService extends JobIntentService {
    /**
     * Shared across the process and true until an incoming call reaches the ringing path. Each
     * such call overwrites it with Boolean.valueOf of the "videoStatus" extra, so a missing extra
     * or any text other than "true" (in any case) gives false.
     */
    public static boolean videoStatus = true;

    /**
     * Rebuilds a contact record keyed by phone number: the old entry is reset and removed, then
     * saved again with status "3". Its JID is built as "dv" + remoteId + "@" + the stored
     * XMPP_SERVER, so remoteId "42" with server "host" gives "dv42@host". With no server stored,
     * the empty default leaves the JID ending in "@".
     */
    private void handleAppUpdated(Intent intent) {
        String phoneNumber = intent.getStringExtra("phoneNumber");
        AccountManager accountManager = AccountManager.getInstance(getApplicationContext());
        String remoteId = intent.getStringExtra("remoteId");
        accountManager.resetContact(phoneNumber);
        accountManager.removeContact(phoneNumber);
        String xmppServer = PreferenceManager.getDefaultSharedPreferences(this).getString("XMPP_SERVER", "");
        accountManager.saveContact(phoneNumber,
                "dv" + remoteId + "@" + xmppServer,
                "3", intent.getStringExtra("fbId"), null);
    }

    /**
     * Acts on the reply to an outgoing call. If "answered" is true it starts a CallService session
     * and reports the outcome with an "ACTION_STRING_FINISH" broadcast. Otherwise it clears the
     * call-active flag and sends the same broadcast at once, with remoteId and answered=false.
     */
    private void handleCallResponse(Intent intent) {
        boolean answered = intent.getBooleanExtra("answered", false);
        if (answered) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String callerId = preferences.getString("userId", null);

            String remoteJid = intent.getStringExtra("remoteId");

            // getExtras() must be non-null here. A missing or empty remoteName falls back to the
            // display name stored for remoteId.
            String remoteDisplayName = intent.getExtras().getString("remoteName");
            if (remoteDisplayName == null || remoteDisplayName.equals(""))
                remoteDisplayName = AccountManager.getInstance(getApplicationContext()).getDisplayName(remoteJid);

            // The caller id is only passed on for "dv" contacts that allow it
            if (callerId != null && intent.getStringExtra("appPrefix").equals("dv") &&
                    AccountManager.getInstance(getApplicationContext()).isCallerIdAllowed(intent.getStringExtra("remoteId"))) {

            } else {
                // Reaching the check above with a stored userId needs the appPrefix extra, because
                // equals is called on it.
                callerId = null;
            }
            // Video mode comes from the static OutgoingCallActivity.isVideoCall, not from this
            // intent, so it holds whatever the outgoing call screen last set.
            CallService.getDefaultInstance().start(intent.getStringExtra("remoteId"), OutgoingCallActivity.isVideoCall, this, callerId, false,
                    intent.getBooleanExtra("enableChat", false),
                    intent.getBooleanExtra("isMediaPlayer", false),
                    false, false, remoteDisplayName, "", "",
                    new CallService.Callback() {
                        @Override
                        public void onSuccess() {
                            // Marking a call as active sends later INCOMING_CALL events to
                            // sendCallMessage instead of the ringing screen.
                            AppUtils.setCallActive("Y", getApplicationContext());
                            Intent finishIntent = new Intent();
                            finishIntent.setAction("ACTION_STRING_FINISH");
                            finishIntent.putExtra("remoteId", intent.getStringExtra("remoteId"));
                            finishIntent.putExtra("answered", answered);
                            // Only receivers holding the app's own permission get this. The
                            // success broadcast carries remoteId and answered=true; the error
                            // broadcast below carries neither, and listeners can use that to tell
                            // the two apart.
                            sendBroadcast(finishIntent, getPackageName() + ".PERMISSION");
                        }

                        @Override
                        public void onError(Exception e) {
                            // Clearing the flag on failure lets the next incoming call ring.
                            AppUtils.setCallActive("N", getApplicationContext());
                            Intent finishIntent = new Intent();
                            finishIntent.setAction("ACTION_STRING_FINISH");
                            sendBroadcast(finishIntent, getPackageName() + ".PERMISSION");
                        }
                    });
        } else {
            AppUtils.setCallActive("N", getApplicationContext());
            Intent finishIntent = new Intent();
            finishIntent.setAction("ACTION_STRING_FINISH");
            finishIntent.putExtra("remoteId", intent.getStringExtra("remoteId"));
            finishIntent.putExtra("answered", answered);
            sendBroadcast(finishIntent, getPackageName() + ".PERMISSION");
        }

    }

    /**
     * Filters an incoming chat message before forwarding it. A blocked sender is dropped unless
     * the JID starts with "dvtalk2strangers", and an unknown sender is saved first with status
     * "1". A non-empty body is forwarded if the sender has status "3" or the body is not a
     * hosted-file link. A link from a status "1" sender is replaced by a system notice, and a link
     * from any other status is dropped.
     */
    private void handleChatMessage(Intent intent) {
        String remoteJid = intent.getStringExtra("remoteJid");
        String remoteName = intent.getStringExtra("remoteName");
        if (remoteName != null) {
            remoteName.equals("");
        }
        String body = intent.getStringExtra("body");


        AccountManager accountManager = AccountManager.getInstance(this);
        if (accountManager.isBlocked(remoteJid) && !remoteJid.startsWith("dvtalk2strangers"))
            return;
        // This runs before the status checks below, so those checks see the record just saved.
        if (!accountManager.hasContact(remoteJid)) {
            accountManager.saveContact(remoteName, remoteJid, "1", intent.getStringExtra("fbId"), null);
        }
        // A missing or empty body sends nothing, but the contact save above still happens.
        if (body != null && !body.equals("")) {
            // For example, a body containing ".appspot.com/file/" from a sender without status "3"
            // fails this test and falls to the notice branch.
            if ((accountManager.hasStatus(remoteJid, "3") ||
                    (!body.startsWith("https://firebasestorage.googleapis.com") && !body.contains(".appspot.com/file/")))) {
                sendChatMessage(remoteJid, remoteName, body, "");
            } else {
                if (accountManager.hasStatus(remoteJid, "1")) {
                    sendChatMessage(remoteJid, remoteName, "System message: User trying to send picture, accept friend request to receive.", "");

                }
            }
        }
    }

    /**
     * Decides how to show an incoming call. It returns with nothing shown if the caller is
     * blocked, if has_been_quit is true, or if the caller lacks status "3". If all calls are
     * blocked by preference, a call is already active, or the contact is muted, it calls
     * IncomingCallActivity.sendCallMessage with true instead of ringing. Otherwise it marks a call
     * active and opens IncomingCallActivity in a new task.
     */
    private void handleIncomingCall(Intent intent) {
        String remoteJid = intent.getStringExtra("remoteId");
        boolean doNotDisturb = AccountManager.getInstance(getApplicationContext()).isBlocked(remoteJid);
        // Defaults to true, so while this preference has never been written every incoming call is
        // dropped.
        boolean quitStatus = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("has_been_quit", true);
        boolean allCallBlockPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("notification_allcalls_block", false);
        boolean isFriendStatus = AccountManager.getInstance(getApplicationContext()).hasStatus(remoteJid, "3");
        if (doNotDisturb || quitStatus || !isFriendStatus) return;
        String remoteDisplayName = intent.getExtras().getString("remoteName");
        if (remoteDisplayName != null) {
            remoteDisplayName.equals("");
        }
        // When a call is already marked "Y", a second caller takes this branch and is never shown
        // the ringing screen.
        if (allCallBlockPref || AppUtils.getCallActive(getApplicationContext()).equals("Y")) {
            IncomingCallActivity.sendCallMessage(intent.getExtras().getString("remoteName"), intent.getExtras().getString("remoteId"), true,
                    getApplicationContext(),
                    intent.getExtras().getString("appPrefix"));
        } else {


            AccountManager accountManager = AccountManager.getInstance(this);
            // Bare IDs become full JIDs: appPrefix "dv", remoteId "42" and server "host" give
            // "dv42@host". The fallback server applies only when XMPP_SERVER is unset; a remoteId
            // that already contains "@" is parsed as it is.
            String xmppServer = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("XMPP_SERVER", "abc.com");
            Jid contactJid = null;

            try {
                if (!remoteJid.contains("@")) {
                    contactJid = Jid.parse(intent.getStringExtra("appPrefix") + remoteJid + "@" + xmppServer);
                } else {
                    contactJid = Jid.parse(remoteJid);
                }
            } catch (InvalidJidException e) {
                // An unparseable JID ends handling with nothing shown or sent.
                return;
            }


            // Uses the first account, so getAccounts() must be non-empty or get(0) throws.
            Account account = (Account) accountManager.getAccounts().get(0);
            ChatParticipant contact = accountManager.findContact(account, contactJid);
            // An unknown contact (null) is treated like an unmuted one and rings.
            if (contact != null && contact.isMuted()) {
                IncomingCallActivity.sendCallMessage(intent.getExtras().getString("remoteName"), intent.getExtras().getString("remoteId"), true,
                        getApplicationContext(),
                        intent.getExtras().getString("appPrefix"));

            } else {
                // Set before the screen launches, so another INCOMING_CALL arriving meanwhile is
                // diverted by the check above.
                AppUtils.setCallActive("Y", getApplicationContext());
                Intent startIntent = new Intent(this, IncomingCallActivity.class);
                startIntent.putExtra("remoteId", intent.getStringExtra("remoteId"));
                startIntent.putExtra("remoteName", intent.getStringExtra("remoteName"));
                startIntent.putExtra("videoStatus", intent.getStringExtra("videoStatus"));
                // The intent passes the raw string on, while the static field keeps the parsed
                // boolean.
                videoStatus = Boolean.valueOf(intent.getStringExtra("videoStatus"));
                startIntent.putExtra("appPrefix", intent.getStringExtra("appPrefix"));
                // Needed because this starts from a service, which has no task of its own to
                // launch into.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ConversationsBaseActivity.interstitialShownCount += 1;
                startIntent.putExtra("startedFromNotification", true);
                startActivity(startIntent);
            }
        }
    }

    /**
     * Handles both invite types from a sender whose remoteId isn't blocked. INVITE_ACCEPT applies
     * only when remoteId has status "0": it calls AppUtils.onInviteAccepted, saves remoteJid with
     * status "3" and sends an acceptance message. INVITE_REQUEST applies only when remoteJid lacks
     * status "1": it saves the contact with status "1", calls AppUtils.onInviteRequest and
     * broadcasts ACTION_STRING_INVITES_REQUEST_CHANGED. The block and accept checks use remoteId;
     * the request check and the saves use remoteJid.
     */
    private void handleInvite(Intent intent) {
        String remoteId = intent.getStringExtra("remoteId");

        AccountManager accountManager = AccountManager.getInstance(getApplicationContext());
        if (
                accountManager.isBlocked(remoteId))
            return;

        String intentType = intent.getStringExtra("type");
        String remoteJid = intent.getStringExtra("remoteJid");
        String remoteDisplayName = intent.getStringExtra("remoteName");
        if (remoteDisplayName != null) {
            remoteDisplayName.equals("");
        }
        if ("INVITE_ACCEPT".equals(intentType)) {
            if (accountManager.hasStatus(remoteId, "0")) {
                AppUtils.onInviteAccepted(getApplicationContext(), remoteDisplayName);
                accountManager.saveContact(remoteDisplayName, remoteJid, "3", intent.getStringExtra("fbId"), null);
                // The body is the marker followed by the name, so name "X" gives
                // "acceptedname-:-:X". This is the only sendChatMessage call in the class that
                // passes the intent's fbId; the others pass "".
                sendChatMessage(remoteJid, remoteDisplayName, "acceptedname-:-:" + remoteDisplayName, intent.getStringExtra("fbId"));
            }
        } else if ("INVITE_REQUEST".equals(intentType)) {
            // A repeated request from a JID already at status "1" is ignored, so no second
            // broadcast goes out.
            if (!accountManager.hasStatus(remoteJid, "1")) {
                accountManager.saveContact(remoteDisplayName, remoteJid,
                        "1", intent.getStringExtra("fbId"), null);
                AppUtils.onInviteRequest(getApplicationContext());
                Intent invoke = new Intent();
                invoke.setAction(ConversationsBaseActivity.ACTION_STRING_INVITES_REQUEST_CHANGED);
                sendBroadcast(invoke, getPackageName() + ".PERMISSION");
            }
        }
    }

    /**
     * Sets MainActivity.callSucceeded, then starts a CallService session with video on and no
     * caller id. The REMOTE_FOUND broadcast is sent as soon as start returns, not from a callback.
     */
    private void handleLiveTalk(Intent intent) {
        MainActivity.callSucceeded = true;
        CallService.getDefaultInstance().start(intent.getStringExtra("remoteId"), true, this, null, true,
                intent.getBooleanExtra("enableChat", false),
                intent.getBooleanExtra("isMediaPlayer", false), new CallService.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
        sendBroadcast(new Intent("com.ixdanor.video.chat.REMOTE_FOUND"));
    }

    /**
     * Handles NOTIFY_PREF in two overlapping steps. Any notifytype starting with "pref" stores
     * preferences, and the exact value "prefnotify" passes that step and then also posts a
     * notification. The notifytype extra must be present, because startsWith is called on it.
     */
    private void handleNotifyPref(Intent intentValue) {
        String notifyType = intentValue.getStringExtra("notifytype");
        if (notifyType.startsWith("pref")) {
            SharedPreferences.Editor preference = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // A missing nearby extra writes false, overwriting any earlier true.
            preference.putBoolean("nearby", intentValue.getBooleanExtra("nearby", false));
            // PREFIX_DETAILS changes only when there is no "local" extra and a new value is
            // supplied; otherwise the stored value is kept.
            if (intentValue.getStringExtra("local") == null && intentValue.getStringExtra("PREFIX_DETAILS") != null)
                preference.putString("PREFIX_DETAILS", intentValue.getStringExtra("PREFIX_DETAILS"));
            preference.apply();
        }
        if (notifyType.equals("prefnotify")) {
            String title = intentValue.getStringExtra("title");
            String subtitle = intentValue.getStringExtra("subtitle");
            String dl = intentValue.getStringExtra("datalink");
            String searchType = intentValue.getStringExtra("searchType");
            final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent nintent;
            // The tap target follows a priority order: a non-empty searchType opens
            // FirebaseGridActivity, then a non-empty datalink opens that URI with ACTION_VIEW, and
            // otherwise ConversationActivity opens.
            if (searchType != null && !searchType.equals("")) {
                nintent = new Intent(this, FirebaseGridActivity.class);
                nintent.setFlags(nintent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                nintent.putExtra("multiple", true);
                nintent.putExtra("searchType", searchType);
                nintent.putExtra("fromNotification", true);
            } else {
                if (dl != null && !dl.equals("")) {
                    nintent = new Intent("android.intent.action.VIEW");
                    nintent.setData(Uri.parse(dl));
                } else {
                    nintent = new Intent(this, ConversationActivity.class);
                    nintent.setFlags(nintent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            }
            nintent.putExtra("startedFromNotification", true);
            PendingIntent contentIntent;
            // FLAG_IMMUTABLE exists from API 23, hence the version split. Request code 0 with
            // FLAG_UPDATE_CURRENT means a later notification updates the extras of an earlier,
            // matching PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                contentIntent = PendingIntent.getActivity(this, 0, nintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                contentIntent = PendingIntent.getActivity(this, 0, nintent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            NotificationCompat.Builder notificationBuilder;
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_person_add_white_24dp)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(subtitle))
                    .setContentText(subtitle)
                    .setAutoCancel(true);
            // Channels exist only from API 26. Creating a channel with an id that already exists
            // doesn't make a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "channel-01";
                String channelName = "Chat Messages";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            // The channel id is set on every version; NotificationCompat ignores it below API 26.
            notificationBuilder.setChannelId("channel-01");
            notificationBuilder.setContentIntent(contentIntent);
            // The fixed id makes each new prefnotify notification replace the previous one instead
            // of stacking.
            mNotificationManager.notify(989898, notificationBuilder.build());
        }
    }

    /**
     * Sends the message as a CHAT_MESSAGE start command when XmppConnectionService.isRunning is
     * true. Otherwise it passes the same values to the static deliverChatMessage, which takes
     * remoteName before remoteJid.
     */
    private void sendChatMessage(String remoteJid, String remoteName, String message, String fbId) {
        if (XmppConnectionService.isRunning) {
            Intent chatIntent = new Intent(this, XmppConnectionService.class);
            chatIntent.setAction("CHAT_MESSAGE");
            chatIntent.putExtra("remoteId", remoteJid);
            chatIntent.putExtra("remoteName", remoteName);
            chatIntent.putExtra("body", message);
            chatIntent.putExtra("fbId", fbId);
            startService(chatIntent);
        } else {
            XmppConnectionService.deliverChatMessage(getApplicationContext(), remoteName, remoteJid, message, fbId);
        }
    }

    /**
     * Routes on the "type" extra. An unknown or missing type does nothing, and a null type can't
     * throw because the constants sit on the left of equals. Both invite types share handleInvite,
     * which reads "type" again to tell them apart.
     */
    protected void dispatchIntent(Intent intent) {
        String type = intent.getStringExtra("type");
        if ("INCOMING_CALL".equals(type)) {
            handleIncomingCall(intent);
        } else if ("CALL_RESPONSE".equals(type)) {
            handleCallResponse(intent);
        } else if ("INVITE_REQUEST".equals(type) || "INVITE_ACCEPT".equals(type)) {
            handleInvite(intent);
        } else if ("CHAT_MESSAGE".equals(type)) {
            handleChatMessage(intent);
        } else if ("NOTIFY_PREF".equals(type)) {
            handleNotifyPref(intent);
        } else if ("APP_UPDATED".equals(type)) {
            handleAppUpdated(intent);
        } else if ("LIVETALK".equals(type)) {
            handleLiveTalk(intent);
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        dispatchIntent(intent);
    }
}
