/*
 * Drives AudioService directly with onStartCommand intents, then checks the order of the local
 * broadcasts it sends and the state of its foreground notification. setUp registers one receiver
 * for five broadcast actions. The receiver appends each broadcast to the shared events list as the
 * action's last segment plus one extra value. drain lets pending work run, then returns and clears
 * that list, so each assertion sees only what happened since the previous drain. The error case
 * sets up a screen first, so the error can be compared with the title that screen shows.
 */
package com.bradator.soylunanewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// AudioService's rules: state machine and broadcasts, the error path.
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Key given to every playlist built by playlist().
     */
    private static final String FOLDER = "Audio284169/playlist_770923_679314_284169";
    /**
     * Shared by the receiver, which appends, and drain, which copies and clears, so each expected
     * list is an exact sequence.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        Context app = AppHost.start();
        service = AppHost.audioService;
        IntentFilter filter = new IntentFilter();
        // Each short name becomes a full action under the broadcast prefix, and the receiver cuts
        // that prefix off again at the last dot.
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.bradator.soylunanewsongs.broadcast." + name);
        }
        // An intent carrying categories matches only a filter that has each of them, so broadcasts
        // tagged with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so ...broadcast.STATE_CHANGED gives
                // STATE_CHANGED.
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                Bundle extras = intent.getExtras();
                // Without extras the entry is the bare name; otherwise it gets the value of the
                // first key the bundle yields, e.g. STATE_CHANGED Playing or POSITION_CHANGED
                // 2000.
                events.add((extras == null) ? name : name + " " + extras.get(extras.keySet().iterator().next()));
            }
        }, filter);
    }

    @Test
    public void stateMachineBroadcastsEachChangeAndPlaysInTheForeground() {
        service.setPlaylist(playlist("track1.mp3", "track2.mp3"));
        // Index 1 picks the second track; the expected order is the track change, its now-playing
        // text, then Preparing before Playing.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED track2.mp3",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), drain());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("track2.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // seekTo is a direct call, not an intent; its POSITION_CHANGED arrives in the next drain
        // ahead of the pause's state change.
        service.seekTo(2000);
        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("POSITION_CHANGED 2000", "STATE_CHANGED Paused"), drain());
        // One second passes while paused; after resuming, the position must still be at least the
        // 2000 seeked to.
        idle(1000);
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), drain());
        assertTrue(service.getCurrentPosition() >= 2000);
        send(service.getStopAction(), -1);
        // A pause sent after stop adds nothing, so the two sends yield the single STATE_CHANGED
        // Stopped.
        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), drain());
        // Stopping removes the foreground notification and resets duration to -1 and the text to
        // No track.
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertEquals(-1, service.getDuration());
        assertEquals("No track", service.getNowPlayingText());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnErrorTheScreenShows() throws Exception {
        // The screen is created and services run before the playlist is set, so the screen exists
        // when the error is sent.
        Activity screen = Robolectric.buildActivity(Audio284169.class).setup().get();
        AppHost.runServices();
        service.setPlaylist(playlist("missing.mp3"));
        // Discards the broadcasts from setPlaylist and the screen's startup, so only the play
        // attempt's events are checked.
        drain();
        send(service.getPlayAction(), 0);
        List<String> sent = drain();
        // The error must be the last broadcast. It must carry a non-empty message, and it is
        // passed as the assert message so a failure prints it.
        String error = sent.get(sent.size() - 1);
        assertTrue(error, error.startsWith("ERROR ") && error.length() > "ERROR ".length());
        assertTrue(service.isStopped());
        // The screen's title view must show exactly the message, the text after "ERROR ".
        assertEquals(error.substring("ERROR ".length()),
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    // A playlist of asset tracks, titled by their file names, with the id of Audio284169's playlist.
    private static Playlist playlist(String... files) {
        String[] types = new String[files.length];
        // One ASSET type per file.
        Arrays.fill(types, "ASSET");
        // Id test and a null title; the key is set on the field afterwards.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", null);
        builder.key = FOLDER;
        // The file names serve as uris, titles and descriptions alike.
        return builder.addTracks(files, files, files, types).build();
    }

    /**
     * Calls onStartCommand with flags 0 and start id 1, then idles so posted work runs; callers
     * pass -1 where no track index applies.
     */
    private void send(String action, int track) {
        service.onStartCommand(new Intent(action).putExtra("com.bradator.soylunanewsongs.extra.TRACK_INDEX", track),
                0, 1);
        AppHost.idle();
    }

    private List<String> drain() {
        AppHost.idle();
        List<String> drained = new ArrayList<>(events);
        events.clear();
        return drained;
    }

    /**
     * Moves the main looper's clock forward by ms, running every task that falls due in that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
