/*
 * Keeps a map of downloaded audio files keyed by source URI, and drives four helper services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) by starting them with
 * intents and listening for their local broadcasts. Requests arrive either through the
 * CacheOperations methods of the bound instance or as actions in onStartCommand, and most of them
 * change the current cacheMap and start a helper. Replies reach the four inner receivers
 * registered in onCreate; these update the map, send AudioCache.broadcast.* events and release the
 * shared foreground notification. The current key, the static map registry, the saving/loading key
 * guards and the load/save timestamps are shared by all of these paths, so the order in which they
 * are touched matters.
 */
package com.ixlerel.dev7295.app172142;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands this instance to clients wrapped in a ServiceBinder, so the public methods below
 * run on the caller's thread, while the receivers run on the main thread through
 * LocalBroadcastManager.
 */
public class AudioCacheService extends Service implements CacheOperations {

    //Broadcast receivers
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver field is non-null only while registered: onCreate builds and registers a
     * receiver only when its field is null, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate; every broadcast helper and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    //Cache settings
    private String currentCacheKey = "";
    /**
     * Passed as the first constructor argument to each AudioCacheMap created in this service: at
     * field initialisation, in switchCacheKey and in onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    //State flags and values
    private long lastLoadTime;
    /**
     * Paired with lastLoadTime: isSaveNeeded is true only when lastLoadTime is later. lastLoadTime
     * moves on every item status change and every applied load; this field moves only when the
     * saver reports SAVED for the key being saved.
     */
    private long lastSaveTime;
    /**
     * Key of the save in flight. startSaver skips a key equal to it, and a saver reply counts only
     * when its key matches. SAVED, CANCELLED and ERROR clear it, and onCreate and onDestroy reset
     * it. Until onCreate it is null, which matches no key.
     */
    private String savingFileName;
    /**
     * Key of the load in flight; startLoader skips a key equal to it. Loader CANCELLED,
     * FILE_NOT_FOUND, ERROR and a LOADED for the current key clear it.
     */
    private String loadingFileName;
    /**
     * Key whose load is held back until a save ends. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and it is cleared when startLoader or a LOADED handles that key, so it
     * is never loaded twice.
     */
    private String pendingLoadKey = "";

    //Notification
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Obtained in onCreate. It is used to post progress under the same ID that startForeground
     * uses, so progress replaces the content of the foreground notification instead of adding a
     * second one.
     */
    private NotificationManager notificationManager;
    /**
     * URIs with a download in flight. It is created on first add and set back to null when
     * emptied, and isPendingDownload treats null as empty. downloadAudio returns early for a URI
     * in this set, so a repeated request neither starts a second download nor raises
     * activeDownloadCount a second time.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. It is raised by every downloadAudio
     * call that queues a download. It is lowered by each DOWNLOADED, CANCELLED or ERROR
     * that belongs to a tracked download. On reaching zero it is clamped to 0, the cache is saved
     * if changed, and the foreground notification is removed.
     */
    private int activeDownloadCount;

    /**
     * When non-null, it is told of each status change after the local STATUS_CHANGE broadcast.
     */
    private CacheOperations.StatusListener externalListener;

