// IntentService that reads an audio cache file of the app's files folder and registers it with AudioCacheService.
package com.bradator.soylunanewsongs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends AudioCacheFileService
{
    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass null when the system restarts the service; no answer is sent
        // then.
        if (intent == null) return;
        String filename = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FILENAME");
        String result = "LOADED";
        try {
            // A missing file answers FILE_NOT_FOUND, and any other failure, including a wrong
            // object type, answers ERROR. Nothing is registered in either case.
            AudioCacheService.registerCache(filename, read(filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            result = "ERROR";
        }
        // The answer carries the request's extras (FILENAME, MERGE_AND_DELETE)
        answer("com.bradator.soylunanewsongs.AudioCacheLoader.broadcast." + result, intent);
    }
}
