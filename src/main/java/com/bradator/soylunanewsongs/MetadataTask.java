// Common type of the track-info background tasks; the screens hold one and cancel it. The tags tasks (AssetInfoTask,
// UrlMetadataTask) point the retriever at their song; the four tags are read and handed on here.
package com.bradator.soylunanewsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
    private final TrackTagsListener listener;

    /**
     * A null listener works only when onPostExecute is overridden, as in HttpMetadataTask.
     */
    MetadataTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    // Points the retriever at the song whose tags are read.
    void setSource(MediaMetadataRetriever retriever, P source) throws IOException {
    }

    // The song's tags; all absent when it can't be read.
    TrackTags readTags(P source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, source);
            return new TrackTags(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (IOException | RuntimeException e) {
            // A failure gives four nulls instead of an exception, so the listener always receives
            // a TrackTags.
            return new TrackTags(null, null, null, null);
        } finally {
            try {
                // The retriever is released on every path, including after a failed setSource.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(R tags) {
        // The cast needs R to be TrackTags in every subclass that keeps this method.
        listener.onTagsRead((TrackTags) tags);
    }
}
