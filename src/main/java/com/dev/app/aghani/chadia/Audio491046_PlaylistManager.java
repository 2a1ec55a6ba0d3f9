/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so static helpers such as getStatus and
 * isExpanding can read progress from any Context without a service instance. Results go out
 * through LocalBroadcastManager as loaded, not-loaded, expanded, saved or error intents carrying
 * the filename, playlist id or status name. Expand and save both read the static currentPlaylist,
 * which only a successful load or expand sets, so a load must come first. Cancel intents are
 * caught in onStartCommand on the main thread and flag the running loader or expander.
 */
package com.dev.app.aghani.chadia;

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
 * PlaylistManager is an IntentService which does the work of loading,
 * expanding and saving playlists in a background thread without blocking the
 * UI. A LocalBroadcastManager is used to send intents to listeners indicating
 * the events or transitions which have occurred, or if an error occurred.
 * 
 * A playlist is initially loaded via an intent containing the filename of the
 * playlist. The loaded playlist is then expanded using an intent specifying the
 * string array resources of the tracks to add to it.
 */
public class Audio491046_PlaylistManager extends IntentService {
	static final String BASE_NAME = "com.dev.app.aghani.chadia.Audio491046.PlaylistManager";
	/**
	 * Action strings are built from BASE_NAME, while extras use the separate EXTRA_PREFIX below,
	 * so keys and actions never collide.
	 */
	static final String ACTION_PREFIX = BASE_NAME + ".action.";
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String BROADCAST_PREFIX = BASE_NAME + ".broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String EXTRA_PREFIX = "com.dev.app.aghani.chadia.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	/**
	 * Key under which setStatus stores the status enum name in the SharedPreferences file named
	 * BASE_NAME.
	 */
	private static final String STATUS_SHARED_PREF_NAME = "STATUS";
	// Object used to load and save playlists
	private volatile Playlist.PlaylistLoader loader;
	// Object required to expand playlists
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * writes this on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// This latest playlist that has been loaded and/or expanded
	private static Playlist currentPlaylist;
	// True if we have been asked to cancel any work in progress
	private volatile boolean cancelled;

	public Audio491046_PlaylistManager() {
		super("Audio491046_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service that loads the named playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio491046_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without
		// this extra gets the one-day default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns the built playlist, or null when the file is stale, missing, failed or cancelled; in
	 * each case the reason is left in status for the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the age is measured against the moment loading started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.lastModified;
					// Example: maxAgeMillis 86400000 with a file last modified 90000000 ms ago
					// gives age > max, so the status becomes STALE. A negative age, meaning a
					// timestamp in the future, is also treated as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the new playlist before onHandleIntent broadcasts
					// it.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus. It returns UNKNOWN when nothing has been stored
	 * yet. A stored name that matches no constant would make valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper myApp) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = myApp.getSharedPreferences(BASE_NAME,
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_SHARED_PREF_NAME)) {
			String statusStr = settings.getString(STATUS_SHARED_PREF_NAME,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	public static String getActionPrefix() {
		return BASE_NAME + ".";
	}

	/**
	 * Lets other components set the playlist that a later expand or save request will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist and a null or empty filename with ERROR_SAVING and an error
	 * broadcast. On success it sets SAVED and broadcasts BROADCAST_PLAYLIST_SAVED with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is wrapped around the existing playlist so its save can serialise it. It
			// is kept in the field so cancel and onDestroy can reach it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Send a broadcast indicating the playlist was saved
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// Returning here skips the shared failure path below, which both the
					// IOException and the rejected-argument cases fall through to.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory status and persists its name. commit writes synchronously, so a static
	 * getStatus call made afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(BASE_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_SHARED_PREF_NAME, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name is always included, while the filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Each of these helpers reads the persisted status, so it works from any ContextWrapper even
	 * when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper myApp) {
		boolean isExpanding = (getStatus(myApp) == PlaylistStatus.EXPANDING);
		return isExpanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper myApp) {
		PlaylistStatus status = getStatus(myApp);
		boolean isLoadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper myApp) {
		PlaylistStatus status = getStatus(myApp);
		boolean isSavingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return isSavingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcast manager is obtained here because every broadcast helper needs it, and
		// onHandleIntent runs only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		return;
	}

	@Override
	public void onDestroy() {
		// A loader that is saving while status is SAVING is left running. Otherwise an active
		// loader is marked CANCELLED, and an active expander is cancelled, as the service stops.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isExpanding() || expander.isSaving()))
			expander.cancel();
		super.onDestroy();
		return;
	}

	/**
	 * This method is invoked on the worker thread with a request to process. In
	 * this method, the actual time-consuming work is done.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before any work starts so isLoadingOrExpanding reports true
				// at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, one day, when the extra is absent; createLoadIntent
				// always supplies 0 instead.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist object was returned.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Send a broadcast indicating the playlist data was loaded
						// successfully
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Becomes the playlist that later expand and save requests read.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Send a broadcast indicating playlist loading failed
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local copy is taken so the static field can be replaced later in this method
				// without changing which playlist is being expanded.
				Playlist currentPlaylist_local = currentPlaylist;
				if (currentPlaylist_local != null) {
					String playlistId = currentPlaylist_local.id;
					int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// The save-after-expanding flag is ignored for an empty filename. A null
					// filename still reads the flag, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Checked before the expander is built, so a cancel that arrived earlier skips
					// the resource reads entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist_local.id);
						return;
					} else if (currentPlaylist_local != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is kept in the field so onStartCommand and onDestroy
							// can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(
									currentPlaylist_local.id,
									currentPlaylist_local.name);
							if (expander != null) {
								/*
								 * Get parallel arrays of file names, titles,
								 * descriptions and track types from the passed
								 * resource IDs.
								 */
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								/*
								 * copy the playlist's details to the expander
								 */
								expander.files = currentPlaylist_local.files;
								// The expander starts from the current playlist's tracks, and
								// expand then adds the resource arrays to them.
								expander.descriptions = currentPlaylist_local.descriptions;
								expander.titles = currentPlaylist_local.titles;
								expander.types = currentPlaylist_local.types;

								/*
								 * now expand the playlist
								 */
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand wins over a built playlist, as in the load branch.
					if ((expander != null && expander.isCancelled())) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService
								.onPlaylistExpanded(currentPlaylist_local);

						// Send a broadcast indicating the playlist was successfully
						// expanded
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a following save
							// request writes the expanded version.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Save the expanded playlist if "saveAfterExpanding"
						// option was selected
						if (saveAfterExpanding) {
							// Saves only after the expanded broadcast, so listeners receive
							// EXPANDED and then SAVED or ERROR.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no playlist has been loaded or set; the error broadcast carries
					// no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist replaces this with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
		return;
	}

	/*
	 * Cancel requests are handled here, before they reach the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach work
		// already running in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onHandleIntent checks this flag after loading and before expanding.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Every intent, cancel included, still goes to the superclass, which queues it for
		// onHandleIntent; there the cancel action does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
