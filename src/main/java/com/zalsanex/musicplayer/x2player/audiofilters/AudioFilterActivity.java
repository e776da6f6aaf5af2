/*
 * Hosts the two audio filter tabs, equalizer and bass/volume/balance/virtualizer, and saves the
 * current effect settings as named profiles in shared preferences. Each profile is one string
 * built from the live preference values, and profiles are joined by '#' under
 * saved_profile_settings, which otherwise holds no_settings. The fragments raise the changed flag
 * through setChanged. The save button offers to overwrite or create a profile only while that flag
 * is set and another activity started this one for a result. The back key prompts only when an
 * existing profile is also being edited. Each completed save returns RESULT_OK (through the parent
 * when nested) and closes the screen.
 */
package com.zalsanex.musicplayer.x2player.audiofilters;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalsanex.musicplayer.x2player.BasePlayerActivity;
import com.zalsanex.musicplayer.x2player.FragmentTabAdapter;
import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.ui.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class AudioFilterActivity extends BasePlayerActivity {

    private ViewPager viewPager;
    private FilterPagerAdapter pagerAdapter;
    private ProgressBar progressBar;
    /**
     * Raw profile list, assigned only in onCreate; the overwrite paths split this copy, while
     * saveNewSetting rereads the preference itself.
     */
    private String savedSettings;

    /**
     * Set by the fragments on any dial change; it gates both the save button and the save prompt
     * on back.
     */
    private boolean changed = false;

    /**
     * Lets BassBoostFragment drive the music stream volume with the same audio manager this
     * activity uses.
     */
    public AudioManager getAudioManager() {
        return audioManager;
    }


    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public void loadSongs(int tab) {
        Log.d("MangerActivity", "onReadWritePermissionResult: " + getClass().getName());
    }

    @Override
    public void loadFolders(int tab) {
    }

    @Override
    protected void onStart() {
        // Closes at once when read permission is missing; super.onStart still runs, as the
        // activity lifecycle requires.
        if (!hasReadPermission()) {
            supportFinishAfterTransition();
            Toast.makeText(this, R.string.please_allow_permissions, Toast.LENGTH_SHORT).show();
        }
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing equalizer closes the screen with a notice.
        if (equalizer == null) {
            Toast.makeText(this, R.string.device_does_not_suppoert, Toast.LENGTH_SHORT).show();
            supportFinishAfterTransition();
        }

        // -1 means no theme was stored, so the default one stays; setting it before setContentView
        // makes the layout inflate with it.
        int currentThemeRes = preferences.getInt("theme", -1);
        if (currentThemeRes != -1)
            setTheme(currentThemeRes);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_audio_filter);
        // no_settings is the sentinel for an empty profile list.
        savedSettings = preferences.getString("saved_profile_settings", "no_settings");
        viewPager = (ViewPager) findViewById(R.id.container);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        pagerAdapter = new FilterPagerAdapter(getSupportFragmentManager());
        progressBar.setVisibility(View.GONE);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setVisibility(View.VISIBLE);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // The flag extra picks the starting tab: 0, the default, is the equalizer and 1 is the
        // bass page.
        viewPager.setCurrentItem(getIntent().getIntExtra("flag", 0));
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is saved unless a fragment reported a change.
                if (!changed) {
                    Toast.makeText(AudioFilterActivity.this, R.string.no_change_detected, Toast.LENGTH_SHORT).show();
                } else {
                    // Saving is offered only when another activity started this one for a result,
                    // since each save path here ends by returning RESULT_OK to it.
                    if (getCallingActivity() != null) {
                        String currentSetting = getIntent().getStringExtra("setting");
                        // n/a means no profile is being edited, so the user picks an existing
                        // profile to overwrite or creates a new one; any other value is the full
                        // stored entry being edited.
                        if (currentSetting.equals("n/a")) {
                            final ArrayList<String> names = new ArrayList<>();
                            if (!savedSettings.equals("no_settings")) {
                                // Each entry starts with its name up to the first '@'; for example
                                // "Rock@isEqualizer_or_preset_applied1..." gives Rock. names keeps
                                // the entry order, so a list index equals an entries index.
                                String[] entries = savedSettings.split("#");
                                for (int i = 0; i < entries.length; i++) {
                                    names.add(entries[i].split("@")[0]);
                                }
                            }
                            DialogUtils.showListDialog(AudioFilterActivity.this, getString(R.string.save_as_cap), getString(R.string.there_is_no_saved_settings), names, new DialogUtils.ItemSelectedCallback() {
                                        @Override
                                        public void onItemSelected(int which) {
                                            String profile = names.get(which);
                                            // Splits the same string that built names, so which
                                            // addresses the chosen entry.
                                            String[] entries = savedSettings.split("#");
                                            // Each key is followed directly by its value with no
                                            // separator, and a missing key writes -1; a bass level
                                            // of 500 appears as "@current_bass_level500".
                                            String newSetting = profile + "@isEqualizer_or_preset_applied" + preferences.getInt("isEqualizer_or_preset_applied", -1) +
                                                    "@current_selected_preset" + preferences.getInt("current_selected_preset", -1) +
                                                    "@current_bass_level" + preferences.getInt("current_bass_level", -1) +
                                                    "@current_virtualiser_level" + preferences.getInt("current_virtualiser_level", -1) + "@current_level_level" +
                                                    preferences.getInt("current_level_level", -1) + "@current_r_balance_level" + preferences.getFloat("current_r_balance_level", -1);
                                            newSetting = newSetting + "@current_l_balance_level" + preferences.getFloat("current_l_balance_level", -1);
                                            // Adds one eq_band_<i> item per band the equalizer
                                            // reports, so the entry length depends on the device's
                                            // band count.
                                            for (int i = 0; i < equalizer.getNumberOfBands(); i++) {
                                                newSetting = newSetting + "@eq_band_" + i + preferences.getInt("eq_band_" + i, -1);
                                            }
                                            // Only the chosen entry is swapped, so another entry
                                            // holding the same text stays as it was.
                                            entries[which] = newSetting;
                                            String updated = TextUtils.join("#", entries);
                                            preferences.edit().putString("saved_profile_settings", updated).apply();
                                            Toast.makeText(AudioFilterActivity.this, "Settings saved successfully", Toast.LENGTH_SHORT).show();
                                            // Reports success to the caller, through the parent
                                            // when this activity is embedded, and then closes.
                                            if (getCallingActivity() != null) {
                                                if (getParent() == null) {
                                                    setResult(Activity.RESULT_OK);
                                                } else {
                                                    getParent().setResult(Activity.RESULT_OK);
                                                }
                                                supportFinishAfterTransition();
                                            }
                                        }
                                    }, new DialogUtils.CreateCallback() {
                                        @Override
                                        public void onCreate() {
                                            // The list's create option starts a fresh profile
                                            // instead of overwriting one.
                                            showCreateSettingDialog();
                                        }
                                    }
                            );
                        }
                        else
                            showSaveAsDialog("Cancel");
                    }
                }
            }
        });
    }

    /**
     * Called after a reset on the bass page; reapplies the default preset on the equalizer tab at
     * position 0 when that fragment exists.
     */
    public void refreshEqualizer() {
        if (viewPager.getAdapter() != null) {
            EqualizerFragment fragment = (EqualizerFragment) ((FragmentTabAdapter) (viewPager.getAdapter())).getFragment(0);
            if (fragment != null)
                fragment.applyDefaultPreset();
        }
    }

    /**
     * choice labels the first button: with Exit that button closes the screen, and with any other
     * label this callback does nothing.
     */
    private void showSaveAsDialog(final String choice) {
        DialogUtils.showThreeButtonDialog(AudioFilterActivity.this, "SAVE AS", "Please choose an option", choice, "Overwrite", "Create new", new DialogUtils.FirstButtonCallback() {
            @Override
            public void onFirstButton() {
                if (choice.equals("Exit")) {
                    supportFinishAfterTransition();
                }
            }
        }, new DialogUtils.SecondButtonCallback() {
            @Override
            public void onSecondButton() {
                // The setting extra is the full stored entry; its name before the first '@' is
                // kept, and its values are replaced by the current ones.
                String settingName = getIntent().getStringExtra("setting");
                saveSettings(settingName, savedSettings, settingName.split("@")[0], null);
            }
        }, new DialogUtils.ThirdButtonCallback() {
            @Override
            public void onThirdButton() {
                showCreateSettingDialog();
            }
        });
    }

    /**
     * currentSetting must match a stored entry exactly, or the saved profiles stay unchanged.
     */
    private void saveSettings(String currentSetting, String savedSettings, String profile, Dialog dialog) {
        String newSetting;
        newSetting = profile + "@isEqualizer_or_preset_applied" + preferences.getInt("isEqualizer_or_preset_applied", -1) +
                "@current_selected_preset" + preferences.getInt("current_selected_preset", -1) +
                "@current_bass_level" + preferences.getInt("current_bass_level", -1) +
                "@current_virtualiser_level" + preferences.getInt("current_virtualiser_level", -1) + "@current_level_level" +
                preferences.getInt("current_level_level", -1) + "@current_r_balance_level" + preferences.getFloat("current_r_balance_level", -1);
        newSetting = newSetting + "@current_l_balance_level" + preferences.getFloat("current_l_balance_level", -1);
        for (int i = 0; i < equalizer.getNumberOfBands(); i++) {
            newSetting = newSetting + "@eq_band_" + i + preferences.getInt("eq_band_" + i, -1);
        }
        // The whole entry is swapped, not text that also stands inside another entry.
        String[] entries = savedSettings.split("#");
        // indexOf compares with equals, so only an identical entry is replaced. With entries
        // ["Rock@...", "Jazz@..."] and currentSetting equal to the second, at is 1 and only that
        // slot changes.
        int at = Arrays.asList(entries).indexOf(currentSetting);
        if (at != -1)
            entries[at] = newSetting;
        // Rejoining with '#' restores the stored layout and keeps the entry order.
        String updated = TextUtils.join("#", entries);
        preferences.edit().putString("saved_profile_settings", updated).apply();
        Toast.makeText(AudioFilterActivity.this, "Settings saved successfully", Toast.LENGTH_SHORT).show();
        // Reports success to the caller, through the parent when embedded, and closes.
        if (getCallingActivity() != null) {
            if (getParent() == null) {
                setResult(Activity.RESULT_OK);
            } else {
                getParent().setResult(Activity.RESULT_OK);
            }
            supportFinishAfterTransition();
        }

    }

    /**
     * Prompts for a name. An empty name is refused with a toast; otherwise the profile is
     * appended, and when a caller waits for a result the screen closes with RESULT_OK.
     */
    public void showCreateSettingDialog() {
        DialogUtils.showEditTextDialog(AudioFilterActivity.this, getString(R.string.create_setting_cap), getString(R.string.enter_the_setting_name), new DialogUtils.TextEnteredCallback() {
            @Override
            public void onTextEntered(String title) {
                if (title.length() == 0)
                    Toast.makeText(AudioFilterActivity.this, "Please enter valid name", Toast.LENGTH_SHORT).show();
                else {
                    saveNewSetting(title);
                    if (getCallingActivity() != null) {
                        if (getParent() == null) {
                            setResult(Activity.RESULT_OK);
                        } else {
                            getParent().setResult(Activity.RESULT_OK);
                        }
                        supportFinishAfterTransition();
                    }
                }
            }
        }, null);
    }


    /**
     * Appends a profile built the same way as in the overwrite paths; a name that already exists
     * is added as a separate entry.
     */
    private void saveNewSetting(String title) {
        // A profile is stored as its name followed by "@key value" pairs; profiles are joined by '#'.
        String newSetting = title + "@isEqualizer_or_preset_applied" + preferences.getInt("isEqualizer_or_preset_applied", -1) +
                "@current_selected_preset" + preferences.getInt("current_selected_preset", -1) +
                "@current_bass_level" + preferences.getInt("current_bass_level", -1) +
                "@current_virtualiser_level" + preferences.getInt("current_virtualiser_level", -1) + "@current_level_level" +
                preferences.getInt("current_level_level", -1) + "@current_r_balance_level" + preferences.getFloat("current_r_balance_level", -1);
        newSetting = newSetting + "@current_l_balance_level" + preferences.getFloat("current_l_balance_level", -1);
        for (int i = 0; i < equalizer.getNumberOfBands(); i++) {
            newSetting = newSetting + "@eq_band_" + i + preferences.getInt("eq_band_" + i, -1);
        }
        SharedPreferences.Editor editor = preferences.edit();
        String allSettings = preferences.getString("saved_profile_settings", "no_settings");
        // The sentinel is replaced outright, so an empty list becomes "A@...", and a later save
        // gives "A@...#B@...".
        if (allSettings.equals("no_settings")) {
            editor.putString("saved_profile_settings", newSetting).apply();
        } else {
            editor.putString("saved_profile_settings", allSettings + "#" + newSetting).apply();
        }
        Toast.makeText(AudioFilterActivity.this, "Settings saved successfully", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_audio_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Two fixed pages: position 0 yields the equalizer, and every other position yields the bass
     * page.
     */
    public class FilterPagerAdapter extends FragmentTabAdapter {

        public FilterPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new EqualizerFragment();
                default:
                    return new BassBoostFragment();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Titles exist only for positions 0 and 1; any other position gets null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.equalizer);
                case 1:
                    return getString(R.string.bass_booster);
            }
            return null;
        }
    }

    /**
     * Both volume keys are consumed on key down and key up alike, so the system does not also
     * change the volume. On key down the music stream moves one step, and the bass page's volume
     * arc is redrawn from the new level.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    Log.d("BassBoostAct", "KEYCODE_VOLUME_UP");
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                    ((BassBoostFragment) (pagerAdapter.getFragment(1))).refreshVolumeArc();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    Log.d("BassBoostAct", "KEYCODE_VOLUME_DOWN");
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                    ((BassBoostFragment) (pagerAdapter.getFragment(1))).refreshVolumeArc();

                }
                return true;

            default:
                return super.dispatchKeyEvent(event);
        }

    }

    /**
     * The fade is set after super.finish, so it applies to this closing transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // On back, an edited existing profile with unsaved changes opens the save prompt with an
        // Exit button; otherwise normal back handling runs.
        String currentSetting = getIntent().getStringExtra("setting");
        if (currentSetting != null && !currentSetting.equals("n/a") & getCallingActivity() != null && changed)
            showSaveAsDialog("Exit");
        else
            super.onBackPressed();
    }


}
