// Stand-in for WebRTC's SurfaceViewRenderer (a renderer, not rebuilt): a video view that keeps how
// the video is to fit it; it draws no frames.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        requestLayout();
    }

    public RendererCommon.ScalingType getScalingType() {
        return scalingType;
    }
}
