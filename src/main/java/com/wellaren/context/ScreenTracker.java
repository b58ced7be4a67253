/*
 * Writes each screen view to the info log, tagged "ScreenTracker", as the enum constant's name.
 */
package com.wellaren.context;

import android.util.Log;

import app.base.config.Constants;

/**
 * Stand-in for screen analytics, which are not rebuilt here: each screen view goes to the log.
 */
public class ScreenTracker {
    public void trackScreen(Constants.ScreenType screenType) {
        Log.i("ScreenTracker", screenType.name());
    }
}
