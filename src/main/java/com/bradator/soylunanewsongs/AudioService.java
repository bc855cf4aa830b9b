// Plays a playlist with MediaPlayer, in the foreground while playing, and reports its state by local broadcasts.
package com.bradator.soylunanewsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The service sets itself as the prepared, completion and error listener on each MediaPlayer that
 * load creates, so those callbacks and the PLAY, PAUSE, STOP, PREV and NEXT intents in
 * onStartCommand together drive one state machine whose changes go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from load until onPrepared; setState leaves the foreground notification as
     * it is while in this state.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * Intent actions are this prefix plus a verb, such as ACTION + "PLAY"; broadcasts and extras
     * are built the same way from the next two prefixes, such as BROADCAST + "STATE_CHANGED" and
     * EXTRA + "STATE".
     */
    private static final String ACTION = "com.bradator.soylunanewsongs.audio.action.";
    private static final String BROADCAST = "com.bradator.soylunanewsongs.broadcast.";
    private static final String EXTRA = "com.bradator.soylunanewsongs.extra.";
    /**
     * The channel is created in buildNotification on Android O and later, before each notification
     * that uses it.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Set in onCreate and cleared in onDestroy; the static playlist callbacks read it from a
     * worker thread, hence volatile.
     */
    private static volatile AudioService instance;

    public int startTrackIndex;
    private Playlist playlist;
    /**
     * The track last loaded; it stays set while paused so that play can resume it, and stop and
     * fail clear it.
     */
    private AudioItem item;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release, so position, duration and seek give -1 or
     * do nothing while a track is preparing.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Used both as the foreground notification id and as the request code of the notification's
     * PendingIntent.
     */
    private int notificationId;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationId = NotificationIdGenerator.next();
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so that onPlaylistLoaded calls from now on return without posting
        // anything.
        instance = null;
        // Frees the MediaPlayer; stopForeground(true) then removes the ongoing notification.
        release();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch because equals is called on
        // the action constants.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // A missing TRACK_INDEX gives -1, which play treats as invalid and replaces with the
            // current track or track 0.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // PREV and NEXT do nothing without a playlist; with one, the playlist moves its
            // current index and playCurrent loads that track, or stops when the index became -1,
            // as on NEXT past the last track with repeat OFF.
            if (playlist != null) {
                playlist.previous();
                playCurrent();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playCurrent();
            }
        }
        // With START_NOT_STICKY, a killed service is not recreated until another intent arrives.
        return START_NOT_STICKY;
    }

    //region Actions
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
    //endregion

    //region State
    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        // True only for a remote item that is actually playing, not while it prepares or is
        // paused.
        return isPlaying() && (item != null) && item.isRemote();
    }

    public boolean isPrepared() {
        return (player != null) && prepared;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Seeking is ignored until the player is prepared; the POSITION_CHANGED broadcast carries
        // the requested position in ms.
        if (isPrepared()) {
            player.seekTo(ms);
            send(event("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    public String getNowPlayingText() {
        return (item != null) ? item.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces any playlist, whereas onPlaylistLoaded only fills in a missing one.
        this.playlist = playlist;
    }

    // The service plays only on PLAY intents: nothing starts by itself.
    public void setAutoStart(boolean autoStart) {
    }

    public Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleModeDefault() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Changes only the playlist the service holds now; the mode is read by advance, previous
        // and onCompletion.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
    //endregion

    //region Playlist managers (worker thread)
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Reads the volatile field once, so the posted runnable works on this service even if
        // instance changes in the meantime.
        final AudioService service = instance;
        if ((service == null) || (loaded == null)) {
            return;
        }
        // Posted to the main looper, so the playlist field is written on the thread where
        // onStartCommand and the MediaPlayer callbacks read it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // An existing playlist is kept; a loaded one never replaces it.
                if (service.playlist == null) {
                    service.playlist = loaded;
                }
            }
        });
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        // The screen merges the expanded copy itself (PLAYLIST_EXPANDED); here only a service without a playlist adopts it.
        onPlaylistLoaded(expanded);
    }
    //endregion

    //region Playback
    private void play(int index) {
        // Without a playlist or with an empty one, PLAY does nothing and the state does not
        // change.
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        // Example: index -1 with current index 3 plays track 3; with current index -1 it plays
        // track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        // Resumes only when paused, prepared and on the same track; any other PLAY loads the track
        // from its start, including PLAY of another index while paused.
        if ((state == PlaybackState.Paused) && isPrepared() && AudioItem.isSame(playlist.get(index), item)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            load(playlist.get(index));
        }
    }

    private void playCurrent() {
        // Callers check that the playlist is not null first; an invalid current index, such as -1
        // after advancing past the end, stops playback.
        if (playlist.isValidIndex(playlist.currentIndex())) {
            load(playlist.current());
        } else {
            stop();
        }
    }

    private void load(AudioItem track) {
        // The old player is released before the new one is made, so only one MediaPlayer exists at
        // a time.
        release();
        item = track;
        // Listeners hear about the new track and its title before preparation starts, so they know
        // about it even if preparation fails.
        send(event("TRACK_CHANGED"));
        send(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (track.isAsset()) {
                // Assets are opened at the playlist folder plus the item uri: folder "songs" and
                // uri "a.mp3" give "songs/a.mp3".
                try (AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + track.uri)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                // Non-asset items pass the uri string straight to MediaPlayer.
                player.setDataSource(track.uri);
            }
            // The state becomes Preparing before prepareAsync, and onPrepared later moves it to
            // Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // Only IOException is caught here; fail releases the player and broadcasts ERROR with
            // the message.
            fail(e.getMessage());
        }
    }

    private void pause() {
        // Pausing while Preparing, Paused or Stopped has no effect.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        // With item cleared, a later PLAY always loads the track again rather than resuming.
        item = null;
        setState(PlaybackState.Stopped);
    }

    private void fail(String message) {
        release();
        item = null;
        setState(PlaybackState.Stopped);
        // Like stop, and also broadcasts ERROR with the message.
        send(event("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /**
     * It can be called repeatedly, and it resets prepared even when there is no player.
     */
    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Marked prepared before start, so position and duration are available as soon as Playing
        // is broadcast.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
        } else {
            // The playlist's repeat mode decides: the next track, the same one, the first again, or none
            if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
                // With ONE_TRACK the index is left as it is, so playCurrent reloads the same
                // track; otherwise advance moves on, wraps under ALL_TRACKS, or gives -1 at the
                // end under OFF, which makes playCurrent stop.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            playCurrent();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
    //endregion

    //region State broadcasts and notification
    private void setState(PlaybackState newState) {
        // An unchanged state sends no broadcast and leaves the notification as it is.
        if (newState == state) {
            return;
        }
        state = newState;
        send(event("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
        // Playing puts the service in the foreground with a fresh notification showing the current
        // title; Paused leaves the foreground but keeps the notification; Stopped removes it;
        // Preparing changes nothing.
        if (newState == PlaybackState.Playing) {
            startForeground(notificationId, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    private Notification buildNotification() {
        // Creating a channel that already exists does nothing, so this runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Intent open;
        try {
            // The playlist owner is used as an activity class name; a null playlist or owner, or
            // an unknown class, throws, and the app's launch intent is used instead.
            open = new Intent(this, Class.forName(playlist.owner));
        } catch (Exception e) {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(getNowPlayingText())
                .setOngoing(true);
        // The launch intent can be null, and then the notification has no tap action.
        if (open != null) {
            open.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT updates the extras of an existing PendingIntent with the same
            // request code.
            builder.setContentIntent(PendingIntent.getActivity(this, notificationId, open,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private Intent event(String name) {
        // Receivers' intent filters must list CATEGORY_DEFAULT to match these broadcasts.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    //endregion
}
