/*
 * Drives AudioCacheService under Robolectric against a local HTTP server and checks what it
 * broadcasts, the files it writes and its cache state. Each test builds the service with start(),
 * sends it commands by calling onStartCommand directly, then lets AppHost.runServices run the
 * intents the service started, such as the downloader, before asserting. The recorder collects
 * every local broadcast into broadcasts, which all, last, statuses and await filter by action.
 * setUp and tearDown reset both cache registrations to null, start and stop the server and
 * register the recorder.
 */
package com.bradator.soylunanewsongs;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.bradator.soylunanewsongs.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes: P for the package, E for extra keys, B for broadcast actions, e.g. B + "SAVED".
     */
    private static final String P = "com.bradator.soylunanewsongs.", E = P + "extra.", B = P + "AudioCache.broadcast.";
    /**
     * CURRENT is the cache file the service is told to use; SCREEN is a second file the service
     * loads, merges and deletes.
     */
    private static final String CURRENT = "audio_cache.dat", SCREEN = "Audio284169_cache.dat";
    private static final byte[] SONG = "0123456789".repeat(2000).getBytes();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Downloads need mounted storage; one test unmounts it to see the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache(CURRENT, null);
        AudioCacheService.registerCache(SCREEN, null);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Three cases: /page.mp3 answers HTML, /broken.mp3 answers 500 with the song as body,
            // and any other path answers the song as audio/mpeg.
            boolean html = path.equals("/page.mp3");
            byte[] body = html ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.equals("/broken.mp3") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String what : asList("STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED")) {
            filter.addAction(B + what);
        }
        // Broadcasts must carry CATEGORY_DEFAULT to reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // A test that destroys its own service removes it from the list first, so no controller is
        // destroyed twice.
        for (ServiceController<AudioCacheService> service : services) service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        AudioCacheService.registerCache(CURRENT, null);
        AudioCacheService.registerCache(SCREEN, null);
        server.stop(0);
    }

    @Test
    public void downloadPutsTheSongInTheCacheAndAutoplaysIt() throws Exception {
        AudioCacheService service = start();
        String uri = base + "/song.mp3";
        // onStartCommand is called directly with startId 1; the downloads it starts wait in the
        // shadow app until runServices.
        service.onStartCommand(autoplayed(uri), 0, 1);
        AppHost.runServices();
        // Only the status changes whose FILE extra is this uri, in the order they were broadcast.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        File file = new File(service.getCachePath(uri));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(service.isDownloaded(uri));
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(E + "TO_PATH"));
        assertEquals(1, autoplays());
        // The service left the foreground once its last download ended.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
        AudioCacheService service = start();
        String uri = base + "/song.mp3";
        service.onStartCommand(command("DOWNLOAD", uri), 0, 1);
        AppHost.runServices();
        File file = new File(service.getCachePath(uri));
        service.onStartCommand(command("DELETE", uri), 0, 2);
        // Deletion answers asynchronously, so the test polls instead of running services.
        assertEquals(uri, await("DELETED").getStringExtra(E + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        // The entry stays tracked after deletion, only back in READY.
        assertEquals(CacheState.READY, service.getCacheItem(uri).state);

        service.onStartCommand(command("DOWNLOAD", uri), 0, 3);
        AppHost.runServices();
        // Replacing the file with a folder that holds a file makes deletion fail, which must give
        // ERROR with the formatted message and keep the entry downloaded.
        assertTrue(file.delete() && new File(file, "inside").mkdirs()); // a non-empty folder can't be deleted
        service.onStartCommand(command("DELETE", uri), 0, 4);
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                await("ERROR").getStringExtra(E + "ERROR_MESSAGE"));
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void failedDownloadsEndInErrorAndLeaveTheForeground() throws Exception {
        AudioCacheService service = start();
        // Two kinds of failure: a 500 answer, and a refused connection on a port nobody listens
        // on.
        List<String> uris = asList(base + "/broken.mp3", "http://127.0.0.1:" + closedPort() + "/song.mp3");
        for (String uri : uris) {
            service.onStartCommand(autoplayed(uri), 0, 1);
        }
        assertFalse(shadowOf(service).isForegroundStopped());
        AppHost.runServices();
        for (String uri : uris) {
            assertEquals(CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(service.isDownloaded(uri) || new File(service.getCachePath(uri)).exists());
        }
        assertEquals(2, all("ERROR").size());
        assertEquals(0, autoplays());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cacheIsSavedAndLoadedBackWhenTheServiceStartsAgain() throws Exception {
        AudioCacheService service = start();
        service.setCurrentFile(CURRENT);
        String uri = base + "/song.mp3";
        service.onStartCommand(command("DOWNLOAD", uri), 0, 1);
        AppHost.runServices();
        // A finished download saves the cache to the current file.
        assertEquals(CURRENT, last("SAVED").getStringExtra(E + "FILENAME"));
        String path = service.getCachePath(uri);
        // Removed before destroying so tearDown does not destroy it a second time.
        services.remove(0).destroy();
        AudioCacheService.registerCache(CURRENT, null);

        AudioCacheService again = start();
        again.setCurrentFile(CURRENT);
        // The load runs among the started services; the new instance must see the same path and
        // the DOWNLOADED state.
        AppHost.runServices();
        assertEquals(CURRENT, last("LOADED").getStringExtra(E + "FILENAME"));
        assertTrue(again.isDownloaded(uri));
        assertEquals(path, again.getCachePath(uri));
        assertEquals(CacheState.DOWNLOADED, again.getCacheItem(uri).state);
    }

    @Test
    public void screenCacheFileIsMergedDeletedAndNotLoadedAgain() throws Exception {
        // A cache map written with plain Java serialization into the SCREEN file, holding one
        // downloaded entry "x".
        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded("x", true);
        old.setPath("x", "x.mp3");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(app.getFileStreamPath(SCREEN)))) {
            out.writeObject(old);
        }
        AudioCacheService service = start();
        service.setCurrentFile(CURRENT);
        // An entry that exists before the merge and must keep its READY state after it.
        service.setItemStatus("y", CacheState.READY);
        service.loadCache(SCREEN);
        AppHost.runServices();
        assertEquals(SCREEN, last("LOADED").getStringExtra(E + "FILENAME"));
        assertTrue(service.isDownloaded("x"));
        assertEquals(CacheState.READY, service.getCacheItem("y").state);
        // The SCREEN file is deleted after merging, asynchronously, hence the wait.
        await("DELETED");
        assertFalse(app.getFileStreamPath(SCREEN).exists());
        // With the file gone, loading it again starts no service.
        service.loadCache(SCREEN);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedDownloadsAndUnreadableCacheFile() throws Exception {
        // A cache file that is not serialized data must give exactly one ERROR when the service
        // loads it.
        Files.write(app.getFileStreamPath(CURRENT).toPath(), "not a cache".getBytes());
        AudioCacheService service = start();
        service.setCurrentFile(CURRENT);
        AppHost.runServices();
        assertEquals(1, all("ERROR").size());

        String page = base + "/page.mp3";
        // The server answers this path with text/html; the download must end in ERROR and leave no
        // file.
        service.onStartCommand(command("DOWNLOAD", page), 0, 1);
        AppHost.runServices();
        assertEquals(CacheState.ERROR, service.getCacheItem(page).state);
        assertFalse(new File(service.getCachePath(page)).exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        String song = base + "/song.mp3";
        // With storage unmounted startDownload returns false, starts nothing, does not track the
        // uri and leaves the foreground.
        assertFalse(service.startDownload(song, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.isTracked(song));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        AudioCacheService service = start();
        String uri = base + "/cancelled.mp3";
        service.onStartCommand(command("DOWNLOAD", uri), 0, 1);
        service.cancelDownload(uri);
        // Both intents were started in this order: the download request, then the cancel.
        Intent request = shadowOf(app).getNextStartedService(), cancel = shadowOf(app).getNextStartedService();
        // Android calls onStartCommand at once, before the worker reaches the queued request
        Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 2).destroy();
        AppHost.handle(FileDownloader.class, request);
        AppHost.runServices();
        // The request handled after the cancel ends CANCELLED and writes no file.
        assertEquals(CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(service.getCachePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * The controller is kept so tearDown can destroy the service.
     */
    private AudioCacheService start() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    /**
     * Explicit intent to AudioCacheService, e.g. command("DELETE", uri) has action P +
     * "AudioCache.action.DELETE" and the uri in FROM_URI.
     */
    private Intent command(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(E + "FROM_URI", uri);
    }

    private Intent autoplayed(String uri) {
        // Adds the autoplay flag and an immutable broadcast PendingIntent; each time it fires,
        // autoplays counts one more.
        return command("DOWNLOAD", uri).putExtra(E + "AUTOPLAY", true).putExtra(E + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
    }

    private long autoplays() {
        // Counts broadcasts sent through the application context rather than the local manager,
        // which is where the PendingIntent's broadcast lands.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.AUTOPLAY".equals(i.getAction())).count();
    }

    private List<String> statuses(String uri) {
        return all("STATUS_CHANGE").stream().filter(i -> uri.equals(i.getStringExtra(E + "FILE")))
                .map(i -> i.getStringExtra(E + "STATUS")).collect(Collectors.toList());
    }

    private List<Intent> all(String what) {
        return broadcasts.stream().filter(i -> i.getAction().equals(B + what)).collect(Collectors.toList());
    }

    private Intent last(String what) {
        List<Intent> found = all(what);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    // AsyncFileDelete deletes on a real background thread and answers on the main looper
    private Intent await(String what) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, idling the main looper each round so a
        // queued answer is delivered.
        for (int i = 0; i < 500 && last(what) == null; i++) {
            Thread.sleep(10);
            AppHost.idle();
        }
        assertNotNull(what, last(what));
        return last(what);
    }

    private static int closedPort() throws Exception {
        // Binds a free port and closes it on return, so connecting there is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }
}
