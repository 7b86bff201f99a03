/*
 * Robolectric tests that run the app's background tasks and a service, each against a fresh
 * loopback TestServer that tearDown stops. setUp makes AsyncTask work run inline on the calling
 * thread, so execute finishes the background part at once; callbacks arrive only when the main
 * looper is idled. Every callback appends to the shared results list, so assertions read outcomes
 * by their position in arrival order.
 */
package com.ixlerel.dev7295.app172142;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Object> results = new ArrayList<>();
  private TestServer server;

  @Before
  public void setUp() throws Exception {
    // Replaces the task executor with one that runs each job immediately, making task order equal
    // call order.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    server = new TestServer();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * Appends each TrackInfo the tasks deliver, including null for a file that could not be read.
   */
  private final InfoTask.Callback collect = new InfoTask.Callback() {
    @Override
    public void onTrackInfo(TrackInfo info) {
      results.add(info);
    }
  };

  /**
   * The shadow retriever returns these tags only when a task sets an equal DataSource, so the key
   * must match exactly.
   */
  static void addTags(DataSource source, String title, String artist, String album, String year) {
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
  }

  @Test
  public void localFilesAndAssetsGiveTheirTags() throws Exception {
    addTags(DataSource.toDataSource("/music/song.mp3"), "Song", "Band", "Album", "2001");
    AssetFileDescriptor asset = app.getAssets().openFd("Audioplayer_1582441582_ca562daee6/morning.mp3");
    // Assets are keyed by descriptor, start offset and length together, so the task must open the
    // asset with that same triple.
    addTags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
        "Morning Tone", "Test Band", "First Album", "2019");
    // Makes setting this path as the data source throw, which the task is expected to turn into a
    // null result.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"), new IllegalArgumentException("unreadable"));
    new LocalTrackInfoTask(collect).execute("/music/song.mp3");
    new AssetInfoTask(collect).execute(asset);
    new LocalTrackInfoTask(collect).execute("/music/broken.mp3");
    ShadowLooper.idleMainLooper();
    // Index 0 and 1 hold song.mp3 and the asset because the inline executor finished the tasks in
    // that order.
    TrackInfo local = (TrackInfo) results.get(0), fromAsset = (TrackInfo) results.get(1);
    assertEquals(Arrays.asList("Song", "Band", "Album", "2001"), Arrays.asList(local.title, local.artist, local.album, local.year));
    assertEquals(Arrays.asList("Morning Tone", "Test Band", "First Album", "2019"),
        Arrays.asList(fromAsset.title, fromAsset.artist, fromAsset.album, fromAsset.year));
    assertNull(results.get(2));
  }

  /**
   * Asks the handler for the status of the server's /stream address; a status code is recorded as
   * "code response" text, before any result.
   */
  private void fetchStatus() {
    new DownloadResultHandler(new DownloadResultHandler.Callback() {
      @Override
      public void onResult(DownloadResult result) {
        results.add(result);
      }

      @Override
      public void onStatus(String response, int status) {
        results.add(status + " " + response);
      }
    }).execute(server.url("/stream"));
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void streamStatusComesFromTheServersStatusPage() {
    // Six numbers then a message that itself contains a comma, so the parser must keep everything
    // after the sixth field as one message.
    server.statusPage = "<html><body>12,1,40,100,9,128,Band - Live, at night</body></html>";
    fetchStatus();
    DownloadResult result = (DownloadResult) results.remove(0);
    // Fields map in page order: 12 current, 1 status, 40 peak, 100 max, 9 unique, 128 bitrate.
    assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(result.currentListeners, result.status,
        result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));
    assertEquals("Band - Live, at night", result.getMessage());
  }

  @Test
  public void missingOrUnreadableStatusPageReportsItsCode() {
    String stream = server.url("/stream");
    // The first call meets a 404 and expects code -1; the second gets a page without the fields
    // and expects -3, each followed by an empty result.
    fetchStatus();
    server.statusPage = "<html><body>This is not a status page</body></html>";
    fetchStatus();
    assertEquals(Arrays.asList("-1 " + stream, DownloadResult.empty(), "-3 " + stream, DownloadResult.empty()), results);
  }

  @Test
  public void setRingtoneServiceSetsTheDefaultSound() {
    BroadcastLog log = BroadcastLog.listen("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");
    AudioItem item = new AudioItem("morning.mp3", AudioItem.StreamType.ASSET, "Morning Tone", "");
    Intent intent = new Intent(app, SetRingtoneService.class)
        .putExtra("com.ixlerel.dev7295.app172142.SetRingtoneService.AUDIO_ITEM", item)
        .putExtra("com.ixlerel.dev7295.app172142.SetRingtoneService.AUDIO_FOLDER", "Audioplayer_1582441582_ca562daee6")
        .putExtra("com.ixlerel.dev7295.app172142.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    // An intent without extras should make the service broadcast ERROR instead of setting a sound.
    Robolectric.buildIntentService(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)).create().handleIntent();
    ShadowLooper.idleMainLooper();
    assertEquals(Arrays.asList("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"), log.take());
    // The default notification sound should now point into the external audio media store.
    Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
    assertNotNull(sound);
    assertTrue(sound.toString().startsWith("content://media/external/audio/media/"));
  }
}
