/*
 * Runs file downloads one at a time on the IntentService worker thread. onHandleIntent reads the
 * URI, target path and options from intent extras, and downloadFile fetches through FileFetcher
 * while holding a Wi-Fi lock. Each stage is reported as a local broadcast that carries the
 * request's own extras. Cancel intents are handled on the main thread in onStartCommand, which
 * sets the volatile cancelled flags both here and in the current ProgressReporter; onProgress
 * hands that flag back to FileFetcher. The fromUri and timestamp fields record the request being
 * handled so cancel requests can be matched against it.
 */
package com.ixlerel.dev7295.app172142;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

  /**
   * Written on the main thread by onStartCommand or onDestroy and read on the worker thread after
   * a download returns, hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Set by onHandleIntent and compared by onStartCommand, on different threads.
   */
  private volatile String fromUri;
  private volatile long timestamp;
  LocalBroadcastManager localBroadcastManager;
  ProgressReporter progressListener;

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Returns the destination file on success, or when it already exists and overwrite is false.
   * Returns null when an argument is null, or after an IOException once ERROR has been broadcast.
   * A directory toPath gets a filename guessed from the URI, for example /sdcard/Download with
   * .../song.mp3 becomes /sdcard/Download/song.mp3.
   */
  private File downloadFile(final String fromUri, final String toPath, final String acceptHdr, final Collection<String> unacceptable, final boolean overwrite, final Intent broadcastExtras) {
    if(fromUri == null || toPath == null) {
      return null;
    }
    File destinationFile = new File(toPath);
    if(destinationFile.isDirectory()) {
      String filename = URLUtil.guessFileName(fromUri, null, null);
      // This IllegalArgumentException is not caught by the IOException handler below, so it leaves
      // onHandleIntent.
      if(filename == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      destinationFile = new File(destinationFile, filename);
    }
    // An existing file is returned without taking the lock or sending DOWNLOADING, and the caller
    // still broadcasts DOWNLOADED for it.
    if(!overwrite && destinationFile.exists()) {
      return destinationFile;
    }
    final WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
    try {
      if(lock != null) {
        // Without reference counting, a single release in the finally block frees the lock.
        lock.setReferenceCounted(false);
        try {
          lock.acquire();
        }
        catch(UnsupportedOperationException e) {
          // The download goes on without the lock.
          e.printStackTrace();
        }
      }
      final String absPath = destinationFile.getAbsolutePath();
      final Intent broadcastDownloading = new Intent();
      broadcastDownloading.setAction("com.ixlerel.dev7295.app172142.FileDownloader.broadcast.DOWNLOADING");
      broadcastDownloading.addCategory(Intent.CATEGORY_DEFAULT);
      // Request extras are put first so the FROM_URI and TO_PATH put after them replace any extras
      // of the same name.
      if(broadcastExtras != null) {
        broadcastDownloading.putExtras(broadcastExtras.getExtras());
      }
      broadcastDownloading.putExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI", fromUri);
      broadcastDownloading.putExtra("com.ixlerel.dev7295.app172142.extra.TO_PATH", absPath);
      localBroadcastManager.sendBroadcast(broadcastDownloading);
      // Kept in a field so onStartCommand and onDestroy can flag the reporter of the running
      // download.
      progressListener = new ProgressReporter(fromUri, new Intent(broadcastExtras));
      FileFetcher.download(fromUri, destinationFile, acceptHdr, unacceptable, progressListener);
      return destinationFile;
    }
    catch(IOException e) {
      e.printStackTrace();
      broadcastError(fromUri, e.getMessage(), broadcastExtras);
    }
    finally {
      // Runs on success and on failure alike, so the lock never outlives the download.
      if(lock != null && lock.isHeld()) {
        lock.release();
      }
    }
    // Only reached after an IOException.
    return null;
  }

  private void broadcastCancelled(final String fromUri, final Intent broadcastExtras) {
    final Intent broadcastCancelled = new Intent();
    broadcastCancelled.setAction("com.ixlerel.dev7295.app172142.FileDownloader.broadcast.CANCELLED");
    broadcastCancelled.addCategory(Intent.CATEGORY_DEFAULT);
    if(broadcastExtras != null) {
      broadcastCancelled.putExtras(broadcastExtras.getExtras());
    }
    broadcastCancelled.putExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI", fromUri);
    localBroadcastManager.sendBroadcast(broadcastCancelled);
  }

  private void broadcastError(final String fromUri, final String errorMessage, final Intent broadcastExtras) {
    final Intent broadcastError = new Intent();
    broadcastError.setAction("com.ixlerel.dev7295.app172142.FileDownloader.broadcast.ERROR");
    broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
    if(broadcastExtras != null) {
      broadcastError.putExtras(broadcastExtras.getExtras());
    }
    broadcastError.putExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI", fromUri);
    broadcastError.putExtra("com.ixlerel.dev7295.app172142.extra.ERROR_MESSAGE", errorMessage);
    localBroadcastManager.sendBroadcast(broadcastError);
  }

  /**
   * The broadcast manager must exist before onHandleIntent runs, because every broadcast in this
   * class goes through it.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Flags the reporter as well, so a running download stops sending PROGRESS and gets true back
    // from onProgress.
    cancelled = true;
    if(progressListener != null) {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // onStartCommand passes every intent on to the queue, so cancel requests also reach this point
    // and are dropped.
    if("com.ixlerel.dev7295.app172142.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      // cancellation is handled in onStartCommand
      return;
    }
    fromUri = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI");
    timestamp = intent.getLongExtra("com.ixlerel.dev7295.app172142.extra.TIMESTAMP", 0);
    final String toPath = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.TO_PATH");
    final String acceptHdr = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.ACCEPT_HEADER");
    final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ixlerel.dev7295.app172142.extra.UNACCEPTABLE_MIME_TYPES");
    // With no OVERWRITE extra, an existing file is replaced.
    final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev7295.app172142.extra.OVERWRITE", true);
    if(fromUri == null || toPath == null) {
      broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }
    final File downloadedFile = downloadFile(fromUri, toPath, acceptHdr, unacceptable, overwrite, intent);
    // Checked after downloadFile returns, so a cancelled download reports CANCELLED rather than
    // DOWNLOADED, even if an ERROR was already broadcast.
    if(cancelled) {
      broadcastCancelled(fromUri, intent);
      return;
    }
    // A null here means ERROR was already broadcast, or an argument was null.
    if(downloadedFile != null) {
      final String absPath = downloadedFile.getAbsolutePath();
      final Intent broadcastDownloaded = new Intent();
      broadcastDownloaded.setAction("com.ixlerel.dev7295.app172142.FileDownloader.broadcast.DOWNLOADED");
      broadcastDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
      if(intent != null) {
        broadcastDownloaded.putExtras(intent.getExtras());
      }
      broadcastDownloaded.putExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI", fromUri);
      broadcastDownloaded.putExtra("com.ixlerel.dev7295.app172142.extra.TO_PATH", absPath);
      localBroadcastManager.sendBroadcast(broadcastDownloaded);
    }
  }

  /**
   * Runs on the main thread, so a CANCEL takes effect while onHandleIntent is still busy on the
   * worker thread.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if(intent != null) {
      final String action = intent.getAction();
      if((action != null) && action.equals("com.ixlerel.dev7295.app172142.FileDownloader.action.CANCEL")){
        final String fromUri = intent.getStringExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI");
        final long otherTimestamp = intent.getLongExtra("com.ixlerel.dev7295.app172142.extra.TIMESTAMP", 0);
        // a cancel request older than the current download is ignored
        final boolean cancellable = otherTimestamp == 0 || timestamp == 0 || otherTimestamp >= timestamp;
        // A cancel without FROM_URI stops whatever is running; otherwise the URI must match the
        // current one. For example, with a current timestamp of 1000, a cancel stamped 900 is
        // ignored, while one stamped 1000 or 0 cancels.
        if((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && cancellable)) {
          cancelled = true;
          if(progressListener != null) {
            progressListener.cancelled = true;
          }
          broadcastCancelled(this.fromUri, intent);
          stopSelf();
        }
      }
    }
    // Every intent, CANCEL included, still goes to IntentService, which queues it for
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Turns FileFetcher callbacks into PROGRESS broadcasts; one is made per download, with its own
   * cancelled flag that onProgress returns.
   */
  final class ProgressReporter implements FileFetcher.DownloadProgressListener {

    private String fromUri;
    private Intent originalIntent;
    private long totalBytes;
    volatile boolean cancelled;

    ProgressReporter(final String fromUri, final Intent intent) {
      this.fromUri = fromUri;
      this.originalIntent = intent;
    }

    @Override
    public final int getChunkSize() {
      // Chunk size is 5% of the total, but at least 2 MiB: 104857600 total bytes gives 5242880,
      // while 10485760 gives 524288, which is raised to 2097152. Before setTotalBytes runs, the
      // total is 0, so the result is 2 MiB.
      return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
    }

    @Override
    public final boolean onProgress(final long progressBytes) {
      // Once cancelled, no more broadcasts are sent and true is returned.
      if(!cancelled) {
        final Intent broadcastProgress = new Intent();
        broadcastProgress.setAction("com.ixlerel.dev7295.app172142.FileDownloader.broadcast.PROGRESS");
        broadcastProgress.addCategory(Intent.CATEGORY_DEFAULT);
        if(originalIntent != null) {
          broadcastProgress.putExtras(originalIntent.getExtras());
        }
        broadcastProgress.putExtra("com.ixlerel.dev7295.app172142.extra.FROM_URI", fromUri);
        broadcastProgress.putExtra("com.ixlerel.dev7295.app172142.extra.PROGRESS_BYTES", progressBytes);
        broadcastProgress.putExtra("com.ixlerel.dev7295.app172142.extra.TOTAL_BYTES", totalBytes);
        FileDownloader.this.localBroadcastManager.sendBroadcast(broadcastProgress);
      }
      return cancelled;
    }

    @Override
    public final void setTotalBytes(final long bytes) {
      // Read by getChunkSize and put into each PROGRESS broadcast.
      this.totalBytes = bytes;
    }
  }
}
