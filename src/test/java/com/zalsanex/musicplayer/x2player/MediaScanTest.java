/*
 * Checks the scan screen's three filters. Ticking the boxes stores them, a scan counts the
 * matching songs in the radar words, and Apply removes those songs from the main library. button
 * searches a view tree depth first for a Button whose text equals the label and returns null when
 * none matches.
 */
package com.zalsanex.musicplayer.x2player;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.guo.duoduo.randomtextview.RandomTextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaScanTest extends AppTestBase {

    private static Button button(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) {
            return (Button) root;
        }
        // The instanceof test in the loop condition ends the loop at once for leaf views.
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            Button found = button(((android.view.ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void filtersAreStoredCountedOnTheRadarAndAppliedToTheLibrary() {
        addLibrary();
        // Each extra song hits one filter: Beep is 30 seconds long, Ring sits in a Ringtones
        // folder and the second Alpha is a duplicate. This takes the library from 3 songs to 6.
        addSong("Beep", "Ann", "First", "/sdcard/Music/beep.mp3", 30000, null);
        addSong("Ring", "Ann", "First", "/sdcard/Ringtones/ring.mp3", 90000, null);
        addSong("Alpha", "Ann", "First", "/sdcard/Music/copy/alpha.mp3", 200000, null);
        MainActivity main = start(MainActivity.class);
        assertEquals(6, main.songs.size());
        shadowOf(main).clickMenuItem(R.id.menu_scan);
        MediaScanActivity scan = startNext(MediaScanActivity.class);
        ((CheckBox) scan.findViewById(R.id.chk1)).setChecked(true);
        ((CheckBox) scan.findViewById(R.id.chk2)).setChecked(true);
        ((CheckBox) scan.findViewById(R.id.chk3)).setChecked(true);
        // Only the duplicate flag is checked in the my-default-pref file.
        assertTrue(scan.getSharedPreferences("my-default-pref", 0).getBoolean("duplicate", false));

        View root = scan.getWindow().getDecorView();
        button(root, app.getString(R.string.start_scan)).performClick();
        assertTrue(scan.findViewById(R.id.radar_view).isShown());
        // The radar words are read only after later moves time past the scan.
        later(2100);
        RandomTextView words = (RandomTextView) scan.findViewById(R.id.random_textview);
        assertTrue(texts(words).containsAll(java.util.Arrays.asList("1 less than 60sec", "1 ringtones", "1 duplicate")));

        button(root, "Apply").performClick();
        returnTo(main);
        List<String> titles = new ArrayList<>();
        for (com.zalsanex.musicplayer.x2player.model.Song song : main.songs) {
            titles.add(song.getTitle());
        }
        // After Apply, all three filtered songs are gone and the original three remain in title
        // order.
        assertEquals(java.util.Arrays.asList("Alpha", "Bravo", "Charlie"), titles);
    }
}
