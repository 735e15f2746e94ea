/*
 * Runs a screen that finds a random partner for a video call. The start button, the countdown that
 * follows a call, and a failed resume of a pending call all lead into requestMatch, which sends a
 * signed match request from a background task and passes the room to CallService when the reply is
 * SUCCESS. No request can be signed until onCreate has fetched an encoded key from Firebase and
 * derived appKeySignature from it; a start made while that fetch runs is parked in pendingStart
 * and replayed when the key arrives. The shared flags matching, searching and callConnected decide
 * which cancel path runs when the user cancels, goes back or leaves the app. Remote config values
 * and daily call counters in shared preferences decide the showAdmobAds preference, native ad
 * loading and when face-blur removal is switched on.
 */
package com.quaviro.livetalk;

import account.AccountUtils;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.server.chat.api.ChatApi;
import com.server.chat.api.model.CancelRequest;
import com.server.chat.api.model.MatchRequest;
import com.server.chat.api.model.MatchResponse;
import com.server.chat.api.model.ReportRequest;
import com.ixdanor.video.chat.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.wang.avi.AVLoadingIndicatorView;

import state.StateStore;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.threebytes.DeviceCheck;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.CallService;

public class MainActivity extends AppCompatActivity {

    /**
     * Filled at most once per process from the package info. Every request sends it and uses it to
     * build the "dv/" application name.
     */
    public static Integer appVersionCode;


    /**
     * Stores a refreshed ID token. If a TOKEN_EXPIRED retry is pending, it reissues the match with
     * tokenExpiryReattempt set, so a second null reply ends as an error instead of another
     * refresh.
     */
    OnCompleteListener<GetTokenResult> tokenListener;
    /**
     * matching is true from requestMatch's pre-execute step until a final result, a cancel or the
     * REMOTE_FOUND broadcast clears it. tokenRetryPending is raised only when the first attempt
     * gets a null reply, and is cleared by the token listener or by any cancel.
     */
    Boolean matching = false, tokenRetryPending = false;
    /**
     * The user's intent to keep looking across calls. Start sets it; cancel, back and leaving the
     * app clear it. onResume restarts the countdown only when it is set and no request is
     * outstanding.
     */
    public boolean searching = false;

    /**
     * Set when a match succeeds, so the next onUserLeaveHint skips cancelling; that handler then
     * clears it again.
     */
    public static Boolean callConnected = false;

    /**
     * tokenFetching is true while the Firebase key fetch is in flight. stateLock guards it against
     * the check in requestMatch's background step. pendingStart records a start that arrived
     * during that window.
     */
    private Boolean tokenFetching = false;
    private final Object stateLock = new Object();
    private boolean pendingStart = false;

    /**
     * Set once per process by the Firebase fetch. appKeySignature is the HMAC of the user id keyed
     * with appKey. It stays null until the fetch succeeds, and sendUserReport skips its work while
     * it is null.
     */
    public static String appKey = null, appKeySignature = null;
    /**
     * The interval and per-session cap are overwritten from remote config in each onCreate.
     * totalCallsConnected and adsShownCount are reset there too, so a "session" here means one
     * activity instance.
     */
    public static int adsAfterCallInterval = 1;
    public static int maxAdsPerSession = 10;
    public static int totalCallsConnected = 0, adsShownCount = 0, totalCallsToday = 0;
    /**
     * Loaded by loadCallPreferences. canEnableBlurRemoval becomes false for good once the
     * lifetime-calls flag has been stored.
     */
    boolean faceDetectionEnabled =true, canEnableBlurRemoval = true;
    /**
     * Each cancel path, as well as onPause, interrupts and drops this thread, which ends the
     * countdown without issuing a match.
     */
    private Thread countdownThread;
    private UnifiedNativeAd nativeAd = null;
    int counter = 0;
    /**
     * Upper bound for the post-call countdown. The default of 5 holds only until onCreate reads
     * remote config.
     */
    public int maxConnectTime = 5;

