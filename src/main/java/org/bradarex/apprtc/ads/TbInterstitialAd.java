/*
 * Loads an interstitial ad by trying the configured ad networks one after another and hands the
 * first one that loads to the caller as a Google `InterstitialAd`. `load` picks the starting index
 * and calls `loadFromNetwork`, which checks the bounds and hands off to one of two paths. AppLovin
 * and Unity go through the older `MediationInterstitialAdapter` with a listener; every other
 * network goes through `Adapter.loadInterstitialAd` with a load callback. Each failure records its
 * error in the shared `AdNetworkValues` and calls `loadFromNetwork` with the next index, until an
 * ad loads or the attempts run out. The loaded wrapper then routes show events to whatever
 * `FullScreenContentCallback` the caller sets.
 */
package org.bradarex.apprtc.ads;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.ApplovinAdapter;
import com.google.ads.mediation.unity.UnityAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;
import java.util.Set;

public class TbInterstitialAd extends InterstitialAd  {

    private static final String TAG = "TbInterstitialAd";
    /**
     * Shared by every load; refreshed from `TbMobileAds.adNetworks.size()` at each `load` and
     * `loadFromNetwork` call.
     */
    private static int networkCount = 0;
    /**
     * Exactly one of `mediationAd` (with `mediationAdCallback`) and `mediationAdapter` (with
     * `mediationListener`) is set, depending on which load path produced the ad.
     */
    private final MediationInterstitialAd mediationAd;
    private final TbMediationInterstitialAdCallback mediationAdCallback;
    private final TbMediationInterstitialListener mediationListener;
    private final MediationInterstitialAdapter mediationAdapter;



    /**
     * Mutable state shared by every step of one fallback chain, so each failure can see the retry
     * budget and leave its error for the final report.
     */
    public static class AdNetworkValues{
        /**
         * Only counted down in wrap-around mode; when it drops below zero the chain stops.
         */
        public int remainingRetries = -1;
        public boolean wrapAround = false;
        public LoadAdError lastError = new LoadAdError(-1, "failed to load ad", "TbInterstitialAd", null, null);

        public AdNetworkValues(int remainingRetries, boolean wrapAround, LoadAdError lastError){
            this.remainingRetries = remainingRetries;
            this.wrapAround = wrapAround;
            this.lastError = lastError;
        }
    }

    /**
     * Chooses the load path by network name: AppLovin and Unity use the listener-based adapter,
     * and all other names use the callback-based one.
     */
    private static void loadNetwork(int networkIndex, Context context, InterstitialAdLoadCallback callback, String adUnitId, AdNetworkValues networkValues){
        String networkName = TbMobileAds.adNetworks.get(networkIndex).name;
        if (networkName.equals("AppLovin") || networkName.equals("Unity")) {
            requestMediationAd(context, callback, adUnitId, networkIndex, networkValues);
        } else {
            loadAdapterAd(context, callback, adUnitId, networkIndex, networkValues);
        }
    }

    /**
     * Reached only for AppLovin and Unity. The network's own id is looked up by the caller's ad
     * unit id and added to a copy of the network's init params, so the shared `adapterParams` stay
     * unchanged.
     */
    private static void requestMediationAd(Context context, InterstitialAdLoadCallback callback, String adUnitId, int networkIndex, AdNetworkValues networkValues){
        TbMobileAds.AdNetwork networkToLoad = TbMobileAds.adNetworks.get(networkIndex);
        String networkAdUnitId = networkToLoad.adUnitMap.get(adUnitId);
        MediationInterstitialAdapter mediationAdapter = null;
        Bundle bundle = new Bundle(networkToLoad.adapterParams);

        if (networkToLoad.name.equals("AppLovin")) {
            bundle.putString("zone_id",networkAdUnitId);
            mediationAdapter = new ApplovinAdapter();
        } else if (networkToLoad.name.equals("Unity")) {
            bundle.putString("zoneId",networkAdUnitId);
            mediationAdapter = new UnityAdapter();
        }

        // The listener carries the index and shared values, so a failure can continue the chain at
        // `networkIndex + 1`.
        TbMediationInterstitialListener listener = new TbMediationInterstitialListener(context, callback, adUnitId, networkIndex, networkValues);
        // The request object supplies neutral values: no keywords, location or birthday, -1 for
        // gender and child-directed treatment, and not testing.
        mediationAdapter.requestInterstitialAd(context, listener, bundle, new MediationAdRequest() {
            @Override
            public int taggedForChildDirectedTreatment() {
                return -1;
            }

            @Override
            public Set<String> getKeywords() {
                return null;
            }

            @Override
            public Location getLocation() {
                return null;
            }

            @Override
            public int getGender() {
                return -1;
            }

            @Override
            public Date getBirthday() {
                return null;
            }

            @Override
            public boolean isTesting() {
                return false;
            }

            @Override
            public boolean isDesignedForFamilies() {
                return false;
            }
        }, new Bundle());
    }

