package com.zalsanex.musicplayer.x2player;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowTransportControls;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's media session service, which Robolectric leaves out: a session's
 * metadata and playback state reach its controllers, and a controller's transport controls and
 * media buttons reach the session's callback, as on a device.
 */
public class HostMediaSessions {
    static class Session {
        MediaMetadata metadata;
        PlaybackState state;
        MediaSession.Callback callback;
    }

    static final Map<MediaSession.Token, Session> SESSIONS = new HashMap<>();

    static Session of(MediaSession.Token token) {
        Session session = SESSIONS.get(token);
        if (session == null) {
            SESSIONS.put(token, session = new Session());
        }
        return session;
    }

    @Implements(MediaSession.class)
    public static class LinkedSession extends ShadowMediaSession {
        @RealObject
        MediaSession real;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            of(real.getSessionToken()).metadata = metadata;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            of(real.getSessionToken()).state = state;
        }

        /**
         * The handler is ignored: transport controls and media buttons reach this callback at once
         * on the calling thread, where the platform posts each call to the handler's thread.
         */
        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            of(real.getSessionToken()).callback = callback;
        }

        @Resetter
        public static void reset() {
            SESSIONS.clear();
            ShadowMediaSession.reset();
        }
    }

    @Implements(MediaController.class)
    public static class LinkedController extends ShadowMediaController {
        @RealObject
        MediaController real;

        @Implementation
        protected MediaMetadata getMetadata() {
            return of(real.getSessionToken()).metadata;
        }

        @Implementation
        protected PlaybackState getPlaybackState() {
            return of(real.getSessionToken()).state;
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            MediaSession.Callback callback = of(real.getSessionToken()).callback;
            return callback != null && callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class LinkedTransportControls extends ShadowTransportControls {
        private MediaSession.Callback callback() {
            MediaController controller = ReflectionHelpers.getField(realTransportControls, "this$0");
            MediaSession.Callback callback = of(controller.getSessionToken()).callback;
            return callback != null ? callback : new MediaSession.Callback() {
            };
        }

        @Implementation
        protected void play() {
            super.play();
            callback().onPlay();
        }

        @Implementation
        protected void pause() {
            super.pause();
            callback().onPause();
        }

        @Implementation
        protected void stop() {
            super.stop();
            callback().onStop();
        }

        @Implementation
        protected void skipToNext() {
            super.skipToNext();
            callback().onSkipToNext();
        }

        @Implementation
        protected void skipToPrevious() {
            super.skipToPrevious();
            callback().onSkipToPrevious();
        }
    }
}
