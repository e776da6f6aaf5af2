/*
 * A focusable ImageView that leaves all marker movement to a single MarkerListener and only passes
 * events on to it. It reports focus gain, every redraw, touch drags as raw screen x positions, and
 * D-pad left, right and center presses. Holding a D-pad key raises a repeat counter, so each step
 * grows the longer the key is held. Releasing any key resets the counter. The listener is set
 * after construction; until then, the focus, draw and key callbacks are skipped.
 */
package com.zalsanex.musicplayer.x2player.ringdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * MarkerView is an ImageView that lets the user
 * assign new positions for the start and end markers
 * by dragging them.
 */
public class MarkerView extends ImageView {

    /**
     * Number of onKeyDown calls since the last onKeyUp; it sets the size of each key-driven move.
     */
    private int keyRepeatCount;
    private MarkerListener listener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        keyRepeatCount = 0;

        listener = null;
    }

    public void setListener(MarkerListener l) {
        listener = l;
    }

    /**
     * Only gaining focus is reported, not losing it, and the listener hears of it before the
     * superclass handles the change.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (gainFocus && (listener != null)) {
            listener.onMarkerFocus(this);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs on every redraw, after the image itself is drawn.
        if (listener != null) {
            listener.onMarkersDrawn();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                requestFocus();
                // getRawX is in screen coordinates rather than relative to this view, so the
                // reported x does not shift when the marker view itself is repositioned.
                listener.onMarkerTouchStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMarkerTouchMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onMarkerTouchEnd(this);
                break;
        }
        // Every action is consumed; a view that does not consume ACTION_DOWN gets no ACTION_MOVE
        // or ACTION_UP for that gesture.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Integer division happens before the square root. A count of 1 gives 0+1=1 and a step of
        // 1, a count of 6 gives 3+1=4 and a step of 2, and a count of 16 gives 8+1=9 and a step of
        // 3.
        keyRepeatCount++;
        // the step grows with the number of repeated key presses
        int delta = (int) Math.sqrt(keyRepeatCount / 2 + 1);
        if (listener != null) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    listener.onMarkerMoveLeft(this, delta);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    listener.onMarkerMoveRight(this, delta);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    listener.onMarkerSelect(this);
                    return true;
            }
        }

        // Other keys, and every key when no listener is set, fall through to default handling, but
        // they still raise the repeat count.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing any key, not just a D-pad key, sets the next step back to 1 and fires
        // onKeyRelease.
        keyRepeatCount = 0;

        if (listener != null) {
            listener.onKeyRelease();
        }
        return super.onKeyUp(keyCode, event);
    }

    /*
     * A MarkerListener handles the marker's focus-change, touch, key
     * and drawing events.
     */
    public interface MarkerListener {
        void onMarkerFocus(MarkerView marker);
        void onMarkerTouchStart(MarkerView marker, float x);
        void onMarkerTouchMove(MarkerView marker, float x);
        void onMarkerTouchEnd(MarkerView marker);
        /**
         * velocity is the step from onKeyDown and is always at least 1.
         */
        void onMarkerMoveLeft(MarkerView marker, int velocity);
        void onMarkerMoveRight(MarkerView marker, int velocity);
        void onMarkerSelect(MarkerView marker);
        void onMarkersDrawn();
        void onKeyRelease();
    }
}
