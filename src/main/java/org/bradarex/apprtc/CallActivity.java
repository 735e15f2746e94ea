/*
 * Runs one call as a chain of callbacks. onCreate opens the camera, the audio route and the call
 * fragment, then a WebSocket. Opening the socket registers in the room; each message is posted to
 * the main thread and dispatched by onSignal, and Sdp sends the descriptions it creates back out
 * through sendToPeer. The ICE callback starts the clock through onConnected. Every exit path ends
 * in endCall, which the ended flag limits to one run. Much state lives in public static fields
 * shared with other classes, so it outlives this instance.
 */
package org.bradarex.apprtc;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.ixdanor.video.chat.LoginActivity;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;

import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;

/**
 * The call screen. CallService publishes the negotiated call into these fields before it starts
 * the screen; the backend tasks store what the server answered. The screen joins its room on the
 * signalling server (wsUrl, else the prefix table's "ws" entry), exchanges offer and answer, shows
 * the call time once connected, carries the in-call chat and typing notice over the signalling,
 * and at the end opens CallEndAlert.
 */
public class CallActivity extends AppCompatActivity implements CallFragment.OnCallEvents {
    /**
     * These are static so other classes can read and set call state without a reference to this
     * activity. Values persist from call to call until they are overwritten.
     */
    public static int videoCodecWidth, videoCodecHeight;
    public static String callerId, userId, callerImagePath;
    public static boolean isCaller, isCallNegotiated;
    public static Boolean isAutoImageCaptureAllowed;
    public static Integer videoWidth, videoHeight;
    public static String wsUrl, iceServers, status;
    public static Boolean initiator;
    /**
     * callActive is true from onCreate until endCall. callConnected is true only from the ICE
     * CONNECTED event until endCall.
     */
    public static boolean callConnected, callStatusReceived, callActive;
    public static Object matchingUsersObj, searchUsersObj;
    /** The camera could not be opened; the matching screen closes. */
    public static boolean cameraFailed;
    /** A call to re-join (its remote id) after the screen was left. */
    public static boolean hasPendingCall;
    /**
     * Set to roomId in onCreate and cleared in endCall.
     */
    public static String pendingCallUrl;
    /**
     * The end-of-call ads CallEndAlert shows: native (nativeAdLoaded, nativeAd), banner
     * (bannerAdLoaded, bannerAdView), interstitial (interstitialAd; mediatedInterstitialShown when
     * another network than AdMob filled it).
     */
    public static boolean nativeAdLoaded, bannerAdLoaded, mediatedInterstitialShown;
    public static NativeAd nativeAd;
    public static AdView bannerAdView;
    public static InterstitialAd interstitialAd;

    /** The remote-config ad units of the end of a call with a friend. */
    public static String interstitialAdId, nativeAdId;

    public AppRTCAudioManager audioManager;
    /** The camera of a video call: the front one where there is one; none on a phone without. */
    public CameraVideoCapturer videoCapturer;
    /**
     * When loginAfterCall is set, endCall opens LoginActivity after CallEndAlert.
     * cameraSwitchDisabled is true when no camera was opened.
     */
    public boolean chatEnabled, cameraSwitchDisabled, isTextDialogShown, loginAfterCall;

    /**
     * Bound to the main looper, so work posted from the WebSocket and WebRTC threads reaches views
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CallFragment callFragment;
    private WebSocketClient signalling;
    private PeerConnection peerConnection;
    private String roomId, remoteClientId;
    /**
     * Stays zero until onConnected, and endCall reports zero seconds when it is still zero.
     */
    private long connectedAt;
    /**
     * ended guards endCall and onConnected, so teardown runs once and a late CONNECTED event is
     * ignored.
     */
    private boolean micEnabled = true, ended;