    /**
     * Wires up the buttons, reads remote config and counters, and starts the one-time key fetch
     * and the optional native ad load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The fetch runs only while appKey is null, so once per process when it succeeds.
        // tokenFetching is raised before the listener is registered, so a start tapped in that gap
        // is parked rather than sent unsigned.
        if (appKey == null) {
            tokenFetching = true;
            FirebaseDatabase.getInstance().getReference().child("flurry_app_id").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // The key is stored as a sequence of three-digit character codes
                    String encodedKey = dataSnapshot.getValue(String.class);
                    String key = "";
                    // Reads three digits at a time, and each group's integer value becomes one
                    // character; a nine-digit value yields three characters. The value's length is
                    // expected to be a multiple of three.
                    for (int i = 0; i < encodedKey.length(); i += 3) {
                        key += (char) (Integer.valueOf(encodedKey.substring(i, i + 3)) + 0);
                    }
                    // The signature is stored before appKey is set. It signs the user id, with the
                    // decoded key used as the HMAC secret.
                    appKeySignature = signHmacSha256(AccountUtils.getUserId(MainActivity.this), key);
                    appKey = key;

                    // tokenFetching is cleared under the lock before pendingStart is checked, so
                    // any requestMatch that runs afterwards goes ahead instead of parking again.
                    synchronized (stateLock) {
                        tokenFetching = false;
                    }
                    // Replays the start that was tapped while the key was loading.
                    if (pendingStart) {
                        pendingStart = false;
                        requestMatch(MainActivity.this, false);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // On failure appKey stays null, so the next onCreate tries the fetch again.
                    synchronized (stateLock) {
                        tokenFetching = false;
                    }
                    // A parked start is abandoned. A forced cancel resets the screen without
                    // calling the server, since nothing was sent.
                    if (pendingStart) {
                        pendingStart = false;
                        cancelMatchRequest(MainActivity.this, true);
                        Toast msgToast = Toast.makeText(MainActivity.this, "Could not reach server, check your internet connection.", Toast.LENGTH_SHORT);
                        msgToast.setGravity(Gravity.CENTER, 0, 0);
                        msgToast.show();
                    }
                }
            });
        }

        // Version lookup happens once per process; on NameNotFoundException the field stays null.
        if (appVersionCode == null) {
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersionCode = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Used only by requestMatch's TOKEN_EXPIRED branch, which forces a token refresh and
        // attaches this listener.
        tokenListener = new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    GetTokenResult result = task.getResult();
                    String idToken = result.getToken();
                    AccountUtils.saveToken(idToken, MainActivity.this);
                    if (tokenRetryPending) {
                        tokenRetryPending = false;
                        requestMatch(MainActivity.this, true);
                    }
                }
            }
        };

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request goes out before searching is set. Either way, the flag is true by
                // the time onResume next checks it after a call.
                requestMatch(MainActivity.this, false);
                searching = true;
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A search the server knows about (matching) gets a real cancel call. Otherwise
                // the forced path only resets the screen locally.
                searching = false;
                if (countdownThread != null) {
                    countdownThread.interrupt();
                    countdownThread = null;
                }
                if (matching)
                    cancelMatchRequest(MainActivity.this, false);
                else
                    cancelMatchRequest(MainActivity.this, true);
            }
        });

        // The remote value is copied only while the stored one is zero or unset, so a stored
        // nonzero value is never overwritten here.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("random_max_endcall_to_continue", 0) == 0) {
            int maxEndCallToContinue = (int) XmppConnectionService.remoteConfig.getLong("random_max_endcall_to_continue");
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("random_max_endcall_to_continue", maxEndCallToContinue).apply();
        }

        // Read again in every onCreate, so remote config changes apply to the next activity
        // instance.
        adsAfterCallInterval = (int) XmppConnectionService.remoteConfig.getLong("show_ads_after_call_interval");
        maxAdsPerSession = (int) XmppConnectionService.remoteConfig.getLong("show_max_ads_per_session");

        maxConnectTime = (int) XmppConnectionService.remoteConfig.getLong("random_max_call_connect_time");

        // Per-session ad counters start over with each new instance of the activity.
        totalCallsConnected = 0;
        adsShownCount = 0;
        searching = false;

        // Must run before any match so that updateAdsState sees today's counters and the
        // face-detection flags.
        loadCallPreferences();

        if (XmppConnectionService.remoteConfig.getBoolean("show_native_ad_on_start_call_activity")) {
            loadNativeAd(this, XmppConnectionService.remoteConfig.getString("native_ad_id_start_call_activity"));
        }

    }

    /**
     * Handles coming back from the call screen: it bails out on camera failure, rejoins a pending
     * call, restarts the countdown, or leaves the screen idle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A camera failure recorded by the call screen closes this screen as well. The early
        // return skips receiver registration and the report upload.
        if (CallActivity.cameraFailed) {
            Toast msgToast = Toast.makeText(this, "Camera not working properly. Check your device camera and try again.", Toast.LENGTH_SHORT);
            msgToast.setGravity(Gravity.CENTER, 0, 0);
            msgToast.show();
            finish();
            return;
        }
        // Rejoins a pending call room. If the rejoin fails, it falls back to a fresh random match
        // and marks the user as searching.
        if (CallActivity.hasPendingCall && CallActivity.pendingCallUrl != null) {
            CallService.getDefaultInstance().start(CallActivity.pendingCallUrl, true, getApplicationContext(), null, true,new CallService.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(final Exception e) {
                    Log.d("MainActivity", e.getMessage());
                    requestMatch(MainActivity.this, false);
                    searching = true;
                }
            });
        } else {
            // The user came back from a call still wanting partners and nothing is outstanding, so
            // a short countdown leads into the next match. Otherwise the idle start button is
            // shown.
            if (searching && !matching) {
                startCountdown();
            } else {
                findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
            }
        }
        // The receiver is registered on every resume. The try block keeps a registration failure
        // from stopping the rest of onResume.
        try {
            IntentFilter intentFilter = new IntentFilter("com.ixdanor.video.chat.REMOTE_FOUND");
            registerReceiver(remoteFoundReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A stored report is retried on each resume until an upload succeeds and clears it.
        sendUserReport(getApplicationContext());
        showNativeAd();
    }

    /**
     * Stops the countdown and, only when the screen has turned off mid-request, withdraws the
     * request from the server.
     */
    @Override
    protected void onPause() {
        super.onPause();
        boolean isScreenOn;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20; older devices use isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = pm.isInteractive();
        } else {
            isScreenOn = pm.isScreenOn();
        }

