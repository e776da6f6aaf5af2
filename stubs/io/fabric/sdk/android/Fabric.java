/*
 * Stand-in for Fabric's start-up, which is not rebuilt here: it starts nothing and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Fabric.with initialises the kits it is given; here the kits are ignored.
     */
    public static void with(Context context, Object... kits) {
    }
}
