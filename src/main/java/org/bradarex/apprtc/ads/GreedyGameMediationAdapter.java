/*
 * Connects the GreedyGame SDK to the Google Mobile Ads mediation Adapter contract for
 * interstitials. initialize takes the app ID from the first mediation configuration and starts
 * GreedyGameAds, relaying its success or failure to mediation. loadInterstitialAd creates a
 * GGInterstitialAd for the configured unit and attaches a GGInterstitialEvents listener. On load,
 * that listener hands mediation a GGMediationInterstitialAd and keeps the returned callback for
 * later show events. The listener is the state shared between load and show: open, close and
 * show-failure events that arrive before onAdLoaded find no adCallback and are dropped.
 */
package org.bradarex.apprtc.ads;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.greedygame.core.AppConfig;
import com.greedygame.core.GreedyGameAds;
import com.greedygame.core.interfaces.GreedyGameAdsEventsListener;
import com.greedygame.core.interstitial.general.GGInterstitialAd;
import com.greedygame.core.interstitial.general.GGInterstitialEventsListener;
import com.greedygame.core.models.general.AdErrors;
import com.greedygame.core.models.general.InitErrors;

import java.util.List;

public class GreedyGameMediationAdapter extends Adapter {
    @Override
    public void initialize(@NonNull Context appContext, @NonNull InitializationCompleteCallback callback,
                           @NonNull List<MediationConfiguration> mediationConfigurations) {
        // Only the first configuration is examined; an empty list, or a first entry without server
        // parameters, fails initialization before any SDK call.
        if ((mediationConfigurations == null || mediationConfigurations.isEmpty() || mediationConfigurations.get(0).getServerParameters() == null) && callback != null) {
            callback.onInitializationFailed("missing mediation configuration");
            return;
        }

        // The app ID comes from the "app_id" key; other configurations in the list are ignored,
        // even if they carry different IDs.
        String appId = mediationConfigurations.get(0).getServerParameters().getString("app_id");
        if (appId == null && callback != null) {
            callback.onInitializationFailed("missing mediation configuration");
        } else {
            // The SDK's init events are forwarded to the callback.
            AppConfig config = new AppConfig.Builder(appContext).withAppId(appId).build();
            GreedyGameAds.initWith(config, new GreedyGameAdsEventsListener() {
                @Override
                public void onInitSuccess() {
                    callback.onInitializationSucceeded();
                }

                @Override
                public void onInitFailed(@NonNull InitErrors cause) {
                    // The SDK's failure cause is passed on in its string form.
                    callback.onInitializationFailed(cause.toString());
                }

                // Destruction of the SDK is not reported to mediation.
                @Override
                public void onDestroyed() {
                }
            });
        }
    }

    @Override
    public void loadInterstitialAd(@NonNull MediationInterstitialAdConfiguration mediationAdConfiguration,
                                   @NonNull MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
        // A missing configuration and a missing ad_unit_id both produce the same code 1 and
        // message, so mediation cannot tell them apart.
        if (mediationAdConfiguration != null && mediationAdConfiguration.getServerParameters() != null) {
            String unit = mediationAdConfiguration.getServerParameters().getString("ad_unit_id");
            if (unit == null) {
                mediationAdLoadCallback.onFailure(new AdError(1, "missing GreedyGame config", "com.greedygame"));
            } else {
                GGInterstitialAd ad = new GGInterstitialAd(mediationAdConfiguration.getContext(), unit);
                // The listener is attached before loadAd is called, so it is in place when the SDK
                // reports the load result; it keeps the ad so it can wrap it on success.
                ad.setListener(new GreedyGameMediationAdapter.GGInterstitialEvents(ad, mediationAdLoadCallback));
                ad.loadAd();
            }
        } else {
            mediationAdLoadCallback.onFailure(new AdError(1, "missing GreedyGame config", "com.greedygame"));
        }
    }

    @NonNull
    @Override
    public VersionInfo getSDKVersionInfo() {
        // Both version methods report the same fixed triple.
        return new VersionInfo(0, 0, 94);
    }

    @NonNull
    @Override
    public VersionInfo getVersionInfo() {
        return new VersionInfo(0, 0, 94);
    }

    /**
     * Translates GreedyGame interstitial events into mediation calls; one instance follows one ad
     * from load through close.
     */
    public static class GGInterstitialEvents implements GGInterstitialEventsListener {
        private final GGInterstitialAd ad;
        private final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> loadCallback;
        /**
         * Null until onAdLoaded stores the callback that mediation returns; the close, open and
         * show-failure handlers check it and do nothing while it is null.
         */
        private MediationInterstitialAdCallback adCallback;

        public GGInterstitialEvents(GGInterstitialAd ad, MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> loadCallback) {
            this.ad = ad;
            this.loadCallback = loadCallback;
        }

        public void onAdClosed() {
            if (this.adCallback != null) {
                this.adCallback.onAdClosed();
            }

        }

        public void onAdLoadFailed(AdErrors errors) {
            if (this.loadCallback != null) {
                // The error enum's name becomes the message, with the same code 1 and domain used
                // elsewhere in this adapter.
                this.loadCallback.onFailure(new AdError(1, errors.name(), "com.greedygame"));
            }

        }

        public void onAdLoaded() {
            if (this.loadCallback != null) {
                // The callback returned by onSuccess is the target for all later events of this
                // ad.
                this.adCallback = this.loadCallback.onSuccess(new GreedyGameMediationAdapter.GGMediationInterstitialAd(this.ad));
            }

        }

        public void onAdOpened() {
            if (this.adCallback != null) {
                this.adCallback.onAdOpened();
            }

        }

        public void onAdShowFailed() {
            if (this.adCallback != null) {
                // This event carries no cause, so a fixed message is sent.
                this.adCallback.onAdFailedToShow(new AdError(1, "failed to show GreedyGame ad", "com.greedygame"));
            }

        }
    }

    public static class GGMediationInterstitialAd implements MediationInterstitialAd {
        private final GGInterstitialAd ad;

        public GGMediationInterstitialAd(GGInterstitialAd ad) {
            this.ad = ad;
        }

        @Override
        public void showAd(@NonNull Context context) {
            // The Context argument is not used; the GreedyGame ad shows itself.
            this.ad.show();
        }
    }
}
