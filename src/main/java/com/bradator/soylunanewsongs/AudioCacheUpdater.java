// Foreground IntentService that marks a downloaded song in an audio cache file other than the current one.
package com.bradator.soylunanewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AudioCacheUpdater extends IntentService
{
    private static final String P = "com.bradator.soylunanewsongs.";
    private static final int NOTIFICATION_ID = 28411;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService: must go to the foreground
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    // SET_DOWNLOADED: the entry KEY of cache file AUDIO_CACHE_FILENAME is downloaded to PATH
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) cache = read(filename);
            cache.setPath(key, intent.getStringExtra(P + "extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                out.writeObject(cache);
            }
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            result = "ERROR";
        }
        // The answer carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT)
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(P + "AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    private AudioCacheMap read(String filename) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(openFileInput(filename)))) {
            return (AudioCacheMap) in.readObject();
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
