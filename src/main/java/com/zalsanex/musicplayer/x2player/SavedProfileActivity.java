/*
 * Lists saved audio-effect profiles kept in the single preference "saved_profile_settings".
 * Entries are split on '#', fields within an entry on '@', and the first field is the name; the
 * value "no_settings" means there are none. Apply asks for confirmation, copies one entry's values
 * into individual preferences and calls applyAudioEffects. A row tap applies the entry and then
 * opens AudioFilterActivity with the raw entry, while the button opens it with "n/a". Rows and
 * entries are matched by index, so the list order must follow the order in the stored string,
 * including on delete. An OK result re-reads the string and refreshes the grid.
 */
package com.zalsanex.musicplayer.x2player;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanex.musicplayer.x2player.audiofilters.AudioFilterActivity;
import com.zalsanex.musicplayer.x2player.listeners.ItemEventListener;
import com.zalsanex.musicplayer.x2player.ui.DialogUtils;

import java.util.ArrayList;

public class SavedProfileActivity extends BasePlayerActivity implements ItemEventListener {

    /**
     * Both launches of AudioFilterActivity use this code, so onActivityResult handles edits and
     * new profiles alike.
     */
    private final int profileRequestCode = 100;
    /**
     * This same list object is handed to ProfileAdapter. Refilling it here, or removing from it in
     * the adapter, changes what the grid shows.
     */
    private ArrayList<SavedProfile> savedProfiles = new ArrayList<SavedProfile>();
    /**
     * Holds the most recent split of the stored string. It is overwritten by onCreate,
     * onActivityResult, applyProfile and deleteProfile, and onItemClick reads it right after
     * applyProfile.
     */
    private String[] profiles;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;

    @Override
    protected void onStart() {
        // Finishing does not end onStart; super.onStart still runs.
        if(!hasReadPermission()) {
            supportFinishAfterTransition();
            Toast.makeText(this, R.string.please_allow_permissions, Toast.LENGTH_SHORT).show();
        }
        super.onStart();
    }

    @Override
    public void loadSongs(int tab) {
        Log.d("MangerActivity", "onReadWritePermissionResult: " + getClass().getName());
    }

