/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the resulting playlist in a static field shared with callers and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action: loading goes through
 * loadPlaylist, expanding builds a new playlist from the current one plus string-array resources
 * and may chain into savePlaylist, and saving writes the current playlist. Each status change goes
 * through setStatus to both a field and shared preferences, so the static isLoading, isExpanding
 * and isSaving can read it from any context. A cancel request is caught on the main thread in
 * onStartCommand and flags the running loader and expander.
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

public class Audioplayer_1582441582_ca562daee6_PlaylistManager
	extends IntentService {

	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast helper below
	 * can use it.
	 */
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * load and expand replace it on success, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a cancel request sets it, it stays true for the rest of this service instance, so any
	 * load or expand still queued behind it reports as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Audioplayer_1582441582_ca562daee6_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super(Audioplayer_1582441582_ca562daee6_PlaylistManager.class.getSimpleName());
	}

	public static String getIntentPrefix() {
		return "com.ixlerel.dev7295.app172142.Audioplayer_1582441582_ca562daee6.PlaylistManager.";
	}

	private static final String ACTION_SAVE = getIntentPrefix() + "action.SAVE";
	private static final String ACTION_LOAD = getIntentPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getIntentPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getIntentPrefix() + "action.CANCEL";

	private static final String BCAST_ERROR = getIntentPrefix() + "broadcast.ERROR";
	private static final String BCAST_PLAYLIST_LOADED = getIntentPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = getIntentPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = getIntentPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = getIntentPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// default maximum age of a loaded playlist: one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Create an intent for starting service to load the given playlist
	 * file asynchronously
	 *
	 * @param context Context
	 * @param filename The playlist file
	 * @return Intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// The explicit component routes the intent to this service, and the action string is what
		// onHandleIntent dispatches on.
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1582441582_ca562daee6_PlaylistManager.class);

		intent.putExtra(Audioplayer_1582441582_ca562daee6_PlaylistManager.EXTRA_FILENAME, filename);

		// no maximum age
		intent.putExtra(Audioplayer_1582441582_ca562daee6_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the value setStatus persists in the same preferences file, so code outside this
	 * service can query it; with no stored entry it falls back to UNKNOWN.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
			"com.ixlerel.dev7295.app172142.Audioplayer_1582441582_ca562daee6.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so both report true while an
		// expand runs.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void saveStatusPref(String name, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(
			"com.ixlerel.dev7295.app172142.Audioplayer_1582441582_ca562daee6.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, newStatus.name());
				// commit writes synchronously, so the new status is stored before the worker goes
				// on and before any broadcast that follows.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatusPref("STATUS", newStatus);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// In the shown code every caller sets the status first, so receivers get the specific
		// outcome, e.g. CANCELLED_LOADING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not cancelled, so the file write can finish;
		// otherwise a loader that is still loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onHandleIntent is busy on the worker thread with the current
			// request; the flags reach the running loader and expander at once, and then the
			// service asks to stop.
			if (ACTION_CANCEL.equals(action)) {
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
		// super still queues the intent for the worker thread, where a cancel action falls through
		// with no effect.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists older than one day are rejected; createLoadIntent
				// passes 0, which loadPlaylist treats as no limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
				}
				// Checked after loading so that a cancel arriving mid-load wins: even a playlist
				// that loaded is discarded and reported as CANCELLED_LOADING.
				if (cancelled ||
					(loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The static playlist is replaced before the broadcast is sent, so receivers
				// calling getCurrentPlaylist see the new one.
				if (playlist != null) {
						Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bcast.putExtra(EXTRA_FILENAME, filename);
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcast);
				}
				else {
					// A null playlist covers stale, missing and failed files; EXTRA_STATUS carries
					// whatever status loadPlaylist left, e.g. STALE or NOT_FOUND.
					Intent bcast = new Intent();
					bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(EXTRA_STATUS, status.name());
					bcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding works on whatever playlist is currently held; without one it fails at
				// once with ERROR_EXPANDING.
				Playlist original = currentPlaylist;
				String playlistId = null;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else {
					playlistId = original.id;
				}
				// The four ids name string-array resources that are passed together to addTracks.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				boolean saveAfterExpanding = false;
				// An empty filename turns the follow-up save off; a missing one leaves the flag as
				// sent, and savePlaylist then reports ERROR_SAVING.
				if ("".equals(filename) == false) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				}
				else if (original != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes the original's id, title, creator, info, annotation
						// and image, so the built playlist keeps the same id; tracks are added
						// from the resource arrays.
						expander = new Playlist.PlaylistExpander(original.id, original.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.creator = original.creator;
							expander.info = original.info;
							expander.annotation = original.annotation;
							expander.image = original.image;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after building because a cancel can arrive while addTracks or build
				// runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				}

				if (playlist != null) {
					// AudioService is told before the broadcast and before any save, and the
					// static playlist is swapped just before broadcasting.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcast);
					}
					// The save runs on the same worker thread, so the status then moves on from
					// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the playlist currently held, not one carried by the intent; with none
				// held, savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Needs a playlist and a non-empty filename. A missing input or an IOException from the write
	 * ends in ERROR_SAVING plus an error broadcast, and success ends in SAVED plus a saved
	 * broadcast. The loader is kept in the field so that a cancel or onDestroy can reach it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps the success path out of the error tail below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns the playlist only when the file opens, is neither cancelled nor failed, and is fresh
	 * enough; every other path returns null and leaves a status that describes the outcome.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return null;
		}

		PlaylistStatus status = null;

		try {
			// Taken before open, so the time spent opening does not add to the measured age.
			long currentTime = System.currentTimeMillis();

			loader.open(this, filename);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = currentTime - loader.timestamp;
				// With maxAge 86400000 and a timestamp two days old, age is 172800000, which is
				// larger, so the file is STALE; a timestamp in the future gives a negative age and
				// is also stale, and maxAge 0 skips the check.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					Playlist playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}

			}
		}
		catch (FileNotFoundException fileNotFoundEx) {
			// This must come before the IOException catch: Java rejects catching a subclass after
			// its superclass.
			status = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}

		// status stays null for stale, cancelled or failed-without-exception files, leaving the
		// earlier status in place, e.g. STALE or LOADING.
		if (status != null) {
			setStatus(status);
		}

		return null;

	}

}
