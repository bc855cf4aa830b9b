// The playlist jobs through the screens and their playlist managers: lists, .m3u expansion, reload, refresh, saved state.
package com.bradator.soylunanewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of Audio284213's saved playlist file in app storage; saved() reads it, one test
     * backdates and rewrites it, and another deletes it so that only a fresh write can satisfy its
     * checks.
     */
    private static final String FILE = "Audio284213_playlist.json";
    /**
     * started() and the queue-draining loop compare intent actions against this exact string to
     * find the manager's expand request.
     */
    private static final String EXPAND = "com.bradator.soylunanewsongs.Audio284213.PlaylistManager.action.EXPAND";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); the reload test ages the saved timestamp by
     * two of these so the file reads as older than a day.
     */
    private static final long DAY = 86400000L;
    /**
     * Audio284213's rows as rows() renders them, "title: description" in adapter order; the
     * first-open, reload and broken-reference tests all expect this same list.
     */
    private static final String[] TONES = {"Red Tone: Three short tones", "Green Tone: Three short tones",
            "Blue Tone: Three short tones"};
    private Application app;

    @Before
    public void setUp() {
        // Each test gets its Application from AppHost.start(); saved(), the started-service checks
        // and handleNextLoad all go through this instance.
        app = AppHost.start();
    }

    @Test
    public void eachScreenListsItsTracksWithTitlesAndDescriptions() throws Exception {
        // open() sets each screen up and runs the services before rows() reads it, so each adapter
        // already holds its three tracks in positions 0 to 2.
        assertArrayEquals(new String[]{"Morning Tone: A short low tone", "Noon Tone: A short middle tone",
                "Evening Tone: A short high tone"}, rows(open(Audio284169.class).get()));
        assertArrayEquals(new String[]{"Spring Tone: A short low tone", "Summer Tone: A short middle tone",
                "Autumn Tone: A short high tone"}, rows(open(Audio284186.class).get()));
        assertArrayEquals(TONES, rows(open(Audio284213.class).get()));
    }

    @Test
    public void firstOpenOfAudio284213ExpandsItsM3uShowingProgressAndSavesIt() throws Exception {
        // Built without open(), so no service has run yet; the load request can then be handled by
        // hand and the in-progress state seen before the expansion runs.
        Audio284213 screen = Robolectric.buildActivity(Audio284213.class).setup().get();
        // With no saved file yet, the manager answers the load with NOT_FOUND and starts an EXPAND
        // request instead of reading a file.
        handleNextLoad();
        assertEquals(PlaylistStatus.NOT_FOUND, Audio284213_PlaylistManager.readStatus(app));
        assertTrue(started(EXPAND));
        // Progress is the refresh item's expanded action view; it has to be on while the EXPAND
        // request is pending and off once runServices has handled it.
        assertTrue(refreshing(screen));
        AppHost.runServices();
        assertFalse(refreshing(screen));
        assertArrayEquals(TONES, rows(screen));
        // Index 1 of the playlist read back from disk is the second of TONES, so the saved copy
        // keeps the order the list shows.
        assertEquals("Green Tone", saved().toPlaylist(app).get(1).title);
        // The expanded copy still names its screen: the player's notification opens Audio284213
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Running the services lets the player act on the row click and post its foreground
        // notification; the Intent saved in that notification's content PendingIntent is what
        // tapping it would open.
        AppHost.runServices();
        Intent open = shadowOf(shadowOf(AppHost.audioService).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        assertEquals(Audio284213.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void expandedPlaylistGoesToAServiceThatHasNone() throws Exception {
        ActivityController<Audio284213> screen = Robolectric.buildActivity(Audio284213.class).setup();
        // Same unstarted setup as above, so the EXPAND request is still queued and can be taken
        // out and delivered later by hand.
        handleNextLoad();
        Intent expand = shadowOf(app).getNextStartedService();
        // Other started intents can come before the EXPAND one, so the queue is drained until it
        // is reached; if the queue runs out first, getNextStartedService returns null and the loop
        // fails on getAction().
        while (!EXPAND.equals(expand.getAction())) {
            expand = shadowOf(app).getNextStartedService();
        }
        // The manager's playlist before expansion, kept so it can be put back after close() has
        // run the services.
        Playlist skeleton = Audio284213_PlaylistManager.getCurrentPlaylist();
        close(screen);
        // Left while the manager expands (the screen saves nothing then), and the player restarted
        Audio284213_PlaylistManager.setCurrentPlaylist(skeleton);
        // With the player's playlist cleared, the three tracks asserted below can only come from
        // handling the held-back EXPAND request.
        AppHost.audioService.setPlaylist(null);
        AppHost.handle(Audio284213_PlaylistManager.class, expand);
        AppHost.idle();
        assertEquals(TONES.length, AppHost.audioService.getPlaylist().size());
    }

    @Test
    public void reopenedAudio284213LoadsItsFileWithinADayAndExpandsWhenOlder() throws Exception {
        // The first open expands and saves; the timestamp of that expansion is the reference for
        // both halves of this test.
        close(open(Audio284213.class));
        long expandedAt = saved().timestamp;

        ActivityController<Audio284213> again = Robolectric.buildActivity(Audio284213.class).setup();
        handleNextLoad();
        // A file saved less than a day ago is FRESH: it is loaded as it is and no EXPAND is
        // started.
        assertEquals(PlaylistStatus.FRESH, Audio284213_PlaylistManager.readStatus(app));
        assertFalse(started(EXPAND));
        AppHost.runServices();
        assertArrayEquals(TONES, rows(again.get()));
        close(again);
        // Reloading and closing a FRESH file must not rewrite it, so its timestamp is still the
        // one from the first expansion.
        assertEquals(expandedAt, saved().timestamp);

        Playlist.PlaylistStore old = new Playlist.PlaylistStore(saved().toPlaylist(app));
        // Backdated to expandedAt − 2 × DAY, so the same playlist now counts as older than a day
        // when it is loaded next.
        old.timestamp = expandedAt - 2 * DAY;
        old.save(app, FILE);
        // The controller is not kept; only the manager's answer to the load matters here, and
        // handleNextLoad takes that request from the queue.
        Robolectric.buildActivity(Audio284213.class).setup();
        handleNextLoad();
        assertEquals(PlaylistStatus.STALE, Audio284213_PlaylistManager.readStatus(app));
        assertTrue(started(EXPAND));
        AppHost.runServices();
        // The re-expansion writes a new timestamp. Being later than expandedAt − DAY rules out the
        // backdated value, which is expandedAt − 2 × DAY.
        assertTrue(saved().timestamp > expandedAt - DAY);
    }

    @Test
    public void refreshMenuItemReExpandsTheM3uOnDemandKeepingThePlayingTrack() throws Exception {
        Audio284213 screen = open(Audio284213.class).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Clicking row 1 makes Green Tone the playing track before the refresh replaces the
        // playlist.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.runServices();
        // With FILE deleted, the three-track check below can only pass on a file written by this
        // refresh.
        app.deleteFile(FILE);
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // The refresh action turns progress on at once, before the services handle the expansion.
        assertTrue(refreshing(screen));
        AppHost.runServices();
        assertFalse(refreshing(screen));
        assertEquals(3, saved().toPlaylist(app).size());
        // The new copy keeps the playing track: its row stays marked and Next plays the one after it
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        // row_indicator on position 1 shows the player still treats Green Tone as current after
        // the playlist was replaced.
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_indicator).getVisibility());
        // Next from index 1 goes to index 2, Blue Tone, which proves the position was carried into
        // the new copy.
        screen.findViewById(R.id.next).performClick();
        AppHost.runServices();
        assertEquals("Blue Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void brokenM3uReferenceEndsInErrorExpandingAndStopsTheProgress() throws Exception {
        Audio284213 screen = open(Audio284213.class).get();
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // Broken reference: the folder the manager expands the playlist's entries from holds no playlist.m3u.
        Audio284213_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio284213/gone", null).build());
        // The manager's playlist is swapped after the refresh request but before runServices, so
        // the pending expansion works on the broken reference.
        assertTrue(refreshing(screen));
        AppHost.runServices();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio284213_PlaylistManager.readStatus(app));
        assertFalse(refreshing(screen));
        // A failed expansion still turns progress off and leaves the three rows shown before it.
        assertArrayEquals(TONES, rows(screen));
    }

    @Test
    public void rotatedScreenKeepsItsPlaylistAndListPosition() throws Exception {
        ActivityController<Audio284213> screen = open(Audio284213.class);
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        list.scrollToPosition(2);
        // idle() lets the scroll request be laid out before the first fully visible row is read.
        AppHost.idle();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // A first row above 0 proves the scroll moved, so the check after rotation cannot pass
        // just because both sides are 0.
        assertTrue(first > 0);
        // Adding the landscape qualifier makes recreate() go through a configuration change rather
        // than the same configuration.
        RuntimeEnvironment.setQualifiers("+land");
        screen.recreate();
        AppHost.runServices();
        list = screen.get().findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals("Blue Tone", adapter.getItem(2).title);
    }

    @Test
    public void audio284169sManagerAnswersItsLoadAndHandlesItsSave() throws Exception {
        Audio284169 screen = open(Audio284169.class).get();
        // A one-track playlist unlike the screen's own three tracks, so the rows show which
        // playlist the screen ends up displaying.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio284169/playlist_770923_679314_284169", "");
        builder.addTracks(new String[]{"track3.mp3"}, new String[]{"Night Tone"}, new String[]{"Saved"},
                new String[]{"ASSET"});
        new Playlist.PlaylistStore(builder.build()).save(app, "Audio284169_playlist.json");
        // The load request the screen builds for its manager
        AppHost.handle(Audio284169_PlaylistManager.class,
                Audio284169_PlaylistManager.createLoadIntent(screen, "Audio284169_playlist.json"));
        AppHost.runServices();
        assertArrayEquals(new String[]{"Night Tone: Saved"}, rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio284169_PlaylistManager.readStatus(app));
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type) throws Exception {
        // setup() drives create, start and resume; the services started on the way are run before
        // the test reads the screen.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        AppHost.runServices();
        return controller;
    }

    private static void close(ActivityController<?> screen) throws Exception {
        // Lifecycle steps in order, then the services, so the work started while closing has been
        // handled before the test checks the saved file.
        screen.pause().stop().destroy();
        AppHost.runServices();
    }

    private void handleNextLoad() throws Exception {
        // Takes the oldest started intent, which must be a LOAD action; the test fails if any
        // other intent is ahead of it in the queue.
        Intent load = shadowOf(app).getNextStartedService();
        assertTrue(load.getAction().endsWith(".action.LOAD"));
        AppHost.handle(Audio284213_PlaylistManager.class, load);
        // idle() lets the manager's answer reach the screen before the test reads the status or
        // the progress state.
        AppHost.idle();
    }

    private boolean started(String action) {
        // Reads the record of all started services without taking any from the queue, so it does
        // not disturb handleNextLoad or the draining loop.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private Playlist.PlaylistStore saved() throws Exception {
        // A new store loaded from FILE on each call, so every assertion sees what is on disk at
        // that moment.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, FILE);
        return store;
    }

    private static boolean refreshing(Activity screen) {
        // The screen shows loading by expanding the refresh item's action view, so its expanded
        // state is what counts as refreshing.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    private static String[] rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Sized from the adapter, but findViewHolderForAdapterPosition returns null for a row that
        // is not laid out, so every row must be on screen.
        String[] rows = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows[i] = ((TextView) row.findViewById(R.id.row_title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.row_description)).getText();
        }
        return rows;
    }
}
