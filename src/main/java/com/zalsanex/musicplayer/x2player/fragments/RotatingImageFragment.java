/*
 * Shows one song's title, artist and album art as a page and spins the art with an endless linear
 * rotation while playback runs. Tapping the art plays a short press bounce, toggles the spin and
 * reports the new state to the host activity through PlayStateListener. The host can drive the
 * spin through the start, pause, stop, resume and speed methods, which all share the lazily built
 * rotationAnimator and the rotating flag that keeps each call from repeating itself. When the page
 * becomes visible, a one-second timer starts the spin only if the activity is playing and its
 * current position is this page; when the page is hidden, the spin ends and pending posts are
 * dropped.
 */
package com.zalsanex.musicplayer.x2player.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsanex.musicplayer.x2player.MusicActivity;
import com.zalsanex.musicplayer.x2player.PlayerState;
import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.model.Song;
import com.zalsanex.musicplayer.x2player.ui.SongListUtils;

public class RotatingImageFragment extends Fragment {
    /**
     * Index of this page, compared against PlayerState.currentPosition before the timer starts a
     * spin.
     */
    private int position;
    private MusicActivity activity;
    private PlayStateListener listener;
    ImageView imageView;
    ObjectAnimator rotationAnimator;

    CountDownTimer countDownTimer;
    /**
     * True while the art spins; it only becomes true once rotationAnimator exists, which pause and
     * stop rely on.
     */
    private boolean rotating;

    private TextView titleView;
    private TextView artistView;
    private final String TAG = "MyImageFragment";
    private Song audioFile;
    /**
     * startRotation posts to this handler, and hiding the page clears its whole queue.
     */
    Handler handler = new Handler();

    public RotatingImageFragment() {
        //empty constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MusicActivity that also implements PlayStateListener, or these casts
        // throw ClassCastException.
        listener = (PlayStateListener) context;
        activity = (MusicActivity) context;
    }

    public interface PlayStateListener {
        void onPlayStateChanged(boolean playing);
    }

