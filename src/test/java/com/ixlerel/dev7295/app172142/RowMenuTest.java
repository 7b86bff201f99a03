/*
 * Drives the row context menus of the two player screens and checks what each menu action does to
 * the services, the cache, files, dialogs and system settings. ServiceHost stands in for the
 * system and runs each service a screen starts, while TestServer serves the tracks on loopback,
 * including a slow file and a live stream with a status page. openScreen saves a playlist naming
 * those server URLs before it opens a screen. rowAction fills a context menu for a row and picks
 * an item by its title. choose selects that item and then pumps the services and the main looper
 * until its effects have settled.
 */
package com.ixlerel.dev7295.app172142;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The row menu's jobs, through the screens; tracks on a server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class RowMenuTest {

  /**
   * Screen id used for the playlist key and for the saved playlist's file name.
   */
  private static final String SCREEN_ID = "Audioplayer_1582442528_2e8e340b90";
  /**
   * Made again in setUp, so each test gets fresh audio and cache services bound for the screens.
   */
  private ServiceHost host;
  /**
   * New server per test, stopped in tearDown so its port and threads are released.
   */
  private TestServer server;

  @Before
  public void setUp() throws Exception {
    // The log starts before the host and screens, so broadcasts sent during setup are captured.
    BroadcastLog.listen();
    host = new ServiceHost();
    // Storage starts as mounted; the permission test later switches it to removed to reach the
    // no-storage message.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    server = new TestServer();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * The second screen with its saved list: a file and a slow file on the server, and a live
   * stream whose server has the status page.
   */
  private Audioplayer_1582442528_2e8e340b90 openScreen() throws Exception {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audioplayer_1582442528_2e8e340b90.class.getName(), SCREEN_ID + "/playlist_2");
    // Three rows: two "url" tracks that can be downloaded and one "stream" track, which the tests
    // expect to offer no Download action.
    expander.addTracks(new String[] {server.url("/song.mp3"), server.url("/slow.mp3"), server.url("/live")}, new String[] {"Song", "Slow song", "Radio"},
        new String[] {"A song", "A slow song", "A live stream"}, new String[] {"url", "url", "stream"});
    // The list file is written before the activity is built, so the screen can read these server
    // URLs when it sets up.
    new Playlist.PlaylistLoader(expander.build()).save(host.app, SCREEN_ID + "_playlist.json");
    Audioplayer_1582442528_2e8e340b90 screen = Robolectric.buildActivity(Audioplayer_1582442528_2e8e340b90.class).setup().get();
    // Runs the services the screen started during setup, such as its playlist load, before any row
    // is used.
    host.run();
    return screen;
  }

  /**
   * Returns null when no item has that title, so a test can assert that an action is not offered
   * for a row.
   */
  private static MenuItem rowAction(Activity screen, int position, String title) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    // The row's view fills a fresh menu, so the items reflect the row's state at this moment, for
    // example whether its file is downloaded.
    list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (title.equals(menu.getItem(i).getTitle().toString())) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  private void choose(Activity screen, int position, String title) {
    MenuItem action = rowAction(screen, position, title);
    // Using the title as the message makes a failure name the action that was missing.
    assertNotNull(title, action);
    screen.onContextItemSelected(action);
    // The first run starts the services the action requested. Idling 50 ms covers the media
    // player's preparation delay, and the second run handles any services started during that
    // time.
    host.run();
    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    host.run();
  }

  private static String dialogText(int id) {
    // Reads from the most recent dialog only, so it must be called while the dialog being checked
    // is still the latest one.
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
  }

  @Test
  public void downloadPlayDeleteAndPlayFromStart() throws Exception {
    List<DataSource> played = new ArrayList<>();
    // Records every source the player is given, so the tests can check whether a local file or the
    // server URL was played last.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      played.add(source);
      return new ShadowMediaPlayer.MediaInfo(60000, 10);
    });
    Audioplayer_1582442528_2e8e340b90 screen = openScreen();
    // Row 2 is the live stream, which has no Download action.
    assertNull(rowAction(screen, 2, "Download"));
    choose(screen, 0, "Download and play");
    File file = new File(host.cache.getCachedFilePath(server.url("/song.mp3")));
    assertEquals(TestServer.SONG_BYTES, file.length());
    // After the download, playback must use the cached file's path and not the URL.
    assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));
    assertEquals("Song", host.audio.getCurrentItem().title);
    assertTrue(host.audio.isPlaying());
    assertNotNull(rowAction(screen, 0, "Delete download"));
    assertNull(rowAction(screen, 0, "Download"));
    // Opening the screen again reloads the list; the cache item should still be marked as PLAYING.
    openScreen();
    assertEquals(CacheItem.CacheState.PLAYING, host.cache.getCacheItem(server.url("/song.mp3")).state);

    // Moving the looper 5 seconds forward advances playback, so the later check that the position
    // is below 1000 ms shows a real restart.
    ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
    assertTrue(host.audio.getPosition() > 0);
    choose(screen, 0, "Play from start");
    assertTrue(host.audio.getPosition() < 1000);

    choose(screen, 0, "Delete download");
    assertFalse(file.exists());
    assertNotNull(rowAction(screen, 0, "Download"));
    choose(screen, 0, "Stop");
    // After the file has been deleted, playing again must stream from the server, and the cache
    // state turns to STREAMING.
    choose(screen, 0, "Play");
    openScreen();
    assertEquals(DataSource.toDataSource(server.url("/song.mp3")), played.get(played.size() - 1));
    assertEquals(CacheItem.CacheState.STREAMING, host.cache.getCacheItem(server.url("/song.mp3")).state);
  }

  @Test
  public void downloadCancelARunningDownloadAndDownloadAgain() throws Exception {
    Audioplayer_1582442528_2e8e340b90 screen = openScreen();
    screen.onContextItemSelected(rowAction(screen, 1, "Download"));
    // The download is run by hand, so the test can cancel it while the worker is still blocked on
    // the slow file.
    Intent download = shadowOf(host.app).getNextStartedService();
    FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
    // The worker runs on its own thread, because the server holds the slow response until
    // slowRelease opens and a synchronous call would never return.
    Thread worker = new Thread(() -> ServiceHost.handle(downloader, download));
    worker.start();
    // Waits until the server has really received the request, so the cancel lands during the
    // download and not before it.
    assertTrue(server.slowRequested.await(10, TimeUnit.SECONDS));
    screen.onContextItemSelected(rowAction(screen, 1, "Cancel download"));
    // The cancel intent goes to the same downloader instance, as a second start, while its first
    // intent is still being handled.
    downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
    server.slowRelease.countDown();
    worker.join(10000);
    host.run();
    assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getCacheItem(server.url("/slow.mp3")).state);
    choose(screen, 1, "Download");
    // Downloading again must fetch the whole file; the slow file is expected to be SONG_BYTES
    // long.
    assertEquals(TestServer.SONG_BYTES, new File(host.cache.getCachedFilePath(server.url("/slow.mp3"))).length());
  }

  @Test
  public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
    // Gives an asset's file descriptor a readable key built from its offset, so the tags added
    // next are found when the screen reads that asset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    AssetFileDescriptor asset = host.app.getAssets().openFd("Audioplayer_1582441582_ca562daee6/morning.mp3");
    TrackInfoTest.addTags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
        "Morning Tone", "Test Band", "First Album", "2019");
    Audioplayer_1582441582_ca562daee6 screen = Robolectric.buildActivity(Audioplayer_1582441582_ca562daee6.class).setup().get();
    host.run();
    screen.onContextItemSelected(rowAction(screen, 0, "Track info"));
    // First a progress dialog with the waiting text is shown; the tag dialog replaces it only
    // after the looper is idled.
    assertEquals("Getting track info…", shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    ShadowLooper.idleMainLooper();
    assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    assertEquals("Morning Tone", dialogText(R.id.title_text));
    assertEquals("Test Band", dialogText(R.id.artist_text));
    assertEquals("First Album", dialogText(R.id.album_text));
    assertEquals("2019", dialogText(R.id.year_text));
    // The description comes from the screen's playlist, not from the file's tags.
    assertEquals("A tone at 440 Hz", dialogText(R.id.description_text));
  }

  @Test
  public void trackInfoBeingFetchedSurvivesRecreationWhileTheListLoads() {
    org.robolectric.android.controller.ActivityController<Audioplayer_1582442528_2e8e340b90> controller =
        Robolectric.buildActivity(Audioplayer_1582442528_2e8e340b90.class).setup();
    host.run();
    // The fetch is started but not run before the activity is recreated, so its result must reach
    // the new instance.
    controller.get().onContextItemSelected(rowAction(controller.get(), 1, "Track info"));
    Audioplayer_1582442528_2e8e340b90 screen = controller.recreate().get();
    // Robolectric restores no managed dialog: this shows the wait dialog again as Android does
    screen.showDialog(3);
    host.run();
    // The title, and a visible dialog, on the recreated screen show that the result reached the
    // new activity.
    assertEquals("High Tone", screen.trackInfoTitle);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
    // The page's values are expected to appear in both the title and the server status text
    // checked below.
    server.statusPage = "<html><body>12,1,40,100,9,128,Band - Song</body></html>";
    Audioplayer_1582442528_2e8e340b90 screen = openScreen();
    choose(screen, 2, "Track info");
    // The title joins the track title and the song line from the status page with two line
    // separators.
    assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Band - Song", dialogText(R.id.title_text));
    assertTrue(dialogText(R.id.shoutcast_text).startsWith("Online" + System.lineSeparator() + "Listeners: 12 (9 unique)"));
    ShadowDialog.getLatestDialog().dismiss();

    server.statusPage = null;
    // Clearing the field first shows that the failed fetch below is what sets it.
    screen.lastErrorHtml = null;
    choose(screen, 2, "Track info");
    choose(screen, 2, "Track info");
    // Two requests for two clicks: a failed status page is not cached, and each Track info asks
    // again.
    assertEquals(2, server.statusRequests.get());
    // On failure the screen keeps the stream URL whose status page could not be read.
    assertEquals(server.url("/live"), screen.lastErrorHtml);
    // Robolectric prepares a managed dialog only when it creates it, so the fields are checked.
    assertEquals("Radio", screen.trackInfoTitle);
    // With no status page, the status text is empty.
    assertEquals("", screen.trackInfoShoutcast);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  private void allowWriteSettings(boolean allowed) {
    // Sets this app's WRITE_SETTINGS app-op to allowed or errored, which decides whether the
    // settings screen has to be visited first.
    android.app.AppOpsManager ops = (android.app.AppOpsManager) host.app.getSystemService(android.content.Context.APP_OPS_SERVICE);
    shadowOf(ops).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
        allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
  }

  /**
   * Answers the screen's storage permission request as the system does.
   */
  private void answerPermission(Activity screen, int result) {
    // Takes the permission request the screen started and returns the given result for the storage
    // permission, in the extras the system uses.
    Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
    shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
  }

  @Test
  public void setAsNotificationSoundAsksForPermissionsThenSetsIt() throws Exception {
    Audioplayer_1582441582_ca562daee6 screen = Robolectric.buildActivity(Audioplayer_1582441582_ca562daee6.class).setup().get();
    host.run();
    // With WRITE_SETTINGS refused, the action first shows a dialog whose positive button leads to
    // the system settings screen.
    allowWriteSettings(false);
    screen.onContextItemSelected(rowAction(screen, 0, "Set as notification sound"));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    allowWriteSettings(true);
    // The permission is granted before the result comes back, so the screen goes on to ask for
    // storage next.
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    answerPermission(screen, PackageManager.PERMISSION_DENIED);
    // A denied storage permission must start no service, so the sound is not set.
    assertNull(shadowOf(host.app).peekNextStartedService());

    // The second attempt goes straight to the storage permission, since WRITE_SETTINGS is now
    // allowed.
    screen.onContextItemSelected(rowAction(screen, 0, "Set as notification sound"));
    answerPermission(screen, PackageManager.PERMISSION_GRANTED);
    host.run();
    // Success is judged by the default notification sound now pointing into the external audio
    // media store.
    assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION).toString()
        .startsWith("content://media/external/audio/media/"));

    shadowOf((android.telephony.TelephonyManager) host.app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
        .setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
    // With no phone type the ringtone action is not offered at all.
    assertNull(rowAction(screen, 0, "Set as ringtone"));
    // Granting storage up front lets both later attempts get past the permission and reach their
    // own checks.
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onContextItemSelected(rowAction(screen, 2, "Set as notification sound"));
    // A live stream is refused before any storage check.
    assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    screen.onContextItemSelected(rowAction(screen, 0, "Set as notification sound"));
    // With storage removed, the action ends in a toast instead of a permission request or a
    // service.
    assertEquals("No shared storage to set the notification sound.", ShadowToast.getTextOfLatestToast());
  }
}
