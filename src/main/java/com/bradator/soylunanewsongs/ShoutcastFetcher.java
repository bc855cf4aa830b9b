// Fetches and parses a SHOUTcast v1 server's statistics page (http://host:port/7.html).
package com.bradator.soylunanewsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Static only: fetch does blocking network I/O, so callers must run it off the main thread;
 * Listener is the callback shape for whoever runs it.
 */
public final class ShoutcastFetcher {

    public interface Listener {
        void onInfo(ShoutcastInfo info);

        /**
         * Empty by default so an implementer need only supply onInfo.
         */
        default void onError(String url, int code) {
        }
    }

    private ShoutcastFetcher() {
    }

    /** Throws ProtocolException when the server answered without a statistics page, another IOException when unreachable. */
    public static ShoutcastInfo fetch(String url) throws IOException {
        URL stream = new URL(url);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection conn = (HttpURLConnection) page.openConnection();
        try {
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer other than 200 is a ProtocolException, which tells "answered" apart from
            // unreachable.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ProtocolException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return parse(body.toString("UTF-8"));
        } finally {
            // Runs on every path, after the body is read or when an exception is thrown.
            conn.disconnect();
        }
    }

    // "<html><body>cur,status,peak,max,unique,bitrate,title</body></html>"; the title may contain commas
    private static ShoutcastInfo parse(String html) throws ProtocolException {
        // Tags are stripped and the text split into at most seven fields so commas in the title
        // stay in the last one, e.g. "3,1,10,100,5,128,A, B" gives the title "A, B".
        String[] f = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Six fields are enough; the title is then empty.
        if (f.length < 6) {
            throw new ProtocolException("not a statistics page");
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                    Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()),
                    Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()),
                    f.length > 6 ? f[6].trim() : "");
        } catch (NumberFormatException e) {
            // A non-numeric field counts as a page of another kind.
            throw new ProtocolException("not a statistics page");
        }
    }
}
