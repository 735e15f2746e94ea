/*
 * Runs the start screen of a video chat. The start button sends a connect request to the backend,
 * and a successful reply hands the room details to CallService, which starts the call. onCreate
 * reads a key from Firebase Database once per process and derives the HMAC signature that each
 * backend request carries. It also copies remote-config values into shared preferences, where they
 * drive ad pacing and an optional NSFW model download. Matching and cancelling run as AsyncTasks
 * that share the matching, startRequested, retryPending and tokenExpired flags with the button
 * handlers, the config listener, the token-refresh listener and a countdown thread.
 */
package com.ixdanor.video.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.ml.modeldownloader.CustomModel;
import com.google.firebase.ml.modeldownloader.CustomModelDownloadConditions;
import com.google.firebase.ml.modeldownloader.DownloadType;
import com.google.firebase.ml.modeldownloader.FirebaseModelDownloader;
import com.wang.avi.AVLoadingIndicatorView;

import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.threebytes.BaseContactListActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.CallService;
import org.bradarex.apprtc.TfLiteHelper;

import account.AccountUtils;

import api.ApiService;

import model.ConnectRequest;
import model.ConnectResponse;
import model.ReportRequest;
import model.StatusRequest;

import state.StateStore;

/**
 * One activity owns the whole matching flow; the static fields below outlive an instance, so
 * values computed in one instance (version code, key, signature) are reused by the next one in the
 * same process.
 */
public class MainActivity extends Activity {
    /**
     * Cached once by loadVersionCode; it feeds the "dv/" application name and the versionCode
     * field of every request, so it must be loaded before any request is built.
     */
    public static Integer appVersionCode = null;
    /**
     * Set by a successful connect and read once by onUserLeaveHint to skip cancelling; that method
     * clears it again.
     */
    public static Boolean callSucceeded = false;
    /**
     * Decoded key from Firebase Database; staying null makes onCreate fetch it, and once it is set
     * later instances of the activity skip the fetch.
     */
    public static String configKey = null;
    /**
     * HMAC-SHA256 of the user id under configKey, sent as the auth token in connect, report and
     * status requests; reportUser sends nothing while it is null.
     */
    public static String authSignature = null;
    /**
     * Ads are flagged on every Nth connected call; applyRemoteConfig overwrites the default from
     * "show_ads_after_call_interval".
     */
    public static int adsShowInterval = 1;
    public static int maxAdsPerSession = 10;
    /**
     * Per-session counters used by updateAdCounters; onCreate resets both to zero.
     */
    public static int totalCallsConnected = 0;
    public static int adsShownCount = 0;
    /**
     * Mirrors the "totalDayCall" preference, which resetDailyCounters zeroes when the stored date
     * differs from today.
     */
    public static int dailyCallCount =0;
    /**
     * Built in onCreate; when a forced token refresh completes it saves the token and retries
     * matching once if tokenExpired is set.
     */
    OnCompleteListener<GetTokenResult> tokenListener;
    /**
     * Static so that only one model download runs per process even if several activity instances
     * call initNsfwModel.
     */
    public static boolean modelDownloading = false;
    /**
     * Thread running the pre-match countdown; onPause interrupts and drops it.
     */
    private Thread countdownThread;
    private String nsfwModelName;
    /**
     * matching is true from a connect request's onPreExecute until its outcome (or a cancel)
     * clears it; tokenExpired marks that the last connect got no response on its first attempt.
     */
    Boolean matching = false, tokenExpired = false;
    /**
     * Set by startMatching and cleared only in onCreate, so onResume uses it to tell that the user
     * has already asked for a match in this instance.
     */
    public boolean startRequested = false;

    /**
     * True while onCreate's Firebase read of the key is in flight; the background connect step
     * checks it under configLock.
     */
    private Boolean fetchingConfig = false;
    private final Object configLock = new Object();
    /**
     * Set when a connect is tried before the key arrives; the config listener then restarts
     * matching (on success) or cancels (on failure) and clears it.
     */
    private boolean retryPending = false;
    /**
     * blurRemovalEnabled starts as the inverse of the stored total-calls flag, and
     * updateAdCounters turns it off once the lifetime call threshold is passed.
     */
    boolean blurRemovalCheckPending = true,blurRemovalEnabled  = true;
    /**
     * Latest loaded native ad; showNativeAd renders it whenever it is non-null.
     */
    private NativeAd nativeAd = null;

    /**
     * True when either local or remote NSFW detection is on after applyRemoteConfig, which gates
     * initNsfwModel.
     */
    public boolean nsfwEnabled = false;
    /**
     * Milliseconds of the Firebase user's last sign-in; -1 means unknown and disables the
     * days-since-login NSFW rules.
     */
    private long lastSignInTime = -1;

    private boolean useGpuDelegate = false;
    int countdownSeconds = 0;

