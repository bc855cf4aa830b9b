/*
 * Runs the same player checks on two screens, one run per row of screens(). Each row gives the
 * screen under test, a second player screen to open alongside it, and the track titles of the
 * screen under test. The helpers tap, click and menu each perform one user action and then call
 * AppHost.runServices, so service work and broadcasts settle before the next assertion. Time is
 * advanced with idle, which moves the main looper's clock. The seek bar's maximum equals
 * AppHost.DURATION, shown as 0:03.
 */
package com.bradator.soylunanewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

// The player's jobs on each screen (Audio284213 shares Audio284186's code), through the screens and AudioService.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTest {
    /**
     * {0} names each run after its screen class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each screen is paired with the other as its second screen, so modes and playback are
        // checked across screens in both directions.
        return Arrays.asList(new Object[][] {
                {Audio284169.class, Audio284186.class, R.array.Audio284169_track_titles},
                {Audio284186.class, Audio284169.class, R.array.Audio284186_track_titles}});
    }

    private final Class<? extends Activity> screen;
    private final Class<? extends Activity> other;
    private final int titlesRes;
    private String[] titles;
    /**
     * Kept so a test can drive the screen through pause, stop and restart.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * The screen under test; the notification test replaces it with one built from the
     * notification's intent.
     */
    private Activity a;

    public PlayerTest(Class<? extends Activity> screen, Class<? extends Activity> other, int titlesRes) {
        this.screen = screen;
        this.other = other;
        this.titlesRes = titlesRes;
    }

    @Before
    public void setUp() throws Exception {
        // The titles come from the context returned by AppHost.start, before the screen is built.
        titles = AppHost.start().getResources().getStringArray(titlesRes);
        controller = Robolectric.buildActivity(screen).setup();
        a = controller.get();
        // Lets work the screen started during setup finish before any test acts.
        AppHost.runServices();
    }

    @Test
    public void tapPlaysPauseBlinksPlayResumesStopResets() throws Exception {
        // Before anything has played, Go to current track only shows a toast.
        menu(a, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        tap(a, 1);
        // After row 1 is tapped, the list (shrunk to one row high) must show row 1 first.
        assertEquals(1, rowShownByGotoCurrentTrack());
        // 1.5 s in, progress is at least 1000 and the label shows whole seconds, 0:01.
        idle(1500);
        SeekBar seek = a.findViewById(R.id.seekbar);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(AppHost.DURATION, seek.getMax());
        assertTrue(seek.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
        // Only the playing row shows its indicator.
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.row_indicator).getVisibility());
        assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.row_indicator).getVisibility());
        click(a, R.id.pause);
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        // While paused the current time blinks: hidden 600 ms after the pause, shown again 500 ms
        // later.
        idle(600);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
        // Play resumes from about 1.5 s. One more second reads 0:02 rather than the 0:03 that
        // counting the 1.4 s pause would give.
        idle(300);
        click(a, R.id.play);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        idle(1000);
        assertEquals("0:02", text(R.id.time_current));
        // Stop from the menu zeroes progress and time and brings back the play button.
        menu(a, R.id.stop);
        assertTrue(AppHost.audioService.isStopped());
        assertEquals(0, seek.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void prevNextChangeTrackWhileThisPlaylistPlaysElseMoveTheSelection() throws Exception {
        // The other screen starts its own row 0 first, and its title is recorded.
        Activity b = open(other);
        tap(b, 0);
        String playing = text(b, R.id.track_title);
        // While the other playlist plays, next, next, prev only move this screen's selection,
        // which ends on row 0. This screen's title stays No track and the other's is unchanged.
        click(a, R.id.next);
        click(a, R.id.next);
        click(a, R.id.prev);
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.row_indicator).getVisibility());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(playing, text(b, R.id.track_title));
        // Once this screen plays row 0, next and prev change the playing track itself and playback
        // continues.
        tap(a, 0);
        click(a, R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        click(a, R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));
        assertTrue(AppHost.audioService.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        tap(a, 0);
        SeekBar seek = a.findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true) to 2000 ms; the label must read 0:02
        // and the service position at least 2000.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 2000, true);
        AppHost.idle();
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(AppHost.audioService.getCurrentPosition() >= 2000);
    }

    @Test
    public void atTrackEndRepeatModeDecidesWhatPlays() throws Exception {
        // With repeat in its starting mode, the end of row 0 moves on to row 1.
        tap(a, 0);
        idle(AppHost.DURATION + 100);
        assertEquals(titles[1], text(R.id.track_title));
        // The end of row 2 stops the service.
        tap(a, 2);
        idle(AppHost.DURATION + 100);
        assertTrue(AppHost.audioService.isStopped());
        // One click repeats the current song: row 1 starts over, with its position under 1000.
        click(a, R.id.indicator_repeat);
        tap(a, 1);
        idle(AppHost.DURATION + 100);
        assertEquals(titles[1], text(R.id.track_title));
        assertTrue(AppHost.audioService.isPlaying() && AppHost.audioService.getCurrentPosition() < 1000);
        // A second click gives repeat all: the end of row 2 wraps to row 0, which keeps playing.
        click(a, R.id.indicator_repeat);
        tap(a, 2);
        idle(AppHost.DURATION + 100);
        assertEquals(titles[0], text(R.id.track_title));
        assertTrue(AppHost.audioService.isPlaying());
    }

    @Test
    public void shuffleAndRepeatSwitchShowTheirToastAndAreKeptForTheOtherScreens() throws Exception {
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        click(a, R.id.indicator_shuffle);
        // assertMode checks both the toast and the stored preference.
        assertMode("Shuffle is on", "PLAYLIST_MODE", "SHUFFLE");
        ColorFilter on = shuffle.getColorFilter();
        click(a, R.id.indicator_shuffle);
        assertMode("Shuffle is off", "PLAYLIST_MODE", "SEQUENTIAL");
        // The shuffle icon's color filter differs between on and off.
        assertNotEquals(on, shuffle.getColorFilter());
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // The toolbar's menu items write the same preference without touching the indicators.
        a.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.shuffle_mode_on));
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        a.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        click(a, R.id.indicator_repeat);
        assertMode("Repeating the current song", "REPEAT_MODE", "ONE_TRACK");
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        // Repeat one swaps the repeat icon's drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(a, R.id.indicator_repeat);
        assertMode("Repeating all songs", "REPEAT_MODE", "ALL_TRACKS");
        click(a, R.id.indicator_repeat);
        assertMode("Repeat is off", "REPEAT_MODE", "OFF");
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. These two clicks leave repeat at
        // ONE_TRACK and shuffle on, so on the other screen the next clicks give ALL_TRACKS and
        // SEQUENTIAL.
        click(a, R.id.indicator_repeat);
        click(a, R.id.indicator_shuffle);
        Activity b = open(other);
        click(b, R.id.indicator_repeat);
        assertMode("Repeating all songs", "REPEAT_MODE", "ALL_TRACKS");
        click(b, R.id.indicator_shuffle);
        assertMode("Shuffle is off", "PLAYLIST_MODE", "SEQUENTIAL");
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
        // With nothing playing, share sends a fixed text.
        assertEquals("Listening to Soy Luna New Songs", shared(R.id.share));
        tap(a, 1);
        assertEquals("Listening to " + titles[1], shared(R.id.share));
        // A long press on row 2 opens a dialog whose last item is taken as Share. Choosing it
        // shares row 2 even though row 1 is playing.
        assertTrue(row(a, 2).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, items.getCount() - 1, 0);
        assertEquals("Listening to " + titles[2], shared(0));
    }

    @Test
    public void leavingKeepsPlayingReturningOrTheNotificationShowsItUpGoesToStart() throws Exception {
        // Stopping the screen leaves playback running; a second later the service still plays.
        tap(a, 1);
        controller.pause().stop();
        idle(1000);
        assertTrue(AppHost.audioService.isPlaying());
        // On return, the title, total time and pause button are restored from the service.
        controller.restart().start().resume();
        AppHost.runServices();
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // The foreground notification's content intent is captured while playing, before the
        // pause.
        Intent open = shadowOf(shadowOf(AppHost.audioService).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        click(a, R.id.pause);
        controller.pause().stop();
        // The intent targets this same screen class and sets fromNotification.
        assertEquals(screen.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        // A screen opened from that intent while paused shows play and blinks the current time.
        a = Robolectric.buildActivity(screen, open).setup().get();
        AppHost.runServices();
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        idle(600);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        // Up (home) starts MainActivity and finishes the screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    private Activity open(Class<? extends Activity> type) throws Exception {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        AppHost.runServices();
        return activity;
    }

    /**
     * The list is measured and laid out at 480 by 800 first, since a view holder exists for a
     * position only after layout. The position must fit on screen or the lookup gives null.
     */
    private View row(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    // The first row of the list, one row high, after Go to current track.
    private int rowShownByGotoCurrentTrack() throws Exception {
        RecyclerView recycler = a.findViewById(R.id.recycler);
        // Shrinks the list to one row's height, so the first visible position is the row scrolled
        // to.
        recycler.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                row(a, 0).getHeight()));
        menu(a, R.id.goto_current_track);
        return ((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * tap, click and menu each run services after acting, so the service's response is in place
     * before the caller asserts.
     */
    private void tap(Activity activity, int position) throws Exception {
        row(activity, position).performClick();
        AppHost.runServices();
    }

    private static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        AppHost.runServices();
    }

    private static void menu(Activity activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        AppHost.runServices();
    }

    // The text sent by the share menu item (id) or, for 0, by the context menu's Share just chosen.
    private String shared(int id) throws Exception {
        if (id != 0) {
            menu(a, id);
        }
        // getNextStartedActivity takes the intent off the queue, so each call reads the share
        // started since the last one.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String text(int id) {
        return text(a, id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        // Preferences by this name are app-wide, so these reads see modes written from either
        // screen.
        return a.getSharedPreferences("com.bradator.soylunanewsongs.AudioActivity", 0);
    }

    private void assertMode(String toast, String key, String value) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(value, prefs().getString(key, null));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
