// Set as ringtone, notification or alarm sound: the screens' context menu, the permissions and SetRingtoneService.
package com.bradator.soylunanewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the service's action and extra names; the receiver strips it, so broadcasts holds
     * bare names such as "RINGTONE_SET".
     */
    private static final String SERVICE = "com.bradator.soylunanewsongs.SetRingtoneService.";
    /**
     * The three labels choose() compares, whole and exact, with the text of each context-menu row.
     */
    private static final String RINGTONE = "Set as ringtone";
    private static final String NOTIFICATION = "Set as notification sound";
    private static final String ALARM = "Set as alarm sound";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The two screens the set-as tests repeat over, in this order.
     */
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio284169.class, Audio284186.class);

    /**
     * Result actions in arrival order, without the prefix; tests read the last one or compare the
     * whole list.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private ShadowContentResolver resolver;
    private Uri next; // the MediaStore entry the next song gets
    private ByteArrayOutputStream copy; // what is written to it
    private HttpServer server;

    @Before
    public void setUp() {
        app = AppHost.start();
        resolver = shadowOf(app.getContentResolver());
        // Mounted storage, a granted storage permission and a GSM phone are the defaults; the
        // permission and no-storage tests change them after setUp.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // One filter catches both results; adding CATEGORY_DEFAULT lets intents that carry that
        // category still match.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered with LocalBroadcastManager, so only broadcasts sent through it inside the app
        // are recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Only aUrlSongIsDownloaded creates a server, so the other tests leave it null.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void eachKindOfSoundMakesTheSongTheDefault() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            String[] labels = {RINGTONE, NOTIFICATION, ALARM};
            int[] kinds = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
            for (int i = 0; i < 3; i++) { // track i+1 as sound i
                // Called before every choice, so the MediaStore id and the stream that captures
                // the copy are in place before the service inserts its entry.
                expectSong();
                assertTrue(choose(screen, i, labels[i]));
                assertIsDefault(screen, "track" + (i + 1) + ".mp3", kinds[i]);
            }
        }
    }

    // Without write-settings the system is asked after the explanation; without storage that is requested.
    @Test
    public void missingPermissionsAreAskedForThenTheSoundIsSet() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            // With write-settings off, the screen shows its explanation dialog instead of starting
            // the service.
            allowWriteSettings(false);
            expectSong();
            assertTrue(choose(screen, 1, NOTIFICATION));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.write_settings_permission_request),
                    shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            var asked = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
            // The screen asks for the system settings page for a result with request code 50; the
            // result is later delivered under that intent.
            assertEquals(50, asked.requestCode);
            // Nothing is started while a permission is pending; the choice waits for the answer.
            assertNull(shadowOf(app).peekNextStartedService());
            allowWriteSettings(true);
            // The setting is allowed before the result arrives, so the pending choice goes ahead
            // and assertIsDefault finds the service started.
            shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
            assertIsDefault(screen, "track2.mp3", RingtoneManager.TYPE_NOTIFICATION);

            shadowOf(app).denyPermissions(STORAGE);
            expectSong();
            assertTrue(choose(screen, 2, ALARM));
            // With storage denied, the screen asks for that one permission instead of starting the
            // service.
            var request = shadowOf(screen).getLastRequestedPermission();
            assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
            assertNull(shadowOf(app).peekNextStartedService());
            shadowOf(app).grantPermissions(STORAGE);
            // The grant is simulated by sending the request's own code and permissions back with
            // PERMISSION_GRANTED.
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            assertIsDefault(screen, "track3.mp3", RingtoneManager.TYPE_ALARM);
        }
    }

    // The live stream comes in the screen's saved playlist file, loaded by its manager on the load intent the screens
    // hand the player (createLoadIntent); neither screen has a playlist to expand, so neither loads the file itself.
    @Test
    public void aLiveStreamIsRefused() throws Exception {
        Activity screen = open(Audio284169.class);
        saveLivePlaylist("Audio284169");
        // The load intent is started through the app, so the saved live playlist replaces the
        // tracks and row 0 becomes the stream.
        app.startService(Audio284169_PlaylistManager.createLoadIntent(app, "Audio284169_playlist.json"));
        AppHost.runServices();
        assertTrue(choose(screen, 0, RINGTONE));
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
        screen = open(Audio284186.class);
        saveLivePlaylist("Audio284186");
        app.startService(Audio284186_PlaylistManager.createLoadIntent(app, "Audio284186_playlist.json"));
        AppHost.runServices();
        assertTrue(choose(screen, 0, ALARM));
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // Neither refusal starts a service; the screen answers with a toast alone.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void withoutStorageOrPhoneTheSoundIsNotSet() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type);
            // With no phone, the ringtone entry is not offered at all, so choose() returns false;
            // the notification entry still is.
            assertFalse(choose(screen, 0, RINGTONE));
            assertTrue(choose(screen, 0, NOTIFICATION));
            // With storage removed, the choice ends in a toast and no service is started.
            assertEquals("Unable to set the notification sound: no external storage",
                    ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).peekNextStartedService());
        }
    }

    // The copy fails: the half-made MediaStore entry is removed, ERROR is sent and the default stays.
    @Test
    public void aSongThatCannotBeCopiedEndsInError() throws Exception {
        Activity screen = open(Audio284169.class);
        expectSong();
        assertTrue(choose(screen, 0, ALARM));
        // The first set succeeds, so there is a default to compare with after the failed one.
        assertIsDefault(screen, "track1.mp3", RingtoneManager.TYPE_ALARM);
        // Saved because expectSong() replaces next with the entry the failing copy gets.
        Uri before = next;
        expectSong();
        resolver.registerOutputStream(next, new PipedOutputStream()); // not connected: every write fails
        assertTrue(choose(screen, 1, ALARM));
        AppHost.runServices();
        assertEquals("ERROR", broadcasts.get(broadcasts.size() - 1));
        // The alarm default is still the entry from the first, successful set.
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // The entry made for the failed copy is deleted through the resolver.
        assertTrue(resolver.getDeletedUris().contains(next));
    }

    // A URL track is downloaded; one the server does not have ends in ERROR and changes nothing.
    @Test
    public void aUrlSongIsDownloaded() throws Exception {
        byte[] song = "ID3 a song".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> { // any other path: 404
            // The length is sent before the body, so the client reads exactly song.length bytes.
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        expectSong();
        // The screens are skipped: the service gets a REMOTE item straight away, with the URL as
        // its location.
        setRemote(url + "song.mp3", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(next, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(song, copy.toByteArray());
        Uri before = next;
        expectSong();
        setRemote(url + "gone.mp3", RingtoneManager.TYPE_NOTIFICATION);
        // Both results in order: the first download succeeded and the second, for gone.mp3, got a
        // 404 from the server.
        assertEquals(List.of("RINGTONE_SET", "ERROR"), broadcasts);
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    private static Activity open(Class<? extends Activity> type) throws Exception {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        AppHost.runServices();
        return screen;
    }

    // Long-presses the track's row and picks `label` in the context menu shown; false when it is not offered.
    private static boolean choose(Activity screen, int track, String label) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // idle() after the long press lets the context-menu dialog appear, which is then read as
        // the latest alert dialog.
        recycler.findViewHolderForAdapterPosition(track).itemView.performLongClick();
        AppHost.idle();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (label.equals(menu.getItemAtPosition(i).toString())) {
                // The row is picked by position, which is also passed as its id; idle() lets the
                // choice take effect before returning.
                menu.performItemClick(null, i, i);
                AppHost.idle();
                return true;
            }
        }
        return false;
    }

    private void expectSong() {
        // The next id is one past the inserts so far, so after two inserts the next song gets 3.
        // The resolver is told to use it, so next matches the Uri the service gets back.
        int id = resolver.getInsertStatements().size() + 1;
        resolver.setNextDatabaseIdForInserts(id);
        next = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        copy = new ByteArrayOutputStream();
        // Bytes the service writes to that Uri are kept in copy for the byte-for-byte check.
        resolver.registerOutputStream(next, copy);
    }

    // Runs the started service: the song is copied to a new MediaStore entry of that kind, now the default.
    private void assertIsDefault(Activity screen, String file, int kind) throws Exception {
        // Runs the service started by the last choice before its results are checked.
        AppHost.runServices();
        assertEquals("RINGTONE_SET", broadcasts.get(broadcasts.size() - 1));
        assertEquals(next, RingtoneManager.getActualDefaultRingtoneUri(app, kind));
        // The copy must equal the asset file in the screen's folder, e.g.
        // Audio284169/playlist_770923_679314_284169/track1.mp3.
        try (InputStream in = app.getAssets().open(folder(screen.getClass().getSimpleName()) + "/" + file)) {
            assertArrayEquals(in.readAllBytes(), copy.toByteArray());
        }
        // RingtoneManager's TYPE_RINGTONE is 1 and TYPE_NOTIFICATION is 2, so any other kind, here
        // TYPE_ALARM (4), is checked through is_alarm.
        String flag = kind == 1 ? "is_ringtone" : kind == 2 ? "is_notification" : "is_alarm";
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // The last insert is the song's own MediaStore entry, which must carry the flag for its
        // kind.
        assertTrue(inserts.get(inserts.size() - 1).getContentValues().getAsBoolean(flag));
    }

    private void allowWriteSettings(boolean allowed) {
        // The write-settings app-op for this app's uid and package; MODE_ERRORED counts as not
        // allowed.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    // The screen's playlist file as its manager saves it, holding one live stream.
    private void saveLivePlaylist(String screen) throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(folder(screen), "Live");
        builder.addTracks(new String[]{"http://127.0.0.1/live"}, new String[]{"Radio"}, new String[]{""},
                new String[]{"LIVE"});
        // Saved under the screen's file name, so the load intent started after it picks up this
        // playlist.
        new Playlist.PlaylistStore(builder.build()).save(app, screen + "_playlist.json");
    }

    private static String folder(String screen) {
        // The asset folder from a screen name: "Audio284169".substring(5) is "284169", giving
        // "Audio284169/playlist_770923_679314_284169".
        return screen + "/playlist_770923_679314_" + screen.substring(5);
    }

    private void setRemote(String url, int kind) throws Exception {
        // The extras use the same SERVICE prefix as the actions; the intent is handled directly
        // and idle() lets the result broadcast arrive.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(AudioItem.Source.REMOTE, url, "Song", ""));
        intent.putExtra(SERVICE + "RINGTONE_TYPE", kind);
        AppHost.handle(SetRingtoneService.class, intent);
        AppHost.idle();
    }
}
