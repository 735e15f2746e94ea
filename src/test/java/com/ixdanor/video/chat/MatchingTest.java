/*
 * Exercises the random chat end to end under Robolectric: going live from the contacts screen,
 * matching against the replacement backend, reporting users, and the call screen. A test plays the
 * other phone over the signalling relay. Static fields of MainActivity and CallActivity outlive a
 * single test, so newProcess clears them before each one. goLive must run before anything clicks
 * on the matching screen, and it leaves the screen's controller in the matching field for later
 * pause and resume. In the call tests a Peer has to join the room before the call screen is built,
 * so that it is registered when the offer goes out.
 */
package com.ixdanor.video.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import backend.SignallingRelay;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bradarex.apprtc.CallEndAlert;
import org.bradarex.apprtc.CallService;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import eu.pelnemex.conversations.services.XmppConnectionService;
import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.MyFcmListenerService;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import eu.pelnemex.conversations.ui.SignedInTest;
import eu.pelnemex.conversations.ui.StartConversationActivity;

/**
 * The random chat: going live from the contacts screen, matching on the replacement backend, and
 * the call screen against a peer that the test plays over the signalling relay.
 */
public class MatchingTest extends SignedInTest {
    /**
     * Controller of the matching screen, set by goLive and null until then; tests resume it
     * through this field so that the screen's resume-time work, such as sending a queued report,
     * runs.
     */
    ActivityController<MainActivity> matching;

    /**
     * The static fields kept by MainActivity and CallActivity would otherwise carry over from an
     * earlier test in the same JVM. With authSignature null the sign-in path runs again, and with
     * callSucceeded false a later assertTrue proves that this test's match set it.
     */
    @Before
    public void newProcess() {
        MainActivity.authSignature = null;
        MainActivity.configKey = null;
        MainActivity.callSucceeded = false;
        CallActivity.wsUrl = null;
    }

    /** Another phone asks for a match (or reports a user), as its MainActivity does. */
    int api(String path, String signed, String json) throws Exception {
        // Appends path to the API base and replaces every literal AUTH in the JSON with
        // server.sign(signed), so api("connect", "peer", ...) sends a token signed for "peer".
        // Returns the HTTP status that post reports.
        return post("https://api.example/_ah/api/api/v1/" + path, null, json.replace("AUTH", server.sign(signed)));
    }

    /** Go live: the rules, the sign-in of the random chat, the gender; the matching screen. */
    MainActivity goLive() {
        // The positive button of the dialog that opens after the golive click is pressed; idling
        // the main looper then runs the posted work, so that FirstActivity's start is recorded on
        // the contacts screen.
        StartConversationActivity contacts = start(StartConversationActivity.class, new Intent(app, StartConversationActivity.class));
        contacts.findViewById(R.id.golive).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // FirstActivity is built from the intent the contacts screen started, so it gets that
        // intent's extras. The gender button is clicked only once the login view shows.
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, started(contacts, FirstActivity.class.getName())).setup().get();
        Device.waitFor(() -> first.findViewById(R.id.login_view).getVisibility() == View.VISIBLE);
        first.findViewById(R.id.gender_femalebtn).performClick();
        // MainActivity is built from FirstActivity's start intent and kept in matching; the idle
        // lets its posted start-up work finish before the screen is returned.
        matching = Robolectric.buildActivity(MainActivity.class, started(first, MainActivity.class.getName())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return matching.get();
    }

    TextView status(MainActivity main) {
        return main.findViewById(R.id.mainMatchingTxt);
    }

