/*
 * Runs playlist loading, expansion and saving as an IntentService, so each request is handled on
 * one worker thread in arrival order while cancel requests are caught earlier on the main thread
 * in onStartCommand. Every state change goes through setStatus, which keeps it in a volatile field
 * and also commits it to private SharedPreferences. That lets static helpers such as isLoading
 * read progress from any component without a service instance. Results go out as local broadcasts,
 * and the static currentPlaylist is shared by all requests: LOAD and EXPAND replace it, EXPAND
 * builds on it, and SAVE writes it out.
 */
package com.ixlerel.dev7295.app172142;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582442197_4b37e3c743_PlaylistManager extends IntentService {

    /**
     * Dispatched in onHandleIntent; CANCEL is also acted on in onStartCommand before the intent
     * reaches the worker queue.
     */
    private static final String ACTION_CANCEL = "com.ixlerel.dev7295.app172142.Audioplayer_1582442197_4b37e3c743.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.ixlerel.dev7295.app172142.Audioplayer_1582442197_4b37e3c743.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlerel.dev7295.app172142.Audioplayer_1582442197_4b37e3c743.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixlerel.dev7295.app172142.Audioplayer_1582442197_4b37e3c743.PlaylistManager.action.EXPAND";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When absent from a LOAD intent the age limit defaults to one day (60 * 60 * 24 * 1000 =
     * 86,400,000 ms); zero or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so they reach only receivers
     * registered in this process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev7295.app172142.Audioplayer_1582442197_4b37e3c743.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev7295.app172142.Audioplayer_1582442197_4b37e3c743.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev7295.app172142.Audioplayer_1582442197_4b37e3c743.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev7295.app172142.Audioplayer_1582442197_4b37e3c743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev7295.app172142.Audioplayer_1582442197_4b37e3c743.PlaylistManager.broadcast.ERROR";

    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError and the not-loaded broadcast report it, so it must be set first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Set on the main thread by a CANCEL intent and checked by the worker between steps.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Kept in fields so onStartCommand and onDestroy can reach whichever loader or expander the
     * worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1582442197_4b37e3c743_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1582442197_4b37e3c743_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582442197_4b37e3c743_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file opens, the loader is neither cancelled nor failed,
     * and the stored timestamp is within the age limit; otherwise it returns null with status
     * STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader was cancelled or failed
     * after opening.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so the age is measured from the start of the
                // request.
                final long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: limit 86,400,000 and timestamp two days old gives age 172,800,000,
                    // which is over the limit, so STALE; a timestamp in the future gives a
                    // negative age and is also STALE unless the limit is 0 or less.
                    if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // the stored playlist is older than the allowed age
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public static String getActionPrefix() {
        // Shared by the action and broadcast strings; the extras keys use a shorter prefix and do
        // not start with this.
        return "com.ixlerel.dev7295.app172142.Audioplayer_1582442197_4b37e3c743.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        // Sets the playlist that later SAVE and EXPAND requests act on.
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; any other case, or an IOException while
     * saving, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // Replaces the loader field, so a cancel or onDestroy during the save targets this
                // save loader.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, filename);
                    success = true;

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError leaves out a null filename, so a missing name produces an error
            // broadcast with only the status.
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so that the field and the stored copy read by the
     * static helpers stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev7295.app172142.Audioplayer_1582442197_4b37e3c743.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the new status is stored
                // before the next step or broadcast.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status is current, so callers set the error status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the stored status, so it works from any context without a reference to the running
     * service.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        // EXPANDING also counts as saving, since an expansion may go on to save when requested.
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; a stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences("com.ixlerel.dev7295.app172142.Audioplayer_1582442197_4b37e3c743.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if(prefs.contains(PREFS_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast helper uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish
        if (status != PlaylistStatus.SAVING) {
            // During SAVING the loader is left running so the file write can complete; otherwise a
            // loading or saving loader is stopped by setting its state directly.
            if (loader != null && (loader.isLoading()
                    || loader.isSaving())) {
                // stop the running loader
                loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning()
                || expander.isPending())) {
            // stop the running expander
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, so the load, expand and save steps
        // never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets 0 here; the one-day default applies only to intents
                // built without the extra.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading, so a cancel that arrives mid-load
                    // leads to CANCELLED_LOADING instead of a loaded broadcast.
                    if(!cancelled
                            && (loader == null
                                || !loader.isCancelled())
                            && (expander == null
                                || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist is replaced only on a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);

                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                localBroadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The status extra tells receivers why: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed after opening.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the playlist already in memory; with none, it ends at the
                // ERROR_EXPANDING branch below.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;
                    // Each resource id defaults to 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException unless all four extras are
                    // supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this check, so a save can be requested without
                    // a name; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveToFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that arrived before this point skips building the playlist
                    // altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The playback settings are copied so the expanded playlist
                                    // keeps the original's current track, shuffle, repeat mode and
                                    // auto-play.
                                    expander.currentTrack = originalPlaylist.currentTrack;
                                    expander.shuffle = originalPlaylist.shuffle;
                                    expander.repeatMode = originalPlaylist.repeatMode;
                                    expander.autoPlay = originalPlaylist.autoPlay;

                                    // The four string arrays read from resources are handed to
                                    // addTracks, and build() produces the expanded playlist.
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation wins over a built playlist: the result is dropped and
                    // currentPlaylist keeps the original.
                    if (expander != null
                                && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save runs on the same worker thread right after the expanded
                        // broadcast, so the status moves EXPANDED, SAVING, then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveToFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // No current playlist, so the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // A null currentPlaylist is caught inside savePlaylist and reported as
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued for the worker, so a
        // cancel can reach work already in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel everything that can be cancelled
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() stops the service, which leads to onDestroy cancelling the loader or
                // expander again.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
