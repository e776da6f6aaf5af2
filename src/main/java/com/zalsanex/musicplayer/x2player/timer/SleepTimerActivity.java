/*
 * Runs a sleep timer that stops playback when a countdown ends. The countdown lives in a static
 * field so it survives this screen. Every tick broadcasts the seconds left under ACTION_TIMER, and
 * TimerReceiver, registered between onStart and onStop, copies that into remainingSeconds and
 * redraws the arc and text. The switch starts or cancels the countdown and tells the music service
 * whether it runs; dragging the arc restarts it at the chosen minutes. The seconds left are kept
 * in the last_count preference between visits.
 */
package com.zalsanex.musicplayer.x2player.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.triggertrap.seekarc.SeekArc;
import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.BasePlayerActivity;

public class SleepTimerActivity extends BasePlayerActivity {
    SeekArc seekArc;
    Switch timerSwitch;
    /**
     * Kept in a field so TimerReceiver can detach it while flipping the switch and then attach it
     * again.
     */
    CompoundButton.OnCheckedChangeListener switchListener;
    TimerReceiver timerReceiver;
    private final int defaultMinutes = 120;
    private final String logTag = "SleepTimerActivity";
    private final String prefsName = "@@SHARED%%";
    /**
     * Static, so a countdown outlives one activity instance. null means no countdown is running:
     * every path cancels before clearing it, and a finished countdown clears it too.
     */
    static CountDownTimer countDownTimer;
    private boolean timerActive = false;
    private int remainingSeconds = 0;
    /**
     * True only between a switch-off and the next broadcast the receiver handles.
     */
    private boolean switchTurnedOff = false;


    private TextView progressText;

    @Override
    public void loadSongs(int tab) {
        Log.d("MangerActivity", "onReadWritePermissionResult: " + SleepTimerActivity.this.getClass().getName());
    }

    @Override
    public void loadFolders(int tab) {

    }

