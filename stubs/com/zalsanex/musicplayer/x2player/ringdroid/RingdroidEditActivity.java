/*
 * Stand-in for the Ringdroid ringtone editor, third-party code that no registry serves and that
 * would outgrow its callers. It opens on the audio file of the launching intent and hosts the
 * app's MarkerView start and end markers, which follow a drag or the D-pad; it edits no audio.
 */
package com.zalsanex.musicplayer.x2player.ringdroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsanex.musicplayer.x2player.R;

public class RingdroidEditActivity extends Activity implements MarkerView.MarkerListener {
    MarkerView startMarker, endMarker;
    TextView info;
    private float touchStart;
    private int touchInitialX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView file = new TextView(this);
        file.setText(getIntent().getData() == null ? "" : getIntent().getData().getPath());
        info = new TextView(this);
        FrameLayout track = new FrameLayout(this);
        startMarker = addMarker(track, R.drawable.ic_play);
        endMarker = addMarker(track, R.drawable.ic_pause);
        endMarker.setTranslationX(200);
        root.addView(file);
        root.addView(track, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        root.addView(info);
        setContentView(root);
        onMarkersDrawn();
    }

    private MarkerView addMarker(FrameLayout track, int drawable) {
        MarkerView marker = new MarkerView(this, null);
        marker.setImageResource(drawable);
        marker.setListener(this);
        track.addView(marker, new FrameLayout.LayoutParams(48, 48));
        return marker;
    }

    private void move(MarkerView marker, float x) {
        marker.setTranslationX(Math.max(0, x));
        onMarkersDrawn();
    }

    @Override
    public void onMarkerFocus(MarkerView marker) {
    }

    @Override
    public void onMarkerTouchStart(MarkerView marker, float x) {
        touchStart = x;
        touchInitialX = (int) marker.getTranslationX();
    }

    @Override
    public void onMarkerTouchMove(MarkerView marker, float x) {
        move(marker, touchInitialX + x - touchStart);
    }

    @Override
    public void onMarkerTouchEnd(MarkerView marker) {
    }

    @Override
    public void onMarkerMoveLeft(MarkerView marker, int velocity) {
        move(marker, marker.getTranslationX() - velocity);
    }

    @Override
    public void onMarkerMoveRight(MarkerView marker, int velocity) {
        move(marker, marker.getTranslationX() + velocity);
    }

    @Override
    public void onMarkerSelect(MarkerView marker) {
    }

    @Override
    public void onKeyRelease() {
    }

    @Override
    public void onMarkersDrawn() {
        // Shows the markers' pixel offsets, where Ringdroid's editor shows the start and end as
        // times in seconds.
        info.setText("Start " + (int) startMarker.getTranslationX() + ", end " + (int) endMarker.getTranslationX());
    }
}
