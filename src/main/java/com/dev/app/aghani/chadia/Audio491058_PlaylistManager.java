/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action: load goes through
 * loadPlaylist and its age check, expand combines the static loadedPlaylist with string-array
 * resources through Playlist.PlaylistExpander and can then save, and save writes loadedPlaylist
 * through savePlaylist. Every phase records its status with setStatus, both in a field and in
 * private SharedPreferences, so the static helpers can query it without a service instance. Cancel
 * intents are caught in onStartCommand on the main thread, which flags the live loader or expander
 * while the worker is still busy.
 */
package com.dev.app.aghani.chadia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio491058_PlaylistManager extends IntentService {

	/**
	 * Extras use a different string prefix from actions and broadcasts, so senders and receivers
	 * must use these constants rather than build the keys themselves.
	 */
	static public final String ACTION_PREFIX = "com.dev.app.aghani.chadia.Audio491058.PlaylistManager.";

	static public final String ACTION_LOAD           = ACTION_PREFIX + "action.LOAD";
	static public final String ACTION_EXPAND         = ACTION_PREFIX + "action.EXPAND";
	static public final String ACTION_SAVE           = ACTION_PREFIX + "action.SAVE";
	static public final String ACTION_CANCEL         = ACTION_PREFIX + "action.CANCEL";

	static public final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static public final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static public final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

	static public final String EXTRA_FILENAME                  = "com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME";
	static public final String EXTRA_FILES_RES_ID              = "com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID             = "com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID       = "com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID        = "com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static public final String EXTRA_SAVE_AFTER_EXPANDING      = "com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static public final String EXTRA_PLAYLIST_ID               = "com.dev.app.aghani.chadia.PlaylistManager.extra.PLAYLIST_ID";
	static public final String EXTRA_MAX_AGE_MILLISECS         = "com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static public final String EXTRA_STATUS                    = "com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives each service instance. It is set after a successful load, replaced by
	 * the expanded playlist, and read by the expand and save branches.
	 */
	static private Playlist loadedPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. broadcastError and the NOT_LOADED broadcast send
	 * this field's value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader  playlistLoader = null;
	private volatile Playlist.PlaylistExpander  playlistExpander = null;
	/**
	 * Set by ACTION_CANCEL on the main thread; it is checked after a load finishes and before an
	 * expander is built.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Assigned in onCreate. Every broadcast goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process get them.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager = null;

	public Audio491058_PlaylistManager() {
		super("Audio491058_PlaylistManager");
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is built.
	 * Without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {

		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio491058_PlaylistManager.class);

	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

	    return intent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * These helpers read SharedPreferences, not the status field, so they report the last status
	 * written by any run, even after the service is gone.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This preferences name must match the one in setStatus, or reads will always return
		// UNKNOWN.
		final SharedPreferences statePrefs = ctx.getSharedPreferences("com.dev.app.aghani.chadia.Audio491058.PlaylistManager", MODE_PRIVATE);

		if (statePrefs != null && statePrefs.contains("STATUS")) {
			final String statusText = statePrefs.getString("STATUS", status.name());

			status = PlaylistStatus.valueOf(statusText);
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is not marked CANCELLED, so a save in progress is
		// left to finish. The expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isSaving()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is busy. The intent still reaches super and is queued,
			// and the matching onHandleIntent branch does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The fallback is 1000 * 60 * 60 * 24 = 86,400,000 ms. createLoadIntent always
				// sets this extra to 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);	// 1 day

				// A null or empty filename skips loading and sends an error broadcast with status
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if loadPlaylist built a playlist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// if the playlist was loaded successfully, send a broadcast
						if (playlist != null) {
							// send a broadcast that the playlist was loaded
					        final Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					        // The static field is set before the broadcast, so receivers that call
					        // getLoadedPlaylist get the new playlist.
					        loadedPlaylist = playlist;

					        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						final Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				        // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or
				        // ERROR_LOADING.
				        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// sanity check, make sure we have a loaded playlist to expand
				Playlist playlistExpanded = null;
				// This local snapshot keeps later reads on the same object, even though the static
				// field is replaced after a successful expand.
				final Playlist loadedPlaylist = Audio491058_PlaylistManager.loadedPlaylist;

				setStatus(PlaylistStatus.EXPANDING);

				if (loadedPlaylist != null) {
					final String loadedPlaylistId = loadedPlaylist.id;
					// A missing extra yields 0, and Resources.getStringArray(0) throws
					// Resources.NotFoundException, which is not caught here.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before this point ends the expand before any expander
					// or resources are created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						// create the playlist expander
						final Resources resources = this.getResources();

						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

							if (playlistExpander != null) {
								// load the resources
								final String[] filesRes = resources.getStringArray(filesResId);
								final String[] titlesRes = resources.getStringArray(titlesResId);
								final String[] descriptionsRes = resources.getStringArray(descriptionsResId);
								final String[] trackTypesRes = resources.getStringArray(trackTypesResId);

								// The expander is seeded with the loaded playlist's current arrays
								// before expand receives the four resource arrays.
								playlistExpander.files = loadedPlaylist.files;
								playlistExpander.descriptions = loadedPlaylist.descriptions;
								playlistExpander.titles = loadedPlaylist.titles;
								playlistExpander.types = loadedPlaylist.types;

								// expand the playlist
								final Playlist.PlaylistExpander expander = playlistExpander.expand(filesRes, titlesRes, descriptionsRes, trackTypesRes);

								playlistExpanded = expander.build();
							}
						}
					}

					// An expander cancelled mid-run reports CANCELLED_EXPANDING, even if build
					// returned a playlist.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else if (playlistExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the pre-expansion snapshot, because the static field
						// is only replaced a few lines below.
						AudioService.onPlaylistExpanded(loadedPlaylist);

						if (playlistExpanded != null) {
							// send a broadcast that the playlist was expanded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Later SAVE requests and getLoadedPlaylist calls now see the expanded
							// playlist.
							Audio491058_PlaylistManager.loadedPlaylist = playlistExpanded;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs after the expanded broadcast, on the same worker thread.
						// Status then moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlistExpanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else {
					// With no loaded playlist, the error broadcast has neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is loaded now; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the playlist is stale, missing, failed or cancelled, with status set to
	 * STALE, NOT_FOUND or ERROR_LOADING. A cancel sets no status here and is left to the caller.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can mark this loader CANCELLED.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The time is taken before load, so time spent loading does not count toward the
				// file's age.
				final long nowMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// if the playlist was not canceled and we didn't run into an error, proceed
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// if the max age is 0 or the playlist is not stale, go ahead and load it
					long ageMillis = nowMillis - playlistLoader.lastModified;

					// Example: with maxAgeMillis 86,400,000 and lastModified 90,000,000 ms before
					// now, the age exceeds the maximum, so the result is STALE and null. A
					// negative age, from a timestamp in the future, is also stale. A maxAgeMillis
					// of 0 or less skips the check.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.build(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent sends
						// the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING, then writes through a
	 * new loader wrapped around the playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// save the playlist
			setStatus(PlaylistStatus.SAVING);

			// Stored in playlistLoader so a cancel can reach it; onDestroy leaves it alone while
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// send a broadcast that the playlist was saved
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					localBroadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(final PlaylistStatus status) {
		// The field is updated first for broadcastError. commit then writes synchronously, so
		// readStatus elsewhere sees the value as soon as this returns.
		this.status = status;

		final SharedPreferences statePrefs = getSharedPreferences("com.dev.app.aghani.chadia.Audio491058.PlaylistManager", MODE_PRIVATE);

		if (statePrefs != null) {
			final SharedPreferences.Editor editor = statePrefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// send a broadcast that an error occurred
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
