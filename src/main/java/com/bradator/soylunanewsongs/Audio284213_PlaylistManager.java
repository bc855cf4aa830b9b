/*
 * Runs playlist load, expand and save commands one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. Each step
 * records its status both in a volatile field and in private shared preferences, so other
 * components can poll it through readStatus and the is... helpers. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which later EXPAND and SAVE commands read, so a LOAD must
 * succeed first. Results and failures are announced as local broadcasts carrying the filename,
 * playlist id or status name.
 */
package com.bradator.soylunanewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link android.app.IntentService} subclass for handling playlist
 * loading, expanding and saving requests in background.
 *
 */
public class Audio284213_PlaylistManager extends IntentService {

	// Actions/commands processed.
	private static final String ACTION_PREFIX =
            	     "com.bradator.soylunanewsongs.Audio284213.PlaylistManager.";

	/**
	 * Each action is the shared prefix plus a suffix. onHandleIntent and onStartCommand match them
	 * with equals, so senders must use these exact strings.
	 */
	private static final String ACTION_LOAD =      ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE =      ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND =    ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL =    ACTION_PREFIX + "action.CANCEL";

	// Name of the shared preferences holding the last job status.
	private static final String PREFS_NAME =
				 "com.bradator.soylunanewsongs.Audio284213.PlaylistManager";

	// Broadcasts sent/published.
	private static final String BROADCAST_PREFIX =
				 "com.bradator.soylunanewsongs.Audio284213.PlaylistManager.broadcast.";

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
            		        BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
            		        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
            		        BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            		        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR =
            		        BROADCAST_PREFIX + "ERROR";

	// Data sent with commands/actions and broadcasts.
	private static final String EXTRA_FILENAME =
	                 "com.bradator.soylunanewsongs.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long. When the extra is absent the load uses 86400000 ms (24 hours), and a value
	 * of 0 or less turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
	                 "com.bradator.soylunanewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
	                 "com.bradator.soylunanewsongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
	                 "com.bradator.soylunanewsongs.PlaylistManager.extra.STATUS";
	/**
	 * The four resource-id extras name string arrays and default to 0 when absent.
	 */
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

	// Status of the current playlist manager job, written in onHandleIntent()
	// and read from onDestroy(), which runs on another thread.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Builder of the playlist that is currently being expanded.
	private volatile Playlist.PlaylistBuilder expander;

