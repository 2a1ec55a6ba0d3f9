/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, and reports each
 * outcome through local broadcasts. Every step is also written as a PlaylistStatus name into
 * private SharedPreferences, so static helpers such as readStatus and isLoading can query progress
 * from any context. A load checks the file's age against the intent's max age before building, and
 * an expand merges string-array resources into the static current playlist, optionally followed by
 * a save. Cancel intents are caught on the main thread in onStartCommand, which sets the volatile
 * fields that the worker thread checks after its blocking calls return.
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

public class Audio491043_PlaylistManager extends IntentService {

	/**
	 * Cached copy of the last value given to setStatus; it is volatile because onDestroy reads it
	 * on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set to true by a cancel intent in onStartCommand; onHandleIntent reads it after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance; it is replaced by a successful load or
	 * expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio491043_PlaylistManager() {
		super("Audio491043_PlaylistManager");
	}

	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio491043_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies it when
		// maxAgeMilliSecs > 0; intents without this extra get the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader ends
	 * cancelled or failed. In the cancelled case the status is left as it was; a failed load sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) {
			try {
				// The time is taken before the read, so the time spent loading does not count
				// toward the file's age.
				long nowMilliSecs = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long ageMilliSecs = nowMilliSecs - playlistLoader.lastModified;
					// Example: with the default max of 86400000 and a file last modified 90000000
					// ms ago, the age is over the limit, so the status becomes STALE and null is
					// returned; a negative age, meaning a modification time in the future, is
					// treated as stale as well.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0l || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation, so it can receive a playlist that is then reported as
						// cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the status of the Playlist manager.
	 *
	 * @param ctx the calling context
	 * @return the current {@link PlaylistStatus}.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREF_STATUS)) {
			// The status is stored as an enum name by setStatus, so valueOf restores it; an absent
			// key leaves UNKNOWN.
			value = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return value;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;

		// A null playlist or a null or empty file name skips the save and falls through to the
		// ERROR_SAVING branch below.
		if (null != playlist && null != fileName && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;

			try {
				playlistLoader.save(this, fileName);
				saved = true;
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// Reached both for invalid arguments and for an IOException; setStatus runs first, so the
		// error broadcast carries ERROR_SAVING.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus call made right after this one sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast takes the status from the field, so callers must call setStatus before
		// this method.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (null != playlistId) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@SuppressWarnings("unused") 
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return PlaylistStatus.EXPANDING == readStatus(ctx);
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx); 
		// Counts EXPANDING as loading.
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx); 
		// Counts EXPANDING as saving as well, so during an expand both isLoading and isSaving
		// return true.
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method relies on this manager, and it is set here before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(Audio491043_PlaylistManager.this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left running; the expander below is cancelled
		// regardless of the status.
		if (PlaylistStatus.SAVING != status) {
			if (null != playlistLoader && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != playlistExpander && (playlistExpander.isExpanding() || playlistExpander.isSaving())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation is checked after the load whatever it returned, so a built
					// playlist is not broadcast or stored once a cancel has arrived.
					if (cancelled ||
							(null != playlistLoader && playlistLoader.isCancelled()) ||
							(null != playlistExpander && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (null != playlist) {
						if (null != playlist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// A null result that was not cancelled keeps the reason set by
						// loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING), and that reason is
						// sent in EXTRA_STATUS.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Reads the static field once, so the rest of the expand works on one playlist.
				Playlist defaultPlaylist = currentPlaylist;
				String defaultPlaylistId = null;
				if (null != defaultPlaylist) {
					defaultPlaylistId = defaultPlaylist.id;

					// Missing resource ids default to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing file name is null, which passes the empty-string check, so the
					// save still runs and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, defaultPlaylist.id);
						return;
					} else if (null != defaultPlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							playlistExpander = new Playlist.PlaylistExpander(defaultPlaylist.id, defaultPlaylist.name);
							if (null != playlistExpander) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source arrays of the
								// current one.
								playlistExpander.files = defaultPlaylist.files;
								playlistExpander.descriptions = defaultPlaylist.descriptions;
								playlistExpander.titles = defaultPlaylist.titles;
								playlistExpander.types = defaultPlaylist.types;
								expandedPlaylist = playlistExpander
										.expand(fileNames, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel that arrives during the expand takes priority over a built result.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, defaultPlaylistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before the expand;
						// currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(defaultPlaylist);
						if (null != expandedPlaylist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// savePlaylist sets SAVING, then SAVED or ERROR_SAVING, so the stored
							// status no longer reads EXPANDED after this call.
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, defaultPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// When no playlist has been loaded, currentPlaylist is null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// leaving this for clarity: already handling this action in onStartCommand()
			}
		}
	}

	static final String ACTION_PREFIX = "com.dev.app.aghani.chadia.Audio491043.PlaylistManager.";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; 
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Used by a load intent that carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;  // one day
	static final String EXTRA_FILENAME = "com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.dev.app.aghani.chadia.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =  "com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =  "com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =  "com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The SharedPreferences file name is the action prefix without its trailing dot.
     */
    private static final String NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handled here rather than in onHandleIntent() so a cancel takes effect while work is in progress
		if (null != intent) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// This runs on the main thread while onHandleIntent may be blocked in a load or
				// expand on the worker thread.
				cancelled = true;

				// cancel blocking loaders
				if(null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation of any
				// loader or expander still active.
				stopSelf();
			}
		}

		// The superclass call still queues the intent, so the cancel also reaches onHandleIntent,
		// where it has no effect.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
