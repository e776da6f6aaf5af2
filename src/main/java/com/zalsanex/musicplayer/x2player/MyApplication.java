/*
 * Application start-up: runs the startup initializer, starts Crashlytics through Fabric,
 * initializes Mobile Ads, then reads the private preferences and applies the stored theme unless
 * it is the -1 default, which means none is saved.
 */
package com.zalsanex.musicplayer.x2player;

import library.startup.StartupInitializer;

import android.app.Application;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;

import io.fabric.sdk.android.Fabric;

public class MyApplication extends Application {

    SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        StartupInitializer.init(this);
        Fabric.with(this, new Crashlytics());
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        prefs = getSharedPreferences("my-default-pref", MODE_PRIVATE);
        int mTheme = prefs.getInt("theme", -1);
        if(mTheme!=-1) setTheme(mTheme);
    }
}
