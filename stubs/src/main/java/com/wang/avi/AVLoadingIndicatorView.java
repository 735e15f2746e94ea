// Stand-in for AVLoadingIndicatorView (com.wang.avi, not served): a loading indicator, a ring of
// dots that turns while shown.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    private static final int DOTS = 8;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int step;

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colour is fixed here; the library takes its indicator style and colour from layout
        // attributes.
        paint.setColor(0xFFFF6F00);
    }

    public void show() {
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < DOTS; i++) {
            double a = 2 * Math.PI * i / DOTS;
            paint.setAlpha(255 * ((i + step) % DOTS + 1) / DOTS);
            canvas.drawCircle(getWidth() / 2f + (float) (0.75 * r * Math.cos(a)),
                    getHeight() / 2f + (float) (0.75 * r * Math.sin(a)), r / 6, paint);
        }
        if (getVisibility() == VISIBLE) {
            step++;
            postInvalidateDelayed(100);
        }
    }
}