    /**
     * Upper bound in seconds for the random countdown; applyRemoteConfig overwrites it from
     * "random_max_call_connect_time".
     */
    public int maxConnectTime = 5;
    /**
     * Fills the static version code only when it is still null, so the package lookup runs once
     * per process.
     */
    private void loadVersionCode() {
        if (appVersionCode == null) {
            try {
                // Flag 0 asks the package manager for basic info only, which is enough for
                // versionCode.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves lastSignInTime at -1 when there is no signed-in user or no metadata; onCreate calls
     * this before applyRemoteConfig, which reads the value.
     */
    private void loadLastSignInTime() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        FirebaseUserMetadata metadata = user.getMetadata();
        if (metadata == null) {
            return;
        }
        lastSignInTime = metadata.getLastSignInTimestamp();
    }

    /**
     * Binds each asset of the native ad to its view in the ad_unified layout, hiding views whose
     * asset is null, and only then registers the ad with the view.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        {
            try {
                DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
                float density = metrics.density;
                // Converting pixels to dp makes the threshold independent of density: 1920 px at
                // density 3.0 is 640 dp and keeps the media view, while 1600 px at 3.0 is about
                // 533 dp and hides it.
                float screenHeightDp = metrics.heightPixels / density;

                if (screenHeightDp >= 600) {  // Show MediaView only on large screens
                    adView.setMediaView(adView.findViewById(R.id.ad_media));
                } else {
                    adView.findViewById(R.id.ad_media).setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
            // Each asset view must be registered with the NativeAdView before setNativeAd so the
            // SDK can track clicks and impressions on it.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_app_icon));
            adView.setPriceView(adView.findViewById(R.id.ad_price));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setStoreView(adView.findViewById(R.id.ad_store));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            // Optional assets follow the same pattern: null hides the view, otherwise the text or
            // image is set and the view made visible, so a reused view never keeps stale content.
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

            // Called after every asset view is filled, so the ad is registered with its final
            // content.
            adView.setNativeAd(nativeAd);

            // The video controller exists even for ads without video; the callback is attached
            // only when hasVideoContent is true.
            VideoController vc = nativeAd.getMediaContent().getVideoController();

            if (vc.hasVideoContent()) {
                vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                    @Override
                    public void onVideoEnd() {
                        super.onVideoEnd();
                    }
                });
            }
        }

    }
    /**
     * Sends a pending user report to the backend in the background; the reported user comes from
     * the "reportedUser" preference, which other code fills.
     */
    private void reportUser(final Context ctx) {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                // Without a signature the request could not be authenticated, so the report stays
                // pending for a later onResume.
                if (authSignature == null) {
                    return null;
                }
                String reportedUser = PreferenceManager.getDefaultSharedPreferences(ctx).getString("reportedUser", "");
                // An empty string (the default when the key is missing) means nothing is pending.
                if (reportedUser.equals("")) {
                    return null;
                }
                ApiService.Builder builder = new ApiService.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null);
                // The application name keeps the last five digits of the version code, e.g.
                // 1234567 gives "dv/34567".
                builder.setApplicationName("dv/" +( appVersionCode % 100000));

                ApiService service =builder.build();
                ReportRequest request = new ReportRequest();
                request.setUserId(AccountUtils.getUserId(ctx));
                request.setVersionCode(appVersionCode);
                request.setAuthToken(authSignature);
                request.setReportedUser(reportedUser);
                request.setPlatform("dv");

                try {
                    // The response body is ignored; only a thrown IOException counts as failure.
                    service.report(request).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning before the preference is cleared keeps the report so the next
                    // onResume retries it.
                    return e;
                }

                // Putting null removes the key, so the next read returns the empty default and no
                // report is sent again.
                PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("reportedUser",null).apply();

                return null;
            }

        }.execute();
    }
    /**
     * Counts down a random number of seconds on a worker thread, updating the UI each second, then
     * starts matching on the UI thread if the user still wants a match.
     */
    private void startCountdown() {
        countdownThread = new Thread() {
            @Override
            public void run() {
                countdownSeconds = 10;
                // random countdown between 2 and maxConnectTime seconds
                countdownSeconds = (int) ((Math.random() * ((maxConnectTime - 2) + 1)) + 2);
                // With maxConnectTime 5 the formula above draws from [2, 6) and truncates to 2, 3,
                // 4 or 5; each pass shows the remaining seconds and then sleeps one second.
                while(countdownSeconds > 0) {
                    if (startRequested && !matching)
                        showCountdown(countdownSeconds);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException exc) {
                        break;
                    }
                    // onPause interrupts this thread; an interrupt during sleep lands in the
                    // catch, one between sleeps is caught here, and both end the loop without
                    // starting a match.
                    if (Thread.currentThread().isInterrupted())
                        break;
                    // The count is re-checked against startRequested and matching at zero because
                    // a cancel or another start may have happened during the wait.
                    if(--countdownSeconds == 0) {
                        // The AsyncTask in startMatching must be started from the UI thread, hence
                        // runOnUiThread.
                        if (startRequested && !matching)
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    startMatching(MainActivity.this, false);
                                }
                            });
                        break;
                    }
                }
            }
        };
        countdownThread.start();
    }

    /**
     * Runs once per connect attempt (from startMatching's onPreExecute) to decide through the
     * "showAdmobAds" preference whether ads should show, and to update the blur-removal
     * preferences from call counts.
     */
    private void updateAdCounters(){
        long lastLiveTalkTime = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("lastLiveTalkTime", -1);

        // The count rises unless the interval is above 1 and "lastLiveTalkTime" holds 0; because
        // the next line stores 0, after the first attempt it only rises again when other code
        // writes a positive time.
        if(adsShowInterval==1||lastLiveTalkTime>0||lastLiveTalkTime==-1) {
            totalCallsConnected++;
        }

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("lastLiveTalkTime", 0L).apply();

        // Past the daily free-call limit ads are switched off but adsShownCount still grows.
        if(dailyCallCount>(int)XmppConnectionService.remoteConfig.getLong("allow_day_max_free_calls")){
            adsShownCount++;

            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("showAdmobAds", false).apply();
        }
        else{

            // Example: with interval 3 and session cap 10, the third, sixth and ninth counted
            // calls set the flag as long as fewer than 10 ads were flagged this session.
            if (totalCallsConnected != 0 && ((totalCallsConnected % adsShowInterval) == 0) && adsShownCount < maxAdsPerSession) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("showAdmobAds", true).apply();

                adsShownCount++;
            } else {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("showAdmobAds", false).apply();
            }
        }

        // Refreshed after the ad decision, so that decision used the value from the previous read.
        dailyCallCount = (int)PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("totalDayCall", 0);

        // The lifetime threshold takes precedence: once passed it clears both blur preferences and
        // turns blurRemovalEnabled off, so later calls skip this branch and go to the daily check.
        if (blurRemovalCheckPending ) {
            long currentTotalCalls = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("totalLifetimeCalls", 0);
            if(currentTotalCalls > (int) XmppConnectionService.remoteConfig.getLong("face_detection_blur_remove_enable_after_totalcalls") && blurRemovalEnabled){
                blurRemovalEnabled = false;
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("face_detection_blur_remove_enable_after_totalcalls_boolean", false).apply();
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("face_detection_blur_remove_after_calls_boolean", false).apply();
            }
            else if(dailyCallCount >(int) XmppConnectionService.remoteConfig.getLong("face_detection_blur_remove_after_calls") ) {
                // Only the per-day blur flag is cleared when just the daily threshold is exceeded.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("face_detection_blur_remove_after_calls_boolean", false).apply();
            }
       }

        if(XmppConnectionService.remoteConfig.getBoolean("show_native_ad_on_start_call_activity")) {
            // Loads a fresh native ad on every second call of the day, e.g. at daily counts 2, 4
            // and 6, but not at 0.
            if (dailyCallCount != 0 && ((dailyCallCount % 2) == 0)) {
                loadNativeAd(this, XmppConnectionService.remoteConfig.getString("native_ad_id_start_call_activity"));
            }
        }
    }

    /**
     * Starts one connect attempt; retry is true only when tokenListener calls this after a token
     * refresh, which stops further refresh loops. The AsyncTask returns an Exception whose message
     * acts as the outcome code ("SUCCESS", "WAIT", "TOKEN_EXPIRED", "SUSPENDED") or carries a real
     * error.
     */
    private void startMatching(final Context ctx, final boolean retry) {
        // Without camera, microphone, phone-state and (on newer Android) Bluetooth permissions no
        // request is sent; the user must press start again after granting.
        if (!hasPermissions()) {
            requestPermissions();
            return;
        }
        // Set before the task so onResume and the countdown know the user wants a match even if
        // this attempt ends early.
        startRequested = true;

        new AsyncTask<Void, Void, Exception>() {
            // Replaced by the server's message when the status is SUSPENDED and shown in the
            // alert.
            String suspensionMessage = "Your account has been suspended. Please try after some time.";

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the network call, so matching is already true when
                // the five-second runnable below checks it.
                matching = true;
                // The "Y"/"N" value in StateStore tracks whether a match is in progress for code
                // outside this activity.
                StateStore.setMatchingState("Y",ctx);

                findViewById(R.id.btn_start).setVisibility(View.INVISIBLE);
                findViewById(R.id.btn_cancel).setEnabled(false);
                findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.mainMatchingTxt)).setText("MATCHING...");
                findViewById(R.id.avloadingIndicatorView).setVisibility(View.VISIBLE);
                ((AVLoadingIndicatorView)findViewById(R.id.avloadingIndicatorView)).show();
                findViewById(R.id.mainLoadingLayout).setVisibility(View.VISIBLE);

                // The cancel button stays disabled for five seconds after a start; the runnable
                // re-enables it and, if matching ended in the meantime, sends a cancel.
                findViewById(R.id.btn_cancel).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Button btnCancel = findViewById(R.id.btn_cancel);
                            if(btnCancel != null) {
                                btnCancel.setEnabled(true);
                                btnCancel.setVisibility(View.VISIBLE);

                            }

                            // A user still waiting for a partner stays on the server's waiting list.
                            if (!matching)
                                cancelMatching(MainActivity.this);
                        } catch (Exception e) {
                        }
                    }
                }, 1000 * 5);

                // Ad and blur counters move once per connect attempt, including retries after a
                // token refresh.
                updateAdCounters();
            }

            @Override
            protected Exception doInBackground(Void... params) {
                // The lock pairs with the config listener's reset of fetchingConfig; if the key is
                // still being fetched, retryPending lets onDataChange start matching again once
                // the signature exists.
                synchronized (configLock) {
                    if (fetchingConfig) {
                        retryPending = true;
                        return new Exception("WAIT");
                    }
                }
                // The service client is rebuilt on every attempt with the same "dv/" name format
                // as the other requests.
                ApiService.Builder builder = new ApiService.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null);
                builder.setApplicationName("dv/" + (appVersionCode % 100000));

                ApiService service = builder.build();
                ConnectRequest request = new ConnectRequest();


                request.setUserId(AccountUtils.getAccountId(ctx));
                request.setDeviceName(AccountUtils.getDeviceName(ctx));
                request.setDeviceModel(AccountUtils.getUserId(ctx));
                // ANDROID_ID is read from secure settings; when it is null the request's own id
                // value is sent instead.
                String androidId = Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (androidId == null) {
                    androidId = request.getId();
                }
                request.setAndroidId(androidId);

                // The source tag is "dv1" when BaseContactListActivity reports itself enabled for
                // this context and "dv0" otherwise.
                if (BaseContactListActivity.isEnabled(ctx))
                    request.setSource("dv1");
                else
                    request.setSource("dv0");

                request.setVersionCode(appVersionCode);
                request.setAuthToken(authSignature);
                request.setSignature(AccountUtils.getSignature(ctx));

                ConnectResponse response;
                // Network failures return the IOException itself, whose message matches no outcome
                // code, so onPostExecute shows the connection toast; other exceptions are also
                // recorded in Crashlytics first.
                try {
                    response = service.connect(request).execute();
                } catch (IOException e) {
                    return e;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Exception ne = new Exception("connect in background:-" + e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(ne);
                    return e;
                }

                // A null response is treated as an expired auth token: the first time it sets
                // tokenExpired so onPostExecute refreshes the token and tokenListener retries; on
                // the retry the error message matches no code and the user gets the connection
                // toast.
                if (response == null) {
                    if (retry) {
                        return new Exception("Token is expired - after reattempt");
                    } else {
                        tokenExpired = true;
                        return new Exception("TOKEN_EXPIRED");
                    }
                }

                final String status = response.getStatus();
                if ("SUCCESS".equals(status)) {
                    // The room id, client id, room token, server URL, security flag and message
                    // are stored on the CallService instance before start is called with the call
                    // URL.
                    CallService cs = CallService.getDefaultInstance();
                    cs.setCallActivityStatus(response.getRoomId(),response.getClientId(),response.getRoomToken(),response.getServerUrl(),response.getIsSecure(),response.getMessage());

                    // Marks the match as successful so the leave hint caused by the call does not
                    // cancel it.
                    callSucceeded = true;
                    response.acknowledge();

                    // The callbacks are empty; this task reports SUCCESS once start has been
                    // invoked, whatever the call's later result.
                    cs.start(response.getCallUrl(),true, ctx, null, true, false,response.getIsVideo(),
                            new CallService.Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(Exception e) {
                                }
                            });

                    return new Exception("SUCCESS");

                } else if ("WAIT".equals(status)) {
                    // On WAIT the server message goes to CallService and matching stays true; the
                    // UI keeps the matching state and only the cancel button is enabled.
                    CallService.getDefaultInstance().setMyGcmListenerServiceStatus(response.getMessage());
                    return new Exception("WAIT");
                } else if ("SUSPENDED".equals(status)) {
                    suspensionMessage = response.getMessage();
                    return new Exception("SUSPENDED");
                }
                // Any other status returns null, and onPostExecute then leaves the UI in the
                // matching state.
                return null;
            }

            @Override
            protected void onPostExecute(Exception e) {
                // A null result (unknown status) or an exception without a message changes nothing
                // here.
                if (e == null) return;
                String message = e.getMessage();
                if (message != null) {

                    // Suspension ends matching and shows the server's message; the start button
                    // comes back so the user can try again later.
                    if (message.equals("SUSPENDED")) {
                        matching = false;
                        showAlert("Account Alert", suspensionMessage);
                        StateStore.setMatchingState("N",ctx);

                        ((AVLoadingIndicatorView) findViewById(R.id.avloadingIndicatorView)).hide();
                        ((TextView) findViewById(R.id.mainMatchingTxt)).setText("Tap to Start");
                        findViewById(R.id.btn_cancel).setEnabled(false);
                        findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                        findViewById(R.id.btn_start).setVisibility(View.VISIBLE);

                    } else if (message.equals("SUCCESS") || message.equals("WAIT") || message.equals("TOKEN_EXPIRED")) {
                        // WAIT and TOKEN_EXPIRED keep matching true; TOKEN_EXPIRED only asks
                        // Firebase for a forced refresh, and the retry happens in tokenListener.
                        if(message.equals("WAIT")) {
                            try {
                                findViewById(R.id.btn_cancel).setEnabled(true);
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                        else if(message.equals("SUCCESS")) {
                            matching = false;

                            // The UI reset is delayed 1.5 seconds after the call has been started.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((AVLoadingIndicatorView) findViewById(R.id.avloadingIndicatorView)).hide();
                                    ((TextView) findViewById(R.id.mainMatchingTxt)).setText("Tap to Start");
                                    findViewById(R.id.btn_cancel).setEnabled(false);
                                    findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                                    findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
                                }
                            },1500);
                        } else if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            // TOKEN_EXPIRED: tokenListener retries once with a fresh token
                            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnCompleteListener(tokenListener);
                        }

                    } else {
                        // Every other message, such as an IOException's text or the retry-failure
                        // message, ends matching and shows the connection toast.
                        matching = false;
                        StateStore.setMatchingState("N",ctx);
                        Toast toast = Toast.makeText(ctx, "Could not reach server, check your internet connection.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        ((AVLoadingIndicatorView)findViewById(R.id.avloadingIndicatorView)).hide();
                        findViewById(R.id.btn_cancel).setEnabled(false);
                        findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                        findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
                    }
                }
            }
        }.execute();
    }

    /**
     * Cancels matching: the UI and flags are reset on the UI thread first, then the background
     * step sends a status request unless a config-pending retry is being dropped.
     */
    private void cancelMatching(final Context ctx) {

        new AsyncTask<Void, Void, Exception>() {
            // onPreExecute has already cleared matching, so unless another start has set it again
            // this branch depends on retryPending; when that is set it is cleared instead, which
            // stops the config listener from restarting matching later.
            @Override
            protected Exception doInBackground(Void... params) {

                if(!matching && !retryPending) {
                    ApiService.Builder builder = new ApiService.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null);
                    builder.setApplicationName("dv/" + (appVersionCode % 100000));

                    ApiService service = builder.build();
                    StatusRequest request = new StatusRequest();
                    request.setUserId(AccountUtils.getUserId(ctx));
                    request.setVersionCode(appVersionCode);
                    request.setAuthToken(authSignature);

                    try {
                        service.status(request).execute();
                        return null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return e;
                    }
                }
                // Reached when the status request was skipped, so a pending config retry is
                // dropped here.
                retryPending = false;
                return null;
            }

            // The UI is reset whether or not the status request failed; findViewById errors are
            // ignored because this may run after the activity's views are gone.
            @Override
            protected void onPostExecute(Exception e) {
                try {
                    ((AVLoadingIndicatorView) findViewById(R.id.avloadingIndicatorView)).hide();
                    ((TextView) findViewById(R.id.mainMatchingTxt)).setText("START MATCHING");
                    findViewById(R.id.btn_cancel).setEnabled(false);
                    findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                    findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
                } catch (Exception ee) {
                }
            }
            // Runs on the UI thread before doInBackground, so matching is already false when the
            // background check reads it.
            @Override
            protected void onPreExecute() {
                StateStore.setMatchingState("N",ctx);
                // Clearing tokenExpired stops a token refresh already in flight from restarting
                // matching through tokenListener.
                tokenExpired = false;
                try {
                    findViewById(R.id.btn_cancel).setEnabled(false);
                    if (matching|| startRequested)
                        ((TextView) findViewById(R.id.mainMatchingTxt)).setText("CANCELLING...");
                } catch (Exception ee) {
                }
                // Cleared last so the "CANCELLING..." text above is shown only when a match was in
                // progress or requested.
                matching = false;
            }
        }.execute();
    }

    /**
     * Asks in one dialog for each missing permission among camera, microphone, phone state,
     * Bluetooth connect and notifications; request code 8954 routes the result to
     * onRequestPermissionsResult.
     */
    public void requestPermissions() {
        boolean camera_granted = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean record_enabled = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        boolean pstate_granted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        // Bluetooth connect is a runtime permission only from Android 12 (S) and notifications
        // from Android 13 (TIRAMISU); on older versions they count as granted and are never
        // requested.
        boolean bconnect_granted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) : true;


        boolean notification_granted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) : true;


        // Example: on Android 13 with only the camera granted, the list holds RECORD_AUDIO,
        // READ_PHONE_STATE, BLUETOOTH_CONNECT and POST_NOTIFICATIONS.
        List<String> neededPermissions = new ArrayList<String>();
        if (!camera_granted)
            neededPermissions.add(android.Manifest.permission.CAMERA);
        if (!record_enabled)
            neededPermissions.add(android.Manifest.permission.RECORD_AUDIO);
        if(!pstate_granted)
            neededPermissions.add(Manifest.permission.READ_PHONE_STATE );
        if(!bconnect_granted)
            neededPermissions.add(Manifest.permission.BLUETOOTH_CONNECT );

        if(!notification_granted)
            neededPermissions.add(Manifest.permission.POST_NOTIFICATIONS );


        // Nothing is requested when the list is empty, so no result callback follows.
        if (neededPermissions.size() > 0)
            ActivityCompat.requestPermissions(
                    this,
                    neededPermissions.toArray(new String[neededPermissions.size()]),
                    8954);
    }

    /**
     * Shows a modal alert with the system alert icon and one OK button that only closes it.
     */
    public void showAlert(String title, String msg) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);

        builder.setIconAttribute(android.R.attr.alertDialogIcon);

        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.create().show();
    }

    /**
     * Cancels before finishing so the backend gets a status request when the user backs out.
     */
    @Override
    public void onBackPressed() {
        cancelMatching(this);
        super.onBackPressed();
    }

    /**
     * Sets up the UI and shared state in a fixed order: key fetch, sign-in time, version code,
     * token listener, button handlers, remote config, NSFW model, counters, then the optional
     * native ad.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (getActionBar() != null)
            getActionBar().show();
        // The key is fetched once per process because configKey is static; later instances reuse
        // the existing signature.
        if (configKey == null) {
            fetchingConfig = true;
            FirebaseDatabase.getInstance().getReference().child("flurry_app_id").addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override public void onDataChange(DataSnapshot data) {
                            // The stored value must be non-null text whose length is a multiple of
                            // three, since each step below takes three characters.
                            String hexKey = data.getValue(String.class);
                            String key = "";
                            // the stored key is a sequence of three-digit character codes
                            for (int i = 0; i < hexKey.length(); i += 3) {
                                // Each three-digit group is parsed as a decimal number and
                                // appended as one character, so a six-character value yields a
                                // two-character key.
                                key += (char) Integer.valueOf(hexKey.substring(i,i+3)).intValue();
                            }
                            // The signature is the HMAC of this device's user id under the decoded
                            // key, computed once and sent as the auth token by later requests.
                            authSignature = hmacSha256(AccountUtils.getUserId(MainActivity.this), key);
                            configKey = key;
                            // fetchingConfig is cleared under the same lock the connect task
                            // checks, so a start either sees the fetch still running and marks
                            // retryPending, or sees it finished and uses the signature.
                            synchronized (configLock) {
                                fetchingConfig = false;
                            }
                            // A start that arrived during the fetch is replayed now that the
                            // signature exists.
                            if (retryPending) {
                                retryPending = false;
                                startMatching(MainActivity.this, false);
                            }
                        }

                        // On a failed read a waiting start is cancelled and the user sees the
                        // connection toast; configKey stays null, so the next onCreate fetches
                        // again.
                        @Override public void onCancelled(DatabaseError error) {
                            synchronized (configLock) {
                                fetchingConfig = false;
                            }
                            if (retryPending) {
                                retryPending = false;
                                cancelMatching(MainActivity.this);
                                Toast toast = Toast.makeText(MainActivity.this, "Could not reach server, check your internet connection.", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    });
        }

        // Must run before applyRemoteConfig, which uses lastSignInTime for the days-since-login
        // NSFW rules.
        loadLastSignInTime();
        // Must run before any request is built, since the "dv/" application name uses the version
        // code.
        loadVersionCode();

        tokenListener = new OnCompleteListener<GetTokenResult>() {
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                // The refreshed token is always saved; matching restarts only when the last
                // connect marked tokenExpired, and with retry=true so a second failure does not
                // refresh again.
                if (task.isSuccessful()) {
                    AccountUtils.saveToken(task.getResult().getToken(), MainActivity.this);
                    if (tokenExpired) {
                        tokenExpired = false;
                        startMatching(MainActivity.this, true);
                    }
                }
            }
        };

        // Start and cancel buttons map directly to startMatching and cancelMatching.
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMatching(MainActivity.this, false);
            }
        });

        ((AVLoadingIndicatorView)findViewById(R.id.avloadingIndicatorView)).hide();
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelMatching(MainActivity.this);
            }
        });

        // Must precede initNsfwModel, which depends on nsfwEnabled, useGpuDelegate and
        // nsfwModelName set here.
        applyRemoteConfig();
        initNsfwModel();

        // Session counters are static and reset for each new activity instance, as is
        // startRequested.
        totalCallsConnected = 0;
        adsShownCount = 0;
        startRequested = false;

        // Runs before the first connect so dailyCallCount and the blur flags reflect today.
        resetDailyCounters();

        // The native ad loads asynchronously; its listener renders it once loaded unless the
        // activity is finishing.
        if(XmppConnectionService.remoteConfig.getBoolean("show_native_ad_on_start_call_activity")) {
            // Load & display native ads on callstart activity
            loadNativeAd(this, XmppConnectionService.remoteConfig.getString("native_ad_id_start_call_activity"));
        }
    }

    /**
     * Stops any countdown so it cannot start a match while the screen is hidden, and cancels an
     * active match when the screen has been turned off.
     */
    @Override
    public void onPause() {
        super.onPause();
        // isInteractive is false when the device screen is off.
        boolean screenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
        if (countdownThread != null) {
            countdownThread.interrupt();
            countdownThread = null;
        }

        // Leaving with the screen on (for example to the call) keeps the match alive; only
        // screen-off while matching cancels.
        if (!screenOn && matching) {
            cancelMatching(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            // Only code 8954, used by requestPermissions, is handled; other codes are ignored.
            case 8954: {
                // If permissions are still missing, false rationale for all four permissions means
                // the system will not show the dialog again, so the user is sent to settings;
                // otherwise the request is shown again.
                if (!hasPermissions()) {
                    if (!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE ) ||
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_CONNECT) )))
                    {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.permission)
                                .setMessage(getString(R.string.app_doesnot_work_without_permissions))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                    // Opens this app's details page in system settings, where
                                    // permissions can be granted by hand.
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            //Open the specific App Info page:
                                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // The "package:" URI selects this app's entry on the
                                            // details page.
                                            intent.setData(Uri.parse("package:" + MainActivity.this.getApplicationContext().getPackageName()));
                                            startActivity(intent);

                                        } catch ( ActivityNotFoundException e ) {
                                            //Open the generic Apps page:
                                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                            // Used when no activity handles the details intent.
                                            startActivity(intent);

                                        }
                                    }
                                }).show();

                    } else {
                        requestPermissions();
                    }
                }
                return;
            }

            default: {
                return;
            }
        }
    }

    /**
     * Decides on return to the screen: leave on camera failure, start a pending call, run the
     * countdown for a requested match, or show the idle buttons; then it retries any pending
     * report and shows a loaded ad.
     */
    @Override
    public void onResume() {
        super.onResume();
        // cameraFailed is a static flag from CallActivity; the activity finishes instead of
        // offering a new match.
        if (CallActivity.cameraFailed) {
            Toast toast = Toast.makeText(this, "Camera not working properly. Check your device camera and try again.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
            return;
        } else if (CallActivity.hasPendingCall && CallActivity.pendingCallUrl != null) {
            // If the pending call cannot start, the error callback begins a new match instead.
            CallService.getDefaultInstance().start(CallActivity.pendingCallUrl, true, getApplicationContext(), null, true, false, false, new CallService.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    startMatching(MainActivity.this, false);
                }
            });
        } else if (startRequested && !matching) {
            // Runs when a match was requested in this instance and none is in flight, e.g. after
            // returning from a call, so matching restarts after the random delay.
            startCountdown();
        } else {
            // Idle state: only the start button is shown.
            findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_cancel).setVisibility(View.INVISIBLE);
        }
        // The application context is passed because the report may run after this activity is
        // gone.
        reportUser( getApplicationContext() );

        // Re-renders an already loaded ad, since its placeholder may have been cleared while
        // paused.
        showNativeAd();
    }

    /**
     * Inflates a fresh ad_unified view for the current ad and swaps it into the placeholder on the
     * UI thread, so the ad listener may call it from any thread.
     */
    private void showNativeAd() {
        if(nativeAd!=null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Checked again inside the runnable because the field can change between
                    // posting and running.
                    if (nativeAd != null) {
                        FrameLayout frameLayout = findViewById(R.id.fl_adplaceholder_native);
                        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
                        populateNativeAdView(nativeAd, adView);
                        // Clearing the placeholder first keeps only one ad view in it.
                        frameLayout.removeAllViews();
                        frameLayout.addView(adView);
                    }
                }
            });
        }
    }

    /**
     * Leaving the app for anything other than a just-connected call cancels matching.
     */
    @Override
    protected void onUserLeaveHint() {

        // callSucceeded is set by a successful connect, so the first leave hint after a match does
        // not cancel it.
        if (!callSucceeded) {
                cancelMatching(MainActivity.this);
        }
        // Cleared every time so that only one leave hint is skipped per successful connect.
        callSucceeded = false;
    }

    /**
     * Must match what requestPermissions asks for; startMatching and onRequestPermissionsResult
     * both depend on it.
     */
    public boolean hasPermissions(){
        boolean camera_granted = (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        boolean record_enabled = (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        boolean pstate_granted = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        boolean bconnect_granted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) : true;

        boolean notification_granted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) : true;


        // The result requires camera, microphone and phone state, plus Bluetooth connect on
        // Android 12 and later.
        return camera_granted && record_enabled && pstate_granted && bconnect_granted;
    }
    /**
     * Shows the matching UI with "Starting in N sec"; called from the countdown thread, so the
     * work is posted to the UI thread.
     */
    private void showCountdown(final int countdownSeconds) {
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.btn_start).setVisibility(View.INVISIBLE);
                findViewById(R.id.btn_cancel).setEnabled(true);
                findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
                TextView countdownText = findViewById(R.id.mainMatchingTxt);
                countdownText.setVisibility(View.VISIBLE);
                countdownText.setText("Starting in " + countdownSeconds + " sec");
                findViewById(R.id.avloadingIndicatorView).setVisibility(View.VISIBLE);
                ((AVLoadingIndicatorView)findViewById(R.id.avloadingIndicatorView)).show();
                findViewById(R.id.mainLoadingLayout).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Initializes the TFLite helper and, when the remote model name differs from the locally
     * stored one, downloads that model through Firebase ML; onModelDownloaded stores its path.
     */
    private void initNsfwModel() {
        // applyRemoteConfig must have run, since nsfwEnabled and useGpuDelegate come from it.
        if (!nsfwEnabled) {
            return;
        }
        // The GPU delegate is used only when remote config sets "nsfw_use_gpu_delegate".
        if (useGpuDelegate) {
            TfLiteHelper.initialize(this);
        } else {
            TfLiteHelper.initializeWithoutGpuSupport(this);
        }

        // The name of the last downloaded model; null until the first successful download.
        String localModelName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nsfw_local_model_name",null);

        // Downloads only when none is in flight, a model name is configured and it differs from
        // the stored one, so a model already on the device is not fetched again.
        if (!modelDownloading && nsfwModelName != null && !nsfwModelName.isEmpty() && !nsfwModelName.equals(localModelName)) {
            modelDownloading = true;
            CustomModelDownloadConditions conditions = new CustomModelDownloadConditions.Builder().build();
            // LOCAL_MODEL returns a local copy if present and otherwise downloads; the builder's
            // default conditions add no requirements.
            FirebaseModelDownloader.getInstance(FirebaseApp.getInstance())
                    .getModel(nsfwModelName, DownloadType.LOCAL_MODEL , conditions)
                    .addOnSuccessListener(customModel -> {
                        onModelDownloaded(customModel);
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Clearing the flag lets a later initNsfwModel try again.
                            modelDownloading = false;

                            FirebaseCrashlytics.getInstance().recordException(new Exception("onNSFWFailure:-"+e.getMessage()));

                        }
                    });
        }
    }

    /**
     * Returns the HMAC-SHA256 of value keyed by key (both UTF-8), encoded as URL-safe Base64
     * without padding or line breaks, or null if the JCA setup fails.
     */
    public static String hmacSha256(String value, String key) {
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            // The 32-byte MAC encodes to 43 characters, since padding is dropped.
            return new String(Base64.encode(sha256_HMAC.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE), "UTF-8");
        } catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads today's call count and clears the daily counters and the per-day blur flag when the
     * stored date is not today.
     */
    private void resetDailyCounters(){
        dailyCallCount = (int) PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("totalDayCall",0);

        String lastResetTime = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("lasResetDayCall","");

        // Dates are compared as "yyyy-MM-dd" strings in the device's time zone, so the reset
        // happens on the first launch after local midnight.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        // An empty stored date (first run) also counts as a new day.
        if(!currentDate.equals(lastResetTime)) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("lasResetDayCall", currentDate).apply();
            dailyCallCount=0;

            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("totalDayCall", 0L).apply();
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("face_detection_blur_remove_after_calls_boolean", false).apply();

        }
        // Re-arms the blur check in updateAdCounters and restores blurRemovalEnabled from the
        // stored lifetime flag.
        blurRemovalCheckPending = true;
        blurRemovalEnabled  = ! PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("face_detection_blur_remove_enable_after_totalcalls_boolean", false);
    }

    /**
     * Reads remote-config values, turns NSFW detection on after the configured days since sign-in,
     * sets the ad and countdown fields, and copies the values into default shared preferences
     * where other components read them.
     */
    private void applyRemoteConfig() {
        // With no remote config the fields keep their defaults and no preference is written.
        if (XmppConnectionService.remoteConfig == null) {
            return;
        }
        final int randomMaxEndCallToContinue = (int) XmppConnectionService.remoteConfig.getLong("random_max_endcall_to_continue");
        // The blur value is stored in remote config as a string, so a non-numeric value throws
        // here.
        final float transparentValueBlur = Float.parseFloat(XmppConnectionService.remoteConfig.getString("transparent_value_blur"));
        final int faceDetectionCheckFrequency = (int) XmppConnectionService.remoteConfig.getLong("face_detection_check_frequency");
        final boolean faceDetection = XmppConnectionService.remoteConfig.getBoolean("face_detection_feature_enabled");

        // Bitrates are passed through to preferences unchanged.
        final int EXTRA_VIDEO_START_BITRATE = (int) XmppConnectionService.remoteConfig.getLong("EXTRA_VIDEO_START_BITRATE_CUSTOM");
        final int EXTRA_VIDEO_MAX_BITRATE = (int) XmppConnectionService.remoteConfig.getLong("EXTRA_VIDEO_MAX_BITRATE_CUSTOM");

        final long loadedAdsBufferTime = XmppConnectionService.remoteConfig.getLong("loaded_ads_buffer_time");
        final int blurRemoveEnableAfterSeconds = (int) XmppConnectionService.remoteConfig.getLong("face_detection_blur_remove_enable_after_seconds");

        final float minFaceSize = (float) XmppConnectionService.remoteConfig.getDouble("min_face_size");
        boolean nsfwRemoteEnabled = XmppConnectionService.remoteConfig.getBoolean("nsfw_remote_detection_enabled");
        boolean nsfwLocalEnabled = XmppConnectionService.remoteConfig.getBoolean("nsfw_local_detection_enabled");
        float nsfwThresholdRemoteClass0 = (float) XmppConnectionService.remoteConfig.getDouble("nsfw_threshold_remote_class_0");
        float nsfwThresholdRemoteClass1 = (float) XmppConnectionService.remoteConfig.getDouble("nsfw_threshold_remote_class_1");
        float nsfwThresholdLocalClass0 = (float) XmppConnectionService.remoteConfig.getDouble("nsfw_threshold_local_class_0");
        float nsfwThresholdLocalClass1 = (float) XmppConnectionService.remoteConfig.getDouble("nsfw_threshold_local_class_1");


        long nsfwRemoteEnableAfterDaysOfLogin = XmppConnectionService.remoteConfig.getLong("nsfw_remote_enable_after_days_of_login");
        long nsfwLocalEnableAfterDaysOfLogin = XmppConnectionService.remoteConfig.getLong("nsfw_local_enable_after_days_of_login");
        int nsfwMaxFpsRemote = (int)XmppConnectionService.remoteConfig.getLong("nsfw_max_fps_remote");
        int nsfwMaxFpsLocal =  (int)XmppConnectionService.remoteConfig.getLong("nsfw_max_fps_local");

        int faceDetectionMaxFps=  (int)XmppConnectionService.remoteConfig.getLong("face_detection_max_fps");

        // Read here because initNsfwModel runs after this method.
        useGpuDelegate = XmppConnectionService.remoteConfig.getBoolean("nsfw_use_gpu_delegate");
        long nsfwMaxBlurMilliSeconds = XmppConnectionService.remoteConfig.getLong("nsfw_max_blur_time");

        // enable nsfw detection once the configured number of days has passed since the last sign-in
        if (nsfwRemoteEnableAfterDaysOfLogin != -1  && lastSignInTime != -1 &&  lastSignInTime +   (nsfwRemoteEnableAfterDaysOfLogin * 24 * 3600 * 1000) <= System.currentTimeMillis()){
            // The days value is a long, so the product is computed in long milliseconds: 3 days is
            // 259,200,000 ms after the last sign-in; -1 for either value leaves the remote flag as
            // configured.
            nsfwRemoteEnabled = true;
        }

        // Same rule for local detection; it can only turn the flag on, never off.
        if (nsfwLocalEnableAfterDaysOfLogin != -1  && lastSignInTime !=-1 &&  lastSignInTime + (nsfwLocalEnableAfterDaysOfLogin *  24 * 3600  * 1000)<= System.currentTimeMillis()){
            nsfwLocalEnabled = true;
        }

        // ADs related config
        adsShowInterval = (int) XmppConnectionService.remoteConfig.getLong("show_ads_after_call_interval");
        // maxAdsPerSession caps how many calls per session updateAdCounters flags for ads.
        maxAdsPerSession = (int) XmppConnectionService.remoteConfig.getLong("show_max_ads_per_session");

        // Bounds the random countdown in startCountdown.
        maxConnectTime = (int) XmppConnectionService.remoteConfig.getLong("random_max_call_connect_time");


        // Either detection mode enables the model; the model name is read only when one of them is
        // on.
        nsfwEnabled = nsfwLocalEnabled || nsfwRemoteEnabled;
        if (nsfwEnabled) {
            nsfwModelName = XmppConnectionService.remoteConfig.getString("nsfw_model_name");
        }

        // Each value below is written with its own editor and applied asynchronously; readers in
        // other components see the copy made at the last onCreate.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("random_max_endcall_to_continue", randomMaxEndCallToContinue).apply();

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("transparent_value_blur", transparentValueBlur).apply();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("face_detection_check_frequency",faceDetectionCheckFrequency).apply();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("face_detection_feature_enabled",faceDetection).apply();

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("EXTRA_VIDEO_START_BITRATE_CUSTOM",EXTRA_VIDEO_START_BITRATE).apply();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("EXTRA_VIDEO_MAX_BITRATE_CUSTOM",EXTRA_VIDEO_MAX_BITRATE).apply();

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("loaded_ads_buffer_time", loadedAdsBufferTime).apply();

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("face_detection_blur_remove_enable_after_seconds", blurRemoveEnableAfterSeconds).apply();

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("minFaceSize", minFaceSize).apply();

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("nsfw_remote_detection_enabled", nsfwRemoteEnabled).apply();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("nsfw_local_detection_enabled", nsfwLocalEnabled).apply();

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("nsfw_threshold_remote_class_0", nsfwThresholdRemoteClass0).apply();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("nsfw_threshold_remote_class_1", nsfwThresholdRemoteClass1).apply();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("nsfw_threshold_local_class_0", nsfwThresholdLocalClass0).apply();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("nsfw_threshold_local_class_1", nsfwThresholdLocalClass1).apply();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("nsfw_max_fps_remote", nsfwMaxFpsRemote).apply();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("nsfw_max_fps_local", nsfwMaxFpsLocal).apply();

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("face_detection_max_fps", faceDetectionMaxFps).apply();

        // "faceDetection" is always stored as true, whatever "face_detection_feature_enabled"
        // says.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("faceDetection", true).apply();
        // Both blur-removal flags are reset to false on every onCreate; updateAdCounters clears
        // them again when thresholds are passed.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("face_detection_blur_remove_enable_after_totalcalls_boolean", false).apply();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("face_detection_blur_remove_after_calls_boolean", false).apply();

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("nsfw_max_blur_time", nsfwMaxBlurMilliSeconds).apply();


    }
    /**
     * Stores the downloaded model's file path and the configured name, so the next initNsfwModel
     * sees a matching local name and skips the download.
     */
    private void onModelDownloaded(CustomModel model) {
        modelDownloading = false;
        // A null model is recorded in Crashlytics and nothing is stored, so the next launch tries
        // again.
        if(model == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("CustomModel is null on OnSuccess!"));
            return;
        }
        // The local file path is written under "nsfw_model_path".
        String modelLocalFileName = model.getLocalFilePath();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("nsfw_model_path", modelLocalFileName).apply();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("nsfw_local_model_name", nsfwModelName).apply();

    }

    /**
     * Requests one native ad for the given unit and stores it in nativeAd when loaded; null or
     * empty unit ids, possible when remote config lacks the key, skip the request.
     */
    private void loadNativeAd(Context context, String adUnitId) {
        if (adUnitId == null) {
            return;
        }
        if (adUnitId.equals("")) {
            return;
        }

        // The builder targets the activity context passed in, here always this activity.
        AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(context, adUnitId);
        AdLoader adLoader = adLoaderBuilder
                .forNativeAd(
                        new NativeAd.OnNativeAdLoadedListener() {
                            @Override
                            public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                                // Replaces any previously loaded ad.
                                nativeAd = unifiedNativeAd;
                                // An ad arriving while the activity is finishing is stored but not
                                // rendered.
                                if (!isFinishing()) {
                                    showNativeAd();
                                }
                            }
                        })
                .withAdListener(
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                            }
                            @Override
                            public void onAdLoaded() {
                            }

                        })
                .withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
        // A default AdRequest without extra targeting is used.
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Only delegates to the superclass; running AsyncTasks and listeners keep their references to
     * this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
