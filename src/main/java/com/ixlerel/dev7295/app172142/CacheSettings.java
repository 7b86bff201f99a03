package com.ixlerel.dev7295.app172142;

import android.os.Environment;

/**
 * The audio cache's settings. Downloaded files are kept until deleted, and queued downloads start
 * only when the user asks for them.
 */
public class CacheSettings {

    private static final boolean KEEP_FILES = true;
    private static final boolean AUTO_DOWNLOAD = false;

    /**
     * The cache lies on the external storage, which must be mounted for writing.
     */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isKeepFilesEnabled() {
        return KEEP_FILES;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }
}
