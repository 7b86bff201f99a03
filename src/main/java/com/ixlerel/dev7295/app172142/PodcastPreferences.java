package com.ixlerel.dev7295.app172142;

import android.content.Context;

/**
 * Player settings. The app has the streaming player only.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
