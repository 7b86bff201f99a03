/*
 * Runs playlist work on the IntentService's background queue. A load reads a saved playlist file
 * and rejects it when it is older than an allowed age. An expand builds a larger playlist from the
 * currently loaded one plus four string-array resources, and a save writes the loaded playlist
 * back to a file. Results go out as local broadcasts, and the loaded or expanded playlist is kept
 * in a static field so that a later expand or save intent can use it. Every status change is also
 * written to private SharedPreferences, which the static isLoading, isSaving and isExpanding
 * queries read, while a cancel intent is handled in onStartCommand on the main thread so it can
 * act while earlier work is still running.
 */
package com.ixlerel.dev7295.app172142;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582442528_2e8e340b90_PlaylistManager extends IntentService {
    // extra keys
    private static final String EXTRA_KEY_PREFIX = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.";
    public static final String EXTRA_KEY_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
    public static final String EXTRA_KEY_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_KEY_FILES_RES_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_KEY_STATUS = EXTRA_KEY_PREFIX + "STATUS";
    public static final String EXTRA_KEY_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";
    // broadcast actions
    private static final String BROADCAST_ACTION_PREFIX = "com.ixlerel.dev7295.app172142.Audioplayer_1582442528_2e8e340b90.PlaylistManager.broadcast.";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    // intent actions
    private static final String INTENT_ACTION_PREFIX = "com.ixlerel.dev7295.app172142.Audioplayer_1582442528_2e8e340b90.PlaylistManager.action.";
    public static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
    public static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
    public static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
    public static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";
    private static final String SHARED_PREFERENCES_NAME = "com.ixlerel.dev7295.app172142.Audioplayer_1582442528_2e8e340b90.PlaylistManager";
    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and change these fields. The loader field is
     * replaced by each load and each save, so it refers to the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives one service instance: an IntentService stops once its queue is empty,
     * and a later expand or save intent, possibly in a new instance, still finds the playlist
     * here. It is set by a successful load or expand and by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1582442528_2e8e340b90_PlaylistManager() {
        super("Audioplayer_1582442528_2e8e340b90_PlaylistManager");
        // A new instance starts as UNKNOWN in memory only; the persisted value is untouched until
        // the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so the file is used however old it
     * is; an intent without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(INTENT_ACTION_LOAD, null, ctx, Audioplayer_1582442528_2e8e340b90_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_KEY_FILENAME, filename);
        loadIntent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the loader is cancelled or fails, when the file is stale, or when reading
     * throws. Every one of those paths except cancel or failure sets a status, and onHandleIntent
     * puts that status into the not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        PlaylistStatus errorStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The clock is read before open, so the time spent opening the file does not count
            // toward its age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // On cancel or failure the status is left as the caller set it; onHandleIntent
            // inspects the loader's cancelled state afterwards.
            if (loader.isCancelled() || loader.hasFailed()) {
                // cancelled. stop.
                return null;
            }
            long age = now - loader.timestamp;
            // A negative age means the stored timestamp lies in the future, and it is treated as
            // stale as well. Example: a limit of one day (86,400,000 ms) and a file written 30
            // hours ago give age 108,000,000, which is larger, so the status becomes STALE and
            // null is returned.
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            result = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the new playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(result);
            return result;
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        // result is still null here, since every success path returns inside the try.
        return result;
    }

    /**
     * Same text as SHARED_PREFERENCES_NAME with a trailing dot.
     */
    public static String getNamePrefix() {
        return "com.ixlerel.dev7295.app172142.Audioplayer_1582442528_2e8e340b90.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a
     * loader wrapping the playlist writes it: success broadcasts PLAYLIST_SAVED, and an
     * IOException falls through to the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel arriving now acts on this save loader; onDestroy
        // leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status must be set before broadcastError or the not-loaded broadcast, because both copy
     * the current status into the STATUS extra.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(SHARED_PREFERENCES_KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
        broadcastManager.sendBroadcast(broadCastIntent);
    }

    private void persistStatus(String property, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name. readStatus turns it back with valueOf, which throws
                // IllegalArgumentException for a name that no constant has, so renaming a
                // PlaylistStatus constant breaks reading values saved under the old name.
                editor.putString(property, status.name());
                // commit writes synchronously, so a static query made from another component right
                // after this call sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * The filename and the id are added only when not null; load errors pass the filename and
     * expand errors pass the playlist id.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
        if (filename != null) {
            broadCastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
        }
        if (playlistID != null) {
            broadCastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadCastIntent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Both this and isSaving also return true while the status is EXPANDING.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet, for example before the service has handled
     * any intent.
     */
    private static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(SHARED_PREFERENCES_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it has to exist before onHandleIntent
        // runs; onCreate comes first in the service lifecycle.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled when the service is destroyed, but not while the
        // status is SAVING, so a save under way keeps its loader state.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true from
                // the moment the intent is picked up.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent sends 0, which disables
                // the check.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation wins even if loadPlaylist returned a playlist: a cancel that
                // arrived during the read reports CANCELLED_LOADING, and the playlist is not kept.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored in the static field before broadcasting, so receivers can fetch
                        // it with getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    return;
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist,
                    // or still LOADING if the loader failed on open.
                    notLoadedIntent.putExtra(EXTRA_KEY_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already in the static field from a load, an expand or
                // setLoadedPlaylist; without one the expand fails at once.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = playlist.id;
                // Each of the four ids must name a string-array resource; getStringArray throws
                // Resources.NotFoundException for the default 0.
                int filesResID = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // Saving needs the flag and a filename that is not empty. A null filename still
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
                Playlist result = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] urls = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);
                            // The expander takes the id and title in its constructor and copies
                            // the remaining metadata of the loaded playlist here.
                            expander.description = playlist.description;
                            expander.artworkUrl = playlist.artworkUrl;
                            expander.author = playlist.author;
                            expander.language = playlist.language;
                            result = expander.addTracks(urls, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during addTracks or build is seen here through the expander and
                // reported as CANCELLED_EXPANDING with the original playlist id.
                if (expander == null || !expander.isCancelled()) {
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later save
                            // intent writes the expanded version.
                            loadedPlaylist = result;
                            loadedIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(result, filename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                // loadedPlaylist may be null here, in which case savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_KEY_FILENAME));
                return;
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (!(intent == null || (action = intent.getAction()) == null)) {
            if (INTENT_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including a cancel, still goes to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
