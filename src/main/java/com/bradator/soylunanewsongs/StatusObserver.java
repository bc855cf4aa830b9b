// Told each time the state of an audio cache entry changes.
package com.bradator.soylunanewsongs;

public interface StatusObserver
{
    /**
     * Called for each change; state is the entry's new state.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
