package com.ixlerel.dev7295.app172142;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Column layouts are designed for a phone in portrait, 360dp wide; screens of tablet size
 * (600dp smallest width and up) adapt their column count to their width.
 */
public class DisplayUtils {

    public static boolean isAdaptiveLayout(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    /**
     * The width, in pixels, for which a layout's column count is given.
     */
    public static int getReferenceWidth(Context context) {
        return Math.round(360 * context.getResources().getDisplayMetrics().density);
    }
}
