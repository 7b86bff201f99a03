package com.ixlerel.dev7295.app172142;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting progress once per chunk.
 */
public class FileFetcher {

  public interface DownloadProgressListener {
    int getChunkSize();

    /** Returns true to stop the download. */
    boolean onProgress(long bytes);

    void setTotalBytes(long bytes);
  }

  /**
   * Throws an IOException for an HTTP error or a content type in the unacceptable list; the file
   * is not touched then. A download that is stopped, or that breaks off before the length the
   * server gave, leaves no file at the target; one that breaks off throws.
   */
  public static void download(final String fromUri, final File to, final String acceptHeader, final Collection<String> unacceptableTypes, final DownloadProgressListener listener) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
    try {
      if(acceptHeader != null) {
        connection.setRequestProperty("Accept", acceptHeader);
      }
      int code = connection.getResponseCode();
      if(code < 200 || code >= 300) {
        throw new IOException("HTTP " + code + " for " + fromUri);
      }
      String contentType = connection.getContentType();
      if(contentType != null && unacceptableTypes != null) {
        String mimeType = contentType.split(";")[0].trim();
        for(String unacceptable : unacceptableTypes) {
          if(mimeType.equalsIgnoreCase(unacceptable)) {
            throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
          }
        }
      }
      final long totalBytes = connection.getContentLengthLong();
      listener.setTotalBytes(totalBytes);
      final int chunkSize = listener.getChunkSize();
      boolean complete = false;
      try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
        byte[] buffer = new byte[8192];
        long bytes = 0;
        long nextReport = chunkSize;
        int count;
        while((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          bytes += count;
          if(bytes >= nextReport) {
            nextReport = bytes + chunkSize;
            if(listener.onProgress(bytes)) {
              return;
            }
          }
        }
        if(totalBytes >= 0 && bytes < totalBytes) {
          throw new IOException("Only " + bytes + " of " + totalBytes + " bytes came from " + fromUri);
        }
        complete = true;
      }
      finally {
        if(!complete) {
          to.delete();
        }
      }
    }
    finally {
      connection.disconnect();
    }
  }
}
