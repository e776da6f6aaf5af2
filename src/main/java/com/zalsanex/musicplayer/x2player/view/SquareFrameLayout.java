/*
 * Measures as a normal FrameLayout, then forces a square whose side is the measured height.
 */
package com.zalsanex.musicplayer.x2player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent pass runs first so the children are measured and the height is known; the
        // width it chose is then dropped, so a 300×200 result becomes 200×200.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Set a square layout.
        int height = getMeasuredHeight();
        setMeasuredDimension(height, height);
    }

}
