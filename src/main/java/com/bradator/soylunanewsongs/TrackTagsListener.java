// Receives the tags read by AssetInfoTask / UrlMetadataTask, once, on the UI thread, never null.
package com.bradator.soylunanewsongs;

public interface TrackTagsListener {
    /**
     * tags is never null, but any of its fields may be.
     */
    void onTagsRead(TrackTags tags);
}
