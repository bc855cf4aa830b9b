// Copies a song to the shared ringtone/notification/alarm folder, registers it in the MediaStore and makes it the default sound.
package com.bradator.soylunanewsongs;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * onHandleIntent runs on the IntentService's worker thread, one intent at a time, and the caller
 * learns the outcome only from the local broadcast sent at its end; setSound does the work with
 * getDirectory, open and copy.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared by the extra keys read from the request and by the two result actions, e.g. PREFIX +
     * "RINGTONE_SET".
     */
    private static final String PREFIX = "com.bradator.soylunanewsongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done;
        try {
            // IOException and RuntimeException both count as failure, so a failed download, copy,
            // MediaStore insert or default-sound change still ends with the ERROR broadcast.
            done = setSound(intent);
        } catch (IOException | RuntimeException e) {
            done = false;
        }
        Intent result = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast, since every
        // category of the intent has to be in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(Intent intent) throws IOException {
        AudioItem item = (intent == null) ? null : (AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // A missing intent or extra gives type 0, which getDirectory maps to null, so the request
        // fails before any I/O.
        int type = (intent == null) ? 0 : intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        String directory = getDirectory(type);
        String name = ((item == null) || (item.uri == null)) ? null : Uri.parse(item.uri).getLastPathSegment();
        // Past this check item is non-null, so intent is too, and reading the folder extra below
        // cannot hit a null intent.
        if ((name == null) || name.isEmpty() || (directory == null)) {
            return false;
        }
        // Guessed from the extension; an unknown one gives null and the row falls back to
        // audio/mpeg.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // Type has already passed getDirectory, so exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri newUri;
        // The song is opened once for both branches and closed by this try after the copy,
        // whichever branch ran.
        try (InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore makes the file in the shared folder, we write it through the MediaStore
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // A null row means the insert was refused; nothing has been written yet.
                newUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (newUri == null) {
                    return false;
                }
                try {
                    copy(in, resolver.openOutputStream(newUri));
                } catch (IOException e) {
                    // Removes the row just inserted so a failed copy leaves no half-written entry,
                    // then rethrows so the result is ERROR.
                    resolver.delete(newUri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                newUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (newUri == null) {
                    return false;
                }
            }
        }
        // Reached only after the copy and insert succeeded; a SecurityException here is a
        // RuntimeException and so also yields ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        return true;
    }

    /**
     * Maps a RingtoneManager type to its standard folder name; any other value, 0 included, gives
     * null.
     */
    private static String getDirectory(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return null;
        }
    }

    // The song: an asset under the playlist's folder, or a remote (non-live) file
    private InputStream open(AudioItem item, String folder) throws IOException {
        // The asset path is folder plus URI, e.g. folder "songs" and uri "a.mp3" open asset
        // "songs/a.mp3"; an asset without a folder falls through to the error.
        if (item.isAsset() && (folder != null)) {
            return getAssets().open(folder + "/" + item.uri);
        }
        if (item.isRemote() && !item.source.isLive()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();
            // On success the connection is left open and closing the returned stream is the
            // caller's job.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code);
            }
            return connection.getInputStream();
        }
        throw new IOException("Not a file: " + item.uri);
    }

    /**
     * Closes out but not in; the caller owns the input stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }
}
