// Stand-in for Google Mobile Ads' older UnifiedNativeAdView.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;

public class UnifiedNativeAdView extends com.google.android.gms.ads.nativead.NativeAdView {
    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaView(MediaView view) {
        super.setMediaView(view);
    }

    public void setNativeAd(UnifiedNativeAd ad) {
        super.setNativeAd(ad);
    }
}
