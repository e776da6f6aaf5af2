/*
 * Stand-in for RadarScanView (com.guo.duoduo), which no registry reachable here serves: a radar
 * whose sweep turns while the view is visible.
 */
package com.guo.duoduo.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RadarScanView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int degrees;

    public RadarScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.parseColor("#4CAF50"));
        sweepPaint.setColor(Color.parseColor("#804CAF50"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        for (int i = 1; i <= 3; i++) {
            canvas.drawCircle(cx, cy, r * i / 3, ringPaint);
        }
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, degrees, 45, true, sweepPaint);
        if (getVisibility() == VISIBLE) {
            degrees = (degrees + 3) % 360;
            postInvalidateDelayed(16);
        }
    }
}
