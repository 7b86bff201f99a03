/*
 * The status page is fetched and parsed off the main thread, and the failure code is kept in a
 * field. onPostExecute then passes that code, followed by the result, to the callback on the main
 * thread. A failure of 0 means the page was read and parsed, and onStatus is skipped then.
 */
package com.ixlerel.dev7295.app172142;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page of a live stream's SHOUTcast server, 7.html at the server's root, whose
 * body is one line "current,status,peak,max,unique,bitrate,title". A page that cannot be had
 * reports status -1, one without that line -3, both with the stream's URL; the result is then
 * DownloadResult.empty().
 */
public class DownloadResultHandler extends InfoTask<String, DownloadResult> {

    public interface Callback {
        void onResult(DownloadResult result);

        void onStatus(String streamUrl, int status);
    }

    /**
     * Groups 1 to 6 are the numbers and group 7 is the title. The lazy match followed by \s* keeps
     * whitespace before </body> out of the title. For example, "<body>5,1,20,100,8,128,Morning
     * Show</body>" yields current 5, status 1, peak 20, max 100, unique 8, bitrate 128.
     */
    private static final Pattern STATUS_LINE = Pattern.compile("<body>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Callback callback;
    private String streamUrl;
    private int failure;

    public DownloadResultHandler(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            URL stream = new URL(streamUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends the stream itself to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // The size is checked only after each read, so the page can run up to one buffer
                // past 65536 bytes before reading stops.
                while ((count = in.read(buffer)) != -1 && content.size() < 65536) {
                    content.write(buffer, 0, count);
                }
                page = content.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed URL is also an IOException, so it gets -1 too.
            failure = -1;
            return DownloadResult.empty();
        }
        Matcher line = STATUS_LINE.matcher(page);
        if (!line.find()) {
            failure = -3;
            return DownloadResult.empty();
        }
        DownloadResult result = new DownloadResult(line.group(7));
        result.currentListeners = Integer.parseInt(line.group(1));
        result.status = Integer.parseInt(line.group(2));
        result.peakListeners = Integer.parseInt(line.group(3));
        result.maxListeners = Integer.parseInt(line.group(4));
        result.uniqueListeners = Integer.parseInt(line.group(5));
        result.bitrate = Integer.parseInt(line.group(6));
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // onStatus runs before onResult, so the callback has the stream URL before it handles the
        // empty result.
        if (failure != 0) {
            callback.onStatus(streamUrl, failure);
        }
        callback.onResult(result);
    }
}
