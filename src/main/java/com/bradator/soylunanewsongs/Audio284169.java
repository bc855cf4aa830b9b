/*
 * Shows a list of audio tracks with a control bar and drives playback through a bound player
 * service, while a cache service and a playlist manager service handle downloads and the stored
 * playlist. onCreate either builds the playlist from array resources or asks the manager to load
 * or expand it; the manager replies by local broadcast, and PlaylistManagerReceiver adopts the
 * delivered playlist and hands it to the player. onStart binds the player and registers the
 * receivers; onStop saves the playlist, unbinds and unregisters, so UI updates from the service
 * only arrive while the activity is visible. Row taps, control buttons and context-menu items
 * become intents or direct calls to the services, and the shuffle and repeat choices are kept in
 * shared preferences.
 */
package com.bradator.soylunanewsongs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity holding the track list and the control bar. It is its own row-click, row-context-menu
 * and button-click listener, so all user input reaches onTrackClicked, onTrackContextMenu,
 * onContextItemSelected and onClick.
 */
public class Audio284169 extends AndromoActivity implements
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener, View.OnClickListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" theme.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    private static boolean firstRun = true;
    /**
     * Builds the analytics event name by lowercasing the type label and appending "_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheStatusListener cacheStatusListener;
    private CacheSyncTask cacheSyncTask;
    /**
     * Tint for the play and pause buttons, title and times; starts as 0xDFFFFFFF and is reset by
     * applyToolbarColors.
     */
    private int controlColor;
    /**
     * Tint for the shuffle and repeat icons when their mode is off; derived from controlColor in
     * applyToolbarColors.
     */
    private int indicatorColor;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    private boolean serviceBound;
    /**
     * Set when a bind is requested and cleared only in onStop, so onStart does not bind a second
     * time before onServiceConnected arrives.
     */
    private boolean serviceBinding;
    private AudioService audioService;
    private PlaybackMode playerType;
    private String statusText;
    /**
     * Track index from the launching intent, -1 for none; the service connection or refreshList
     * consumes it once and resets it.
     */
    private int autoPlayTrack;
    private Playlist playlist;
    /**
     * Request to play track 0 once the service is available; cleared after use.
     */
    private boolean startPending;
    private ServiceConnection playerConnection;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean ringtoneMenuEnabled;
    private boolean shareMenuEnabled;
    int defaultTextResId;
    private Toast toast;
    private boolean retaining;
    private BlinkTimer blinkTimer;
    private boolean blinkVisible;
    private boolean shareOptionEnabled;
    /**
     * Parked ringtone request (1 ringtone, 2 notification, 3 alarm) and its row while a permission
     * dialog or the settings screen is open; -1 means nothing is parked.
     */
    private int pendingPermissionRequest;
    private int pendingTrackIndex;
    /**
     * True when the track arrays must be expanded by the manager service instead of being built
     * directly; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu item is kept in the options menu; saved across recreation.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * A spinner was requested before refreshItem existed; onCreateOptionsMenu starts it once the
     * item is found.
     */
    private boolean progressWhenReady;
    private TextView trackTitleView;
    /**
     * Created with the looper of the thread that constructs the activity, so runnables posted from
     * fetch callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Contents of track-info dialog 2: filled before the dialog is shown and saved in the instance
     * state so the dialog can reappear after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    MetadataTask metadataTask;
    /**
     * Track whose info is being fetched; if it is present in the saved state, the fetch was
     * interrupted.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * URI of the last live stream whose info fetch came back empty, so asking again for the same
     * stream skips the network; volatile for visibility across threads.
     */
    volatile String lastBadHtml;

    // Orientation change
    private int lastRotation;

    private ServiceConnection cacheConnection;

    private PlaylistManagerReceiver managerReceiver;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions grant the setting at
     * install time, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private Runnable progressRunnable;

    /**
     * -1 is used throughout as the "none" marker for track indices, request codes, rotation and
     * the default text resource.
     */
    public Audio284169() {
        super();
        startPending = false;
        serviceBound = false;
        serviceBinding = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        toast = null;
        retaining = false;
        blinkVisible = false;
        shareOptionEnabled = true;
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
        needRefresh = false;
        showingTrackInfo = false;
        playerType = PlaybackMode.STREAM;
        autoPlayTrack = -1;
        lastRotation = -1;
        defaultTextResId = -1;
        controlColor = 0xDFFFFFFF;
        indicatorColor = 0xDFFFFFFF;

        cacheBound = false;
        // Connection to the cache service; on connect, the current file name is set and the cache
        // database is loaded.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is cast to ServiceBinder and its held service to AudioCacheService,
                // so binding only works with this in-process service type.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
                cacheBound = true;

                // Load the cache database file
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCache("Audio284169_cache.dat");
                isCacheSyncEnabled();
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                cacheStatusListener = null;
                isCacheSyncEnabled();
            }
        };

        // Connection to the player service; on connect it reconciles the activity's and the
        // service's playlists and may start a requested track.
        playerConnection = new ServiceConnection() {
            // Called when we've bound to the service
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).service.get();
                // serviceBound has to be true before playTrack runs below, because playTrack binds
                // again whenever serviceBound is false.
                serviceBound = true;

                // Update the UI if the service is already playing a current file.
                refreshPlayerUi();
                isVerboseLogging();

                // If the current playing item is paused, start blinking the time
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }

                // If the service lost its playlist, give it the activity's playlist; if it still has
                // the same playlist, the activity takes over the service's copy.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service already holds a playlist that matches ours, the
                        // activity switches to the service's object, so both share one current
                        // index and playback state, and the adapter is pointed at it too.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startTrackIndex = 0;
                            audioService.setAutoStart(isCacheSyncEnabled());
                            isCacheSyncEnabled();
                            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // A null or empty service playlist is handled the same way: the service
                        // receives the activity's list and starts from index 0.
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(isCacheSyncEnabled());
                    }
                    isCacheSyncEnabled();
                    // A track requested by the launching intent wins over a generic pending start.
                    // Each is reset after use so it fires once; for example, AutoPlayTrack 3 plays
                    // index 3 and leaves autoPlayTrack at -1.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startPending = false;
                    } else if (startPending) {
                        playTrack(0);
                        startPending = false;
                    }
                }

                // Setup the shuffle and repeat indicators
                updateModeIndicators();
            }

            // Called when we've unbound from the service
            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                // Called only when the connection to the service's process is lost, not on
                // unbindService; audioService keeps its last reference.
                serviceBound = false;
            }
        };

        // Blinks the current time while playback is paused
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // Each tick shows or hides the time according to blinkVisible and then flips
                    // it, so two ticks make one visible-and-hidden cycle.
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // For updating the seek bar
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentMilliseconds = audioService.getCurrentPosition();
                        // -1 means the service has no position yet; the bar still receives it,
                        // clamps it to its minimum, and the label falls back to 0:00.
                        if (currentMilliseconds != -1) {
                            seekBar.setProgress(currentMilliseconds);
                            setCurrentTime(formatTime(currentMilliseconds));
                        } else {
                            seekBar.setProgress(currentMilliseconds);
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            // The runnable reposts itself one second later only while the service
                            // is playing, so the loop ends by itself on pause or stop;
                            // refreshPlayerUi starts it again.
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                        return;
                    }
                    isVerboseLogging();
                }
            }
        };
    }

    private static boolean isVerboseLogging() {
        return false;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    private static boolean shouldRefreshMetadata() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Delegates to TimeFormat, which refreshPlayerUi also calls directly, so seek-bar drags and
     * service updates format times the same way.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormat.format(milliseconds);
    }

    /**
     * @param item The item whose information we want.
     * @return The "listening to" text: the name of the audio item, followed optionally by the artist, album, and
     * year enclosed in parentheses and by its URI.
     */
    private String nowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The details in parentheses are joined with ", " in the order artist, album,
                // year, and any that are null or empty are skipped. Example: title "T", artist
                // "A", no album, year "Y" gives "T (A, Y)"; only album "B" gives "T (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            name += album;
                            if (hasYear) {
                                name += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                name += year;
                            }
                        }
                    }
                    name += ")";
                }
                text += name;
                // For a shareable item the URI follows after a space. The text cannot be empty at
                // this point, because a non-empty title was appended just before.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title only the URI is used; with neither, the listening_to string is
                // formatted with an empty argument.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the one requestWriteSettings uses for the system write-settings
        // screen. resultCode is not consulted; canWriteSettings is checked again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Resumes the parked sound request; it still has to pass the storage-permission
                // check in setSoundWithPermission.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                // The setting was not granted, so the parked request is dropped.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Second step after the write-settings check. Request 1, 2 or 3 selects ringtone, notification
     * or alarm, and the same number is used as the runtime permission request code so
     * onRequestPermissionsResult can tell them apart. The request and position are parked in
     * fields first because the permission answer arrives later.
     */
    private void setSoundWithPermission(final int request, final int pos) {
        pendingPermissionRequest = request;
        pendingTrackIndex = pos;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the dialog is shown first and the
            // permission is requested only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the parked field instead of the parameter; both
                                        // hold the same value, set at the top of this method.
                                        ActivityCompat.requestPermissions(Audio284169.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, abandons the parked
                                        // request.
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Permission already held: act at once with the matching RingtoneManager type. Any
            // other request value does nothing except the reset below.
            switch (request) {
                case 1:
                    setRingtoneFromMenu(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromMenu(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromMenu(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the allowed age of that file. The answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.bradator.soylunanewsongs.Audio284169.PlaylistManager.action.LOAD", null, this,
                Audio284169_PlaylistManager.class);
        intent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.FILENAME", "Audio284169_playlist.json");
        intent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One click listener serves both buttons and receives BUTTON_POSITIVE or BUTTON_NEGATIVE as
     * which; the cancel listener covers dismissal by back press or by a touch outside the dialog.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener handler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, handler);
        builder.setNegativeButton(android.R.string.cancel, handler);
        builder.setOnCancelListener(cancelHandler);
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onTrackClicked(int position) {
        // Ignore invalid positions
        if (position < 0) {
            return;
        }
        // Starts the tapped track through playTrack, which also hands the playlist to the service.
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. The group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back through getGroupId and getItemId. Invalid
     * positions get no items at all.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row resolves to an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone option is hidden on devices that report no phone radio.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio284169_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent is allowed only when the static ThemeChecker accepts the
        // "material" theme for this activity.
        return parentChecker.isThemeSupported(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the control bar and the mode indicators by view id. Play, pause and stop need a
     * service reference and are sent as service intents built from the action strings the service
     * reports.
     */
    @Override
    public void onClick(View button) {
        if (button == null) {
            return;
        }
        int viewId = button.getId();
        Intent intent;
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Before playing, the service receives the activity's playlist and the intent
                // carries the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                intent = new Intent(
                        audioService.getPlayAction(), null, Audio284169.this, audioService.getClass());
                intent.putExtra("com.bradator.soylunanewsongs.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.bradator.soylunanewsongs.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getPauseAction(), null, Audio284169.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getStopAction(), null, Audio284169.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // With no service, or while the service plays another playlist, prev and next only
            // move the selection in the local playlist and redraw the list; nothing starts
            // playing.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                // Otherwise the service steps to the other track itself.
                intent = new Intent(
                        audioService.getPrevAction(), null, Audio284169.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.next) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                intent = new Intent(
                        audioService.getNextAction(), null, Audio284169.this, audioService.getClass());
                startService(intent);
            }
        } else {
            Playlist.ShuffleMode shuffleMode;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; the current mode is read from
            // preferences, not from the playlist.
            if (viewId == R.id.indicator_shuffle) {
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the playlist position and the group id the action, as set in
     * onTrackContextMenu. Groups 1–3 set sounds, 4 shares, 6 shows info, and 11–19 drive downloads
     * and playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // WRITE_SETTINGS must be granted before the storage-permission step. If it
                        // is missing, the request is parked and the system settings screen is
                        // offered; groups 2 and 3 follow the same path.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                        return true;
                    }
                    break;
                // Shares the long-pressed track in the same format as nowPlayingText, through an
                // ACTION_SEND plain-text intent.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        String text;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.get(position);
                            if (selectedItem != null) {
                                text = nowPlayingText(selectedItem);
                                // If the formatted text comes back empty, the default app text
                                // resource is put into the listening_to template instead.
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppResources.getStringById(this,
                                            defaultTextResId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                        android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3. onPrepareDialog for id 3 then
                // starts the metadata fetch for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.get(position);
                        if (selectedItem != null) {
                            selectedItem.source.isLive();
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play for remote tracks that are not live: a PendingIntent that
                // plays this position is handed to the cache service, to fire when the download is
                // done.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.get(position);
                        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.source.isLive()) {
                            // Each PendingIntent gets a fresh request code, so a new one does not
                            // replace an earlier pending one with a matching intent.
                            int requestCode = NotificationIdGenerator.next();
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.bradator.soylunanewsongs.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.bradator.soylunanewsongs.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.bradator.soylunanewsongs.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.bradator.soylunanewsongs.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.bradator.soylunanewsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio284169_PlaylistManager.getPrefsPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.bradator.soylunanewsongs.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that loads the saved
                            // playlist file, built with its own request code.
                            Intent loadIntent = Audio284169_PlaylistManager.createLoadIntent(this,
                                    "Audio284169_playlist.json");
                            playIntent.putExtra("com.bradator.soylunanewsongs.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
                            PendingIntent proxyIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (proxyIntent != null) {
                                // Calls the bound cache service directly. When it is not bound,
                                // the same download is requested by starting the service with the
                                // URI, the autoplay flag and the play intent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri,
                                            false,
                                            true,
                                            proxyIntent);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.bradator.soylunanewsongs.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.bradator.soylunanewsongs.extra.FROM_URI", selectedItem.uri);
                                    serviceIntent.putExtra("com.bradator.soylunanewsongs.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.bradator.soylunanewsongs.extra.AUTOPLAY_INTENT",
                                            proxyIntent);
                                    startService(serviceIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                            // Reports the item as handled even when no PendingIntent could be
                            // created, after the toast.
                            return true;
                        }
                    }
                    break;
                // Download only, with no autoplay; the same rule applies: remote and not live.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.get(position);
                        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.bradator.soylunanewsongs.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bradator.soylunanewsongs.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.bradator.soylunanewsongs.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling needs a cache service reference; unlike download and delete, there is
                // no intent fallback.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.get(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                        return true;
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause, stop and restart act only when the service plays a matching playlist and
                // the long-pressed row is its current track.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingThisTrack = playlist.matches(audioService
                                .getPlaylist()) && playlist.isCurrent(position);
                        if (isPlayingThisTrack) {
                            audioService.startTrackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getPauseAction(), null, Audio284169.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisTrack = playlist.matches(audioService
                                .getPlaylist()) && playlist.isCurrent(position);
                        if (isPlayingThisTrack) {
                            audioService.startTrackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(), null, Audio284169.this, audioService.getClass());
                            startService(intent);
                        }
                        return true;
                    }
                    break;
                // Restart seeks the current track to 0 and resets the cached download progress for
                // its URI. For any other row only the download progress is reset. The list redraws
                // when anything changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingThisTrack = playlist.matches(audioService
                                .getPlaylist()) && playlist.isCurrent(position);
                        boolean changed = false;
                        if (isPlayingThisTrack) {
                            audioService.startTrackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setDownloadProgress(playlist.uriAt(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.uriAt(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        return true;
                    }
                    break;
                // Deletes the cached file either directly or through a DELETE intent to the cache
                // service.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.get(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.bradator.soylunanewsongs.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.bradator.soylunanewsongs.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Groups whose conditions failed break out of the switch and still report the item as
            // handled here.
            return true;
        }

        // Position -1 is left to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Wires up the control views, restores the dialog and refresh state, then either builds the
     * playlist from resources or asks the manager service for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio284169_activity_title);

        // The controls layout is inflated into the stub; if inflation yields no view, the stub is
        // hidden.
        ViewStub vsControls = findViewById(R.id.music_controls);
        if (vsControls != null) {
            vsControls.setLayoutResource(R.layout.music_controls);
            vsControls.setInflatedId(View.NO_ID);
            if (vsControls.inflate() == null) {
                vsControls.setVisibility(View.GONE);
            }
        }
        // Every control is optional in the layout; listeners are attached only to views that
        // exist.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recycler = findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so RecyclerView can skip
        // re-measuring itself on adapter changes.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Looked up once; -1 is the unset marker from the constructor.
        if (defaultTextResId == -1) {
            defaultTextResId = AppResources.getDefaultTextResId(this);
        }

        boolean restoringTrackInfo;
        // Restores the state written by onSaveInstanceState; the keys here must match the ones
        // written there.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a metadata fetch was running, so restoringTrackInfo is
            // set, and the load below then passes 0 instead of one day.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved status text back into the title view before the service
                // reconnects.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPending = false;

        // While the manager is already loading or expanding, its result broadcast will deliver the
        // playlist, so no new request is started here.
        if (!Audio284169_PlaylistManager.isLoadingOrExpanding(this)) {
            // needsExpansion inspects the track type and file arrays. An expandable list is not
            // built here; the manager service loads or expands it.
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio284169_track_types,
                    R.array.Audio284169_track_files);
            if (playlistExpandable) {
                // Expandable lists keep the refresh item. The load age is normally 24*60*60*1000 =
                // 86,400,000 ms, one day; while the info dialog is showing or being restored, 0 is
                // passed instead.
                needRefresh = true;
                // If it's been less than a day since the last expansion, just load the existing playlist.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A list that needs no expansion is built at once from the four arrays, with the
                // saved shuffle and repeat modes and this class as owner, and then shown.
                Playlist.PlaylistBuilder builder = new Playlist
                        .PlaylistBuilder(this);
                builder.key = "Audio284169/playlist_770923_679314_284169";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio284169_track_files, R.array.Audio284169_track_titles,
                        R.array.Audio284169_track_descriptions, R.array.Audio284169_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these; after recreation they were restored from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .needsExpansion(this, R.array.Audio284169_track_types, R.array.Audio284169_track_files);
                needRefresh = playlistExpandable;
            }

            // Shows the refresh spinner, or marks it for onCreateOptionsMenu if the menu does not
            // exist yet.
            if (Audio284169_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take its colors from the toolbar theme;
        // onToolbarSwatchReady may apply a palette color later.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info sheet and id 3 the indeterminate progress shown
     * while metadata loads. Their contents are filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the running fetch and removes
                        // dialog 3, so the next showDialog(3) creates a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar when enabled; the refresh item appears only when
     * needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        boolean shareEnabled = shareOptionEnabled;
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so the spinner can be expanded or collapsed later; a spin requested
        // before the menu existed (progressWhenReady) starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch with interruption and drops the pending item and the service
     * reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track only when the service plays this playlist and the
                // index is valid; otherwise a toast says there is no current track.
                if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.currentIndex())) {
                    layoutManager.scrollToPosition(playlist.currentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position and playback state before starting a fresh expansion.
                savePreferences();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items need a playlist; without one they go to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Uses the service's now-playing text when a track is prepared, skipping the
                // no-track placeholder, and appends the URI of a shareable item; otherwise it
                // formats the playlist's current entry.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    text = nowPlayingText(playlist.current());
                }
                // Empty text falls back to the default app text inside the listening_to template.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppResources.getStringById(this, defaultTextResId)) : text;
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // handled stays false, so after the mode changes the item is also passed to
                // super.onOptionsItemSelected.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retaining = false;
    }

    /**
     * For id 2 it copies the trackInfo fields into the dialog views; for id 3 it starts the fetch
     * for pendingItem, which ends by opening dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The title falls back to a "no title" string; every other field hides its heading,
            // divider and text when empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the dialog has been laid out
                        // and its content has a height to scroll through.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem trackItem = this.pendingItem;
            if (trackItem != null) {
                // Live streams get their server info over HTTP, unless this URI is the one whose
                // last fetch came back empty; such a stream is shown at once with empty info.
                if (trackItem.source.isLive()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        this.pendingItem = trackItem;
                        ShoutcastFetcher.Listener shoutcastListener = new ShoutcastFetcher.Listener() {
                            @Override
                            public void onInfo(ShoutcastInfo info) {
                                // A missing or empty answer records the URI in lastBadHtml, so
                                // reopening the dialog for it skips the network.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBadHtml = trackItem.uri;
                                }
                                showTrackInfo(trackItem, info);
                            }
                        };
                        HttpMetadataTask shoutcastTask = new HttpMetadataTask(shoutcastListener);
                        // metadataTask is set so the progress dialog's cancel listener and
                        // onDestroy can stop it.
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = trackItem;
                // Receives the tags read from a file. The UI changes are posted to handler, so
                // they run on the thread that created the activity, whichever thread delivers the
                // tags.
                TrackTagsListener metadataListener = new TrackTagsListener() {
                    @Override
                    public void onTagsRead(final TrackTags tags) {
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // A missing or empty tag title falls back to the playlist
                                    // title; the server-info field is cleared because files have
                                    // none.
                                    trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : trackItem.title;
                                    trackInfoArtist = tags.artist;
                                    trackInfoAlbum = tags.album;
                                    trackInfoYear = tags.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled asset: the path is the playlist folder plus the file name, for example
                // folder "f" and uri "a.mp3" give "f/a.mp3"; with a null or empty folder it is
                // just the uri.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    metadataTask = assetTask;
                    try {
                        String fileName = trackItem.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(trackItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other tracks that are not live have their tags read from their URI.
                UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item, an error runnable is posted instead of opening dialog 2.
            if (handler != null) {
                handler.post(new Audio284169TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1–3 are the ones setSoundWithPermission uses, and the parked pendingTrackIndex says
     * which track to use. The parked state is cleared afterwards, whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background an expandable list is brought up to date: EXPANDED status
     * starts a new expansion, SAVED a load that accepts a file up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio284169_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playback mode is read again on every start, so changed preferences take effect.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Connect to the service if it has been started or create a new service in listening state.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart or a playTrack before
            // onServiceConnected does not bind twice; onStop unbinds in either state.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.bradator.soylunanewsongs.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.bradator.soylunanewsongs.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the PLAYER_TYPE extra
            // travels on the bind intent.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; onStop unregisters it and sets
        // it to null, so these checks prevent a second registration.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradator.soylunanewsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.bradator.soylunanewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradator.soylunanewsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradator.soylunanewsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradator.soylunanewsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradator.soylunanewsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradator.soylunanewsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (managerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bradator.soylunanewsongs.Audio284169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradator.soylunanewsongs.Audio284169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradator.soylunanewsongs.Audio284169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradator.soylunanewsongs.Audio284169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradator.soylunanewsongs.Audio284169.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new PlaylistManagerReceiver();
            if (managerReceiver != null) {
                broadcastManager.registerReceiver(managerReceiver, filter);
            }
        }

        // Update the display in case there have been changes
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist and stop any caching
        if (playlistExpandable && !Audio284169_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player service since we don't need it when the activity is not displayed.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Don't need to update the playback display when we aren't displayed.
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        // Set to null so next onStart() will update the UI
        trackTitleView = null;

        // progressRunnable stops updating while seekBar is null, and refreshPlayerUi finds the bar
        // again on the next start.
        seekBar = null;
        // Collapses the spinner and clears progressWhenReady.
        stopRefreshAnimation();
    }

    /**
     * A real swatch color (not -1) paints the controls panel; the overlay color then tints the
     * buttons and text through applyToolbarColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int overlayColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicPanel = findViewById(R.id.music_controls);
            if (musicPanel != null) {
                musicPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(overlayColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Without server info, the title is the playlist title and the server-info block is empty;
     * with info, the stream's current title is added below a blank line. Artist, album, year and
     * description always come from the playlist item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        if ((info == null) || (info == ShoutcastInfo.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // Example: title "Radio" and stream title "Song" give "Radio", an empty line, then
            // "Song", using the platform line separator.
            String br = System.getProperty("line.separator");
            if (info.getTitle().length() > 0) {
                trackInfoTitle = item.title + br + br + info.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline, current and unique listeners, peak listeners, maximum
            // listeners, and bitrate.
            trackInfoShoutcast =
                    getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + br +
                    getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + br +
                    getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + br +
                    getString(R.string.metadata_max_listeners,
                    info.maxListeners) + br +
                    getString(R.string.metadata_bitrate,
                    info.bitrate);
        }
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog switch to handler, so dialog
     * 3 is removed and dialog 2 shown on the activity's thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from the last one whose info fetch failed; while
     * lastBadHtml is null, every non-null URI counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when a cache service reference exists, the path is non-empty, and the file the
     * service maps it to exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Hands newPlaylist to the service. When the service holds a matching but different playlist
     * object, the service's current track is carried over first; in every case where the service
     * had a playlist, its playback state is copied.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.resetCounter();
                // If the service plays another copy of this playlist, keep the current track selected
                if (!currentPlaylist.isSameAs(playlist)) {
                    // If the service still holds this activity's own playlist object, only the
                    // state is copied. A service playlist that does not match newPlaylist is left
                    // alone: the method returns without handing anything over.
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.currentIndex();
                    // The service's own index is trusted only if it still points at the item
                    // actually playing; otherwise the playing item is found in newPlaylist by
                    // equality, then by URI. Example: the service reports index 4 but plays item
                    // X; if X sits at 2 in newPlaylist, 2 becomes current.
                    if (currentIndex == -1
                            || !AudioItem.isSame(currentPlaylist.get(currentIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            currentIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own selection in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bradator.soylunanewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bradator.soylunanewsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE reports no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Readable name of the three RingtoneManager types, used in error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameRes);
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid item, not a live
     * stream, and phone capability when setting a ringtone; each failure shows its own toast. On
     * success SetRingtoneService receives the item, the folder and the type.
     */
    private void setRingtoneFromMenu(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ?
                        playlist.get(position) : null;
                if (selectedItem != null) {
                    if (!selectedItem.source.isLive()) {
                        // Notification and alarm sounds are allowed without telephony.
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bradator.soylunanewsongs.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            intent.putExtra("com.bradator.soylunanewsongs.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.bradator.soylunanewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parks the request and track, then explains why the system write-settings page is needed. OK
     * opens that page for this package with request code 50, which onActivityResult picks up.
     */
    private void requestWriteSettings(int request, final int pos) {
        pendingPermissionRequest = request;
        pendingTrackIndex = pos;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bradator.soylunanewsongs"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Views are looked up lazily and cached; a missing view is skipped silently.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even without a view, so the text still reaches onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks position as current in the local playlist. Then, if the adapter has that row and a
     * service reference exists, gives the service the playlist and a play intent for that index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        // With no service reference, only the selection changes and nothing plays.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bradator.soylunanewsongs.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing trackTitleView makes refreshPlayerUi read the now-playing text again, since
            // it replaces the title only when that view is null or the text is empty or the
            // placeholder.
            trackTitleView = null;
            // If not yet bound, binds with the same play intent and lets onServiceConnected
            // refresh the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Gives the manager a playlist without tracks that carries the key, the modes and the owner,
     * plus the resource ids of the four arrays, and asks it to expand the list and then save it to
     * the JSON file. Completion comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bradator.soylunanewsongs.Audio284169.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio284169_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio284169/playlist_770923_679314_284169";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        // The playlist reaches the manager through a static setter, not through the intent.
        Audio284169_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio284169_track_files);
        intent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio284169_track_titles);
        intent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio284169_track_descriptions);
        intent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio284169_track_types);
        intent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.FILENAME", "Audio284169_playlist.json");
        intent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Publishes the current playlist through the same static slot and asks the manager to write it
     * to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bradator.soylunanewsongs.Audio284169.PlaylistManager.action.SAVE", null, this,
                Audio284169_PlaylistManager.class);
        intent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.FILENAME", "Audio284169_playlist.json");
        Audio284169_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the refresh item exists, its action view is expanded as a spinner; otherwise
     * progressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean newProgressWhenReady = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            newProgressWhenReady = true;
        }
        progressWhenReady = newProgressWhenReady;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, restores the
     * saved scroll row, then starts any requested track.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            AudioListAdapter adapter =
                    new AudioListAdapter(this, this,
                            this, playlist, R.layout.audio_list_row_audio284169);
            recycler.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is the first fully visible row saved by savePreferences, or 0 if nothing was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int restoreIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoreIndex);
            }
        }

        // Start the requested track if the service is stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist =
                        playlist.matches(audioService.getPlaylist());
                // Reads as stopped, or paused on a different playlist, since && binds tighter than
                // ||; a track already playing, or paused on this playlist, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Consumed either way, so the request is not retried.
                autoPlayTrack = -1;
            } else {
                // With no pending start there is nothing to do.
                if (!startPending) {
                    return;
                }
                boolean playingThisPlaylist =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
            }
            startPending = false;
        }
    }

    /**
     * Named preference file that holds REPEAT_MODE and PLAYLIST_MODE; the list position lives
     * separately in this activity's getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bradator.soylunanewsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, defaulting to OFF; valueOf throws IllegalArgumentException if the
     * stored text is not a RepeatMode name. The playlist, service-default and OFF fallbacks apply
     * only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatModeDefault();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, but for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleModeDefault();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row (0 if there is none) and, when there is a playlist, its
     * playback-state name and current index. commit writes synchronously.
     */
    private void savePreferences() {

        if (layoutManager != null) {
            int playlistIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (playlistIndex == RecyclerView.NO_POSITION) {
                playlistIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", playlistIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and the service's playlist matches
     * this activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Zeroes the bar and the time label, looking the bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks up the seek bar on every call. It then either mirrors the service (duration as max,
     * position, times, title, play or pause) or resets everything to the idle no-track state when
     * the service is absent or plays another playlist.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached view, no text, or the
                    // no-track placeholder, so an error text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentMilliseconds = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentMilliseconds != -1) {
                        seekBar.setProgress(currentMilliseconds);
                        currentTime = TimeFormat.format(currentMilliseconds);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // Not prepared yet: the bar stays at 0 and keeps its previous max.
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only on this playlist; setProgress calls from the
                // progress loop do not lead to seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: bar disabled and zeroed, play button shown, times at 0:00, placeholder
            // title, blinking stopped, and rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops only when the time view exists, and leaves the view visible, so stopping during the
     * hidden phase does not leave the time blank.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * -1 takes the text color of the toolbar theme; any other value is used as given. With -1 and
     * no toolbar theme, controlColor keeps its previous value (0xDFFFFFFF at first).
     * indicatorColor, for inactive modes, is the theme's secondary text color derived from
     * controlColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        indicatorColor = controlColor;
        int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), controlColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(controlColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(controlColor);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Handles the player service's local broadcasts; all of them are ignored unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.bradator.soylunanewsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bradator.soylunanewsongs.extra.STATE");
                intent.getIntExtra("com.bradator.soylunanewsongs.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState
                        .valueOf(state);
                switch (playerState) {
                    // Preparing: show the new title, show pause, stop blinking and zero the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped: zero the progress, show play, and blank the title unless it already
                    // holds the placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: a full refresh, which also restarts the progress loop.
                    case Playing:
                        // Refresh in case the track's metadata has changed
                        shouldRefreshMetadata();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused: show play and blink the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change.
                RecyclerView.Adapter adapter =
                        recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bradator.soylunanewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go straight to the bar and the label; without a bar they are
                // dropped.
                if (seekBar != null) {
                    int currentMilliseconds =
                            intent.getIntExtra("com.bradator.soylunanewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentMilliseconds);
                    setCurrentTime(formatTime(currentMilliseconds));
                } else {
                    isVerboseLogging();
                }
            } else if ("com.bradator.soylunanewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("com.bradator.soylunanewsongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder; text that arrives while the service is
                // stopped is blanked, unless the placeholder is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Don't display the text that comes when stopping playback
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.bradator.soylunanewsongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bradator.soylunanewsongs.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs no handling; ERROR puts its message in the title area.
                String error = intent.getStringExtra("com.bradator.soylunanewsongs.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Pause is shown only while playing this playlist; play and pause are always shown in opposite
     * states.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean newIsPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(newIsPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(newIsPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles the manager service's load, save, expand and error broadcasts and installs any
     * playlist they deliver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bradator.soylunanewsongs.Audio284169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist if it has none or plays this one
                boolean updateService = true;
                // Decided against the old playlist, before it is replaced: the service gets the
                // new one only when it has no playlist or plays a matching one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managedPlaylist = Audio284169_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, then the list and indicators redraw, the
                    // playlist is saved, and the player UI refreshes.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    shouldRefreshMetadata();
                    refreshPlayerUi();
                    isVerboseLogging();

                    // If the current playing item is paused, start blinking the time
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    isCacheSyncEnabled();
                }
            } else if ("com.bradator.soylunanewsongs.Audio284169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.bradator.soylunanewsongs.Audio284169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service gets the new playlist if it has none or plays this one
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managedPlaylist = Audio284169_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    isCacheSyncEnabled();
                }
                // The spinner stops whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if (!"com.bradator.soylunanewsongs.Audio284169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bradator.soylunanewsongs.Audio284169.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown STATUS name; only ERROR_EXPANDING stops the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sequential shows the shuffle icon in indicatorColor; shuffle uses controlColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int indicatorColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = this.indicatorColor;
                    break;
                case SHUFFLE:
                    indicatorColor = controlColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local and service playlists, updates the icon, stores the mode under
     * PLAYLIST_MODE, and shows a toast if a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is reshuffled only when its order differs from the local list, or
            // when there is no local list, so a matching order is kept.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.matchesOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is
     * tinted with indicatorColor, the others with controlColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int indicatorColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = this.indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = controlColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this,
                            R.attr.colorPrimary));
                    indicatorColor = controlColor;
                    break;
                default:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = this.indicatorColor;
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, then updates the icon and stores
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the previous one instead of being
     * queued behind it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with what the
     * player is doing. Its activity field must be set before execute; it returns a Boolean saying
     * whether anything changed, and onPostExecute redraws the list when it did.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio284169 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist tracks = activity.playlist;
            boolean changed = false;
            if (tracks != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every iteration, so cancel(true) from onStop ends
                    // the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.get(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // Marked as downloaded, but storage is unavailable or the file
                                    // is missing: clear the flag.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued tracks that are remote and not
                                // live are downloaded.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.source.isLive()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // current track of this playlist is stale and becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, otherwise unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only file availability is reconciled, using the
                    // same rules as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.get(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // No redraw after cancellation, when nothing changed, or when the list view is gone.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
