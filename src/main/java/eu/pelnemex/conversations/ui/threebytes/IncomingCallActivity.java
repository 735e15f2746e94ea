/*
 * Shows a full-screen incoming-call screen that rings or vibrates until the user answers or
 * declines, or until 30 seconds pass. onCreate reads the caller from the intent extras into static
 * fields, loads the avatar, starts the ringtone or vibration and schedules a TimeoutTask.
 * acceptCall, ignoreCall, the timeout and onStop each stop ringing, release the wakeful intent
 * kept in CallEventsBroadcastReceiver.lastIntent and finish. Answering calls
 * CallService.callResponse and then CallService.start, waiting for a user token first if none
 * exists yet. Accepting, declining and timing out also write a chat line through sendCallMessage
 * and reset the call state through AppUtils.setCallState.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.ixdanor.video.chat.R;
import com.google.firebase.auth.FirebaseAuth;

import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationsBaseActivity;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import util.AppUtils;
import persistence.AccountManager;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.CallService;

public class IncomingCallActivity extends AppCompatActivity {

    /**
     * Stays true until the user accepts or ignores or the timeout fires; onStop closes the screen
     * only while it is still true.
     */
    private boolean awaitingAnswer = true;
    private String appPrefix;
    /**
     * Static and shared by all instances, so each onCreate overwrites the caller with the newest
     * call, and the static sendCallMessage and the callbacks read the same values.
     */
    public static String remoteId;
    public static String remoteName;
    /**
     * Also picks the button icons and the missed-call wording in sendCallMessage.
     */
    public static boolean videoCall = true;

    /**
     * Only one timer is tracked; onCreate cancels the previous one and creates a new Timer,
     * because a cancelled Timer can't schedule again.
     */
    public static Timer timeoutTimer;

    private RingerVolumeObserver ringerObserver;
    /**
     * Read once in onCreate; stopRinging checks this saved mode, not the current one, to decide
     * whether to stop the player or the vibrator.
     */
    private int ringerMode;
    private Vibrator vibrator;
    private MediaPlayer ringtonePlayer;

    /**
     * Posts the "You were on call." line, then accepts through callResponse and starts the media
     * session only if that succeeds. Both outcomes release the wakeful intent and finish. The
     * caller key is appPrefix plus remoteId: success removes it from invalidRemotes, and an
     * INVALID_REMOTE error stores it with the current time.
     */
    private void answerCall()
    {
        sendCallMessage(remoteName, remoteId, false, getApplicationContext(), appPrefix);

        CallService.getDefaultInstance().callResponse(IncomingCallActivity.remoteId, true, this, appPrefix, new CallService.Callback() {
            @Override
            public void onSuccess() {
                String clientId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userId", null);
                // The stored userId is passed on as the client id only for a paid call: a stored
                // userId, prefix "dv", and the caller present in ContactStore. Otherwise start
                // receives null.
                boolean paidCall = false;
                if (clientId != null && appPrefix.equals("dv") && AccountManager.getInstance(getApplicationContext()).isKnownParticipant(IncomingCallActivity.remoteId))
                    paidCall = true;

                if (!paidCall)
                    clientId = null;

                // The ad ids are set on CallActivity before start launches the call.
                CallActivity.interstitialAdId = XmppConnectionService.remoteConfig.getString("interstitial_ad_end_call_with_friends");
                CallActivity.nativeAdId = XmppConnectionService.remoteConfig.getString("native_ad_end_call_with_friends");

                CallActivity.isCallNegotiated = true;
                CallService.getDefaultInstance().start(IncomingCallActivity.remoteId, videoCall, IncomingCallActivity.this, clientId, false, false, false, false, false, remoteName, "", "", new CallService.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception exception) {

                    }
                });

                // Completing the wakeful intent releases the wake lock held for this call; every
                // exit path of the screen does this before finish.
                Intent intent = CallEventsBroadcastReceiver.lastIntent;
                if (intent != null)
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);

                // With prefix "dv" and id "42" the key is "dv42".
                if (XmppConnectionService.invalidRemotes != null)
                    XmppConnectionService.invalidRemotes.remove(appPrefix + IncomingCallActivity.remoteId);

                finish();
            }

            @Override
            public void onError(Exception exception) {
                exception.printStackTrace();
                AppUtils.setCallState("N", getApplicationContext());

                if (exception.getMessage() != null && exception.getMessage().equals("INVALID_REMOTE"))
                {
                    if (XmppConnectionService.invalidRemotes != null)
                        XmppConnectionService.invalidRemotes.put(appPrefix + IncomingCallActivity.remoteId, new Date(System.currentTimeMillis()));
                }

                Intent intent = CallEventsBroadcastReceiver.lastIntent;
                if (intent != null)
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);

                finish();
            }
        });
    }

    /**
     * Button handler for accept. It disables and hides both buttons so a second tap can't answer
     * or decline again, and stops ringing and the timeout before any network work starts.
     */
    public void acceptCall(View view)
    {
        view.setEnabled(false);
        awaitingAnswer = false;

        stopRinging();

        cancelTimeout();
        TextView label = findViewById(R.id.textLabel);
        label.setText("Connecting to " + remoteName);
        view.setVisibility(View.INVISIBLE);
        findViewById(R.id.imageBtnIgnore).setVisibility(View.INVISIBLE);

        // With no token yet, a background thread checks once per second, up to 15 times (about 15
        // seconds), and calls ensureSignedIn on each try while a Firebase user exists. If a token
        // appears, answerCall runs from that thread; otherwise the call state is reset and the
        // screen closes.
        if (CallService.getDefaultInstance().getUserToken() != null)
            answerCall();
        else {
            Toast.makeText(getApplicationContext(), "Preparing secure connections. Please wait..", Toast.LENGTH_SHORT).show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean firebaseAuthenticated = false;
                    int currentCheck = 0;

                    while (currentCheck < 15) {
                        if (CallService.getDefaultInstance().getUserToken() == null) {
                            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                ConversationsBaseActivity.ensureSignedIn(IncomingCallActivity.this);
                            }

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // An interrupt ends the wait without finishing the activity.
                                return;
                            }
                            currentCheck++;
                        } else {
                            firebaseAuthenticated = true;
                            break;
                        }
                    }

                    if (firebaseAuthenticated) {
                        answerCall();
                    } else {
                        AppUtils.setCallState("N", getApplicationContext());

                        Intent intent = CallEventsBroadcastReceiver.lastIntent;
                        if (intent != null)
                            WakefulBroadcastReceiver.completeWakefulIntent(intent);

                        finish();
                    }
                }
            }).start();
        }
    }

    /**
     * Button handler for decline; because missed is false it posts the same "You were on call."
     * line as answering. The decline goes to CallService only when a token exists, and the
     * activity finishes at once without waiting for the callback.
     */
    public void ignoreCall(View view)
    {
        sendCallMessage(remoteName, remoteId, false, getApplicationContext(), appPrefix);

        view.setEnabled(false);

        stopRinging();

        awaitingAnswer = false;

        cancelTimeout();

        AppUtils.setCallState("N", getApplicationContext());

        if (CallService.getDefaultInstance().getUserToken() != null) {
            CallService.getDefaultInstance().callResponse(IncomingCallActivity.remoteId, false, this, appPrefix, new CallService.Callback() {
                @Override
                public void onSuccess() {

                    if (XmppConnectionService.invalidRemotes != null)
                        XmppConnectionService.invalidRemotes.remove(appPrefix + IncomingCallActivity.remoteId);
                }

                @Override
                public void onError(Exception exception) {
                    exception.printStackTrace();

                    if (exception.getMessage() != null && exception.getMessage().equals("INVALID_REMOTE")) {
                        if (XmppConnectionService.invalidRemotes != null)
                            XmppConnectionService.invalidRemotes.put(appPrefix + IncomingCallActivity.remoteId, new Date(System.currentTimeMillis()));
                    }

                }
            });
        }

        Intent intent = CallEventsBroadcastReceiver.lastIntent;
        if (intent != null)
            WakefulBroadcastReceiver.completeWakefulIntent(intent);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_incoming_call);

        // Starts sign-in early so a token is more likely ready when the user taps accept.
        if (CallService.getDefaultInstance().getUserToken() == null) {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                ConversationsBaseActivity.ensureSignedIn(this);
            }
        }

        // Stops the receiver's countdown thread, if one is running, now that the call screen is
        // up.
        Thread countdownThread = CallEventsBroadcastReceiver.countdownThread;
        if (countdownThread != null)
            countdownThread.interrupt();

        AppUtils.setCallState("Y", getApplicationContext());

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(9033);

        getSupportActionBar().hide();

        // These flags keep the screen on, turn it on, and show the activity over the lock screen.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        |  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        Bundle extras = getIntent().getExtras();
        // Without extras, getExtras returns null and the first getString throws; finish is
        // requested but the rest of onCreate still runs. Boolean.valueOf gives true only for
        // "true" in any letter case, and false for anything else, null included.
        try {
            IncomingCallActivity.remoteId = extras.getString("remoteId");
            remoteName = extras.getString("remoteName");
            videoCall = Boolean.valueOf(extras.getString("videoStatus"));
            appPrefix = extras.getString("appPrefix");
        } catch (Exception e) {
            finish();
        }

        if (appPrefix == null)
            appPrefix = "dv";

        final ImageView imageAvatar = findViewById(R.id.imageAvatar);
        String avatarUrl = XmppConnectionService.getAvatarUrl(appPrefix + remoteId, getApplicationContext(), "large", null);

        // A value starting with http is loaded as a URL. Any other non-null value is taken as a
        // profile id, so "123" loads facebookGraphUrl + "123/picture?type=large". Both images are
        // cropped into a circle, and null shows the default avatar.
        if (avatarUrl != null && avatarUrl.startsWith("http")) {
            Glide.with(this)
                    .asBitmap()
                    .load(avatarUrl)
                    .centerCrop()
                    .placeholder(R.drawable.default_avatar_large_fbprofile)
                    .dontAnimate()
                    .into(new BitmapImageViewTarget(imageAvatar) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getApplicationContext().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            imageAvatar.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        } else if (avatarUrl != null) {
            Glide.with(this)
                    .asBitmap()
                    .load(XmppConnectionService.facebookGraphUrl + avatarUrl + "/picture?type=large")
                    .centerCrop()
                    .placeholder(R.drawable.default_avatar_large_fbprofile)
                    .dontAnimate()
                    .into(new BitmapImageViewTarget(imageAvatar) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getApplicationContext().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            imageAvatar.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        } else {
            Glide
                    .with(this)
                    .load(R.drawable.default_avatar_large_fbprofile)
                    .placeholder(R.drawable.default_avatar_large_fbprofile)
                    .into(imageAvatar);
        }

        TextView label = findViewById(R.id.textLabel);
        if (videoCall) {
            findViewById(R.id.imageBtnIgnore).setBackgroundResource(R.drawable.ic_ignore_video);
            findViewById(R.id.imageBtnAccept).setBackgroundResource(R.drawable.ic_accept_video);
        } else {
            findViewById(R.id.imageBtnIgnore).setBackgroundResource(R.drawable.ic_ignore);
            findViewById(R.id.imageBtnAccept).setBackgroundResource(R.drawable.ic_accept);
        }
        label.setText("Call from " + remoteName);

        // Keep reference to the observer so it can be unregistered later.
        ringerObserver = new RingerVolumeObserver(IncomingCallActivity.this, new Handler());
        // Watching the system settings URI with descendants reports ringer and volume changes, so
        // pressing a volume key silences the ring through RingerVolumeObserver.
        getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, ringerObserver);

        try {
            Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            boolean showNotification = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getBoolean("show_notification", true);

            // An empty preference turns ringing off, "default" or a failed read keeps the system
            // ringtone, and any other value is parsed as the ringtone URI.
            if (showNotification) {
                String notificationString = "";
                try {
                    notificationString = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("notification_ringtone_audiovideo", "");
                } catch (Exception e) {
                    notificationString = "default";
                }

                if (notificationString != null && notificationString.equals(""))
                    showNotification = false;
                else if (notificationString != null && !notificationString.equals("default"))
                    notificationUri = Uri.parse(notificationString);
            }

            ringtonePlayer = new MediaPlayer();
            try {
                ringtonePlayer.setDataSource(this, notificationUri);
            } catch (Exception e) {
                // The ringtone can't be opened: no ringing, but vibrate mode still vibrates.
                e.printStackTrace();
                ringtonePlayer = null;
            }

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            ringerMode = audioManager.getRingerMode();
            // Only normal mode with ringing enabled plays the looping ringtone. Vibrate mode
            // vibrates even when ringing is off, and silent mode does neither.
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL && showNotification)
            {
                if (ringtonePlayer != null) {
                    ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    ringtonePlayer.setLooping(true);
                    ringtonePlayer.prepare();
                    ringtonePlayer.start();
                }
            } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE)
            {
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

                // The pattern starts at once, vibrates 2000 ms, pauses 1000 ms, vibrates 2000 ms
                // and pauses 1000 ms; repeat index 1 loops from the first 2000 ms vibration until
                // cancel.
                long[] pattern = {0, 2000, 1000, 2000, 1000};
                vibrator.vibrate(pattern, 1);
            }
        } catch (Exception e) {
        }

        // detect timeout
        cancelTimeout();
        timeoutTimer = new Timer();
        TimeoutTask timeoutTask = new TimeoutTask();
        timeoutTask.remoteName = remoteName;
        timeoutTask.remoteId = remoteId;
        timeoutTask.context = getApplicationContext();

        // 30 * 1000 ms gives the caller 30 seconds before the call counts as missed.
        timeoutTimer.schedule(timeoutTask, 30 * 1000);

        // The notification's Decline ignores the call at once.
        if (getIntent().getBooleanExtra("decline", false))
            ignoreCall(findViewById(R.id.imageBtnIgnore));
    }

    /**
     * Runs on the Timer's own thread, not the UI thread. Its caller fields are copied when it is
     * scheduled, so a later call's statics don't change the name or id this task reports.
     */
    class TimeoutTask extends TimerTask {

        public String remoteName;
        public String remoteId;
        public Context context;

        @Override
        public void run() {
            sendMissedCallMessage(remoteName, remoteId);
            AppUtils.setCallState("N", context);

            awaitingAnswer = false;
            stopRinging();

            Intent intent = CallEventsBroadcastReceiver.lastIntent;
            if (intent != null)
                WakefulBroadcastReceiver.completeWakefulIntent(intent);

            finish();
        }
    }

    /**
     * Static, so CallService and other callers can stop the ring timeout without a reference to
     * the activity; calling Timer.cancel again has no effect.
     */
    public static void cancelTimeout()
    {
        if (timeoutTimer != null)
            timeoutTimer.cancel();
    }

    /**
     * Builds the chat partner's JID as prefix + id + "@" + the XMPP_SERVER preference; "dv", "42"
     * and server "host" give "dv42@host". When the app is in the foreground the line goes through
     * XmppConnectionService as a CHAT_MESSAGE intent; otherwise it is written directly with
     * processChatMessage.
     */
    public static void sendCallMessage(String remoteName, String remoteId, boolean missed, Context context, String appPrefix)
    {
        String jabberId = appPrefix + remoteId + "@" + PreferenceManager.getDefaultSharedPreferences(context)
                .getString("XMPP_SERVER", "");

        String message = "";
        if (missed) {
            if (videoCall)
                message = "You missed video call.";
            else
                message = "You missed call.";
        } else {
            message = "You were on call.";
        }

        if (!message.equals("")) {
            if (XmppConnectionService.appInForeground)
            {
                Intent startIntent = new Intent(context, XmppConnectionService.class);
                startIntent.setAction("CHAT_MESSAGE");
                startIntent.putExtra("remoteId", jabberId);
                startIntent.putExtra("remoteName", remoteName);
                startIntent.putExtra("body", message);
                context.startService(startIntent);
            } else {
                XmppConnectionService.processChatMessage(context, remoteName, jabberId, message, "");
            }
        }
    }

    private void sendMissedCallMessage(String remoteName, String remoteId) {
        sendCallMessage(remoteName, remoteId, true, getApplicationContext(), appPrefix);
    }

    /**
     * Captures the ring volume and ringer mode when it is built; any later settings change that
     * alters either one stops the ring.
     */
    public class RingerVolumeObserver extends ContentObserver {

        Context context;
        int initialVolume;
        int initialRingerMode;

        public RingerVolumeObserver(Context c, Handler handler) {
            super(handler);
            context = c;

            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            initialVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
            initialRingerMode = audio.getRingerMode();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
            int currentMode = audio.getRingerMode();

            if (currentMode != initialRingerMode || currentVolume != initialVolume)
            {
                stopRinging();
            }
        }
    }

    /**
     * Unregisters the observer, then stops only what the saved ringerMode started. In normal mode
     * with ringing off the player never started, so isPlaying is false and nothing is stopped.
     */
    private void stopRinging()
    {
        getApplicationContext().getContentResolver().unregisterContentObserver(ringerObserver);

        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                ringtonePlayer.stop();
            }
        }
        else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE)
        {
            if (vibrator != null) {
                vibrator.cancel();
            }
        }
    }

    /**
     * Left empty so the back key can't dismiss the call; the user has to accept or decline, or
     * wait for the timeout.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

        // When the screen is on and the activity is stopped while still waiting, the user has left
        // it, so it stops ringing and closes. A stop caused by the screen turning off keeps it
        // open.
        if (awaitingAnswer && pm.isScreenOn()) {
            stopRinging();
            Intent intent = CallEventsBroadcastReceiver.lastIntent;
            if (intent != null)
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            finish();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // The counter drops by one on each leave. Only the step from 0 to -1 goes offline and
        // resets it to 0; from 2 it just becomes 1.
        if (--ConversationsBaseActivity.interstitialShownCount == -1) {
            ConversationsBaseActivity.goOffline(this);
            ConversationsBaseActivity.interstitialShownCount = 0;
        }
    }
}
