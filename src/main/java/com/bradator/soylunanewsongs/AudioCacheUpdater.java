// Foreground IntentService that marks a downloaded song in an audio cache file other than the current one.
package com.bradator.soylunanewsongs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends AudioCacheFileService
{
    private static final String P = "com.bradator.soylunanewsongs.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 28411);
    }

    // SET_DOWNLOADED: the entry KEY of cache file AUDIO_CACHE_FILENAME is downloaded to PATH
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String result = "SAVED";
        try {
            // When getCache holds no map for this file, the file is read; a missing file starts a
            // new empty map instead of failing.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = read(filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            // Path, downloaded flag and DOWNLOADED state are all set before the single write, so
            // the file gets all three together.
            cache.setPath(key, intent.getStringExtra(P + "extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            write(filename, cache);
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            // These failures only switch the broadcast to ERROR; every non-null intent still gets
            // an answer.
            result = "ERROR";
        }
        // The answer carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT)
        answer(P + "AudioCacheUpdater.broadcast." + result, intent);
    }
}
