/*
 * Opens the file at the first path with MediaMetadataRetriever, reads its tags through readTags
 * and hands the result to the callback in onPostExecute; the callback gets null when the retriever
 * throws.
 */
package com.ixlerel.dev7295.app172142;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track file on the device.
 */
public class LocalTrackInfoTask extends InfoTask<String, TrackInfo> {

    private final InfoTask.Callback callback;

    public LocalTrackInfoTask(InfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first path is read, and a path the retriever cannot open throws here, so
            // the callback gets null.
            retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
