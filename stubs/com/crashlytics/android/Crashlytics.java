/*
 * Stand-in for Crashlytics crash reporting, which is not rebuilt here: it reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
