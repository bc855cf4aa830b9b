// Reads the tags of a bundled song from its asset file descriptor.
package com.bradator.soylunanewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackTags> {

    public AssetInfoTask(TrackTagsListener listener) {
        super(listener);
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... params) {
        return readTags(params[0]);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
