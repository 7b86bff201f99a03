/*
 * Keeps per-track cache entries in insertion order and trims the oldest idle ones, with their
 * files, once size is passed. The whole map is saved or loaded as a JSON object of key to pinned,
 * state, fileName and progress. Every read and write of items happens under the map's own lock.
 * deleteListener is called while that lock is held, and statusListener after it is released.
 */
package com.ixlerel.dev7295.app172142;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps a track's key (its path) to its cache entry and downloaded file. The files lie in one
 * directory on the external storage. At most size entries are kept: past that the oldest entry
 * that is not downloading goes, with its file, and deleteListener hears the result.
 * statusListener hears every state change. The whole map is saved to and loaded from a file in the
 * app's private files.
 */
public class AudioCacheMap {

    public interface CacheEventListener {
        void onDeleteResult(String publicPath, String privatePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public CacheEventListener deleteListener;
    public CacheOperations.StatusListener statusListener;

    /**
     * This is the largest entry count trim allows; entries that are queued or downloading may keep
     * the map above it.
     */
    private final int size;
    /**
     * Insertion order makes the first entries iterated the oldest, which trim removes first;
     * setting an existing key keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int size, CacheEventListener listener) {
        this.size = size;
        deleteListener = listener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Only the pinned flag counts here; the entry's state is not consulted.
        return item != null && item.pinned;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.dev7295.app172142/files/audio_cache").getPath();
    }

    /**
     * The file of the key's entry, or, for a name that is no key, the file of that name in the
     * cache directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        // An entry without a file name, or an unknown empty key, gives an empty path, which
        // getTempFilePath passes on unchanged.
        if (name == null || name.length() == 0) {
            return "";
        }
        // Example: the name abc.mp3 becomes <directory>/abc.mp3, while an absolute path stored by
        // setPath is returned as it is.
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    public String getTempFilePath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * A name of the key's hash, with the key's file extension.
     */
    public String generateFileName(String key) {
        // Example: for a key ending in a/song.mp3?x=1 the name is song.mp3?x=1, the query cut
        // leaves song.mp3, and the result is the 40 hex digits of the key's SHA-1 digest followed
        // by .mp3.
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        name = query >= 0 ? name.substring(0, query) : name;
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        try {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"))) {
                hash.append(String.format("%02x", b));
            }
            return hash + extension;
        } catch (NoSuchAlgorithmException | IOException e) {
            // Every Java platform must support SHA-1 and UTF-8, so the checked exceptions are
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Takes the other map's entries that this one lacks, and those whose file it has while this
     * one has none.
     */
    public synchronized void merge(AudioCacheMap other) {
        // This holds this map's lock and then the other's while reading; the CacheItem objects
        // taken over are shared by both maps, not copied.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // An entry replaces this map's entry only when it is pinned and this one isn't, so
                // a pinned entry here always wins.
                if (mine == null || (!mine.pinned && entry.getValue().pinned)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        trim();
    }

    /**
     * Callers hold the map's lock. A new key adds a fresh item and trims, which may delete the
     * oldest idle entry's file.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Example: with size 2, A downloading, B idle and C new, A is skipped and B goes with its
        // file, leaving A and C.
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            CacheItem.CacheState state = eldest.getValue().state;
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                continue;
            }
            // The path is resolved before removal, because getFilePath of a removed key would fall
            // back to the key itself.
            String path = getFilePath(eldest.getKey());
            iterator.remove();
            if (eldest.getValue().fileName != null) {
                File file = new File(path);
                boolean deleted = file.delete() || !file.exists();
                if (deleteListener != null) {
                    // This is called with the map's lock held, and only for entries that had a
                    // file name; a file already gone counts as deleted.
                    deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
                }
            }
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).pinned = cached;
    }

    public synchronized void setComplete(String key, boolean complete) {
        entry(key).pinned = complete;
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    /**
     * A path inside the cache directory is kept as a file name.
     */
    public synchronized void setPath(String key, String path) {
        File file = new File(path);
        // Example: <directory>/x.mp3 is stored as x.mp3 and rebuilt by getFilePath, while a path
        // elsewhere is stored whole.
        entry(key).fileName = getDirectory().equals(file.getParent()) ? file.getName() : path;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * Replaces the entries with those of the file; FileNotFoundException when there is none.
     */
    public void load(Context ctx, String file, CancelSignal cancel) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = ctx.openFileInput(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // The file is read in 8 KiB chunks, and reading stops early once cancelled.
            while ((count = in.read(buffer)) != -1 && !cancel.isCancelled()) {
                content.write(buffer, 0, count);
            }
        }
        // A load cancelled during reading returns before items is cleared, leaving the map as it
        // was.
        if (cancel.isCancelled()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(content.toString("UTF-8"));
            synchronized (this) {
                items.clear();
                // Cancelling here ends the loop with only the entries read so far;
                // AudioCacheLoader then drops such a map.
                for (Iterator<String> keys = json.keys(); keys.hasNext() && !cancel.isCancelled(); ) {
                    String key = keys.next();
                    JSONObject entry = json.getJSONObject(key);
                    CacheItem item = new CacheItem();
                    item.pinned = entry.getBoolean("pinned");
                    item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                    // save's put of a null fileName leaves the key out, so an absent key reads
                    // back as null.
                    item.fileName = entry.optString("fileName", null);
                    item.progress = entry.getInt("progress");
                    items.put(key, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A missing field, a wrong type or an unknown state name all end here as an
            // IOException.
            throw new IOException("Unreadable cache file " + file, e);
        }
    }

    /**
     * Writes nothing when cancelled before the write.
     */
    public void save(Context ctx, String file, CancelSignal cancel) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // The JSON snapshot is built under the lock, and the file is written after the lock is
            // released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("pinned", item.pinned).put("state", item.state.name())
                            .put("fileName", item.fileName).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Unwritable cache file " + file, e);
        }
        if (cancel.isCancelled()) {
            return;
        }
        try (OutputStream out = ctx.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
