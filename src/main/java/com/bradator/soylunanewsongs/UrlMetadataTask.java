// Reads the tags of a remote (non-live) song from its URL.
package com.bradator.soylunanewsongs;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

public class UrlMetadataTask extends MetadataTask<String, TrackTags> {

    public UrlMetadataTask(TrackTagsListener listener) {
        super(listener);
    }

    @Override
    protected TrackTags doInBackground(String... params) {
        // Expects one URL; only params[0] is read.
        return readTags(params[0]);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        // The empty map means the URL is requested with no extra headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
