// Base of the IntentServices that read or write an audio cache file of the app's files folder and answer
// AudioCacheService with a local broadcast that carries the request's extras.
package com.bradator.soylunanewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

abstract class AudioCacheFileService extends IntentService
{
    // 0: started with startService, stays in the background
    private final int notificationId;

    /**
     * Pass a nonzero notificationId for a service started with startForegroundService, or onCreate
     * never calls startForeground.
     */
    AudioCacheFileService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService: must go to the foreground
        if (notificationId != 0) {
            // Runs in onCreate, before any onHandleIntent. On Android 8 and later the
            // "audio_cache" notification channel must already exist.
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
    }

    /**
     * A missing file throws FileNotFoundException. A file holding another type throws
     * ClassCastException. The streams are closed in every case.
     */
    AudioCacheMap read(String filename) throws IOException, ClassNotFoundException {
        try (InputStream file = openFileInput(filename);
             ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(file))) {
            return (AudioCacheMap) in.readObject();
        }
    }

    /**
     * MODE_PRIVATE replaces the whole file. Transient fields, such as the map's listeners, are not
     * written.
     */
    void write(String filename, AudioCacheMap cache) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            out.writeObject(cache);
        }
    }

    /**
     * Receivers must list CATEGORY_DEFAULT in their filters to match, because the broadcast
     * carries that category.
     */
    void answer(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
