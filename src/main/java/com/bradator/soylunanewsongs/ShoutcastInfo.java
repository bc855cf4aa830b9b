// Statistics of a SHOUTcast live stream (from its 7.html page); empty() is the one "no stats" value.
package com.bradator.soylunanewsongs;

/**
 * Immutable; the constructor is package-private, so instances come from code in this package such
 * as the fetcher's parse.
 */
public final class ShoutcastInfo {
    /**
     * empty() returns this same instance every time, so callers may test for "no stats" by
     * identity.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * The page's status field as parsed, an int rather than a boolean.
     */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;

    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
