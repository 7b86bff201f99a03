/*
 * Shows a playlist of tracks and drives playback through a bound AudioService, with a bound
 * AudioCacheService tracking downloads. onCreate builds the playlist straight from resource
 * arrays, or asks the playlist manager service to load or expand it; the manager's result comes
 * back as a local broadcast. onStart binds both services and registers the receivers, and onStop
 * saves, cancels, unbinds and unregisters them. Broadcasts from the service move the seek bar,
 * labels and buttons only while this screen's playlist matches the service's, and taps and menu
 * picks reach the service as intents. Shuffle and repeat modes persist in shared preferences, and
 * track details come from background tasks shown through managed dialogs.
 */
package com.ixlerel.dev7295.app172142;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and receives the adapter's row
 * callbacks: onTrackSelected for taps and onCreateRowContextMenu for long presses. Most state
 * lives in fields because it must outlast one callback: the bound services, the playlist, the
 * track info dialog contents and the pending permission request.
 */
public class Audioplayer_1582441582_ca562daee6 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism. The wait dialog
     * starts the info fetch, and the info dialog shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to carry on
     * to the storage permission step.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Request codes for the storage permission, also stored in pendingRequestCode. Each maps to a
     * RingtoneManager type in checkStoragePermissionThenSet and onRequestPermissionsResult: 1 is
     * ringtone, 2 is notification, 3 is alarm.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable is its only
     * use here.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    private int themeColor;
    private String statusText;
    /**
     * Set when the player connection comes up and cleared in onDestroy. It is null before the
     * first connection, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time, because syncCacheRows cancels the previous task before it
     * starts a new one. onStop cancels it too.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated view of the track info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the text of the track info dialog. setTrackInfo or TrackInfoCallback write
     * them, onPrepareDialog reads them, and they go through the saved instance state so the dialog
     * can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context menu pick until a result
     * or failure arrives, and is saved as a parcelable so a recreated screen knows a fetch was
     * under way.
     */
    AudioItem pendingInfoItem;
    InfoTask infoTask;
    /**
     * Path of the last live stream whose status lookup came back empty. isNewBadHtml compares
     * against it so that stream is not queried again; it shows empty info instead until a
     * different stream fails.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable marks a playlist whose resource tracks go through the playlist manager.
     * autoPlayPending asks for track 0 once the service and list are ready. retainedState is true
     * between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean playlistExpandable, autoPlayPending, retainedState;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady records a refresh animation requested before the menu item existed;
     * onCreateOptionsMenu starts it. needRefreshAction keeps the refresh item in the menu.
     */
    private boolean progressWhenReady, needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheOperations cacheOperations;
    private SeekBar progressSeekBar;
    private TextView timeCurrentView, timeTotalView, trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * -1 means the app name id has not been looked up yet; onCreate fills it from AppInfo.
     */
    int appNameId = -1;
    /**
     * -1 in both means no request is waiting. The code holds one of the permission constants, and
     * the type holds the playlist position that setAsSound receives once permission is settled.
     */
    private int pendingRequestCode = -1, pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colour for both roles. applyColorTheme replaces it, but when it is called with -1
     * and the theme has no toolbar_theme attribute, the primary colour keeps this value.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;
    /**
     * bindRequested stops onStart from binding a second time while a connection is pending. onStop
     * unbinds when either flag is set, so a bind that never connected is still released.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * These flags decide which context menu entries onCreateRowContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true,
            shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blink step applies. It starts false, so the first step hides the time
     * label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Work posted through it from the info callbacks
     * runs on that thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is used
     * once, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect this takes the service instance from the binder, brings the controls up to date
     * and then reconciles the two playlists. If the service holds a matching non-empty list, the
     * activity adopts that object so both share one list. If the service holds nothing, it
     * receives this activity's list. After that, any autoplay request is handled.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // The reference from serviceRef may come back empty, which is why the steps below
            // check audioService again before using it.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            serviceBound = true;

            // updating the UI only applies when the played track is in the current list
            updatePlaybackUi();

            // A paused service on this screen's list starts the time label blinking straight away,
            // rather than waiting for the next STATE_CHANGED broadcast.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list that exists but does not match is left alone, and so is this
                // activity's list. Only a missing or empty service list is replaced.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.selectedIndex = 0;
                        audioService.setPendingPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // empty service playlist - give it ours
                    audioService.setPlaylist(playlist);
                    audioService.selectedIndex = 0;
                    audioService.setPendingPlay(false);
                }

                // An explicit track from the intent takes precedence over the generic pending
                // request for track 0. Both are cleared after use, so a later reconnect does not
                // restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. onStop still unbinds when bindRequested is set.
            serviceBound = false;
        }
    };

    /**
     * On connect the shared cache file is selected first and the file kept for this screen is
     * merged into it. Then the rows get the cache and a sync task reconciles the entries. On
     * disconnect the cache reference used by later syncs is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            cacheServiceBound = true;
            cacheOperations = audioCacheService;
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.loadAndMergeCache("Audioplayer_1582441582_ca562daee6_cache.dat");
            syncCacheRows();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheOperations = null;
        }
    };

    // toggles the current time label while paused
    private DelayedRunner blinkRunner = new DelayedRunner(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position about once a second and reposts itself only while the service
     * reports playing, so the chain ends on its own after a pause or stop. A position of -1 puts
     * 0:00 in the label.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressSeekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True whenever the screen's playlist matches the service's, whatever the playback state, so
     * it also holds while paused or stopped. The receivers and UI updates use it to ignore a
     * service playing some other list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the "listening to" text. A title is followed by the non-empty parts among artist,
     * album and year in parentheses; for example title "Song", artist "A", year "2001" gives "Song
     * (A, 2001)", and album only gives "Song (Album)". A local item also gets its path after a
     * space. Without a title, the path alone is used. The text is then put into the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist, album = item.album, year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0,
                        hasAlbum = album != null && album.length() > 0,
                        hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isLocal()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.path;
                }
                text = title;
            } else {
                String path = item.path;
                if (path != null && path.length() > 0) {
                    text = item.path;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Registered in onStart for the results sent by the ringtone-setting service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // neither result is acted on
            if ("com.ixlerel.dev7295.app172142.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev7295.app172142.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's outcomes. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, and ERROR stops the refresh
     * spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev7295.app172142.Audioplayer_1582441582_ca562daee6.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // autoStart is false without a service, true when the service has no playlist, and
                // otherwise true only if the service list matches the screen's list. It is
                // computed before the list is replaced below, so it reflects the old list.
                boolean autoStart = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap, and getRepeatMode/getShuffleMode prefer the
                // stored preferences. The loaded list therefore takes the user's saved modes
                // rather than whatever it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1582441582_ca562daee6_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already refers to the loaded list here, so syncServicePlaylist
                    // compares the service list against that list in both of its checks.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Writes the freshly loaded list back through the manager's SAVE action, with
                    // the modes just applied.
                    savePlaylist();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.selectedIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.ixlerel.dev7295.app172142.Audioplayer_1582441582_ca562daee6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing could be loaded from file, so the list is rebuilt from the resource
                // arrays. That request ends in PLAYLIST_EXPANDED or ERROR.
                requestPlaylistExpand();
            } else if ("com.ixlerel.dev7295.app172142.Audioplayer_1582441582_ca562daee6.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same installation steps as LOADED but without a save, since the expand request
                // already asks the manager to save afterwards. The spinner is stopped whether or
                // not a list arrived.
                boolean autoStart = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1582441582_ca562daee6_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.selectedIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev7295.app172142.Audioplayer_1582441582_ca562daee6.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // PLAYLIST_SAVED needs no action.
            } else if ("com.ixlerel.dev7295.app172142.Audioplayer_1582441582_ca562daee6.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must be a PlaylistStatus constant name; Enum.valueOf throws
                // IllegalArgumentException for anything else. Only ERROR_EXPANDING is acted on.
                String status = intent.getStringExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts from the service. The checks above the switch make it ignore
     * everything while the service is playing some other list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // only update the activity if the current playlist matches the service playlist
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ixlerel.dev7295.app172142.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.STATE");
                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    // Preparing shows the pause button and resets progress to 0:00 while the
                    // service gets the track ready.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // On stop the title is blanked unless the no-track text is showing, so that
                    // text stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs the full refresh, which also restarts the once-a-second
                    // position polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev7295.app172142.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev7295.app172142.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlerel.dev7295.app172142.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.NOW_PLAYING_TEXT");
                // An empty text is replaced with the no-track string.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = ""; // will get set once a track is ready
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            } else if ("com.ixlerel.dev7295.app172142.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_CHANGED needs nothing here.
            } else if ("com.ixlerel.dev7295.app172142.broadcast.ERROR".equals(action)) {
                // The error message replaces the title only when present.
                String errorText = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Runs in the background to bring the cache entries of all playlist items in line with the
     * keep-files and auto-download settings and with what the service is playing. It returns
     * whether any entry changed, and onPostExecute redraws the rows only in that case. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1582441582_ca562daee6 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changedItems = false;
            // Without a playlist or a bound cache service nothing is touched and false is
            // returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepFiles = CacheSettings.isKeepFilesEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the service's item is replaced with
                    // AudioItem.empty() for the comparisons, so no row is treated as the one
                    // playing.
                    AudioItem playableItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int total = activity.playlist.size();
                    changedItems = false;
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem current = activity.playlist.getItem(i);
                        if (current != null) {
                            String path = current.path;
                            boolean sameItem = current.isSameAs(playableItem);
                            if (activity.audioCacheService.isInCache(path)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(path);
                                // A pinned entry stays pinned only while files are kept and its
                                // file still exists; otherwise it is unpinned.
                                if (item.pinned) {
                                    if (!(keepFiles && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        changedItems = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemState(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changedItems = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, queued entries start downloading, but
                                // only for downloadable items that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (current.isDownloadable() && !current.stream.isLive()) {
                                        activity.audioCacheService.download(current.path);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !sameItem)) {
                                    // it isn't the item being played anymore
                                    activity.audioCacheService.setItemState(path,
                                            CacheItem.CacheState.STOPPED);
                                    changedItems = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. In any other state, such as preparing or
                            // stopped, it is skipped. For example, a streamed item that is playing
                            // becomes STREAMING.
                            if (isCurrentPlaylist && sameItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(path, newState);
                                changedItems = true;
                            }
                        }
                    }
                } else {
                    // With no service bound, only the pinned and downloaded entries are
                    // reconciled. Play states are left as they are because there is nothing to
                    // compare them with.
                    int total = activity.playlist.size();
                    changedItems = false;
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem current = activity.playlist.getItem(i);
                        if (current != null) {
                            String path = current.path;
                            if (activity.audioCacheService.isInCache(path)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(path);
                                if (item.pinned) {
                                    if (keepFiles && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemState(path,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changedItems = true;
                            }
                        }
                    }
                }
            }
            return changedItems;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedItems = (Boolean) result;
            // A cancelled task, an unchanged cache or a list already gone all skip the redraw.
            if (!isCancelled() && changedItems && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears the fetch state at once and posts the dialog swap to the handler, so the wait dialog
     * is removed and the info dialog shown on the handler's thread. The scroll offset restarts at
     * 0 for the new track.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.path);
                }
            });
        }
    }

    /**
     * With a result, the title gets the result message after a blank line, and the stream section
     * lists five lines: online or offline status, current and unique listeners, peak, maximum and
     * bitrate, each separated by the system line separator. Artist, album and year are cleared, so
     * onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        // The result is compared by reference with DownloadResult.empty(), the same check
        // DownloadInfoCallback uses to record a failed stream.
        if (result != null && result != DownloadResult.empty()) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = result.getMessage().length() > 0 ?
                    item.title + eol + eol + result.getMessage() : item.title;
            shoutcast = getString(result.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    eol + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) +
                    eol + getString(R.string.metadata_peak_listeners,
                    result.peakListeners) +
                    eol + getString(R.string.metadata_max_listeners,
                    result.maxListeners) +
                    eol + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to this screen's list and to the service's list, shuffling each when
     * turning shuffle on. The mode is then stored under "PLAYLIST_MODE", which getShuffleMode
     * reads first, and the message is shown if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when its order differs from the screen's list, or
            // when there is no screen list. A list already shuffled above, for example one shared
            // after onServiceConnected, is then shuffled just once.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so an immediate getStoredShuffleMode sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour. SEQUENTIAL and any
     * other value reset the shuffle icon with the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            int color;
            switch (mode) {

                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its own setRepeatMode rather than through
     * the service's playlist. The mode is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
     * with the secondary and primary colours respectively.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            int color;
            switch (mode) {

                case OFF:
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(UiUtils.getColorFromAttribute(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The same listener handles both buttons, so it has to switch on the button id it receives.
     * The cancel listener covers back-press dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(onCancelListener).
                create().show();
    }

    /**
     * The pause button shows only when the service is playing or loading and is on this screen's
     * list; otherwise the play button shows. Exactly one of the two is visible, and both are
     * looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playingOrLoading) {
        boolean playing = playingOrLoading && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a missing or empty file name or an unbound cache service. Otherwise it checks the
     * file at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * True for any non-null path other than the last stream whose lookup failed; a null path gives
     * false.
     */
    private boolean isNewBadHtml(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    // hands the newly loaded playlist to the service, keeping the track that is currently playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Comparison set-up runs before the playlist comparisons below.
                Playlist.prepareComparison();
                // Only when the service list is not the screen's own list but matches the new one
                // is its position carried over. A non-matching service list makes the method
                // return without handing anything to the service.
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the service's index is -1 or points at a different item than the one
                    // playing, the playing item is looked up in the new list, first as an item and
                    // then by path. For example, a track at index 3 whose path now sits at 5 gives
                    // 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfPath(currentItem.path);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // When there is no service list, the new list is handed over with its current
                // index and playback state untouched.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.selectedIndex = 0;
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id of each entry carries the row position and the group id carries the action. Here
     * 6 is info, 1 ringtone, 2 notification, 3 alarm and 4 share, and onContextItemSelected
     * switches on the group. Ringtone is offered only on devices that report telephony.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes back as the item id; -1 is not one of these row entries and goes
        // to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent serviceIntent = null;
        boolean refresh = false;
        AudioItem selectedItem;

        // Groups 11 to 19 are handled here as well, while onCreateRowContextMenu adds only groups
        // 1 to 4 and 6.
        switch (item.getGroupId()) {

            case 6:
                // get track info
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // The item is stored before showDialog because onPrepareDialog for the
                        // wait dialog reads it to start the fetch.
                        pendingInfoItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
                break;

            case 1:
                // Setting a sound is a chain. First the system write-settings permission (dialog,
                // settings screen, onActivityResult), then the storage permission, then setAsSound
                // with this position.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsAndSet(RINGTONE_PERMISSION, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettingsAndSet(NOTIFICATION_PERMISSION, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(ALARM_PERMISSION, position);
                    } else {
                        requestWriteSettingsAndSet(ALARM_PERMISSION, position);
                    }
                }
                break;

            case 4:
                // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String description = buildNowPlayingText(selectedItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppInfo.getName(this, appNameId));
                            }
                            // A plain-text send intent carries the description to whichever app
                            // the user picks.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // download, then play
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null &&
                            selectedItem.isDownloadable() &&
                            !selectedItem.stream.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that differ only in extras count as equal, so a shared
                        // code would let one request overwrite another.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev7295.app172142.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev7295.app172142.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlerel.dev7295.app172142.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev7295.app172142.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev7295.app172142.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1582441582_ca562daee6_PlaylistManager.getIntentPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev7295.app172142.extra.TITLE", title);
                        }
                        // The play intent also carries a pending intent that reloads the saved
                        // playlist file, for when the service has to rebuild the list itself.
                        Intent loadIntent = Audioplayer_1582441582_ca562daee6_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1582441582_ca562daee6_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev7295.app172142.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playbackIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                        if (playbackIntent != null) {
                            // A bound cache service gets the download directly; otherwise the
                            // DOWNLOAD action starts it with autoplay and the play intent as
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(selectedItem.path, false, true,
                                        playbackIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev7295.app172142.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI",
                                        selectedItem.path);
                                downloadIntent.putExtra("com.ixlerel.dev7295.app172142.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.ixlerel.dev7295.app172142.extra.AUTOPLAY_INTENT",
                                        playbackIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // download track
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null &&
                            selectedItem.isDownloadable() &&
                            !selectedItem.stream.isLive()) {
                        // With no bound cache service, the download intent is started after the
                        // switch through serviceIntent.
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.ixlerel.dev7295.app172142.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI",
                                    selectedItem.path);
                            serviceIntent.putExtra("com.ixlerel.dev7295.app172142.extra.AUTOPLAY",
                                    false);
                        } else {
                            audioCacheService.download(selectedItem.path);
                        }
                    }
                }
                break;

            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.path);
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // pause; has to match the service playlist to do anything
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(position)) {
                    audioService.selectedIndex = 0;
                    audioService.setPendingPlay(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                }
                break;

            case 17:
                // stop; has to match the service playlist to do anything
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(position)) {
                    audioService.selectedIndex = 0;
                    audioService.setPendingPlay(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                }
                break;

            case 18:
                // seek to start
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(position)) {
                        audioService.selectedIndex = 0;
                        audioService.setPendingPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getPath(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getPath(position), 0);
                        refresh = true;
                    }
                }
                break;

            case 19:
                // delete from cache
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.ixlerel.dev7295.app172142.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI",
                                    selectedItem.path);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.path);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Intents collected by the cases that need a service start are sent here, after the
        // switch.
        if (serviceIntent != null) {
            startService(serviceIntent);
        }

        if (refresh) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        Intent intent;

        // Play hands this screen's list to the service first, so the track index refers to this
        // list; 0 is used when there is no list.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.selectedIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.ixlerel.dev7295.app172142.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev7295.app172142.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                // the service does the moving and broadcasts the events to update the UI
                intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                // the service does the moving and broadcasts the events to update the UI
                intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Anything other than SEQUENTIAL turns shuffle off, so the toggle cannot get stuck on
            // an unknown mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode current = getRepeatMode();
            switch (current) {

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The parameters shadow the fields and are copied into them first, so the permission answer,
     * which arrives later, can still finish the job. If storage is already granted, setAsSound
     * runs at once and the pending values are cleared. Otherwise the permission is requested with
     * the sound's constant as request code, after a rationale dialog when the platform asks for
     * one; declining or cancelling clears the pending values.
     */
    private void checkStoragePermissionThenSet(int pendingRequestCode, int pendingRequestType) {
        boolean hasPermission = true;
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestType = pendingRequestType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            hasPermission = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // explain why the permission is needed before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // the result is received in onRequestPermissionsResult()
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1582441582_ca562daee6.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audioplayer_1582441582_ca562daee6.this.pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audioplayer_1582441582_ca562daee6.this.pendingRequestCode = -1;
                                        Audioplayer_1582441582_ca562daee6.this.pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audioplayer_1582441582_ca562daee6.this.pendingRequestCode = -1;
                                Audioplayer_1582441582_ca562daee6.this.pendingRequestType = -1;
                            }
                        });

            } else {
                // the result is received in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        }

        if (hasPermission) {
            switch (pendingRequestCode) {
                case RINGTONE_PERMISSION:
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION:
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION:
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }
    }

    /**
     * Callback received when the permissions requested with
     * ActivityCompat.requestPermissions are answered.
     *
     * @param requestCode the request code of the call.
     * @param permissions the permissions that were requested.
     * @param grantResults the results of requesting each permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        // The request code picks the sound type and pendingRequestType supplies the row. Only the
        // first grant result is checked, since one permission is requested. The pending values are
        // cleared after any answer.
        switch (requestCode) {
            case RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Stores the pending request, then offers the system screen that lets this package write
     * settings. The answer comes back through onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsAndSet(int pendingRequestCode, int pendingRequestType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestType = pendingRequestType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev7295.app172142"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audioplayer_1582441582_ca562daee6.this.pendingRequestCode = -1;
                                Audioplayer_1582441582_ca562daee6.this.pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audioplayer_1582441582_ca562daee6.this.pendingRequestCode = -1;
                        Audioplayer_1582441582_ca562daee6.this.pendingRequestType = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The permission is checked again instead of relying on the result code. When granted and
        // a request is still pending, it continues to the storage permission step.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs are created once per id and reused, and onPrepareDialog fills them each time
     * they are shown. The info dialog's view is kept in trackInfoView for that purpose. Any way of
     * closing it clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_TRACK_INFO_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog stops a running fetch and forgets its item,
                        // so a late result does not reopen the info dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Each section (artist, album, year, stream status, description) is shown with its heading and
     * divider when its text is non-empty, and all three are hidden otherwise. The title falls back
     * to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
                        artistDivider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading),
                        albumDivider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading),
                        yearDivider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
                        shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
                        descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scroll != null) {
                            // The scroll restore is posted so it runs after the dialog has laid
                            // out its new text.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_WAIT) {
            // Showing the wait dialog starts the fetch for pendingInfoItem. A live stream goes to
            // DownloadResultHandler, unless it failed last time, in which case empty info is shown
            // straight away. An asset is read through a file descriptor, and any other item
            // through LocalTrackInfoTask.
            AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.stream.isLive()) {
                    if (isNewBadHtml(item.path)) {
                        pendingInfoItem = item;
                        DownloadInfoCallback callback = new DownloadInfoCallback(item);
                        DownloadResultHandler task = new DownloadResultHandler(callback);
                        infoTask = task;
                        task.execute(new String[]{item.path});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                pendingInfoItem = item;
                TrackInfoCallback callback = new TrackInfoCallback(item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;
                    try {
                        String assetPath = item.path;
                        // A playlist still loading after recreation gives no folder.
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // The playlist's folder prefixes the asset path; for example folder
                        // "music" and path "a.mp3" give "music/a.mp3".
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            assetPath = assetFolder + "/" + assetPath;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new FailedInfoRunnable(item));
                        }
                        return;
                    }
                }
                LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                infoTask = task;
                task.execute(new String[]{item.path});
                return;
            }
            // With no pending item, the wait dialog is removed and a generic failure toast is
            // shown.
            if (handler != null) {
                handler.post(new NoItemRunnable());
            }
        }
    }

    /**
     * Share is pinned to the toolbar when enabled and removed otherwise. The refresh item is kept
     * only for expandable playlists, and an animation requested earlier starts as soon as the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAdInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running info task is cancelled before teardown so its callback cannot post dialogs to a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the current modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem selectedItem = shuffleSubmenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem selectedItem = repeatModeSubmenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveScrollPosition();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat entries act only when a playlist exists; otherwise handled stays
                // false and the superclass sees the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
                String description = "";
                // While the service has a track, the text is its title, unless that title is the
                // no-track string, followed by the path for local items. Otherwise the current
                // item of this list is used. With nothing at all, the app name fills the
                // listening_to string.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLocal()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.path;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;

            // The shuffle entries leave handled false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // The superclass is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and current track are saved whenever the screen leaves the
        // foreground.
        saveScrollPosition();
        retainedState = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainedState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the refresh flags and the status text under the keys onCreate
     * reads back. While the info dialog is up, its live scroll offset is captured first.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The player service is bound once per start with the START action and the stream player type.
     * The cache service is bound on every start, since onStop always unbinds it. Each receiver is
     * registered only when its field is null, so a second onStart before onStop does not register
     * it twice. broadcastManager comes from onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.ixlerel.dev7295.app172142.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.ixlerel.dev7295.app172142.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev7295.app172142.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev7295.app172142.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev7295.app172142.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev7295.app172142.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev7295.app172142.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev7295.app172142.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev7295.app172142.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev7295.app172142.Audioplayer_1582441582_ca562daee6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev7295.app172142.Audioplayer_1582441582_ca562daee6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev7295.app172142.Audioplayer_1582441582_ca562daee6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev7295.app172142.Audioplayer_1582441582_ca562daee6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev7295.app172142.Audioplayer_1582441582_ca562daee6.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects, this shows the idle state; onServiceConnected runs it again
        // once the service is there.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audioplayer_1582441582_ca562daee6_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // the service keeps running; only unbind from it, also while the connection is pending or
        // dropped
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views that are looked up lazily are dropped so the next start finds them again.
        trackTitleView = null;
        progressSeekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1582441582_ca562daee6_activity_title);
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the three RingtoneManager types used here have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order matters. The broadcast manager must exist before onStart registers receivers. The
     * controls stub is inflated before the buttons are looked up, and the list view is set up
     * before refreshPlaylistView runs. Saved state is restored before the playlist decision, which
     * depends on showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1582441582_ca562daee6_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            // If the controls stub inflates nothing, the stub is hidden.
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        // true while track info is shown or still being fetched
        boolean trackInfoActive;

        // Track info counts as active when the dialog was showing or when a fetch was in progress
        // at save time.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;
        // When the manager is not loading already, resource tracks that need expansion are loaded
        // through the manager from the saved file, subject to a maximum age. Otherwise the list is
        // built here from the resource arrays and shown at once.
        if (!Audioplayer_1582441582_ca562daee6_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResourceTracks(this,
                    R.array.Audioplayer_1582441582_ca562daee6_track_types,
                    R.array.Audioplayer_1582441582_ca562daee6_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is a day. It drops to 0 when track info was showing or being
                // fetched.
                long maxAgeMs = !showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent intent = new Intent(
                        "com.ixlerel.dev7295.app172142.Audioplayer_1582441582_ca562daee6.PlaylistManager.action.LOAD", null,
                        this, Audioplayer_1582441582_ca562daee6_PlaylistManager.class);
                intent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.FILENAME",
                        "Audioplayer_1582441582_ca562daee6_playlist.json");
                intent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
                startService(intent);
            } else {
                // The list is built with the stored modes and with this class's name as its id,
                // the same key and id requestPlaylistExpand uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audioplayer_1582441582_ca562daee6/playlist_0";
                expander = expander.withResources(this,
                        R.array.Audioplayer_1582441582_ca562daee6_track_files,
                        R.array.Audioplayer_1582441582_ca562daee6_track_titles,
                        R.array.Audioplayer_1582441582_ca562daee6_track_descriptions,
                        R.array.Audioplayer_1582441582_ca562daee6_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, for example after recreation. The expandable flags are
            // recomputed only on a fresh start, since saved state already restored them, and a
            // running expansion gets its spinner back.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasResourceTracks(this,
                        R.array.Audioplayer_1582441582_ca562daee6_track_types,
                        R.array.Audioplayer_1582441582_ca562daee6_track_files);
            }
            if (Audioplayer_1582441582_ca562daee6_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAdInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the colour is taken from the toolbar theme; onToolbarSwatchReady may supply a
        // colour later.
        applyColorTheme(-1);
    }

    /**
     * True when there is no TelephonyManager or when the phone type is anything but NONE. Devices
     * without phone hardware report false, which hides the ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Receives the result of the live stream status lookup for one item and hands it to
     * showTrackInfo, recording the stream when the lookup comes back empty.
     */
    final class DownloadInfoCallback implements DownloadResultHandler.Callback {

        private final AudioItem item;

        DownloadInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onResult(DownloadResult result) {
            // remember the stream that gave no status page so it isn't queried again
            if (result == null || result == DownloadResult.empty()) {
                lastBadHtml = item.path;
            }
            showTrackInfo(item, result);
        }

        @Override
        public void onStatus(String streamUrl, int status) {
        }
    }

    /**
     * Receives tag data for a file or asset and fills the dialog fields on the handler's thread.
     */
    final class TrackInfoCallback implements InfoTask.Callback {

        private final AudioItem item;

        TrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            // With no info, the title is null, so the item's own title is used, and album, artist
            // and year are empty, which hides those sections.
            final String title = info != null ? info.title : null, album = info != null ? info.album : "", artist = info != null ? info.artist : "", year = info != null ? info.year : "";
            infoTask = null;
            pendingInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Posted after an asset cannot be opened: it removes the wait dialog and reports the path in a
     * toast.
     */
    final class FailedInfoRunnable implements Runnable {

        private final AudioItem item;

        FailedInfoRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            removeDialog(DIALOG_TRACK_INFO_WAIT);
            showToast(getString(R.string.failed_to_get_info_for_file, item.path));
        }
    }

    final class NoItemRunnable implements Runnable {

        @Override
        public void run() {
            removeDialog(DIALOG_TRACK_INFO_WAIT);
            showToast(getString(R.string.failed_to_get_track_info));
        }
    }

    /**
     * If the menu has not been inflated yet, the request is kept in progressWhenReady and
     * onCreateOptionsMenu starts the animation.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // start once the menu item exists
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Seeds the manager with an empty list built with the stored modes and this screen's key and
     * id, then sends the resource array ids to expand it. The manager answers with
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.ixlerel.dev7295.app172142.Audioplayer_1582441582_ca562daee6.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1582441582_ca562daee6_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1582441582_ca562daee6/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audioplayer_1582441582_ca562daee6_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1582441582_ca562daee6_track_files);
        intent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1582441582_ca562daee6_track_titles);
        intent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1582441582_ca562daee6_track_descriptions);
        intent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1582441582_ca562daee6_track_types);
        intent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.FILENAME",
                "Audioplayer_1582441582_ca562daee6_playlist.json");
        intent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev7295.app172142.Audioplayer_1582441582_ca562daee6.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1582441582_ca562daee6_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.FILENAME",
                "Audioplayer_1582441582_ca562daee6_playlist.json");
        // The manager's current playlist is set before the SAVE intent, because that is the list
        // the manager writes to the file.
        Audioplayer_1582441582_ca562daee6_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the cache to the rows and reconciles the cache entries with the list and playback.
     */
    private void syncCacheRows() {
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            adapter.setCacheOperations(cacheOperations);
        }
        // An earlier sync still running is cancelled so only the newest pass updates the rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Attaches or updates the adapter, restores the scroll position and starts a cache sync. It
     * then handles autoplay: the intent's track, or track 0 when pending, plays only if the
     * service is loading, or is paused on another list. An explicit track request is cleared even
     * when it does not play. For example, track 2 with the service paused on another list plays 2.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1582441582_ca562daee6));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        syncCacheRows();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // The && binds tighter than ||, so loading alone is enough, while a paused service
                // counts only when it is on a different list.
                if (audioService.isLoading() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the list's cursor, then, if the adapter has that row and a service exists, hands the
     * list over and sends PLAY with the index. When the service is not bound, the same intent is
     * used to bind, and bindRequested stops onStart from binding again.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.selectedIndex = 0;
            audioService.setPendingPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev7295.app172142.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the title check in updatePlaybackUi pass, so
            // the new track's title replaces the old one.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Repeat and shuffle modes live in this file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev7295.app172142.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored value comes first. getStoredRepeatMode falls back to OFF for a missing key, so
     * the playlist and service fallbacks apply only when no preferences object is returned. A
     * stored string that is not a constant name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same precedence as repeat: stored value, then the list, then the service, with SEQUENTIAL as
     * the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * statusText keeps the text even when the view is absent, so it can be saved and restored and
     * compared with the no-track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Looks up the seek bar if needed and returns both the bar and the label to 0.
     */
    private void resetProgress() {
        if (progressSeekBar == null) {
            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressSeekBar != null) {
            progressSeekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTimeBlink() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * The label is forced visible after stopping so a blink that ended on the hidden step does not
     * leave it invisible. Nothing happens until the label has been looked up.
     */
    private void stopTimeBlink() {
        if (blinkRunner != null && timeCurrentView != null) {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again each call. On the service's list, the bar is enabled with the
     * track duration as its maximum, position and totals are filled in, polling starts if playing,
     * and drags seek the service. On any other list, or with no service, everything resets to the
     * idle no-track state and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressSeekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                progressSeekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressSeekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the label has not been looked up, holds
                    // nothing, or shows the no-track string, so a title from a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        progressSeekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        progressSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 puts 0:00 in the total.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    progressSeekBar.setProgress(0);
                }

                progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this list.
                        // Otherwise the label just follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            progressSeekBar.setEnabled(false);
            progressSeekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 saved as 0, in the activity's own preferences
     * file, which is separate from the modes file. The list's playback state and current index are
     * saved with it.
     */
    private void saveScrollPosition() {
        if (listLayoutManager != null) {
            int position = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the row saved by saveScrollPosition, or to row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for ringtones. Each failure gets its own toast. Otherwise the item, its folder and
     * the sound type are handed to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev7295.app172142.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev7295.app172142.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.ixlerel.dev7295.app172142.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so this gives true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * One Toast is reused so a new message replaces the one showing instead of queueing behind it.
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * With -1, the primary colour comes from the toolbar theme's text colour; otherwise the given
     * colour is used. The secondary colour starts equal to the primary and is derived from the
     * theme when one exists. The shuffle and repeat indicators take the secondary colour and every
     * other control the primary.
     */
    private void applyColorTheme(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = UiUtils.getResourceIdFromAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = UiUtils.getTextColor(UiUtils.getThemeAttributes(this, toolbarTheme));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = UiUtils.getResourceIdFromAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = UiUtils.getSecondaryTextColor(
                    UiUtils.getThemeAttributes(this, toolbarTheme), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        // A background of -1 leaves the controls' background as it is. The title colour is passed
        // on even when it is -1, which makes applyColorTheme read the theme again.
        if (bgColor != -1) {
            themeColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(themeColor);
            }
        }
        applyColorTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
