package com.ixlerel.dev7295.app172142;

/**
 * A stream server's status: the numbers of a SHOUTcast server's 7.html page.
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult("");

    /**
     * Non-zero when the stream is online.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String message;

    DownloadResult(String message) {
        this.message = message != null ? message : "";
    }

    /**
     * The one result that stands for no status.
     */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * The title the server reports, never null.
     */
    public String getMessage() {
        return message;
    }
}
