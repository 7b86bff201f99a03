/*
 * Robolectric tests of the audio cache service, its updater and saved cache maps. Services are
 * driven directly through onStartCommand or their public calls, and results are checked against
 * the local broadcasts a BroadcastLog records. A local TestServer serves the audio files, and a
 * ServiceHost supplies the cache service and runs its queued work through run(). Before each test,
 * external storage is reported as mounted and a new server, log and host are created; the server
 * is stopped afterwards.
 */
package com.ixlerel.dev7295.app172142;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

  /**
   * Actions and extras carry the package name as a prefix, while BroadcastLog.take returns action
   * names with that prefix removed.
   */
  static final String PREFIX = "com.ixlerel.dev7295.app172142.";
  private final Application app = RuntimeEnvironment.getApplication();
  private BroadcastLog log;
  private TestServer server;
  private ServiceHost host;
  private AudioCacheService service;

  @Before
  public void setUp() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    server = new TestServer();
    // The log is registered before the host exists, so broadcasts sent during service start-up are
    // recorded too. Because listen replaces the shared LocalBroadcastManager, receivers from
    // earlier tests are not reached.
    log = BroadcastLog.listen("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
        "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.DELETED",
        "AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.ERROR");
    host = new ServiceHost();
    service = host.cache;
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void downloadLandsInTheCacheOnce() {
    // The first request goes through the intent action, and host.run() carries out the queued
    // download. The first broadcast must be DOWNLOADED and must carry both the source URL and the
    // path that was written.
    service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", server.url("/song.mp3")), 0, 1);
    host.run();
    Intent downloaded = log.intents.get(0);
    assertEquals(PREFIX + "AudioCache.broadcast.DOWNLOADED", downloaded.getAction());
    assertEquals(server.url("/song.mp3"), downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
    File file = new File(downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
    // The file must be complete, meaning SONG_BYTES long, and must sit directly in the service's
    // cache directory.
    assertEquals(TestServer.SONG_BYTES, file.length());
    assertEquals(service.getCacheDirectory(), file.getParent());
    assertTrue(service.isCached(server.url("/song.mp3")));
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(server.url("/song.mp3")).state);
    // This clears the log, so the next assertion sees only the broadcasts from the second batch.
    log.take();
    // Asking again for a cached URL must answer ALREADY_IN_CACHE, and a URL the server lacks must
    // answer ERROR, in that order. The service must have left the foreground once both are done.
    service.download(server.url("/song.mp3"));
    service.download(server.url("/missing.mp3"));
    host.run();
    assertEquals(List.of("AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR"), log.take());
    assertTrue(shadowOf(service).isForegroundStopped());
    assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(server.url("/missing.mp3")).state);
    service.deleteCachedFile(server.url("/song.mp3"));
    // The DELETED broadcast is only delivered once the main looper has been idled.
    ShadowLooper.idleMainLooper();
    assertEquals(List.of("AudioCache.broadcast.DELETED"), log.take());
    assertFalse(file.exists());
    assertFalse(service.isCached(server.url("/song.mp3")));
  }

  @Test
  public void savedCacheComesBackAndMerges() throws Exception {
    service.switchToCache("first.dat");
    host.run();
    service.setItemFlag("track-a", true);
    service.setItemState("track-a", CacheItem.CacheState.DOWNLOADED);
    service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "first.dat"), 0, 1);
    host.run();
    assertTrue(log.take().contains("AudioCache.broadcast.SAVED"));
    // This drops the map held in memory under first.dat, so the restarted service cannot reuse it
    // and has to rely on the saved file.
    AudioCacheService.putCacheMap("first.dat", null);

    AudioCacheMap other = new AudioCacheMap();
    other.setCached("track-b", true);
    // The second cache file is written directly through AudioCacheMap with a fresh CancelTracker,
    // without involving the service.
    other.save(app, "second.dat", new CancelTracker());
    service.onDestroy();
    AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
    restarted.switchToCache("first.dat");
    host.run();
    assertTrue(restarted.isCached("track-a"));
    // The merge must bring in track-b while keeping track-a, and the merged source file second.dat
    // must be gone afterwards.
    restarted.loadAndMergeCache("second.dat");
    host.run();
    assertTrue(restarted.isCached("track-a") && restarted.isCached("track-b"));
    assertFalse(app.getFileStreamPath("second.dat").exists());
  }

  @Test
  public void cancelStopsARunningDownload() throws Exception {
    service.download(server.url("/slow.mp3"));
    // download() only starts a FileDownloader, so the test takes that started-service intent and
    // runs the downloader itself. It runs on a worker thread because the server holds /slow.mp3
    // until slowRelease is counted down.
    Intent download = shadowOf(app).getNextStartedService();
    FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
    Thread worker = new Thread(() -> ServiceHost.handle(downloader, download));
    worker.start();
    // This waits up to ten seconds for the server to receive the request, so the cancel lands
    // mid-transfer.
    assertTrue(server.slowRequested.await(10, TimeUnit.SECONDS));
    service.cancelDownload(server.url("/slow.mp3"));
    // cancelDownload starts another service intent. Passing it to the same downloader with start
    // id 2 delivers the cancel while the worker is still blocked.
    downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    // The body is released only after the cancel, so the worker resumes into a cancelled transfer.
    server.slowRelease.countDown();
    worker.join(10000);
    ShadowLooper.idleMainLooper();
    assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(server.url("/slow.mp3")).state);
    assertFalse(service.isCached(server.url("/slow.mp3")));
  }

  @Test
  public void updaterRecordsADownloadInTheNamedCacheFile() throws Exception {
    // The updater writes to the file named in the intent, other.dat, rather than the service's
    // current cache.
    Intent request = new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED")
        .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other.dat")
        .putExtra(PREFIX + "extra.KEY", "track-c")
        .putExtra(PREFIX + "extra.PATH", "/data/track-c.mp3");
    Robolectric.buildIntentService(AudioCacheUpdater.class, request).create().handleIntent();
    // This copy of the request without KEY must fail and broadcast ERROR.
    Intent incomplete = new Intent(request);
    incomplete.removeExtra(PREFIX + "extra.KEY");
    Robolectric.buildIntentService(AudioCacheUpdater.class, incomplete).create().handleIntent();
    ShadowLooper.idleMainLooper();
    // The expected order is SAVED and then DOWNLOADED from the full request, followed by ERROR
    // from the incomplete one.
    assertEquals(List.of("AudioCacheUpdater.broadcast.SAVED", "AudioCache.broadcast.DOWNLOADED", "AudioCacheUpdater.broadcast.ERROR"), log.take());
    AudioCacheMap saved = new AudioCacheMap();
    // other.dat is reloaded from disk to prove that the path and state were persisted, not only
    // held in memory.
    saved.load(app, "other.dat", new CancelTracker());
    assertEquals("/data/track-c.mp3", saved.getFilePath("track-c"));
    assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState("track-c"));
  }
}
