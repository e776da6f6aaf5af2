/*
 * Drives four rotary controls on the second filter tab: bass boost strength, music stream volume,
 * left/right balance and virtualizer strength. Each SeekArc is paired with an ImageView needle
 * that is rotated to match its progress. Each listener writes to the host activity's audio
 * objects, stores the value in its preferences and sets the host's changed flag, which the
 * activity checks before saving. The host is captured in onAttach, and the setup methods and
 * listeners read it. The reset button clears the stored effect keys, reapplies effects, and
 * rebuilds the four arcs and the equalizer tab.
 */
package com.zalsanex.musicplayer.x2player.audiofilters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.triggertrap.seekarc.SeekArc;
import com.zalsanex.musicplayer.x2player.R;

public class BassBoostFragment extends Fragment {

    /**
     * Volume and balance arcs run in percent (0..100); bass and virtualizer arcs take the effect
     * strength directly.
     */
    SeekArc bassArc, volumeArc, balanceArc, virtualizerArc;
    private ImageView bassDial, volumeDial, balanceDial, virtualizerDial;
    private AudioManager audioManager;
    private Button resetButton;
    private AudioFilterActivity host;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws if the fragment is attached to any other activity type.
        host = (AudioFilterActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_two, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be set before setupVolumeArc and refreshVolumeArc, which both read it.
        audioManager = ((AudioFilterActivity) (getActivity())).getAudioManager();
        bassArc = (SeekArc) view.findViewById(R.id.seekArc1);
        volumeArc = (SeekArc) view.findViewById(R.id.seekArc2);
        balanceArc = (SeekArc) view.findViewById(R.id.seekArc3);
        virtualizerArc = (SeekArc) view.findViewById(R.id.seekArc4);

        bassDial = (ImageView) view.findViewById(R.id.dial_point1);
        volumeDial = (ImageView) view.findViewById(R.id.dial_point2);
        balanceDial = (ImageView) view.findViewById(R.id.dial_point3);
        virtualizerDial = (ImageView) view.findViewById(R.id.dial_point4);

        resetButton = (Button) view.findViewById(R.id.btn_reset);

        setupResetButton();
        setupBassArc();

        setupVolumeArc();

        setupBalanceArc();

        setupVirtualizerArc();
    }

