/*
 * Checks two settings paths. The headset switches must be written to the default SharedPreferences
 * under the keys that ServiceTest and WidgetTest also set directly. A picked theme must be stored
 * as a style id in "my-default-pref" and then colour the toolbar of the main screen once the
 * settings result comes back, and of every screen started later. Both tests reach SettingActivity
 * through the main menu, and they find its PreferenceFragment in R.id.container.
 */
package com.zalsanex.musicplayer.x2player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.zalsanex.musicplayer.x2player.setting.SettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    /**
     * Assumes the toolbar background is a plain ColorDrawable, which makes the theme's primary
     * colour directly comparable.
     */
    private static int toolbarColour(android.app.Activity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    @Test
    public void switchesAreStoredWhereTheServiceReadsThem() {
        MainActivity main = start(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingActivity settings = startNext(SettingActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        FloatingPlayerTest.clickPreference(fragment, "allow_headset_control");
        FloatingPlayerTest.clickPreference(fragment, "play_headset");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("allow_headset_control", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("play_headset", false));
    }

    @Test
    public void pickedThemeIsStoredAndAppliedByEveryScreen() {
        addLibrary();
        // Built through a controller so that home.get() can be read again after the theme result
        // comes back.
        org.robolectric.android.controller.ActivityController<MainActivity> home = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        assertEquals(app.getColor(R.color.colorPrimary), toolbarColour(main));
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingActivity settings = startNext(SettingActivity.class);
        FloatingPlayerTest.clickPreference((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container), "theme");
        RecyclerView themes = layout((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.list));
        // Item 1 is the second theme in the picker, which the assertion below expects to be stored
        // as R.style.Theme2.
        themes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_view).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The theme is only stored after the confirmation dialog's positive button, and then the
        // settings screen finishes itself.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
        assertEquals(R.style.Theme2, main.getSharedPreferences("my-default-pref", 0).getInt("theme", -1));

        // The result is forwarded to main by hand with null data; main must react to the result
        // code alone by re-theming.
        shadowOf(main).receiveResult(new android.content.Intent(main, SettingActivity.class), shadowOf(settings).getResultCode(), null);
        idle();
        int themed = app.getColor(R.color.colorPrimary2);
        assertEquals(themed, toolbarColour(home.get()));
        // Screens started fresh after the change must read the stored theme themselves.
        assertEquals(themed, toolbarColour(start(SearchActivity.class)));
        assertEquals(themed, toolbarColour(start(SettingActivity.class)));
    }
}