        // The countdown is always stopped here; onResume starts a new one if the user is still
        // searching.
        if (countdownThread != null) {
            countdownThread.interrupt();
            countdownThread = null;
        }

        // Only a screen turned off while a request is outstanding sends a server cancel. Plain
        // navigation away leaves the request in place.
        if (!isScreenOn && matching) {
            cancelMatch(MainActivity.this);
        }
    }

    /**
     * Same teardown as the cancel button, then the normal back behaviour closes the screen.
     */
    @Override
    public void onBackPressed() {
        searching = false;
        if (countdownThread != null) {
            countdownThread.interrupt();
            countdownThread = null;
        }
        if (matching)
            cancelMatchRequest(MainActivity.this, false);
        else
            cancelMatchRequest(MainActivity.this, true);

        super.onBackPressed();
    }

    /**
     * Fired when the user leaves for another app. A match that just connected is excluded through
     * callConnected, so that departure does not cancel.
     */
    @Override
    protected void onUserLeaveHint() {
        if (!callConnected) {
            searching = false;
            if (countdownThread != null) {
                countdownThread.interrupt();
                countdownThread = null;
            }
            // Forced cancel, so leaving the app never makes a network call; it only resets the
            // local state and screen.
            cancelMatchRequest(MainActivity.this, true);
        }
        callConnected = false;
    }


    /**
     * Sends one match attempt. Results travel from the background step to handleResult as an
     * Exception whose message is the status: SUCCESS, WAIT, SUSPENDED, TOKEN_EXPIRED, the
     * reattempt failure, or an IOException. A null result means an unrecognised status.
     */
    private void requestMatch(Context context, boolean tokenExpiryReattempt) {
        new AsyncTask<Void, Void, Exception>() {
            // Fallback text, replaced by the server's message when the status is SUSPENDED.
            String accSuspendMsg = "Your account has been suspended. Please try after some time.";

            @Override
            protected void onPreExecute() {
                // Set on the UI thread before the network call, so a cancel tapped during the
                // request picks the server-cancel path.
                matching = true;
                StateStore.setMatchingState("Y", context);
                findViewById(R.id.btn_start).setVisibility(View.INVISIBLE);
                // Cancel stays disabled until a WAIT reply or the five-second delayed runnable
                // enables it.
                findViewById(R.id.btn_cancel).setEnabled(false);
                findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
                TextView txt = findViewById(R.id.mainMatchingTxt);
                txt.setText("MATCHING...");
                AVLoadingIndicatorView avi = findViewById(R.id.avloadingIndicatorView);
                avi.show();
                findViewById(R.id.mainLoadingLayout).setVisibility(View.VISIBLE);
                // Five seconds after the request starts, cancel becomes usable. A search still
                // waiting for a partner goes on; one that has ended has its UI reset locally.
                findViewById(R.id.btn_cancel).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Button btnCancel = findViewById(R.id.btn_cancel);
                            if (btnCancel != null) {
                                btnCancel.setEnabled(true);
                                btnCancel.setVisibility(View.VISIBLE);
                            }
                            if (!matching)
                                cancelMatchRequest(MainActivity.this, true);
                        } catch (Exception e) {
                        }
                    }
                }, 5000);

                // Each match attempt counts toward the ad and blur-removal thresholds, even
                // attempts that end up parked.
                updateAdsState();
            }

            @Override
            protected Exception doInBackground(Void... params) {
                // If the key is still loading, the start is parked and reported as WAIT.
                // handleResult then leaves the matching screen up until onDataChange replays the
                // request.
                synchronized (stateLock) {
                    if (tokenFetching) {
                        pendingStart = true;
                        return new Exception("WAIT");
                    }
                }

                ChatApi.Builder builder = new ChatApi.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null);
                // Keeps the last five digits of the version code; for example, 1234567 gives
                // "dv/34567".
                builder.setApplicationName("dv/" + appVersionCode % 100000);

                ChatApi service = builder.build();
                MatchRequest requestObj = new MatchRequest();
                requestObj.setDeviceKey(AccountUtils.getDeviceKey(context));
                requestObj.setSessionKey(AccountUtils.getSessionKey(context));
                requestObj.setUserId(AccountUtils.getUserId(context));
                // ANDROID_ID is preferred. If it is null, whatever device id the request object
                // already carries is sent instead.
                String deviceIdentifier = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (deviceIdentifier == null) {
                    deviceIdentifier = requestObj.getDeviceId();
                }

                requestObj.setDeviceId(deviceIdentifier);

                // Sends client type dv1 when DeviceCheck reports the device as flagged or
                // restricted, and dv0 otherwise.
                if (DeviceCheck.isFlagged(context) || DeviceCheck.isRestricted(context)) {
                    requestObj.setClientType("dv1");
                } else {
                    requestObj.setClientType("dv0");
                }
                requestObj.setVersionCode(appVersionCode);
                requestObj.setSignature(appKeySignature);

                MatchResponse result;
                try {
                    result = service.match(requestObj).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                    return e;
                }
                // A null response body is treated as an expired auth token.
                if (result != null) {
                    if ("SUCCESS".equals(result.getStatus())) {
                        // Peer details are handed to CallService before the call starts.
                        CallService.getDefaultInstance().setCallActivityStatus(result.getPeerId(), result.getPeerName(),
                                result.getPeerCountry(), result.getPeerGender(), result.getPeerVerified(), result.getMessage());
                        // Keeps the leave hint that may follow from cancelling this match.
                        callConnected = true;
                        // live talk on; the match says nothing of chat or the media player
                        CallService.getDefaultInstance().start(result.getRoomId(), true, context, null,
                                true, false, false, new CallService.Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(final Exception e) {
                            }
                        });
                        return new Exception("SUCCESS");
                    } else if ("WAIT".equals(result.getStatus())) {
                        // The server holds the search open. The screen stays in matching state
                        // until a cancel, the REMOTE_FOUND broadcast or another reply clears it.
                        CallService.getDefaultInstance().setMyGcmListenerServiceStatus(result.getMessage());
                        return new Exception("WAIT");
                    } else if ("SUSPENDED".equals(result.getStatus())) {
                        accSuspendMsg = result.getMessage();
                        return new Exception("SUSPENDED");
                    }
                    // An unrecognised status yields null, which handleResult ignores, leaving the
                    // matching screen as it is.
                    return null;
                } else {
                    // A second null reply after a token refresh ends in the generic failure branch
                    // instead of looping.
                    if (tokenExpiryReattempt) {
                        return new Exception("Token is expired - after reattempt");
                    }
                    // Read by tokenListener once the forced refresh completes.
                    tokenRetryPending = true;
                    return new Exception("TOKEN_EXPIRED");
                }
            }

            @Override
            protected void onPostExecute(final Exception ex) {
                handleResult(ex);
            }

            // Runs on the UI thread and maps the status carried in the Exception message to screen
            // state.
            protected void handleResult(final Exception ex) {
                if (ex == null || ex.getMessage() == null) {
                    return;
                }
                // Suspension ends the search, shows the server's message in a dialog and restores
                // the start button.
                if (ex.getMessage().equals("SUSPENDED")) {
                    matching = false;
                    showAlert("Account Alert", accSuspendMsg);
                    StateStore.setMatchingState("N", context);
                    findViewById(R.id.mainLoadingLayout).setVisibility(View.GONE);
                    findViewById(R.id.btn_cancel).setEnabled(false);
                    findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                    findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
                } else if (ex.getMessage().equals("SUCCESS") || ex.getMessage().equals("WAIT") || ex.getMessage().equals("TOKEN_EXPIRED")) {
                    // WAIT keeps the matching screen up and only makes cancel usable at once.
                    if (ex.getMessage().equals("WAIT")) {
                        try {
                            findViewById(R.id.btn_cancel).setEnabled(true);
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    } else if (ex.getMessage().equals("SUCCESS")) {
                        // On success the screen is reset here, so it is idle when the user returns
                        // from the call.
                        matching = false;
                        findViewById(R.id.mainLoadingLayout).setVisibility(View.GONE);
                        findViewById(R.id.btn_cancel).setEnabled(false);
                        findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                        findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
                    } else if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        // TOKEN_EXPIRED: tokenListener retries once with a fresh token
                        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnCompleteListener(tokenListener);
                    }
                } else {
                    // IOException messages and the failed token reattempt land here: the search is
                    // dropped and a connectivity toast is shown.
                    matching = false;
                    StateStore.setMatchingState("N", context);

                    Toast msgToast = Toast.makeText(context, "Could not reach server, check your internet connection.", Toast.LENGTH_SHORT);
                    msgToast.setGravity(Gravity.CENTER, 0, 0);
                    msgToast.show();
                    findViewById(R.id.mainLoadingLayout).setVisibility(View.GONE);
                    findViewById(R.id.btn_cancel).setEnabled(false);
                    findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                    findViewById(R.id.btn_start).setVisibility(View.VISIBLE);

                }

            }


        }.execute();


    }

    /**
     * Used by onPause; always contacts the server, because forceCancel is false.
     */
    private void cancelMatch(Context context) {
        cancelMatchRequest(context, false);
    }

    /**
     * Clears matching state at once. The server cancel is sent only when forceCancel is false and
     * no start is parked; the screen is reset to idle in every case.
     */
    private void cancelMatchRequest(Context context, boolean forceCancel) {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected void onPreExecute() {
                // State is cleared before any network work. Clearing tokenRetryPending stops a
                // late token refresh from restarting the match.
                matching = false;
                StateStore.setMatchingState("N", context);
                tokenRetryPending = false;
                try {
                    findViewById(R.id.btn_cancel).setEnabled(false);
                    TextView txt = findViewById(R.id.mainMatchingTxt);
                    txt.setText("CANCELLING...");
                } catch (Exception e) {

                }


            }

            @Override
            protected Exception doInBackground(Void... params) {
                // A parked start was never sent, so clearing it is enough; it also stops
                // onDataChange from replaying it.
                if (forceCancel || pendingStart) {
                    pendingStart = false;
                    return null;
                }
                ChatApi.Builder builder = new ChatApi.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null);
                builder.setApplicationName("dv/" + appVersionCode % 100000);
                ChatApi service = builder.build();
                CancelRequest cancelObj = new CancelRequest();
                cancelObj.setUserId(AccountUtils.getUserId(context));
                cancelObj.setVersionCode(appVersionCode);
                cancelObj.setSignature(appKeySignature);

                try {
                    // The response body is not read. handleResult resets the screen whether or not
                    // the call threw.
                    service.cancel(cancelObj).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Exception ex) {
                handleResult(ex);
            }

            protected void handleResult(final Exception ex) {
                try {
                    findViewById(R.id.mainLoadingLayout).setVisibility(View.GONE);
                    findViewById(R.id.btn_cancel).setEnabled(false);
                    findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                    findViewById(R.id.btn_start).setVisibility(View.VISIBLE);

                } catch (Exception e) {
                }
            }

        }.execute();
    }


    /**
     * One tick per second. After the random wait it posts requestMatch to the UI thread, but only
     * if the user is still searching and nothing is outstanding.
     */
    private void startCountdown() {

        countdownThread = new Thread() {
            @Override
            public void run() {
                int counter;
                int minWaitTime = 3;
                // Waits from 3 to maxConnectTime - 1 seconds; with 5 that is 3 or 4; 3 when
                // maxConnectTime is 4 or less.
                counter = minWaitTime + (new Random().nextInt(Math.max(1, maxConnectTime - minWaitTime)));
                while (counter > 0) {
                    // Ticks update the label only while still searching; a cleared flag lets the
                    // thread run out silently.
                    if (searching && !matching)
                        showStartingCountdown(counter);
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (Thread.currentThread().isInterrupted())
                        return;
                    counter--;
                    if (counter == 0) {
                        if (searching && !matching)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    requestMatch(MainActivity.this, false);
                                }
                            });
                        return;
                    }
                }
            }
        };
        countdownThread.start();
    }


    /**
     * Called from the countdown thread, so all view changes are posted to the UI thread.
     */
    private void showStartingCountdown(final int counter) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.btn_start).setVisibility(View.INVISIBLE);
                findViewById(R.id.btn_cancel).setEnabled(true);
                findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
                TextView txt = findViewById(R.id.mainMatchingTxt);
                txt.setVisibility(View.VISIBLE);
                txt.setText("Starting in " + counter + " sec");
                findViewById(R.id.mainLoadingLayout).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Returns the HMAC-SHA256 of message keyed with secret, as unpadded, URL-safe Base64 with no
     * line wraps; a 32-byte digest becomes 43 characters. Returns null if the algorithm or
     * encoding is unavailable or the key is rejected.
     */
    public static String signHmacSha256(String message, String secret) {
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            byte[] hmac = sha256_HMAC.doFinal(message.getBytes("UTF-8"));
            return new String(Base64.encode(hmac, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE), "UTF-8");
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException | InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Uploads a user id stored under "reportedUser". It does nothing until the signature exists
     * and a value is stored.
     */
    private void sendUserReport(Context context) {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                String reportedUser = "";
                if(appKeySignature == null) {
                    return null;
                }
                reportedUser = PreferenceManager.getDefaultSharedPreferences(context).getString("reportedUser", "");
                Log.d("MainActivity", "user reported:" + reportedUser);
                if (reportedUser.equals("")) {
                    return null;
                }
                ChatApi.Builder builder = new ChatApi.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null);
                builder.setApplicationName("dv/" + appVersionCode % 100000);
                ChatApi service = builder.build();
                ReportRequest reportObj = new ReportRequest();
                reportObj.setUserId(AccountUtils.getUserId(context));
                reportObj.setVersionCode(appVersionCode);
                reportObj.setSignature(appKeySignature);
                reportObj.setReportedUser(reportedUser);

                try {
                    service.report(reportObj).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                    return e;
                }
                // Writing null removes the key, so the report is sent only once. After an
                // IOException the key stays, and the next onResume tries again.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("reportedUser", null).apply();
                return null;
            }


        }.execute();
    }

    /**
     * Modal dialog whose single OK button just dismisses it; used for the suspension notice.
     */
    public void showAlert(String title, String message) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The REMOTE_FOUND broadcast ends the matching state and restores the idle buttons. The action
     * is compared without regard to case.
     */
    private final BroadcastReceiver remoteFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.ixdanor.video.chat.REMOTE_FOUND")) {
                matching = false;
                try {
                    findViewById(R.id.mainLoadingLayout).setVisibility(View.GONE);
                    findViewById(R.id.btn_cancel).setEnabled(false);
                    findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                    findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Called from onResume and from the ad-loaded callback. Each call inflates a fresh ad view and
     * replaces whatever the placeholder held.
     */
    private void showNativeAd() {
        if (nativeAd != null) {
            Log.d("MainActivity","Native ads show called");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (nativeAd!=null) {
                        FrameLayout frameLayout =
                                findViewById(R.id.fl_adplaceholder_native);
                        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                                .inflate(R.layout.ad_unified, null);
                        populateNativeAdView(nativeAd, adView);
                        frameLayout.removeAllViews();
                        frameLayout.addView(adView);
                    }
                }
            });
        }
    }

    /**
     * Binds the loaded ad's assets to the layout's views. Each optional asset view is hidden when
     * the ad lacks that asset.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Hide the media view on short screens
        try {
            DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
            // Converts the height to dp; 1920 px at density 3 is 640 dp, which shows the media
            // view, while 800 px at density 2 is 400 dp, which hides it.
            float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
            if(dpHeight<420) {
                adView.findViewById(R.id.ad_media).setVisibility(View.GONE);
            } else {
                MediaView mediaView = adView.findViewById(R.id.ad_media);
                adView.setMediaView(mediaView);
            }
        } catch (Exception ex) {
        }

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.GONE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.GONE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called after all asset views are registered, so the SDK can attach the ad to them.
        adView.setNativeAd(nativeAd);

        // Lifecycle callbacks are set only for video ads; the end callback does nothing beyond the
        // default.
        VideoController vc = nativeAd.getVideoController();
        if (vc.hasVideoContent()) {
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }
    }

    /**
     * Each call requests a new ad. A successful load replaces the stored ad and shows it at once;
     * failures are only logged.
     */
    private void loadNativeAd(Context context, String adUnitID) {
        if (adUnitID == null || adUnitID.equals("")) {
            return;
        }
        Log.i("MainActivity", "Admob ads native Start loading");
        AdLoader.Builder builder = new AdLoader.Builder(context, adUnitID);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                nativeAd = unifiedNativeAd;
                showNativeAd();
                Log.i("MainActivity", "Admob ads native onUnifiedadLoaded : " + nativeAd.getMediationAdapterClassName());
            }
        });

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .build();
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i("MainActivity", "Admob ads native onAdFailedToLoad");
            }

            @Override
            public void onAdLoaded() {

                Log.i("MainActivity", "Admob ads native onLoaded");
            }
        }).withNativeAdOptions(adOptions);
        AdLoader adLoader = builder.build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Rolls the daily counters over when the stored day, formatted as "yyyy-MM-dd" in the default
     * locale, differs from today. It then loads the face-detection flags.
     */
    private void loadCallPreferences() {
        totalCallsToday = (int) PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("totalDayCall", 0);
        String lastResetCallDay =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("lasResetDayCall", "");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // On a new day, the daily call count and the daily blur-removal flag are reset; the
        // lifetime flag is left untouched.
        if(!today.equals(lastResetCallDay)){
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("lasResetDayCall", today).apply();
            totalCallsToday = 0;
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("totalDayCall", 0).apply();
            // this set for blur remove after total day calls
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("face_detection_blur_remove_after_calls_boolean",false).apply();
        }
        faceDetectionEnabled =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("faceDetection", true);
        // Inverts the stored lifetime flag, so the lifetime switch in updateAdsState can fire only
        // once across sessions.
        canEnableBlurRemoval = !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("face_detection_blur_remove_enable_after_totalcalls_boolean",false);
    }

    /**
     * Runs at the start of every match attempt and sets the showAdmobAds preference and the
     * blur-removal flags for the coming call.
     */
    private void updateAdsState() {
        // A call counts when the interval is 1, or when lastLiveTalkTime is positive or never
        // stored. The value is then reset to 0, so with an interval of 3 a second attempt without
        // a new positive time in between is not counted.
        if(adsAfterCallInterval==1 || PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("lastLiveTalkTime", -1) > 0 || PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("lastLiveTalkTime", -1) == -1) {
            totalCallsConnected += 1;
        }
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("lastLiveTalkTime",0).apply();

        // Past the daily free-call limit, ads are turned off while adsShownCount still rises.
        if(totalCallsToday>(int) XmppConnectionService.remoteConfig.getLong("allow_day_max_free_calls")) {
            adsShownCount++;
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("showAdmobAds", false).apply();
            Log.d("MainActivity", "No showing ads, totalCallConnected:" + totalCallsConnected + " ,allow_day_max_free_calls("+(int) XmppConnectionService.remoteConfig.getLong("allow_day_max_free_calls")+") exceeded");
        } else {
            // With an interval of 3 and a cap of 10, ads are turned on at counts 3, 6, 9 and so
            // on, until 10 have been shown this session.
            if (totalCallsConnected != 0 && (totalCallsConnected % adsAfterCallInterval) == 0 && (adsShownCount < maxAdsPerSession)) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("showAdmobAds", true).apply();
                adsShownCount++;
            } else {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("showAdmobAds", false).apply();
                Log.d("MainActivity", "No showing ads, totalCallConnected:" + totalCallsConnected);
            }
        }
        // Reloads the stored daily total, so the checks below use the current preference value.
        totalCallsToday = (int) PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("totalDayCall", 0);

        // The lifetime threshold flips both flags once and disables itself. Otherwise, passing the
        // daily threshold sets only the daily flag, which loadCallPreferences clears the next day.
        if(faceDetectionEnabled) {
            // after enough lifetime calls, blur remove
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("totalLifetimeCalls", 0) > (int) XmppConnectionService.remoteConfig.getLong("face_detection_blur_remove_enable_after_totalcalls") && canEnableBlurRemoval) {
                canEnableBlurRemoval = false;
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("face_detection_blur_remove_enable_after_totalcalls_boolean", true).apply();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("face_detection_blur_remove_after_calls_boolean", true).apply();
            } else if (totalCallsToday > (int) XmppConnectionService.remoteConfig.getLong("face_detection_blur_remove_after_calls")) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("face_detection_blur_remove_after_calls_boolean", true).apply();
            }
        }

        // Native ad loads on every second call of the day
        if(XmppConnectionService.remoteConfig.getBoolean("show_native_ad_on_start_call_activity") && (totalCallsToday != 0 && (totalCallsToday % 2) == 0)) {
            loadNativeAd(this, XmppConnectionService.remoteConfig.getString("native_ad_id_start_call_activity"));
        }
    }
}
