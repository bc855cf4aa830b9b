// Fetches a live stream's statistics in the background and hands them to a ShoutcastFetcher.Listener.
package com.bradator.soylunanewsongs;

import java.io.IOException;
import java.net.ProtocolException;

public class HttpMetadataTask extends MetadataTask<String, ShoutcastInfo> {
    private final ShoutcastFetcher.Listener listener;
    private String url;
    private int errorCode;

    public HttpMetadataTask(ShoutcastFetcher.Listener listener) {
        // No tags listener: results go through the onPostExecute below, not through
        // MetadataTask's.
        super(null);
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        // Only the first parameter is used.
        url = params[0];
        try {
            return ShoutcastFetcher.fetch(url);
        } catch (ProtocolException e) {
            errorCode = -3; // answered, but no statistics page
        } catch (IOException e) {
            errorCode = -1; // not reachable
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // On failure the listener gets onError with the code and then an empty info, so onInfo is
        // always called once.
        if (info != null) {
            listener.onInfo(info);
        } else {
            listener.onError(url, errorCode);
            listener.onInfo(ShoutcastInfo.empty());
        }
    }
}
