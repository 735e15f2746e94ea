/*
 * Sizes a SurfaceView to the video aspect ratio held in CallActivity's static videoWidth and
 * videoHeight. It grows one side past the offered space rather than letting the picture distort.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

public class SurfaceViewCustom extends SurfaceView {

    public SurfaceViewCustom(Context context) {
        super(context);
    }

    public SurfaceViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
        int height = View.getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
        double aspect = (double) CallActivity.videoHeight / CallActivity.videoWidth;


        double viewAspect = (double) height / width;

        // Stretch one side so that the view keeps the video's aspect ratio
        if (widthMeasureSpec != 0 && heightMeasureSpec != 0) {
            if (aspect > viewAspect) {
                height = (int) (width * aspect);
            } else if (aspect < viewAspect) {
                width = (int) (height / aspect);
            }
        }

        setMeasuredDimension(width, height);
    }
}
