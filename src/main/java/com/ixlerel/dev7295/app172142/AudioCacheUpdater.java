/*
 * Keeps a stored audio cache map up to date in the background. A SET_DOWNLOADED intent loads the
 * map from a named file, marks one key as downloaded at a given path, and saves the map back. The
 * outcome is reported as a SAVED, ERROR or CANCELLED local broadcast. onStartCommand runs on the
 * main thread before each intent is queued: from Android O it puts the service in the foreground,
 * and it handles CANCEL by cancelling the tracker in cacheTask, which the worker thread sets
 * around each load and save.
 */
package com.ixlerel.dev7295.app172142;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Sends every result broadcast. It is set in onCreate, which runs before any intent reaches
     * onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The same id names the channel created in onCreate and the notification built in
     * onStartCommand, so the two must stay equal.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * True only between startForeground and stopForeground; it is checked so that stopForeground
     * is skipped when the service never went foreground, as happens below Android O.
     */
    private boolean isForeground;

    /**
     * Tracker for the load or save now running. The worker thread writes it, and the main thread
     * reads it in onStartCommand and onDestroy.
     */
    private CancelSignal cacheTask;

    /**
     * IntentService uses this name for its worker thread.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Low importance with no lights,
        // vibration or badge keeps the saving notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling lets a running load or save stop early. The field is read once, because the
        // worker thread clears it when a load or save ends.
        CancelSignal task = cacheTask;
        if (task != null) {
            task.cancel();
            cacheTask = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every failure breaks out of this labelled block, so each path still reaches the
        // foreground cleanup after it.
        handleIntent: {
            if (intent == null)
                break handleIntent;

            String action = intent.getAction();
            if ("com.ixlerel.dev7295.app172142.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String src = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.AUDIO_CACHE_FILENAME");
                String hash = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.KEY");
                String path = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.PATH");
                // All three extras must be non-empty. Otherwise an ERROR broadcast carrying the
                // request's extras is sent, and nothing is loaded or saved.
                if ((src == null) || (src.length() <= 0) || (hash == null) || (hash.length() <= 0) ||
                        (path == null) || (path.length() <= 0)) {
                    broadcastError(intent);
                    break handleIntent;
                }
                AudioCacheMap map = new AudioCacheMap();
                // The tracker is also kept in a local, because onDestroy, on another thread, may
                // cancel it and null the field during load or save.
                CancelSignal task = new CancelTracker();
                cacheTask = task;
                try {
                    map.load(this, src, task);
                    if (task.isCancelled()) {
                        broadcastCancelled(intent);
                        cacheTask = null;
                        break handleIntent;
                    }
                    cacheTask = null;
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(intent);
                    cacheTask = null;
                    break handleIntent;
                }
                // register the downloaded file in the cache map
                map.setPath(hash, path);
                map.setComplete(hash, true);
                map.setState(hash, CacheItem.CacheState.DOWNLOADED);
                // write cache updates to file
                if ((src == null) || (src.length() <= 0)) {
                    broadcastError(intent);
                    break handleIntent;
                }
                // The save gets a new tracker, so its cancelled state starts clear and a CANCEL
                // arriving now stops the save.
                task = new CancelTracker();
                cacheTask = task;
                try {
                    map.save(this, src, task);
                    if (task.isCancelled()) {
                        broadcastCancelled(intent);
                        break handleIntent;
                    }
                    cacheTask = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(intent);
                    break handleIntent;
                }
                // The SAVED broadcast carries all extras of the request, so receivers can tell
                // which key and path were stored.
                Intent localIntent = new Intent();
                localIntent.setAction("com.ixlerel.dev7295.app172142.AudioCacheUpdater.broadcast.SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    localIntent.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(localIntent);
            } else if ("com.ixlerel.dev7295.app172142.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
        // Reached after every outcome, including a null intent and the CANCEL action.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // From Android O, every non-null intent, CANCEL included, first puts the service in
            // the foreground with the saving notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false).build();
                this.isForeground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            // CANCEL must be handled here on the main thread. onHandleIntent runs queued intents
            // one at a time, so it would only see a CANCEL after the running save had ended.
            if ((action != null) && action.equals("com.ixlerel.dev7295.app172142.AudioCacheUpdater.action.CANCEL")) {
                CancelSignal task = cacheTask;
                if (task != null)
                    task.cancel();
                stopForeground(true);
                this.isForeground = false;
                stopSelf();
            }
        }
        // Queues the intent for onHandleIntent on the worker thread; a CANCEL is queued as well,
        // and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Copies the request's extras so that receivers can match the error to the request that
     * failed.
     */
    private void broadcastError(Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixlerel.dev7295.app172142.AudioCacheUpdater.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            localIntent.putExtras(intent);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Copies the request's extras in the same way as the SAVED broadcast.
     */
    private void broadcastCancelled(Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.ixlerel.dev7295.app172142.AudioCacheUpdater.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            localIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(localIntent);
    }
}
