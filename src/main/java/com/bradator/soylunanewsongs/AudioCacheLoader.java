// IntentService that reads an audio cache file of the app's files folder and registers it with AudioCacheService.
package com.bradator.soylunanewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FILENAME");
        String result = "LOADED";
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(openFileInput(filename)))) {
            AudioCacheService.registerCache(filename, (AudioCacheMap) in.readObject());
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            result = "ERROR";
        }
        // The answer carries the request's extras (FILENAME, MERGE_AND_DELETE)
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.bradator.soylunanewsongs.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
