// Foreground IntentService that writes the AudioCacheMap registered under a file name to that file of the app's files folder.
package com.bradator.soylunanewsongs;

import android.content.Intent;

import java.io.IOException;

public class AudioCacheSaver extends AudioCacheFileService
{
    public AudioCacheSaver() {
        // A nonzero id makes onCreate call startForeground, which is required when the service is
        // started with startForegroundService.
        super("AudioCacheSaver", 28410);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FILENAME");
        // If no map is registered under the name, nothing is written and ERROR is answered, the
        // same as for a failed write.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                write(filename, cache);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        answer("com.bradator.soylunanewsongs.AudioCacheSaver.broadcast." + result, intent);
    }
}
