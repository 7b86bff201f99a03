/*
 * Holds a screen's tracks as AudioItems, along with the index of the current one, the repeat and
 * shuffle modes and descriptive fields, and moves that index on user steps and at track ends.
 * PlaylistExpander builds a Playlist from resource arrays, putting the tracks parsed from each
 * xspf file in place of that file's entry, and build() copies its collected fields into a new
 * Playlist. PlaylistLoader writes a Playlist as a JSON file to the app's private storage and reads
 * it back; open() must run before read(), because read() parses the JSON object that open() kept.
 * Both helpers keep a volatile state that another thread can set to cancelled, which their loops
 * check between steps.
 */
package com.ixlerel.dev7295.app172142;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track and play modes. The id is the owner screen's
 * class name and the title the playlist's key, e.g. "Screen/playlist_0"; asset tracks lie in the
 * key's folder ("Screen").
 */
public class Playlist {

    /**
     * Read only by advance, and only at a track end; a manual move ignores it.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL, TRACK_END }

    public enum LoadMode { AUTOMATIC }

    /**
     * Track type of an entry that names an XSPF playlist file, which expanding replaces by the
     * file's tracks.
     */
    static final String TYPE_PLAYLIST = "xspf";

    public String id;
    public String title;
    /**
     * The expander sets this to the part of the key before its last slash; it is null when the key
     * has no such slash.
     */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * The adapter reads this to mark the current row and to choose its menu actions;
     * PlaylistLoader neither saves nor restores it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String creator, info, annotation, image;
    public String description, artworkUrl, author, language;
    /**
     * The index of the current track, -1 for none.
     */
    public int currentTrack = -1;
    /**
     * These are carried through build() and the JSON file; shuffle() does not consult the shuffle
     * flag.
     */
    public boolean shuffle, autoPlay;

    /**
     * build() replaces this list with a copy of the expander's tracks, and PlaylistLoader.read
     * appends to a fresh one.
     */
    private List<AudioItem> items = new ArrayList<>();

    /**
     * Comparisons keep no state, so there is nothing to reset before one.
     */
    public static void prepareComparison() {
    }

