package com.bradator.soylunanewsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.bradator.soylunanewsongs.AudioCacheMap.DeleteResultListener;
import com.bradator.soylunanewsongs.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
extends Service
implements CacheStatusListener
{

    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Counts downloads started by startDownload that have not yet ended. Every end path decrements
     * it, clamps it at zero, saves if needed and leaves the foreground once it reaches zero. A URI
     * that is already pending is not counted twice.
     */
    private int mActiveDownloads;
    /**
     * Holds the URIs this service started or saw start downloading. It is null whenever it is
     * empty: every removal resets it to null, so any code that reads it must check for null first.
     */
    private Set<String> mPendingDownloads;
    /**
     * Set in onCreate. Every broadcast helper and receiver registration depends on it.
     * LocalBroadcastManager delivers only inside this process and runs receivers on the main
     * thread, so the receivers and service methods do not run at the same time.
     */
    android.support.v4.content.LocalBroadcastManager mBroadcastManager;
    private FileDownloaderReceiver mDownloaderReceiver;
    private AudioCacheSaverReceiver mSaverReceiver;
    private AudioCacheLoaderReceiver mLoaderReceiver;
    private AudioCacheUpdaterReceiver mUpdaterReceiver;
    /**
     * Wall-clock millis compared by hasUnsavedChanges. Any item status change, merge or load moves
     * mLastChangeTime. mLastSaveTime moves only when the saver reports SAVED for the file being
     * saved, not when the save starts.
     */
    private long mLastChangeTime, mLastSaveTime; 
    /**
     * mCurrentFilename and mNextFilename start as "" so equals() comparisons against them need no
     * null check. mSavingFilename and mLoadingFilename become "" in onCreate, and "" means nothing
     * is being saved or loaded.
     */
    private String mCurrentFilename = "", mNextFilename = "",
                    mSavingFilename, mLoadingFilename;
    /**
     * This is static, so it is shared by every instance and outlives the service. It is created
     * lazily by registerCache. ConcurrentHashMap accepts no null values, which is why a null cache
     * removes the entry instead of storing it.
     */
    private static Map<String,AudioCacheMap> CacheRegistry;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;

    // Called with the result of deleting a cached file
    private DeleteResultListener mDeleteListener = new DeleteResultListener() {
        // key is the cache key and path the file that was asked to be deleted.
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) broadcastDeleted(key,path);
            else broadcastDeleteError(key,getString(R.string.unable_to_delete_file,path));
        }
    };
    /**
     * Field initializers run in textual order, so mDeleteListener must stay declared above this
     * line or the map would be built with a null listener. The status listener is declared further
     * down and is attached in onCreate instead.
     */
    AudioCacheMap mCache = new AudioCacheMap(mDeleteListener);
    private StatusObserver mStatusListener;
    // Called whenever the state of a cache item changes
    private StatusObserver mCacheStatusListener = new StatusObserver() {
        public final void onStatusChanged(String key, CacheState status) {
            // Save time of last cache item state change
            mLastChangeTime = System.currentTimeMillis();


            // Broadcast status change
            Intent intent = new Intent();
            intent.setAction("com.bradator.soylunanewsongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bradator.soylunanewsongs.extra.STATUS", status.name());
            intent.putExtra("com.bradator.soylunanewsongs.extra.FILE", key);
            mBroadcastManager.sendBroadcast(intent);

            // Notify our listener, if we have one
            if (mStatusListener != null) mStatusListener.onStatusChanged(key,status);
        }
    };

    public class FileDownloaderReceiver
    extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String uri, path;
            String filename = intent.getStringExtra("com.bradator.soylunanewsongs.extra.AUDIO_CACHE_FILENAME");
            // True only when the event was tagged with the cache file in use now. A missing
            // filename extra counts as not current.
            boolean isCurrent = (filename != null && filename.equals(mCurrentFilename));

            // DOWNLOADING
            String downloadingAction = "com.bradator.soylunanewsongs.FileDownloader.broadcast.DOWNLOADING";
            if (downloadingAction.equals(action)) {
                // Get the URI
                uri = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    // Ignore for obsolete files
                    if (!(isCurrent || mCache.contains(uri))) return;

                    // Get the path
                    path = intent.getStringExtra("com.bradator.soylunanewsongs.extra.TO_PATH");

                    // Set the cache item's state to DOWNLOADING
                    mCache.setStatus(uri,CacheState.DOWNLOADING);

                    // Record this URI as a pending download
                    addPendingDownload(uri);

                    // Broadcast our own notice
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.bradator.soylunanewsongs.AudioCache.broadcast.DOWNLOADING");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.bradator.soylunanewsongs.extra.FROM_URI", uri);
                    sendIntent.putExtra("com.bradator.soylunanewsongs.extra.TO_PATH", path);
                    mBroadcastManager.sendBroadcast(sendIntent);
                }
            }

            // DOWNLOADED
            if ("com.bradator.soylunanewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Check the URI and path
                uri = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Skip obsolete files
                    if (isCurrent || mCache.contains(uri)) {

                        path = intent.getStringExtra("com.bradator.soylunanewsongs.extra.TO_PATH");

                        // Mark this item as present on the local system
                        mCache.setDownloaded(uri,true);

                        // Set the cache item's state to DOWNLOADED
                        mCache.setStatus(uri,CacheState.DOWNLOADED);

                        // See if there's an AUTOPLAY action declared
                        if (intent.getBooleanExtra("com.bradator.soylunanewsongs.extra.AUTOPLAY",false)) {
                            // Yes, see if there's an AUTOPLAY_INTENT
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradator.soylunanewsongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                // There is! Execute it...
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Were we responsible for keeping track of this item?
                        boolean weDidTrack = (isCurrent || isDownloadPending(uri));

                        // If there is a pending download for this known uri...
                        if (mPendingDownloads != null) {
                            // Take it out of the collection
                            mPendingDownloads.remove(uri);
                            if (mPendingDownloads.isEmpty()) mPendingDownloads = null;
                        }
                        // Broadcast our own notice
                        broadcastDownloaded(uri,path);

                        // If we were tracking this item...
                        if (weDidTrack) {
                            // Adjust the active download count
                            mActiveDownloads--;
                            // The counter may already be zero when an untracked end event arrives,
                            // so it is clamped rather than allowed to go negative.
                            if (mActiveDownloads <= 0) {
                                // All downloads are finished. No more active downloads.
                                mActiveDownloads = 0;
                                // Save changes to the cache if we haven't yet.
                                saveIfChanged();
                                // Also stop the service from running in the foreground.
                                stopForeground(true);
                            }
                        }
                    }
                }
                // If the file is not the current one, update it on disk
                if (!isCurrent) {
                    // Get filename, URI, and path
                    path = intent.getStringExtra("com.bradator.soylunanewsongs.extra.TO_PATH");
                    if (
                           filename != null && filename.length() > 0
                        && uri != null && uri.length() > 0
                        && path != null && path.length() > 0
                    ) {
                        // Filename, uri, and path all present
                        Intent updaterIntent = new Intent("com.bradator.soylunanewsongs.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
                        // Copy extras from the incoming intent if there were any
                        if (intent != null) updaterIntent.putExtras(intent.getExtras());

                        // Put the AudioCache filename
                        updaterIntent.putExtra("com.bradator.soylunanewsongs.extra.AUDIO_CACHE_FILENAME",filename);
                        // Record uri
                        updaterIntent.putExtra("com.bradator.soylunanewsongs.extra.KEY",uri);
                        // Record path
                        updaterIntent.putExtra("com.bradator.soylunanewsongs.extra.PATH",path);

                        // Start the service
                        ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
                    }
                }
                // We're DONE!!!
                return;
            }

            // PROGRESS
            if ("com.bradator.soylunanewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // See if we're tracking the file
                uri = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                    && (isCurrent || mCache.contains(uri))
                ) {
                    // Fetch various labels
                    long bytes = intent.getLongExtra("com.bradator.soylunanewsongs.extra.PROGRESS_BYTES",0L),
                         total = intent.getLongExtra("com.bradator.soylunanewsongs.extra.TOTAL_BYTES",0L);
                    String name = "";
                    path = intent.getStringExtra("com.bradator.soylunanewsongs.extra.TO_PATH");
                    // fetch local filename
                    if (path != null)
                    {
                        // Shows only the last path segment, e.g. "/data/cache/a/song.mp3" becomes
                        // "song.mp3". A backslash is tried only when there is no slash, and a path
                        // with neither is shown whole.
                        name = path;
                        int slash = name.lastIndexOf('/');
                        if (slash < 0) slash = name.lastIndexOf('\\');
                        if (slash >= 0) name = name.substring(slash + 1);
                    }

                    Notification status =
                        getNotificationBuilder()
                        .setContentText(name)
                        .setProgress((int)total,(int)bytes,false)
                        .build();
                        
                    // This uses the same id as the foreground notification, so it updates that
                    // notification in place instead of adding a second one.
                    mNotificationManager.notify(R.id.audio_download_notification,status);
                }
                // All done
                return;
            }

            // CANCELLED
            String cancelledAction = "com.bradator.soylunanewsongs.FileDownloader.broadcast.CANCELLED";
            if (cancelledAction.equals(action)) {
                String cancelled_uri = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FROM_URI");
                if (cancelled_uri != null && cancelled_uri.length() > 0
                    && (isCurrent || mCache.contains(cancelled_uri))
                ) {
                    mCache.setStatus(cancelled_uri,CacheState.CANCELLED);
                    // Status is set to CANCELLED even for untracked URIs; only tracked ones affect
                    // the counter and the foreground state.
                    boolean weDidTrack = (isCurrent || isDownloadPending(cancelled_uri));
                    // If there is a pending download for this known uri...
                    if (weDidTrack) {
                        // Take it out of the collection
                        if (mPendingDownloads != null) {
                            mPendingDownloads.remove(cancelled_uri);
                            if (mPendingDownloads.isEmpty()) mPendingDownloads = null;
                        }
                        // Adjust the active download count
                        mActiveDownloads--;
                        if (mActiveDownloads <= 0) {
                            // All downloads are finished. No more active downloads.
                            mActiveDownloads = 0;
                            // Save changes to the cache if we haven't yet.
                            saveIfChanged();
                            // Also stop the service from running in the foreground.
                            stopForeground(true);
                        }
                    }
                }
                // All done
                return;
            }

            // ERROR
            String errorAction = "com.bradator.soylunanewsongs.FileDownloader.broadcast.ERROR";
            if (errorAction.equals(action)) {
                String error_source = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FROM_URI");
                if (error_source != null && error_source.length() > 0
                    && (isCurrent || mCache.contains(error_source))
                ) {
                    mCache.setStatus(error_source,CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.bradator.soylunanewsongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Broadcast error
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.bradator.soylunanewsongs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.bradator.soylunanewsongs.extra.ERROR_MESSAGE",errorMessage);
                        errorIntent.putExtra("com.bradator.soylunanewsongs.extra.FILE",error_source);
                        mBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        // Without a message, the generic ERROR broadcast is sent with an empty
                        // FILE extra.
                        broadcastError();
                    }
                    
                    boolean weDidTrack = (isCurrent || isDownloadPending(error_source));
                    // If there is a pending download for this known uri...
                    if (weDidTrack) {
                        // Take it out of the collection
                        if (mPendingDownloads != null) {
                            mPendingDownloads.remove(error_source);
                            if (mPendingDownloads.isEmpty()) mPendingDownloads = null;
                        }
                        // Adjust the active download count
                        mActiveDownloads--;
                        if (mActiveDownloads <= 0) {
                            // All downloads are finished. No more active downloads.
                            mActiveDownloads = 0;
                            // Save changes to the cache if we haven't yet.
                            saveIfChanged();
                            // Also stop the service from running in the foreground.
                            stopForeground(true);
                        }
                    }
                }
                // All done
                return;
            }
        }
    }

    public class AudioCacheSaverReceiver
    extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            // SAVED
            if ("com.bradator.soylunanewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FILENAME");
                // Only the save in progress is acknowledged. Broadcasts for any other filename,
                // including late ones, are ignored.
                if (filename != null && filename.equals(mSavingFilename))
                {
                    // Save time of last save
                    mLastSaveTime = System.currentTimeMillis();

                    // Broadcast save event
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.bradator.soylunanewsongs.AudioCache.broadcast.SAVED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.bradator.soylunanewsongs.extra.FILENAME", filename);
                    mBroadcastManager.sendBroadcast(sendIntent);

                    // Update saving filename
                    mSavingFilename = "";

                    // Load next file in the queue?
                    if (mNextFilename != null && mNextFilename.length() > 0)
                    {
                        // Yes, load it now
                        startLoading(mNextFilename);
                        // Cleared after the load starts. startLoading also clears it when it
                        // accepts the same name, so it is not loaded twice.
                        mNextFilename = "";
                    }
                }
                return;
            }

            // CANCELLED
            if ("com.bradator.soylunanewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FILENAME");
                if (filename != null && filename.equals(mSavingFilename))
                {
                    // Broadcast cancellation
                    broadcastCancelled(filename);
                    
                    // Update saving filename
                    mSavingFilename = "";
                    
                    // Load next file in the queue?
                    if (mNextFilename != null && mNextFilename.length() > 0)
                    {
                        // Yes, load it now
                        startLoading(mNextFilename);
                        mNextFilename = "";
                    }
                }
                return;
            }

            // ERROR
            if ("com.bradator.soylunanewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FILENAME");
                if (filename != null && filename.equals(mSavingFilename))
                {
                    // Broadcast error
                    broadcastError();

                    // Update saving filename
                    mSavingFilename = "";
                    
                    // Load next file in the queue?
                    if (mNextFilename != null && mNextFilename.length() > 0)
                    {
                        // Yes, load it now
                        startLoading(mNextFilename);
                        mNextFilename = "";
                    }
                }
                return;
            }
        }
    }

    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            // LOADED
            if ("com.bradator.soylunanewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    // MERGE_AND_DELETE loads come from loadCache. They fold another cache file
                    // into the current map and then delete that file.
                    if (intent.getBooleanExtra("com.bradator.soylunanewsongs.extra.MERGE_AND_DELETE",false))
                    {
                        boolean cache_loaded = false;
                        AudioCacheMap newerCache = null;
                        if (filename != null && filename.length() > 0
                            // Ignore if the cache is for the current file
                            && !filename.equals(mCurrentFilename)
                        ) {
                            newerCache = getCache(filename);
                            // Ignore if the loader didn't register anything
                            if (newerCache != null)
                            {
                                // Attach our listeners to the loaded cache
                                newerCache.deleteListener = mDeleteListener;
                                newerCache.statusListener = mCacheStatusListener;

                                // Merge the current cache into it and make it current
                                if (newerCache != mCache && mCache != null) newerCache.merge(mCache);
                                mCache = newerCache;
                                // The merged map now holds the current file's items, so it is
                                // registered under the current filename. The loaded filename's
                                // entry is dropped further down.
                                AudioCacheService.registerCache(mCurrentFilename,mCache);

                                // Path of the loaded cache file
                                String path = getFileStreamPath(filename).getAbsolutePath();

                                // Delete the loaded cache file if it exists
                                File loadedFile = getFileStreamPath(filename);
                                if (loadedFile.exists())
                                {
                                    new AsyncFileDelete(new AsyncFileDelete.DeleteResultCallback()
                                    {
                                        public void onDeleteResult(boolean deleted)
                                        {
                                            // Broadcast the result
                                            if (deleted) broadcastDeleted(path,path);
                                            else broadcastDeleteError(path,getString(R.string.unable_to_delete_file,path));
                                        }
                                    }).execute(path);
                                }

                                // Load cache was successful
                                cache_loaded = true;

                                // Don't load this file again, and drop it from the registry
                                AudioCacheService.markNotFound(AudioCacheService.this,filename);
                                AudioCacheService.registerCache(filename,null);
                            }
                        }
                        // Broadcast success
                        if (cache_loaded)
                        {
                            // Marks the merged result as changed so the next saveIfChanged writes
                            // it to the current file.
                            mLastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(mCurrentFilename))
                    {
                        // Set the result as the current cache
                        switchToFile(filename,true);

                        // Forget it as the next file to load
                        if (filename.equals(mNextFilename)) mNextFilename = "";

                        // Broadcast load event
                        mLastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Update loading filename
                        mLoadingFilename = "";
                    }
                }
                return;
            }

            // CANCELLED
            String cancelledAction = "com.bradator.soylunanewsongs.AudioCacheLoader.broadcast.CANCELLED";
            if (cancelledAction.equals(action)) {
                String cancel_source = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FILENAME");
                if (cancel_source != null && cancel_source.equals(mLoadingFilename)) {
                    // Broadcast loading cancelled
                    broadcastCancelled(cancel_source);
                    
                    // Update loading filename
                    mLoadingFilename = "";
                }
                return;
            }

            // FILE_NOT_FOUND
            String fileNotFoundAction = "com.bradator.soylunanewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            if (fileNotFoundAction.equals(action)) {
                filename = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FILENAME");
                // A missing file in a merge load is recorded so loadCache stops asking for it. No
                // error is broadcast for it.
                if (intent.getBooleanExtra("com.bradator.soylunanewsongs.extra.MERGE_AND_DELETE",false))
                {
                    AudioCacheService.markNotFound(AudioCacheService.this,filename);
                }
                else if (filename != null && filename.equals(mLoadingFilename)) {
                    // Broadcast error
                    broadcastError();

                    // Update loading filename
                    mLoadingFilename = "";
                }
                return;
            }

            // ERROR
            String errorAction = "com.bradator.soylunanewsongs.AudioCacheLoader.broadcast.ERROR";
            if (errorAction.equals(action)) {
                filename = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FILENAME");
                // Errors of MERGE_AND_DELETE loads are ignored
                if (!intent.getBooleanExtra("com.bradator.soylunanewsongs.extra.MERGE_AND_DELETE",false)
                    && filename != null && filename.equals(mLoadingFilename)) {
                    // Broadcast error
                    broadcastError();

                    // Update loading filename
                    mLoadingFilename = "";
                }
                return;
            }
        }
    }

    public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key, path;

            // SAVED
            if ("com.bradator.soylunanewsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Get and check key
                key = intent.getStringExtra("com.bradator.soylunanewsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Get the path
                    path = intent.getStringExtra("com.bradator.soylunanewsongs.extra.PATH");

                    // See if there's an AUTOPLAY action declared
                    if (intent.getBooleanExtra("com.bradator.soylunanewsongs.extra.AUTOPLAY",false)) {
                        // Yes, see if there's an AUTOPLAY_INTENT
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bradator.soylunanewsongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            // There is! Execute it...
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Were we responsible for keeping track of this item?
                    boolean weDidTrack = isDownloadPending(key);
                    if (weDidTrack)
                    {
                        // If there is a pending download for this known uri...
                        if (mPendingDownloads != null) {
                            // Take it out of the collection
                            mPendingDownloads.remove(key);
                            if (mPendingDownloads.isEmpty()) mPendingDownloads = null;
                        }

                        // Broadcast save event
                        broadcastDownloaded(key,path);

                        // Adjust the active download count
                        mActiveDownloads--;
                        if (mActiveDownloads <= 0) {
                            // All downloads are finished. No more active downloads.
                            mActiveDownloads = 0;
                            // Save changes to the cache if we haven't yet.
                            saveIfChanged();
                            // Also stop the service from running in the foreground.
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Not a current download, but still an update
                        broadcastDownloaded(key,path);
                    }
                }
                // Great! We're finished.
                return;
            }

            // CANCELLED
            String cancelledAction = "com.bradator.soylunanewsongs.AudioCacheUpdater.broadcast.CANCELLED";
            if (cancelledAction.equals(action)) {
                // Get and check key
                key = intent.getStringExtra("com.bradator.soylunanewsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Were we responsible for keeping track of this item?
                    boolean weDidTrack = isDownloadPending(key);
                    if (weDidTrack) {
                        // If there is a pending download for this known uri...
                        if (mPendingDownloads != null) {
                            // Take it out of the collection
                            mPendingDownloads.remove(key);
                            if (mPendingDownloads.isEmpty()) mPendingDownloads = null;
                        }
                        // Adjust the active download count
                        mActiveDownloads--;
                        if (mActiveDownloads <= 0) {
                            // All downloads are finished. No more active downloads.
                            mActiveDownloads = 0;
                            // Save changes to the cache if we haven't yet.
                            saveIfChanged();
                            // Also stop the service from running in the foreground.
                            stopForeground(true);
                        }
                    }
                }
                // All done
                return;
            }

            // ERROR
            String errorAction = "com.bradator.soylunanewsongs.AudioCacheUpdater.broadcast.ERROR";
            if (errorAction.equals(action)) {
                // Get and check key
                key = intent.getStringExtra("com.bradator.soylunanewsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Were we responsible for keeping track of this item?
                    boolean weDidTrack = isDownloadPending(key);
                    if (weDidTrack) {
                        // If there is a pending download for this known uri...
                        if (mPendingDownloads != null) {
                            // Take it out of the collection
                            mPendingDownloads.remove(key);
                            if (mPendingDownloads.isEmpty()) mPendingDownloads = null;
                        }
                        // Adjust the active download count
                        mActiveDownloads--;
                        if (mActiveDownloads <= 0) {
                            // All downloads are finished. No more active downloads.
                            mActiveDownloads = 0;
                            // Save changes to the cache if we haven't yet.
                            saveIfChanged();
                            // Also stop the service from running in the foreground.
                            stopForeground(true);
                        }
                    }
                }
                // All done
                return;
            }

        }
        
    }

    /**
     * Empty or null filenames are ignored. A null cache unregisters the filename.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        // Reality checks
        if (filename == null || filename.length() == 0) return;
        if (CacheRegistry == null) CacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
        if (CacheRegistry == null) return;
        if (cache == null) CacheRegistry.remove(filename);
        else CacheRegistry.put(filename,cache);
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        // Reality checks
        if (filename == null || filename.length() == 0) return null;
        if (CacheRegistry == null) return null;

        // Return any found content, or null
        return CacheRegistry.get(filename);
    }

    /**
     * Always saves under mCurrentFilename. While no current file is set, startSaving ignores the
     * request.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaving(mCurrentFilename,mCache);
        }
    }

    /**
     * Preferences are written with apply(), which is asynchronous, so the flag may not be on disk
     * yet when this returns.
     */
    private static void markNotFound(Context context, String filename)
    {
        // Reality checks
        if (filename == null || filename.length() == 0) return;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if (sp == null) return;

        // Mark not found
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename,true);
        editor.apply();
    }

    /**
     * The intent carries only the filename, so the map is put in the registry under that name
     * first. A second request for the file already being saved is dropped.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0
            && cache != null
            && !filename.equals(mSavingFilename)
        )
        {
            Intent intent = new Intent(this,AudioCacheSaver.class);
            AudioCacheService.registerCache(filename,cache);
            intent.putExtra("com.bradator.soylunanewsongs.extra.FILENAME",filename);

            mSavingFilename = filename;

            // ContextCompat method. Works with both old and new Android.
            ContextCompat.startForegroundService(AudioCacheService.this,intent);
        }
    }

    /**
     * On a registry miss, an empty map is registered at once so lookups by filename find it while
     * the load runs. On a hit, the listeners are moved onto that map. mCurrentFilename changes
     * only after mCache is set.
     */
    private void switchToFile(String filename, boolean merge_current)
    {
        AudioCacheMap hit = AudioCacheService.getCache(filename);
        if (hit == null)
        {
            mCache = new AudioCacheMap(mDeleteListener);
            mCache.statusListener = mCacheStatusListener;
            AudioCacheService.registerCache(filename,mCache);
            startLoading(filename);
        }
        else
        {
            hit.deleteListener = mDeleteListener;
            hit.statusListener = mCacheStatusListener;
            if (merge_current && mCache != null && hit != mCache)
                hit.merge(mCache);
            mCache = hit;
        }
        mCurrentFilename = filename;
    }

    /**
     * Both times start at 0, so a fresh service reports no unsaved changes until an item changes.
     */
    private boolean hasUnsavedChanges()
    {
        return (mLastChangeTime > mLastSaveTime);
    }

    /**
     * Built once and reused for both the foreground notification and progress updates. Callers
     * change its content text, so each build reflects the last setter called. The "audio_cache"
     * channel it uses is created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (mNotificationBuilder == null)
        {
            mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        }
        return mNotificationBuilder;
    }

    private void saveCache(String filename)
    {
        startSaving(filename,mCache);
    }

    /**
     * Duplicates are harmless because this is a set.
     */
    private void addPendingDownload(String uri)
    {
        if (mPendingDownloads == null) mPendingDownloads = new android.support.v4.util.ArraySet<String>();
        mPendingDownloads.add(uri);
    }



    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.bradator.soylunanewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.soylunanewsongs.extra.FILE", "");
        mBroadcastManager.sendBroadcast(intent);
    }



    /**
     * A repeat request for the file already loading is dropped. mLoadingFilename is cleared only
     * by a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast for that file.
     */
    final void startLoading(String filename)
    {
        if (filename != null && filename.length() > 0
            // Ignore the request if a load is pending for the
            // same filename
            && !filename.equals(mLoadingFilename)
        )
        {
            Intent intent = new Intent(this,AudioCacheLoader.class);
            intent.putExtra("com.bradator.soylunanewsongs.extra.FILENAME",filename);
            mLoadingFilename = filename;
            startService(intent);

            // If the file we're now loading is the one we
            // previously registered as upcoming,
            // forget about that, too
            if (filename.equals(mNextFilename)) mNextFilename = "";
        }
    }

    public final void setDownloadProgress(String uri, int progress)
    {
        if (mCache != null) mCache.setProgress(uri,progress);
    }

    public final void setItemStatus(String uri, CacheState status)
    {
        if (mCache != null) mCache.setStatus(uri,status);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.bradator.soylunanewsongs.AudioCache.broadcast.DOWNLOADED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.bradator.soylunanewsongs.extra.FROM_URI", fromUri);
        sendIntent.putExtra("com.bradator.soylunanewsongs.extra.TO_PATH", toPath);
        mBroadcastManager.sendBroadcast(sendIntent);
    }

    public final void setDownloaded(String uri, boolean downloaded)
    {
        if (mCache != null) mCache.setDownloaded(uri,downloaded);
    }

    /**
     * Returns true if the URI is already pending, if the file is already cached on disk, or if a
     * download was started. It returns false for an empty URI, no map, or no storage.
     */
    public final boolean startDownload(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Already pending: returns before touching the counter or the foreground notification.
        if (isDownloadPending(uri))
        {
            // Should be already downloading
            return true;
        }

        // Build a notification, if needed
        Notification status = getNotificationBuilder()
            .setContentText("")
            .build()
        ;
        // Increment the download count
        mActiveDownloads++;

        // Run as a foreground service while downloading
        startForeground(R.id.audio_download_notification,status);

        // First, check the cache for the entry
        if (mCache != null && uri != null && uri.length() > 0)
        {
            // When overwrite is set, the cached copy is ignored and the download goes ahead even
            // if the file exists.
            if (!overwrite && mCache.isDownloaded(uri))
            {
                // If the entry is marked downloaded, assume it is present,
                // but make sure we find the file before returning true.
                String hit = mCache.getPath(uri);

                final File hitFile = new File(hit);
                // A file that is marked downloaded but missing from disk falls through to a new
                // download.
                if (hitFile.exists())
                {
                    // Mark the item as ready
                    mCache.setStatus(uri, CacheState.READY);

                    // Broadcast that the file is already found
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.bradator.soylunanewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.bradator.soylunanewsongs.extra.FROM_URI", uri);
                    sendIntent.putExtra("com.bradator.soylunanewsongs.extra.TO_PATH", hit);
                    mBroadcastManager.sendBroadcast(sendIntent);

                    // Nothing to download: undo the count and the foreground taken above
                    mActiveDownloads--;
                    if (mActiveDownloads <= 0) { mActiveDownloads = 0; stopForeground(true); }

                    // We're good
                    return true;
                }
            }

            if (CacheSettings.isStorageAvailable())
            {
                // Download the file.
                // Mark the cache entry as queued.
                mCache.setStatus(uri,CacheState.QUEUED);
                
                // Now, where should we store it??
                new File(mCache.getDirectory()).mkdirs();
                // The path is stored in the map before the downloader starts, so later events and
                // lookups resolve the same path.
                String path = mCache.createPath(uri);
                mCache.setPath(uri,path);

                // Now build and start the download job
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.bradator.soylunanewsongs.extra.FROM_URI", uri);
                intent.putExtra("com.bradator.soylunanewsongs.extra.TO_PATH", mCache.getPath(uri));
                intent.putExtra("com.bradator.soylunanewsongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bradator.soylunanewsongs.extra.AUTOPLAY", autoplay);
                // The receivers compare this tag against mCurrentFilename to tell whether the
                // result belongs to the current map or to another cache file.
                intent.putExtra("com.bradator.soylunanewsongs.extra.AUDIO_CACHE_FILENAME", mCurrentFilename);
                intent.putExtra("com.bradator.soylunanewsongs.extra.TIMESTAMP",System.currentTimeMillis());
                if (autoplayIntent != null) intent.putExtra("com.bradator.soylunanewsongs.extra.AUTOPLAY_INTENT",autoplayIntent);
                intent.putExtra("com.bradator.soylunanewsongs.extra.OVERWRITE", false);
                ArrayList<String> argMIMETypes = new ArrayList<String>(); 
                argMIMETypes.add("text/html");
                // A text/html response is rejected by the downloader rather than saved as audio.
                intent.putStringArrayListExtra("com.bradator.soylunanewsongs.extra.UNACCEPTABLE_MIME_TYPES", argMIMETypes);
                startService(intent);

                // Keep track of the pending download
                addPendingDownload(uri);

                // We're good.
                return true;
            }
        }
        
        // The download was not started: undo the count and the foreground taken above
        mActiveDownloads--;
        if (mActiveDownloads <= 0) { mActiveDownloads = 0; stopForeground(true); }
        return false;
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.bradator.soylunanewsongs.AudioCache.broadcast.DELETED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.bradator.soylunanewsongs.extra.FROM_URI", fromUri);
        sendIntent.putExtra("com.bradator.soylunanewsongs.extra.TO_PATH", toPath);
        mBroadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * filename must not be null; an empty name does nothing. Files flagged notfound_ and the
     * current file are skipped. Other files are merged in through a MERGE_AND_DELETE load.
     */
    public final void loadCache(String filename)
    {
        // Reality checks
        if (filename.length() > 0)
        {
            // If there is no recorded failure
            boolean hit = false;
            if (filename.length() > 0)
            {
                SharedPreferences sp = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
                if (sp != null)
                {
                    // Was this file marked as not found?
                    hit = sp.getBoolean("notfound_" + filename,false);
                }
            }
            if (!hit && !filename.equals(mCurrentFilename))
            {
                // Load it and merge it into the current cache
                Intent intent = new Intent(this,AudioCacheLoader.class);
                intent.putExtra("com.bradator.soylunanewsongs.extra.FILENAME",filename);
                intent.putExtra("com.bradator.soylunanewsongs.extra.MERGE_AND_DELETE",true);
                startService(intent);
            }
        }
    }

    final void broadcastDeleteError(String fromUri, String message)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.bradator.soylunanewsongs.AudioCache.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.bradator.soylunanewsongs.extra.ERROR_MESSAGE", message);
        sendIntent.putExtra("com.bradator.soylunanewsongs.extra.FILE", fromUri);
        mBroadcastManager.sendBroadcast(sendIntent);
    }

    // Makes the given cache file the current one,
    // saving the previous current cache first.
    public final void setCurrentFile(String filename)
    {
        // Check filename for sanity
        if (filename.length() > 0)
        {
            if (mCache != null)
            {
                // Ignore if filename is already current
                if (filename.equals(mCurrentFilename)) return;

                // Save the current cache to disk, if there is a current file.
                if (mCurrentFilename != null && mCurrentFilename.length() > 0)
                {
                    // Keep it in the registry,
                    // save it to disk, and
                    // switch without merging
                    registerCache(mCurrentFilename,mCache);
                    saveCache(mCurrentFilename);
                    switchToFile(filename,false);
                    return;
                }
            }

            // Set the cache for the current file
            switchToFile(filename,true);
        }
    }

    /**
     * Safe for a null URI and while the set is null.
     */
    final boolean isDownloadPending(String uri)
    {
        return (mPendingDownloads != null && uri != null
            && mPendingDownloads.contains(uri)
        );
    }

    public final boolean downloadFile(String uri)
    {
        return startDownload(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The result comes back as a FileDownloader
     * CANCELLED broadcast.
     */
    public final void cancelDownload(String uri)
    {
        if (mCache != null && uri != null && uri.length() > 0)
        {
            CacheState state = mCache.getStatus(uri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
            {
                Intent downloadIntent = new Intent("com.bradator.soylunanewsongs.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
                downloadIntent.putExtra("com.bradator.soylunanewsongs.extra.FROM_URI",uri);
                downloadIntent.putExtra("com.bradator.soylunanewsongs.extra.TIMESTAMP",System.currentTimeMillis());
                downloadIntent.putExtra("com.bradator.soylunanewsongs.extra.AUDIO_CACHE_FILENAME",mCurrentFilename);
                startService(downloadIntent);
            }
        }
    }

    /**
     * Returns true when a delete was started or the file was already gone. It returns false when
     * the entry is not marked downloaded, storage is unavailable, or there is no map. The map is
     * updated only when the async delete reports success.
     */
    public final boolean deleteFile(final String entry)
    {
        if (mCache != null && entry != null && entry.length() > 0
            && CacheSettings.isStorageAvailable()
            && mCache.isDownloaded(entry)
        ) {
            final String hit = mCache.getPath(entry);

            if (hit != null && hit.length() > 0)
            {
                final File hitFile = new File(hit);

                if (hitFile.exists())
                {
                    // Launch the file deleter as an async task
                    new AsyncFileDelete(new AsyncFileDelete.DeleteResultCallback()
                    {
                        public void onDeleteResult(boolean deleted)
                        {
                            // Broadcast the result
                            if (deleted)
                            {
                                mCache.setDownloaded(entry,false);

                                // Back to READY so the item can be downloaded again.
                                mCache.setStatus(entry,CacheState.READY);

                                broadcastDeleted(entry,hit);
                            }
                            else broadcastDeleteError(entry,getString(R.string.unable_to_delete_file, hit));
                        }
                    }).execute(hit);
                    return true;
                }

                // The file is already gone
                mCache.setDownloaded(entry,false);

                mCache.setStatus(entry,CacheState.READY);
            }

            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is held, such as after onDestroy.
     */
    public final CacheItem getCacheItem(String entry)
    {
        if (mCache != null) return mCache.getItem(entry);
        else return CacheItem.empty();
    }

    public final boolean isTracked(String entry)
    {
        if (mCache != null) return mCache.contains(entry);
        else return false;
    }

    public final boolean isDownloaded(String entry)
    {
        if (mCache != null) return mCache.isDownloaded(entry);
        else return false;
    }

    public final String getCachePath(String entry)
    {
        if (mCache != null) return mCache.getPath(entry);
        else return "";
    }

    final void broadcastLoaded(String filename)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.bradator.soylunanewsongs.AudioCache.broadcast.LOADED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.bradator.soylunanewsongs.extra.FILENAME", filename);
        mBroadcastManager.sendBroadcast(sendIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.bradator.soylunanewsongs.AudioCache.broadcast.CANCELLED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.bradator.soylunanewsongs.extra.FILENAME", filename);
        mBroadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * Each bind returns a new binder wrapping this service.
     */
    public IBinder onBind(Intent intent)
    {
        // Return the ServiceBinder object
        return new ServiceBinder<>(this);
    }

    public void onCreate()
    {
        super.onCreate();
        mBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. Low importance and no lights,
        // vibration or badge keep the download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                name,
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }

        // mCache may already hold a map from the field initializer; only a missing or EMPTY map is
        // replaced. The status listener is attached here because its field is declared after
        // mCache.
        if (mCache == null || mCache == AudioCacheMap.EMPTY)
        {
            mCache = new AudioCacheMap(mDeleteListener);
        }
        mCache.statusListener = mCacheStatusListener;


        // Register local receivers
        if (mDownloaderReceiver == null)
        {
            IntentFilter uriIntentFilter = new IntentFilter("com.bradator.soylunanewsongs.FileDownloader.broadcast.DOWNLOADED");
            uriIntentFilter.addAction("com.bradator.soylunanewsongs.FileDownloader.broadcast.DOWNLOADING");
            uriIntentFilter.addAction("com.bradator.soylunanewsongs.FileDownloader.broadcast.PROGRESS");
            uriIntentFilter.addAction("com.bradator.soylunanewsongs.FileDownloader.broadcast.CANCELLED");
            uriIntentFilter.addAction("com.bradator.soylunanewsongs.FileDownloader.broadcast.ERROR");
            uriIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mDownloaderReceiver = new FileDownloaderReceiver();
            if (mDownloaderReceiver != null) mBroadcastManager.registerReceiver(mDownloaderReceiver,uriIntentFilter);
        }

        if (mSaverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.bradator.soylunanewsongs.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.bradator.soylunanewsongs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.bradator.soylunanewsongs.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSaverReceiver = new AudioCacheSaverReceiver();
            if (mSaverReceiver != null)
            {
                mBroadcastManager.registerReceiver(mSaverReceiver,saverFilter);
                // An empty mSavingFilename means no save is in progress, so the first startSaving
                // is accepted.
                mSavingFilename = "";
            }
        }

        if (mLoaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.bradator.soylunanewsongs.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.bradator.soylunanewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.bradator.soylunanewsongs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.bradator.soylunanewsongs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mLoaderReceiver = new AudioCacheLoaderReceiver();
            if (mLoaderReceiver != null)
            {
                mBroadcastManager.registerReceiver(mLoaderReceiver,loaderFilter);
                mLoadingFilename = "";
            }
        }

        if (mUpdaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.bradator.soylunanewsongs.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.bradator.soylunanewsongs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.bradator.soylunanewsongs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mUpdaterReceiver = new AudioCacheUpdaterReceiver();
            if (mUpdaterReceiver != null)
            {
                mBroadcastManager.registerReceiver(mUpdaterReceiver,updaterFilter);
            }
        }

    } // public void onCreate()

    public void onDestroy()
    {
        if (mDownloaderReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(mDownloaderReceiver);
            mDownloaderReceiver = null;
        }

        if (mSaverReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(mSaverReceiver);
            mSaverReceiver = null;
            mSavingFilename = "";
        }

        if (mLoaderReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(mLoaderReceiver);
            mLoaderReceiver = null;
            mLoadingFilename = "";
        }
        
        if (mUpdaterReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(mUpdaterReceiver);
            mUpdaterReceiver = null;
        }

        // Receivers are already unregistered at this point, so this can start a save, but its
        // SAVED broadcast will not reach this service.
        saveIfChanged();

        // If we still have a cache, detach listeners and remove the local reference from memory
        if (mCache != null)
        {
            // Detaching the listeners keeps a map left in the static registry from calling back
            // into this destroyed service. With mCache null, the public getters return their empty
            // defaults.
            mCache.statusListener = null;
            mCache.deleteListener = null;
        }
        mCache = null;

        super.onDestroy();
    }

    public void onLowMemory()
    {
        super.onLowMemory();
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_NOT_STICKY means the system does not restart this service with a null intent.
        // Every start intent must still carry an action, or action.equals throws.
        String action = intent.getAction();
        if (action.equals("com.bradator.soylunanewsongs.AudioCache.action.START"))
        {

        }
        else if (action.equals("com.bradator.soylunanewsongs.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FILENAME");
            // Need filename
            if (filename == null || filename.length() == 0)
            {
                // Save currently loaded one by default
                if (mCurrentFilename != null && mCurrentFilename.length() > 0)
                {
                    filename = mCurrentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save happens only when there are unsaved changes. An
            // empty filename with no current file reaches startSaving, which ignores it.
            if (!intent.getBooleanExtra("com.bradator.soylunanewsongs.extra.ONLY_IF_CHANGED",false) || hasUnsavedChanges()) saveCache(filename);
        }
        else if (action.equals("com.bradator.soylunanewsongs.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FILENAME");
            // Need filename
            if (filename == null || filename.length() == 0)
            {
                // If there is no filename, load the current one
                if (mCurrentFilename != null && mCurrentFilename.length() > 0)
                {
                    filename = mCurrentFilename;
                }
            }
            // With neither an extra nor a current file, the null or empty name is ignored by
            // startLoading.
            startLoading(filename);
        }
        else if (action.equals("com.bradator.soylunanewsongs.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("com.bradator.soylunanewsongs.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bradator.soylunanewsongs.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.bradator.soylunanewsongs.extra.AUTOPLAY",false);
            PendingIntent intent_autoplay = intent.getParcelableExtra("com.bradator.soylunanewsongs.extra.AUTOPLAY_INTENT");
            startDownload(uri,overwrite,autoplay,intent_autoplay);
        }
        else if (action.equals("com.bradator.soylunanewsongs.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.bradator.soylunanewsongs.extra.FROM_URI");
            deleteFile(uri);
        }

        return START_NOT_STICKY;
    }

    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    public boolean onUnbind(Intent intent)
    {
        // Have onRebind called when clients bind again
        return true;
    }
}