    /**
     * Every download reposts the same notification ID, so concurrent downloads share one
     * notification. The counter records how many download endings must arrive before
     * stopForeground may remove it.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    //Cache map static cache list implementation
    private static Map<String, AudioCacheMap> serviceCacheMap;
    /**
     * Process-wide registry of maps by cache key, created on the first valid put. A null map
     * removes the key's entry, and an empty or null key is ignored; this keeps null keys and
     * values away from ConcurrentHashMap, which rejects them. startSaver registers the map here
     * and then passes only the key in the saver intent.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (serviceCacheMap == null) {
                serviceCacheMap = new ConcurrentHashMap<>();
            }
            if (serviceCacheMap != null) {
                if (cacheMap != null) {
                    serviceCacheMap.put(fileName, cacheMap);
                } else {
                    serviceCacheMap.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any put, and for an unregistered key.
     * switchCacheKey takes null to mean the map must be created and loaded from storage.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (serviceCacheMap != null) {
                return serviceCacheMap.get(fileName);
            }
        }
        return null;
    }

    /**
     * Saves a persistent flag "notfound_<key>" in the private preferences file
     * "AudioCacheService". loadAndMergeCache reads this flag and skips any key that carries it.
     * apply() writes in the background, so the flag is visible in memory at once but reaches disk
     * later.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    //Listeners
    private AudioCacheMap.CacheEventListener deleteListener = new AudioCacheMap.CacheEventListener() {
        // Success sends DELETED with both paths. Failure sends ERROR keyed by the public path,
        // with a message that names the private path. The listener is attached to every map this
        // service creates or adopts.
        @Override
        public final void onDeleteResult(String publicPath, String privatePath, boolean success) {
            if (success) {
                broadcastDeleted(publicPath, privatePath);
            } else {
                broadcastErrorMessage(publicPath, getString(R.string.unable_to_delete_file, privatePath));
            }
        }

    };
    /**
     * Built at construction, so the public query methods work even before onCreate. Its status
     * listener is attached only in onCreate, and onDestroy sets the field to null, after which the
     * public methods return their empty defaults.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    private CacheOperations.StatusListener itemStatusListener = new CacheOperations.StatusListener() {
        @Override
        public final void onStatusChanged(String publicPath, CacheItem.CacheState status) {
            // The timestamp is set before broadcasting, so any status change makes isSaveNeeded
            // true until a later save completes. For example, a change at t=5000 after a save at
            // t=4000 means a save is needed.
            lastLoadTime = System.currentTimeMillis();
            broadcastStatusChange(publicPath, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(publicPath, status);
            }
        }
    };

    /**
     * Does nothing for an empty key, a null map, or a key already being saved. The map is
     * registered under the key first because the saver intent carries only the key. ContextCompat
     * calls startForegroundService on API 26 and later, and startService on older versions.
     */
    private void startSaver(String cacheKey, AudioCacheMap cacheMap) {
        if (cacheKey != null && cacheKey.length() > 0 && cacheMap != null) {
            if (!cacheKey.equals(savingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                putCacheMap(cacheKey, cacheMap);
                intent.putExtra("com.ixlerel.dev7295.app172142.extra.FILENAME", cacheKey);
                savingFileName = cacheKey;
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * The result comes back through AudioCacheLoaderReceiver. Calling again with a key already
     * loading does nothing, so a repeated LOAD_CACHE request does not start a second loader.
     */
    final void startLoader(String cacheKey) {
        if (cacheKey != null && cacheKey.length() > 0) {
            if (!cacheKey.equals(loadingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev7295.app172142.extra.FILENAME", cacheKey);
                loadingFileName = cacheKey;
                startService(intent);
                // Clearing this stops the saver receiver from starting the same key again after
                // the next save ends.
                if (cacheKey.equals(pendingLoadKey)) {
                    pendingLoadKey = "";
                }
            }
        }
    }

    /**
     * If no map is registered for the key, a new empty map becomes current and is registered at
     * once, and a loader is started to fill it; LOADED for that key later calls this method again
     * with merge set. Otherwise the registered map is adopted and the service's listeners are
     * attached to it.
     */
    private void switchCacheKey(String cacheKey, boolean merge) {
        AudioCacheMap newCache = AudioCacheService.getCacheMap(cacheKey);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = itemStatusListener;
            putCacheMap(cacheKey, cacheMap);
            startLoader(cacheKey);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = itemStatusListener;
            // The merge runs only when requested and when the objects differ, so a LOADED for a
            // map that is already current leaves it alone. With merge false, the items of the
            // outgoing map stay only under its own key.
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set after the map in both branches; downloads started after this carry the new key in
        // AUDIO_CACHE_FILENAME.
        currentCacheKey = cacheKey;
    }

    private void saveCacheKey(String cacheKey) {
        startSaver(cacheKey, cacheMap);
    }

    /**
     * Called when the last tracked download ends and from onDestroy, so nothing is written unless
     * an item changed since the last completed save.
     */
    private void saveCurrentCache() {
        if (isSaveNeeded()) {
            saveCacheKey(currentCacheKey);
        }
    }

    /**
     * This and the other broadcast helpers send only through LocalBroadcastManager, with
     * CATEGORY_DEFAULT, so only receivers in this process registered with a matching filter get
     * them.
     */
    final void broadcastLoaded(String cacheKey) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev7295.app172142.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev7295.app172142.extra.FILENAME", cacheKey);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state goes out as its enum name, so receivers must map the string back with
     * CacheState.valueOf or a comparison against the name.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev7295.app172142.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev7295.app172142.extra.STATUS", status.name());
        intent.putExtra("com.ixlerel.dev7295.app172142.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String cacheKey) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev7295.app172142.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev7295.app172142.extra.FILENAME", cacheKey);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheKey) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev7295.app172142.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev7295.app172142.extra.FILENAME", cacheKey);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, this sets no ERROR_MESSAGE and sets FILE to an empty string,
     * so listeners cannot tell which file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev7295.app172142.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev7295.app172142.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev7295.app172142.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev7295.app172142.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.ixlerel.dev7295.app172142.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from the downloader receiver and from the updater receiver, so listeners can get
     * DOWNLOADED for a URI that belongs to another cache key.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev7295.app172142.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev7295.app172142.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadAudio when the cached flag is set and the file exists, in place of starting
     * a download; no notification is involved.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev7295.app172142.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev7295.app172142.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev7295.app172142.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev7295.app172142.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    //Public interface implementation
    public final boolean isInCache(String key) {
        // Reports whether the map has any entry for the key, whatever its state. isCached instead
        // checks the cached flag, which DOWNLOADED sets and a deletion clears.
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Returns an empty string instead of null once onDestroy has cleared the map.
     */
    public final String getCachedFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public final String getTempFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getTempFilePath(key);
        }
        return "";
    }

    /**
     * Returns true as soon as the item is marked cached and storage is writable, even though
     * FileDeleteTask deletes the file later and may fail; the outcome arrives as a DELETED or
     * ERROR broadcast. It returns false for a null or empty key, unwritable storage, an item not
     * marked cached, or no map. A cached item whose path is empty also returns true, and nothing
     * is done.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (CacheSettings.isStorageWritable()) {
                    if (cacheMap.isCached(key)) {
                        final String filePath = cacheMap.getFilePath(key);
                        if (filePath != null && filePath.length() > 0) {
                            File cachedFile = new File(filePath);
                            if (cachedFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean deleted) {
                                        // Clearing the flag and resetting the state to READY lets
                                        // a later downloadAudio fetch the file again. The state
                                        // change also passes through itemStatusListener, which
                                        // marks the cache as needing a save.
                                        if (deleted) {
                                            cacheMap.setCached(key, false);
                                            cacheMap.setState(key, CacheItem.CacheState.READY);
                                            broadcastDeleted(key, filePath);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                });
                                deleteTask.execute(filePath);
                            } else {
                                //File doesn't exist, we need to sync the cache map
                                cacheMap.setCached(key, false);
                                cacheMap.setState(key, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Acts only on items in the QUEUED or DOWNLOADING state, and asks FileDownloader to cancel
     * through an intent. The item's state and the foreground count change only when
     * FileDownloaderReceiver later gets CANCELLED for this URI.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState cacheState = cacheMap.getState(fromUri);
                if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                    Context context = getApplicationContext();
                    Intent cancelIntent = new Intent("com.ixlerel.dev7295.app172142.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
                    cancelIntent.putExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI", fromUri);
                    cancelIntent.putExtra("com.ixlerel.dev7295.app172142.extra.TIMESTAMP", System.currentTimeMillis());
                    // The current key goes with the cancel request, as it does with downloads, so
                    // the request and its reply can be matched to this map.
                    cancelIntent.putExtra("com.ixlerel.dev7295.app172142.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Same as downloadAudio with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return downloadAudio(fromUri, false, false, null);
    }

    /**
     * Returns true if the URI is already pending, if it is cached and its file exists, or if a new
     * download was queued. Returns false when the map is null, the URI is empty, or storage is not
     * writable. An item flagged as cached whose file is gone falls through and is downloaded
     * again.
     */
    public final boolean downloadAudio(final String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String privatePath = cacheMap.getFilePath(fromUri);
                    File cachedFile = new File(privatePath);
                    if (cachedFile.exists()) {
                        // Example: overwrite false, cached true, file present. The state becomes
                        // READY, ALREADY_IN_CACHE is sent, and neither a notification nor
                        // FileDownloader is started.
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, privatePath);
                        return true;
                    }
                }
                if (CacheSettings.isStorageWritable()) {
                    // Set before anything else so that cancelDownload, which accepts only QUEUED
                    // or DOWNLOADING, can cancel the request right away.
                    cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                    String dirPath = cacheMap.getDirectory();
                    File dir = new File(dirPath);
                    // Creates the cache directory and any missing parents before a destination
                    // name inside it is generated; the return value is ignored.
                    dir.mkdirs();

                    // The generated name is stored on the item first, so TO_PATH is the path
                    // getFilePath reports for it, the same path DOWNLOADED later sends back.
                    String privatePath = cacheMap.generateFileName(fromUri);
                    cacheMap.setFileName(fromUri, privatePath);
                    String predefinedName = cacheMap.getFilePath(fromUri);

                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI", fromUri);
                    intent.putExtra("com.ixlerel.dev7295.app172142.extra.TO_PATH", predefinedName);
                    intent.putExtra("com.ixlerel.dev7295.app172142.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ixlerel.dev7295.app172142.extra.AUTOPLAY", autoPlay);

                    // The receivers compare this key with currentCacheKey to decide whether a
                    // reply belongs to the map in use or must go to AudioCacheUpdater.
                    intent.putExtra("com.ixlerel.dev7295.app172142.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                    intent.putExtra("com.ixlerel.dev7295.app172142.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        intent.putExtra("com.ixlerel.dev7295.app172142.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }

                    intent.putExtra("com.ixlerel.dev7295.app172142.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.ixlerel.dev7295.app172142.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // The foreground notification is shown only for a download that is queued,
                    // so each raise of activeDownloadCount is released by its download's end.
                    startForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    startService(intent);
                    // Added only after the start request, so a later call for the same URI returns
                    // true at isPendingDownload without raising the count again.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns an empty string when there is no map, as after onDestroy.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * This and the other setters below pass straight through to the map and do nothing once
     * onDestroy has cleared it.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(key, flag);
        }
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressState(String key, int progress, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndState(key, progress, state);
        }
    }
    /**
     * Returns CacheItem.empty() rather than null when there is no map, so callers need no null
     * check.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }


    /**
     * Because it is a set, adding the same URI again, as on repeated DOWNLOADING events, stores it
     * only once.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe for both the set and the URI, because the set is null whenever no download is
     * pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && (fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * isCurrent is true when the download was started under the key that is current now. An event
     * with any other key is still applied to this map if the URI has an entry in it. The
     * DOWNLOADED, PROGRESS and CANCELLED branches return early; DOWNLOADING and ERROR fall through
     * to later checks that cannot match their action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String cacheKey = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (cacheKey != null && cacheKey.equals(currentCacheKey));

            if ("com.ixlerel.dev7295.app172142.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The URI is re-added to the pending set, so a download reported by the
                    // downloader also blocks duplicate downloadAudio calls. The foreground count
                    // is not changed here.
                    if (isCurrent ||
                            cacheMap.contains(fromUri)) { //still in cache
                        String toPath = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                        addPendingDownload(fromUri);

                        //rebroadcast
                        Intent newIntent = new Intent();
                        // The state is rebroadcast under the AudioCache action name, so UI
                        // listeners need only the AudioCache.* filters, not the FileDownloader
                        // ones.
                        newIntent.setAction("com.ixlerel.dev7295.app172142.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        newIntent.putExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI", fromUri);
                        newIntent.putExtra("com.ixlerel.dev7295.app172142.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            }
            if ("com.ixlerel.dev7295.app172142.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent ||
                            cacheMap.contains(fromUri)) { //still in cache
                        String toPath = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.TO_PATH");
                        // The cached flag is set before the state, so a listener that reacts to
                        // DOWNLOADED through itemStatusListener already sees the item as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        {
                            //autoplay
                            boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev7295.app172142.extra.AUTOPLAY", false);
                            if (autoPlay) {
                                PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev7295.app172142.extra.AUTOPLAY_INTENT");
                                if (autoPlayIntent != null) {
                                    // A cancelled PendingIntent is ignored, so the pending-set
                                    // cleanup and the count release below still run.
                                    try {
                                        autoPlayIntent.send();
                                    } catch (PendingIntent.CanceledException ignore) {
                                        //ignore
                                    }
                                }
                            }
                        }
                        // Computed before the URI is removed from the set. For example, with a
                        // current key and two tracked downloads the count is 2: the first
                        // DOWNLOADED lowers it to 1 and the notification stays; the second brings
                        // it to 0, saves if needed and removes the notification.
                        boolean found = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (found) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the branch above already updated the current map because
                    // the URI had an entry, so a download under another key can update both the
                    // current map and that key's cache file.
                    if (!isCurrent) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.TO_PATH");
                        if ((cacheKey != null && !cacheKey.isEmpty())
                                && (fromUri != null && !fromUri.isEmpty())
                                && (toPath != null && !toPath.isEmpty())
                        ) {
                            Intent updaterIntent = new Intent("com.ixlerel.dev7295.app172142.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT,
                                // is copied onto the updater intent. Then the cache key is set,
                                // and KEY and PATH are added.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.ixlerel.dev7295.app172142.extra.AUDIO_CACHE_FILENAME", cacheKey);
                            updaterIntent.putExtra("com.ixlerel.dev7295.app172142.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.ixlerel.dev7295.app172142.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.ixlerel.dev7295.app172142.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent ||
                            cacheMap.contains(fromUri)) { //still in cache
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev7295.app172142.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev7295.app172142.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.TO_PATH");
                        // The file name shown is the text after the last slash, or after the last
                        // backslash if there is no slash. For example, "/x/y/a.mp3" becomes
                        // "a.mp3"; a path with neither separator is shown whole.
                        String fileName = "";
                        if (toPath != null) {
                            int sep = toPath.lastIndexOf('/');
                            if (sep < 0) {
                                sep = toPath.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                fileName = toPath.substring(sep + 1);
                            } else {
                                fileName = toPath;
                            }
                        }
                        final Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting under the foreground notification's ID replaces its content with
                        // the name and progress bar instead of adding another notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.ixlerel.dev7295.app172142.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent ||
                            cacheMap.contains(fromUri)) { //still in cache
                        // The same release steps as DOWNLOADED follow, but there is no autoplay
                        // and no broadcast; listeners learn of the cancel through the
                        // STATUS_CHANGE that the state change triggers.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean found = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (found) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.ixlerel.dev7295.app172142.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent ||
                            cacheMap.contains(fromUri)) { //still in cache
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.ERROR_MESSAGE");
                        // The downloader's message is forwarded when present. Otherwise the
                        // generic ERROR goes out with an empty FILE, so only the STATUS_CHANGE
                        // broadcast identifies the URI.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixlerel.dev7295.app172142.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixlerel.dev7295.app172142.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.ixlerel.dev7295.app172142.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean found = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (found) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only replies whose key equals savingFileName are handled; replies for other keys are
     * ignored. Each handled reply clears savingFileName so the key can be saved again, then starts
     * any held-back load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ixlerel.dev7295.app172142.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FILENAME");
                if (cacheKey != null && cacheKey.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime, so after CANCELLED or ERROR
                    // isSaveNeeded stays true and the next saveCurrentCache tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(cacheKey);
                    savingFileName = "";

                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        startLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
                return;
            }
            if ("com.ixlerel.dev7295.app172142.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FILENAME");
                if (cacheKey != null && cacheKey.equals(savingFileName)) {
                    broadcastCancelled(cacheKey);
                    savingFileName = "";

                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        startLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
                return;
            }
            if ("com.ixlerel.dev7295.app172142.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FILENAME");
                if (cacheKey != null && cacheKey.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        startLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of loads: normal loads started by startLoader, and merge loads started by
     * loadAndMergeCache with MERGE_AND_DELETE set. The two are told apart by that extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev7295.app172142.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FILENAME");
                if (cacheKey != null && cacheKey.length() > 0) {
                    boolean mergeOnly = intent.getBooleanExtra("com.ixlerel.dev7295.app172142.extra.MERGE_AND_DELETE", false);
                    // For a merge load of another key: the current map's items are merged into the
                    // loaded map, which then becomes current under currentCacheKey. The old key's
                    // file is deleted, the key is flagged not found and its registry entry is
                    // removed. Example: current "a", merging "b". The map loaded for "b" absorbs
                    // a's items and is registered as "a", b's file is deleted and "notfound_b" is
                    // set, so loadAndMergeCache never requests "b" again.
                    if (mergeOnly) {
                        boolean deleteOldCacheFile = false;
                        if (cacheKey != null && cacheKey.length() > 0 && !cacheKey.equals(currentCacheKey)) {
                            AudioCacheMap newCache = getCacheMap(cacheKey);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteListener = deleteListener;
                                    newCache.statusListener = itemStatusListener;
                                    if (newCache != cacheMap && cacheMap != null) {
                                        newCache.merge(cacheMap);
                                    }
                                    cacheMap = newCache;
                                    putCacheMap(currentCacheKey, cacheMap);
                                }
                                // getFileStreamPath resolves the key as a file name in the app's
                                // private files directory. The deletion runs in the background and
                                // its result is ignored.
                                File cacheFile = getFileStreamPath(cacheKey);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                            //empty
                                        }
                                    });
                                    deleteTask.execute(cacheFilePath);
                                }
                                markNotFound(AudioCacheService.this, cacheKey);
                                if (cacheKey != null && cacheKey.length() > 0) {
                                    if (serviceCacheMap != null) {
                                        serviceCacheMap.remove(cacheKey);
                                    }
                                }
                                deleteOldCacheFile = true;
                            }
                        }
                        // LOADED is sent only when a merge actually happened, so nothing is
                        // reported for the current key or for an unregistered map.
                        if (deleteOldCacheFile) {
                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(cacheKey);
                        }
                    } else if (cacheKey.equals(currentCacheKey)) {
                        // The map the loader registered becomes current, and with merge on, items
                        // changed during the load are folded into it. A LOADED for any other key
                        // is not applied.
                        switchCacheKey(cacheKey, true);

                        if (cacheKey.equals(pendingLoadKey)) {
                            pendingLoadKey = "";
                        }
                        lastLoadTime = System.currentTimeMillis();
                        broadcastLoaded(cacheKey);
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.ixlerel.dev7295.app172142.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FILENAME");
                if (cacheKey != null && cacheKey.equals(loadingFileName)) {
                    broadcastCancelled(cacheKey);
                    loadingFileName = "";
                }
                return;
            }
            // In merge mode a missing file only sets the not-found flag, so loadAndMergeCache will
            // not ask for that key again. In a normal load it sends ERROR if the key is the one
            // loading, and the empty map made by switchCacheKey stays current.
            if ("com.ixlerel.dev7295.app172142.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra("com.ixlerel.dev7295.app172142.extra.MERGE_AND_DELETE", false);
                if (mergeOnly) {
                    markNotFound(AudioCacheService.this, cacheKey);
                } else {
                    if (cacheKey != null && cacheKey.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.ixlerel.dev7295.app172142.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FILENAME");
                boolean mergeOnly = intent.getBooleanExtra("com.ixlerel.dev7295.app172142.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped, because loadAndMergeCache never sets
                // loadingFileName.
                if (!mergeOnly && cacheKey != null && cacheKey.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded under another cache key. When the
     * key is still pending here, each outcome releases the foreground count in the same way as the
     * downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev7295.app172142.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.PATH");
                    //autoplay
                    boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev7295.app172142.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev7295.app172142.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                                //ignore
                            }
                        }
                    }

                    // Whether or not the URI was tracked, listeners get DOWNLOADED; only a tracked
                    // URI lowers the count and may end the foreground state.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            // A cancel or error only releases tracking; no AudioCache broadcast is sent for these
            // outcomes.
            if ("com.ixlerel.dev7295.app172142.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.ixlerel.dev7295.app172142.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Expects a non-null key, since length() is called on it. It skips an empty key, a key flagged
     * not found by markNotFound, and the current key. The MERGE_AND_DELETE extra sends the LOADED
     * reply to the merge branch of AudioCacheLoaderReceiver, which folds the file into the current
     * map and deletes it.
     */
    public final void loadAndMergeCache(String cacheKey) {
        if (cacheKey.length() > 0) {
            boolean notFound = false;
            if (cacheKey.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + cacheKey, false);
                }
            }
            if (!notFound && !cacheKey.equals(currentCacheKey)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev7295.app172142.extra.FILENAME", cacheKey);
                intent.putExtra("com.ixlerel.dev7295.app172142.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Expects a non-null key. If a key is already current, its map is registered and saved under
     * that key (the save runs asynchronously), and the switch happens without a merge. If no key
     * was set yet, the switch merges, so items added before any key existed move into the new map.
     * After onDestroy, with no map, it switches without merging.
     */
    public final void switchToCache(String cacheKey) {
        if (cacheKey.length() > 0) {
            if (cacheMap != null) {
                if (!cacheKey.equals(currentCacheKey)) {
                    if (currentCacheKey != null && currentCacheKey.length() > 0) { //save current cache
                        putCacheMap(currentCacheKey, cacheMap);
                        saveCacheKey(currentCacheKey);
                        switchCacheKey(cacheKey, false);
                    } else {
                        switchCacheKey(cacheKey, true);
                    }
                }
            } else {
                switchCacheKey(cacheKey, false);
            }
        }
    }

    /**
     * Equal timestamps mean no save is needed; so does the state before any status change, when
     * both are zero.
     */
    private boolean isSaveNeeded() {
        return lastLoadTime > lastSaveTime;
    }

    /**
     * Returns a lazily created notification builder to be used for audio download notifications.
     *
     * @return A notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is kept and changed in place, so content text or progress set by earlier
        // calls stays on it until overwritten. The channel ID must match the channel created in
        // onCreate for the notification to show on API 26 and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is returned on every bind, so clients call the
        // CacheOperations methods on this same instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, where every notification, including the
        // foreground one, needs a channel. This one is low importance, hidden on the lock screen,
        // and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel cacheChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );

            cacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            cacheChannel.setShowBadge(false);

            cacheChannel.enableLights(false);
            cacheChannel.enableVibration(false);
            notificationManager.createNotificationChannel(cacheChannel);
        }
        // The field initializer normally provides the map; it is replaced only if it is null or
        // the shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // The status listener is attached here, not at field initialisation, so status changes
        // before onCreate neither stamp lastLoadTime nor broadcast.
        cacheMap.statusListener = itemStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.ixlerel.dev7295.app172142.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.ixlerel.dev7295.app172142.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.ixlerel.dev7295.app172142.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.ixlerel.dev7295.app172142.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.ixlerel.dev7295.app172142.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.ixlerel.dev7295.app172142.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.ixlerel.dev7295.app172142.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.ixlerel.dev7295.app172142.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Resetting the null initial value to "" gives the saver and loader guards a
                // defined value once the receivers are listening.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.ixlerel.dev7295.app172142.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.ixlerel.dev7295.app172142.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.ixlerel.dev7295.app172142.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.ixlerel.dev7295.app172142.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.ixlerel.dev7295.app172142.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.ixlerel.dev7295.app172142.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.ixlerel.dev7295.app172142.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action and returns START_NOT_STICKY, so the system does not restart
        // the service after killing it unless new start requests are pending. START and SET_ITEM
        // do nothing beyond keeping the service started.
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev7295.app172142.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev7295.app172142.AudioCache.action.SAVE_CACHE")) {
            String cacheKey = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FILENAME");
            // A missing key falls back to the current key. If both are empty, startSaver ignores
            // the request.
            if (cacheKey == null || cacheKey.length() == 0) {
                if (currentCacheKey != null && currentCacheKey.length() > 0) {
                    cacheKey = currentCacheKey;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev7295.app172142.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only if an item changed after the last completed
            // save; without it, the save always goes to startSaver.
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCacheKey(cacheKey);
            }

        } else if (action.equals("com.ixlerel.dev7295.app172142.AudioCache.action.LOAD_CACHE")) {
            String cacheKey = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FILENAME");
            if (cacheKey == null || cacheKey.length() == 0) {
                if (currentCacheKey != null && currentCacheKey.length() > 0) {
                    cacheKey = currentCacheKey;
                }
            }
            // This only starts a loader; the result becomes current only if the key equals
            // currentCacheKey when LOADED arrives.
            startLoader(cacheKey);

        } else if (action.equals("com.ixlerel.dev7295.app172142.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev7295.app172142.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev7295.app172142.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev7295.app172142.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev7295.app172142.extra.AUTOPLAY_INTENT");
            downloadAudio(fromUri, overwrite, autoPlay, autoPlayIntent);

        } else if (action.equals("com.ixlerel.dev7295.app172142.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper reply can touch state after the map is
        // cleared below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any pending save starts here with the current map, which startSaver registers in the
        // static registry so it outlives the service.
        saveCurrentCache();
        if (cacheMap != null) {
            // Detaching the listeners stops a map kept in the static registry from calling back
            // into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // After this, every public query returns its empty default and every setter does nothing.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
