// Track info (context menu group 6): tags of asset and URL songs, stats of a live stream, the dialog's rotation.
package com.bradator.soylunanewsongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Expected from the page "5,1,9,100,4,128,Song A": 5 listeners, online flag 1, peak 9, maximum
     * 100, 4 unique, 128 kbps, with the rest as the song title.
     */
    private static final String STATS = "The stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\n"
            + "Maximum listeners: 100\nBitrate: 128 kbps";
    /**
     * The screens withPlaylist can fill with the four test tracks below.
     */
    private static final Class<?>[] SCREENS = {Audio284169.class, Audio284213.class};
    /**
     * Sixty copies of "A long line\n" with the last newline trimmed, long enough for the dialog's
     * scroll view to scroll.
     */
    private static final String LONG = new String(new char[60]).replace("\0", "A long line\n").trim();
    private Application app;
    private HttpServer server;
    /**
     * Read on the server's handler thread and changed by the tests, hence volatile.
     */
    private volatile String page = "<html><body>5,1,9,100,4,128,Song A</body></html>"; // null: 404
    /**
     * Counts requests for /7.html on the server's thread; the live-stream test expects exactly
     * two.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();

    // Android's managed dialogs (prepared on each showDialog, saved on rotation) instead of Robolectric's.
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity real;

        @ForType(Activity.class)
        interface Dialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct call runs Activity's own showDialog instead of the shadow's, so the
            // dialog is created and prepared by the Activity itself.
            return reflector(Dialogs.class, real).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Dialogs.class, real).removeDialog(id);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            byte[] body = page == null ? null : page.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body, which goes with the 404; the empty
            // write then sends nothing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            exchange.getResponseBody().write(body == null ? new byte[0] : body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clears the metadata, exceptions and descriptor transform registered by each test.
        DataSource.reset();
        Audio284169_PlaylistManager.setCurrentPlaylist(null); // the managers keep the loaded playlist
        Audio284213_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void assetSongShowsItsTagsAndHidesEmptyHeadings() throws Exception {
        // Maps every asset file descriptor to the key "asset", so metadata added under that key
        // applies to any asset opened through a descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        addMetadata(asset, METADATA_KEY_TITLE, "Tag Title");
        addMetadata(asset, METADATA_KEY_ARTIST, "Tag Artist");
        addMetadata(asset, METADATA_KEY_YEAR, "2019");
        // Audio284169 shows the tag's title, Audio284186 the song's own
        assertInfo(trackInfo(screen(Audio284169.class).get(), 0), "Tag Title", "Tag Artist", "", "2019", "",
                "A short low tone");
        // Same tags, but Audio284186 keeps the song's own title, Summer Tone at index 1.
        assertInfo(trackInfo(screen(Audio284186.class).get(), 1), "Summer Tone", "Tag Artist", "", "2019", "",
                "A short middle tone");
    }

    @Test
    public void urlSongShowsTheStreamsTags() throws Exception {
        // Metadata for a URL song is keyed by the URL string itself.
        addMetadata(url("/song.mp3"), METADATA_KEY_ARTIST, "Url Artist");
        addMetadata(url("/song.mp3"), METADATA_KEY_ALBUM, "Url Album");
        for (Class<?> type : SCREENS) {
            assertInfo(trackInfo(withPlaylist(type).get(), 0), "Remote Song", "Url Artist", "Url Album", "", "",
                    "A remote song");
        }
    }

    @Test
    public void liveStreamShowsStatsAndAFailedServerIsNotAskedAgain() throws Exception {
        for (Class<?> type : SCREENS) {
            // The page and the counter are reset for each screen, so each loop counts its own
            // requests.
            page = "5,1,9,100,4,128,Song A";
            pageRequests.set(0);
            Activity screen = withPlaylist(type).get();
            // A song title from the stats is added below the track title after a blank line.
            assertInfo(trackInfo(screen, 1), "Live Radio\n\nSong A", "Radio Host", "", "", STATS, "A radio");
            page = null;
            // With the page gone the server answers 404; the stats heading is hidden and the title
            // stands alone.
            assertInfo(trackInfo(screen, 1), "Live Radio", "Radio Host", "", "", "", "A radio");
            assertInfo(trackInfo(screen, 1), "Live Radio", "Radio Host", "", "", "", "A radio");
            // Two requests: the first success and the one 404. The third lookup does not ask the
            // failed server again.
            assertEquals(type.getSimpleName(), 2, pageRequests.get());
        }
    }

    @Test
    public void unreadableTagsShowTitleAndDescriptionOnly() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The asset key fails as corrupt and the URL as not found, so every tag read ends in an
        // exception.
        addException(DataSource.toDataSource("asset"), new IllegalStateException("corrupt"));
        addException(DataSource.toDataSource(url("/song.mp3")), new IllegalArgumentException("404"));
        for (Class<?> type : SCREENS) {
            Activity screen = withPlaylist(type).get();
            assertInfo(trackInfo(screen, 2), "Lost Song", "", "", "", "", LONG); // asset file missing
            assertInfo(trackInfo(screen, 3), "Bad Song", "", "", "", "", "Unreadable tags");
            assertInfo(trackInfo(screen, 0), "Remote Song", "", "", "", "", "A remote song");
        }
    }

    @Test
    public void noPendingItemToastsUnableToGetTrackInfo() throws Exception {
        for (Class<?> type : new Class<?>[]{Audio284169.class, Audio284186.class}) {
            // Dialog id 3 with no track picked first: the dialog closes and a toast explains.
            screen(type).get().showDialog(3);
            AppHost.idle();
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            ShadowToast.reset();
        }
    }

    @Test
    public void dialogSurvivesRotation() throws Exception {
        for (Class<?> type : SCREENS) {
            ActivityController<? extends Activity> controller = withPlaylist(type);
            ScrollView scroll = trackInfo(controller.get(), 2).findViewById(R.id.scrollview);
            // Scrolls 40 px into the LONG description, which the recreated dialog must restore.
            scroll.scrollTo(0, 40);
            // The managed dialog is saved and shown again by the Activity itself through
            // ManagedDialogs.
            controller.recreate();
            AppHost.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertInfo(dialog, "Lost Song", "", "", "", "", LONG);
            assertEquals(40, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
        }
    }

    @Test
    public void statisticsPageParsing() throws Exception {
        // Commas in the title are kept: everything after the sixth comma is the song title.
        page = "<html><body>5,1,9,100,4,128,Song, with, commas</body></html>";
        ShoutcastInfo info = ShoutcastFetcher.fetch(url("/stream"));
        assertEquals("Song, with, commas", info.getTitle());
        assertEquals("5 1 9 100 4 128", info.currentListeners + " " + info.online + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
        for (String bad : new String[]{"a,b,c,d,e,f,g", "Not here"}) {
            page = bad; // pages without numbers
            // Pages without the six numbers report code -3 and then the empty info.
            assertEquals("error -3, empty", fetchThroughTask(url("/stream")));
        }
        server.stop(0); // nothing listening
        // With the server stopped the connection fails, reported as code -1.
        assertEquals("error -1, empty", fetchThroughTask(url("/stream")));
    }

    private String fetchThroughTask(final String streamUrl) throws Exception {
        final List<String> calls = new ArrayList<>();
        new HttpMetadataTask(new ShoutcastFetcher.Listener() {
            @Override
            public void onInfo(ShoutcastInfo info) {
                // Compared by identity with ShoutcastInfo.empty(), so only that exact object
                // counts as "empty".
                calls.add(info == ShoutcastInfo.empty() ? "empty" : "info");
            }

            @Override
            public void onError(String url, int code) {
                // An error for another URL is recorded as that URL, which would make the expected
                // string differ.
                calls.add(streamUrl.equals(url) ? "error " + code : url);
            }
        }).execute(streamUrl);
        // Polls for up to 500 × 10 ms, about 5 seconds, running idle() so the task's callbacks on
        // the main looper are delivered.
        for (int i = 0; i < 500 && calls.isEmpty(); i++) {
            Thread.sleep(10);
            AppHost.idle();
        }
        return String.join(", ", calls);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static ActivityController<? extends Activity> screen(Class<?> type) throws Exception {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type.asSubclass(Activity.class)).setup();
        AppHost.runServices();
        return controller;
    }

    // The screen's playlist file, loaded by its manager: Audio284213 asks for it on start, Audio284169 through
    // the load intent it hands the player (createLoadIntent).
    private ActivityController<? extends Activity> withPlaylist(Class<?> type) throws Exception {
        String name = type.getSimpleName();
        // Indexes 0 to 3 are the tracks the tests open by position; only the LIVE row has a fifth
        // field, its artist.
        String[][] rows = {{"REMOTE", url("/song.mp3"), "Remote Song", "A remote song"},
                {"LIVE", url("/stream"), "Live Radio", "A radio", "Radio Host"}, {"ASSET", "missing.mp3", "Lost Song", LONG},
                {"ASSET", "track1.mp3", "Bad Song", "Unreadable tags"}};
        JSONArray items = new JSONArray();
        for (String[] row : rows) {
            items.put(new JSONObject().put("source", row[0]).put("uri", row[1]).put("title", row[2])
                    .put("description", row[3]).put("artist", row.length > 4 ? row[4] : null));
        }
        // The same folder pattern as the asset paths: "Audio284169".substring(5) is "284169".
        JSONObject json = new JSONObject().put("id", type.getName()).put("repeatMode", "OFF")
                .put("folder", name + "/playlist_770923_679314_" + name.substring(5))
                .put("shuffleMode", "SEQUENTIAL").put("timestamp", System.currentTimeMillis()).put("items", items);
        // Mode 0 is MODE_PRIVATE; the file is written before the screen starts so its load finds
        // it.
        try (OutputStream out = app.openFileOutput(name + "_playlist.json", 0)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        ActivityController<? extends Activity> controller = screen(type);
        if (type == Audio284169.class) {
            app.startService(Audio284169_PlaylistManager.createLoadIntent(app, name + "_playlist.json"));
            AppHost.runServices();
        }
        return controller;
    }

    // Context menu "Track info" on track `index`: the progress dialog, then the track-info dialog.
    private static Dialog trackInfo(Activity screen, int index) throws Exception {
        RoboMenuItem item = new RoboMenuItem(index);
        // Group 6 makes the screen treat the item as a track-info request for the track at
        // position index.
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // A progress dialog must be shown first, while the info is gathered in the background.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Waits up to about 5 seconds for the progress dialog to be replaced; the first pass does
        // not sleep.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(i == 0 ? 0 : 10);
            AppHost.idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(!(dialog instanceof ProgressDialog) && dialog.isShowing());
        return dialog;
    }

    // Each value and its heading shown, or both hidden when the value is empty.
    private static void assertInfo(Dialog dialog, String title, String... values) {
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // Headings and texts are matched by index with values: artist, album, year, shoutcast
        // stats, description.
        int[] headings = {R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading,
                R.id.description_heading};
        int[] texts = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        for (int i = 0; i < texts.length; i++) {
            TextView text = dialog.findViewById(texts[i]);
            int shown = values[i].isEmpty() ? View.GONE : View.VISIBLE;
            assertEquals(shown, dialog.findViewById(headings[i]).getVisibility());
            // A hidden text counts as "", so an empty expected value checks the field is not
            // shown.
            assertEquals(values[i], text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
        }
    }
}
