/*
 * IntentService that loads, expands and saves a shared Playlist on its worker thread and reports
 * each outcome through local broadcasts. LOAD reads a stored playlist through
 * Playlist.PlaylistStore. EXPAND rebuilds the loaded playlist from four string-array resources
 * with Playlist.PlaylistBuilder and may then save it, and SAVE writes the loaded playlist to a
 * file. A successful LOAD or EXPAND replaces a static playlist that other code reads through
 * getLoadedPlaylist. Each status passed to setStatus is also written to private SharedPreferences,
 * so static helpers can query progress from any context, while CANCEL is handled in onStartCommand
 * so it can reach a job already running.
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

public class Audio284186_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance. It is set by a successful load or expand and
     * by setLoadedPlaylist, and it is the source for EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, mark this store cancelled
     * while the worker thread is using it.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Builder of the current or last EXPAND; volatile for the same cross-thread cancel.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by CANCEL and never reset in this class, so later LOAD and EXPAND jobs handled by the
     * same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast goes through it, so they stay inside the app's
     * process.
     */
    private LocalBroadcastManager manager;
    /**
     * In-memory copy of the last status; broadcasts read its name, while static callers read the
     * stored preference instead.
     */
    private volatile PlaylistStatus status;

    public Audio284186_PlaylistManager()
    {
        // The name labels the IntentService worker thread.
        super("Audio284186_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent for the given file with a maximum age of 0, which turns off the age
     * check in loadPlaylist; without that extra the handler would default to one day.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.bradator.soylunanewsongs.Audio284186.PlaylistManager.action.LOAD", null, context, Audio284186_PlaylistManager.class);
        intent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the file through a fresh store that onStartCommand may cancel meanwhile. Returns the
     * playlist only when the read was neither cancelled nor failed and passed the age check;
     * otherwise it returns null. A cancelled read leaves the status unchanged, and failures set
     * ERROR_LOADING or NOT_FOUND.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (loader != null)
        {
            PlaylistStatus failure;
            try
            {
                // Taken before the read, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Example: with the one-day default of 86400000 ms, a playlist stored 90000000
                    // ms before now is marked STALE and null is returned.
                    long age = now - loader.timestamp;
                    // a positive maximum age rejects playlists saved too long ago or in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it in
                    // loadedPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // Reached when the store was cancelled or failed; playlist is still null, and only
                // a failure changes the status.
                if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND, apart from other read errors.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the status last written by setStatus from the shared preferences file, so it works
     * from any context and not just the service. Returns UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.bradator.soylunanewsongs.Audio284186.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else
        {
            return status;
        }
    }

    /**
     * Matches the start of the action and broadcast strings; the extra keys use a prefix without
     * Audio284186.
     */
    public static String getPrefix()
    {
        return "com.bradator.soylunanewsongs.Audio284186.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE will use.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new store and broadcasts PLAYLIST_SAVED with the file name. A
     * null playlist, a null or empty file name, or an IOException instead ends in ERROR_SAVING and
     * an ERROR broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load store, but while the status is SAVING onDestroy leaves this store
            // running instead of cancelling it.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.bradator.soylunanewsongs.Audio284186.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.FILENAME", fileName);
                manager.sendBroadcast(intent);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Uses commit, which writes synchronously, so a getStatus call made right after sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.bradator.soylunanewsongs.Audio284186.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so setStatus must run first; the file name and playlist id
     * extras are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.bradator.soylunanewsongs.Audio284186.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        manager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These three checks read the stored status, so they answer for the last state written by any
     * instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled, since every broadcast uses it.
        manager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A store still pending or running is cancelled unless a save is in progress; a pending or
        // running builder is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the IntentService worker thread, one intent at a time, and dispatches on the
        // action; a null intent is ignored.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.bradator.soylunanewsongs.Audio284186.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age defaults to 86400000 ms, one day;
                // createLoadIntent sends 0, which disables the check.
                long maxAge = intent.getLongExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty file name skips loading and ends in ERROR_LOADING with an
                // ERROR broadcast.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checks the flag, the store and the builder, since onStartCommand may have
                    // marked any of them during the load; a cancelled load ends as
                    // CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent loaded = new Intent();
                                loaded.setAction("com.bradator.soylunanewsongs.Audio284186.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast goes out, so receivers calling
                                // getLoadedPlaylist get the new playlist.
                                loadedPlaylist = playlist;
                                loaded.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.FILENAME", filename);
                                loaded.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                manager.sendBroadcast(loaded);
                            }
                            return;
                        }
                        // A null result that was not cancelled covers STALE, NOT_FOUND and
                        // ERROR_LOADING, and the status name set by loadPlaylist tells receivers
                        // which one.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.bradator.soylunanewsongs.Audio284186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.FILENAME", filename);
                        manager.sendBroadcast(notLoaded);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if ("com.bradator.soylunanewsongs.Audio284186.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = loadedPlaylist;
                // EXPAND needs a playlist already loaded or set; without one it ends in
                // ERROR_EXPANDING with an ERROR broadcast carrying neither file name nor id.
                if (source != null)
                {
                    String sourceId = source.id;
                    boolean saveAfter = false;
                    int filesResId = intent.getIntExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a file name that
                    // is not empty. A null file name still passes this test and is then turned
                    // down by savePlaylist with ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    {
                        saveAfter = true;
                    }
                    Playlist playlist;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder keeps the source id and title and copies its
                            // description, category, image name and language, while the tracks
                            // come from the four resource arrays.
                            expander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = source.description;
                                expander.category = source.category;
                                expander.imageName = source.imageName;
                                expander.language = source.language;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                playlist = null;
                            }
                        } else
                        {
                            playlist = null;
                        }
                    } else
                    {
                        playlist = null;
                    }
                    // A cancel that arrived during building wins over any result and reports
                    // CANCELLED_EXPANDING with the source id.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                        return;
                    }
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told of the new playlist before it replaces
                        // loadedPlaylist and PLAYLIST_EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent expanded = new Intent();
                            expanded.setAction("com.bradator.soylunanewsongs.Audio284186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            expanded.putExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            manager.sendBroadcast(expanded);
                        }
                        if (saveAfter)
                        {
                            // Saving runs in the same worker call, so the status goes from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.bradator.soylunanewsongs.Audio284186.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever loadedPlaylist holds; with none set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.bradator.soylunanewsongs.PlaylistManager.extra.FILENAME"));
                return;
            }
            "com.bradator.soylunanewsongs.Audio284186.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
        // so CANCEL can mark the store and builder of a running job and call stopSelf. The CANCEL
        // intent is still queued, but onHandleIntent does nothing with it.
        if (intent != null
                && "com.bradator.soylunanewsongs.Audio284186.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
