// One entry of the audio cache: download state, downloaded flag and local file path of a song.
package com.bradator.soylunanewsongs;

import java.io.Serializable;

public class CacheItem implements Serializable
{
    /**
     * Kept fixed, because cache files hold serialized items that are read back with this class.
     */
    private static final long serialVersionUID = 1L;
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Serialized items store the state by name. Renaming or removing a constant makes such files
     * unreadable.
     */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean downloaded;
    public String path = "";
    public CacheState state = CacheState.NONE;

    // The shared entry returned for keys that are not in the cache; never modify it.
    public static CacheItem empty() {
        return EMPTY;
    }
}
