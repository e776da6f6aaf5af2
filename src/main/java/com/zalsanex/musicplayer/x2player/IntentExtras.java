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
     * Key for the library tab MainActivity opens on; the widgets pass it as LAUNCH_EXTRA.
     */
    public static String TAB = "tab";
    public static String LAUNCH_EXTRA = TAB;
}