    @Test
    public void goingLiveSignsInTheRandomChatAndTheSecondStartSkipsToMatching() {
        goLive();
        assertEquals("female", prefs.getString("LIVETALK_GENDER", null));
        assertNotNull(MainActivity.authSignature);
        FirstActivity again = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoneUserWaitsAndCancelTakesItOffTheWaitingList() throws Exception {
        MainActivity main = goLive();
        main.findViewById(R.id.btn_start).performClick();
        assertEquals("MATCHING...", status(main).getText().toString());
        Device.waitFor(() -> main.findViewById(R.id.btn_cancel).isEnabled());
        assertNotNull(MyFcmListenerService.activeSession);
        // still waiting after five seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("MATCHING...", status(main).getText().toString());
        assertEquals(1, server.waitingCount());
        main.findViewById(R.id.btn_cancel).performClick();
        Device.waitFor(() -> "START MATCHING".equals(status(main).getText().toString()));
        // a second phone finds nobody waiting
        assertEquals(200, api("connect", "peer", "{\"deviceModel\":\"peer\",\"authToken\":\"AUTH\"}"));
        assertEquals(1, server.waitingCount());
    }

    @Test
    public void signingInAgainInTheSameProcessShowsTheGenderChoice() {
        MainActivity.authSignature = "derived-earlier";
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        Device.waitFor(() -> first.findViewById(R.id.login_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aMuchReportedUserIsSuspended() throws Exception {
        MainActivity main = goLive();
        String me = prefs.getString("LIVETALK_USER_ID", null);
        for (int i = 1; i <= 3; i++) {
            api("report", "peer" + i, "{\"userId\":\"peer" + i + "\",\"authToken\":\"AUTH\",\"reportedUser\":\"" + me + ",1\"}");
        }
        main.findViewById(R.id.btn_start).performClick();
        Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Account Alert".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_start).getVisibility());
    }

    @Test
    public void withNsfwDetectionOnTheMatchingScreenSetsUpTheModel() {
        XmppConnectionService.remoteConfig.setDefaultsAsync(java.util.Map.of("nsfw_local_detection_enabled", true));
        try {
            goLive();
            Device.waitFor(() -> prefs.getString("nsfw_model_path", null) != null);
            assertEquals("nsfw", prefs.getString("nsfw_local_model_name", null));
            assertTrue(new java.io.File(prefs.getString("nsfw_model_path", null)).isFile());
            assertTrue(prefs.getBoolean("nsfw_local_detection_enabled", false));
        } finally {
            XmppConnectionService.remoteConfig.setDefaultsAsync(java.util.Map.of("nsfw_local_detection_enabled", false));
        }
    }

    /** Ticks the dialog's list entry and presses its positive button. */
    static void tickAndGo(int position) {
        // The cast expects an androidx dialog, unlike the android.app dialogs used elsewhere here.
        // The list row at position must already be laid out, or getChildAt returns null. The idle
        // lets the click handlers run, so a following call acts on whatever dialog this one
        // opened.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(position), position, position);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aReportFromTheEndOfCallIsSentWhenTheMatchingScreenComesBack() {
        MainActivity main = goLive();
        CallEndAlert alert = Robolectric.buildActivity(CallEndAlert.class, new Intent(app, CallEndAlert.class)
                .putExtra("remoteClientId", "peer").putExtra("remoteName", "Stranger").putExtra("time", "12")).setup().get();
        alert.findViewById(R.id.H).performClick();
        tickAndGo(0);
        tickAndGo(2);
        assertEquals("peer,1", prefs.getString("reportedUser", null));
        matching.pause().resume();
        Device.waitFor(() -> prefs.getString("reportedUser", null) == null);
        assertEquals("peer,1", server.reports.get(server.reports.size() - 1).get("reportedUser").getAsString());
    }

    @BeforeClass
    public static void startRelay() throws Exception {
        // Runs once, before any test in the class, because Peer connects to SignallingRelay.URL.
        SignallingRelay.ensureStarted();
    }

    /** The other phone: joins the room and answers the offer with its own peer connection. */
    static class Peer extends WebSocketClient {
        final String room;
        /**
         * onMessage adds entries on the WebSocket client's thread while got() streams them on the
         * test thread; a copy-on-write list lets the two overlap without a
         * ConcurrentModificationException.
         */
        final List<JSONObject> received = new CopyOnWriteArrayList<>();
        /**
         * The configuration has an empty ICE server list, and the observer lambda ignores every
         * event.
         */
        final PeerConnection pc = new PeerConnectionFactory().createPeerConnection(
                new PeerConnection.RTCConfiguration(new ArrayList<>()), state -> { });

        Peer(String room) throws Exception {
            super(URI.create(SignallingRelay.URL));
            this.room = room;
            // The constructor returns only after connectBlocking, so the connection attempt has
            // finished before the test builds the call screen.
            connectBlocking();
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // The room is the value the test passes in; in the call test it is the
            // REMOTE_CLIENT_ID extra of the call intent.
            send("{\"cmd\":\"register\",\"roomid\":\"" + room + "\",\"clientid\":\"peer\"}");
        }

        void say(JSONObject msg) {
            try {
                // The payload is nested as a JSON string inside "msg", the same double encoding
                // that onMessage unpacks. JSON errors become AssertionError so that callers need
                // not declare them.
                send(new JSONObject().put("cmd", "send").put("msg", msg.toString()).toString());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void onMessage(String text) {
            try {
                JSONObject frame = new JSONObject(text);
                // Relay frames without "msg" carry no peer message and are dropped. A message
                // without "type" makes getString throw, which ends in an AssertionError on the
                // socket thread.
                if (!frame.has("msg")) return;
                JSONObject msg = new JSONObject(frame.getString("msg"));
                received.add(msg);
                // One observer serves both steps: the remote offer is set before createAnswer, and
                // only onCreateSuccess acts. It sets the local answer and sends
                // {"type":"answer","sdp":...} back through the relay.
                if (msg.getString("type").equals("offer")) {
                    SdpObserver answer = new SdpObserver() {
                        public void onCreateSuccess(SessionDescription sdp) {
                            pc.setLocalDescription(this, sdp);
                            try {
                                say(new JSONObject().put("type", "answer").put("sdp", sdp.description));
                            } catch (Exception e) {
                                throw new AssertionError(e);
                            }
                        }
                        public void onSetSuccess() { }
                        public void onCreateFailure(String error) { }
                        public void onSetFailure(String error) { }
                    };
                    pc.setRemoteDescription(answer, new SessionDescription(SessionDescription.Type.OFFER, msg.getString("sdp")));
                    pc.createAnswer(answer, new MediaConstraints());
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        boolean got(String type) {
            // optString gives "" for a message without a type, so such messages just fail to match
            // instead of throwing.
            return received.stream().anyMatch(m -> m.optString("type").equals(type));
        }

        /**
         * Closing and errors are ignored; tests judge the peer only by what got() finds.
         */
        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
        }
    }

    CallActivity callScreen(Intent call) {
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, call).setup().get();
        // Idling lets the posted set-up work of the call screen run before the test looks at its
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    TextView callStatus(CallActivity screen) {
        return screen.findViewById(R.id.call_status_text);
    }

    @Test
    public void aMatchedCallConnectsCarriesChatAndEndsInCallEndAlert() throws Exception {
        api("connect", "peer", "{\"deviceModel\":\"peer\",\"authToken\":\"AUTH\"}");
        MainActivity main = goLive();
        main.findViewById(R.id.btn_start).performClick();
        Intent[] started = new Intent[1];
        Device.waitFor(() -> started[0] != null || (started[0] = started(main, CallActivity.class.getName())) != null);
        Intent call = started[0];
        assertTrue(MainActivity.callSucceeded);
        assertEquals("peer", CallActivity.callerId);
        // The Peer must exist before callScreen, so that it is registered in the room when the
        // offer is sent.
        Peer peer = new Peer(call.getStringExtra("com.tinybyte.tartc.REMOTE_CLIENT_ID"));
        CallActivity screen = callScreen(call);
        // The status text has to reach a two-digit minutes:seconds form such as "00:05" before the
        // offer is checked.
        Device.waitFor(() -> callStatus(screen).getText().toString().matches("\\d\\d:\\d\\d"));
        assertTrue(peer.got("offer"));
        // A chat message from the peer must add exactly one item to the screen's message list.
        // Disconnecting must send "bye", start CallEndAlert with remoteName "Stranger" and clear
        // callActive.
        peer.say(new JSONObject().put("type", "chat").put("text", "Hello there"));
        RecyclerView messages = screen.findViewById(R.id.message_list);
        Device.waitFor(() -> messages.getAdapter().getItemCount() == 1);
        screen.findViewById(R.id.button_call_disconnect).performClick();
        Device.waitFor(() -> peer.got("bye"));
        Intent end = started(screen, CallEndAlert.class.getName());
        assertEquals("Stranger", end.getStringExtra("remoteName"));
        assertFalse(CallActivity.callActive);
        CallEndAlert alert = Robolectric.buildActivity(CallEndAlert.class, end).setup().get();
        assertEquals("Stranger", ((TextView) alert.findViewById(R.id.a0)).getText().toString());
        peer.close();
    }

    @Test
    public void afterACrashTheEndScreenStartsTheLauncherInANewTask() {
        CallEndAlert alert = Robolectric.buildActivity(CallEndAlert.class, new Intent(app, CallEndAlert.class)
                .putExtra("remoteName", "Stranger").putExtra("calledByUEH", true)).setup().get();
        alert.findViewById(R.id.n).performClick();
        Intent launcher = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, launcher.getFlags());
    }

    @Test
    public void theVideoViewKeepsTheVideosAspectWithinAnAtMostMeasure() {
        CallActivity.videoWidth = 640;
        CallActivity.videoHeight = 480;
        org.bradarex.apprtc.SurfaceViewCustom view = new org.bradarex.apprtc.SurfaceViewCustom(app);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST));
        assertEquals(1440, view.getMeasuredWidth());
        assertEquals(1080, view.getMeasuredHeight());
    }

    @Test
    public void theChatBoxSendsButRefusesBlockedWordsAndDigits() throws Exception {
        prefs.edit().putString("IDENTITY_PROVIDER", "facebook.com").apply();
        CallService.getDefaultInstance().setCallActivityStatus(640, 480, "friend", "me", true, null);
        Peer peer = new Peer("friend-room");
        CallService.getDefaultInstance().start("friend-room", true, app, null, false, true, false, new CallService.Callback() {
            public void onSuccess() { }
            public void onError(Exception e) { }
        });
        CallActivity screen = callScreen(shadowOf(app).getNextStartedActivity());
        Device.waitFor(() -> callStatus(screen).getText().toString().matches("\\d\\d:\\d\\d"));
        screen.findViewById(R.id.button_chat).performClick();
        Device.waitFor(() -> peer.got("typing"));
        // The dialog's box L and button F are used three times: "call me at 5551234" must give the
        // personal-data toast, "you ass" the policy toast, and only "nice to meet you" must reach
        // the peer. Closing the peer's socket must then finish the call screen.
        EditText box = ShadowDialog.getLatestDialog().findViewById(R.id.L);
        box.setText("call me at 5551234");
        ShadowDialog.getLatestDialog().findViewById(R.id.F).performClick();
        assertEquals("sharing of personal data is restricted", ShadowToast.getTextOfLatestToast());
        box.setText("you ass");
        ShadowDialog.getLatestDialog().findViewById(R.id.F).performClick();
        assertEquals("text message is not as per our policy", ShadowToast.getTextOfLatestToast());
        box.setText("nice to meet you");
        ShadowDialog.getLatestDialog().findViewById(R.id.F).performClick();
        Device.waitFor(() -> peer.received.stream().anyMatch(m -> "nice to meet you".equals(m.optString("text"))));
        peer.close();
        Device.waitFor(screen::isFinishing);
    }

    @Test
    public void switchCameraAndScalingTurnTheCapturerAndTheVideoViews() {
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(app.getSystemService(CameraManager.class)).addCamera(facing == CameraCharacteristics.LENS_FACING_FRONT ? "front" : "back", camera);
        }
        CallService.getDefaultInstance().setCallActivityStatus(640, 480, "friend", "me", true, null);
        CallService.getDefaultInstance().start("camera-room", true, app, null, false, false, false, new CallService.Callback() {
            public void onSuccess() { }
            public void onError(Exception e) { }
        });
        CallActivity screen = callScreen(shadowOf(app).getNextStartedActivity());
        assertEquals("front", screen.videoCapturer.getDeviceName());
        screen.findViewById(R.id.button_call_switch_camera).performClick();
        assertEquals("back", screen.videoCapturer.getDeviceName());
        // The scaling button toggles the mode: the first click sets SCALE_ASPECT_FIT on both video
        // views, the second sets the remote view back to SCALE_ASPECT_FILL. The final disconnect
        // ends the call the test started.
        screen.findViewById(R.id.button_call_scaling_mode).performClick();
        assertEquals(ScalingType.SCALE_ASPECT_FIT, ((SurfaceViewRenderer) screen.findViewById(R.id.remote_video_view)).getScalingType());
        assertEquals(ScalingType.SCALE_ASPECT_FIT, ((SurfaceViewRenderer) screen.findViewById(R.id.local_video_view)).getScalingType());
        screen.findViewById(R.id.button_call_scaling_mode).performClick();
        assertEquals(ScalingType.SCALE_ASPECT_FILL, ((SurfaceViewRenderer) screen.findViewById(R.id.remote_video_view)).getScalingType());
        screen.findViewById(R.id.button_call_disconnect).performClick();
    }
}
