// Tags of a song (title, artist, album, year); a null field means the tag is absent.
package com.bradator.soylunanewsongs;

public final class TrackTags {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /**
     * Package-private, so only this package builds tags; absent tags stay null.
     */
    TrackTags(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
