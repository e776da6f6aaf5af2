/*
 * Stand-in for Google Mobile Ads, which is not rebuilt here: it loads and shows no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Empty body: the real MobileAds.initialize starts the ads SDK and checks its arguments.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
