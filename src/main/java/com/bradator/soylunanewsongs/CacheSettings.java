// Whether the audio cache can be used and whether queued downloads may start by themselves.
package com.bradator.soylunanewsongs;

import android.os.Environment;

public final class CacheSettings
{
    private CacheSettings() {}

    // The cache folder lies on external storage: usable only while it is mounted writable.
    public static boolean isStorageAvailable() {
        // A read-only mount (MEDIA_MOUNTED_READ_ONLY) counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Queued downloads may be resumed without the user asking. No Context here to check the
    // network, so always true: a resumed download without network ends in the ERROR state.
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