    private void setupResetButton() {
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the stored levels, plus one eq_band_<i> key per reported band, in a
                // single apply.
                SharedPreferences.Editor editor = host.preferences.edit();
                editor.remove("isEqualizer_or_preset_applied");
                editor.remove("current_bass_level");
                editor.remove("current_virtualiser_level");
                editor.remove("current_level_level");
                if (host.equalizer != null) {
                    for (int i = 0; i < host.equalizer.getNumberOfBands(); i++) {
                        editor.remove("eq_band_" + i);
                    }
                }
                editor.remove("current_r_balance_level");
                editor.remove("current_l_balance_level");
                editor.apply();
                // A failure while reapplying effects is only printed, and the arcs are still
                // rebuilt.
                try {
                    host.applyAudioEffects(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The old listeners are detached first, because each setup method below installs a
                // new one from the reset effect values.
                bassArc.setOnSeekArcChangeListener(null);
                volumeArc.setOnSeekArcChangeListener(null);
                balanceArc.setOnSeekArcChangeListener(null);
                virtualizerArc.setOnSeekArcChangeListener(null);
                setupBassArc();
                setupVirtualizerArc();
                setupBalanceArc();
                setupVolumeArc();
                // The equalizer tab falls back to its default preset as well.
                host.refreshEqualizer();
            }
        });
    }

    private void setupVirtualizerArc() {
        // Without a virtualizer the arc gets no position or listener. When present, it is enabled
        // before its strength is read.
        if (host.virtualizer != null) {
            if (!host.virtualizer.getEnabled()) {
                host.virtualizer.setEnabled(true);
            }
            short rounded = host.virtualizer.getRoundedStrength();
            virtualizerArc.setProgress(rounded);
            // The needle angle is 230 plus 0.26 degrees per unit: 0 gives 230, 500 gives 360 and
            // 1000 gives 490, a 260 degree sweep.
            rotateDial(virtualizerDial, (int) (0.26f * rounded + 230));
            virtualizerArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
                @Override
                public void onProgressChanged(SeekArc seekArc, int i, boolean fromUser) {
                    Log.d("AudioAffectActivity", "seek4 onProgressChanged");
                    // Any progress change, from the user or not, marks the host as changed.
                    if (!host.isChanged())
                        host.setChanged(true);
                    if (fromUser) {
                        if (!host.virtualizer.getEnabled()) {
                            host.virtualizer.setEnabled(true);
                        }
                        int progress = seekArc.getProgress();
                        host.virtualizer.setStrength((short) progress);

                        rotateDial(virtualizerDial, (int) (0.26f * progress + 230));
                    }
                    // The level is stored even when the change did not come from the user.
                    host.preferences.edit().putInt("current_virtualiser_level", seekArc.getProgress()).apply();
                }

                @Override
                public void onStartTrackingTouch(SeekArc seekArc) {

                }

                @Override
                public void onStopTrackingTouch(SeekArc seekArc) {
                    int angle = (int) (seekArc.getProgress() * 0.26f + 230);
                    rotateDial(virtualizerDial, angle);
                }
            });
        }
    }

    /**
     * Converts the stored gains back to 0..100 with 50 as the centre; the louder side stays at 1
     * and the other gain sets the offset. For example, left 0.5 and right 1 give 100 - 25 = 75,
     * and right 0.4 and left 1 give 20.
     */
    private void setupBalanceArc() {
        int progress;
        if (host.rightBalance > host.leftBalance) {
            progress = (int) (100 - host.leftBalance * 50);

        } else if (host.rightBalance == host.leftBalance) {
            progress = 50;
        } else {
            progress = (int) (host.rightBalance * 50);
        }

        balanceArc.setProgress(progress);

        // The needle angle is 130 minus 2.6 degrees per unit: 0 gives 130, 50 gives 0 and 100
        // gives -130.
        rotateDial(balanceDial, (int) (130 - 2.6f * progress));
        balanceArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int i, boolean fromUser) {
                if (!host.isChanged())
                    host.setChanged(true);
                Log.d("AudioAffectActivity", "seek3 onProgressChanged");
                if (fromUser) {
                    int angle = (int) (130 - 2.6f * seekArc.getProgress());
                    rotateDial(balanceDial, angle);
                    int w = seekArc.getProgress();
                    // This is the inverse of the setup mapping. Above 50 the left gain falls
                    // linearly to 0 at 100, and below 50 the right gain falls to 0 at 0. For
                    // example, 75 gives left (100-75)*2/100 = 0.5 with right 1.
                    if (w == 50) {
                        host.rightBalance = 1;
                        host.leftBalance = 1;
                    } else if (w > 50) {
                        double leftPercent = (100 - w) * 2;
                        double left = leftPercent / 100d;
                        host.leftBalance = (float) left;
                        host.rightBalance = 1;
                    } else {
                        host.leftBalance = 1;
                        double right = (w) * 2;
                        host.rightBalance = (float) (right / 100d);
                    }
                    Log.d("AudioAffects", "left : " + host.rightBalance + " right : " + host.leftBalance);
                    // Applies the gains to the player through the static service and stores both
                    // as floats, so a later profile save picks them up.
                    AudioFilterActivity.musicService.getMediaPlayer().setVolume(host.rightBalance, host.leftBalance);
                    SharedPreferences.Editor editor = host.preferences.edit();
                    editor.putFloat("current_r_balance_level", host.rightBalance);
                    editor.putFloat("current_l_balance_level", host.leftBalance).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                int angle = (int) (130 - 2.6f * seekArc.getProgress());
                rotateDial(balanceDial, angle);
            }
        });
    }

    private void setupVolumeArc() {
        // Volume is shown as a percent of the stream maximum; level 9 of 15 gives 60, and the
        // needle goes to 230 + 156 = 386 degrees.
        final int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int percent = (int) ((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / streamMaxVolume * 100f);
        volumeArc.setProgress(percent);
        rotateDial(volumeDial, (int) (230 + 2.6f * percent));
        volumeArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int i, boolean fromUser) {
                if (!host.isChanged())
                    host.setChanged(true);
                if (fromUser) {
                    int angle = (int) (230 + 2.6f * seekArc.getProgress());
                    rotateDial(volumeDial, angle);
                    int actualRatio = seekArc.getProgress();
                    // Converts back to a stream level with integer division, so it rounds down: 33
                    // percent of 15 gives 495/100 = 4.
                    int actualValue = actualRatio * streamMaxVolume / 100;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, actualValue, 0);
                } else {
                    int angle = (int) (230 + 2.6f * seekArc.getProgress());
                    rotateDial(volumeDial, angle);
                }
                // Stores the stream level, not the percent.
                host.preferences.edit().putInt("current_level_level", streamMaxVolume * seekArc.getProgress() / 100).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                int angle = (int) (230 + 2.6f * seekArc.getProgress());
                rotateDial(volumeDial, angle);
                int actualRatio = seekArc.getProgress();
                int actualValue = actualRatio * streamMaxVolume / 100;
                // The volume is set again on release, so the final arc position is the one
                // applied.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, actualValue, 0);
                host.preferences.edit().putInt("current_level_level", streamMaxVolume * seekArc.getProgress() / 100).apply();
            }
        });
    }

    /**
     * A zero-duration animator sets the rotation at once; runOnUiThread lets callers on other
     * threads use it and runs directly when already on the UI thread.
     */
    private void rotateDial(final View view, final int angle) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator anim = ObjectAnimator.ofFloat(view, "rotation", angle);
                anim.setDuration(0);
                anim.setInterpolator(new LinearInterpolator());
                anim.start();
            }
        });
    }

    private void setupBassArc() {
        // The bass boost is enabled before its strength is read, and the arc starts at that
        // strength.
        if (!host.bassBoost.getEnabled()) {
            host.bassBoost.setEnabled(true);
        }
        short rounded = host.bassBoost.getRoundedStrength();
        bassArc.setProgress(rounded);
        rotateDial(bassDial, (int) (0.26f * rounded + 230));
        bassArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int i, boolean fromUser) {

                if (!host.isChanged())
                    host.setChanged(true);
                if (fromUser) {
                    int angle = (int) (230 + 0.26f * seekArc.getProgress());
                    rotateDial(bassDial, angle);
                    host.bassBoost.setStrength((short) seekArc.getProgress());
                    Log.d("AudioaffectActivity", "progress : " + (short) seekArc.getProgress());
                }
                // The level is stored on every change, from the user or not.
                host.preferences.edit().putInt("current_bass_level", seekArc.getProgress()).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                int angle = (int) (230 + 0.26f * seekArc.getProgress());
                rotateDial(bassDial, angle);
            }
        });
    }


    /**
     * Called by the activity after a volume key; it rereads the stream level and moves the arc and
     * needle without changing the volume itself.
     */
    public void refreshVolumeArc() {
        final int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.d("BassBoostAct", "KEYCODE_VOLUME_DOWN " + streamMaxVolume);
        int percent = (int) ((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / streamMaxVolume * 100f);
        volumeArc.setProgress(percent);
        rotateDial(volumeDial, (int) (230 + 2.6f * percent));

    }
}
