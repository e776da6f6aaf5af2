/*
 * Drives the floating player overlay while a song is already playing. The setting is switched by
 * clicking its row in the settings list. Overlay windows are found by taking the views held by
 * Robolectric's window manager shadow and keeping those of type TYPE_SYSTEM_ALERT. One test
 * expands the head into a player window, skips a song, picks from the queue, collapses the window
 * and drags the head to the bottom edge; the other switches the setting off after a notification
 * action. Both grant overlay permission through ShadowSettings before clicking the setting.
 */
package com.zalsanex.musicplayer.x2player;

import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.zalsanex.musicplayer.x2player.setting.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadow.api.Shadow.extract;

public class FloatingPlayerTest extends AppTestBase {

    @Before
    public void playing() {
        playFirstSong();
    }

    /** Taps a preference's row in the settings list, as the user does. */
    static void clickPreference(PreferenceFragment fragment, String key) {
        // The list is laid out first so that getChildAt(i) returns a row view. The loop uses the
        // child index and the adapter position as the same number, which holds only while every
        // row is laid out.
        ListView list = layout((ListView) fragment.getView().findViewById(android.R.id.list));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // An absent key fails the test, so the click can never silently do nothing.
        throw new AssertionError("no preference " + key);
    }

    private List<View> windows() {
        WindowManager manager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) extract(manager)).getViews()) {
            // Only system alert windows count, so an empty result means neither the head nor the
            // expanded player is showing.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /**
     * Returns the first overlay whose view tree contains the id, or null; this tells the expanded
     * player apart from the head.
     */
    private View window(int id) {
        for (View view : windows()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void settingShowsTheHeadWhoseWindowPlaysAndTrashClosesIt() {
        ShadowSettings.setCanDrawOverlays(true);
        SettingActivity settings = start(SettingActivity.class);
        clickPreference((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container), "floating_view");
        assertEquals(1, windows().size());
        View head = windows().get(0);

        head.performClick();
        View expanded = window(R.id.status_bar_track_name);
        assertNotNull(expanded);
        assertTrue(texts(expanded).contains("Alpha"));
        expanded.findViewById(R.id.status_bar_next).performClick();
        later(2000);
        assertTrue(texts(expanded).contains("Bravo"));
        expanded.findViewById(R.id.img_show_list).performClick();
        ListView queue = (ListView) expanded.findViewById(R.id.list_view);
        layout(queue);
        // Row 2 is the third song in the queue, which is why Charlie is expected below.
        queue.performItemClick(queue.getChildAt(2), 2, 0);
        idle();
        assertEquals("Charlie", PlayerState.playlistQueue.get(PlayerState.currentPosition).getTitle());

        expanded.findViewById(R.id.collapse).performClick();
        assertEquals(1, windows().size());
        int height = app.getResources().getDisplayMetrics().heightPixels;
        int width = app.getResources().getDisplayMetrics().widthPixels;
        // The drag starts near the top left and ends centred, 20 pixels above the bottom edge.
        // Dropping the head there must remove every overlay and store false under floating_view;
        // the getBoolean default of true makes a missing value fail the check.
        touch(head, MotionEvent.ACTION_DOWN, 10, 10);
        touch(head, MotionEvent.ACTION_MOVE, width / 2f, height - 20);
        touch(head, MotionEvent.ACTION_UP, width / 2f, height - 20);
        assertTrue(windows().isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("floating_view", true));
    }

    @Test
    public void switchingOffRemovesTheHeadAfterANotificationButton() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        SettingActivity settings = start(SettingActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        clickPreference(fragment, "floating_view");
        assertEquals(1, windows().size());
        // The third action of the service's last foreground notification is sent as a
        // PendingIntent. Services are then restarted and time is moved on before the second click,
        // so switching the setting off must still find and remove the head.
        shadowOf(BasePlayerActivity.musicService).getLastForegroundNotification().actions[2].actionIntent.send();
        idle();
        startServices();
        later(2000);
        clickPreference(fragment, "floating_view");
        assertTrue(windows().isEmpty());
    }
}
