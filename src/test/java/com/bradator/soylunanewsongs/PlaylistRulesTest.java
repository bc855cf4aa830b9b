// The rules the playlist jobs rest on: .m3u expansion, next/previous per mode, the JSON store, the manager's load errors.
package com.bradator.soylunanewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Robolectric supplies the app context; the JDK's HttpServer serves a remote .m3u for the
 * expansion check.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private static final String FOLDER = "Audio284213/playlist_770923_679314_284213";
    /**
     * Prefix of the Audio284213 playlist manager; action and broadcast names are built by
     * appending to it.
     */
    private static final String MANAGER = "com.bradator.soylunanewsongs.Audio284213.PlaylistManager.";
    private static final String EXTRA = "com.bradator.soylunanewsongs.PlaylistManager.extra.";
    /**
     * One hour in milliseconds; the LOAD request allows 24 of these.
     */
    private static final long HOUR = 3600000L;
    private Application app;
    /**
     * Started only by the m3u test; tearDown stops it with no delay.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        app = AppHost.start();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void m3uEntriesExpandToTheTracksTheyList() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = FOLDER;
        // An .m3u asset entry and a LIVE entry. Four tracks means the .m3u gave three, with the
        // live stream after them at index 3.
        Playlist playlist = builder.addTracks(new String[]{"playlist.m3u", "http://127.0.0.1/radio"},
                new String[]{"Tones", "Radio"}, new String[]{"Three", "Live"}, new String[]{"PLAYLIST", "LIVE"}).build();
        assertEquals(4, playlist.size());
        // The third expanded track takes its title (Blue Tone) and uri from the .m3u but keeps the
        // entry's description, Three.
        assertEquals("Blue Tone", playlist.get(2).title);
        assertEquals("track3.mp3", playlist.get(2).uri);
        assertTrue(playlist.get(2).isAsset());
        assertEquals("Three", playlist.get(2).description);
        assertTrue(playlist.get(3).source.isLive());
        assertEquals(FOLDER, playlist.folder);

        // Port 0 lets the system pick a free port, and base uses the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // #EXTINF titles only the line after it: one.mp3 becomes Net Tone, while two.mp3 falls
        // back to its file name.
        byte[] m3u = ("#EXTM3U\n#EXTINF:7,Net Tone\n" + base + "one.mp3\n" + base + "two.mp3\n").getBytes("UTF-8");
        server.createContext("/list.m3u", exchange -> {
            // The content length is the byte count of the UTF-8 body.
            exchange.sendResponseHeaders(200, m3u.length);
            exchange.getResponseBody().write(m3u);
            exchange.close();
        });
        server.start();
        // No key this time, and the entry's type is PLAYLIST with a remote URL.
        playlist = new Playlist.PlaylistBuilder("remote", null).addTracks(new String[]{base + "list.m3u"},
                new String[]{"Net"}, new String[]{"Web"}, new String[]{"PLAYLIST"}).build();
        assertEquals(2, playlist.size());
        assertEquals("Net Tone", playlist.get(0).title);
        // Expanded remote entries count as remote and shareable.
        assertTrue(playlist.get(0).isRemote() && playlist.get(0).isShareable());
        assertEquals("two.mp3", playlist.get(1).title);
        assertEquals(base + "two.mp3", playlist.get(1).uri);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist playlist = tones();
        // A fresh playlist advances to index 0.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.currentIndex());
        // In the starting modes, previous at 0 stays at 0, and advancing past the last index (2)
        // gives -1, no current track.
        playlist.previous();
        assertEquals(0, playlist.currentIndex());
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.currentIndex());

        // The user's steps move under repeat one too
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.currentIndex());
        playlist.previous();
        assertEquals(1, playlist.currentIndex());

        // Repeat all wraps both ways: from 2 to 0, and back from 0 to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.currentIndex());
        playlist.previous();
        assertEquals(2, playlist.currentIndex());

        // shuffle() runs once the mode is on. From -1, three advances visit 0, 1 and 2 once each,
        // in some order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.setCurrentIndex(-1);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            order.add(playlist.currentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(order));
        // A fourth advance wraps to the first shuffled index, and previous from there goes to the
        // last, order.get(2).
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(order.get(0), (Integer) playlist.currentIndex());
        playlist.previous();
        assertEquals(order.get(2), (Integer) playlist.currentIndex());
        // From the last shuffled position with repeat off, advancing ends at -1.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.currentIndex());
    }

    @Test
    public void storeKeepsThePlaylistAndItsTracks() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
        builder.key = FOLDER;
        builder.description = "About";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.addTracks(new String[]{"a.mp3", "http://127.0.0.1/b.mp3"},
                new String[]{"A", "B"}, new String[]{"dA", "dB"}, new String[]{"ASSET", "REMOTE"}).build();
        // artist is set after build, so the check shows the store keeps a field changed on a built
        // playlist.
        playlist.get(1).artist = "Artist";
        Playlist.PlaylistStore saved = new Playlist.PlaylistStore(playlist);
        // A second, empty store loads the same file back.
        saved.save(app, "p.json");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "p.json");
        Playlist loaded = store.toPlaylist(app);
        assertTrue(loaded.matchesOrder(playlist) && !loaded.isSameAs(playlist));
        // The timestamp written by save comes back unchanged.
        assertEquals(saved.timestamp, store.timestamp);
        // One joined string checks the playlist's title, description, folder and repeat mode, plus
        // the second track's description, artist and source type.
        assertEquals("Title|About|" + FOLDER + "|ALL_TRACKS|dB|Artist|REMOTE", loaded.title + "|" + loaded.description
                + "|" + loaded.folder + "|" + loaded.repeatMode + "|" + loaded.get(1).description + "|"
                + loaded.get(1).artist + "|" + loaded.get(1).source);
    }

    @Test
    public void managerLoadReportsMissingAndUnreadableFiles() throws Exception {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the last segment, PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        // bad.json holds text that does not parse as JSON.
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        // A missing file gives NOT_FOUND and an unreadable one ERROR_LOADING; each sends exactly
        // one PLAYLIST_NOT_LOADED.
        assertEquals("NOT_FOUND PLAYLIST_NOT_LOADED", load("none.json", broadcasts));
        assertEquals("ERROR_LOADING PLAYLIST_NOT_LOADED", load("bad.json", broadcasts));
        // A failed load does not create the missing file.
        assertFalse(app.getFileStreamPath("none.json").exists());
    }

    // The LOAD request the screen sends (Audio284213.loadPlaylistFile): status and broadcast of the manager.
    private String load(String file, List<String> broadcasts) throws Exception {
        // An explicit intent to the manager class with the LOAD action and a maximum age of 24
        // hours, 86,400,000 ms.
        Intent intent = new Intent(MANAGER + "action.LOAD", null, app, Audio284213_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * HOUR);
        // Drops any earlier load's broadcasts, so the result holds only this load's.
        broadcasts.clear();
        // The intent goes to the manager through AppHost.handle, and idling delivers its
        // broadcasts. The stored status and the broadcast names are then joined with spaces.
        AppHost.handle(Audio284213_PlaylistManager.class, intent);
        AppHost.idle();
        return Audio284213_PlaylistManager.readStatus(app) + " " + String.join(" ", broadcasts);
    }

    private Playlist tones() {
        // Built from Audio284186's resource arrays; the index checks above rely on it holding
        // exactly three tracks, 0 to 2.
        return new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio284186_track_files,
                R.array.Audio284186_track_titles, R.array.Audio284186_track_descriptions,
                R.array.Audio284186_track_types).build();
    }
}
