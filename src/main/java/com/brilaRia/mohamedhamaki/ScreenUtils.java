/*
 * Reads the screen's orientation and size from the given context's resources.
 */
package com.brilaRia.mohamedhamaki;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The screen's width in portrait: its shorter side, in pixels. */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the smaller side gives the same answer in either orientation: a 1080 by 1920
        // display yields 1080 both ways.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