    // Method to create instance of this fragment class
    public static RotatingImageFragment newInstance(Song audioFile, int position) {
        // The song and page index travel in the arguments bundle under "afile" and "pos", so they
        // survive recreation; onCreate reads them back.
        RotatingImageFragment fragment = new RotatingImageFragment();
        Bundle args = new Bundle();
        args.putParcelable("afile", audioFile);
        args.putInt("pos", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, audioFile stays null and position keeps 0.
        if (getArguments() != null) {
            audioFile = getArguments().getParcelable("afile");
            position = getArguments().getInt("pos");
        }
    }

    // Inflate the fragment view by instantiating its layout
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View v = inflater.inflate(R.layout.slidingimages_layout, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.title);
        artistView = (TextView) view.findViewById(R.id.artist);
        titleView.setText(audioFile.getTitle());
        artistView.setText(audioFile.getArtist());
        imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Press bounce: each axis goes from 1 to 0.95 and back through one REVERSE repeat;
                // the set's 200 ms duration applies to each child, so one press lasts about 400
                // ms.
                ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(imageView, "scaleX", 1f, 0.95f);
                ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(imageView, "scaleY", 1f, 0.95f);
                AnimatorSet animatorSet = new AnimatorSet();
                scaleXAnimator.setRepeatCount(1);
                scaleXAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                scaleYAnimator.setRepeatCount(1);
                scaleYAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                animatorSet.setDuration(200);
                animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
                animatorSet.start();

                // Built on first use; "rotation_speed" from shared prefs is the time in ms for one
                // full turn, 3000 by default.
                if (rotationAnimator == null) {
                    rotationAnimator = ObjectAnimator.ofFloat(imageView, "rotation", 0, 360);
                    rotationAnimator.setDuration(((MusicActivity) getActivity()).getSharedPrefs().getInt("rotation_speed", 3000));
                    rotationAnimator.setInterpolator(new LinearInterpolator());
                    rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                }
                if (rotating) {
                    // Animator.pause needs KitKat; on older systems cancel is used, so the next
                    // start begins again from 0 degrees.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        rotationAnimator.pause();
                    } else {
                        rotationAnimator.cancel();
                    }
                    rotating = false;
                } else {
                    // Only a paused spin can resume; a new or ended one has to start.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && rotationAnimator.isPaused()) {
                        rotationAnimator.resume();
                    } else {

                        rotationAnimator.start();
                    }
                    rotating = true;
                }

                // The listener gets the state after the toggle, so true means the spin just
                // started.
                listener.onPlayStateChanged(rotating);
            }
        });
        // Loads the image for audioFile into imageView through SongListUtils.
        SongListUtils.showAlbumArtFallback(getActivity(), audioFile, imageView);
    }


    /**
     * Does nothing if already spinning; otherwise posts with zero delay, so the animator is built
     * and started on a later pass of the handler's loop rather than inside the caller, and a
     * hidden page can still drop it.
     */
    public void startRotation() {
        if (!rotating) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "applyAnimation");
                    rotating = true;
                    if (rotationAnimator == null) {
                        Log.d(TAG, "applyAnimationifffffffffff");
                        rotationAnimator = ObjectAnimator.ofFloat(imageView, "rotation", 0, 360);
                        // Outside a MusicActivity with prefs, or when detached, the spin falls
                        // back to 3000 ms per turn.
                        if (getActivity() != null && getActivity() instanceof MusicActivity && ((MusicActivity) getActivity()).getSharedPrefs() != null) {
                            rotationAnimator.setDuration(((MusicActivity) getActivity()).getSharedPrefs().getInt("rotation_speed", 3000));
                        } else {
                            rotationAnimator.setDuration(3000);
                        }
                        rotationAnimator.setInterpolator(new LinearInterpolator());
                        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                    }

                    rotationAnimator.start();
                    // The duration is read again after start, so an animator built earlier picks
                    // up a changed pref; with 5000 stored, one turn takes 5 s.
                    int duration = 3000;
                    if(getActivity() != null && getActivity() instanceof  MusicActivity && ((MusicActivity)getActivity()).getSharedPrefs() != null) {
                        duration = ((MusicActivity)getActivity()).getSharedPrefs().getInt("rotation_speed", 3000);
                    }
                    rotationAnimator.setDuration(duration);
                }
            };
            handler.postDelayed(runnable,0);

        }
    }

    /**
     * KitKat and later keep the angle with pause; older systems cancel, losing it.
     */
    public void pauseRotation() {
        if (rotating) {
            Log.d(TAG, "pause");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                rotationAnimator.pause();
            } else {
                rotationAnimator.cancel();
            }
            rotating = false;
        }
    }

    /**
     * end finishes the animator instead of pausing it, so a later resumeRotation finds it not
     * paused and goes through startRotation again.
     */
    public void stopRotation() {
        if (rotating) {
            Log.d(TAG, "cancel");
            rotationAnimator.end();
            rotating = false;
        }
    }

    /**
     * Resumes from the kept angle only when a paused animator exists on KitKat or later; every
     * other case restarts through startRotation.
     */
    public void resumeRotation() {
        if (!rotating) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (rotationAnimator != null && rotationAnimator.isPaused()) {
                    rotationAnimator.resume();
                    rotating = true;
                } else {
                    startRotation();
                }
            } else {
                startRotation();
            }
        }
    }


    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("myImageFragment", "pos : " + position + " visible : " + isVisibleToUser);
        if (isVisibleToUser) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = new CountDownTimer(1000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    Log.d("apply", "applyCDRotationAnimation");
                    if (imageView != null && activity.isPlaying() && PlayerState.currentPosition == position) {
                        startRotation();
                    }
                }
            };
            countDownTimer.start();

        } else {
            // On hide, removeCallbacksAndMessages(null) also drops any startRotation post that has
            // not run yet.
            if (rotationAnimator != null) {
                stopRotation();
                handler.removeCallbacksAndMessages(null);
            }
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }
    }

    /**
     * Sets the ms per turn on an existing animator only; if none exists yet, startRotation later
     * reads the pref instead.
     */
    public void changeRotationSpeed(int speed) {
        Log.d(TAG, "chageRotationSpeed: "+speed);
        if (getActivity() instanceof MusicActivity) {
            if (rotationAnimator != null) {
                rotationAnimator.setDuration(speed);
            }
        }
    }
}
