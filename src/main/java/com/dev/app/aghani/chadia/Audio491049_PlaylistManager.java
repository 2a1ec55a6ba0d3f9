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
 * Load, expand and save intents run one at a time on the IntentService worker thread. CANCEL also
 * takes effect at once in onStartCommand on the main thread, which is why the fields shared with
 * it are volatile.
 */
public class Audio491049_PlaylistManager extends IntentService {

	// =========================================================================
	// Constants
	// =========================================================================

	public static final String ACTION_PREFIX
			= "com.dev.app.aghani.chadia.Audio491049.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String BROADCAST_PREFIX
			= ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED
			= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
			= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED
			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED
			= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR
			= BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys use their own prefix, not ACTION_PREFIX. Senders must use these constants so the
	 * keys match.
	 */
	public static final String EXTRA_PREFIX = "com.dev.app.aghani.chadia.PlaylistManager.extra.";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING
			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Same as ACTION_PREFIX without its trailing dot, e.g. "...Audio491049.PlaylistManager."
	 * becomes "...Audio491049.PlaylistManager".
	 */
	public static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	public static final String PREFERENCES_KEY_STATUS = "STATUS";

	// =========================================================================
	// Member data
	// =========================================================================

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so a loaded playlist outlives this service instance, which stops once its queue is
	 * empty. A later EXPAND in a new instance can still find it.
	 */
	private static Playlist currentPlaylist;

	// =========================================================================
	// Constructor
	// =========================================================================

	public Audio491049_PlaylistManager() {
		super("Audio491049_PlaylistManager");
	}

	// =========================================================================
	// Static methods for getting and putting things from and into intents
	// =========================================================================

	static Intent createLoadIntent(Context aContext, String aFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, aContext,
				Audio491049_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, aFilename);
		// Zero means no age limit in loadPlaylist. Without this extra the default is 86400000 ms,
		// which is 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// =========================================================================
	// Public and package static methods
	// =========================================================================

