/*
 * Owns one MediaPlayer at a time and drives it from start commands, bound screens and the player's
 * own callbacks. PLAY either plays at once or, for a playlist the service doesn't hold, sends the
 * request's load intent and waits until a manager hands that playlist over through handOver. Each
 * state change is mirrored into the playlist and sent as a STATE_CHANGED broadcast. The foreground
 * notification is shown while a track prepares or plays, and is removed on pause, stop and error.
 */
package com.ixlerel.dev7295.app172142;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of the playlist it holds with MediaPlayer: assets from the playlist's
 * folder, files on the device and http(s) URLs, these from the file that the shared cache holds
 * for them, if any. It is bound by the screens and started with the actions of the get*Action
 * methods; every change goes out as a local broadcast. While a track plays, the service is in the
 * foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ixlerel.dev7295.app172142.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, to which the playlist managers hand their playlists.
     */
    private static AudioService runningService;

    /**
     * The track that a play request waiting for its playlist starts at. The screens set it to 0,
     * and clear the waiting request, whenever they hand over a playlist or a command.
     */
    int selectedIndex;
    /**
     * pendingPlay and pendingPlaylistId mark a PLAY request whose playlist is still loading;
     * handOver starts it only for a playlist with that id.
     */
    private boolean pendingPlay;
    private String pendingPlaylistId;

    /**
     * The handler is tied to the main looper, so handOver's changes, posted from the managers'
     * thread, run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean playingCachedFile;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this again, so a playlist handed over while no service is running is
        // dropped.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        runningService = null;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with no intent gives a null action, which matches no command.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            // Example: if the held playlist has id A and the request names B, the service waits
            // for B. With no id or id A it plays at once, and the default index of -1 means the
            // current track.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index,
                        (PendingIntent) intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT"));
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause acts only on a playing track; the notification goes away while paused, and
            // play shows it again.
            if (state == PlaybackState.Playing) {
                player.pause();
                stopForeground(true);
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) && playlist != null) {
            // Next and previous move the list's position first, then play whatever track it lands
            // on.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        } else if (getPrevAction().equals(action) && playlist != null) {
            playlist.moveToPrevious();
            play(playlist.getCurrentIndex());
        }
        // The service is not restarted after its process is killed; a new command is needed.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A play request that waits for this playlist starts once it arrives. The managers call this
     * from their worker thread.
     */
    private static void handOver(final Playlist loaded) {
        final AudioService service = runningService;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The request must still be pending, the id must match and the stored index
                    // must be valid for this list; otherwise the handed playlist is ignored.
                    if (service.pendingPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)
                            && loaded.isValidIndex(service.selectedIndex)) {
                        service.pendingPlay = false;
                        service.playlist = loaded;
                        service.play(service.selectedIndex);
                    }
                }
            });
        }
    }

    /**
     * A play request for a playlist the service does not hold sends the request's load intent
     * and waits for the manager to hand the playlist over.
     */
    private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        // Without a load intent the playlist can't be requested, so the request fails at once.
        if (loadIntent == null) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        // The request is recorded before the load intent is sent, and a failed send clears it
        // again.
        pendingPlaylistId = playlistId;
        selectedIndex = index;
        pendingPlay = true;
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlay = false;
            fail(getString(R.string.error_no_playlist));
        }
    }

    public void setPendingPlay(boolean pending) {
        pendingPlay = pending;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track that plays goes on playing; the next command works on the new list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new list takes the current playback state, so it reads correctly before the next
            // change.
            playlist.playbackState = state;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.path;
    }

    private boolean isPrepared() {
        // Position and duration are asked only of a started or paused player; while preparing,
        // both read -1.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        int duration = isPrepared() ? player.getDuration() : -1;
        // A zero or negative duration from the player is also reported as -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
            // Listeners get the requested position, not one read back from the player.
            broadcastManager.sendBroadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Playing from a server rather than from the device or the cache.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isDownloadable() && !playingCachedFile && state != PlaybackState.Stopped;
    }

    /**
     * The file of the shared cache, audio_cache.dat, that holds the track, or null.
     */
    private static String getCachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // There is no file when the shared map isn't loaded yet, the track has no URL, its entry
        // isn't pinned, or its file is gone.
        if (cache == null || !item.isDownloadable() || !cache.isCached(item.path)) {
            return null;
        }
        String path = cache.getFilePath(item.path);
        return new File(path).exists() ? path : null;
    }

    /**
     * Nothing plays or is paused, so starting a track interrupts nothing.
     */
    public boolean isLoading() {
        return state == PlaybackState.Stopped || state == PlaybackState.Preparing;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * An index of -1 plays the list's current track, or its first. A paused track resumes.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // Example: index -1 with the list's current index 3 plays track 3; with current index
            // -1 it plays track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            fail(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The list's position is updated before the resume check, so it follows the request in
        // both branches.
        playlist.setCurrentIndex(index);
        // Resuming keeps the paused player and its position instead of preparing the track again.
        if (state == PlaybackState.Paused && item.isSameAs(currentItem)) {
            player.start();
            // The notification removed on pause is shown again.
            startForeground(NOTIFICATION_ID, buildNotification());
            setState(PlaybackState.Playing);
            return;
        }
        // Any earlier player is released before its replacement is made, so at most one exists.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder music and path a.mp3 open the asset music/a.mp3; with no folder,
                // the path is used alone.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.path : item.path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                fd.close();
            } else {
                String cachedFile = getCachedFile(item);
                playingCachedFile = cachedFile != null;
                // Remote and device tracks play from the cache's file when one is present, and
                // otherwise from their own path.
                player.setDataSource(playingCachedFile ? cachedFile : item.path);
            }
            // The state and track broadcasts go out before prepareAsync, so listeners see
            // Preparing before onPrepared can report Playing.
            setState(PlaybackState.Preparing);
            broadcastManager.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
            Intent text = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
            text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle());
            broadcastManager.sendBroadcast(text);
            startForeground(NOTIFICATION_ID, buildNotification());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A data source that can't be set ends in stop and an ERROR broadcast naming the
            // track.
            fail(getString(R.string.unable_to_play_track, getTrackTitle()));
        }
    }

    private void stop() {
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    private void fail(String message) {
        // Stopping first means listeners get STATE_CHANGED with Stopped before the ERROR message.
        stop();
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * A tap opens the screen that owns the playlist; its id is that screen's class name.
     */
    private Notification buildNotification() {
        Intent open = new Intent();
        if (playlist != null && playlist.id != null) {
            open.setClassName(this, playlist.id);
        }
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extras each new
        // notification refreshes.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getTrackTitle())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Preparation is asynchronous, so the track starts only here, once the player is ready.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The repeat mode picks the next track; after the last one with repeat off, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.TRACK_END);
        }
        // A current index of -1 after advancing stops playback; any other index is played.
        if (playlist == null || playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_play_track, getTrackTitle()));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
