/*
 * Opens the sleep timer from the main menu while a song plays. It turns the countdown on, sets the
 * arc to step 1 with a tap, and checks the shown time, a pause of the count and the stop of
 * playback. The displayed times show that step 1 gives a 60 s countdown: 30.5 s later it shows
 * 00:29.
 */
package com.zalsanex.musicplayer.x2player;

import android.widget.Switch;
import android.widget.TextView;

import com.triggertrap.seekarc.SeekArc;
import com.zalsanex.musicplayer.x2player.timer.SleepTimerActivity;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SleepTimerTest extends AppTestBase {

    @Test
    public void arcAndSwitchStartTheCountdownThatStopsPlayback() {
        playFirstSong();
        shadowOf(main).clickMenuItem(R.id.menu_sleep_timer);
        SleepTimerActivity timer = startNext(SleepTimerActivity.class);
        // With no time chosen yet, the label shows 20:00.
        assertEquals("20:00", ((TextView) timer.findViewById(R.id.progress)).getText().toString());

        ((Switch) timer.findViewById(R.id.cd_switch)).setChecked(true);
        SeekArc arc = (SeekArc) timer.findViewById(R.id.seekArc);
        // Turning the switch on is what enables the arc for touch.
        assertTrue(arc.isEnabled());
        long now = android.os.SystemClock.uptimeMillis();
        // A point at 3° clockwise from the top of the arc, a third of the view's size from its
        // centre, which the assertion below shows lands on step 1.
        float x = arc.getWidth() / 2f + arc.getWidth() / 3f * (float) Math.sin(Math.toRadians(3));
        float y = arc.getHeight() / 2f - arc.getHeight() / 3f * (float) Math.cos(Math.toRadians(3));
        arc.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        arc.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(1, arc.getProgress());

        later(30500);
        assertEquals("00:29", ((TextView) timer.findViewById(R.id.progress)).getText().toString());
        assertTrue(BasePlayerActivity.musicService.isPlaying());
        ((Switch) timer.findViewById(R.id.cd_switch)).setChecked(false);
        // The count is off for the next 5 s. After it is turned back on and 1 s passes, the label
        // shows 00:28 (29.5 − 1 = 28.5), not 00:59, so the countdown resumes from the time left
        // rather than restarting.
        idle();
        later(5000);
        ((Switch) timer.findViewById(R.id.cd_switch)).setChecked(true);
        later(1000);
        assertEquals("00:28", ((TextView) timer.findViewById(R.id.progress)).getText().toString());
        assertTrue(BasePlayerActivity.musicService.isPlaying());
        // 28.5 s remained, so 29 s more runs the count out and playback must be paused.
        later(29000);
        assertFalse(BasePlayerActivity.musicService.isPlaying());
    }
}