	/**
	 * Get the current status of the playlist manager by reading the status
	 * stored in the preferences. If we don't get a value, we return UNKNOWN.
	 *
	 * @param aContextWrapper ContextWrapper used to read the preferences.
	 * @return Either the stored status, or UNKNOWN
	 */
	static PlaylistStatus readStatus(ContextWrapper aContextWrapper) {
		// The status lives in preferences so other components can check it without a running
		// service.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences;
		preferences = aContextWrapper.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREFERENCES_KEY_STATUS)) {
			String statusString = preferences.getString(PREFERENCES_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// setStatus only ever stores enum names, so this reads back one of those.
			status = PlaylistStatus.valueOf(statusString);
		} else {
			status = PlaylistStatus.UNKNOWN;
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// =========================================================================
	// Public and package static methods for checking the status
	// =========================================================================

	static boolean isExpanding(ContextWrapper aContextWrapper) {
		return readStatus(aContextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the playlist is either loading or expanding (i.e. loading
	 * via the expander).
	 *
	 * @param aContextWrapper ContextWrapper to get the status.
	 * @return True if the status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper aContextWrapper) {
		PlaylistStatus status = readStatus(aContextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Checks whether the playlist is either saving or expanding (which can
	 * happen at the same time).
	 *
	 * @param aContextWrapper ContextWrapper to get the status.
	 * @return True if the status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper aContextWrapper) {
		PlaylistStatus status = readStatus(aContextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	// =========================================================================
	// Overriden IntentService methods.
	// =========================================================================

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the broadcast manager for sending local broadcasts.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expansion that is still in progress.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isSaving() || this.loader.isLoading()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if ((this.expander != null) && (this.expander.isSaving() || this.expander.isExpanding())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent aIntent) {
		if (aIntent != null) {
			String action = aIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = aIntent.getStringExtra(EXTRA_FILENAME);
				// With no extra, files older than 24 hours count as stale.
				long maxAge = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				Intent response;
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Copy the flag so we have a consistent view for the next set of ifs.
				boolean isCancelled = this.cancelled;

				if (isCancelled
						|| ((this.loader != null) && this.loader.isCancelled())
						|| ((this.expander != null) && this.expander.isCancelled())) {
					// A playlist that did load is dropped here, so currentPlaylist keeps its
					// previous value.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						// Fill in the intent
						response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// Set the current playlist so that we can expand it later.
						currentPlaylist = playlist;
						// Put in the extras
						response.putExtra(EXTRA_FILENAME, filename);
						response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Send it
						broadcastManager.sendBroadcast(response);
					}
					return;
				}
				else {
					response = new Intent();
					response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					// Fill in the intent
					response.putExtra(EXTRA_STATUS, this.status.name());
					response.putExtra(EXTRA_FILENAME, filename);
					// Send it
					broadcastManager.sendBroadcast(response);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// We need the current playlist
				Playlist original = currentPlaylist;
				if (original == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Get the ID so we can report errors
				String playlistId = original.id;
				// All four IDs are needed. 0 is never a valid resource ID, so getStringArray would
				// throw for a missing one.
				int filesResID = aIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = aIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = aIntent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename)
						&& aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				// If cancel arrived before this intent was handled, nothing is built.
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Report the failure with the playlist ID only.
					broadcastError(null, original.id);
					return;
				} else {
					// Get the resources to expand the playlist
					Resources resources = this.getResources();
					if (resources != null) {
						// Get ready
						this.expander = new Playlist.PlaylistExpander(original.id, original.name);
						if (this.expander != null) {
							// First, get the arrays of file IDs and titles, and
							// descriptions and track types
							String[] filesToExpand = resources.getStringArray(filesResID);
							String[] titlesToExpand = resources.getStringArray(titlesResID);
							String[] descriptionsToExpand = resources.getStringArray(descriptionsResID);
							String[] trackTypesToExpand = resources.getStringArray(trackTypesResID);
							// Pass in the attributes to expand the playlist
							this.expander.files = original.files;
							this.expander.descriptions = original.descriptions;
							this.expander.titles = original.titles;
							this.expander.types = original.types;
							// Build the expanded playlist
							playlist = this.expander.expand(filesToExpand, titlesToExpand,
									descriptionsToExpand, trackTypesToExpand).build();
						}
					}
				}
				// Checked after build because cancel() may be called from onStartCommand or
				// onDestroy while tracks are being added.
				if ((this.expander != null) && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Report the failure with the playlist ID only.
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// The service receives the playlist as it was before expansion. The expanded
					// one becomes currentPlaylist below.
					AudioService.onPlaylistExpanded(original);
					// Fill in the intent
					if (playlist != null) {
						Intent response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_EXPANDED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						// Set the current playlist to the expanded one.
						currentPlaylist = playlist;
						response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(response);
					}
					// savePlaylist moves the status on to SAVING, then SAVED or ERROR_SAVING, so
					// EXPANDED does not stay as the final status.
					if (save) {
						this.savePlaylist(playlist, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Report the failure with the playlist ID only.
					broadcastError(null, playlistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded yet, this is null and savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = aIntent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
		int result;
		if (aIntent != null) {
			String action = aIntent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Kill any active loading or expansion.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// super.onStartCommand still queues the CANCEL intent. onHandleIntent then does
				// nothing with it.
				stopSelf();
			}
		}
		result = super.onStartCommand(aIntent, aFlags, aStartId);
		return result;
	}

	// =========================================================================
	// Non-public methods
	// =========================================================================

	/**
	 * Loads a playlist file.
	 *
	 * @param aFilename the playlist file name.
	 * @param aMaxAgeInMillis the maximum age the file may be in milliseconds.
	 * @return the loaded Playlist.
	 */
	private Playlist loadPlaylist(String aFilename, long aMaxAgeInMillis) {
		Playlist playlist = null;

		// Create the loader. If we can't, get out.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			// The result goes into a local variable; the caller makes it the
			// current playlist only if loading succeeded.
			try {
				// Taken before open, so age is measured from when loading started.
				long timestamp = System.currentTimeMillis();
				// The loader opens the file and sets a couple of member data
				// variables we'll use.
				this.loader.load(this,
						aFilename);
				if (!this.loader.isCancelled() &&
						!this.loader.isFailed()) {
					// A negative age means the file timestamp is in the future. It is treated as
					// stale unless there is no age limit. Example: a limit of 86400000 and an age
					// of 90000000 gives STALE.
					long age = timestamp - this.loader.lastModified;
					if ((aMaxAgeInMillis <= 0) ||
							((age >= 0) && (age <= aMaxAgeInMillis))) {
						// The status becomes FRESH and the audio service gets the playlist before
						// the caller sends any broadcast.
						playlist = this.loader.build(this);
						this.setStatus(PlaylistStatus.FRESH);
						// Get it into the service right away.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				} else if (this.loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * Stores a playlist to storage.
	 *
	 * @param aPlaylist Playlist, the playlist to store.
	 * @param aFilename String, the filename to save it to.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		if ((aPlaylist == null) ||
				(aFilename == null) || "".equals(aFilename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Replaces any reading loader. onDestroy sees SAVING and does not cancel this one.
		this.loader = new Playlist.PlaylistLoader(aPlaylist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this,
					aFilename);
			this.setStatus(PlaylistStatus.SAVED);
			Intent response = new Intent();
			response.setAction(BROADCAST_PLAYLIST_SAVED);
			response.addCategory(Intent.CATEGORY_DEFAULT);
			response.putExtra(EXTRA_FILENAME, aFilename);
			broadcastManager.sendBroadcast(response);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
		}
	}

	/**
	 * Sets the status, and stores it in the shared preferences.
	 *
	 * @param aStatus the new Status to assign.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		// Kept in a field for broadcastError and onDestroy. It is also written to preferences for
		// the static readers.
		this.status = aStatus;
		SharedPreferences preferences;
		preferences = this.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor;
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_KEY_STATUS, aStatus.name());
				// commit writes at once, so a status check made right after sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error.
	 *
	 * @param aFilename the filename to report to.
	 * @param aPlaylistId the playlist ID to report with.
	 */
	private void broadcastError(String aFilename, String aPlaylistId) {
		// This reports this.status, so every caller sets the status first.
		Intent response = new Intent();
		response.setAction(BROADCAST_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_STATUS, this.status.name());
		if (aFilename != null) {
			response.putExtra(EXTRA_FILENAME, aFilename);
		}
		if (aPlaylistId != null) {
			response.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		}
		broadcastManager.sendBroadcast(response);
	}
}
