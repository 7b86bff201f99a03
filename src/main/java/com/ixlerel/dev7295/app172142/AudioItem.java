package com.ixlerel.dev7295.app172142;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The path is the track's location: an asset path (relative to the
 * playlist's folder), a file on the device, or an http(s) URL of a file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are stored in saved playlists.
     */
    public enum StreamType {
        ASSET, FILE, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String path;
    public StreamType stream = StreamType.ASSET;

    public AudioItem() {
    }

    public AudioItem(String path, StreamType stream, String title, String description) {
        this.path = path;
        this.stream = stream;
        this.title = title;
        this.description = description;
    }

    /**
     * An item with no location, which is the same as no track of any list.
     */
    public static AudioItem empty() {
        return new AudioItem(null, StreamType.ASSET, "", "");
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * Same location and title. An item without a location is the same as no other item.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && path != null && path.equals(other.path)
                && TextUtils.equals(title, other.title) && stream == other.stream;
    }

    /**
     * Files and streams on a server can be fetched; assets and device files cannot.
     */
    public boolean isDownloadable() {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    public boolean isAsset() {
        return stream == StreamType.ASSET;
    }

    /**
     * A file on the device.
     */
    public boolean isLocal() {
        return stream == StreamType.FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(path);
        out.writeString(stream.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.path = in.readString();
            item.stream = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
