/*
 * Reads the tags of the first asset descriptor passed in and passes them to the callback given at
 * construction, or passes null when the source can't be read.
 */
package com.ixlerel.dev7295.app172142;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track and closes its descriptor.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

    private final InfoTask.Callback callback;

    public AssetInfoTask(InfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the track's bytes inside the asset file; only files[0] is
            // used.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // This runs on success and failure alike, so the retriever is released and the
            // descriptor closed exactly once per call.
            release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
