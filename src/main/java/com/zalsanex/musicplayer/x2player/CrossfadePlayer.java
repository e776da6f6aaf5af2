/*
 * Plays songs through two MediaPlayer instances so each new song can fade in while the previous
 * one fades out. useFirst picks which player counts as current. play loads the other player,
 * starts a CountDownTimer that steps both volumes, and then flips useFirst, so every getter and
 * transport call afterwards goes to the incoming player. The listener, wake mode and stream type
 * setters apply to both players, so either can become current. fadeTimer, fading and fadingPlayer
 * track the fade in progress so that a new play or a release can cut it short.
 */
package com.zalsanex.musicplayer.x2player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;

import java.io.IOException;

public class CrossfadePlayer {
    MediaPlayer playerA;
    MediaPlayer playerB;
    /**
     * The player being faded out by the most recent play call.
     */
    MediaPlayer fadingPlayer;
    /**
     * True while playerA is current; flipped at the end of every play call.
     */
    private boolean useFirst = true;
    float fadeOutVolume;
    float fadeInVolume;
    private CountDownTimer fadeTimer;
    /**
     * Set on the first tick and cleared in onFinish, so it stays false until the first tick fires.
     */
    private boolean fading = false;
    public CrossfadePlayer() {
        createPlayers();
    }
    public void createPlayers() {
        playerA = new MediaPlayer();
        playerB = new MediaPlayer();
        // One audio session for both, so effects attached to it apply to every song that plays.
        playerB.setAudioSessionId(playerA.getAudioSessionId());
    }
    public MediaPlayer getCurrentPlayer() {
        return useFirst ? playerA : playerB;
    }
    public CrossfadePlayer setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        playerA.setOnCompletionListener(onCompletionListener);
        playerB.setOnCompletionListener(onCompletionListener);
        return this;
    }
    public CrossfadePlayer setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        playerA.setOnPreparedListener(onPreparedListener);
        playerB.setOnPreparedListener(onPreparedListener);
        return this;
    }

    public void setWakeMode(Context context, int mode) {
        playerA.setWakeMode(context, mode);
        playerB.setWakeMode(context, mode);
    }

    public void setAudioStreamType(int streamType) {
        playerA.setAudioStreamType(streamType);
        playerB.setAudioStreamType(streamType);
    }

    public CrossfadePlayer setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        playerA.setOnErrorListener(onErrorListener);
        playerB.setOnErrorListener(onErrorListener);
        return this;
    }

    public void reset() {
        // Only the current player is reset; the other keeps whatever it holds.
        getCurrentPlayer().reset();
    }

    // Loads the uri on the idle player and crossfades to it over 1.5 seconds
    public void play(Context context, Uri uri) throws IOException {
        if (fadeTimer != null) {
            fadeTimer.cancel();
            fadeTimer = null;
        }
        // A cancelled fade never reaches its onFinish, so its outgoing player is still loaded.
        // That player is the one about to receive the new data source, and resetting it puts it
        // back in the idle state that setDataSource needs.
        if (fading) {
            fadingPlayer.reset();
        }
        fadeOutVolume = 1.f;
        fadeInVolume = 0.f;
        if (useFirst) {
            // The song goes onto the player that is not current; prepareAsync returns at once, and
            // nothing here calls start.
            playerB.setDataSource(context, uri);
            playerB.prepareAsync();
            fadingPlayer = playerA;
            // 1500 ms in total with a tick every 150 ms; each tick moves the volumes by 0.1, for
            // example from 1.0/0.0 to 0.9/0.1.
            fadeTimer = new CountDownTimer(1500, 150) {
                @Override
                public void onTick(long l) {
                    fading = true;
                    fadeOutVolume -= 0.1;
                    playerA.setVolume(fadeOutVolume, fadeOutVolume);
                    fadeInVolume += 0.1;
                    playerB.setVolume(fadeInVolume, fadeInVolume);
                    Log.d("BPlayer", "onTick: 1-"+fadeOutVolume+"@"+fadeInVolume);
                }

                // Pins the volumes to exactly 0 and 1 however many ticks ran, then resets the
                // faded-out player so it is idle for the next play.
                @Override
                public void onFinish() {
                    fading = false;
                    playerA.setVolume(0.f, 0.f);
                    playerB.setVolume(1.f, 1.f);
                    playerA.reset();
                    Log.d("BPlayer", "onFinish: "+fadeOutVolume+"@"+fadeInVolume);
                }
            }.start();
        } else {
            // The same steps as the branch above, with the roles of playerA and playerB swapped.
            playerA.setDataSource(context, uri);
            playerA.prepareAsync();
            fadingPlayer = playerB;
            fadeTimer = new CountDownTimer(1500, 150) {
                @Override
                public void onTick(long l) {
                    fading = true;
                    fadeOutVolume -= 0.1;
                    playerB.setVolume(fadeOutVolume, fadeOutVolume);
                    fadeInVolume += 0.1;
                    playerA.setVolume(fadeInVolume, fadeInVolume);
                    Log.d("BPlayer", "onTick: 2-"+fadeOutVolume+"@"+fadeInVolume);
                }

                @Override
                public void onFinish() {
                    fading = false;
                    playerB.setVolume(0.f, 0.f);
                    playerA.setVolume(1.f, 1.f);
                    playerB.reset();
                    Log.d("BPlayer", "onFinish: "+fadeOutVolume+"@"+fadeInVolume);
                }
            }.start();
        }

        // Flipped right away, so getCurrentPlayer returns the incoming player even while it is
        // still preparing and fading in.
        useFirst = !useFirst;
    }

    public int getCurrentPosition() {
        return getCurrentPlayer().getCurrentPosition();
    }

    public int getDuration() {
        return getCurrentPlayer().getDuration();
    }

    public boolean isPlaying() {
        return getCurrentPlayer().isPlaying();
    }

    public void pause() {
        getCurrentPlayer().pause();
    }

    public void stop() {
        getCurrentPlayer().stop();
    }

    public void seekTo(int pos) {
        getCurrentPlayer().seekTo(pos);
    }

    public void start() {
        getCurrentPlayer().start();
    }

    public void release() {
        // A fade still running would set volumes on the released players.
        if (fadeTimer != null) {
            fadeTimer.cancel();
            fadeTimer = null;
        }
        try { if (playerA != null) playerA.release(); } catch (Exception e) { e.printStackTrace(); }
        try { if (playerB != null) playerB.release(); } catch (Exception e) { e.printStackTrace(); }
        try { if (fadingPlayer != null) fadingPlayer.release(); } catch (Exception e) { e.printStackTrace(); }
    }
}
