/*
 * Checks that pushes from the backend reach the right screens and stores: incoming and outgoing
 * friend calls, declines, missed calls, random-chat calls, invites, chat messages and preference
 * notifications. Each test registers a new friend, Bob, and resets the call statics and the stored
 * call state to "N". Pushes come either from Bob's calls to the backend or straight from
 * FirebaseMessaging.deliver. Robolectric only records the services the app starts, so
 * runStartedServices runs them, and startedScreen repeats that until the expected screen intent
 * appears.
 */
package com.ixdanor.video.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;
import backend.SignallingRelay;

import com.google.firebase.messaging.FirebaseMessaging;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.MyFcmListenerService;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.ui.FirebaseGridActivity;
import eu.pelnemex.conversations.ui.SignedInTest;
import eu.pelnemex.conversations.ui.threebytes.IncomingCallActivity;
import eu.pelnemex.conversations.ui.threebytes.OutgoingCallActivity;
import persistence.AccountManager;
import util.AppUtils;

/** Pushes from the backend reach the screens and stores the code names; friends call each other. */
public class PushTest extends SignedInTest {
    /**
     * A hex form of System.nanoTime, so each test's Bob gets an id, token and jid that no earlier
     * test used.
     */
    String bob;

    @BeforeClass
    public static void startRelay() throws Exception {
        SignallingRelay.ensureStarted();
    }

    /** Bob: a friend registered with the backend on another phone. */
    @Before
    public void friend() {
        bob = Long.toHexString(System.nanoTime());
        BackendServer.User user = new BackendServer.User();
        user.id = bob;
        user.name = "Bob";
        user.token = "token-" + bob;
        user.versionCode = 1;
        server.users.put(bob, user);
        AccountManager.getInstance(app).addParticipant("Bob", "dv" + bob + "@localhost", "3", null, null);
        CallActivity.wsUrl = null;
        CallActivity.isCallNegotiated = false;
        AppUtils.setCallState("N", app);
    }

    /** Bob's phone calls the backend. */
    void asBob(String path, String json) throws Exception {
        // Dividing by 100 accepts any 2xx status: 200 and 204 both give 2.
        assertEquals(2, post(BackendServer.HOST + path, bob, json) / 100);
    }

    /** Bob's phone calls this user. */
    void bobCalls(boolean video) throws Exception {
        // Sends Bob's call to this user's stored USER_ID with "Bob" as callType, so the backend
        // pushes an incoming call.
        asBob("callStatus/v1/sendCallStatus", "{\"userId\":\"" + bob + "\",\"remoteUserId\":\"" + prefs.getString("USER_ID", null)
                + "\",\"callType\":\"Bob\",\"isVideo\":" + video + ",\"appPrefix\":\"dv\"}");
    }

    /** The system's part: runs the services the app started (the push receiver, the XMPP service). */
    void runStartedServices() {
        // The first idle makes pending starts visible. Listener intents each get a new
        // MyFcmListenerService, while XMPP intents go to the shared service instance; other
        // classes are dropped. Idling after each one lets services it starts join the same loop.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(MyFcmListenerService.class.getName())) {
                Robolectric.buildService(MyFcmListenerService.class, started).create().startCommand(0, 1);
            } else if (started.getComponent().getClassName().equals(XmppConnectionService.class.getName())) {
                service.onStartCommand(started, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void push(String token, String... keysAndValues) {
        // Arguments are read as key-value pairs, so an odd count throws on the last key, and a
        // repeated key keeps its last value.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        FirebaseMessaging.deliver(token, data);
    }

    Intent startedScreen(String screen) {
        Intent[] found = new Intent[1];
        // Each check first runs the started services and then looks for the screen; the array
        // keeps the first intent found.
        Device.waitFor(() -> {
            runStartedServices();
            return found[0] != null || (found[0] = started(screen)) != null;
        });
        return found[0];
    }

    @Test
    public void anIncomingCallRingsAndAcceptReachesTheCallScreen() throws Exception {
        bobCalls(true);
        Intent ring = startedScreen(IncomingCallActivity.class.getName());
        assertEquals(bob, ring.getStringExtra("remoteId"));
        assertEquals("Y", AppUtils.getCallState(app));
        IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup().get();
        incoming.findViewById(R.id.imageBtnAccept).performClick();
        Intent call = startedScreen(CallActivity.class.getName());
        assertEquals(bob, call.getStringExtra("com.tinybyte.tartc.REMOTE_CLIENT_ID"));
        assertTrue(CallActivity.wsUrl.startsWith(SignallingRelay.URL));
    }

    @Test
    public void aCallAfterAnAnsweredAndEndedCallRingsAgain() throws Exception {
        bobCalls(true);
        Robolectric.buildActivity(IncomingCallActivity.class, startedScreen(IncomingCallActivity.class.getName()))
                .setup().get().findViewById(R.id.imageBtnAccept).performClick();
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, startedScreen(CallActivity.class.getName())).setup().get();
        screen.findViewById(R.id.button_call_disconnect).performClick();
        bobCalls(true);
        assertEquals(bob, startedScreen(IncomingCallActivity.class.getName()).getStringExtra("remoteId"));
    }

    @Test
    public void ignoringACallSendsTheDecline() throws Exception {
        bobCalls(false);
        IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class,
                startedScreen(IncomingCallActivity.class.getName())).setup().get();
        incoming.findViewById(R.id.imageBtnIgnore).performClick();
        Device.waitFor(() -> !server.calls.containsKey(bob));
        assertEquals("false", server.pushes.get(server.pushes.size() - 1).data.get("answered"));
        assertEquals("N", AppUtils.getCallState(app));
    }

