/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once in onStartCommand on the main thread. Each request
 * records its progress through setStatus, which persists the status so readStatus and the
 * is-queries can answer from any component, and ends with a local broadcast carrying a file name,
 * playlist id or status. A successful load or expand replaces the static current playlist, which a
 * later expand or save reads, so an expand needs an earlier load that produced one. Cancelling
 * sets flags on the volatile loader and expander fields, which the worker checks once a load or
 * expansion returns.
 */
package com.bradator.soylunanewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist manager offers an interface through intents to the playlist loader and the
 * playlist expander. The current status is stored in the shared preferences so that
 * clients can read it, and results are sent as local broadcasts.
 */
public class Audio284169_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
     * thread read it to cancel; loadPlaylist and savePlaylist each replace it with a new store.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Set by each expand request and kept afterwards, so a later load request also checks whether
     * this expander was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request and never cleared, so later load and expand requests handled by this
     * instance report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Cache the current playlist
    private static Playlist currentPlaylist;

    // Intent actions handled by this service
    private static final String ACTION_LOAD =
            "com.bradator.soylunanewsongs.Audio284169.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.bradator.soylunanewsongs.Audio284169.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.bradator.soylunanewsongs.Audio284169.PlaylistManager.action.SAVE";
    /**
     * A cancel intent is acted on in onStartCommand; it still reaches onHandleIntent, which
     * ignores it.
     */
    private static final String ACTION_CANCEL =
            "com.bradator.soylunanewsongs.Audio284169.PlaylistManager.action.CANCEL";

    // Intent common extras for passing settings to the worker service in the worker thread
    private static final String EXTRA_FILENAME =
            "com.bradator.soylunanewsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.bradator.soylunanewsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.bradator.soylunanewsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.bradator.soylunanewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.bradator.soylunanewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.bradator.soylunanewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.bradator.soylunanewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int arithmetic before widening; used when
     * a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // One day

    // Local broadcast actions sent by this service
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "com.bradator.soylunanewsongs.Audio284169.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            "com.bradator.soylunanewsongs.Audio284169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "com.bradator.soylunanewsongs.Audio284169.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            "com.bradator.soylunanewsongs.Audio284169.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR =
            "com.bradator.soylunanewsongs.Audio284169.PlaylistManager.broadcast.ERROR";

    // Key/value extras in broadcast intents
    private static final String EXTRA_STATUS =
            "com.bradator.soylunanewsongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.bradator.soylunanewsongs.PlaylistManager.extra.PLAYLIST_ID";

    // Statics
    private static final String PREFS_PREFIX = "com.bradator.soylunanewsongs.Audio284169.PlaylistManager";
    /**
     * The status is stored under this key as the enum constant's name, in the preferences file
     * named by PREFS_PREFIX.
     */
    private static final String PREFS_STATUS = "STATUS"; // Key of the status in the preferences


    public Audio284169_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super("Audio284169_PlaylistManager");
    }

    /**
     * Static helpers
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return the default preference storage prefix
     */
    public static String getPrefsPrefix() {
        // The trailing dot makes this differ from the preferences file name PREFS_PREFIX that
        // setStatus and readStatus use.
        return PREFS_PREFIX + '.';
    }

    // Set the shared current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Creates an intent to load playlist
     */
    static Intent createLoadIntent(Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio284169_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero disables the check because loadPlaylist only tests a positive max age; an intent
        // without this extra gets the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No max-age check
        return intent;
    }

    // Loads the playlist in the calling thread; do not call in the UI thread
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured against the moment the load began.
                final long startTimeMillis = System.currentTimeMillis();
                loader.load(Audio284169_PlaylistManager.this, fileName);
                // A cancelled load returns null without changing the status; onHandleIntent then
                // records CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // A positive maxAgeMilliseconds triggers a max-age check
                if (maxAgeMilliseconds > 0) {
                    // Example: start 100,000,000 and stored timestamp 10,000,000 give age
                    // 90,000,000, above the 86,400,000 default, so STALE; a timestamp later than
                    // the start gives a negative age, also STALE.
                    final long age = startTimeMillis - loader.timestamp;
                    if (age < 0 || age > maxAgeMilliseconds) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = loader.toPlaylist(Audio284169_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                // Only reached for a load that passed the failure and age checks, and it runs
                // before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // Must precede the IOException catch because FileNotFoundException is its
                // subclass; a missing file is reported as NOT_FOUND rather than as a loading
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last setStatus call even after the
     * service has stopped; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that names no constant, so
            // renaming a constant breaks reading a status stored under the old name.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING and EXPANDING are the states set when those requests start.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, loader holds the store built by savePlaylist, so its state is left
        // untouched here.
        if (status != PlaylistStatus.SAVING) { // Avoid saving a partial playlist
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED; // Order the loading to quit
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel(); // Order the expanding to quit
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation so status readers see a load in progress at once.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty name fails at once; an empty name is still sent in the error
                // broadcast, a null one is left out.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                // Checked before the result, so a load that did finish is still reported as
                // CANCELLED_LOADING once any cancel flag is set, and the current playlist stays
                // unchanged.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers can
                        // fetch it with getCurrentPlaylist.
                        Audio284169_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when no playlist came back without a cancel; the status sent by name
                    // carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist = Audio284169_PlaylistManager.getCurrentPlaylist();
                // Expansion works on the playlist left by an earlier load or expand; without one
                // it fails with ERROR_EXPANDING and an error broadcast with no file name or id.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;

                // Zero when the extra is missing; Resources.getStringArray throws
                // NotFoundException for an id that does not exist, so each of these four extras
                // must name a string-array resource.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a name other than empty; a null name with the flag set
                // still yields true, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Check cancellation before expanding
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The builder takes the current playlist's id and title, so the id in
                        // later error broadcasts matches the playlist being expanded.
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                currentPlaylist.title);
                        if (expander != null) {
                            final String[] resourceNames = res.getStringArray(filesResId);
                            final String[] songNames = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copy the playlist information from the current playlist
                            expander.description = currentPlaylist.description;
                            expander.category = currentPlaylist.category;
                            expander.imageName = currentPlaylist.imageName;
                            expander.language = currentPlaylist.language;
                            playlist = expander.addTracks(resourceNames, songNames, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // If the expander was cancelled, the expanded playlist is not used
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the current playlist is replaced and the
                    // expanded broadcast is sent.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio284169_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the expanded broadcast, so the status moves on from EXPANDED to
                    // SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here marks the request before
                // the current playlist is read.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist the last load or expand left; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(Audio284169_PlaylistManager.getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    // Saves the playlist in the calling thread; do not call in the UI thread
    private void savePlaylist(Playlist playlist, String fileName) {
        // No playlist or a null or empty name gives ERROR_SAVING and an error broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing loader lets a cancel request and onDestroy reach the store being saved;
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistStore(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(Audio284169_PlaylistManager.this, fileName);
            // Set before the saved broadcast, so a receiver that calls readStatus sees SAVED.
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the status and saves it to the shared preferences for other clients to get it
     */
    private void setStatus(PlaylistStatus status) {
        // The field is written first because broadcastError reads it; the preferences copy serves
        // readStatus callers in other components.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // commit blocks until the value is stored, so a readStatus call after setStatus
                // returns sees the new value; setStatus is only called on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status and the optional file name and playlist id
     */
    private void broadcastError(String fileName, String playlistId) {
        // Callers set the status first, since it is sent here by name; a null file name or id is
        // left out of the intent.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent for the worker, so a cancel
        // reaches a load or expansion already in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio284169_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Flags the store currently held, which during a save is the store being
                    // written.
                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED; // Order the loading to quit
                }
                if (expander != null) {
                    expander.cancel(); // Order the expanding to quit
                }
                // Stopping the service leads to onDestroy, which again cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // super queues every intent, including a cancel, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
