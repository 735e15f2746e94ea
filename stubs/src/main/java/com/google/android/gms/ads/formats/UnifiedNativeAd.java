// Stand-in for Google Mobile Ads' older UnifiedNativeAd: the shape of a loaded native ad (none loads here).
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd extends com.google.android.gms.ads.nativead.NativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract String getMediationAdapterClassName();

    public abstract com.google.android.gms.ads.VideoController getVideoController();
}
