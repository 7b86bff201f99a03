/*
 * Handles each intent on IntentService's worker thread. It reads the item, folder and sound type
 * from extras, opens a stream for the track, writes it into a new media store entry and points the
 * default sound of that type at it. The reply action is PREFIX plus the result, and ERROR is sent
 * when the item is missing, has no path or is live, or when any step throws.
 */
package com.ixlerel.dev7295.app172142;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset in the
 * playlist's folder, a file on the device, or a downloaded file of the audio cache) to the shared
 * storage's folder for that sound, adds it to the media store flagged for the sound type, and
 * sets it with RingtoneManager. Reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * This prefixes both the extra names and the reply actions, e.g. PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.ixlerel.dev7295.app172142.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, the ringtone is the sound that gets set.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        if (item != null && item.path != null && !item.stream.isLive()) {
            // The input stream is closed once this block ends, whether or not setting the sound
            // succeeds.
            try (InputStream in = open(item, folder)) {
                Uri uri = store(in, item, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // A downloadable item is read from its cache file, named by generateFileName of its path,
        // so it must have been downloaded first; anything else is opened as a device path.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.path : item.path);
        } else if (item.isDownloadable()) {
            AudioCacheMap cache = new AudioCacheMap();
            return new FileInputStream(new File(cache.getDirectory(), cache.generateFileName(item.path)));
        }
        return new FileInputStream(item.path);
    }

    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // The path "Screen/bell.mp3" gives the name "bell.mp3"; an extension the guess does not
        // know falls back to audio/mpeg.
        String name = item.path.substring(item.path.lastIndexOf('/') + 1);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        // The sound type picks the public folder: notifications, alarms, or ringtones for any
        // other type.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of these flags is true for the three known types, so the sound shows up only
        // in its own picker; the track is also kept out of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // From Android 10 the file is created through the media store with a relative path.
        // Earlier versions write directly to the public directory and register the path in DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
            return uri;
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        // The folder is created if it is missing, and an existing file of the same name is
        // overwritten.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
