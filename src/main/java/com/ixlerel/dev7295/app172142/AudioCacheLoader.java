/*
 * Loads one named cache file into a fresh AudioCacheMap on the service's worker thread. The map is
 * registered under the file name only when the load ran to the end, and the answer is a local
 * broadcast whose action ends in the result.
 */
package com.ixlerel.dev7295.app172142;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved in the file named by FILENAME, registers it with AudioCacheService
 * under that name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The worker thread sets it and onDestroy cancels it from the main thread, hence volatile; it
     * is null between requests.
     */
    private volatile CancelSignal loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FILENAME");
        String result;
        AudioCacheMap map = new AudioCacheMap();
        loadTask = new CancelTracker();
        try {
            // A cancelled load may have read only part of the file, so its map is dropped rather
            // than registered.
            map.load(this, fileName, loadTask);
            if (loadTask.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, which it extends, so a missing
            // file is told apart from an unreadable one.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        loadTask = null;
        Intent reply = new Intent("com.ixlerel.dev7295.app172142.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ixlerel.dev7295.app172142.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is only echoed from the request, and is false when absent.
        reply.putExtra("com.ixlerel.dev7295.app172142.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixlerel.dev7295.app172142.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
