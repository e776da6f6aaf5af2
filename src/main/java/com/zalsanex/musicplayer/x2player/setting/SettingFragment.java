/*
 * Drives the settings preference screen by reacting to taps on the floating-view, headset and
 * theme entries. Switch values live in the default shared preferences, while the chosen theme is
 * written to the "my-default-pref" file that the activities read at startup. On Android M and
 * later, turning on the floating view first needs overlay permission. That is asked through a
 * dialog that sends the user to system settings, and the flow completes in onActivityResult with
 * request code 100. Picking a theme opens a three-column grid dialog fed by the themes list;
 * confirming a tile saves its style and color ids, dismisses the grid and finishes the activity.
 */
package com.zalsanex.musicplayer.x2player.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.BasePlayerActivity;

import java.util.ArrayList;

import jp.shts.android.library.TriangleLabelView;

public class SettingFragment extends PreferenceFragment {

    /**
     * These keys must match those in R.xml.preferences; findPreference returns null for a key it
     * cannot find.
     */
    private final String themeKey = "theme";
    private final String headsetControlKey = "allow_headset_control";
    private final String playHeadsetKey = "play_headset";
    /**
     * The default store holds the switch values; appPrefs is the theme file that SettingActivity
     * also reads.
     */
    private SharedPreferences defaultPrefs;
    private SharedPreferences appPrefs;
    private SwitchPreference floatingViewPref;
    private SwitchPreference headsetControlPref;
    private SwitchPreference playHeadsetPref;
    private Preference themePref;
    /**
     * Filled by showThemeDialog and read by ThemeAdapter for both the item count and binding.
     */
    private ArrayList<ThemeItem> themes = new ArrayList<>();
    /**
     * The latest grid dialog, kept so the adapter's confirm handler can dismiss it.
     */
    private Dialog themeDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appPrefs = getActivity().getSharedPreferences("my-default-pref", Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        addPreferencesFromResource(R.xml.preferences);


        // The casts assume these keys are SwitchPreference entries in the XML; any other type
        // fails here with ClassCastException.
        floatingViewPref = (SwitchPreference) this.findPreference("floating_view");
        headsetControlPref = (SwitchPreference) this.findPreference(headsetControlKey);
        playHeadsetPref = (SwitchPreference) this.findPreference(playHeadsetKey);
        themePref = this.findPreference(themeKey);

    }


    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference.getKey().equals("floating_view")) {
            // Returns early with the permission result, so super is not called for this key; the
            // other keys fall through to super.
            return onFloatingViewPreference();
        } else if (preference.getKey().equals(headsetControlKey)) {
            logHeadsetControl();
        } else if (preference.getKey().equals(playHeadsetKey)) {
            onPlayHeadsetPreference();
        } else if (preference.getKey().equals(themeKey)) {
            showThemeDialog();
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void showThemeDialog() {
        // A new dialog is built on every tap, and themeDialog always points at the newest one.
        Dialog dialog = new Dialog(getActivity());
        themeDialog = dialog;
        dialog.setTitle("Themes");
        dialog.setContentView(R.layout.theme_dialog);
        RecyclerView rv = (RecyclerView) dialog.findViewById(R.id.list);
        // With three columns, the four themes fill one row of three and a second row of one.
        rv.setLayoutManager(new GridLayoutManager(getActivity(), 3));


        // Cleared first because the list is a field: refilling it without clearing would double it
        // to eight tiles on the second opening.
        themes.clear();
        // Each entry holds a name, the normal, fullscreen and dialog style ids, then the primary
        // and dark primary color ids.
        themes.add(new ThemeItem("Theme1", R.style.Theme1, R.style.Theme1_FullScreen, R.style.Theme1_Dialog, R.color.colorPrimary1, R.color.colorPrimaryDark1));
        themes.add(new ThemeItem("Theme2", R.style.Theme2, R.style.Theme2_FullScreen, R.style.Theme2_Dialog, R.color.colorPrimary2, R.color.colorPrimaryDark2));
        themes.add(new ThemeItem("Theme3", R.style.Theme3, R.style.Theme3_FullScreen, R.style.Theme3_Dialog, R.color.colorPrimary3, R.color.colorPrimaryDark3));
        themes.add(new ThemeItem("Theme4", R.style.Theme4, R.style.Theme4_FullScreen, R.style.Theme4_Dialog, R.color.colorPrimary4, R.color.colorPrimaryDark4));

        ThemeAdapter adapter = new ThemeAdapter();
        rv.setAdapter(adapter);

        dialog.show();


    }

    private boolean onFloatingViewPreference() {
        // Overlay permission is a runtime grant only from API 23 (M); below that, the setting
        // applies straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getActivity())) {
                // OK opens the system overlay settings for this package; Cancel or dismissing the
                // dialog unchecks the switch, so it is not left on without the grant.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.permission_required)
                        .setMessage(R.string.please_allow_permission)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getActivity().getPackageName()));
                                // Started from the fragment, so the result returns to this
                                // fragment's onActivityResult, which checks for 100.
                                startActivityForResult(intent, 100);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                floatingViewPref.setChecked(false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                floatingViewPref.setChecked(false);
                            }
                        })
                        .show();
                return false;
            } else {
                applyFloatingViewSetting();
                return true;
            }
        } else {
            applyFloatingViewSetting();
            return true;
        }

    }

    /**
     * Reads the stored switch value and forwards it to the running service; nothing happens when
     * BasePlayerActivity.musicService is null. Errors from the service are logged and swallowed,
     * so a failure leaves the preference stored but not applied.
     */
    private void applyFloatingViewSetting() {
        boolean isTurnedOn = defaultPrefs.getBoolean("floating_view", false);
        if (BasePlayerActivity.musicService != null) {

            try {
                BasePlayerActivity.musicService.showChatHead(isTurnedOn);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MyPreferenceFragment", "manageFloatingWindowNow: ", new Throwable(e.getMessage()));
            }
        }
    }

    private void logHeadsetControl() {
        // Only logs the stored headset-control value; nothing else is done for this key.
        Log.d("MyPreferenceFragment", "managePref2Click: " + defaultPrefs.getBoolean("allow_headset_control", false));
    }

    private void onPlayHeadsetPreference() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checks the permission directly rather than relying on resultCode: if granted, the switch
        // state is applied; if not, the switch is unchecked.
        if (requestCode == 100) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getActivity())) {
                    applyFloatingViewSetting();
                } else {
                    floatingViewPref.setChecked(false);
                }
            }
        }
    }

    /**
     * Holds resource ids, not resolved values: three style ids and two color ids per theme.
     */
    class ThemeItem {
        String name;
        int themeStyle;
        int fullscreenStyle;
        int dialogStyle;
        int primaryColor;
        int primaryDarkColor;


        public ThemeItem(String name, int themeStyle, int fullscreenStyle, int dialogStyle, int primaryColor, int primaryDarkColor) {
            this.name = name;
            this.themeStyle = themeStyle;
            this.fullscreenStyle = fullscreenStyle;
            this.dialogStyle = dialogStyle;
            this.primaryColor = primaryColor;
            this.primaryDarkColor = primaryDarkColor;
        }
    }

    /**
     * A raw adapter over the outer themes list; the cast in onBindViewHolder holds because
     * createHolder is the only source of holders.
     */
    private class ThemeAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ThemeViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public ThemeViewHolder createHolder(ViewGroup parent, int viewType) {
            View parentView = LayoutInflater.from(parent.getContext()).inflate(R.layout
                    .theme_list_item, parent, false);
            return new ThemeViewHolder(parentView);

        }

        public void bindHolder(ThemeViewHolder holder, final int position) {
            // Resolves the color resource ids to ARGB: the swatch takes the primary color and the
            // corner label the dark primary.
            holder.themeImage.setBackgroundColor(getResources().getColor(themes.get(position).primaryColor));
            holder.label.setTriangleBackgroundColor(getResources().getColor(themes.get(position).primaryDarkColor));

            // position is captured as final; the list only changes in showThemeDialog, which
            // builds a new grid, so the index stays valid.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.change_theme)
                            .setMessage(R.string.do_u_want_to_change_theme)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Five ids are saved; theme_color stores the dark primary
                                    // color and theme_colorp the primary. apply writes
                                    // asynchronously, but later reads of the same file see the new
                                    // values at once.
                                    getActivity().setTheme(themes.get(position).themeStyle);
                                    appPrefs.edit().putInt(themeKey, themes.get(position).themeStyle)
                                            .putInt("theme_fullscreen", themes.get(position).fullscreenStyle)
                                            .putInt("theme_dialog", themes.get(position).dialogStyle)
                                            .putInt("theme_color", themes.get(position).primaryDarkColor)

                                            .putInt("theme_colorp", themes.get(position).primaryColor)
                                            .apply();
                                    // RESULT_OK tells an activity that started the settings screen
                                    // for a result that the theme changed.
                                    getActivity().setResult(Activity.RESULT_OK);
                                    // The grid goes first, or it outlives the finishing screen.
                                    themeDialog.dismiss();
                                    getActivity().finish();

                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();

                }
            });


        }

        @Override
        public int getItemCount() {
            return themes.size();
        }

        /**
         * Looks up the three views once per inflated item, so binding does no further searches.
         */
        class ThemeViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ImageView themeImage;
            TriangleLabelView label;

            public ThemeViewHolder(View v) {
                super(v);
                cardView = (CardView) v.findViewById(R.id.card_view);
                themeImage = (ImageView) v.findViewById(R.id.img_theme);
                label = (TriangleLabelView) v.findViewById(R.id.label);

            }
        }
    }

}
