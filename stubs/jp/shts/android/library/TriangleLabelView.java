/*
 * Stand-in for TriangleLabelView (jp.shts.android.library), which no registry reachable here
 * serves: a corner triangle painted in its background colour.
 */
package jp.shts.android.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class TriangleLabelView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public TriangleLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTriangleBackgroundColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        // Only a bare top-right triangle; the library's view also draws label text and supports
        // other corners.
        path.moveTo(0, 0);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth(), getHeight());
        path.close();
        canvas.drawPath(path, paint);
    }
}