    /**
     * True when a track type names a playlist file, so the list has to be expanded.
     */
    public static boolean hasResourceTracks(Context ctx, int trackTypesArrayRes, int trackFilesArrayRes) {
        String[] types = ctx.getResources().getStringArray(trackTypesArrayRes);
        String[] files = ctx.getResources().getStringArray(trackFilesArrayRes);
        // Both arrays are walked only up to the shorter length, so a type with no file entry is
        // ignored, and an xspf type with an empty file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * The same playlist as the other one: the same owner and key, whatever its tracks.
     */
    public boolean matches(Playlist other) {
        // TextUtils.equals treats two nulls as equal, so two playlists with neither an id nor a
        // title match.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(title, other.title);
    }

    /**
     * The very same playlist object.
     */
    public boolean isSamePlaylist(Object other) {
        return other == this;
    }

    /**
     * Paths are compared position by position, so [a, b] and [b, a] differ even though they hold
     * the same tracks; titles and stream types are not compared.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!TextUtils.equals(getPath(i), other.getPath(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    public void shuffle() {
        // The current item is taken before the shuffle and found again with List.indexOf, which
        // relies on AudioItem's equals; with no current track the index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentTrack = items.indexOf(current);
        }
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    /**
     * The index is stored unchecked; an out-of-range value makes getCurrentItem return null and
     * isPlayable return false.
     */
    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    /**
     * Items are matched with AudioItem.isSameAs rather than equals; the first hit is returned, or
     * -1 when there is none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first item whose path equals the given one wins, and a null path matches an item whose
     * path is null.
     */
    public int indexOfPath(String path) {
        for (int i = 0; i < size(); i++) {
            if (TextUtils.equals(items.get(i).path, path)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Only the current track can be paused, stopped or sought.
     */
    public boolean isPlayable(int position) {
        return isValidIndex(position) && position == currentTrack;
    }

    public String getPath(int position) {
        AudioItem item = getItem(position);
        return item != null ? item.path : null;
    }

    /**
     * From the first track a move back goes to the last.
     */
    public void moveToPrevious() {
        if (size() > 0) {
            // With no current track (-1) a move back also lands on the last track; for example,
            // with 3 tracks an index of -1 or 0 gives 2, and 2 gives 1.
            currentTrack = currentTrack <= 0 ? size() - 1 : currentTrack - 1;
        }
    }

    /**
     * A manual move wraps from the last track to the first. At the end of a track the repeat mode
     * decides: ONE_TRACK stays, ALL_TRACKS wraps and OFF leaves no current track (-1) after the
     * last one.
     */
    public void advance(AdvanceReason reason) {
        if (size() == 0) {
            return;
        }
        // ONE_TRACK leaves the index unchanged even when it is -1, so a track end with no current
        // track stays at -1.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        // For example, with 3 tracks at index 2, MANUAL gives 0; TRACK_END gives 0 under
        // ALL_TRACKS and -1 under OFF. From -1, either reason moves to 0.
        if (currentTrack + 1 < size()) {
            currentTrack++;
        } else {
            currentTrack = reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.OFF ? -1 : 0;
        }
    }

    /**
     * Builds a playlist from a screen's resource arrays (file, title, description and type of
     * each track). An entry of type "xspf" names a playlist file (an asset in the playlist's
     * folder, a file or an http(s) URL) whose tracks take its place.
     */
    public static class PlaylistExpander {

        /**
         * PENDING until the first addTracks call and RUNNING while tracks are read; DONE, FAILED
         * and CANCELLED are final. cancel() can set CANCELLED from any state.
         */
        enum ExpanderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * The expanders that a manager creates get no context; playlist files in the assets are
         * read through the one the screens hand in.
         */
        private static Context appContext;

        /**
         * The playlist key, e.g. "Screen/playlist_0"; folderOf turns it into the asset folder used
         * to open playlist files.
         */
        public String key;
        public LoadMode loadMode;
        public String playlistId;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String creator, info, annotation, image;
        public String description, artworkUrl, author, language;
        /**
         * This is copied to the built playlist only if it is a valid index there; otherwise the
         * playlist gets -1.
         */
        public int currentTrack = -1;
        public boolean shuffle, autoPlay;

        /**
         * The field is volatile so that a cancel() from another thread is seen by the loops in
         * addTracks and readPlaylistFile.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Tracks in order of reading, including those expanded from playlist files.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            playlistId = id;
            key = title;
        }

        public PlaylistExpander(Context ctx) {
            // Only the shared static context is set; this instance gets no id or key, so it has no
            // folder for assets.
            appContext = ctx.getApplicationContext();
        }

        /**
         * The four arrays are read from resources and are aligned by position.
         */
        public PlaylistExpander withResources(Context ctx, int filesArrayRes, int titlesArrayRes, int descriptionsArrayRes, int trackTypesArrayRes) {
            return addTracks(ctx.getResources().getStringArray(filesArrayRes),
                    ctx.getResources().getStringArray(titlesArrayRes),
                    ctx.getResources().getStringArray(descriptionsArrayRes),
                    ctx.getResources().getStringArray(trackTypesArrayRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only a pending expander starts. Once it is DONE, FAILED or CANCELLED, the loop below
            // does not run, so a further call adds nothing and returns this unchanged.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            try {
                for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++) {
                    // The files array sets the count; a missing type, title or description becomes
                    // an empty string.
                    String type = i < trackTypes.length ? trackTypes[i] : "";
                    if (TYPE_PLAYLIST.equals(type)) {
                        // The file's tracks are appended where the entry stood, so order is kept:
                        // files [a, list.xspf, b], with list holding x and y, gives a, x, y, b.
                        readPlaylistFile(files[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], streamType(type, files[i]),
                                i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : ""));
                    }
                }
                // A cancel during the loop leaves the state CANCELLED rather than DONE.
                if (state == ExpanderState.RUNNING) {
                    state = ExpanderState.DONE;
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                state = ExpanderState.FAILED;
            }
            return this;
        }

        /**
         * Null when expanding failed or was cancelled.
         */
        public Playlist build() {
            // A pending or running expander still builds, with whatever tracks it has gathered so
            // far.
            if (state == ExpanderState.FAILED || state == ExpanderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = key;
            playlist.folder = folderOf(key);
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.description = description;
            playlist.artworkUrl = artworkUrl;
            playlist.author = author;
            playlist.language = language;
            playlist.shuffle = shuffle;
            playlist.autoPlay = autoPlay;
            // The built playlist gets its own list, so shuffling it does not reorder the
            // expander's tracks.
            playlist.items = new ArrayList<>(tracks);
            // For example, a currentTrack of 5 with 3 tracks gives -1.
            playlist.currentTrack = playlist.isValidIndex(currentTrack) ? currentTrack : -1;
            return playlist;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        static String folderOf(String key) {
            // "Screen/playlist_0" gives "Screen" and "a/b/c" gives "a/b"; a null key, a key with
            // no slash or a slash only at index 0 gives null.
            int slash = key != null ? key.lastIndexOf('/') : -1;
            return slash > 0 ? key.substring(0, slash) : null;
        }

        /**
         * A named type wins; without one the location tells.
         */
        static AudioItem.StreamType streamType(String type, String location) {
            if ("asset".equals(type)) {
                return AudioItem.StreamType.ASSET;
            } else if ("file".equals(type)) {
                return AudioItem.StreamType.FILE;
            } else if ("url".equals(type)) {
                return AudioItem.StreamType.REMOTE;
            } else if ("stream".equals(type)) {
                return AudioItem.StreamType.LIVE;
            } else if (location.startsWith("http://") || location.startsWith("https://")) {
                return AudioItem.StreamType.REMOTE;
            }
            return location.startsWith("/") ? AudioItem.StreamType.FILE : AudioItem.StreamType.ASSET;
        }

        private InputStream open(String location) throws IOException {
            // The order matters: URLs are tried first, then absolute paths, and every other name
            // is opened from the assets under the key's folder, so with key "Screen/p" the name
            // "list.xspf" opens the asset "Screen/list.xspf".
            if (location.startsWith("http://") || location.startsWith("https://")) {
                return new URL(location).openStream();
            } else if (location.startsWith("/")) {
                return new FileInputStream(location);
            }
            if (appContext == null) {
                // This is thrown as an IOException so that addTracks marks the expansion FAILED
                // instead of stopping with another error.
                throw new IOException("No context to read the asset " + location);
            }
            String folder = folderOf(key);
            return appContext.getAssets().open(folder != null ? folder + "/" + location : location);
        }

        /**
         * Reads an XSPF playlist: its creator, info, annotation and image, and each track's
         * location, title, creator (the artist), album and annotation (the description).
         */
        private void readPlaylistFile(String location) throws IOException, XmlPullParserException {
            // try-with-resources closes the stream even when parsing throws.
            try (InputStream in = open(location)) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(in, null);
                AudioItem track = null;
                // The loop also ends as soon as the state leaves RUNNING, so a cancel takes effect
                // between parser events.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state == ExpanderState.RUNNING; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.END_TAG && "track".equals(name)) {
                        // A track without a location is dropped. Its stream type always comes from
                        // the location, since the file gives none.
                        if (track.path != null) {
                            track.stream = streamType("", track.path);
                            tracks.add(track);
                        }
                        track = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("track".equals(name)) {
                        track = new AudioItem();
                    } else if (track != null) {
                        switch (name) {
                            case "location":
                                String text = parser.nextText().trim();
                                track.path = text.startsWith("file://") ? text.substring(7) : text;
                                break;
                            case "title":
                                track.title = parser.nextText().trim();
                                break;
                            case "creator":
                                track.artist = parser.nextText().trim();
                                break;
                            case "album":
                                track.album = parser.nextText().trim();
                                break;
                            case "annotation":
                                track.description = parser.nextText().trim();
                                break;
                            default:
                                break;
                        }
                    } else if (parser.getDepth() == 2) {
                        switch (name) {
                            case "creator":
                                creator = creator != null ? creator : parser.nextText().trim();
                                break;
                            case "info":
                                info = info != null ? info : parser.nextText().trim();
                                break;
                            case "annotation":
                                annotation = annotation != null ? annotation : parser.nextText().trim();
                                break;
                            case "image":
                                image = image != null ? image : parser.nextText().trim();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's private files, with the time of saving, and
     * reads it back. Setting the state to CANCELLED stops a load.
     */
    public static class PlaylistLoader {

        public enum PlaylistLoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Public so that another thread can set CANCELLED to stop a load between read chunks.
         */
        public volatile PlaylistLoaderState state = PlaylistLoaderState.IDLE;
        /**
         * The save time in milliseconds of the last opened file; save() writes the current time to
         * the file but does not set this field.
         */
        public long timestamp;

        /**
         * The playlist that save() writes; it is null for a loader built only to open and read.
         */
        private final Playlist playlist;
        /**
         * Filled by open() and parsed by read(), so read() needs a prior successful open().
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == PlaylistLoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistLoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistLoaderState.FAILED;
        }

        /**
         * Reads the file and its save time; FileNotFoundException when there is none.
         */
        public void open(Context ctx, String filename) throws IOException {
            state = PlaylistLoaderState.LOADING;
            // The whole file is gathered in memory before parsing; a cancel between chunks returns
            // with the state CANCELLED and json unchanged.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream in = ctx.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    content.write(buffer, 0, count);
                }
            }
            try {
                json = new JSONObject(content.toString("UTF-8"));
                // A file without a timestamp counts as unreadable too.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = PlaylistLoaderState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
            // A cancel during parsing keeps CANCELLED instead of LOADED.
            if (!isCancelled()) {
                state = PlaylistLoaderState.LOADED;
            }
        }

        /**
         * The playlist of the opened file.
         */
        public Playlist read(Context ctx) throws IOException {
            try {
                Playlist result = new Playlist();
                // optString with a null fallback gives null for a missing key; the repeat and
                // shuffle modes, the tracks, each track's path and stream, and currentTrack are
                // required.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.folder = json.optString("folder", null);
                // valueOf throws IllegalArgumentException on an unknown name, which is caught
                // below and reported as an unreadable playlist.
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.creator = json.optString("creator", null);
                result.info = json.optString("info", null);
                result.annotation = json.optString("annotation", null);
                result.image = json.optString("image", null);
                result.description = json.optString("description", null);
                result.artworkUrl = json.optString("artworkUrl", null);
                result.author = json.optString("author", null);
                result.language = json.optString("language", null);
                result.shuffle = json.optBoolean("shuffle");
                result.autoPlay = json.optBoolean("autoPlay");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("path"),
                            AudioItem.StreamType.valueOf(track.getString("stream")),
                            track.optString("title", null), track.optString("description", null));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                // The index is taken as stored and is not checked against the number of tracks.
                result.currentTrack = json.getInt("currentTrack");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistLoaderState.FAILED;
                throw new IOException("Unreadable playlist", e);
            }
        }

        public void save(Context ctx, String filename) throws IOException {
            // The timestamp below is the moment of writing, and openFileOutput with MODE_PRIVATE
            // replaces any earlier file of that name.
            state = PlaylistLoaderState.SAVING;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("currentTrack", playlist.currentTrack);
                out.put("creator", playlist.creator);
                out.put("info", playlist.info);
                out.put("annotation", playlist.annotation);
                out.put("image", playlist.image);
                out.put("description", playlist.description);
                out.put("artworkUrl", playlist.artworkUrl);
                out.put("author", playlist.author);
                out.put("language", playlist.language);
                out.put("shuffle", playlist.shuffle);
                out.put("autoPlay", playlist.autoPlay);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Each track keeps its path, stream type name and text fields, in the same
                    // shape read() expects.
                    tracks.put(new JSONObject().put("path", item.path).put("stream", item.stream.name())
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("tracks", tracks);
                try (OutputStream stream = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                state = PlaylistLoaderState.SAVED;
            } catch (JSONException e) {
                state = PlaylistLoaderState.FAILED;
                throw new IOException("Unwritable playlist", e);
            }
        }
    }
}
