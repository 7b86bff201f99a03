/*
 * An activity that shows one audio playlist in a RecyclerView, drives a bound AudioService for
 * playback and mirrors the service in a control bar with a seek bar, times, title, play/pause
 * buttons and shuffle/repeat indicators. The list is either built in onCreate from resource arrays
 * or loaded and expanded by a playlist manager service, which hands it over through a static slot
 * and a local broadcast; applyPlaylist then passes it to the service. A bound cache service holds
 * downloads, and CacheSyncTask reconciles its entries with the list and the playing track.
 * Bindings and receivers live from onStart to onStop.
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Implements View.OnClickListener for the control bar buttons and both PlaylistAdapter listener
 * interfaces, so rows report taps and build their context menus through this activity.
 */
public class Audioplayer_1582442528_2e8e340b90
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistContextMenuListener {

    /* App State */

    int appNameResId = -1;

    private static boolean autoPlayEnabled = true;

    /* Static */

    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /* Threads & Asynctasks */

    volatile String lastErrorHtml;
    /**
     * Set to the cache service while it is bound and to null after it disconnects; syncCacheRows
     * hands it to the adapter.
     */
    private CacheOperations cacheOperations;
    /**
     * The running metadata fetch behind the progress dialog (id 3). Cancelling that dialog or
     * destroying the activity cancels it, and showTrackInfo clears it when the results arrive.
     */
    InfoTask trackInfoTask;
    /**
     * At most one reconciliation runs at a time: syncCacheRows cancels the previous task before
     * starting another, and onStop cancels it too.
     */
    private CacheSyncTask cacheSyncTask;

    /* Async Services & Broadcast Receivers */

    private AudioService audioService;
    /**
     * Taken from the cache binder in cacheServiceConnection, with cacheServiceBound tracking that
     * binding. While this field is null, the context menu's cache actions fall back to
     * startService requests, and cancel download does nothing.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheServiceBound;
    /**
     * Local in-process broadcasts only. All three receivers register on it in onStart and
     * unregister in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /* Layout Controls */

    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Assigned in onCreate. playTrackAt, refreshPlaybackUi, syncCacheRows and the receivers read
     * it directly, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Null until the options menu is built, or when refreshNeeded removed the item. In either case
     * showRefreshAction records the request in progressActive instead.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when a refresh indicator was requested before refreshMenuItem existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean progressActive;

    /* Dialogs */

    AudioItem pendingTrackInfoItem;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState saves it and onPrepareDialog
     * reapplies it, while showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold what the info dialog shows. showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and each empty string hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. onPrepareDialog leaves the
     * dialog unfilled while it is false, and onCreate uses it to refuse reuse of a saved playlist.
     */
    boolean showingTrackInfo;

    /* Player Settings */

    private PlayerType playerType = PlayerType.STREAM;

    /* Field Flags */

    private boolean serviceBound = false;
    /**
     * serviceBound is set by the connection callbacks, while serviceBindPending marks a
     * bindService call from onStart or playTrackAt that has not connected yet, so onStart does not
     * bind again. onStop unbinds when either is true and clears both.
     */
    private boolean serviceBindPending = false;
    private boolean timeVisible = false;

    /* Playlist State */

    private Playlist playlist;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist comes from the
     * manager and is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.hasResourceTracks in onCreate. It decides between loading through the
     * manager and building in place, whether onStop saves the list to file, and whether onRestart
     * refreshes ads.
     */
    private boolean playlistExpandable;

    /* Menu/Action Flags */

    private boolean ringtoneMenuEnabled = true;
    /**
     * The four menu flags each gate both the context menu entry in onCreateRowContextMenu and its
     * handler in onContextItemSelected. All start true, and no method in this class changes them.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /* Permission Queue */

    private int pendingPermissionCode = -1;
    /**
     * Together with pendingPermissionCode, this records a sound-setting request that waits on a
     * permission: the code (1 ringtone, 2 notification, 3 alarm) and the row index, both -1 when
     * none is pending. The dialogs' negative and cancel paths, the permission result and a refused
     * write-settings return all reset both to -1.
     */
    private int pendingItemIndex = -1;

    /* Status & UI State */

    private String statusText;
    /**
     * A single reused Toast: showToast replaces its text instead of creating another one.
     */
    private Toast toast = null;

    /**
     * primaryColor tints the transport buttons and texts, and secondaryColor tints the inactive
     * indicators. applyThemeColors overwrites both; primaryColor keeps this start value only when
     * it gets -1 and no toolbar theme resolves, and secondaryColor then copies it.
     */
    private int primaryColor = -1 ^ 0x20000000;
    private int secondaryColor = -1 ^ 0x20000000;
    /**
     * Last background colour other than -1 passed to onToolbarSwatchReady, applied to the music
     * controls bar.
     */
    private int toolbarColor;

    /* Context & Intent State */

    private boolean pendingAutoPlay;
    /**
     * autoPlayTrack asks for a given index and pendingAutoPlay for track 0, both carried out once
     * the service and playlist are ready. autoPlayTrack is read from the launching intent's
     * AutoPlayTrack extra and takes precedence. Both are cleared after one attempt in
     * onServiceConnected or refreshAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /* Handler & Display State */

    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /* Service Connections */

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Connection for AudioService. onStart binds it, and playTrackAt also binds it when it is
        // still unbound. The cast below requires the service's binder to be a ServiceBinder
        // wrapping an AudioService; any other binder type throws ClassCastException.
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs first, so the seek bar, times and buttons reflect the service before the
            // playlist hand-off below.
            refreshPlaybackUi();

            if (audioService != null) {
                // A paused track from this playlist starts the blinking time display, the same
                // reaction a Paused broadcast gets.
                if (isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null)
                        timeBlinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // There are three cases. If the service has no tracks, it takes the activity's
                    // list. If it already holds a matching list, the activity adopts the service's
                    // instance and pushes it to the adapter, so both share one object. If it holds
                    // some other list, nothing changes.
                    if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.selectedIndex = 0;
                        audioService.setPendingPlay(false);
                    } else if (playlist.matches(servicePlaylist)){
                        playlist = servicePlaylist;
                        audioService.selectedIndex = 0;
                        audioService.setPendingPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }

                    // Autoplay runs once per request, and a track index from the launch intent
                    // wins over pendingAutoPlay's track 0. Example: AutoPlayTrack 3 in the intent
                    // plays index 3 here, then autoPlayTrack resets to -1 and pendingAutoPlay to
                    // false.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else {
                        if (pendingAutoPlay) {
                            playTrackAt(0);
                            pendingAutoPlay = false;
                        }
                    }
                }
            }

            // The indicators are repainted from the resolved modes once the service connection and
            // playlist are settled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the service's process dies, not on unbindService. audioService keeps its old
        // reference, so only serviceBound marks the loss.
        @Override public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service, bound on every onStart and unbound on every onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheOperations = audioCacheService;

            // switchToCache and loadAndMergeCache run before syncCacheRows, so the reconciliation
            // task reads the cache after both files have been applied.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.loadAndMergeCache("Audioplayer_1582442528_2e8e340b90_cache.dat");
            syncCacheRows();
        }

        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheOperations = null;
        }
    };

    /* Delayed Runners */

    private DelayedRunner timeBlinker = new DelayedRunner(new Runnable() {
        // Each run flips the time view between visible and invisible, and timeVisible holds the
        // state the next run applies. Starting from false the sequence is hidden, visible, hidden.
        // stopTimeBlink stops the cycle and forces the view visible.
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = ! timeVisible;
            }
        }
    });

    /* Runnables & Listeners */

    private Runnable progressUpdater = new Runnable() {
        // Self-rescheduling tick: while the service plays, it reads the position once a second. It
        // stops once playback stops, the service is gone, or onStop has cleared seekBar. A
        // position of -1 means none, and the time then shows 0:00.
        @Override public final void run() {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            // The position must be in the same units as getDuration, which refreshPlaybackUi sets
            // as the seek bar's maximum.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Posting on the seek bar ties the tick to that view's message queue; 1000L gives one
            // update per second.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    /* Context Menu & Permissions */

    private void setItemAsSound(int permission, int item) {
        // The request is recorded before any check so the rationale dialog, the permission result
        // and the write-settings return can finish it. Codes 1, 2 and 3 mean ringtone,
        // notification and alarm, and map to the RingtoneManager sound types, the values
        // getSoundTypeName accepts.
        pendingPermissionCode = permission;
        pendingItemIndex = item;

        // Storage permission is the second gate. onContextItemSelected has already checked, or
        // requested, the write-settings permission.
        int rtPermissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (rtPermissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (permission) {
                case 1:
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // A request granted at once finishes here, so the pending pair is cleared now rather
            // than in onRequestPermissionsResult.
            pendingPermissionCode = -1;
            pendingItemIndex = -1;

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Audioplayer_1582442528_2e8e340b90.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionCode
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public final void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
            );

        } else {
            // No rationale is needed, so the system prompt appears directly. The permission code
            // (1, 2 or 3) is the request code, and onRequestPermissionsResult answers it.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permission
            );
        }
    }

    /* Track Info Display */

    void showTrackInfo(AudioItem item, DownloadResult result) {
        // Results arrive from a task callback, so the task and pending item are cleared first. The
        // view work is posted to the handler, which the activity created on its main thread, so it
        // runs there after the callback returns.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    // Closes the progress dialog (id 3) before the info dialog (id 2) opens.
                    removeDialog(3);

                    String line_separator = System.getProperty("line.separator");
                    String info_title = "";
                    String info_album = "";
                    String info_artist = "";
                    String info_year = "";
                    String info_shoutcast = "";
                    String info_description = "";

                    // DownloadResult.empty() is compared by reference, so only null or that shared
                    // instance counts as having no status data; the title alone is then shown.
                    if (result == null || result == DownloadResult.empty()) { // no icy metadata
                        info_title = item.title;
                    } else {
                        // With status data, the result's message follows the title after a blank
                        // line. Example: title Radio with message Live show becomes Radio, two
                        // line separators, then Live show. A stream block lists online state,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        info_title = item.title;
                        if (result.getMessage().length() > 0) {
                            info_title = info_title + line_separator + line_separator + result.getMessage();
                        }
                        // A status of 0 selects the offline text; any other value selects the
                        // online text.
                        info_shoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + line_separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + line_separator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + line_separator + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + line_separator + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Album, artist and year are empty on every path, so those sections stay
                    // hidden in the dialog. The description comes from the item.
                    info_album = "";
                    info_artist = "";
                    info_year = "";
                    info_description = item.description;

                    trackInfoTitle = info_title;
                    trackInfoArtist = info_artist;
                    trackInfoAlbum = info_album;
                    trackInfoYear = info_year;
                    trackInfoShoutcast = info_shoutcast;
                    trackInfoDescription = info_description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog once through onCreateDialog and calls
                    // onPrepareDialog on every showing, which copies these fields into the views.
                    showDialog(2);

                    isNewHtml(item.path);
                }
            });
        }
    }

    /* Shuffle & Repeat */

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Looks the button up on every call, because the control bar comes from an inflated
        // ViewStub; a missing view makes the method a no-op.
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            switch (mode) {
                // SHUFFLE only re-tints the current drawable with the primary colour. Every other
                // mode restores the shuffle icon and uses the secondary colour.
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list. It then repaints
     * the indicator, stores the mode name under PLAYLIST_MODE in getPrefs and shows the optional
     * toast. Turning SHUFFLE on reorders the lists, while SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when hasSameOrder reports that its order differs
            // from the activity's list. Without an activity list it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null)
                    shuffle = ! servicePlaylist.hasSameOrder(playlist);
                if (shuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, so loadShuffleMode's valueOf needs the stored text to
                // remain a ShuffleMode constant name. commit writes synchronously on the calling
                // thread.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK and ALL_TRACKS each get their own icon in the primary colour. OFF and any other
     * mode use the plain repeat icon in the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(UiUtils.getColorFromAttribute(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setRepeatMode and the
     * activity's list is updated separately. The name is stored under REPEAT_MODE, and the
     * indicator and optional toast follow.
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

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /* Permissions & Dialogs */

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by which. The cancel listener
        // covers dismissal by the back key or a touch outside, which sends no button event.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /* Toast Helpers */

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text == null || text.length() <= 0)
            return;

        // The toast is made once with empty text and then reused. A new message changes its text
        // and shows it again instead of stacking another toast.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /* Theme and Color Management */

    private void applyThemeColors(int color) {
        // -1 means no colour was given, so the primary colour is read from the toolbar theme's
        // text colour. Example: onCreate passes -1, and onToolbarSwatchReady later passes the
        // swatch's title colour, which is taken as is.
        if (color == -1) {
            int toolbarTheme = UiUtils.getResourceIdFromAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = UiUtils.getTextColor(UiUtils.getThemeAttributes(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor starts as the primary colour and is replaced by the theme's secondary
        // text colour when a toolbar theme resolves; getSecondaryTextColor also receives the
        // primary colour.
        secondaryColor = primaryColor;
        int toolbarTheme = UiUtils.getResourceIdFromAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = UiUtils.getSecondaryTextColor(UiUtils.getThemeAttributes(this, toolbarTheme), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the secondary colour regardless of mode. The next
        // updateShuffleIndicator or updateRepeatIndicator call repaints an active one in the
        // primary colour.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /* File Operations */

    private void setAsSound(int index, int type) {
        // Checks run in this order: mounted storage, a playlist, a valid index, not a live stream,
        // and for ringtones a phone radio. Each failure shows a long toast and stops.
        // SetRingtoneService does the actual work.
        boolean mounted = isExternalStorageMounted();

        // The storage check runs before any playlist lookup, so an unmounted card reports the
        // storage problem even for an invalid row.
        if (! mounted) {
            Toast.makeText(
                    Audioplayer_1582442528_2e8e340b90.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index leaves item null, which ends in the could-not-get-item toast
        // rather than an exception.
        AudioItem item = null;
        if (playlist.isValidIndex(index))
            item = playlist.getItem(index);

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.stream.isLive()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Only ringtones need telephony. Notification and alarm sounds pass on devices without a
        // phone radio.
        if (! hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist's folder and the RingtoneManager type travel as extras. The
        // service reports back through RINGTONE_SET or ERROR local broadcasts, which
        // SetRingtoneReceiver is registered for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlerel.dev7295.app172142.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlerel.dev7295.app172142.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlerel.dev7295.app172142.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /* UI Update Methods */

    private void setTotalTimeText(String total) {
        // Finds the view on first use and caches it; a missing view makes the call a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * Marks index as current in the activity's list. Then, only if the adapter has an item there
     * and the service exists, it gives the service the list and sends the play action with
     * TRACK_INDEX. Without a service, only the current index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // recyclerView must already be set. The item is read through the adapter, so an index the
        // adapter cannot resolve starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.selectedIndex = 0;
                audioService.setPendingPlay(false);

                // The play action comes from the service and the intent targets its class. Because
                // startService is used, playback keeps running after onStop drops the binding.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev7295.app172142.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing titleView makes the next refreshPlaybackUi write the new track's title,
                // because that method replaces the title only when titleView is null or the title
                // shows no_track.
                titleView = null;
                // If the connection is not up yet, bind with the same intent and let
                // onServiceConnected refresh the UI; otherwise refresh now.
                if (! serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Same lookup and cache as setTotalTimeText. The blink runner and stopTimeBlink use this
     * cached view too.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Accepts only the RingtoneManager sound types. Anything else, including permission code 3,
     * throws IllegalArgumentException, so callers translate 3 to TYPE_ALARM first.
     */
    private String getSoundTypeName(int type) {
        int nameRes = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameRes);
    }

    /* Logic Helpers */

    private boolean isNewHtml(String html) {
        // True only for a non-null value that differs from lastErrorHtml; while lastErrorHtml is
        // null, any non-null path counts as new.
        return html != null && ! html.equals(lastErrorHtml);
    }

    /**
     * Evaluates to audio_event: the lower-cased Audio joined with _event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /* Device Checks (permission requests, storage) */

    private void requestWriteSettingsPermission(int permission, int item) {
        // Records the request the same way setItemAsSound does, then asks the user to allow
        // system-settings writes. OK opens the system screen with request code 50, and
        // onActivityResult resumes the request from the stored pair.
        pendingPermissionCode = permission;
        pendingItemIndex = item;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.ixlerel.dev7295.app172142"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands a newly loaded list to the service, first carrying the service's current track into it
     * when the service holds a matching list. If the service holds a different list that does not
     * match, nothing is handed over. If the service has no list at all, the new one is handed over
     * directly.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService == null)
            return;

        if (playlist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepareComparison();
            // The parameter shadows the field: this.playlist is the activity's list and playlist
            // is the one being applied. The receivers assign the field first, so both are the same
            // object there.
            if (! servicePlaylist.isSamePlaylist(this.playlist)) {
                if (! servicePlaylist.matches(playlist))
                    return;

                // The service's track is mapped into the new list. The service list's index is
                // kept when its item is the one the service is on; otherwise the new list is
                // searched for that item, then for its path. Example: if that index reads -1 and
                // indexOf finds the item at 4 in the new list, 4 becomes current.
                int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                if (serviceTrackIndex == -1
                        || ! AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        serviceTrackIndex = playlist.indexOf(current);
                        if (serviceTrackIndex == -1)
                            serviceTrackIndex = playlist.indexOfPath(current.path);
                    } else {
                        serviceTrackIndex = -1;
                    }
                }

                // A result of -1 or out of range leaves the new list's current index unchanged.
                if (playlist.isValidIndex(serviceTrackIndex)) {
                    playlist.setCurrentIndex(serviceTrackIndex);
                }
            }

            // The service's playback state is copied into the list whenever the service's list is
            // the same as, or matches, the new one.
            playlist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(playlist);
        audioService.selectedIndex = 0;
    }

    /**
     * Reports a phone radio unless TelephonyManager answers PHONE_TYPE_NONE; when the manager is
     * unavailable, the answer is true.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tPhoneMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tPhoneMgr != null) {
            result = (tPhoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount is the separate MEDIA_MOUNTED_READ_ONLY state
     * and fails this check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Settings and Preferences */

    private SharedPreferences getPrefs() {
        // This named file holds the shuffle and repeat choices. Scroll position and track go to the
        // activity's own getPreferences store instead.
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev7295.app172142.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Order of lookup: the stored preference, then the activity's list, then the service, then
     * OFF. loadRepeatMode already returns OFF for a missing key, so the later fallbacks apply only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the last default. A missing
     * PLAYLIST_MODE key already yields SEQUENTIAL in loadShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a RepeatMode constant
     * name, so REPEAT_MODE must only hold names written by setRepeatMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Same contract as loadRepeatMode, for the PLAYLIST_MODE key and ShuffleMode names.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /* State Management & Scroll */

    private void restoreListScroll() {
        // Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing
        // was saved.
        int index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the scroll row in the activity's own preferences. When a list exists, it also saves
     * the list's playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row was fully visible, for example with an empty list, so 0 is stored
        // instead.
        if (index == -1)
            index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service exists and its list matches the activity's. Most UI updates and
     * service commands depend on it, so a service busy with another list leaves this screen idle.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null)
            return false;
        if (playlist == null)
            return false;

        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.matches(servicePlaylist);
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /* Refresh/Progress Management */

    private void showRefreshAction() {
        // Expands the refresh action view when the item exists. Without the item, progressActive
        // records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the refresh action when it exists and clears the deferred request either way.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Shows exactly one of the two buttons: pause only when playing is true and the service plays
     * this list, play otherwise. Example: while another list plays, playing is true but play is
     * shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds the control bar from the service. If the service is missing or plays another list,
     * everything returns to the idle look and the rows redraw. Otherwise the seek bar range,
     * position, times and title come from the service, a per-second tick starts while it plays,
     * and a seek listener is installed.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || ! isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // The seek bar range is the track duration, so positions from getPosition and from
            // POSITION_CHANGED must share its units.
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when no title view is cached, no status is set, or the
            // status shows no_track. Text set by NOW_PLAYING_TEXT_CHANGED or ERROR broadcasts
            // therefore survives a refresh.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTitleText(audioService.getTrackTitle());

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int total = audioService.getDuration();
            setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        } else
            seekBar.setProgress(0);

        // A new listener is installed on each refresh and reacts only to user drags. It seeks the
        // service only while the service plays this list, but the time label follows the thumb
        // either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean isUserInput) {
                if (isUserInput && audioService != null) {
                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override public final void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public final void onStopTrackingTouch(SeekBar seekBar) {}
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /* Playlist Loading & Saving */

    private void launchPlaylistExpand() {
        // Asks the manager to expand the list from the resource arrays, and to save it to the JSON
        // file afterwards.
        Intent intent = new Intent("com.ixlerel.dev7295.app172142.Audioplayer_1582442528_2e8e340b90.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1582442528_2e8e340b90_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1582442528_2e8e340b90/playlist_2";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The expander's result is placed in the manager's static slot before startService, so the
        // slot is already filled when the service reads it. The four resource array ids travel as
        // extras.
        Audioplayer_1582442528_2e8e340b90_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1582442528_2e8e340b90_track_files);
        intent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1582442528_2e8e340b90_track_titles);
        intent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1582442528_2e8e340b90_track_descriptions);
        intent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1582442528_2e8e340b90_track_types);
        intent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.FILENAME", "Audioplayer_1582442528_2e8e340b90_playlist.json");
        intent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh indicator stays on until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast,
        // or onStop, hides it.
        showRefreshAction();
    }

    /**
     * Saves the current list through the manager under the same JSON file name that onCreate
     * loads.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixlerel.dev7295.app172142.Audioplayer_1582442528_2e8e340b90.PlaylistManager.action.SAVE", null, this, Audioplayer_1582442528_2e8e340b90_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.FILENAME", "Audioplayer_1582442528_2e8e340b90_playlist.json");
        // The list goes into the static slot before the SAVE request starts, the same hand-off
        // that launchPlaylistExpand uses.
        Audioplayer_1582442528_2e8e340b90_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void setTitleText(String text) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored with the activity.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Ends the blink cycle and leaves the time visible; with no cached time view it does nothing.
     */
    private void stopTimeBlink() {
        if (timeBlinker == null || currentTimeView == null)
            return;

        timeBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /* Broadcast Receivers */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the service's local broadcasts. Every action is ignored unless the service plays
         * this activity's list, so events from another list never touch this screen.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingCurrentPlaylist())
                return;

            if ("com.ixlerel.dev7295.app172142.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.STATE");

                // valueOf throws for a null or unknown name. The STATE extra must hold an
                // AudioService.PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Playing refreshes the whole bar. Paused shows play and starts the blinking time.
                // Stopped resets the position and time and blanks the title unless it shows
                // no_track. Preparing shows the new title and the pause button at position 0.
                // Other states only redraw the rows.
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getTrackTitle();
                            setTitleText(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // The rows redraw after every state change, so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev7295.app172142.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing. The update is skipped while
                // seekBar is null, which is the case between onStop and the next refresh.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.ixlerel.dev7295.app172142.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev7295.app172142.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.NOW_PLAYING_TEXT");
                    // Empty text falls back to no_track. Non-empty text is blanked while the
                    // service is stopped, unless the title already shows no_track.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            trackTitle = "";
                    }
                    setTitleText(trackTitle);
            } else if ("com.ixlerel.dev7295.app172142.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev7295.app172142.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.ERROR_MESSAGE");
                    // A null message leaves the title unchanged.
                    if (errorText != null) {
                        setTitleText(errorText);
                    }
            }
        }
    } // end class AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev7295.app172142.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev7295.app172142.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts. LOADED and EXPANDED take the list from the
     * manager's static slot, NOT_LOADED starts an expansion from resources, and ERROR with
     * ERROR_EXPANDING ends the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev7295.app172142.Audioplayer_1582442528_2e8e340b90.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list, or its
                // list matches the previous activity list. It decides whether the service is moved
                // to the new list even when applyPlaylist returned early.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1582442528_2e8e340b90_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored repeat and shuffle modes, read before the swap, override whatever
                    // modes the loaded list carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    applyPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is written back to its file through the manager.
                    savePlaylistToFile();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.selectedIndex = 0;
                    }
                    refreshPlaybackUi();

                    // A paused track from this list resumes the time blinking after the rebuild.
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            } else if ("com.ixlerel.dev7295.app172142.Audioplayer_1582442528_2e8e340b90.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved list, so it is expanded from the resource arrays and
                // arrives as PLAYLIST_EXPANDED.
                launchPlaylistExpand();
            } else if ("com.ixlerel.dev7295.app172142.Audioplayer_1582442528_2e8e340b90.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as PLAYLIST_LOADED, but without the file write, the UI refresh or
                // the blink; launchPlaylistExpand has already asked the manager to save after
                // expanding. The refresh indicator is hidden even when no list came back.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1582442528_2e8e340b90_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    applyPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.selectedIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.ixlerel.dev7295.app172142.Audioplayer_1582442528_2e8e340b90.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev7295.app172142.Audioplayer_1582442528_2e8e340b90.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant, and
                    // only ERROR_EXPANDING gets a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /* PlaylistAdapter Interface Implementation (from PlaylistAdapter.PlaylistItemListener) */

    @Override public final void onTrackSelected(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /* PlaylistAdapter Context Menu Implementation (from PlaylistAdapter.PlaylistContextMenuListener) */

    @Override public final void onCreateRowContextMenu(ContextMenu menu, final int position) {

        // The group id names the action, and the item id carries the row position, which
        // onContextItemSelected reads back. A missing list or an invalid position adds nothing.
        if (playlist == null || ! playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only with a phone radio, the same condition setAsSound enforces.
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /* Overrides for AndromoActivity Methods */

    @Override public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key material.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1582442528_2e8e340b90_activity_title);
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /* Overrides for Activity Methods */

    @Override public void onActivityResult(int request, int response, Intent data) {
        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. The permission is checked again directly rather than
        // read from the result code.
        if (request == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    // Continues into setItemAsSound, which now checks the storage permission and
                    // may prompt again.
                    setItemAsSound(pendingPermissionCode, pendingItemIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(request, response, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /* Lifecycle */

    @Override protected void onRestart() {
        super.onRestart();

        // Ads refresh on return only for a list loaded through the manager.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /* Click Handling */

    @Override public void onClick(View view) {

        // Routes each control bar button by its view id; an unknown id has no effect.
        if (view == null)
            return;
        int resId = view.getId();

        Intent intent = null;

        if (resId == R.id.play) {
            // Play hands the activity's list to the service and asks it to play the list's current
            // index, or 0 without a list; PLAYER_TYPE is sent as 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.selectedIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, Audioplayer_1582442528_2e8e340b90.this, audioService.getClass());
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ixlerel.dev7295.app172142.extra.TRACK_INDEX", track);
                intent.putExtra("com.ixlerel.dev7295.app172142.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (resId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, Audioplayer_1582442528_2e8e340b90.this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (resId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, Audioplayer_1582442528_2e8e340b90.this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (resId == R.id.prev) {
            // Previous and next go to the service only while it plays this list. Otherwise they
            // just move the activity list's current index and redraw the rows, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, Audioplayer_1582442528_2e8e340b90.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        if (resId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, Audioplayer_1582442528_2e8e340b90.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (resId == R.id.indicator_shuffle) {
            // Shuffle toggles between two modes: SEQUENTIAL becomes SHUFFLE and anything else
            // becomes SEQUENTIAL, each with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();

            switch (mode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                case SHUFFLE:
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
            return;
        }

        if (resId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: a press while
            // ONE_TRACK is set stores ALL_TRACKS and shows repeating_all_songs.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
            return;
        }
    }

    /**
     * Handles row context menu picks in two passes. Groups 1 to 4 and 6 end in the first switch
     * and return true. Groups 11 to 19 act on the cache and on playback and return true. Any other
     * group, or an item id of -1, goes to the superclass. In every handled group, the item id is
     * the row position.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        boolean stop = false;

        int groupId = item.getGroupId();
        switch (groupId) {
            // Setting a sound needs two permissions: write settings first, granted on the settings
            // screen, then storage inside setItemAsSound. A pick is consumed even when its menu
            // flag is off.
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        setItemAsSound(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                stop = true;
                break;
            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setItemAsSound(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                stop = true;
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setItemAsSound(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                stop = true;
                break;
            case 4: // share
                if (shareMenuEnabled) {
                    // Share builds the text from the row's item with buildNowPlayingText. A
                    // missing list or item shows an error toast and sends nothing.
                    int errorRes = 0;
                    Intent intent = null;
                    String text = "";

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorRes = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorRes = R.string.error_no_playlist;
                    }

                    if (errorRes != 0) {
                        Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                stop = true;
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Track info stores the item and opens the progress dialog, whose
                        // onPrepareDialog starts the fetch from pendingTrackInfoItem.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                stop = true;
                break;
        }
        if (stop)
            return true;

        Intent intent = null;
        boolean logEvent = false;

        switch (groupId) {
            case 14:
            case 15: // play
                playTrackAt(itemId);
                logEvent = true;
                break;
            case 16: // pause
                // Pause and stop act only when the service plays this list and the row is
                // playable; they then reset the service's selection and send the action.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isPlayable(itemId)) {
                    audioService.selectedIndex = 0;
                    audioService.setPendingPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, Audioplayer_1582442528_2e8e340b90.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isPlayable(itemId)) {
                    audioService.selectedIndex = 0;
                    audioService.setPendingPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, Audioplayer_1582442528_2e8e340b90.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // restart
                // Restart seeks the service to 0 when it plays this list and the row is playable,
                // and resets the row's saved cache progress to 0. For another list, only the
                // cached progress is reset, and only while the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playlistMatch = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId);

                    if (playlistMatch) {
                        audioService.selectedIndex = 0;
                        audioService.setPendingPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getPath(itemId), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getPath(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancel download needs the bound cache service; while it is unbound, the pick
                // does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.path);
                    }
                }
                break;
            case 12: // download for later
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Only downloadable, non-live items are queued. With the cache service
                        // unbound, the request goes through startService with AUTOPLAY false;
                        // otherwise it is a direct call.
                        if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.ixlerel.dev7295.app172142.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI", audioItem.path);
                                intent.putExtra("com.ixlerel.dev7295.app172142.extra.AUTOPLAY", false);
                                startService(intent);
                            } else
                                audioCacheService.download(audioItem.path);
                        }
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            // Download and play wraps a PLAY intent for AudioService in a
                            // PendingIntent, which the cache service receives with the download.
                            // Each PendingIntent gets a fresh request code from IdGenerator, so a
                            // later request for another row does not reuse or overwrite this one.
                            int requestCode = IdGenerator.next();

                            intent = new Intent("com.ixlerel.dev7295.app172142.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.ixlerel.dev7295.app172142.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.ixlerel.dev7295.app172142.extra.PLAYER_TYPE", 0);

                            Playlist queue = playlist;
                            if (queue != null)
                                intent.putExtra("com.ixlerel.dev7295.app172142.extra.PLAYLIST_ID", queue.id);

                            intent.putExtra("com.ixlerel.dev7295.app172142.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1582442528_2e8e340b90_PlaylistManager.getNamePrefix());
                            String title = audioItem.title;
                            if (title != null && ! title.isEmpty())
                                intent.putExtra("com.ixlerel.dev7295.app172142.extra.TITLE", title);

                            // The play intent also carries, under PLAYLIST_LOAD_INTENT, a
                            // PendingIntent for the manager's load of this screen's playlist file.
                            Intent loadIntent = Audioplayer_1582442528_2e8e340b90_PlaylistManager.createLoadIntent(this, "Audioplayer_1582442528_2e8e340b90_playlist.json");
                            intent.putExtra("com.ixlerel.dev7295.app172142.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // A null PendingIntent shows the unable-to-start toast, and nothing is
                            // downloaded.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(audioItem.path, false, true, pendingIntent);

                                } else {
                                    intent = new Intent("com.ixlerel.dev7295.app172142.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI", audioItem.path);
                                    intent.putExtra("com.ixlerel.dev7295.app172142.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev7295.app172142.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // A cached file is deleted through the bound service or, while it is
                        // unbound, through a DELETE action sent with startService.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.path);
                        } else {
                            intent = new Intent("com.ixlerel.dev7295.app172142.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI", audioItem.path);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Builds the share text for one item: the title, then a parenthesised list of the non-empty
     * artist, album and year joined by commas, then the path for a local item, all wrapped in
     * listening_to. An item without a title uses its path instead. Example: title Song, artist
     * Band, no album and year 1999 on a non-local item gives Song (Band, 1999).
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String nowPlayingText = "";
        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        String uri = "";

        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean has_artist = false;
                boolean has_album = false;
                boolean has_year = false;
                boolean has_details = false;
                boolean has_uri = false;

                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                uri = audioItem.path;

                if (artist != null && artist.length() > 0)
                    has_artist = true;
                if (album != null && album.length() > 0)
                    has_album = true;
                if (year != null && year.length() > 0)
                    has_year = true;

                if (has_artist || has_album || has_year)
                    has_details = true;

                // Each detail gets a leading comma only when something precedes it inside the
                // parentheses. Example: album only gives Song (Album), and album with year gives
                // Song (Album, 1999).
                if (has_details) {
                    title = title + " (";
                    if (has_artist) {
                        title = title + artist;
                        if (has_album) {
                            title = title + ", " + album;
                            if (has_year)
                                title = title + ", " + year;
                        } else {
                            if (has_year)
                                title = title + ", " + year;
                        }
                    } else {
                        if (has_album) {
                            title = title + album;
                            if (has_year)
                                title = title + ", " + year;
                        } else {
                            if (has_year)
                                title = title + year;
                        }
                    }
                    title = title + ")";
                }

                // Only local items append their path, after one space; non-local items leave it
                // out.
                if (audioItem.isLocal()) {
                    has_uri = true;
                }

                nowPlayingText += title;
                if (has_uri) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += uri;
                }
            } else {
                uri = audioItem.path;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = uri;
                }
            }
        }

        // The wrapping also happens for a null item, giving listening_to with an empty argument.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * Sets up the screen: the control bar from its ViewStub and its click listeners, the list
     * view, the saved state, the autoplay request from the intent, and the playlist source.
     * Service binding waits for onStart, so autoplay requests recorded here are carried out in
     * onServiceConnected or refreshAdapter.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1582442528_2e8e340b90_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from the music_controls layout instead of
            // taking one from the stub. onToolbarSwatchReady looks up R.id.music_controls as a
            // LinearLayout, so that layout's root must carry that id and be a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            View inflated_music_controls = stub.inflate();
            if (inflated_music_controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next and both indicators all report to onClick.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which spares a layout pass on updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getNameId(this);

        boolean gettingTrackInfo = false;
        // Restores the info dialog fields, the title text, the deferred refresh request and
        // whether the list comes from the manager. Restoring statusText also writes it to the
        // title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress at recreation is marked here, so the saved playlist is
            // not reused.
            gettingTrackInfo = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing AutoPlayTrack extra gives -1, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;

        // When the manager is not already loading, the list source is decided here. When it is
        // loading, the flags are only set on a first creation, the refresh indicator is shown if
        // an expansion runs, and the result arrives by broadcast.
        boolean loading = Audioplayer_1582442528_2e8e340b90_PlaylistManager.isLoading(this);
        if (! loading) {
            playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audioplayer_1582442528_2e8e340b90_track_types, R.array.Audioplayer_1582442528_2e8e340b90_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // reuse a saved playlist for up to a day unless track info is being restored
                long maxAge = 1000L * 60 * 60 * 24;
                // 1000 * 60 * 60 * 24 is 86,400,000 ms; a maxAge of 0 rules out any reuse.
                if (showingTrackInfo || gettingTrackInfo)
                    maxAge = 0;

                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
                // starts an expansion from resources in PlaylistManagerReceiver.
                Intent serviceIntent = new Intent("com.ixlerel.dev7295.app172142.Audioplayer_1582442528_2e8e340b90.PlaylistManager.action.LOAD", null, this, Audioplayer_1582442528_2e8e340b90_PlaylistManager.class);
                serviceIntent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.FILENAME", "Audioplayer_1582442528_2e8e340b90_playlist.json");
                serviceIntent.putExtra("com.ixlerel.dev7295.app172142.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(serviceIntent);
            } else {
                // Without expandable tracks, the list is built synchronously from the four
                // resource arrays under the same key and shown at once. audioService is still null
                // at this point, so autoplay waits for the connection.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audioplayer_1582442528_2e8e340b90/playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audioplayer_1582442528_2e8e340b90_track_files , R.array.Audioplayer_1582442528_2e8e340b90_track_titles, R.array.Audioplayer_1582442528_2e8e340b90_track_descriptions, R.array.Audioplayer_1582442528_2e8e340b90_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();

                refreshAdapter();
            }
        } else {
            // On recreation, the flags come from the saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audioplayer_1582442528_2e8e340b90_track_types, R.array.Audioplayer_1582442528_2e8e340b90_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audioplayer_1582442528_2e8e340b90_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAdInto(Audioplayer_1582442528_2e8e340b90.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme; onToolbarSwatchReady
        // repaints with the swatch's title colour when it runs.
        applyThemeColors(-1);
    }

    /**
     * Two managed dialogs are built here: id 2 shows track info in trackInfoView, which
     * onPrepareDialog and onSaveInstanceState also read, and id 3 is an indeterminate progress
     * dialog shown while the info is fetched. Other ids go to the superclass.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = builder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Dismissing by OK or by cancel clears showingTrackInfo, so
                            // onPrepareDialog stops filling the dialog and a later save does not
                            // record it as open.
                            @Override public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audioplayer_1582442528_2e8e340b90.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling stops the fetch and drops the dialog with removeDialog, so the
                    // next showDialog(3) builds a fresh one. With no task running, the dialog is
                    // only dismissed.
                    @Override public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
     * Share is pinned to the action bar with its icon, or removed when showShareAction is false.
     * The refresh item is kept only when refreshNeeded; a refresh requested before the menu
     * existed (progressActive) is replayed now that the item is known.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                int shareIconRes = R.drawable.ic_share_black_24dp;
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(shareIconRes);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            boolean progress = progressActive;
            if (progress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdManager.loadAdInto(Audioplayer_1582442528_2e8e340b90.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override public void onDestroy() {
        // The metadata task is cancelled and the service reference dropped; the unbind already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            // Refresh saves the scroll position first, so restoreListScroll returns to it when the
            // expanded list arrives.
            saveListState();
            launchPlaylistExpand();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (itemId == R.id.share) {
            String nowPlayingText = "";
            String title = "";

            // Share prefers the service's current track: its title, unless empty or no_track, plus
            // the path for a local item. Without a service track, it uses the activity list's
            // current item through buildNowPlayingText. With neither, it names the app.
            if (audioService != null && audioService.hasTrack()) {
                title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
                    nowPlayingText = getString(R.string.listening_to, title);

                AudioItem servicePlayingItem = audioService.getCurrentItem();
                if (servicePlayingItem != null && servicePlayingItem.isLocal()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += servicePlayingItem.path;
                }
            } else {
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }
            }

            if (nowPlayingText.length() == 0)
                nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);

            result = true;

        } else if (itemId == R.id.goto_current_track) {
            // Go to current track only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;

        } else if (itemId == R.id.repeat_mode_off) {
            // The repeat menu choices apply only when a list exists; without one, the item goes to
            // the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }

        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle choices apply without a list but leave result false, so the item is also
            // passed to the superclass.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (item.getItemId() == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audioplayer_1582442528_2e8e340b90.this, audioService.getClass());
                startService(intent);
            }
            result = true;
        }

        if (result)
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override public void onPause() {
        super.onPause();

        // The scroll row is saved on every pause, so restoreListScroll can return to it.
        saveListState();
        configChanging = false;
    }

    /**
     * Runs before each showing of a managed dialog. For id 2 it fills the info view from the
     * trackInfo fields. For id 3 it starts the matching metadata task for pendingTrackInfoItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skipped unless showTrackInfo has prepared fresh fields and the dialog view
                // exists.
                if (! showingTrackInfo)
                    break;
                if (trackInfoView == null)
                    break;

                String text = "";

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    text = trackInfoTitle;
                    if (text == null || text.length() <= 0)
                        text = getString(R.string.track_has_no_title);
                    titleView.setText(text);
                }

                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider line and text together only when its text is non-empty, and
                // hides all three otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, so it runs after the
                        // new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
                break;
            case 3:
                // With no item to fetch, a NoItemRunnable is posted instead.
                if (pendingTrackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Audioplayer_1582442528_2e8e340b90_NoItemRunnable(Audioplayer_1582442528_2e8e340b90.this));
                    }
                    break;
                }
                final AudioItem item = pendingTrackInfoItem;
                // Non-live items read their tags, from assets through an AssetFileDescriptor or
                // from a local path. Live streams fetch their status unless the path equals
                // lastErrorHtml, in which case the dialog opens at once with an empty result.
                if (! item.stream.isLive()) {
                    pendingTrackInfoItem = item;
                    Audioplayer_1582442528_2e8e340b90_TrackInfoCallback callback = new Audioplayer_1582442528_2e8e340b90_TrackInfoCallback(Audioplayer_1582442528_2e8e340b90.this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        // The asset is opened on the main thread, and only the descriptor is
                        // passed to the task.
                        try {
                            String path = item.path;
                            // A playlist still loading after recreation gives no folder.
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // Example: folder music and path intro.mp3 open the asset
                            // music/intro.mp3; a null or empty folder leaves the path as it is.
                            if (playlistFolder != null && ! "".equals(playlistFolder))
                                path = playlistFolder + "/" + path;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // openFd fails for a missing asset, among other cases. The track then
                            // gets its untagged info through the posted runnable, and the fetch
                            // state is cleared.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audioplayer_1582442528_2e8e340b90_UntaggedTrackInfoRunnable(Audioplayer_1582442528_2e8e340b90.this, item));
                            }
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.path});
                    }
                } else { // live stream
                    if (isNewHtml(item.path)) {
                        pendingTrackInfoItem = item;
                        Audioplayer_1582442528_2e8e340b90_StreamStatusCallback callback = new Audioplayer_1582442528_2e8e340b90_StreamStatusCallback(Audioplayer_1582442528_2e8e340b90.this, item);
                        DownloadResultHandler task = new DownloadResultHandler(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.path});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                break;
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode; any mode other than
        // SEQUENTIAL checks shuffle on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                    default:
                        itemId = R.id.shuffle_mode_on;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each of the three repeat modes has its own entry; an unexpected mode keeps the
                // off entry.
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the permission codes from setItemAsSound and map to the
     * ringtone, notification and alarm sound types. A denial or an empty result, as from an
     * interrupted request, does nothing. The pending fields are cleared after every result,
     * including codes passed to the superclass.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch runs, so onCreate can tell a restore with a
        // fetch from one without.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise
        // the key is left out, and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override public void onStart() {
        super.onStart();

        // The bindings and receivers made here are released in onStop, so each start pairs with
        // one stop.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound only when it is neither bound nor waiting for a bind. The
        // START action and PLAYER_TYPE 0 travel with the bind intent.
        if (! serviceBound) {
            if (! serviceBindPending) {
                serviceBindPending = true;
                Intent intent = new Intent("com.ixlerel.dev7295.app172142.audio.action.START", null, Audioplayer_1582442528_2e8e340b90.this, AudioService.class);
                intent.putExtra("com.ixlerel.dev7295.app172142.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start, matching the unbind in every onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls them, so a start after a stop registers them afresh.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev7295.app172142.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev7295.app172142.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev7295.app172142.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev7295.app172142.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev7295.app172142.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter. A broadcast matches only if every category
            // it carries is listed, and one without categories matches.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev7295.app172142.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev7295.app172142.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev7295.app172142.Audioplayer_1582442528_2e8e340b90.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev7295.app172142.Audioplayer_1582442528_2e8e340b90.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev7295.app172142.Audioplayer_1582442528_2e8e340b90.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev7295.app172142.Audioplayer_1582442528_2e8e340b90.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev7295.app172142.Audioplayer_1582442528_2e8e340b90.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // If the service is not connected yet, this shows the idle state; onServiceConnected
        // refreshes again once it is.
        refreshPlaybackUi();
    }

    @Override public void onStop() {
        super.onStop();

        // A list from the manager is saved to its file unless a save is already in progress.
        if (playlistExpandable) {
            if (! Audioplayer_1582442528_2e8e340b90_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            // A running cache reconciliation is cancelled, so it does not keep reading the cache
            // service after the unbind below.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Playback started with startService continues after unbinding. A pending or dropped
        // connection is unbound too.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        unbindService(cacheServiceConnection);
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

        // The cached views are dropped, so the next refresh looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        // -1 is also opaque white (0xFFFFFFFF). An opaque white background colour is therefore
        // treated as "none" and leaves the controls background unchanged.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // The swatch's title colour becomes the primary colour for the controls.
        applyThemeColors(titleColor);
    }

    @Override protected void onUserLeaveHint() {}

    /**
     * Background pass over the activity list that reconciles each cache entry with the cache
     * settings, the cached files on disk and the service's current track, and reports whether
     * anything changed. It reads the activity's fields from the worker thread through activity,
     * which syncCacheRows sets before execute.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audioplayer_1582442528_2e8e340b90 activity;

        @Override protected final void onCancelled() {
        }

        @Override protected final Object doInBackground(Object[] params) {
            boolean changes = false;

            // With no list or no cache service nothing is done, and the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Only with keep-files on can a cached file keep its entry available.
                boolean keepFiles = CacheSettings.isKeepFilesEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // With a service, the current item is taken only when the service plays this
                    // list; otherwise each item is compared against AudioItem.empty().
                    boolean playlistMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each step, so a cancel from syncCacheRows or
                    // onStop stops it between items.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.path;
                            boolean currentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem entry = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only when keep-files is on and its
                                // file is still on disk; otherwise the flag is cleared. A
                                // DOWNLOADED entry is pinned under the same condition, or reset to
                                // NONE. Example: with keep-files off, a DOWNLOADED entry becomes
                                // NONE.
                                if (entry.pinned) {
                                    boolean resetState = true;
                                    if (keepFiles) {
                                        if (!(activity.audioCacheService == null || entry.fileName == null || entry.fileName.length() <= 0)) {
                                            String path = activity.audioCacheService.getCachedFilePath(entry.fileName);
                                            File file = new File(path);
                                            if (file.exists())
                                                resetState = false;
                                        }
                                    }

                                    if (resetState) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changes = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = false;

                                    if (keepFiles) {
                                        if (!(activity.audioCacheService == null || entry.fileName == null || entry.fileName.length() <= 0)) {
                                            String path = activity.audioCacheService.getCachedFilePath(entry.fileName);
                                            File file = new File(path);
                                            if (file.exists())
                                                cached = true;
                                        }
                                    }
                                    if (cached)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    changes = true;
                                }

                                CacheItem.CacheState state = entry.state;
                                // With auto-download on, a QUEUED item that is downloadable and
                                // not live is started. Otherwise an entry marked PLAYING or
                                // STREAMING that is not the service's current track is set to
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.stream.isLive())
                                        activity.audioCacheService.download(item.path);
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!(playlistMatch && currentTrack)) {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                            changes = true;
                                        }
                                    }
                                }
                            }

                            // The current track of this list is then marked STREAMING or PLAYING
                            // while it plays, depending on isStreaming, or PAUSED while paused. A
                            // stopped track is left as it is.
                            if (playlistMatch && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    changes = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinned and DOWNLOADED reconciliation runs, and
                    // continue skips the change count for entries left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.path;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem entry = activity.audioCacheService.getCacheItem(uri);
                                if (entry.pinned) {
                                    boolean resetState = true;
                                    if (keepFiles) {
                                        if (!(activity.audioCacheService == null || entry.fileName == null || entry.fileName.length() <= 0)) {
                                            String path = activity.audioCacheService.getCachedFilePath(entry.fileName);
                                            File file = new File(path);
                                            if (file.exists())
                                                resetState = false;
                                        }
                                    }

                                    if (! resetState)
                                        continue;

                                    activity.audioCacheService.setItemFlag(uri, false);

                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = false;

                                    if (keepFiles) {
                                        if (!(activity.audioCacheService == null || entry.fileName == null || entry.fileName.length() <= 0)) {
                                            String path = activity.audioCacheService.getCachedFilePath(entry.fileName);
                                            File file = new File(path);
                                            if (file.exists())
                                                cached = true;
                                        }
                                    }
                                    if (cached)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                } else
                                    continue;

                                changes = true;
                            }
                        }
                    }
                }
            }

            return changes;
        }

        @Override protected final void onPostExecute(Object result) {
            // Runs on the main thread. The rows redraw only when something changed and the task
            // was not cancelled; the Boolean cast matches doInBackground's autoboxed result.
            Boolean changes = (Boolean) result;
            if (!isCancelled() && changes && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    } // end class CacheSyncTask

    /**
     * Hands the cache to the rows and reconciles the cache entries with the list and playback.
     */
    private void syncCacheRows() {
        // recyclerView must be set. The adapter receives the current cache operations, which are
        // null while the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheOperations(cacheOperations);
        }
        // Cancelling the old task first keeps one reconciliation running at a time; cancel(true)
        // may also interrupt its worker thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the saved scroll row, restarts the cache sync, and carries out any recorded
     * autoplay when both the list and the service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1582442528_2e8e340b90));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();
        syncCacheRows();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only while the service is loading, or is paused on a different
                // list; either way the request is used up. Example: AutoPlayTrack 2 with the
                // service paused on another list plays index 2, while with the service already
                // playing nothing starts and autoPlayTrack resets to -1.
                if (audioService.isLoading() || (audioService.isPaused() && ! playlistMatch)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else {
                if (pendingAutoPlay) {
                    boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                    if (audioService.isLoading() || (audioService.isPaused() && ! playlistMatch)) {
                        playTrackAt(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }
}
