// The audio cache entries (CacheItem) keyed by song URI, with their saved playback positions; saved as a Java object stream.
package com.bradator.soylunanewsongs;

import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    public interface DeleteResultListener
    {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * Shared instance with no delete listener. It can still be changed, so entries put into it are
     * seen by every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Transient, so a map read back from a file has both listeners null until they are set again.
     */
    public transient DeleteResultListener deleteListener;
    public transient StatusObserver statusListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Integer> positions = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String key) {
        return key == null ? null : items.get(key);
    }

    /**
     * putIfAbsent gives concurrent callers for one key the same CacheItem; the losing new item is
     * dropped. A null key throws NullPointerException here, unlike find.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem old = items.putIfAbsent(key, item = new CacheItem());
            if (old != null) item = old;
        }
        return item;
    }

    public boolean contains(String key) {
        return find(key) != null;
    }

    public boolean isDownloaded(String key) {
        CacheItem item = find(key);
        return item != null && item.downloaded;
    }

    public void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public CacheItem.CacheState getStatus(String key) {
        CacheItem item = find(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    // Sets the entry's state (adding the entry if new) and tells statusListener when it changed.
    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        if (item.state == state) return;
        item.state = state;
        // Read once into a local, so a concurrent change of statusListener cannot null it between
        // the check and the call.
        StatusObserver listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    // The entry itself, or CacheItem.empty() when the key is not in the cache.
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item == null ? CacheItem.empty() : item;
    }

    // Absolute path of the entry's file, "" if none.
    public String getPath(String key) {
        CacheItem item = find(key);
        String path = item == null || item.path == null ? "" : item.path;
        // A relative stored path is resolved against the cache folder, e.g. "a.mp3" gives
        // getDirectory() + "/a.mp3". An absolute path is returned unchanged.
        return path.isEmpty() || new File(path).isAbsolute() ? path : new File(getDirectory(), path).getPath();
    }

    public void setPath(String key, String path) {
        obtain(key).path = path;
    }

    // A new absolute path in the cache folder for the file of the given URI.
    public String createPath(String key) {
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    // The cache folder: the app's folder on external storage.
    public String getDirectory() {
        // Fixed path under external storage. The folder is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.bradator.soylunanewsongs/files/audio_cache").getPath();
    }

    // Saves the playback position (ms) of the entry's song.
    public void setProgress(String key, int progress) {
        // A null key throws NullPointerException, as ConcurrentHashMap allows no null keys.
        positions.put(key, progress);
    }

    // Copies other's entries and positions into this map, replacing those with the same key.
    public void merge(AudioCacheMap other) {
        // The CacheItem objects are shared, not copied, so changing one through either map changes
        // both. The merge is not atomic as a whole.
        items.putAll(other.items);
        positions.putAll(other.positions);
    }
}
