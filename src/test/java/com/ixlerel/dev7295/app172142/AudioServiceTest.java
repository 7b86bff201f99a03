/*
 * Robolectric tests of AudioService playback against the media player shadow. Three fake track
 * files are registered as playable, and one broken path raises an IOException when it is set as a
 * source. Before each test, a three-track playlist A, B, C is built and handed to a newly created
 * service. command() sends an action with a track index and advances the main looper 20 ms.
 * received() turns the logged broadcasts into short strings so whole sequences can be compared.
 */
package com.ixlerel.dev7295.app172142;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  static final String PREFIX = "com.ixlerel.dev7295.app172142.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Entries are never removed from this list, so each call to received() returns every detail
   * collected so far in the test.
   */
  private final List<String> received = new ArrayList<>();
  private BroadcastLog log;
  private AudioService service;
  private Playlist playlist;

  @Before
  public void setUp() {
    for (String path : new String[] {"/music/a.mp3", "/music/b.mp3", "/music/c.mp3"}) {
      // MediaInfo(1000, 10) makes each track 1000 ms long, ready 10 ms after preparation starts.
      // This is why idling 1000 ms reaches a track's end in the repeat test.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 10));
    }
    ShadowMediaPlayer.addException(DataSource.toDataSource("/music/broken.mp3"), new IOException("broken"));
    // The expander takes an owner key and a playlist key. addTracks takes parallel arrays of
    // files, titles, descriptions and types, with one entry per track at the same index.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "owner/playlist_0");
    playlist = expander.addTracks(new String[] {"/music/a.mp3", "/music/b.mp3", "/music/c.mp3"},
        new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
    log = BroadcastLog.listen("broadcast.STATE_CHANGED", "broadcast.ERROR", "broadcast.TRACK_CHANGED");
    service = Robolectric.buildService(AudioService.class).create().get();
    service.setPlaylist(playlist);
  }

  private void command(String action, int index) {
    service.onStartCommand(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
    // 20 ms of looper time covers the 10 ms preparation delay, so a play command has reached
    // Playing by the time this returns.
    ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
  }

  private List<String> received() {
    for (Intent intent : log.intents) {
      // State broadcasts carry STATE, and error broadcasts carry ERROR_MESSAGE. A broadcast with
      // neither is recorded by its action with the prefix and "broadcast." removed; for example,
      // PREFIX + "broadcast.TRACK_CHANGED" becomes "TRACK_CHANGED".
      String detail = intent.hasExtra(PREFIX + "extra.STATE") ? intent.getStringExtra(PREFIX + "extra.STATE")
          : intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
      received.add(detail != null ? detail : intent.getAction().substring((PREFIX + "broadcast.").length()));
    }
    log.intents.clear();
    return received;
  }

  private String currentTitle() {
    return service.getCurrentItem().title;
  }

  @Test
  public void playsPausesMovesAndStops() {
    // Index 1 selects B, which yields Preparing, then TRACK_CHANGED, then Playing.
    command(service.getPlayAction(), 1);
    assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Playing"), received());
    assertEquals("B", currentTitle());
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    // -1 is passed for commands that do not choose a track.
    command(service.getPauseAction(), -1);
    assertEquals(AudioService.PlaybackState.Paused, service.getState());
    command(service.getPlayAction(), 1);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    command(service.getNextAction(), -1);
    assertEquals("C", currentTitle());
    // Next from C wraps around to A, and the following previous from A wraps back to C.
    command(service.getNextAction(), -1);
    assertEquals("A", currentTitle());
    command(service.getPrevAction(), -1);
    assertEquals("C", currentTitle());
    command(service.getStopAction(), -1);
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    // Stop must reset the playlist's own playback state as well, and the service's position must
    // become -1.
    assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    assertEquals(-1, service.getPosition());
  }

  @Test
  public void trackEndFollowsTheRepeatMode() {
    // With ONE_TRACK, C (index 2) ends after 1000 ms and starts again, so the index stays 2 and
    // the service keeps Playing.
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    command(service.getPlayAction(), 2);
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    assertEquals(2, playlist.getCurrentIndex());
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    // With ALL_TRACKS, the next end of C wraps around to A.
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    assertEquals("A", currentTitle());
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    // With OFF, 4000 ms is enough for A, B and C to play out at 1000 ms each. Playback then stops
    // and the playlist index returns to -1.
    ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    assertEquals(-1, playlist.getCurrentIndex());
  }

  @Test
  public void trackThatFailsToPrepareBroadcastsError() {
    Playlist broken = new Playlist.PlaylistExpander("owner", "owner/playlist_1").addTracks(
        new String[] {"/music/broken.mp3"}, new String[] {"Broken"}, new String[] {""}, new String[] {"file"}).build();
    service.setPlaylist(broken);
    command(service.getPlayAction(), 0);
    // A source that fails to prepare yields Stopped, followed by an error message that names the
    // track's title.
    assertEquals(Arrays.asList("Stopped", "Unable to play Broken"), received());
  }

  @Test
  public void remoteTrackWhoseCachedFileIsGoneStreams() {
    String url = "http://localhost/gone.mp3";
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 10));
    AudioCacheMap cache = new AudioCacheMap();
    // The cache claims the URL is stored at a file that was never created, so the service must
    // stream the URL instead. The map is removed again after the command so later tests do not see
    // it.
    cache.setCached(url, true);
    cache.setPath(url, new File(app.getFilesDir(), "gone.mp3").getPath());
    AudioCacheService.putCacheMap("audio_cache.dat", cache);
    service.setPlaylist(new Playlist.PlaylistExpander("owner", "owner/playlist_2").addTracks(
        new String[] {url}, new String[] {"Gone"}, new String[] {""}, new String[] {"url"}).build());
    command(service.getPlayAction(), 0);
    AudioCacheService.putCacheMap("audio_cache.dat", null);
    assertTrue(service.isStreaming());
  }

  @Test
  public void playRequestForAnotherPlaylistWaitsForItsManager() {
    // Every source is given fake media info, so tracks read from resources can play as well.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    expander.key = "Audioplayer_1582441582_ca562daee6/playlist_0";
    expander.playlistId = "com.ixlerel.dev7295.app172142.Audioplayer_1582441582_ca562daee6";
    Playlist screenList = expander.withResources(app, R.array.Audioplayer_1582441582_ca562daee6_track_files,
        R.array.Audioplayer_1582441582_ca562daee6_track_titles,
        R.array.Audioplayer_1582441582_ca562daee6_track_descriptions,
        R.array.Audioplayer_1582441582_ca562daee6_track_types).build();
    // The load intent is passed as a PendingIntent with a playlist id that differs from the
    // current one. The service must start that load instead of playing, which leaves no current
    // item until onPlaylistLoaded supplies the list.
    Intent load = Audioplayer_1582441582_ca562daee6_PlaylistManager.createLoadIntent(app, "screen.json");
    service.onStartCommand(new Intent(service.getPlayAction())
        .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
        .putExtra(PREFIX + "extra.PLAYLIST_ID", screenList.id)
        .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(app, 0, load, 0)), 0, 1);
    assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
    assertNull(service.getCurrentItem());
    AudioService.onPlaylistLoaded(screenList);
    ShadowLooper.idleMainLooper();
    // Once the list is loaded, the waiting request for index 1 is played, which is the second
    // title in the resource array.
    assertEquals("Evening Tone", currentTitle());
  }
}