    @Test
    public void inVibrateModeACallWhoseRingtoneCantBeOpenedVibratesAndIsIgnoredWithoutACrash() throws Exception {
        app.getSystemService(android.media.AudioManager.class).setRingerMode(android.media.AudioManager.RINGER_MODE_VIBRATE);
        bobCalls(false);
        IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class,
                startedScreen(IncomingCallActivity.class.getName())).setup().get();
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator.class)).isVibrating());
        incoming.findViewById(R.id.imageBtnIgnore).performClick();
        assertFalse(shadowOf(app.getSystemService(android.os.Vibrator.class)).isVibrating());
    }

    @Test
    public void declineOnTheNotificationOfACallInTheBackgroundSendsTheDecline() throws Exception {
        XmppConnectionService.appInForeground = false;
        bobCalls(true);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Device.waitFor(() -> {
            runStartedServices();
            return shadowOf(notifications).getNotification(9033) != null;
        });
        Notification.Action decline = shadowOf(notifications).getNotification(9033).actions[1];
        assertEquals("Decline", decline.title.toString());
        Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(decline.actionIntent).getSavedIntent()).setup();
        Device.waitFor(() -> !server.calls.containsKey(bob));
        assertEquals("false", server.pushes.get(server.pushes.size() - 1).data.get("answered"));
        assertEquals("N", AppUtils.getCallState(app));
    }

    @Test
    public void aCallWhileAnotherIsOnIsLoggedAsMissed() {
        AppUtils.setCallState("Y", app);
        push(prefs.getString("GCM_ID", null), "type", "INCOMING_CALL", "remoteId", bob, "remoteName", "Bob",
                "videoStatus", "true", "appPrefix", "dv");
        Device.waitFor(() -> {
            runStartedServices();
            return service.getConversations().stream().anyMatch(c -> c.getJid().toString().equals("dv" + bob + "@localhost")
                    && c.getLatestMessage().body.startsWith("You missed"));
        });
    }

    @Test
    public void callingAFriendFromItsConversationReachesTheCallScreenOnTheAnswer() throws Exception {
        ConversationActivity chat = start(ConversationActivity.class, new Intent(app, ConversationActivity.class)
                .putExtra(ConversationActivity.EXTRA_CONVERSATION, "dv" + bob + "@localhost"));
        android.view.Menu menu = new android.widget.PopupMenu(chat, chat.getWindow().getDecorView()).getMenu();
        chat.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_video_call).isVisible());
        chat.onOptionsItemSelected(menu.findItem(R.id.action_video_call));
        OutgoingCallActivity calling = Robolectric.buildActivity(OutgoingCallActivity.class,
                started(chat, OutgoingCallActivity.class.getName())).setup().get();
        assertEquals("Calling " + chat.getTitle() + "…", ((TextView) calling.findViewById(R.id.outgoing_label)).getText().toString());
        Device.waitFor(() -> server.calls.containsKey(prefs.getString("USER_ID", null)));
        asBob("session/v1/connectCall", "{\"id\":\"" + bob + "\",\"remoteId\":\"" + prefs.getString("USER_ID", null)
                + "\",\"answered\":true,\"appPrefix\":\"dv\"}");
        Intent call = startedScreen(CallActivity.class.getName());
        assertTrue(CallActivity.wsUrl.startsWith(SignallingRelay.URL));
        Device.waitFor(calling::isFinishing);
        assertNotNull(call);
    }

    @Test
    public void aDeclinedCallIsShownOnTheCallingScreen() throws Exception {
        OutgoingCallActivity calling = Robolectric.buildActivity(OutgoingCallActivity.class, new Intent(app, OutgoingCallActivity.class)
                .putExtra("remoteId", bob).putExtra("remoteName", "Bob").putExtra("video", false)).setup().get();
        Device.waitFor(() -> server.calls.containsKey(prefs.getString("USER_ID", null)));
        asBob("session/v1/connectCall", "{\"id\":\"" + bob + "\",\"remoteId\":\"" + prefs.getString("USER_ID", null)
                + "\",\"answered\":false,\"appPrefix\":\"dv\"}");
        TextView label = calling.findViewById(R.id.outgoing_label);
        Device.waitFor(() -> {
            runStartedServices();
            return label.getText().toString().equals("Bob declined the call.");
        });
    }

    @Test
    public void anAnswerThatCantBeDecryptedEndsTheCallAsUnanswered() throws Exception {
        OutgoingCallActivity calling = Robolectric.buildActivity(OutgoingCallActivity.class, new Intent(app, OutgoingCallActivity.class)
                .putExtra("remoteId", bob).putExtra("remoteName", "Bob").putExtra("video", false)).setup().get();
        Device.waitFor(() -> server.calls.containsKey(prefs.getString("USER_ID", null)));
        push(prefs.getString("GCM_ID", null), "type", "CALL_RESPONSE", "remoteId", bob, "answered", "true",
                "appPrefix", "dv", "data", "bm90IGVuY3J5cHRlZA==");
        TextView label = calling.findViewById(R.id.outgoing_label);
        Device.waitFor(() -> {
            runStartedServices();
            return label.getText().toString().equals("Bob declined the call.");
        });
        assertFalse(CallActivity.isCallNegotiated);
    }

    @Test
    public void aLiveTalkPushStartsTheCallForTheWaitingUser() {
        MainActivity.callSucceeded = false;
        push(prefs.getString("GCM_ID", null), "type", "LIVETALK", "remoteId", "live-room");
        Intent call = startedScreen(CallActivity.class.getName());
        assertEquals("live-room", call.getStringExtra("com.tinybyte.tartc.REMOTE_CLIENT_ID"));
        assertTrue(call.getBooleanExtra("com.tinybyte.tartc.livetalk", false));
        assertTrue(MainActivity.callSucceeded);
    }

    @Test
    public void anInvitePushLandsInThePendingListAndTheBadge() {
        push(prefs.getString("GCM_ID", null), "type", "INVITE_REQUEST", "remoteId", "carol", "remoteName", "Carol",
                "remoteJid", "dvcarol@localhost", "fbId", "");
        Device.waitFor(() -> {
            runStartedServices();
            return AccountManager.getInstance(app).countStatus("1") == 1;
        });
        assertEquals("Carol", service.roster.getRosterItems().get(0).getDisplayName());
    }

    @Test
    public void aChatPushLandsInItsConversationAndWithoutTheServiceInANotification() {
        push(prefs.getString("GCM_ID", null), "type", "CHAT_MESSAGE", "remoteName", "Bob",
                "remoteJid", "dv" + bob + "@localhost", "body", "Are you there?", "fbId", "");
        Device.waitFor(() -> {
            runStartedServices();
            return service.getConversations().stream().anyMatch(c -> "Are you there?".equals(c.getLatestMessage().body));
        });
        XmppConnectionService.appInForeground = false;
        push(prefs.getString("GCM_ID", null), "type", "CHAT_MESSAGE", "remoteName", "Bob",
                "remoteJid", "dv" + bob + "@localhost", "body", "Call me later", "fbId", "");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Device.waitFor(() -> {
            runStartedServices();
            return shadowOf(notifications).getAllNotifications().stream()
                    .anyMatch(n -> "Call me later".equals(n.extras.getString(Notification.EXTRA_TEXT)));
        });
        assertEquals("Call me later", AccountManager.getInstance(app)
                .findConversation(service.getAccounts().get(0), parse("dv" + bob + "@localhost")).getLatestMessage().body);
    }

    @Test
    public void aPreferenceNotificationOpensTheGridOfItsList() {
        push(prefs.getString("GCM_ID", null), "type", "NOTIFY_PREF", "notifytype", "prefnotify", "nearby", "false",
                "title", "New people nearby", "subtitle", "Tap to see", "datalink", "", "searchType", "trending");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Device.waitFor(() -> {
            runStartedServices();
            return shadowOf(notifications).getNotification(989898) != null;
        });
        Intent open = shadowOf(shadowOf(notifications).getNotification(989898).contentIntent).getSavedIntent();
        assertEquals(FirebaseGridActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("trending", open.getStringExtra("searchType"));
    }
}
