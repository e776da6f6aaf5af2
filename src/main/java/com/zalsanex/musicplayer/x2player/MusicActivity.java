/*
 * Runs a full-screen now-playing screen. A ViewPager of rotating album-art pages mirrors the
 * shared queue in PlayerState. The transport buttons and the seek bar forward to musicService, and
 * broadcasts from the player keep the pager, the play icon and the disc rotation in step. A page
 * selected by a swipe becomes a next or previous call unless suppressPageSelect is set, which
 * programmatic page moves set first. A one-second Handler loop refreshes the time labels while the
 * service reports state 2. The current song's art colours an overlay and cross-fades the
 * background, and a favourites table in songStore backs the heart button.
 */
package com.zalsanex.musicplayer.x2player;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.zalsanex.musicplayer.x2player.audiofilters.AudioFilterActivity;
import com.zalsanex.musicplayer.x2player.fragments.RotatingImageFragment;
import com.zalsanex.musicplayer.x2player.model.AlbumItem;
import com.zalsanex.musicplayer.x2player.model.Category;
import com.zalsanex.musicplayer.x2player.model.Folder;
import com.zalsanex.musicplayer.x2player.model.MediaItem;
import com.zalsanex.musicplayer.x2player.model.Song;
import com.zalsanex.musicplayer.x2player.ui.DialogUtils;
import com.zalsanex.musicplayer.x2player.ui.PlaylistUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MusicActivity extends BasePlayerActivity
        implements View.OnClickListener, MediaController.MediaPlayerControl,
        RotatingImageFragment.PlayStateListener, ListInteractionListener {
    ImageView backgroundImage;
    TextView currentTimeView, totalTimeView;
    SeekBar rotationSeekBar;
    /**
     * Overlay colour from the last palette pass, already brightness-lifted; the next loadAlbumArt
     * fades from this value to the new one.
     */
    int paletteColor;
    ImageView shuffleButton;
    ImageView repeatButton;
    private String TAG = "MusicActivity";
    private ImageView toggleSecondaryButton, equalizerButton, effectsButton, profilesButton, favouriteButton;
    private View overlayView;
    private ViewPager viewPager;
    private LinearLayout containerMain;
    private RotatingImageFragment currentFragment;
    private NowPlayingFragment secondaryFragment;
    private Visualizer visualizer;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * One timer shared by the next/previous tap debounce and applyRotationDelayed, so starting
     * either one cancels whichever is still pending.
     */
    CountDownTimer delayTimer;
    ImageView prevButton;
    ImageView nextButton;
    ImageView playButton;
    private SeekBar progressBar;
    private StringBuilder timeBuilder;
    private Formatter timeFormatter;
    /**
     * True while the NowPlayingFragment panel is shown or fading out. It turns false only when the
     * hide animation ends.
     */
    private boolean secondaryShown = false;
    private boolean paused = false;
    /**
     * Set just before a page move done in code, so onPageSelected consumes it and does not call
     * playNext or playPrevious a second time for a track change the service has already made.
     */
    private boolean suppressPageSelect = false;
    /**
     * Set by onQueueItemMoved when the panel reorders the queue. The pager rebuild is deferred to
     * the next jump, scroll or panel close, which each check and clear this flag.
     */
    private boolean needsAdapterRefresh;
    private PlaybackEventReceiver receiver;
    /**
     * True after pauseRotation, so the next delayed rotation resumes the disc from its current
     * angle instead of restarting it. resumeRotation and stopRotation clear it.
     */
    private boolean resumeRotationPending = false;
    /**
     * Private copy of the queue handed to pager adapters. Its addAll replaces the contents and
     * returns true only when the source was non-empty, so each "songList.addAll(queue) ? songList
     * : queue" uses the copy for a non-empty queue and the live queue otherwise.
     */
    private ReplacingSongList songList = new ReplacingSongList();

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;

        // Clears every pending post on the handler, which ends the self-reposting progress loop
        // while the screen is not in front.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused) {
            paused = false;
        }

        // Clears any leftover loop before restarting, so at most one progress chain runs at a
        // time.
        handler.removeCallbacksAndMessages(null);
        if (musicService != null) {
            startProgressUpdates();
        }

    }

    public SharedPreferences getSharedPrefs() {
        return preferences;
    }

    @Override
    public void loadSongs(int tab) {
        // Only logs; no branch below loads anything.
        Log.d("MangerActivity", "onReadWritePermissionResult: " + getClass().getName());
        if (tab == initialTab) {

        } else if (tab == grantedTab) {

        } else if (tab == fallbackTab) {

        }
    }

    @Override
    public void loadFolders(int tab) {

    }

    @Override
    protected void onStart() {
        // Finishing is only requested here, and the rest of onStart still runs, so the receiver is
        // registered anyway and onStop can unregister it without failing.
        if (!hasReadPermission()) {
            supportFinishAfterTransition();
            Toast.makeText(this, R.string.please_allow_permissions, Toast.LENGTH_SHORT).show();
        }
        super.onStart();
        if (musicService == null) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            supportFinishAfterTransition();
        }
        Log.d(TAG, "onStart");
        // These are exactly the actions PlaybackEventReceiver tests for; "ACTION_TIMER" is matched
        // as a raw string rather than a PlayerState constant.
        IntentFilter f = new IntentFilter(PlayerState.ACTION_PREPARED);
        f.addAction(PlayerState.ACTION_PAUSED);
        f.addAction(PlayerState.ACTION_PLAY);
        f.addAction(PlayerState.ACTION_NEXT);
        f.addAction(PlayerState.ACTION_PREV);
        f.addAction(PlayerState.ACTION_COMPLETED);
        f.addAction(PlayerState.ACTION_STOP);
        f.addAction("ACTION_TIMER");
        receiver = new PlaybackEventReceiver();
        // Registered here and unregistered in onStop, so player events reach this screen only
        // while it is started.
        registerReceiver(receiver, f);

        // The service may have moved to another track while the activity was stopped. The pager is
        // moved without triggering playback. The rotation starts only when the pager is already on
        // the right page and playbackState is 2.
        if (viewPager.getCurrentItem() != PlayerState.currentPosition) {
            suppressPageSelect = true;
            viewPager.setCurrentItem(PlayerState.currentPosition);
        } else if (playbackState == 2) {
            applyRotationDelayed();
        }

        // Refreshes the time labels at once and keeps refreshing them only if the service is
        // already playing.
        startProgressUpdates();
        updatePlayButton(false);
    }


    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacksAndMessages(null);

        // Stops the disc spinning while hidden. pauseRotation also sets resumeRotationPending, so
        // returning resumes from the same angle.
        if (playbackState == 2)
            pauseRotation();
        Log.d(TAG, "OnStop");
        unregisterReceiver(receiver);
    }

    /**
     * Counts progress ticks for logging only.
     */
    int tickCount = 0;
    /**
     * Carries the one-second progress loop. Every removeCallbacksAndMessages(null) on it stops
     * that loop.
     */
    Handler handler = new Handler();

    /**
     * Runs updateProgress at once, then reposts the same Runnable every 1000 ms while the service
     * reports state 2. When playback stops, the chain ends by itself, so start, onPlayStateChanged
     * and the PREPARED and PLAY broadcasts call this again to revive it.
     */
    public void startProgressUpdates() {
        // Drops any earlier chain first, so repeated calls never stack several one-second loops.
        handler.removeCallbacksAndMessages(null);
        if (musicService != null) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                    Log.d("counter", String.valueOf(tickCount++));
                    // state 2 means the service is playing
                    if (musicService.getCurrentState() == 2) {
                        if (handler == null)
                            handler = new Handler();
                        handler.postDelayed(this, 1000);
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored theme id replaces the default; -1 means none was saved. It must be applied
        // before setContentView to affect the inflated views.
        int theme = preferences.getInt("theme_fullscreen", -1);
        if (theme != -1) {
            setTheme(theme);
        }

        setContentView(R.layout.content_music);
        if (!hasReadPermission()) {
            supportFinishAfterTransition();
            Toast.makeText(this, R.string.please_allow_permissions, Toast.LENGTH_SHORT).show();
        }
        timeBuilder = new StringBuilder();
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

        // Flag inherited from the base activity; onDestroy sets it back to false.
        isPaused = true;
        backgroundImage = (ImageView) findViewById(R.id.img_blur);
        setupDecorView();

        initControls();
        setupControlListeners();
        rotationSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        // The rotation bar is inverted: progress = 15000 - stored duration. The default of 3000
        // gives progress 12000, so dragging right lowers the value passed to changeRotationSpeed.
        rotationSeekBar.setMax(15000);
        int progress = preferences.getInt("rotation_speed", 3000);
        rotationSeekBar.setProgress(15000 - progress);
        rotationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final int dur = 15000 - progress;
                // Clamped to a floor of 500. For example, progress 14800 gives 15000 - 14800 =
                // 200, which is raised to 500.
                int res = dur < 500 ? 500 : dur;
                if (currentFragment != null)
                    currentFragment.changeRotationSpeed(res);
                else {
                    // Before any page has been selected, the fragment for the current queue
                    // position is fetched from the adapter. If it is still missing, the change is
                    // applied only to the saved preference on release.
                    currentFragment = (RotatingImageFragment) ((FragmentTabAdapter) viewPager.getAdapter()).getFragment(PlayerState.currentPosition);
                    if (currentFragment != null) {
                        currentFragment.changeRotationSpeed(res);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                final int dur = 15000 - seekBar.getProgress();
                Log.d(TAG, "onStopTrackingTouch: " + dur);
                int res = dur < 500 ? 500 : dur;
                // Saved only when the finger lifts, with the same 500 floor, so dragging does not
                // write the preference on every step.
                preferences.edit().putInt("rotation_speed", res).commit();
            }
        });
        toggleSecondaryButton = (ImageView) findViewById(R.id.img1);
        equalizerButton = (ImageView) findViewById(R.id.img2);
        effectsButton = (ImageView) findViewById(R.id.img3);
        profilesButton = (ImageView) findViewById(R.id.img4);
        favouriteButton = (ImageView) findViewById(R.id.img5);

        // All five header buttons share this activity's onClick, which switches on their ids.
        toggleSecondaryButton.setOnClickListener(this);
        equalizerButton.setOnClickListener(this);
        effectsButton.setOnClickListener(this);
        profilesButton.setOnClickListener(this);
        favouriteButton.setOnClickListener(this);


        overlayView = findViewById(R.id.view_above_albumart);
        containerMain = (LinearLayout) findViewById(R.id.container_main);


        findViewById(R.id.card_view_clear_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On OK, the panel's list is reset and the pager is rebuilt from whatever
                // PlayerState.playlistQueue holds now. It then moves to page 0 without starting
                // playback, because suppressPageSelect is set first.
                DialogUtils.showMessageDialog(MusicActivity.this,
                        getString(R.string.clear_all_), getString(R.string.do_u_really_want_to_clear), new DialogUtils.OkCallback() {
                            @Override
                            public void onOk() {
                                secondaryFragment.resetAdapter();
                                viewPager.setAdapter(new SongPagerAdapter(getSupportFragmentManager(), songList.addAll(PlayerState.playlistQueue) ? songList : PlayerState.playlistQueue));
                                suppressPageSelect = true;
                                PlayerState.currentPosition = 0;
                                viewPager.setCurrentItem(0);
                            }
                        }, null);
            }
        });
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {
                // The selected page's fragment is cached for the rotation-speed bar before any
                // other work.
                currentFragment = (RotatingImageFragment) ((FragmentTabAdapter) viewPager.getAdapter()).getFragment(i);
                Log.d("pagese", "PageSelected");
                if (!suppressPageSelect) {
                    // A user swipe is turned into a track change by comparing with the service's
                    // position. With currentPosition 3, landing on page 4 calls playNext, and any
                    // page at or below 3 calls playPrevious.
                    if (i > PlayerState.currentPosition) {
                        playNext();
                    } else {
                        playPrevious();
                    }
                } else {
                    suppressPageSelect = false;
                }
                // Art and heart icon follow the shown page in both cases, including moves done in
                // code.
                loadAlbumArt(Uri.parse(PlayerState.playlistQueue.get(i).getAlbumArt()));
                updateFavouriteIcon(PlayerState.playlistQueue.get(i).getSongId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.setAdapter(new SongPagerAdapter(getSupportFragmentManager(), songList.addAll(PlayerState.playlistQueue)? songList : PlayerState.playlistQueue));
        // The start page is set before the listener is attached, so this first jump never triggers
        // playNext or playPrevious.
        viewPager.setCurrentItem(PlayerState.currentPosition);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Guards against a currentPosition past the end of the queue, including an empty queue.
        if (PlayerState.playlistQueue.size() > PlayerState.currentPosition) {
            loadAlbumArt(Uri.parse(PlayerState.playlistQueue.get(PlayerState.currentPosition).getAlbumArt()));
            updateFavouriteIcon(PlayerState.playlistQueue.get(PlayerState.currentPosition).getSongId());
        }
    }

    private void initControls() {
        prevButton = (ImageView) findViewById(R.id.prev);
        nextButton = (ImageView) findViewById(R.id.next);
        playButton = (ImageView) findViewById(R.id.play);
        shuffleButton = (ImageView) findViewById(R.id.shuf);
        repeatButton = (ImageView) findViewById(R.id.rep);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time_total);
        progressBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
        // Icons start from the PlayerState flags, which applyShuffle and applyRepeat also save to
        // preferences.
        if (PlayerState.shuffleEnabled)
            shuffleButton.setImageResource(R.drawable.ic_shuffle);
        else
            shuffleButton.setImageResource(R.drawable.ic_shuffle_off);
        if (PlayerState.repeatEnabled)
            repeatButton.setImageResource(R.drawable.ic_repeat);
        else
            repeatButton.setImageResource(R.drawable.ic_repeat_off);
        updatePlayButton(false);
    }

    private void setupControlListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce: each tap cancels the pending timer and starts a new 500 ms one. Three
                // taps 200 ms apart give a single playNext, 500 ms after the last tap.
                if (delayTimer != null)
                    delayTimer.cancel();
                delayTimer = (new CountDownTimer(500, 500) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        playNext();
                        // Set after the service has advanced and before the pager moves, so the
                        // page change does not advance a second time.
                        suppressPageSelect = true;
                        scrollToCurrentSong();
                    }
                });
                delayTimer.start();
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delayTimer != null)
                    delayTimer.cancel();
                delayTimer = (new CountDownTimer(500, 500) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        playPrevious();
                        suppressPageSelect = true;
                        // Previous jumps without animation, while next goes through
                        // scrollToCurrentSong.
                        jumpToCurrentSong();
                    }
                });
                delayTimer.start();
            }
        });
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shuffling an empty or one-song queue has no effect, so it is refused.
                if (PlayerState.playlistQueue.size() == 1 || PlayerState.playlistQueue.size() == 0) {
                    Toast.makeText(MusicActivity.this, R.string.not_applicable, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Icons are set from the old flag values before the toggles flip them. Shuffle and
                // repeat are kept mutually exclusive, so repeat is turned off first when it is on.
                if (PlayerState.shuffleEnabled)
                    shuffleButton.setImageResource(R.drawable.ic_shuffle_off);
                else shuffleButton.setImageResource(R.drawable.ic_shuffle);
                if (PlayerState.repeatEnabled) {
                    repeatButton.setImageResource(R.drawable.ic_repeat_off);
                    toggleRepeat();
                }
                toggleShuffle();
            }
        });
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (PlayerState.repeatEnabled)
                    repeatButton.setImageResource(R.drawable.ic_repeat_off);
                else
                    repeatButton.setImageResource(R.drawable.ic_repeat);
                // Same exclusivity in the other direction: enabling or disabling repeat first
                // switches shuffle off if it is on.
                if (PlayerState.shuffleEnabled) {
                    shuffleButton.setImageResource(R.drawable.ic_shuffle_off);
                    toggleShuffle();
                }
                toggleRepeat();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isPlaying())
                    pause();
                else
                    start();
                // The icon is set without animation from the state the service reports right after
                // the call.
                updatePlayButton(false);
            }
        });
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is read as per-mille of the duration, the same scale updateProgress
                // writes. For a 240000 ms track, progress 250 seeks to 240000 * 250 / 1000 = 60000
                // ms, shown as 01:00.
                if (fromUser) {
                    final long currentDuration = getDuration();
                    // getDuration returns 0 unless the service is playing, so a seek while not
                    // playing uses getServiceDuration instead.
                    final long duration = currentDuration != 0 ? currentDuration : getServiceDuration();
                    long newposition = (duration * progress) / 1000L;
                    seekTo((int) newposition);
                    currentTimeView.setText(formatTime((int) newposition));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the labels and bar are redrawn from the service, replacing the
                // estimate written while dragging.
                updateProgress();
            }
        });
    }

    /**
     * With playStateChanged true, the button fades from 1.0 to 0.5 alpha in 200 ms, swaps its icon
     * at the end and fades back in 200 ms. The icon therefore shows the state isPlaying reports at
     * that later moment.
     */
    public void updatePlayButton(boolean playStateChanged) {
        if (playStateChanged) {
            final ObjectAnimator first = ObjectAnimator.ofFloat(playButton, "alpha", 1.0f, 0.5f).setDuration(200);
            final ObjectAnimator second = ObjectAnimator.ofFloat(playButton, "alpha", 0.5f, 1.0f).setDuration(200);
            first.start();
            first.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    second.start();
                    if (isPlaying())
                        playButton.setImageResource(R.drawable.ic_pause_circle_outline);
                    else
                        playButton.setImageResource(R.drawable.ic_play_circle_outline);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        } else {
            if (isPlaying())
                playButton.setImageResource(R.drawable.ic_pause_circle_outline);
            else
                playButton.setImageResource(R.drawable.ic_play_circle_outline);
        }

    }

    private void updateProgress() {

        // Both values are 0 unless the service is playing, so a paused track shows 00:00 for both
        // times.
        final int position = getCurrentPosition();
        int duration = getDuration();
        if (duration > 0) {
            // use long to avoid overflow
            final long pos = 1000L * position / duration;
            progressBar.setProgress((int) pos);
        }
        int percent = getBufferPercentage();
        // Scaled by 10 to the same 0–1000 range. getBufferPercentage always returns 0 here, so the
        // secondary bar stays empty.
        progressBar.setSecondaryProgress(percent * 10);
        totalTimeView.setText(formatTime(duration));
        currentTimeView.setText(formatTime(position));
    }

    /**
     * Converts milliseconds to text. 185000 gives 03:05, and 3725000 gives 3725 s, that is 1 h, 2
     * min and 5 s, shown as 1:02:05. Fractions of a second are dropped.
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The Formatter appends into timeBuilder, so it is emptied first. Without this, each call
        // would return the previous times followed by the new one.
        timeBuilder.setLength(0);
        return hours > 0 ? timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private void updateFavouriteIcon(final long songId) {
        // Counts rows for songId in my_favourite_media on a worker thread and sets the heart icon
        // on the UI thread: filled for any matching row, outline for none.
        new AsyncTask() {
            // Field initializers run when the task is constructed, so the database is opened on
            // the calling thread and only the query runs in the background.
            SQLiteDatabase db = songStore.getReadableDatabase();
            String[] projection = {
                    "_id",
                    "song_id"
            };
            // A bound "?" argument is used instead of concatenating the id into the SQL text.
            String selection = "song_id = ?";
            String[] selectionArgs = {String.valueOf(songId)};

            @Override
            protected Object doInBackground(Object[] objects) {
                // The Object[] cast to Void[] holds only because execute is called with a real
                // Void[] below.
                return queryCount((Void[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                updateHeartIcon((Integer) o);
            }

            protected Integer queryCount(Void... params) {

                Cursor cursor = db.query(
                        "my_favourite_media", //table
                        projection, //columns we need
                        selection, //which row
                        selectionArgs,//selection values
                        null,
                        null,
                        null
                );

                int count = cursor.getCount();
                cursor.close();
                return count;
            }

            protected void updateHeartIcon(Integer count) {
                super.onPostExecute(count);
                if (count > 0) {
                    favouriteButton.setImageResource(R.drawable.ic_heart_fill);
                } else {
                    favouriteButton.setImageResource(R.drawable.ic_heart);
                }
            }
        }.execute(new Void[0]);
    }

    private void setupDecorView() {
        View decorView = getWindow().getDecorView();
        decorView.findViewById(android.R.id.content);
        decorView.getBackground();

    }

    public long getServiceDuration() {
        // Returns the service's paused position. Seeking uses it as the scale when getDuration
        // reports 0.
        return musicService.getPausedPosition();
    }

    /**
     * Only the service advances here; the pager is moved by the caller or by the ACTION_NEXT
     * broadcast.
     */
    private void playNext() {
        Log.d(TAG, "playNext");
        musicService.playNext(false);
        // Clears the shared paused flag, since skipping to another track counts as playing again.
        if (PlayerState.paused)
            PlayerState.paused = false;
    }

    private void playPrevious() {
        Log.d(TAG, "playPrev");
        musicService.playPrevious();
        if (PlayerState.paused)
            PlayerState.paused = false;
    }

    /**
     * A refresh requested by onQueueItemMoved is applied here before moving. A negative
     * position only shows a toast, and the pager stays where it is.
     */
    private void jumpToCurrentSong() {
        if (needsAdapterRefresh) {
            viewPager.setAdapter(new SongPagerAdapter(getSupportFragmentManager(), songList.addAll(PlayerState.playlistQueue)? songList : PlayerState.playlistQueue));
            needsAdapterRefresh = false;
        }
        if (viewPager != null && viewPager.getAdapter() != null) {
            int currentItem = PlayerState.currentPosition;
            if (currentItem < 0)
                Toast.makeText(this, "No more song to prev", Toast.LENGTH_SHORT).show();
            else viewPager.setCurrentItem(currentItem, false);
        }
    }

    private void scrollToCurrentSong() {
        // Applies any queue reordering before reading currentPosition, so the index matches the
        // rebuilt pages.
        if (needsAdapterRefresh) {
            viewPager.setAdapter(new SongPagerAdapter(getSupportFragmentManager(), songList.addAll(PlayerState.playlistQueue)?songList : PlayerState.playlistQueue));
            needsAdapterRefresh = false;
        }
        if (viewPager != null && viewPager.getAdapter() != null) {
            final int currentItem = PlayerState.currentPosition;
            int pageCount = viewPager.getAdapter().getCount();
            // Only page 0 is reached with a visible scroll; any other target is jumped to
            // directly.
            if (currentItem == 0) viewPager.setCurrentItem(0, true);
            else viewPager.setCurrentItem(currentItem, false);
        }
    }

    @Override
    public void start() {
        Log.d(TAG, "go");
        musicService.go();
        resumeRotation();
        startProgressUpdates();
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause");
        // The shared paused flag is set before the service pauses, and pauseRotation marks the
        // disc to resume from where it stopped.
        PlayerState.paused = true;
        musicService.pausePlayer();
        pauseRotation();
    }

    @Override
    public int getDuration() {
        Log.d(TAG, "getDuration");
        // Reports 0 unless the service is in state 2, so callers cannot read a stale duration
        // while paused or stopped.
        if (musicService != null && musicService.getCurrentState() == 2)
            return musicService.getDuration();
        else
            return 0;
    }

    @Override
    public int getCurrentPosition() {
        Log.d(TAG, "getCurrentPosition");
        if (musicService != null && musicService.getCurrentState() == 2)
            return musicService.getPosition();
        else
            return 0;
    }

    @Override
    public void seekTo(int position) {
        Log.d(TAG, "seekTo");
        musicService.seekTo(position);
    }

    @Override
    public boolean isPlaying() {
        // Playing means the service reports state 2, and a missing service counts as not playing.
        return musicService != null && musicService.getCurrentState() == 2;
    }

    @Override
    public int getBufferPercentage() {
        // No buffering is reported, so the progress bar's secondary bar stays at 0.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    /**
     * After shuffling, the secondary panel, if it exists, redraws the queue it shows, which
     * applyShuffle reordered in place.
     */
    public void toggleShuffle() {
        Log.d(TAG, "shuffle clicked");
        applyShuffle();
        if (secondaryFragment != null)
            secondaryFragment.refresh();
    }

    /**
     * Flips repeat and saves it; the icons are handled by the click listeners.
     */
    public void toggleRepeat() {
        Log.d(TAG, "repeat clicked");
        applyRepeat();
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Returns 0 rather than the service's real session id.
        return 0;
    }

    @Override
    public void onBackPressed() {

        // An open panel is closed through the same button path, so the hide animation and any
        // pending pager refresh still run; only the next back press leaves the screen.
        if (secondaryShown) {
            toggleSecondaryButton.performClick();
        } else {
            if (playbackState == 2)
                pauseRotation();
            super.onBackPressed();
        }
    }

    @Override
    public void onPlayStateChanged(boolean playing) {
        // Called by a page fragment when its own play control changes. The progress loop is
        // restarted so it runs again after resuming and stops itself after pausing.
        if (!playing)
            musicService.pausePlayer();
        else musicService.go();
        startProgressUpdates();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img1: {
                // Toggle secondary fragment
                if (!secondaryShown) {
                    // The panel is created once for the song at the service's current index and
                    // added to container_main_. Later shows reuse the same fragment.
                    if (secondaryFragment == null) {
                        secondaryFragment = NowPlayingFragment.newInstance((int) musicService.getPlaylist().get(musicService.getCurrentIndex()).getSongId(), 6, 3);
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.container_main_, secondaryFragment, "second_frag")
                                .commit();
                    }

                    // Shows the panel by fading and scaling containerMain from 0 to 1 over 500 ms.
                    // The visibility is switched on right after the start, so the animation is
                    // seen from its first frame.
                    final ObjectAnimator alpha = ObjectAnimator.ofFloat(containerMain, "alpha", 0.0f, 1.0f);
                    alpha.setDuration(500);
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(containerMain, "scaleX", 0.0f, 1.0f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(containerMain, "scaleY", 0.0f, 1.0f);
                    scaleX.setDuration(500);
                    scaleY.setDuration(500);
                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(alpha, scaleX, scaleY);
                    scaleDown.start();
                    containerMain.setVisibility(View.VISIBLE);
                    secondaryShown = true;
                } else {
                    // Hiding runs the reverse animation. The container is gone and secondaryShown
                    // is cleared only when it ends, so the screen still counts as showing the
                    // panel during the 500 ms fade.
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(containerMain, "alpha", 1.0f, 0.0f);
                    alpha.setDuration(500);
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(containerMain, "scaleX", 1.0f, 0.0f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(containerMain, "scaleY", 1.0f, 0.0f);
                    scaleX.setDuration(500);
                    scaleY.setDuration(500);
                    AnimatorSet scaleDown = new AnimatorSet();
                    scaleDown.playTogether(alpha, scaleX, scaleY);
                    scaleDown.start();
                    scaleDown.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            containerMain.setVisibility(View.GONE);
                            secondaryShown = false;
                            // Queue moves made in the panel are applied to the pager once the
                            // panel is out of sight.
                            refreshPagerIfNeeded();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }
            }
            break;
            case R.id.img2: {
                // The disc is paused before another screen covers this one; the two filter buttons
                // differ only in the "flag" extra of 0 or 1.
                if (playbackState == 2)
                    pauseRotation();
                Intent i = new Intent(this, AudioFilterActivity.class);
                i.putExtra("setting", "n/a");
                i.putExtra("flag", 0);
                startActivityForResult(i, 100);
            }
            break;
            case R.id.img3: {
                if (playbackState == 2)
                    pauseRotation();
                Intent i = new Intent(this, AudioFilterActivity.class);
                i.putExtra("setting", "n/a");
                i.putExtra("flag", 1);
                startActivityForResult(i, 100);
            }
            break;
            case R.id.img4: {
                if (playbackState == 2)
                    pauseRotation();
                startActivity(new Intent(this, SavedProfileActivity.class));
            }
            break;
            case R.id.img5: {
                toggleFavourite();
            }
            break;
        }
    }

    /**
     * Rebuilds the pager from the queue and returns to the playing page without triggering
     * playback. It does nothing unless onQueueItemMoved set the flag.
     */
    private void refreshPagerIfNeeded() {
        if (needsAdapterRefresh) {
            viewPager.setAdapter(new SongPagerAdapter(getSupportFragmentManager(), songList.addAll(PlayerState.playlistQueue)? songList : PlayerState.playlistQueue));
            suppressPageSelect = true;
            viewPager.setCurrentItem(PlayerState.currentPosition);
            needsAdapterRefresh = false;
        }
    }

    private void toggleFavourite() {
        // Does nothing when currentPosition is past the end of the queue.
        if (PlayerState.currentPosition < PlayerState.playlistQueue.size()) {
            SQLiteDatabase db = songStore.getReadableDatabase();
            String[] projection = {
                    "_id",
                    "song_id"
            };
            String selection = "song_id = ?";
            String[] selectionArgs = {String.valueOf(PlayerState.playlistQueue.get(PlayerState.currentPosition).getSongId())};
            // Runs on the UI thread, unlike updateFavouriteIcon, because the result decides at
            // once whether to insert or delete.
            Cursor cursor = db.query(
                    "my_favourite_media", //table
                    projection, //columns we need
                    selection, //which row
                    selectionArgs,//selection values
                    null,
                    null,
                    null
            );
            // No row yet adds the song as a favourite, and any existing row removes it. The icon
            // is switched before the database write.
            if (cursor.getCount() == 0) {
                favouriteButton.setImageResource(R.drawable.ic_heart_fill);
                addFavourite(PlayerState.playlistQueue.get(PlayerState.currentPosition));
            } else {
                favouriteButton.setImageResource(R.drawable.ic_heart);
                removeFavourite(PlayerState.playlistQueue.get(PlayerState.currentPosition));
            }
            cursor.close();
        }
    }

    private void removeFavourite(Song song) {
        //gets the data repository in write mode
        SQLiteDatabase db = songStore.getWritableDatabase();
        try {
            // Deletes every row with this song id, so duplicates made by repeated inserts are all
            // removed.
            db.delete("my_favourite_media", "song_id=?", new String[]{String.valueOf(song.getSongId())});

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void addFavourite(Song song) {
        try {
            SQLiteDatabase db = songStore.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Copies the song's fields so the favourites table can list the song without going
            // back to the media store.
            values.put("song_id", song.getSongId());
            values.put("title", song.getTitle());
            values.put("artist", song.getArtist());
            values.put("path", song.getPath());
            values.put("duration", song.getDuration());
            values.put("album_art", song.getAlbumArt());
            values.put("ind", song.getIndex());
            values.put("album", song.getAlbum());
            // SQLiteDatabase.insert returns -1 on failure rather than throwing, so the toast below
            // appears only for exceptions such as failing to open the database.
            long newRowId = db.insert("my_favourite_media", null, values);
        } catch (Exception e) {
            Toast.makeText(this, "Not added!!", Toast.LENGTH_SHORT).show();
            Log.d(TAG, e.getMessage());
        }
    }

    @Override
    public void onSongClick(View itemView, final Song song, final List<Song> group, final int position) {
        Log.d(TAG, "onPopUpShow");
        PopupMenu popup = new PopupMenu(this, itemView);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_nowplaying, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.add_to_playlist: {
                        // group is cast to ArrayList for the intent, so it must be an ArrayList at
                        // runtime or this throws a ClassCastException.
                        startActivity(new Intent(MusicActivity.this, SelectSongActivity.class)
                                .putParcelableArrayListExtra("audio", (ArrayList<? extends Parcelable>) group)
                                .putExtra("selected_pos", position).putExtra("from", 1));
                        return true;
                    }
                    case R.id.ringdroid: {
                        openRingdroidEditor(song.getPath());
                        return true;
                    }
                    case R.id.share: {
                        // Shares by file Uri built from the song's path.
                        Uri uri = Uri.fromFile(new File(song.getPath()));
                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("audio/*");
                        share.putExtra(Intent.EXTRA_STREAM, uri);

                        startActivity(Intent.createChooser(share, "Share Sound File"));
                        return true;
                    }
                }
                return false;
            }


        });
        popup.show();
    }

    @Override
    public void onSongRemoved(Song song) {
        Log.d("remove", "Song removed");
        // The panel has already changed the queue, so the pager is rebuilt and returned to the
        // playing page without playback.
        viewPager.setAdapter(new SongPagerAdapter(getSupportFragmentManager(), songList.addAll(PlayerState.playlistQueue) ? songList : PlayerState.playlistQueue));
        suppressPageSelect = true;
        viewPager.setCurrentItem(PlayerState.currentPosition);
        // The song is also removed from the saved unshuffled order. Turning shuffle off restores
        // that order only when both lists have the same size, so it stays restorable.
        if (PlayerState.unshuffledQueue != null && PlayerState.unshuffledQueue.size() > 0) {
            if (PlayerState.unshuffledQueue.contains(song))
                PlayerState.unshuffledQueue.remove(song);
            else Toast.makeText(this, "audio file not contains in shuffled list", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPlaylistDeleteClick(long playlistId) {

    }

    @Override
    public void onSongPlayQueue(Song song, List<Song> queue, int currentIndex) {
        // The service switches to the given index and plays it before the pager moves.
        musicService.setSong(currentIndex);
        musicService.playSong();
        suppressPageSelect = true;
        // songList is replaced with the new queue and the adapter is told. The pager sees the new
        // songs only if its adapter was built on songList rather than on
        // PlayerState.playlistQueue.
        songList.addAll(queue);
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.setCurrentItem(currentIndex);
        loadAlbumArt(Uri.parse(queue.get(currentIndex).getAlbumArt()));
    }

    @Override
    public void onAlbumClick(AlbumItem albumItem, int position) {

    }

    @Override
    public void onFolderClick(Category folder, int position) {

    }

    @Override
    public void onPlaylistClick(Folder category, int position) {

    }

    @Override
    public void onArtistClick(MediaItem mediaItem, int position) {

    }

    @Override
    public void onQueueItemMoved() {
        Log.d(TAG, "onItemMoved: ");
        // Only marks the pager stale. Rebuilding while the panel is open is avoided, and the
        // refresh runs on the next jump, scroll or panel close.
        needsAdapterRefresh = true;
    }


    /**
     * Waits 1000 ms, then starts or resumes the disc on the page the pager shows at that moment.
     * Because delayTimer is shared, this cancels a next/previous tap that has not fired yet.
     */
    public void applyRotationDelayed() {
        if (delayTimer != null)
            delayTimer.cancel();
        delayTimer = new CountDownTimer(1000, 500) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Log.d("apply", "applyCDRotationAnimation");
                RotatingImageFragment cdImageFragment = (RotatingImageFragment) ((SongPagerAdapter) viewPager.getAdapter()).getFragment(viewPager.getCurrentItem());
                if (cdImageFragment != null) {
                    // Resumes after a pause and otherwise starts fresh. The pending flag is
                    // cleared only when a fragment was found, so a missed page keeps the resume
                    // for a later try.
                    if (resumeRotationPending)
                        cdImageFragment.resumeRotation();
                    else cdImageFragment.startRotation();
                    resumeRotationPending = false;
                }
            }
        };
        delayTimer.start();
    }

    public void pauseRotation() {
        Log.d(TAG, "pauseCDRotationAnimation");
        // The fragment is looked up from the current page each time rather than from the cached
        // currentFragment.
        RotatingImageFragment cdImageFragment = (RotatingImageFragment) ((SongPagerAdapter) viewPager.getAdapter()).getFragment(viewPager.getCurrentItem());
        if (cdImageFragment != null)
            cdImageFragment.pauseRotation();
        // Set even when no fragment was found, so the next delayed rotation resumes instead of
        // restarting.
        resumeRotationPending = true;
    }

    public void resumeRotation() {
        Log.d(TAG, "pauseCDRotationAnimation");
        RotatingImageFragment cdImageFragment = (RotatingImageFragment) ((SongPagerAdapter) viewPager.getAdapter()).getFragment(viewPager.getCurrentItem());
        if (cdImageFragment != null)
            cdImageFragment.resumeRotation();
        resumeRotationPending = false;
    }

    public void stopRotation() {
        Log.d(TAG, "pauseCDRotationAnimation");
        RotatingImageFragment cdImageFragment = (RotatingImageFragment) ((SongPagerAdapter) viewPager.getAdapter()).getFragment(viewPager.getCurrentItem());
        if (cdImageFragment != null)
            cdImageFragment.stopRotation();
        // After a stop, the next delayed rotation starts from scratch rather than resuming.
        resumeRotationPending = false;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        isPaused = false;
        // Stops the disc before teardown and frees the Visualizer when one was created.
        stopRotation();
        if (visualizer != null)
            visualizer.release();
        super.onDestroy();
    }

    /**
     * Turning shuffle on saves the unshuffled order in unshuffledQueue, but only if no saved order
     * exists yet. It then shuffles the queue in place and finds the playing song again. Turning it
     * off restores the saved order only when it still has as many songs as the queue, and
     * otherwise discards it and keeps the shuffled order.
     */
    private void applyShuffle() {
        PlayerState.shuffleEnabled = !PlayerState.shuffleEnabled;

        if (PlayerState.shuffleEnabled) {
            if (PlayerState.playlistQueue.size() > 0) {
                if (PlayerState.unshuffledQueue == null || PlayerState.unshuffledQueue.size() == 0) {
                    PlayerState.unshuffledQueue = new ArrayList<>();
                    PlayerState.unshuffledQueue.addAll(PlayerState.playlistQueue);
                }
                // The playing song is captured before shuffling so its new index can be found.
                // With [A,B,C] and B at 1, a shuffle to [C,A,B] moves currentPosition to 2.
                Song tempSong = PlayerState.playlistQueue.get(PlayerState.currentPosition);
                // The clock gives a new seed each time, so each toggle shuffles the queue in a
                // different order.
                long seed = System.nanoTime();
                Collections.shuffle(PlayerState.playlistQueue, new Random(seed));
                PlayerState.currentPosition = PlayerState.playlistQueue.indexOf(tempSong);
            }

        } else {
            if (PlayerState.unshuffledQueue != null && PlayerState.unshuffledQueue.size() > 0) {
                if (PlayerState.unshuffledQueue.size() == PlayerState.playlistQueue.size()) {
                    // The restored song is matched by id, not by object. Restoring [A,B,C] while B
                    // plays finds B's id at index 1, and currentPosition becomes 1.
                    long songId = PlayerState.playlistQueue.get(PlayerState.currentPosition).getSongId();
                    PlayerState.playlistQueue.clear();
                    PlayerState.playlistQueue.addAll(PlayerState.unshuffledQueue);
                    PlayerState.unshuffledQueue.clear();
                    PlayerState.unshuffledQueue = null;
                    for (int i = 0; i < PlayerState.playlistQueue.size(); i++) {
                        if (PlayerState.playlistQueue.get(i).getSongId() == songId) {
                            PlayerState.currentPosition = i;
                            break;
                        }
                    }
                } else {
                    PlayerState.unshuffledQueue.clear();
                    PlayerState.unshuffledQueue = null;
                }
            }
        }

        // When the service is not playing, playSong is called.
        if (!isPlaying())
            musicService.playSong();
        // The queue has been reordered in place, so the pager is rebuilt and moved to the playing
        // song without triggering playback.
        viewPager.setAdapter(new SongPagerAdapter(getSupportFragmentManager(), songList.addAll(PlayerState.playlistQueue)? songList : PlayerState.playlistQueue));
        suppressPageSelect = true;
        viewPager.setCurrentItem(PlayerState.currentPosition);
        // Saved asynchronously with apply; initControls and the service read the flag from
        // PlayerState at runtime.
        preferences.edit().putBoolean("shuffle", PlayerState.shuffleEnabled).apply();
    }

    public void applyRepeat() {
        // Flips repeat and saves it. When repeat is on, a completed track leaves the pager where
        // it is.
        PlayerState.repeatEnabled = !PlayerState.repeatEnabled;
        preferences.edit().putBoolean("repeat", PlayerState.repeatEnabled).apply();
    }

    public void shareCurrentSong() {
        // Shares only when currentPosition is inside the queue, and otherwise shows an error
        // toast.
        if (PlayerState.playlistQueue.size() > PlayerState.currentPosition) {
            Uri uri = Uri.fromFile(new File(PlayerState.playlistQueue.get(PlayerState.currentPosition).getPath()));
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("audio/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(share, "Share Sound File"));
        } else
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
    }

    public void moreOption(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_more_option, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each action is checked against the queue bounds first, so an empty or shrunk
                // queue gives a toast instead of an exception.
                switch (item.getItemId()) {
                    case R.id.share: {
                        shareCurrentSong();
                        return true;
                    }
                    case R.id.detail: {
                        if (PlayerState.playlistQueue.size() > PlayerState.currentPosition) {
                            showFileDetails(PlayerState.playlistQueue.get(PlayerState.currentPosition));
                        } else
                            Toast.makeText(MusicActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    case R.id.set_as: {
                        if (PlayerState.playlistQueue.size() > PlayerState.currentPosition) {
                            openRingdroidEditor(PlayerState.playlistQueue.get(PlayerState.currentPosition).getPath());
                        } else
                            Toast.makeText(MusicActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
                return false;
            }


        });
        popup.show();
    }

    public void addToPlaylist(View view) {
        if (PlayerState.playlistQueue.size() > PlayerState.currentPosition) {
            Song song = PlayerState.playlistQueue.get(PlayerState.currentPosition);
            // A song whose id is 1000 is refused; any other id goes to the playlist dialog as a
            // single-element array.
            if (song.getSongId() == 1000L) {
                Toast.makeText(this, "Can't add this song", Toast.LENGTH_SHORT).show();
                return;
            }
            PlaylistUtils.showAddToPlaylistDialog(new long[]{song.getSongId()}, this);
        }
    }

    /**
     * The palette task in flight, kept so a newer art load can cancel it.
     */
    AsyncTask paletteTask;
    /**
     * URI of the last art handed to loadAlbumArt. A repeat call with the same URI returns at once,
     * so staying on one song does not redo the palette or the fade.
     */
    String lastArtUri = "";

    private void loadAlbumArt(final Uri uri) {
        if (lastArtUri.equals(uri.toString())) return;
        lastArtUri = uri.toString();
        // Cancelling with interruption means the older task's onPostExecute does not run, so a
        // slow old palette cannot overwrite the newer colour.
        if (paletteTask != null && !paletteTask.isCancelled()) {
            paletteTask.cancel(true);
        }
        paletteTask = new AsyncTask() {
            // Captured when the task is built, on the UI thread, so the colour fade starts from
            // the overlay colour shown now.
            int startColor = paletteColor;
            Palette palette = null;

            @Override
            protected Object doInBackground(Object[] objects) {
                return generatePalette((Void[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                applyPalette((Void) o);
            }

            protected Void generatePalette(Void... params) {


                try {
                    // Decodes the art through the content resolver and builds a palette off the UI
                    // thread. Any failure, such as missing art, falls back to the palette of the
                    // bundled background drawable.
                    palette = Palette.from(MediaStore.Images.Media.getBitmap(getContentResolver(), uri)).generate();
                } catch (Exception e) {
                    Log.d(TAG, "Exception: " + e.getMessage());
                    palette = Palette.from(BitmapFactory.decodeResource(getResources(),
                            R.drawable.background)).generate();
                }

                return null;
            }

            protected void applyPalette(Void o) {
                super.onPostExecute(o);
                if (palette != null) {
                    // Swatches are tried in a fixed order: dark vibrant, vibrant, light vibrant,
                    // dark muted, muted, light muted. The first one present wins.
                    Palette.Swatch swatch = palette.getDarkVibrantSwatch();
                    if (swatch == null) {
                        swatch = palette.getVibrantSwatch();
                        if (swatch == null) {
                            swatch = palette.getLightVibrantSwatch();
                            if (swatch == null) {
                                swatch = palette.getDarkMutedSwatch();
                                if (swatch == null) {
                                    swatch = palette.getMutedSwatch();
                                    if (swatch == null) {
                                        swatch = palette.getLightMutedSwatch();
                                        if (swatch == null) {
                                            Log.d(TAG, "Sorry, I tried hard but could not find color");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    float[] hsv = new float[3];
                    if (swatch != null) {
                        paletteColor = swatch.getRgb();
                        Color.colorToHSV(paletteColor, hsv);
                        // Lifts brightness into 0.2–1.0 so the overlay never goes near black. A
                        // value of 0.1 becomes 0.2 + 0.08 = 0.28, and 1.0 stays 1.0.
                        hsv[2] = 0.2f + 0.8f * hsv[2]; // value
                        paletteColor = Color.HSVToColor(hsv);
                    }
                }

                // Fades the background out, then reverses once back in. The new image is loaded at
                // the repeat point, when the view is fully transparent, so the swap is hidden.
                ObjectAnimator animator = ObjectAnimator.ofFloat(backgroundImage, View.ALPHA, new float[]{1.0f, 0.0f});
                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.setRepeatCount(1);

                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {


                    }


                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                        Log.d(TAG, "onAnimationRepeat: " + String.valueOf(uri));
                        Picasso.with(MusicActivity.this)
                                .load(uri).into(backgroundImage, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        Log.d(TAG, "onResourceReady: ");
                                    }

                                    @Override
                                    public void onError() {
                                        Log.d(TAG, "onException: ");
                                        // When Picasso cannot load the URI, the bundled background
                                        // is shown instead of leaving the old song's art.
                                        backgroundImage.setImageResource(R.drawable.background);
                                    }


                                });

                    }
                });
                // Blends the overlay from the old colour to the new one. When no swatch was found,
                // paletteColor is unchanged, so start and end match and only the background fades.
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, paletteColor);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        overlayView.setBackgroundColor((int) animator.getAnimatedValue());
                    }

                });
                AnimatorSet set = new AnimatorSet();
                set.playTogether(colorAnimation, animator);
                // Each child animation gets 200 ms, so the overlay colour changes in 200 ms while
                // the background takes about 400 ms to fade out and back.
                set.setDuration(200);
                set.start();


            }
        };
        paletteTask.execute(new Void[0]);
    }

    /**
     * Builds one RotatingImageFragment per song, passing the song and its index. The list is held
     * by reference, so later changes to it show up through getCount.
     */
    private class SongPagerAdapter extends FragmentTabAdapter {
        private List<Song> songs;

        public SongPagerAdapter(FragmentManager fm, List<Song> songs) {
            super(fm);
            this.songs = songs;
        }


        @Override
        public Fragment getItem(int position) {

            return RotatingImageFragment.newInstance(songs.get(position), position);
        }

        @Override
        public int getCount() {
            return songs.size();
        }
    }

    public class PlaybackEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PREPARED means a new track is ready: the disc starts after the delay, the time loop
            // restarts and the panel is redrawn.
            if (intent.getAction().equals(PlayerState.ACTION_PREPARED)) {
                Log.d("pre", "Music Player Prepared");
                applyRotationDelayed();
                startProgressUpdates();
                if (secondaryFragment != null)
                    secondaryFragment.refresh();
            } else if (intent.getAction().equals(PlayerState.ACTION_PAUSED)) {
                Log.d("pre", "Music Player paused");
                // Pauses from outside this screen, for example from a notification, reach the
                // shared flag, the disc and the icon here.
                PlayerState.paused = true;
                pauseRotation();
                playButton.setImageResource(R.drawable.ic_play_circle_outline);
            } else if (intent.getAction().equals(PlayerState.ACTION_PLAY)) {

                Log.d("pre", "Music Player play");
                PlayerState.paused = false;
                resumeRotation();
                // A resume from the notification or a headset also restarts the time display.
                startProgressUpdates();
                playButton.setImageResource(R.drawable.ic_pause_circle_outline);
            } else if (intent.getAction().equals(PlayerState.ACTION_NEXT)) {
                Log.d("pre", "Music Player next");
                // The service has already advanced, so the pager is moved in code with
                // suppressPageSelect set to avoid a second advance.
                suppressPageSelect = true;
                scrollToCurrentSong();
                if (PlayerState.paused)
                    PlayerState.paused = false;
            } else if (intent.getAction().equals(PlayerState.ACTION_PREV)) {
                Log.d("pre", "Music Player prev");
                suppressPageSelect = true;
                jumpToCurrentSong();
                if (PlayerState.paused)
                    PlayerState.paused = false;
            } else if (intent.getAction().equals(PlayerState.ACTION_COMPLETED)) {
                Log.d("pre", "Music Player completed");
                // With repeat on, the same song plays again, so the pager stays on its page.
                if (!PlayerState.repeatEnabled) {
                    suppressPageSelect = true;
                    scrollToCurrentSong();
                }
                if (PlayerState.paused)
                    PlayerState.paused = false;
            } else if (intent.getAction().equals(PlayerState.ACTION_STOP)) {
                Log.d(TAG, " Music payer stop");
                // STOP resets the disc rather than pausing it, so the next start spins from
                // scratch.
                stopRotation();
                playButton.setImageResource(R.drawable.ic_play_circle_outline);
            } else if (intent.getAction().equals("ACTION_TIMER")) {
                Log.d(TAG, " countdown timer is active");

            }

        }
    }

    /**
     * Only addAll(Collection) is replaced; add and addAll(int, Collection) still append as in
     * ArrayList.
     */
    class ReplacingSongList extends ArrayList<Song> {

        public boolean addAll(Collection<? extends Song> c) {
            // Clearing first makes the list a snapshot of c. Because ArrayList.addAll returns
            // whether the list grew, an empty c leaves this list empty and returns false.
            this.clear();
            return super.addAll(c);
        }
    }

    public class DepthPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            // Called for each page with its offset from the centre: 0 is the shown page, -1 one
            // page left and 1 one page right.
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // The same page view may have been shrunk and faded while it sat on the right.
                // These values are reset so it returns to full size when it becomes the shown
                // page.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between 0.75 and 1)
                float scaleFactor = 0.75f + 0.25f * (1 - Math.abs(position));
                // Example: at position 0.4 the page has alpha 0.6, is shifted left by 0.4 widths
                // so it stays in place, and is scaled to 0.75 + 0.25 * 0.6 = 0.9.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }


}