	// Store used to load or save the current playlist.
	private volatile Playlist.PlaylistStore store;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Static, so it outlives a single service instance within the process; EXPAND and SAVE read it
	 * and the static accessors expose it.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio284213_PlaylistManager() {
		super("Audio284213_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set here because every broadcast helper uses it, and onCreate runs before any
		// intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The playlist store and the playlist builder may still be running or
	 * pending when the service is destroyed. Unless a save is in progress,
	 * the store is asked to stop; a running or pending builder is cancelled.
	 */
	@Override
	public void onDestroy() {
		// A running save is left alone so the file write is not cut short. A load is stopped by
		// setting the store's state directly rather than through a method.
		if (status != PlaylistStatus.SAVING &&
			store != null && (store.isRunning() ||
			store.isPending()))
			store.state =
			Playlist.PlaylistStore.LoaderState.CANCELLED;

		if (expander != null &&
			(expander.isRunning() ||
			expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Handles one queued command. LOAD returns early on every path, while EXPAND and SAVE finish
	 * by falling through the remaining action checks, which cannot match.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		String playlistId;
		Resources resources;
		Playlist playlist = null;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		String[] filenames;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;
		boolean doSave;

		if (intent != null) {
			final String action = intent.getAction();

			// The ACTION_LOAD command loads a playlist off the UI thread,
			// broadcasts the result and passes the playlist to AudioService.
			if (ACTION_LOAD.equals(action)) {
				// Mark status as "loading playlist".
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms applies only when the extra is missing;
				// createLoadIntent always sends 0, which accepts a stored playlist of any age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// With a null filename the error broadcast carries only the ERROR_LOADING status,
				// because broadcastError skips null extras.
				if (filename == null || "".equals(filename)) {
					// Mark status as "error loading playlist".
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING. It
				// also hands a fresh playlist to AudioService before the cancel check below runs.
				playlist = loadPlaylist(filename, maxAgeMillis);

				// Cannot publish broadcast PLAYLIST_LOADED
				// if the load operation was cancelled.
				if (cancelRequested ||
					(store != null && store.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					// Mark status as "cancelled loading playlist".
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// This check runs after loading, so a cancel that arrived during the load
					// still suppresses PLAYLIST_LOADED.
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Storing the playlist here is what makes a later EXPAND or SAVE possible.
						currentPlaylist = playlist; // Save for later use.
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					// The status set by loadPlaylist, for example STALE or NOT_FOUND, tells
					// receivers why no playlist came back.
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				// Mark status as "expanding playlist".
				setStatus(PlaylistStatus.EXPANDING);

				playlist = null;
				if (currentPlaylist == null) {
					// Mark status as "error expanding playlist".
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured before currentPlaylist may be replaced, so the cancel and
				// error broadcasts below name the playlist as it was loaded.
				playlistId = currentPlaylist.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Filename to save the playlist to once expanding ends,
				// if saving was requested.
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still honours the flag, so
				// null plus true gives doSave true, and savePlaylist then reports ERROR_SAVING.
				doSave = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Cannot publish broadcast PLAYLIST_EXPANDED
				// if expansion is cancelled.
				if (cancelRequested) {
					// Mark status as "cancelled expanding playlist".
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					// Builds the expanded playlist from the given resource
					// arrays; the builder may be cancelled from onStartCommand().
					resources = getResources();
					if (resources != null) {
						// Kept in a field rather than a local so onStartCommand and onDestroy can
						// cancel it while addTracks runs.
						expander = new Playlist.PlaylistBuilder(
								currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							filenames = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							// The header fields are copied so the expanded playlist keeps the
							// loaded playlist's description, category, image and language.
							expander.description = currentPlaylist.description;
							expander.category = currentPlaylist.category;
							expander.imageName = currentPlaylist.imageName;
							expander.language = currentPlaylist.language;
							playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build, so a cancel that arrived during addTracks is caught here
				// and the partly built playlist is dropped.
				if (expander != null && expander.isCancelled()) {
					// Expansion was cancelled while it ran.
					// Mark status as "cancelled expanding playlist".
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					// EXPANDED is set before AudioService and receivers are told, so a status read
					// during the broadcast already shows it.
					setStatus(PlaylistStatus.EXPANDED);

					// Notify AudioService about the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// the expanded version.
						currentPlaylist = playlist; // Save for later use.
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}

					// The save happens after the broadcast, and savePlaylist moves the status on
					// to SAVING and then SAVED or ERROR_SAVING.
					if (doSave) {
						savePlaylist(playlist, filename);
					}

				} else {
					// Mark status as "error expanding playlist".
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			if (ACTION_SAVE.equals(action)) {
				// Mark status as "saving playlist".
				setStatus(PlaylistStatus.SAVING);

				// Save the current playlist.
				playlist = currentPlaylist;

				filename = intent.getStringExtra(EXTRA_FILENAME);

				// This writes whatever currentPlaylist holds. If no load or expand has stored one,
				// it is null and savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);

			}

			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}

		} // if (intent != null)
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while a worker
	 * job is still running. The queued CANCEL intent later reaches onHandleIntent and does nothing
	 * there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (store != null) {
					store.state =
					Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent, including the CANCEL intent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds an explicit LOAD intent with a max age of 0, so any stored playlist is accepted
	 * however old.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio284213_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long age;
		Playlist playlist = null;
		// A new store is made for each load and kept in the field so a cancel can reach it.
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The time is read before loading, so time spent in load does not count toward the
				// age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A store that was cancelled but did not fail sets no status here, and
				// onHandleIntent's cancel check handles that case.
				if (!store.isCancelled() && !store.isFailed()) {
					age = now - store.timestamp;
					// For example, maxAgeMillis 86400000 and a timestamp 1000 ms before now give
					// age 1000, so the playlist is FRESH. A timestamp in the future gives a
					// negative age, which is STALE unless the limit is 0 or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Publish a new playlist to AudioService.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// The SAVING status also keeps onDestroy from cancelling the store mid-write.
		setStatus(PlaylistStatus.SAVING);

		Intent playlistSavedIntent;
		// This replaces any load store, so a later cancel or onDestroy acts on the save store.
		store = new Playlist.PlaylistStore(playlist);
		if (store != null) {
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistSavedIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences stickyPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (stickyPrefs != null) {
			SharedPreferences.Editor prefsEditor = stickyPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. Because the value comes from preferences, it
	 * survives the service being destroyed.
	 */
	static PlaylistStatus readStatus(ContextWrapper applicationContext) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences stickyPrefs = applicationContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (stickyPrefs != null &&
			stickyPrefs.contains("STATUS")) {
			playlistStatus =
			PlaylistStatus.valueOf(stickyPrefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	/**
	 * The status extra is taken from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component without a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper applicationContext) {
		PlaylistStatus playlistStatus = readStatus(applicationContext);
		return (playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper applicationContext) {
		PlaylistStatus playlistStatus = readStatus(applicationContext);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper applicationContext) {
		PlaylistStatus playlistStatus = readStatus(applicationContext);
		return (playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}

}
