package com.zalsanex.musicplayer.x2player;

/**
 * Holds shared intent extra keys.
 */
public class IntentExtras {
    /**
     * Key for the extra that names the launching activity.
     */
    public static String CAME_FROM_WHICH_ACTIVITY = "came-from-which-activity";
    /**
     * Key for the library tab MainActivity opens on.
     */
    public static String TAB = "tab";
}
