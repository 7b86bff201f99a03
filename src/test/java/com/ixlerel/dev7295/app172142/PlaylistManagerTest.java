/*
 * Runs the same save, load, expand, cancel and status requests through three playlist manager
 * services, one per parameter row. Each row pairs a service class with that screen's playlist
 * setter, getter and isSaving check, so one test body works for all three. A request is handled
 * synchronously on the test thread, and each manager's broadcasts are recorded by a BroadcastLog.
 * Tests then idle the main looper and compare the broadcast names, with any status, in the order
 * they arrived.
 */
package com.ixlerel.dev7295.app172142;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Runs the same requests through each of the three playlist managers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * Extra keys use one fixed prefix with no screen name in it, so all three managers read the same
   * extra names, while action names differ per screen through prefix().
   */
  static final String EXTRA = "com.ixlerel.dev7295.app172142.PlaylistManager.extra.";

  /**
   * The name pattern "{0}" labels each run with the screen string, the first element of its row.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> managers() {
    // Each row must match the constructor order: screen, service class, setter, getter, isSaving.
    return Arrays.asList(
        new Object[] {"Audioplayer_1582441582_ca562daee6", Audioplayer_1582441582_ca562daee6_PlaylistManager.class,
            (Consumer<Playlist>) Audioplayer_1582441582_ca562daee6_PlaylistManager::setCurrentPlaylist,
            (Supplier<Playlist>) Audioplayer_1582441582_ca562daee6_PlaylistManager::getCurrentPlaylist,
            (Predicate<ContextWrapper>) Audioplayer_1582441582_ca562daee6_PlaylistManager::isSaving},
        new Object[] {"Audioplayer_1582442528_2e8e340b90", Audioplayer_1582442528_2e8e340b90_PlaylistManager.class,
            (Consumer<Playlist>) Audioplayer_1582442528_2e8e340b90_PlaylistManager::setLoadedPlaylist,
            (Supplier<Playlist>) Audioplayer_1582442528_2e8e340b90_PlaylistManager::getLoadedPlaylist,
            (Predicate<ContextWrapper>) Audioplayer_1582442528_2e8e340b90_PlaylistManager::isSaving},
        new Object[] {"Audioplayer_1582442197_4b37e3c743", Audioplayer_1582442197_4b37e3c743_PlaylistManager.class,
            (Consumer<Playlist>) Audioplayer_1582442197_4b37e3c743_PlaylistManager::setCurrentPlaylist,
            (Supplier<Playlist>) Audioplayer_1582442197_4b37e3c743_PlaylistManager::getCurrentPlaylist,
            (Predicate<ContextWrapper>) Audioplayer_1582442197_4b37e3c743_PlaylistManager::isSaving});
  }

  /**
   * Screen string, used to build the action prefix and the broadcast names the log listens for.
   */
  private final String screen;
  private final Class<? extends IntentService> manager;
  private final Consumer<Playlist> setPlaylist;
  private final Supplier<Playlist> getPlaylist;
  private final Predicate<ContextWrapper> isSaving;
  /**
   * Robolectric's application, used as the context for intents, resources, files and preferences.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Replaced before every test by listen(), so broadcasts from one test never reach the next.
   */
  private BroadcastLog log;

  public PlaylistManagerTest(String screen, Class<? extends IntentService> manager, Consumer<Playlist> setPlaylist,
      Supplier<Playlist> getPlaylist, Predicate<ContextWrapper> isSaving) {
    this.screen = screen;
    this.manager = manager;
    this.setPlaylist = setPlaylist;
    this.getPlaylist = getPlaylist;
    this.isSaving = isSaving;
  }

  private String prefix() {
    // For a screen S this gives "com.ixlerel.dev7295.app172142.S.PlaylistManager.", which starts
    // both the request actions and the broadcast actions.
    return "com.ixlerel.dev7295.app172142." + screen + ".PlaylistManager.";
  }

  @Before
  public void listen() {
    // Listens to all five broadcasts a manager can send, so an unexpected one still shows up in
    // received().
    log = BroadcastLog.listen(screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED", screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED",
        screen + ".PlaylistManager.broadcast.ERROR");
  }

  /**
   * Turns each logged intent into a short name by cutting off prefix() plus "broadcast." and
   * adding the STATUS extra when it is present. An action ending in
   * "broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" becomes "PLAYLIST_NOT_LOADED
   * NOT_FOUND". Every logged action must start with that prefix, or the substring would cut at the
   * wrong place.
   */
  private List<String> received() {
    List<String> names = new ArrayList<>();
    for (Intent intent : log.intents) {
      String status = intent.getStringExtra(EXTRA + "STATUS");
      names.add(intent.getAction().substring((prefix() + "broadcast.").length()) + (status != null ? " " + status : ""));
    }
    return names;
  }

  private void handle(Intent intent) {
    // Builds and creates a fresh service, then runs onHandleIntent directly, so the request has
    // finished before the next line runs.
    ServiceHost.handle(Robolectric.buildIntentService(manager, intent).create().get(), intent);
  }

  private Intent request(String action, String filename) {
    // Explicit intent to the manager under test; the filename may be empty or null, which some
    // tests use on purpose.
    return new Intent(prefix() + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
  }

  /**
   * Uses the first screen's track resources for every manager, with this screen's id and repeat
   * mode ALL_TRACKS, so save and load results can be compared field by field.
   */
  private Playlist screenPlaylist() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    expander.key = "Audioplayer_1582442528_2e8e340b90/playlist_0";
    expander.playlistId = screen;
    expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    return expander.withResources(app, R.array.Audioplayer_1582441582_ca562daee6_track_files,
        R.array.Audioplayer_1582441582_ca562daee6_track_titles,
        R.array.Audioplayer_1582441582_ca562daee6_track_descriptions,
        R.array.Audioplayer_1582441582_ca562daee6_track_types).build();
  }

  @Test
  public void savedPlaylistLoadsBackEqual() {
    Playlist saved = screenPlaylist();
    // A non-zero index shows that the current position is written and read back, not just reset to
    // zero.
    saved.setCurrentIndex(1);
    setPlaylist.accept(saved);
    handle(request("SAVE", "list.json"));
    // Clearing the in-memory list makes the getter after LOAD return what was read from the file,
    // not the object that was saved.
    setPlaylist.accept(null);
    handle(request("LOAD", "list.json"));
    ShadowLooper.idleMainLooper();
    assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), received());
    Playlist loaded = getPlaylist.get();
    // Equal contents alone are not enough; the order must also survive the round trip.
    assertTrue(loaded.matches(saved) && loaded.hasSameOrder(saved));
    assertEquals(1, loaded.getCurrentIndex());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    assertEquals(AudioItem.StreamType.LIVE, loaded.getItem(2).stream);
    assertEquals("A tone at 523 Hz", loaded.getItem(1).description);
  }

  @Test
  public void missingStaleAndUnnamedFilesAreNotLoaded() throws Exception {
    handle(request("LOAD", "none.json"));
    setPlaylist.accept(screenPlaylist());
    handle(request("SAVE", "old.json"));
    // Sleeping 5 ms makes the saved file older than the 1 ms limit passed next, so that load
    // reports STALE.
    Thread.sleep(5);
    handle(request("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
    handle(request("LOAD", ""));
    handle(request("SAVE", ""));
    ShadowLooper.idleMainLooper();
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE",
        "ERROR ERROR_LOADING", "ERROR ERROR_SAVING"), received());
  }

  @Test
  public void expandReadsThePlaylistFileAndSaves() {
    // A list with a key and id but no tracks, which EXPAND then fills from the resource arrays
    // passed below.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
    expander.key = "Audioplayer_1582442528_2e8e340b90/playlist_0";
    expander.playlistId = screen;
    setPlaylist.accept(expander.build());
    // a play request that waits for this list
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
    org.robolectric.android.controller.ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
    AudioService audio = player.get();
    // Asks to play track 2 of this screen's list and passes a pending LOAD request. The test then
    // expects that, once expansion ends, the service's current item is the third expanded track,
    // "Top Tone".
    audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(BroadcastLog.PREFIX + "extra.TRACK_INDEX", 2)
        .putExtra(BroadcastLog.PREFIX + "extra.PLAYLIST_ID", screen)
        .putExtra(BroadcastLog.PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, request("LOAD", "x.json"), 0)), 0, 1);
    // SAVE_AFTER_EXPANDING makes the manager send PLAYLIST_SAVED right after PLAYLIST_EXPANDED and
    // write expanded.json, both of which are checked below.
    handle(request("EXPAND", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1582442528_2e8e340b90_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1582442528_2e8e340b90_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1582442528_2e8e340b90_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1582442528_2e8e340b90_track_types));
    ShadowLooper.idleMainLooper();
    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
    Playlist expanded = getPlaylist.get();
    assertEquals(3, expanded.size());
    assertEquals("low.mp3", expanded.getPath(0));
    assertEquals("Top Tone", expanded.getItem(2).title);
    assertEquals("Other Band", expanded.getItem(1).artist);
    assertEquals("Other Band", expanded.creator);
    assertTrue(app.getFileStreamPath("expanded.json").exists());
    // After the save has finished the manager must no longer report that it is saving.
    assertFalse(isSaving.test(app));
    assertEquals("Top Tone", audio.getCurrentItem().title);
    // Destroys the audio service so it stops before the next test.
    player.destroy();
  }

  @Test
  public void cancelAndMissingPlaylistEndInErrors() {
    // One service instance receives both calls, so the CANCEL sent first affects the LOAD handled
    // next on that same object.
    IntentService service = Robolectric.buildIntentService(manager).create().get();
    service.onStartCommand(request("CANCEL", null), 0, 1);
    ServiceHost.handle(service, request("LOAD", "list.json"));
    // With no current list, EXPAND has nothing to expand and should end in ERROR_EXPANDING.
    setPlaylist.accept(null);
    handle(request("EXPAND", "x.json"));
    ShadowLooper.idleMainLooper();
    assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR ERROR_EXPANDING"), received());
  }

  @Test
  public void expandingCountsAsLoadingAndSaving() {
    // Writes the status straight into the manager's preference file; commit() is synchronous, so
    // isSaving sees the new value at once.
    app.getSharedPreferences("com.ixlerel.dev7295.app172142." + screen + ".PlaylistManager", 0).edit()
        .putString("STATUS", "EXPANDING").commit();
    assertTrue(isSaving.test(app));
    app.getSharedPreferences("com.ixlerel.dev7295.app172142." + screen + ".PlaylistManager", 0).edit()
        .putString("STATUS", "SAVED").commit();
    assertFalse(isSaving.test(app));
  }
}
