/*
 * Writes the map that AudioCacheService holds under the requested file name into that private file
 * on the worker thread, then reports the result by local broadcast. On Android O and later, each
 * start enters the foreground with a low-importance notification. That notification is removed
 * after each request is handled.
 */
package com.ixlerel.dev7295.app172142;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under FILENAME to that file and reports
 * SAVED, CANCELLED or ERROR with FILENAME. It is started with startForegroundService, so each
 * start enters the foreground until the save ends.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The worker thread sets it and onDestroy cancels it from the main thread, hence volatile.
     */
    private volatile CancelSignal saveTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so the notification
        // is up before the save begins. Creating an existing channel again does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (saveTask != null) {
            saveTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // The result stays ERROR when no map is registered under the name or when save throws.
        String result = "ERROR";
        if (map != null) {
            saveTask = new CancelTracker();
            try {
                map.save(this, fileName, saveTask);
                // save returns without writing when cancelled, and that is reported as CANCELLED.
                result = saveTask.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            saveTask = null;
        }
        Intent reply = new Intent("com.ixlerel.dev7295.app172142.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ixlerel.dev7295.app172142.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
