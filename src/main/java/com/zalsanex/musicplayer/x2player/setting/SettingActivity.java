/*
 * Hosts the settings screen: it applies the saved theme, installs the toolbar as the action bar,
 * and places a SettingFragment in the container view.
 */
package com.zalsanex.musicplayer.x2player.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.zalsanex.musicplayer.x2player.R;

public class SettingActivity extends AppCompatActivity {
    private final String fragmentTag = SettingFragment.class.getName();
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is the same preferences file the theme picker writes to. A value of -1 means no
        // theme has been chosen, so the manifest theme stays. setTheme must come before
        // setContentView to affect the inflated layout.
        prefs = getSharedPreferences("my-default-pref", MODE_PRIVATE);

        int theme = prefs.getInt("theme", -1);
        if (theme != -1) {
            setTheme(theme);
        }
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getFragmentManager().beginTransaction().replace(R.id.container, SettingFragment.instantiate(this, fragmentTag)).commit();

    }
}
