package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for the Crashlytics crash-report service, which can't be had here: start does nothing.
 */
public class Crashlytics {

    public static void start(Context context) {
    }
}