    /**
     * Handles InMobi, GreedyGame, Mintegral and Admob. The network id is copied into the bundle
     * under the key that network's adapter reads.
     */
    private static void loadAdapterAd(Context context, InterstitialAdLoadCallback callback, String adUnitId, int networkIndex,  AdNetworkValues networkValues){
        TbMobileAds.AdNetwork networkToLoad = TbMobileAds.adNetworks.get(networkIndex);
        String networkAdUnitId = networkToLoad.adUnitMap.get(adUnitId);
        Adapter mediationAdapter = null;
        Bundle bundle = new Bundle(networkToLoad.adapterParams);

        if (networkToLoad.name.equals("InMobi")) {
            bundle.putString("placementid",networkAdUnitId);
            mediationAdapter = new InMobiMediationAdapterCustom();

        } else if (networkToLoad.name.equals("GreedyGame")) {
            bundle.putString("ad_unit_id",networkAdUnitId);
            mediationAdapter = new GreedyGameMediationAdapter();

        } else if (networkToLoad.name.equals("Mintegral")) {
            // Mintegral ids hold two parts split on a comma: "p1,u1" gives `placement_id` "p1" and
            // `ad_unit_id` "u1".
            String[] splitId = networkAdUnitId.split(",");
            bundle.putString("placement_id",splitId[0]);
            bundle.putString("ad_unit_id",splitId[1]);
            mediationAdapter = new MintegralMediationAdapterCustom();

        } else if (networkToLoad.name.equals("Admob")) {
            bundle.putString("ad_unit_id",networkAdUnitId);
            mediationAdapter = new AdmobAdapterCustom();

        }

        // The configuration passes the network id both as the bid response argument and inside the
        // server-parameter bundle.
        mediationAdapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(context, networkAdUnitId, bundle, new Bundle(), false, null, -1, -1, null, null), new MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>() {
            @NonNull
            @Override
            public MediationInterstitialAdCallback onSuccess(@NonNull MediationInterstitialAd mediationInterstitialAd) {
                // The returned callback is where the adapter reports show events, and the wrapped
                // ad forwards its `FullScreenContentCallback` to it.
                TbMediationInterstitialAdCallback adCallback = new TbMediationInterstitialAdCallback(networkToLoad.name);
                if (callback != null) {
                    callback.onAdLoaded(new TbInterstitialAd(mediationInterstitialAd, adCallback, null, null));
                }
                return adCallback;
            }

            @Override
            public void onFailure(@NonNull AdError adError) {
                // Records this failure as the error to report if no later network loads, then
                // tries the next index.
                networkValues.lastError = new LoadAdError(adError.getCode(), adError.getMessage(), networkToLoad.name, adError, null);
                loadFromNetwork(context, callback, adUnitId, networkIndex + 1, networkValues);
            }

            @Override
            public void onFailure(@NonNull String errorMessage) {
                // Same as above for adapters that fail with only a message, using code -1 and the
                // network name as the domain.
                networkValues.lastError = new LoadAdError(-1, errorMessage, networkToLoad.name, null, null);
                loadFromNetwork(context, callback, adUnitId, networkIndex + 1, networkValues);
            }
        });
    }

    /**
     * Checks the bounds, records the index being tried and starts that network's load, moving to
     * the UI thread first when needed.
     */
    private static void loadFromNetwork(Context context, InterstitialAdLoadCallback callback, String adUnitId, int networkIndex, AdNetworkValues networkValues){
        networkCount = TbMobileAds.adNetworks.size();

        // In wrap-around mode every call, the first included, uses one retry. With
        // `remainingRetries` = 3 the calls leave 2, 1 and 0, and the fourth reaches -1 and reports
        // `lastError`, so each network is tried once.
        if (networkValues.wrapAround){
            networkValues.remainingRetries--;
            if (networkValues.remainingRetries < 0){
                if (callback != null) {
                    callback.onAdFailedToLoad(networkValues.lastError);
                }
                return;
            }
            // Past the last network the index wraps to 0, so a start in the middle still reaches
            // the networks before it.
            if (networkIndex + 1 > networkCount){
                networkIndex = 0;
            }
        } else {
            // Without wrap-around the chain ends after the last network, reporting the most recent
            // failure.
            if (networkIndex + 1 > networkCount){
                if (callback != null) {
                    callback.onAdFailedToLoad(networkValues.lastError);
                }
                return;
            }
        }

        // Remembered so that the next wrap-around `load` starts with the network after this one.
        TbMobileAds.currentNetworkIndex = networkIndex;
        int finalNetworkIndex = networkIndex;
        // Off the main thread with an Activity context, the load is logged to Crashlytics and
        // posted to the UI thread. Off the main thread with any other context, it runs on the
        // current thread.
        if (Looper.getMainLooper() != Looper.myLooper() && context instanceof Activity) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Not MainLooper while loading ads"));
            ((Activity)context).runOnUiThread(() -> loadNetwork(finalNetworkIndex, context, callback, adUnitId, networkValues));
        } else {
            TbMobileAds.AdNetwork networkToLoad = TbMobileAds.adNetworks.get(networkIndex);
            if (networkToLoad.name.equals("AppLovin") || networkToLoad.name.equals("Unity")) {
                requestMediationAd(context, callback, adUnitId, networkIndex, networkValues);
            } else {
                loadAdapterAd(context, callback, adUnitId, networkIndex, networkValues);
            }
        }
    }

    /**
     * With no configured networks this is a plain Google `InterstitialAd.load`. Otherwise
     * `wrapAroundName` picks rotation from the last used network or a single pass from index 0.
     */
    public static void load(@NonNull Context context, @NonNull String adUnitId, @NonNull AdRequest adRequest, @NonNull final InterstitialAdLoadCallback callback, boolean wrapAroundName) {

        networkCount = TbMobileAds.adNetworks.size();
        if (networkCount == 0){
            InterstitialAd.load(context, adUnitId, adRequest, callback);
            return;
        }

        if (wrapAroundName){
            // continue with the network after the last used one, starting over past the end
            int nextNetworkIndex = TbMobileAds.currentNetworkIndex + 1;
            // Example with 3 networks: `currentNetworkIndex` 2 gives next index 3, 3 + 1 > 3, so
            // the index is reset to -1 and loading starts at 0.
            if (nextNetworkIndex + 1 > networkCount){
                TbMobileAds.currentNetworkIndex = -1;
            }
            // The retry budget equals the network count, so one rotation tries every network once.
            loadFromNetwork(context, callback, adUnitId, TbMobileAds.currentNetworkIndex + 1, new AdNetworkValues(networkCount, wrapAroundName, null));
        } else {
            // -1 retries, because the budget is only checked in wrap-around mode.
            loadFromNetwork(context, callback, adUnitId, 0, new AdNetworkValues(-1, wrapAroundName, null));
        }

    }

    @Override
    public void show(@NonNull Activity activity) {
        // Only the field matching the load path is non-null, so exactly one show call runs.
        if (mediationAd != null) {
            mediationAd.showAd(activity);
        }
        if (mediationAdapter != null) {
            mediationAdapter.showInterstitial();
        }
    }

    private TbInterstitialAd(MediationInterstitialAd mediationAd, TbMediationInterstitialAdCallback mediationAdCallback, MediationInterstitialAdapter mediationAdapter, TbMediationInterstitialListener mediationListener){
        this.mediationAd = mediationAd;
        this.mediationAdCallback = mediationAdCallback;
        this.mediationAdapter = mediationAdapter;
        this.mediationListener = mediationListener;
    }

    /**
     * Adapts the listener-style AppLovin and Unity adapter events to the load callback and to the
     * caller's `FullScreenContentCallback`.
     */
    public static class TbMediationInterstitialListener implements MediationInterstitialListener {
        private final Context context;
        private final InterstitialAdLoadCallback loadCallback;
        private final String adUnitId;
        private AdNetworkValues networkValues;
        private final int networkIndex;
        private FullScreenContentCallback fullScreenCallback;
        /**
         * Both `onAdFailedToLoad` overloads may fire for one failure; this flag lets only the
         * first one move the chain on, so a network is not skipped twice.
         */
        private boolean loadFailed = false;

        public TbMediationInterstitialListener(Context context, InterstitialAdLoadCallback callback, String adUnitId, int networkIndex, AdNetworkValues networkValues){
            this.context = context;
            this.loadCallback = callback;
            this.adUnitId = adUnitId;
            this.networkIndex = networkIndex;
            this.networkValues = networkValues;
        }
        public void onAdClicked (MediationInterstitialAdapter ad){
            if (fullScreenCallback != null)
                fullScreenCallback.onAdClicked();
        }
        public void onAdClosed (MediationInterstitialAdapter ad){
            if (fullScreenCallback != null)
                fullScreenCallback.onAdDismissedFullScreenContent();
        }
        public void onAdFailedToLoad (MediationInterstitialAdapter ad, int error){
            if (loadFailed) return;
            loadFailed = true;
            AdError adError = new AdError(error, "failed to load interstitial ad", "com.applovin.sdk");
            networkValues.lastError = new LoadAdError(error, adError.getMessage(), adError.getDomain(), adError, null);
            loadFromNetwork(context, loadCallback, adUnitId, networkIndex + 1, networkValues);
        }
        public void onAdLoaded (MediationInterstitialAdapter ad){
            if (loadCallback != null) {
                // The wrapper keeps the adapter so that `show` can call `showInterstitial`, and
                // keeps this listener so full-screen events reach the caller's callback.
                loadCallback.onAdLoaded(new TbInterstitialAd(null, null, ad, this));
            }
        }
        public void onAdOpened (MediationInterstitialAdapter ad){
            if (fullScreenCallback != null)
                fullScreenCallback.onAdShowedFullScreenContent();
        }
        public void onAdLeftApplication (MediationInterstitialAdapter ad){}

        public void onAdFailedToLoad(@NonNull MediationInterstitialAdapter mediationInterstitialAdapter, @NonNull AdError adError) {
            if (loadFailed) return;
            loadFailed = true;
            networkValues.lastError = new LoadAdError(adError.getCode(), adError.getMessage(), adError.getDomain(), adError, null);
            loadFromNetwork(context, loadCallback, adUnitId, networkIndex + 1, this.networkValues);
        }

        public void setFullScreenContentCallback(@Nullable FullScreenContentCallback fullScreenContentCallback) {
            this.fullScreenCallback = fullScreenContentCallback;
        }
    }

    /**
     * Receives show events from callback-style adapters and forwards them to the caller's
     * `FullScreenContentCallback` once one is set. Events that arrive before that are dropped.
     */
    public static class TbMediationInterstitialAdCallback implements MediationInterstitialAdCallback {
        private final String networkName;
        private FullScreenContentCallback fullScreenCallback;

        public TbMediationInterstitialAdCallback(String networkName){
            this.networkName = networkName;
        }
        @Override
        public void onAdClosed() {
            if (fullScreenCallback != null)
                fullScreenCallback.onAdDismissedFullScreenContent();
        }

        @Override
        public void reportAdImpression() {

        }

        @Override
        public void reportAdClicked() {

        }

        @Override
        public void onAdLeftApplication() {

        }

        @Override
        public void onAdFailedToShow(@NonNull AdError adError) {
            if (fullScreenCallback != null)
                fullScreenCallback.onAdFailedToShowFullScreenContent(adError);
        }

        @Override
        public void onAdFailedToShow(@NonNull String event) {
            if (fullScreenCallback != null)
                fullScreenCallback.onAdFailedToShowFullScreenContent(new AdError(-1, event, networkName));
        }

        @Override
        public void onAdOpened() {
            if (fullScreenCallback != null)
                fullScreenCallback.onAdShowedFullScreenContent();
        }

        public void setFullScreenContentCallback(@Nullable FullScreenContentCallback fullScreenContentCallback) {
            this.fullScreenCallback = fullScreenContentCallback;
        }
    }

    @NonNull @Override public String getAdUnitId() { return null; }
    @Override public void setOnPaidEventListener(@Nullable OnPaidEventListener listener) {}
    @Nullable @Override public OnPaidEventListener getOnPaidEventListener() { return null; }
    /**
     * The callback is not stored here; it is handed to whichever event holder this ad has, so the
     * getter below still returns null.
     */
    @Override public void setFullScreenContentCallback(@Nullable FullScreenContentCallback callback) {

        if (mediationAdCallback != null)
            mediationAdCallback.setFullScreenContentCallback(callback);
        if (mediationListener != null)
            mediationListener.setFullScreenContentCallback(callback);
    }
    @Nullable @Override public FullScreenContentCallback getFullScreenContentCallback() { return null; }
    @Override public void setImmersiveMode(boolean immersiveModeEnabled) {}
    @NonNull @Override public ResponseInfo getResponseInfo() { return null; }
}
