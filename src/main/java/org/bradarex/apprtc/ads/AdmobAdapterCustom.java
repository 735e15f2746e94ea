/*
 * Bridges the Google Mobile Ads mediation Adapter contract to the AdMob SDK's own interstitial
 * loading. Mediation first calls initialize, which starts MobileAds and reports success once its
 * listener fires. loadInterstitialAd then reads the ad unit from the server parameters, loads an
 * InterstitialAd, and on success hands mediation a wrapper whose showAd displays it. The callback
 * returned by onSuccess is captured by the full-screen content callback, so show, impression,
 * click, dismiss and show-failure events of the loaded ad reach mediation.
 */
package org.bradarex.apprtc.ads;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;

import java.util.List;

public class AdmobAdapterCustom extends Adapter {
    public static final String TAG = "AdmobAdapterCustom";

    @NonNull
    @Override
    public VersionInfo getSDKVersionInfo() {
        // Both version methods return fixed triples rather than values read from the SDK.
        return new VersionInfo(0, 0, 1);
    }

    @NonNull
    @Override
    public VersionInfo getVersionInfo() {
        return new VersionInfo(0, 0, 22);
    }

    @Override
    public void initialize(@NonNull Context context,
                           @NonNull final InitializationCompleteCallback initializationCompleteCallback,
                           @NonNull List<MediationConfiguration> list) {
        // Success is reported without looking at the per-adapter states in InitializationStatus,
        // and the configuration list is not consulted.
        MobileAds.initialize(
                context,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                        initializationCompleteCallback.onInitializationSucceeded();
                    }
                });
    }

    @Override
    public void loadInterstitialAd(@NonNull MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration,
                                   @NonNull
                                   final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback) {
        // The "ad_unit_id" key is the only input taken from the configuration; if it is absent,
        // Bundle.getString yields null and that null is passed on to load.
        final String adUnitId = mediationInterstitialAdConfiguration.getServerParameters().getString("ad_unit_id");
        InterstitialAd.load(
                mediationInterstitialAdConfiguration.getContext(),
                adUnitId,
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // onSuccess must run before the content callback is attached, because the
                        // returned adCallback is what each forwarding method below calls into.
                        final MediationInterstitialAdCallback adCallback = callback.onSuccess(new AdmobMediationInterstitialAdCustom(interstitialAd));
                        // The shown ad's events go on to mediation.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {
                                adCallback.onAdOpened();
                            }

                            @Override
                            public void onAdImpression() {
                                adCallback.reportAdImpression();
                            }

                            @Override
                            public void onAdClicked() {
                                adCallback.reportAdClicked();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                adCallback.onAdClosed();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                adCallback.onAdFailedToShow(adError);
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Load errors go to mediation unchanged, so mediation sees AdMob's own
                        // code and message.
                        callback.onFailure(loadAdError);
                    }
                });
    }

    /** Wraps a loaded AdMob interstitial so it can be shown through mediation. */
    public static class AdmobMediationInterstitialAdCustom implements MediationInterstitialAd {
        /**
         * Held from load until showAd; the wrapper adds no state of its own.
         */
        private final InterstitialAd interstitialAd;

        public AdmobMediationInterstitialAdCustom(InterstitialAd interstitialAd) {
            this.interstitialAd = interstitialAd;
        }

        @Override
        public void showAd(@NonNull Context context) {
            // The cast requires the Context that mediation passes to be an Activity; any other
            // Context throws ClassCastException here.
            interstitialAd.show((Activity) context);
        }
    }
}
