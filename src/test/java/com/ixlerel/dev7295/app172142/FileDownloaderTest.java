/*
 * Robolectric tests of FileDownloader as an intent service. Each request names a URL on the local
 * TestServer, a target path and a list of MIME types to refuse, and is handled synchronously
 * through handleIntent. The outcome is then read, in order, from the local broadcasts after the
 * main looper is idled.
 */
package com.ixlerel.dev7295.app172142;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

  static final String PREFIX = "com.ixlerel.dev7295.app172142.";
  private TestServer server;
  private BroadcastLog log;

  @Before
  public void setUp() throws Exception {
    server = new TestServer();
    log = BroadcastLog.listen("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
        "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED");
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private Intent download(String path, File to) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
    intent.putExtra(PREFIX + "extra.FROM_URI", server.url(path));
    intent.putExtra(PREFIX + "extra.TO_PATH", to.getAbsolutePath());
    // text/html is the only MIME type on the refusal list.
    intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    return intent;
  }

  @Test
  public void downloadLandsTheFileAndReportsProgress() {
    File to = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.mp3");
    Robolectric.buildIntentService(FileDownloader.class, download("/song.mp3", to)).create().handleIntent();
    ShadowLooper.idleMainLooper();
    // A successful download sends DOWNLOADING, exactly one PROGRESS and then DOWNLOADED, and the
    // saved file must match SONG_BYTES.
    assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED"), log.take());
    assertEquals(TestServer.SONG_BYTES, to.length());
  }

  @Test
  public void unacceptableTypeBodyCutShortOrNoServerBroadcastsError() {
    File to = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page");
    // The three failing requests share one target path. After the first two, the target must not
    // exist, so neither failure may leave a partial file. The third runs after the server has
    // stopped, and each failure still begins with DOWNLOADING.
    Robolectric.buildIntentService(FileDownloader.class, download("/page", to)).create().handleIntent();
    Robolectric.buildIntentService(FileDownloader.class, download("/broken.mp3", to)).create().handleIntent();
    assertTrue(!to.exists());
    server.stop();
    Robolectric.buildIntentService(FileDownloader.class, download("/song.mp3", to)).create().handleIntent();
    ShadowLooper.idleMainLooper();
    assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.DOWNLOADING",
        "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.ERROR"), log.take());
  }

  @Test
  public void cancelIntentBroadcastsCancelled() {
    // The CANCEL intent carries TIMESTAMP 1. startCommand lets the service see it before
    // ServiceHost.handle processes the same intent, and the only broadcast expected is CANCELLED.
    Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL").putExtra(PREFIX + "extra.TIMESTAMP", 1L);
    FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1).get();
    ServiceHost.handle(downloader, cancel);
    ShadowLooper.idleMainLooper();
    assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED"), log.take());
  }
}
