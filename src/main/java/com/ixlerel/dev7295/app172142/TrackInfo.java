package com.ixlerel.dev7295.app172142;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
