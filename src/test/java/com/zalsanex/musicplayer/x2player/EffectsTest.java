package com.zalsanex.musicplayer.x2player;

import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.SeekBar;

import com.triggertrap.seekarc.SeekArc;
import com.zalsanex.musicplayer.x2player.audiofilters.AudioFilterActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EffectsTest extends AppTestBase {
    private MusicActivity player;
    private SharedPreferences prefs;

    @Before
    public void playing() {
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_EQUALIZER.toString(),
                UUID.randomUUID().toString(), "Insert", "Equalizer", "host"));
        player = playFirstSong();
        prefs = player.getSharedPrefs();
    }

    private AudioFilterActivity openFilters(int button) {
        player.findViewById(button).performClick();
        AudioFilterActivity filters = startNext(AudioFilterActivity.class);
        shadowOf(filters).setCallingActivity(new android.content.ComponentName(player, MusicActivity.class));
        return filters;
    }

    /** Drags the arc to the value, as a finger on the ring does. */
    private static void drag(SeekArc arc, int value, int max) {
        double angle = Math.toRadians(360.0 * value / max);
        float x = (float) (arc.getWidth() / 2f + Math.sin(angle) * arc.getWidth() / 3f);
        float y = (float) (arc.getHeight() / 2f - Math.cos(angle) * arc.getHeight() / 3f);
        long now = android.os.SystemClock.uptimeMillis();
        arc.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        arc.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    private static SeekBar band(AudioFilterActivity filters, int index) {
        ViewGroup bands = (ViewGroup) filters.findViewById(R.id.ll_seek);
        return (SeekBar) ((ViewGroup) bands.getChildAt(index)).getChildAt(1);
    }

    @Test
    public void equalizerBandsPresetsAndReverb() {
        AudioFilterActivity filters = openFilters(R.id.img2);
        short min = filters.equalizer.getBandLevelRange()[0];
        band(filters, 1).setProgress(100);
        assertEquals(min + 100, filters.equalizer.getBandLevel((short) 1));
        assertEquals(min + 100, prefs.getInt("eq_band_1", 0));

        Button preset = (Button) filters.findViewById(R.id.spinner);
        preset.performClick();
        ListPopupWindow presets = ShadowListPopupWindow.getLatestListPopupWindow();
        presets.performItemClick(2);
        assertEquals(2, prefs.getInt("current_selected_preset", -1));
        assertEquals(2, prefs.getInt("isEqualizer_or_preset_applied", -1));
        assertEquals(filters.equalizer.getPresetName((short) 2), preset.getText().toString());

        Button reverb = (Button) filters.findViewById(R.id.spinner1);
        reverb.performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(3);
        assertEquals("Large Room", reverb.getText().toString());
    }

    @Test
    public void bassVirtualizerVolumeBalanceAndReset() {
        AudioFilterActivity filters = openFilters(R.id.img3);
        drag((SeekArc) filters.findViewById(R.id.seekArc1), 600, 1000);
        assertEquals(600, filters.bassBoost.getRoundedStrength(), 5);
        assertEquals(600, prefs.getInt("current_bass_level", -1), 5);
        drag((SeekArc) filters.findViewById(R.id.seekArc4), 400, 1000);
        assertEquals(400, prefs.getInt("current_virtualiser_level", -1), 5);
        assertEquals(prefs.getInt("current_virtualiser_level", -1), filters.virtualizer.getRoundedStrength());
        drag((SeekArc) filters.findViewById(R.id.seekArc3), 25, 100);
        assertTrue(prefs.getFloat("current_r_balance_level", -1) != prefs.getFloat("current_l_balance_level", -1));
        drag((SeekArc) filters.findViewById(R.id.seekArc2), 50, 100);
        assertTrue(prefs.getInt("current_level_level", -1) >= 0);

        filters.findViewById(R.id.btn_reset).performClick();
        assertEquals(-1, prefs.getInt("current_bass_level", -1));
        assertEquals(-1.0f, prefs.getFloat("current_r_balance_level", -1), 0);
    }

    @Test
    public void profilesSaveListApplyAndDelete() {
        saveProfile("Loud", 50);
        assertTrue(prefs.getString("saved_profile_settings", "").startsWith("Loud@"));
        AudioFilterActivity again = openFilters(R.id.img2);
        band(again, 0).setProgress(200);
        again.findViewById(R.id.fab).performClick();
        android.widget.ListView names = layout((android.widget.ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list));
        names.performItemClick(names.getChildAt(0), 0, 0);
        assertTrue(prefs.getString("saved_profile_settings", "").contains("@eq_band_0-1300@"));
        assertTrue(!prefs.getString("saved_profile_settings", "").contains("#"));

        player.findViewById(R.id.img4).performClick();
        SavedProfileActivity profiles = startNext(SavedProfileActivity.class);
        RecyclerView list = layout((RecyclerView) profiles.findViewById(R.id.recycler_view));
        assertTrue(texts(list).contains("Loud"));
        int saved = prefs.getInt("eq_band_0", 0);
        prefs.edit().putInt("eq_band_0", 0).commit();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_apply).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(saved, prefs.getInt("eq_band_0", 0));
        assertEquals("Loud", prefs.getString("name_setting", "none"));

        layout(list).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_button_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals("no_settings", prefs.getString("saved_profile_settings", "no_settings"));
    }

    private void saveProfile(String name, int level) {
        AudioFilterActivity filters = openFilters(R.id.img2);
        band(filters, 0).setProgress(level + 1);
        band(filters, 0).setProgress(level);
        filters.findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.create_playlist).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
    }

    @Test
    public void deletingTheLastProfileLeavesTheOthersWhole() {
        saveProfile("One", 100);
        saveProfile("Two", 200);
        player.findViewById(R.id.img4).performClick();
        SavedProfileActivity profiles = startNext(SavedProfileActivity.class);
        layout((RecyclerView) profiles.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_button_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        saveProfile("Three", 300);
        ArrayList<String> names = new ArrayList<>();
        for (String profile : prefs.getString("saved_profile_settings", "").split("#")) {
            names.add(profile.split("@")[0]);
        }
        assertEquals(java.util.Arrays.asList("One", "Three"), names);
    }

    @Test
    public void deletingOneOfTwoIdenticalProfilesKeepsTheOther() {
        saveProfile("Rock", 200);
        saveProfile("Rock", 200);
        saveProfile("Pop", 300);
        String[] saved = prefs.getString("saved_profile_settings", "").split("#");
        assertEquals(saved[0], saved[1]);
        player.findViewById(R.id.img4).performClick();
        SavedProfileActivity profiles = startNext(SavedProfileActivity.class);
        layout((RecyclerView) profiles.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_button_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(saved[1] + "#" + saved[2], prefs.getString("saved_profile_settings", ""));
    }

    @Test
    public void serviceAppliesStoredLevelsToANewPlayer() {
        prefs.edit().putInt("isEqualizer_or_preset_applied", 1).putInt("eq_band_2", 300).putInt("current_bass_level", 700).commit();
        BasePlayerActivity.musicService.onDestroy();
        BasePlayerActivity.musicService = null;
        service();
        assertEquals(300, BasePlayerActivity.musicService.equalizer.getBandLevel((short) 2));
        assertEquals(700, BasePlayerActivity.musicService.bassBoost.getRoundedStrength());
    }
}
