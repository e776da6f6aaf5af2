/*
 * Measures as a normal ImageView, then forces a square whose side is the measured width.
 */
package com.zalsanex.musicplayer.x2player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The ImageView's own measurement runs first so its width is known; the height it chose is
        // then replaced, so a 400×250 result becomes 400×400.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Set a square layout.
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }

}
