package com.zalsanex.musicplayer.x2player;

import com.zalsanex.musicplayer.x2player.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * Player state shared as static fields with no synchronization. SongListFragment matches
 * currentSongId against song ids and reads playlistQueue for the queue view.
 */
public class PlayerState {

    public static List<Song> unshuffledQueue;
    public static String keyA = "$#@!%$!#M%e#D*i)a(P5r3e6p5ar1e5e";
    public static String keyB = "$#@!%$!#M%e#D*i)a(p2l4a6y9";
    public static String keyC = "$#@!%$!#M%e#D*i)a(p8a4u3s2e9";
    public static String keyD = "$#@!%$!#M%e#D*i)a(n4e9x2t1";
    public static String keyE = "$#@!%$!#M%e#D*i)a(p6r4e3v2";
    public static String keyF = "$#@!%$!#M%e#D*i)a(s0t6o9p";
    public static String keyG = "$#@!%$!#M%e#D*i)a(sc0to6om9ple4tr";
    /**
     * The names the screens listen for, each the key the service sends at that point.
     */
    public static String ACTION_PREPARED = keyA, ACTION_TRACK_CHANGED = keyA, ACTION_PLAY = keyB,
            ACTION_PAUSED = keyC, ACTION_PAUSE = keyC, ACTION_NEXT = keyD, ACTION_PREV = keyE,
            ACTION_PREVIOUS = keyE, ACTION_STOP = keyF, ACTION_COMPLETED = keyG;
    public static List<Song> playlistQueue = new ArrayList<>();
    public static boolean paused = false, shuffleEnabled = false, repeatEnabled = false, muted = false;
    public static int currentPosition = 0, currentIndex = -1, librarySize = 0;
    public static long currentSongId = -1;
    public static boolean serviceBound = false;
}
