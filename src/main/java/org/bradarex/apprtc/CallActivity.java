package org.bradarex.apprtc;

import android.app.Activity;

/**
 * The call screen. CallService publishes the negotiated call into these fields before it starts
 * the screen; the backend tasks store what the server answered.
 */
public class CallActivity extends Activity {
    public static int videoCodecWidth, videoCodecHeight;
    public static String callerId, userId, callerImagePath;
    public static boolean isCaller, isCallNegotiated;
    public static Boolean isAutoImageCaptureAllowed;
    public static Integer videoWidth, videoHeight;
    public static String wsUrl, iceServers, status;
    public static Boolean initiator;
    public static boolean callConnected, callStatusReceived, callActive;
    public static Object matchingUsersObj, searchUsersObj;
    /** The camera could not be opened; the matching screen closes. */
    public static boolean cameraFailed;
    /** A call to re-join (its remote id) after the screen was left. */
    public static boolean hasPendingCall;
    public static String pendingCallUrl;
}
