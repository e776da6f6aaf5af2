/*
 * Builds an equalizer screen for the host AudioFilterActivity, with one vertical slider per band
 * of the activity's equalizer, a popup of that equalizer's presets and a popup of reverb presets.
 * Slider progress is a band level shifted by half the level range. Moving a slider writes the
 * level to the equalizer and to preferences and records custom mode 1. Picking a preset calls
 * usePreset, then applyPreset copies the resulting levels back into the sliders and records preset
 * mode 2. A PresetReverb on the music player's audio session is created with each view and
 * released in onDestroyView.
 */
package com.zalsanex.musicplayer.x2player.audiofilters;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.PresetReverb;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.VerticalSeekBar;

import java.util.ArrayList;

/**
 * Needs onAttach to run before onViewCreated, because every widget is built from the activity's
 * equalizer and preferences.
 */
public class EqualizerFragment extends Fragment {

    private Button presetButton;
    private ListPopupWindow presetPopup;
    private AudioFilterActivity activity;
    private LinearLayout seekBarContainer;
    /**
     * Kept parallel with bandListeners: index i in both lists belongs to equalizer band i, so a
     * listener can be detached and reattached around a programmatic setProgress.
     */
    private ArrayList<VerticalSeekBar> bandSeekBars;
    private ArrayList<String> presetNames;
    /**
     * Null when the device could not create the effect, and the reverb popup checks for that.
     */
    private PresetReverb reverb;
    private ArrayList<SeekBar.OnSeekBarChangeListener> bandListeners;

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException if the host is any other activity.
        activity = (AudioFilterActivity) context;
    }

    /**
     * Only inflates the layout; all views are found and wired in onViewCreated.
     */
    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_one, container, false);

        return root;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new PresetReverb is made in each onViewCreated, so each one is released here with its
        // view.
        if (reverb != null)
            reverb.release();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        seekBarContainer = (LinearLayout)view.findViewById(R.id.ll_seek);
        bandSeekBars = new ArrayList<>();
        bandListeners = new ArrayList<>();
        createBandSliders(bandSeekBars, bandListeners);


        presetNames = new ArrayList<>();
        // A preset's list position doubles as its equalizer preset number, which the preset popup
        // passes to usePreset.
        for (short i = 0; i < activity.equalizer.getNumberOfPresets(); i++) {
            presetNames.add(activity.equalizer.getPresetName(i));
            Log.d("AudioEffectActivity", activity.equalizer.getPresetName(i));
        }

        final ArrayList<String> reverbPresets = new ArrayList<>();
        // The order must match PresetReverb's preset numbers 0 to 6, because the chosen position
        // is cast and passed straight to setPreset.
        reverbPresets.add("None");
        reverbPresets.add("Small Room");
        reverbPresets.add("Medium Room");
        reverbPresets.add("Large Room");
        reverbPresets.add("Medium Hall");
        reverbPresets.add("Large Hall");
        reverbPresets.add("Plate");


        // On any failure reverb stays null, and the reverb popup then only shows a toast. The
        // effect is released with this view.
        try {
            reverb = new PresetReverb(0, AudioFilterActivity.musicService.getMediaPlayer().getAudioSessionId());
        } catch (IllegalArgumentException e) {
            Log.e("EqualizerFragment", "PresetReverb effect not supported");
        } catch (UnsupportedOperationException e) {
            Log.e("EqualizerFragment", "PresetReverb library not loaded");
        } catch (RuntimeException e) {
            Log.e("EqualizerFragment", "PresetReverb effect not found");
        }

        presetButton = (Button) view.findViewById(R.id.spinner);
        final Button reverbButton = (Button) view.findViewById(R.id.spinner1);

        presetPopup = new ListPopupWindow(activity);
        presetPopup.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, presetNames));
        presetPopup.setAnchorView(presetButton);
        presetPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    // Setting the flag only when it is clear avoids redundant calls on repeated
                    // picks.
                    if (!activity.isChanged()) {
                        activity.setChanged(true);
                    }
                    // usePreset must come before applyPreset, which reads the new band levels back
                    // from the equalizer to place the sliders.
                    activity.equalizer.usePreset((short)position);
                    presetButton.setText(presetNames.get(position));
                    applyPreset(bandSeekBars, bandListeners, position);
                    if (!activity.equalizer.getEnabled()) {
                        activity.equalizer.setEnabled(true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("AudioEffectActivity", e.getMessage());
                }
                // Runs after a failure as well, so the popup always closes.
                presetPopup.dismiss();
            }
        });

        final ListPopupWindow reverbPopup = new ListPopupWindow(activity);
        reverbPopup.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, reverbPresets));
        reverbPopup.setAnchorView(reverbButton);
        reverbPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (reverb == null) {
                    Toast.makeText(getActivity(), R.string.device_does_not_suppoert, Toast.LENGTH_SHORT).show();
                } else {
                    // The effect is enabled before the preset is set, so a failed setPreset leaves
                    // it enabled.
                    if (!reverb.getEnabled()) {
                        reverb.setEnabled(true);
                    }
                    try {
                        reverb.setPreset((short) position);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Nothing was applied, so the button keeps the reverb in force.
                        Toast.makeText(getActivity(), R.string.device_does_not_suppoert, Toast.LENGTH_SHORT).show();
                        reverbPopup.dismiss();
                        return;
                    }

                    // Reached only once setPreset succeeded, so a failed choice neither marks the
                    // activity changed nor relabels the button.
                    if (!activity.isChanged()) {
                        activity.setChanged(true);
                    }
                    reverbButton.setText(reverbPresets.get(position));
                    reverbPopup.dismiss();
                }
            }
        });

        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presetPopup.show();
            }
        });
        reverbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reverbPopup.show();
            }
        });

        // The saved mode picks the start state: -1 means nothing saved, 2 means a preset and any
        // other value means custom band levels. The default path needs the equalizer to report at
        // least four presets, because it indexes preset 3.
        int value = activity.preferences.getInt("isEqualizer_or_preset_applied", -1);
        if (value == -1) {
            // This only labels preset 3; usePreset is not called here, so the equalizer keeps its
            // current levels.
            presetPopup.setSelection(3);
            presetButton.setText(presetNames.get(3));
        } else if (value == 2) {
            int selectedPreset = activity.preferences.getInt("current_selected_preset", -1);
            if (selectedPreset == -1) {
                presetPopup.setSelection(3);
                presetButton.setText(presetNames.get(3));
            } else {
                presetPopup.setSelection(selectedPreset);
                presetButton.setText(presetNames.get(selectedPreset));
            }
        } else {
            for (short i = 0; i < activity.equalizer.getNumberOfBands(); i++) {
                // Reads the raw band level in millibels that the slider listener or applyPreset
                // stored, defaulting to 0.
                int progress = activity.preferences.getInt("eq_band_" + i, 0);
                activity.equalizer.setBandLevel(i, (short)progress);
                // Detached so that setProgress does not run the listener, which would mark the
                // activity changed and rewrite the preferences during a restore.
                bandSeekBars.get(i).setOnSeekBarChangeListener(null);
                bandSeekBars.get(i).setProgress(progress + ((activity.equalizer.getBandLevelRange()[1] - activity.equalizer.getBandLevelRange()[0])/2));
                bandSeekBars.get(i).resetRotation();
                bandSeekBars.get(i).setOnSeekBarChangeListener(bandListeners.get(i));
            }
        }
    }


    /**
     * Preset levels come from the equalizer, not from a table, so the caller must have called
     * usePreset first. One editor collects the mode, the preset index and every band level, and
     * applies them together at the end.
     */
    private void applyPreset(ArrayList<VerticalSeekBar> bandSeekBars, ArrayList<SeekBar.OnSeekBarChangeListener> bandListeners, int preset) {
        SharedPreferences.Editor editor = activity.preferences.edit();
        editor.putInt("current_selected_preset", preset);
        editor.putInt("isEqualizer_or_preset_applied", 2);
        for (int i = 0; i < bandSeekBars.size(); i++) {
            // With the listener attached, setProgress would store -1 as the current preset and
            // switch the mode back to 1.
            bandSeekBars.get(i).setOnSeekBarChangeListener(null);
            // For a range of -1500 to 1500 millibels, a level of 300 becomes progress 300 + 1500 =
            // 1800.
            int progress = activity.equalizer.getBandLevel((short)i) + ((activity.equalizer.getBandLevelRange()[1] - activity.equalizer.getBandLevelRange()[0])/2);
            bandSeekBars.get(i).setProgress(progress);
            editor.putInt("eq_band_" + i, activity.equalizer.getBandLevel((short)i));
            bandSeekBars.get(i).resetRotation();
            bandSeekBars.get(i).setOnSeekBarChangeListener(bandListeners.get(i));
        }
        editor.apply();
    }


    /**
     * The lists and the container are cleared first, so a rebuild never leaves extra sliders or
     * misaligned indexes.
     */
    private void createBandSliders(ArrayList<VerticalSeekBar> bandSeekBars, ArrayList<SeekBar.OnSeekBarChangeListener> bandListeners) {
        bandSeekBars.clear();
        bandListeners.clear();
        seekBarContainer.removeAllViews();
        seekBarContainer.setBackgroundResource(R.drawable.equalizer_base);
        final TextView equalizerTitle = new TextView(activity);
        equalizerTitle.setText("Equalizer:");
        final short bands = activity.equalizer.getNumberOfBands();
        final short minEQ = activity.equalizer.getBandLevelRange()[0];
        final short maxEQ = activity.equalizer.getBandLevelRange()[1];
        for (short i = 0; i < bands; i++) {

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);

            final short index = i;
            final TextView freqTextView = new TextView(activity);
            freqTextView.setTextSize(10);
            freqTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // getCenterFreq returns milliHertz and levels are in millibels, so integer division
            // gives Hz and dB; 60000 mHz shows as 60 Hz and -1500 mB as -15 dB.
            freqTextView.setText((activity.equalizer.getCenterFreq(i) / 1000) + " Hz" + System.getProperty("line.separator") + (minEQ / 100) + " dB");

            final TextView maxDBTextView = new TextView(activity);
            maxDBTextView.setTextSize(10);
            maxDBTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            maxDBTextView.setText((maxEQ / 100) + " dB");
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParam.weight = 1;

            VerticalSeekBar seekBar = new VerticalSeekBar(activity);
            seekBar.setThumb(getResources().getDrawable(R.drawable.thumb));
            seekBar.setLayoutParams(layoutParam);
            // Progress runs from 0 to the width of the level range, for example 0 to 3000 for
            // -1500 to 1500.
            seekBar.setMax(maxEQ - minEQ);

            activity.equalizer.getBandLevel(i);
            // Progress 0 corresponds to the lowest band level
            seekBar.setProgress(activity.equalizer.getBandLevel(i) + ((maxEQ - minEQ) / 2));
            seekBar.resetRotation();

            SeekBar.OnSeekBarChangeListener bandChangeListener = new SeekBar.OnSeekBarChangeListener() {
                // This runs for programmatic setProgress calls too, which is why other code
                // detaches it first.
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!activity.isChanged()) {
                        activity.setChanged(true);
                    }

                    if (!activity.equalizer.getEnabled()) {
                        activity.equalizer.setEnabled(true);
                    }

                    // Maps progress back to a level: progress 1800 with a minimum of -1500 gives
                    // 300 millibels.
                    progress = minEQ + progress;
                    activity.equalizer.setBandLevel(index, (short)progress);
                    equalizerTitle.setText("Progress : " + progress);
                    Log.d("AudioEffectActivity", "Progress : " + progress);

                    SharedPreferences.Editor editor = activity.preferences.edit();
                    editor.putInt("eq_band_" + index, progress);
                    // A manual change clears the saved preset, so the next restore uses the
                    // per-band levels in mode 1.
                    editor.putInt("current_selected_preset", -1);
                    editor.putInt("isEqualizer_or_preset_applied", 1).apply();

                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    Toast.makeText(activity, "OnStopTracking called", Toast.LENGTH_SHORT).show();
                }
            };

            // It is attached only after the initial setProgress above, so building the sliders
            // triggers no equalizer or preference writes.
            seekBar.setOnSeekBarChangeListener(bandChangeListener);
            bandListeners.add(bandChangeListener);

            bandSeekBars.add(seekBar);
            layout.addView(freqTextView);
            layout.addView(seekBar);
            layout.addView(maxDBTextView);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Each of the band columns gets an equal 1/bands share of the container width.
            layoutParams.weight = (float)1/bands;
            layout.setLayoutParams(layoutParams);
            layout.setGravity(Gravity.CENTER);
            seekBarContainer.addView(layout);
        }
    }

    /**
     * Resets to preset 3 and saves it as preset mode 2. It must be called after onViewCreated,
     * since it uses the button, the names and the sliders made there.
     */
    public void applyDefaultPreset() {
        try {
            activity.equalizer.usePreset((short)3);
            presetButton.setText(presetNames.get(3));
            applyPreset(bandSeekBars, bandListeners, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