    /**
     * Redraws mm:ss every second from connectedAt. For example, 125 seconds shows "02:05"; minutes
     * do not wrap, so an hour shows "60:00".
     */
    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            long seconds = (System.currentTimeMillis() - connectedAt) / 1000;
            callFragment.setCallTime(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            // Reposts itself every second; only removeCallbacks in endCall stops the loop.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        Intent intent = getIntent();
        // The static wsUrl wins when it is set; otherwise the "ws" entry of CallService's server
        // table is used.
        String url = wsUrl != null ? wsUrl : CallService.getDefaultInstance().getServerUrl("ws", this);
        // a friend call's room is the path of its signalling URL; a random chat's is its call id
        String path = URI.create(url).getPath();
        roomId = path != null && path.length() > 1 ? path.substring(1) : intent.getStringExtra("com.tinybyte.tartc.REMOTE_CLIENT_ID");
        // When the static callerId is set, it takes precedence over the extra as the other side's
        // id.
        remoteClientId = callerId != null ? callerId : intent.getStringExtra("com.tinybyte.tartc.REMOTE_CLIENT_ID");
        chatEnabled = intent.getBooleanExtra("com.tinybyte.tartc.ENABLE_CHAT", false);
        // Video is on by default when the extra is absent.
        if (intent.getBooleanExtra("org.bradarex.apprtc.VIDEO_CALL", true)) {
            Camera2Enumerator cameras = new Camera2Enumerator(this);
            for (String name : cameras.getDeviceNames()) {
                // The first camera is taken, then replaced by each front-facing one. The last
                // front camera therefore wins, or the first camera when none faces front.
                if (videoCapturer == null || cameras.isFrontFacing(name)) videoCapturer = cameras.createCapturer(name, null);
            }
            // Capture starts at 1280x720 and 30 fps, before any peer connection exists.
            if (videoCapturer != null) videoCapturer.startCapture(1280, 720, 30);
        }
        cameraSwitchDisabled = videoCapturer == null;
        audioManager = new AppRTCAudioManager(this);
        audioManager.start();
        callFragment = new CallFragment();
        callFragment.setArguments(intent.getExtras());
        // commitNow attaches the fragment synchronously, so onStart can reach its buttons.
        getFragmentManager().beginTransaction().add(R.id.call_fragment_container, callFragment).commitNow();
        // These flags are set before signalling starts, so the call counts as active while it is
        // still being set up.
        callActive = true;
        hasPendingCall = true;
        pendingCallUrl = roomId;
        // The configuration carries an empty server list. The observer acts only on CONNECTED,
        // which it posts to the main thread.
        peerConnection = new PeerConnectionFactory().createPeerConnection(
                new PeerConnection.RTCConfiguration(new ArrayList<>()), state -> {
                    if (state == PeerConnection.IceConnectionState.CONNECTED) handler.post(this::onConnected);
                });
        signalling = new WebSocketClient(URI.create(url)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // Registering joins the room under this device's CLIENT_ID extra. The server's
                // "ready" frame then drives the offer.
                send(json("cmd", "register", "roomid", roomId, "clientid",
                        intent.getStringExtra("com.tinybyte.tartc.CLIENT_ID")).toString());
            }

            @Override
            public void onMessage(String message) {
                // Socket callbacks arrive on the WebSocket thread, so each message is posted and
                // parsing and UI work run on the main thread.
                handler.post(() -> onSignal(message));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Any close, local or remote, ends the call. The close that endCall itself makes
                // comes back here and is ignored because ended is already set.
                handler.post(() -> endCall("Call ended."));
            }

            @Override
            public void onError(Exception e) {
                // Errors are only logged; they do not end the call by themselves.
                e.printStackTrace();
            }
        };
        signalling.connect();
    }

    /**
     * Builds an object from alternating keys and values; for example, json("type", "bye") gives
     * {"type":"bye"}. All values are strings, and an odd count throws
     * ArrayIndexOutOfBoundsException on the missing value.
     */
    private static JSONObject json(String... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put(keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            // Turns the checked exception into an unchecked one, so callers need no try block.
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Hides the chat and add-friend controls unless the launch intent enabled them; the friend
        // extra defaults to off.
        if (!chatEnabled) callFragment.chatButton.setVisibility(View.GONE);
        if (!getIntent().getBooleanExtra("com.tinybyte.tartc.FRIENDS_FEATURE_ENABLED", false)) {
            callFragment.addFriendButton.setVisibility(View.GONE);
        }
    }

    /** Passes a message to the other side of the room. */
    private void sendToPeer(JSONObject message) {
        // Wraps the message as {"cmd":"send","msg":"<json text>"}, a string that onSignal on the
        // other side parses a second time. While the socket is closed, the message is dropped.
        if (signalling.isOpen()) signalling.send(json("cmd", "send", "msg", message.toString()).toString());
    }

    private void onSignal(String text) {
        try {
            JSONObject frame = new JSONObject(text);
            // "ready" is the only control frame handled. Only the side flagged as initiator
            // creates the offer, so the two peers do not both offer.
            if ("ready".equals(frame.optString("cmd"))) {
                if (frame.optBoolean("initiator")) peerConnection.createOffer(new Sdp(), new MediaConstraints());
                return;
            }
            // Any other frame must carry msg; without it, JSONException is thrown and only logged.
            JSONObject msg = new JSONObject(frame.getString("msg"));
            // Unknown types fall through with no effect.
            switch (msg.getString("type")) {
                case "offer":
                    // The remote offer must be set before createAnswer can answer it; Sdp then
                    // sends the answer back.
                    peerConnection.setRemoteDescription(new Sdp(), new SessionDescription(SessionDescription.Type.OFFER, msg.getString("sdp")));
                    peerConnection.createAnswer(new Sdp(), new MediaConstraints());
                    break;
                case "answer":
                    peerConnection.setRemoteDescription(new Sdp(), new SessionDescription(SessionDescription.Type.ANSWER, msg.getString("sdp")));
                    break;
                case "chat":
                    callFragment.addChatMessage(msg.getString("text"), MessageListAdapter.UserMessage.TYPE_MESSAGE_IN);
                    break;
                case "typing":
                    // With show true, a typing notice line is appended; with show false, it is
                    // removed.
                    if (msg.getBoolean("show")) callFragment.addChatMessage("typing...", MessageListAdapter.UserMessage.TYPE_NOTICE_IN);

                    else callFragment.removeIsTypingChatMessage();
                    break;
                case "bye":
                    // endCall still sends its own bye back before closing.
                    endCall("The other user left the call.");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Sets each description it makes as the local one and sends it on. */
    private class Sdp implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The same observer sets the local description and forwards it. Set successes are
            // ignored, and any failure ends the call.
            peerConnection.setLocalDescription(this, sdp);
            // Sends {"type":"offer" or "answer","sdp":...}, the shape onSignal reads on the other
            // side.
            sendToPeer(json("type", sdp.type.canonicalForm(), "sdp", sdp.description));
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            endCall("Call failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            endCall("Call failed: " + error);
        }
    }

    private void onConnected() {
        // Without this check, a CONNECTED event posted after endCall would restart the clock on a
        // finished screen.
        if (ended) return;
        callConnected = true;
        connectedAt = System.currentTimeMillis();
        // Records the connect time under lastLiveTalkTime in the default preferences.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("lastLiveTalkTime", connectedAt).apply();
        // Audio-only calls show a wave in place of video.
        if (!getIntent().getBooleanExtra("org.bradarex.apprtc.VIDEO_CALL", true)) callFragment.showAudioWave();
        handler.post(clock);
    }

    /** Ends the call once: tells the other side, then shows how it went in CallEndAlert. */
    private void endCall(String message) {
        // Hang-up, bye, socket close and SDP failures can all arrive, and only the first one runs
        // the teardown.
        if (ended) return;
        ended = true;
        handler.removeCallbacks(clock);
        callFragment.disableToggleOnButton();
        // bye goes out before the socket closes, so the other side learns of the end.
        sendToPeer(json("type", "bye"));
        signalling.close();
        peerConnection.close();
        audioManager.stop();
        // Dispose is needed only when a camera was opened; audio calls and phones without a camera
        // have none.
        if (videoCapturer != null) videoCapturer.dispose();
        callActive = false;
        callConnected = false;
        util.AppUtils.setCallState("N", this);
        hasPendingCall = false;
        pendingCallUrl = null;
        Intent end = new Intent(this, CallEndAlert.class);
        // The duration is sent in whole seconds as a string, or "0" if the call never connected;
        // for example, a connection made 95,400 ms ago gives "95".
        end.putExtra("time", String.valueOf(connectedAt == 0 ? 0 : (System.currentTimeMillis() - connectedAt) / 1000));
        end.putExtra("disconnected_msg", message);
        end.putExtra("remoteClientId", remoteClientId);
        String name = getIntent().getStringExtra("com.tinybyte.tartc.USER_NAME");
        // The fallbacks keep CallEndAlert from receiving a null name or location.
        end.putExtra("remoteName", name != null ? name : "Stranger");
        String location = getIntent().getStringExtra("com.tinybyte.tartc.USER_LOCATION");
        end.putExtra("remoteLocation", location != null ? location : "");
        end.putExtra("remotePicture", "ic_profile");
        end.putExtra("com.tinybyte.tartc.livetalk", getIntent().getBooleanExtra("com.tinybyte.tartc.livetalk", false));
        end.putExtra("isMediaPlayerEnabled", getIntent().getBooleanExtra("com.tinybyte.tartc.MEDIA_PLAYER", false));
        end.putExtra("calledByUEH", false);
        startActivity(end);
        // LoginActivity is started right after CallEndAlert, with NEW_TASK and CLEAR_TOP.
        if (loginAfterCall) {
            startActivity(new Intent(this, LoginActivity.class).putExtra("fourceFBLogin", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back acts as hang-up, so leaving this way always ends the call.
        onCallHangUp();
    }

    @Override
    public void onCallHangUp() {
        endCall("You ended the call.");
    }

    @Override
    public void onCameraSwitch() {
        // Needs a camera; cameraSwitchDisabled tells the fragment when there is none.
        videoCapturer.switchCamera(null);
    }

    @Override
    public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType) {
        ((SurfaceViewRenderer) findViewById(R.id.remote_video_view)).setScalingType(scalingType);
        ((SurfaceViewRenderer) findViewById(R.id.local_video_view)).setScalingType(scalingType);
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
        videoCapturer.changeCaptureFormat(width, height, framerate);
    }

    @Override
    public boolean onToggleMic() {
        // Flips the flag and returns the new state for the fragment's button.
        micEnabled = !micEnabled;
        return micEnabled;
    }

    @Override
    public void sendChatMessage(String message) {
        // Sent as {"type":"chat","text":...}, which the peer's onSignal adds as an incoming
        // message.
        sendToPeer(json("type", "chat", "text", message));
    }

    @Override
    public void sendIsTypingMessage(boolean show) {
        // show is put separately because json only takes string values, and the peer reads it with
        // getBoolean.
        JSONObject typing = json("type", "typing");
        try {
            typing.put("show", show);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        sendToPeer(typing);
    }

    /** Report and/or block the other user; MainActivity uploads it (pref reportedUser). */
    public void reportOrBlockWithOptions() {
        new AlertDialog.Builder(this)
                .setTitle("Select appropriate action")
                .setItems(new CharSequence[]{"Report", "Block", "Report and block"}, (dialog, which) -> {
                    // Stored as "<remoteId>,<n>", with n 1 for report, 2 for block and 3 for both,
                    // as in "abc,3". Each new choice overwrites the previous one.
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putString("reportedUser", remoteClientId + "," + (which + 1)).apply();
                    Toast.makeText(this, "Thank you, this User will be " + (which == 0 ? "reported." : which == 1 ? "blocked." : "reported and blocked."),
                            Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** A friend request to the other user through the XMPP service (its id arrives as REMOTE_CLIENT_ID). */
    public void addFriend() {
        // Without a stored XMPP server, the method returns and shows nothing.
        String server = PreferenceManager.getDefaultSharedPreferences(this).getString("XMPP_SERVER", null);
        if (server == null) return;
        try {
            // Uses roomId as the localpart. An id with a space or one of " & ' / : < > @ makes
            // parse throw, and the request is skipped.
            Jid jid = Jid.parse(roomId + "@" + server);
            String name = getIntent().getStringExtra("com.tinybyte.tartc.USER_NAME");
            // Status "0" is stored locally before the service is bound.
            persistence.AccountManager.getInstance(this).setContactStatus(new entities.Contact(jid), "0");
            bindService(new Intent(this, XmppConnectionService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName component, IBinder binder) {
                    ((XmppConnectionService.XmppConnectionBinder) binder).getService().addContact(name, jid, false);
                    // Unbinds as soon as the contact is added, so the binding lasts for this one
                    // call only.
                    unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName component) {
                }
            }, BIND_AUTO_CREATE);
            // The button hides and the toast shows right away, without waiting for the service.
            callFragment.addFriendButton.setVisibility(View.GONE);
            Toast.makeText(this, "Friend request sent.", Toast.LENGTH_SHORT).show();
        } catch (InvalidJidException e) {
            e.printStackTrace();
        }
    }
}
