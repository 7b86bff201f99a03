package com.ixlerel.dev7295.app172142;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A lookup of a track's information off the main thread; the screens hold the running one so they
 * can cancel it.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Callback {
        /**
         * Called on the main thread; info is null when the file could not be read.
         */
        void onTrackInfo(TrackInfo info);
    }

    /**
     * The tags of the source the retriever was set to.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
