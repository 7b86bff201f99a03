package com.ixlerel.dev7295.app172142;

/**
 * A track's entry in the audio cache: its state, whether its downloaded file is kept (pinned), the
 * file's name in the cache directory and the stored playback progress.
 */
public class CacheItem {

    /**
     * The names are broadcast and saved.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean pinned;
    public CacheState state = CacheState.NONE;
    public String fileName;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
