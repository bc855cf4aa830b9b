// IntentService that downloads a URL into a file of the audio cache, reporting by local broadcasts.
package com.bradator.soylunanewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Download intents are handled one at a time on the IntentService worker thread, while
 * onStartCommand runs on the main thread, so a CANCEL is recorded even while a download is
 * running.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.bradator.soylunanewsongs.";
    private static final String CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    // Time of the last cancel request per URI: downloads requested before it are cancelled
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is recorded here, before it is queued; its time defaults to now. Example: a
        // request stamped 1000 and a cancel at 1500 make the request cancelled, but a later
        // request stamped 2000 still runs.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (uri != null) cancelTimes.put(uri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents are still queued by super.onStartCommand and are skipped here.
        if (intent == null || CANCEL.equals(intent.getAction())) return;
        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its URI cancels it.
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0L);
        if (isCancelled(uri, timestamp)) {
            send(reply(intent, "CANCELLED"));
            return;
        }
        send(reply(intent, "DOWNLOADING"));
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // Data goes to a ".part" file that is renamed at the end, so the target path only ever
        // holds a complete download.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200–299 becomes an IOException and an ERROR broadcast; for
            // example, 404 / 100 is 4.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String bad : unacceptable) {
                    // A prefix match, so "text/html" also rejects "text/html; charset=utf-8".
                    if (type.startsWith(bad)) throw new IOException("Unacceptable content type " + type);
                }
            }
            // An unknown length (-1) becomes 0; bytes is then never equal to it, so progress is
            // reported by time alone.
            long total = Math.max(connection.getContentLength(), 0), bytes = 0, last = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Cancellation is checked before each buffer is written, so a cancel stops the
                    // download within one read.
                    if (cancelled = isCancelled(uri, timestamp)) break;
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = SystemClock.uptimeMillis();
                    // Progress goes out at most every 500 ms, plus once when the known total is
                    // reached.
                    if (bytes == total || now - last >= 500) {
                        last = now;
                        send(reply(intent, "PROGRESS").putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                part.delete();
                send(reply(intent, "CANCELLED"));
                return;
            }
            // A failed rename is reported as ERROR like any other I/O failure.
            if (!part.renameTo(file)) throw new IOException("Unable to write " + file);
            send(reply(intent, "DOWNLOADED"));
        } catch (IOException | RuntimeException e) {
            // The partial file is removed on every error, so no ".part" remains.
            part.delete();
            send(reply(intent, "ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static boolean isCancelled(String uri, long timestamp) {
        // A cancel counts only if it was recorded at or after the request's timestamp.
        Long cancelTime = uri == null ? null : cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    // A broadcast carrying all the extras of the download request (uri, path, autoplay, cache file name)
    private static Intent reply(Intent request, String what) {
        // putExtras copies every extra of the request, so receivers can tell which download the
        // reply is about.
        return new Intent(PREFIX + "FileDownloader.broadcast." + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