    @Override
    public void loadFolders(int tab) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means no theme is stored. The theme must be set before setContentView.
        int res = preferences.getInt("theme", -1);
        if (res != -1) {
            setTheme(res);
        }

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_saved_profile);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_clear);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportFinishAfterTransition();
            }
        });

        this.emptyView = (LinearLayout) findViewById(R.id.empty_view);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // With "no_settings" no adapter is set and the visibility of both views is left as it is.
        String savedProfileSettings = preferences.getString("saved_profile_settings", "no_settings");

        if (!savedProfileSettings.equals("no_settings")) {
            profiles = savedProfileSettings.split("#");
            for (int i = 0; i < profiles.length; i++) {
                // Only the text before the first '@' becomes the name. For example,
                // "Rock@current_bass_level500#Pop@eq_band_0300" gives Rock and Pop.
                savedProfiles.add(new SavedProfile(profiles[i].split("@")[0]));
            }
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setAdapter(new ProfileAdapter(savedProfiles, this));
        }

        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "n/a" stands for a new profile; the result arrives in onActivityResult under
                // profileRequestCode.
                startActivityForResult(new Intent(SavedProfileActivity.this, AudioFilterActivity.class).putExtra("setting", "n/a"), profileRequestCode);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result, or a string that is still "no_settings", leaves the grid unchanged.
        if (requestCode == profileRequestCode && resultCode == Activity.RESULT_OK) {
            // Logic to refresh this list
            String savedProfileSettings = preferences.getString("saved_profile_settings", "no_settings");

            if (!savedProfileSettings.equals("no_settings")) {
                // Cleared before refilling so entries already shown are not listed twice.
                savedProfiles.clear();
                profiles = savedProfileSettings.split("#");
                for (int i = 0; i < profiles.length; i++) {
                    savedProfiles.add(new SavedProfile(profiles[i].split("@")[0]));
                }
                // The adapter is still null when onCreate found no profiles.
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(new ProfileAdapter(savedProfiles, this));
                } else
                    recyclerView.getAdapter().notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }


        }

    }

    @Override
    public void onApplyClick(final int position) {

        // After confirmation the profile is applied and the grid rebinds, so bindProfile recolors
        // the name that now matches name_setting. The catch lets the rebind run even if applying
        // fails.
        DialogUtils.showMessageDialog(this, getString(R.string.apply_setting_cap), getString(R.string.do_you_want_to_apply_settings), new DialogUtils.OkCallback() {
            @Override
            public void onOk() {
                try {
                    applyProfile(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }, null);


    }

    /**
     * Re-reads the stored string, takes the entry at position and copies each field into its own
     * preference. A field's value runs from the end of its key to the next '@'.
     */
    private void applyProfile(final int position) {
        String savedProfileSettings = preferences.getString("saved_profile_settings", "no_settings");

        if (!savedProfileSettings.equals("no_settings")) {
            profiles = savedProfileSettings.split("#");
            SharedPreferences.Editor editor = preferences.edit();
            try {
                // The name is the text before the first '@'.
                editor.putString("name_setting", profiles[position].substring(0, profiles[position].indexOf("@")));

                // Worked example for the entry "Rock@current_bass_level500@eq_band_0300":
                // current_bass_level starts at 5 and is 18 long, so the value starts at 23. The
                // next '@' is at 26, so the value is "500". A missing key or a non-numeric value
                // throws, which skips all the puts after it.
                editor.putInt("isEqualizer_or_preset_applied", Integer.parseInt(profiles[position].substring(profiles[position].indexOf("isEqualizer_or_preset_applied") + "isEqualizer_or_preset_applied".length(), profiles[position].indexOf("@", profiles[position].indexOf("isEqualizer_or_preset_applied") + "isEqualizer_or_preset_applied".length()))));
                editor.putInt("current_selected_preset", Integer.parseInt(profiles[position].substring(profiles[position].indexOf("current_selected_preset") + "current_selected_preset".length(), profiles[position].indexOf("@", profiles[position].indexOf("current_selected_preset") + "current_selected_preset".length()))));
                editor.putInt("current_bass_level", Integer.parseInt(profiles[position].substring(profiles[position].indexOf("current_bass_level") + "current_bass_level".length(), profiles[position].indexOf("@", profiles[position].indexOf("current_bass_level") + "current_bass_level".length()))));
                editor.putInt("current_virtualiser_level", Integer.parseInt(profiles[position].substring(profiles[position].indexOf("current_virtualiser_level") + "current_virtualiser_level".length(), profiles[position].indexOf("@", profiles[position].indexOf("current_virtualiser_level") + "current_virtualiser_level".length()))));
                editor.putInt("current_level_level", Integer.parseInt(profiles[position].substring(profiles[position].indexOf("current_level_level") + "current_level_level".length(), profiles[position].indexOf("@", profiles[position].indexOf("current_level_level") + "current_level_level".length()))));
                editor.putFloat("current_r_balance_level", Float.parseFloat(profiles[position].substring(profiles[position].indexOf("current_r_balance_level") + "current_r_balance_level".length(), profiles[position].indexOf("@", profiles[position].indexOf("current_r_balance_level") + "current_r_balance_level".length()))));
                editor.putFloat("current_l_balance_level", Float.parseFloat(profiles[position].substring(profiles[position].indexOf("current_l_balance_level") + "current_l_balance_level".length(), profiles[position].indexOf("@", profiles[position].indexOf("current_l_balance_level") + "current_l_balance_level".length()))));

                // The inherited equalizer's band count decides how many eq_band_i keys are read.
                for (int i = 0; i < equalizer.getNumberOfBands(); i++) {
                    int startIndex = profiles[position].indexOf("eq_band_" + i);
                    startIndex = startIndex + ("eq_band_" + i).length();
                    int endIndex = profiles[position].indexOf("@", startIndex);
                    // The final field has no '@' after it, so its value runs to the end of the
                    // entry. For example, a trailing eq_band_1-150 gives -150.
                    if (endIndex == -1)
                        endIndex = profiles[position].length();
                    int eqLevelNow = Integer.parseInt(profiles[position].substring(startIndex, endIndex));
                    editor.putInt("eq_band_" + i, eqLevelNow);
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // Puts made before any exception are still committed. commit writes synchronously, so
            // the values are stored before applyAudioEffects is called.
            editor.commit();
            applyAudioEffects(true);
        }

    }


    @Override
    public void onItemClick(final int position) {


        try {
            applyProfile(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        recyclerView.getAdapter().notifyDataSetChanged();

        // profiles[position] is the raw entry applyProfile has just split, and it is sent to the
        // editor as "setting".
        startActivityForResult(new Intent(this, AudioFilterActivity.class).putExtra("setting", profiles[position]), profileRequestCode);
    }

    @Override
    public void onItemDeleted(int position) {
        // The adapter has already removed the row; this removes the matching entry from the stored
        // string.
        deleteProfile(position);
    }


    private void deleteProfile(int position) {

        String savedProfileSettings = preferences.getString("saved_profile_settings", "no_settings");
        if (!savedProfileSettings.equals("no_settings")) {
            // Worked example: deleting B from "A@1#B@2" leaves "A@1", the last entry going with
            // the '#' before it. Deleting the only remaining entry writes "no_settings" and shows
            // the empty view.
            profiles = savedProfileSettings.split("#");
            // Where the entry starts: the entries before it, each with its '#'. Only the text at
            // that place is cut, so an identical or longer entry elsewhere stays.
            int start = 0;
            // Example: for position 2 in "A@1#B@2#C@3", start is 4+4 = 8.
            for (int i = 0; i < position; i++)
                start += profiles[i].length() + 1;

            // A '#' right after the entry means the entry is not the last one.
            if (savedProfileSettings.startsWith(profiles[position] + "#", start)) {
                // The whole string is this one entry plus a trailing '#', so the string is
                // replaced by the sentinel.
                if (savedProfileSettings.equals(profiles[position] + "#")) {
                    savedProfileSettings = savedProfileSettings.replace(profiles[position] + "#", "no_settings");
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    // Cuts the entry together with its '#'. For example, deleting B from
                    // "A@1#B@2#C@3" leaves "A@1#C@3".
                    savedProfileSettings = savedProfileSettings.substring(0, start) + savedProfileSettings.substring(start + profiles[position].length() + 1);
                }
            } else {
                if (savedProfileSettings.equals(profiles[position])) {
                    savedProfileSettings = savedProfileSettings.replace(profiles[position], "no_settings");
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    // Drops the '#' before the last entry and the entry itself.
                    savedProfileSettings = savedProfileSettings.substring(0, start - 1);
                }

            }

            // apply writes in the background; the in-memory preferences already hold the new
            // string.
            preferences.edit().putString("saved_profile_settings", savedProfileSettings).apply();
        }

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Holds only the display name; every other field stays in the stored string.
     */
    private class SavedProfile {
        String name;

        public SavedProfile(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Shares the activity's list and reports clicks by position through ItemEventListener.
     */
    private class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {
        ArrayList<SavedProfile> profiles;
        ItemEventListener listener;

        public ProfileAdapter(ArrayList<SavedProfile> profiles, ItemEventListener listener) {
            this.profiles = profiles;
            this.listener = listener;
        }

        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new ProfileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.save_profile_recycler_item, parent, false));
        }

        public void bindProfile(ProfileViewHolder profileViewHolder, final int position) {
            profileViewHolder.nameView.setText(profiles.get(position).getName());
            // Highlights the profile whose name equals name_setting, which applyProfile writes.
            // "none" is the default when nothing has been applied.
            if (preferences.getString("name_setting", "none").equals(profiles.get(position).getName())) {
                // theme_color is read as a color resource id, falling back to colorPrimary.
                profileViewHolder.nameView.setTextColor(ContextCompat.getColor(activeContext, preferences.getInt("theme_color", R.color.colorPrimary)));
            } else {
                profileViewHolder.nameView.setTextColor(getResources().getColor(android.R.color.black));
            }
            // Each listener captures the position it was bound with, so rows must be rebound
            // whenever positions shift.
            profileViewHolder.applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onApplyClick(position);
                }
            });
            profileViewHolder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position);
                }
            });
            profileViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showMessageDialog(SavedProfileActivity.this, getString(R.string.delete_cap), getString(R.string.do_you_really_want_to_delete), new DialogUtils.OkCallback() {
                        @Override
                        public void onOk() {
                            // List order must match entry order in the stored string, because
                            // onItemDeleted deletes by this same position. notifyItemRangeChanged
                            // rebinds the following rows so their captured positions shift down by
                            // one.
                            profiles.remove(position);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, profiles.size());
                            listener.onItemDeleted(position);


                        }
                    }, null);
                }
            });


        }

        @Override
        public void onBindViewHolder(ProfileViewHolder holder, int position) {
            bindProfile(holder, position);

        }

        @Override
        public int getItemCount() {
            return profiles.size();
        }

        /**
         * Caches the row's name text, apply control and delete button, which bindProfile wires for
         * each position.
         */
        class ProfileViewHolder extends RecyclerView.ViewHolder {
            View rowView;
            TextView nameView, applyButton;
            ImageButton deleteButton;

            public ProfileViewHolder(View itemView) {
                super(itemView);
                rowView = itemView;
                nameView = (TextView) itemView.findViewById(R.id.text);
                deleteButton = (ImageButton) itemView.findViewById(R.id.img_button_delete);
                applyButton = (TextView) itemView.findViewById(R.id.button_apply);
            }
        }
    }
}