    @Override
    protected void onStart() {
        // Without read permission the screen finishes, but super.onStart and registration still
        // run, so onStop has a receiver to unregister.
        if (!hasReadPermission()) {
            supportFinishAfterTransition();
            Toast.makeText(this, R.string.please_allow_permissions, Toast.LENGTH_SHORT).show();
        }

        super.onStart();
        if (timerReceiver == null) {
            timerReceiver = new TimerReceiver();
        }

        // Registered on every start and unregistered on every stop. Ticks sent while the screen is
        // stopped are missed, and the display catches up on the first tick after returning.
        registerReceiver(timerReceiver, new IntentFilter("ACTION_TIMER"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(timerReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the theme through the inherited preferences before the field is replaced below;
        // setTheme must come before setContentView.
        int theme = preferences.getInt("theme", -1);
        if (theme != -1) {
            setTheme(theme);
        }
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_sleep_timer);

        // From here on, preferences is the timer's own file, which holds last_count.
        preferences = getSharedPreferences(prefsName, MODE_PRIVATE);

        // Defaults to 1200 seconds, shown as 20:00 when nothing is saved.
        remainingSeconds = preferences.getInt("last_count", 1200);

        seekArc = (SeekArc) findViewById(R.id.seekArc);
        progressText = (TextView) findViewById(R.id.progress);
        timerSwitch = (Switch) findViewById(R.id.cd_switch);

        // The arc starts disabled and grey until the switch or a received tick activates it.
        seekArc.setEnabled(false);
        seekArc.setProgressColor(getResources().getColor(R.color.colorDeactivated));
        showRemainingTime(remainingSeconds);

        switchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //switch is turned On
                    musicService.setCdtRunning(true);
                    progressText.setEnabled(true);
                    seekArc.setProgressColor(Color.parseColor("#89ff00"));
                    seekArc.setEnabled(true);
                    // A countdown that is already running, for example one left by an earlier
                    // instance, is reused rather than doubled; a stored 0 starts nothing.
                    if (countDownTimer == null && remainingSeconds > 0) {
                        // Ticks every 1000 ms and broadcasts the whole seconds left, dropping any
                        // fraction.
                        countDownTimer = new CountDownTimer(remainingSeconds * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                Log.d(logTag, "onTick : cdt");
                                int progress = (int) (millisUntilFinished / 1000);
                                sendBroadcast(new Intent("ACTION_TIMER").putExtra("progress", progress));
                                Log.d("progress", " progress : " + progress);
                            }

                            @Override
                            public void onFinish() {
                                Log.d(logTag, "onFinish : cdt");
                                sendBroadcast(new Intent("ACTION_TIMER").putExtra("progress", 0));
                                // A finished countdown saves 0, so the next visit shows 00:00, and
                                // switching on starts nothing until the arc is dragged.
                                preferences.edit().putInt("last_count", 0).apply();
                                countDownTimer = null;
                                stopPlaybackIfPlaying();
                            }
                        }.start();
                    }
                } else {
                    //switch is turned off
                    switchTurnedOff = true;
                    musicService.setCdtRunning(false);
                    progressText.setEnabled(false);
                    seekArc.setProgressColor(getResources().getColor(R.color.colorDeactivated));
                    seekArc.setEnabled(false);
                    // The value is saved for the next visit; the receiver keeps remainingSeconds
                    // on the zero broadcast that follows, so switching on again resumes it.
                    preferences.edit().putInt("last_count", remainingSeconds).apply();
                    sendBroadcast(new Intent("ACTION_TIMER").putExtra("progress", 0));

                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                }
            }
        };
        timerSwitch.setOnCheckedChangeListener(switchListener);
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int i, boolean fromUser) {
                // While dragging, the arc value is whole minutes: 7 shows 07:00 and 45 shows
                // 45:00.
                if (seekArc.getProgress() < 10) {
                    progressText.setText("0" + seekArc.getProgress() + ":00");
                } else {
                    progressText.setText(seekArc.getProgress() + ":00");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
                // Touching the arc cancels the countdown; a new one starts on release.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
                int progress = seekArc.getProgress();
                Log.d(logTag, "onStopTrackingTouch " + progress);
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }

                // Converts minutes to milliseconds: 15 on the arc gives 15 × 60 × 1000 = 900000
                // ms. This ignores remainingSeconds, and 0 minutes finishes at once.
                countDownTimer = new CountDownTimer(progress * 60 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        int progress = (int) (millisUntilFinished / 1000);
                        sendBroadcast(new Intent("ACTION_TIMER").putExtra("progress", progress));
                        Log.d("progress", " progress : " + progress);
                    }

                    @Override
                    public void onFinish() {
                        sendBroadcast(new Intent("ACTION_TIMER").putExtra("progress", 0));
                        preferences.edit().putInt("last_count", 0).apply();
                        countDownTimer = null;
                        stopPlaybackIfPlaying();
                    }
                }.start();
            }
        });

    }


    /**
     * Playback stops only when playbackState is 2. Otherwise the end of the countdown leaves playback
     * running.
     */
    private void stopPlaybackIfPlaying() {
        if (playbackState == 2) {
            musicService.stopPlayer();
        }
    }


    /**
     * Splits seconds into minutes and seconds and zero-pads each to two digits: 305 gives 5 and 5,
     * shown as 05:05 with the arc at 5, and 1200 shows 20:00.
     */
    private void showRemainingTime(int lastCount) {
        int minutes = lastCount / 60;
        int sec = lastCount % 60;
        seekArc.setProgress(minutes);
        if ((minutes < 10) && (sec < 10))
            progressText.setText("0" + minutes + ":0" + sec);
        else if ((minutes < 10) && (sec >= 10))
            progressText.setText("0" + minutes + ":" + sec);
        else if ((minutes >= 10) && (sec < 10))
            progressText.setText(minutes + ":0" + sec);
        else
            progressText.setText(minutes + ":" + sec);
    }

    @Override
    public void finish() {
        super.finish();
        // Applies a fade transition on leaving, matching the one used on entry.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private class TimerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "BroadCast Received");
            // The zero sent when switching off keeps the count.
            if (!switchTurnedOff) remainingSeconds = intent.getIntExtra("progress", 0);
            // A tick while the switch is off means a countdown from elsewhere, such as an earlier
            // instance, is running. The switch is turned on with its listener detached, so no
            // second countdown starts and the service call is skipped.
            if (!timerSwitch.isChecked() && !switchTurnedOff) {
                timerSwitch.setOnCheckedChangeListener(null);
                timerSwitch.setChecked(true);
                seekArc.setEnabled(true);
                seekArc.setProgressColor(Color.parseColor("#89ff00"));
                progressText.setEnabled(true);
                timerSwitch.setOnCheckedChangeListener(switchListener);
            }
            if (switchTurnedOff) switchTurnedOff = false;
            // A zero from onFinish is not drawn, so the display keeps the last tick's value; after
            // a switch-off, the kept count is redrawn.
            if (remainingSeconds > 0) showRemainingTime(remainingSeconds);

        }
    }
}
