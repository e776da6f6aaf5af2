/*
 * A SeekArc from the seekarc library that keeps the width from its normal measurement and uses it
 * as the height too, so the arc area is square.
 */
package com.zalsanex.musicplayer.x2player.view;

import android.content.Context;
import android.util.AttributeSet;

import com.triggertrap.seekarc.SeekArc;

public class SquareSeekArc extends SeekArc {

    public SquareSeekArc(Context context) {
        super(context);
    }

    public SquareSeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareSeekArc(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For example, a measured 320×480 arc becomes 320×320; the height the library picked is
        // ignored.
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }

}
