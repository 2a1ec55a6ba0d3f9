/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: loads go through loadPlaylist, saves go through savePlaylist, and an expansion merges
 * string-array resources into the current playlist. Every step records a PlaylistStatus through
 * setStatus, which also writes it to private preferences so that the static readStatus and is*
 * helpers can check progress from any context. The static currentPlaylist is replaced by a
 * successful load or expansion, and save and expand both read it. A cancel arrives through
 * onStartCommand on the main thread, and the worker sees it through volatile fields.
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

public class Audio491031_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and by static callers. It is set by a successful load or expansion
     * and by setCurrentPlaylist, and it is the source that ACTION_EXPAND and ACTION_SAVE work on.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark the loader or
     * expander cancelled while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; onHandleIntent checks it after a load and before an expansion to
     * choose a CANCELLED_* status.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

  	public Audio491031_PlaylistManager() {
  		// The name labels the IntentService worker thread.
  		super("Audio491031_PlaylistManager");
  	}
  
    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no staleness limit;
     * without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio491031_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
  
    /**
     * Loads the playlist from the given file; returns null when it is missing,
     * stale (older than maxAgeMillis, if that is positive), cancelled or failed.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Kept in a field so that a CANCEL or onDestroy on the main thread can mark this loader
        // cancelled in the middle of a load.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (this.loader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load leaves the status unchanged and a failed one sets ERROR_LOADING;
                // both return null.
                if ((!this.loader.isCancelled()) && (!this.loader.isFailed())) {
                    final long lastSaved = this.loader.lastModified;
                    // Age is measured from the start of the load. Example: lastModified 4,000 and
                    // start 10,000 give 6,000, so with maxAgeMillis 5,000 the file is STALE; a
                    // negative age, where the timestamp is after the start, is also STALE.
                    final long timeSinceSaved = startTime - lastSaved;
                    if ((maxAgeMillis <= 0) || ((timeSinceSaved >= 0) && (timeSinceSaved <= maxAgeMillis))) {
                           playlist = this.loader.build(this);
                           // The status is FRESH before AudioService is notified, so a readStatus
                           // call made from that callback already sees the load as finished.
                           this.setStatus(PlaylistStatus.FRESH);
                         
                           AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the last status that setStatus persisted, so any component can check progress
     * without the service, and returns UNKNOWN when nothing has been stored yet. The stored text
     * must be a PlaylistStatus name, because valueOf throws IllegalArgumentException for any other
     * string.
     */
    static PlaylistStatus readStatus( final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.dev.app.aghani.chadia.Audio491031.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String storedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(storedStatus);
            }
        }

        return status;
    }

	 /**
	  * Static initialisers run in textual order, and every action and broadcast constant below
	  * concatenates this prefix, so this field must stay above them.
	  */
	 private static final String ACTION_PREFIX = getActionPrefix();
	 static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	 private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	 private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	 private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	 private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	 static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	 private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	 static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	 static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	 private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	 private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	 static final String EXTRA_FILENAME = "com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME";
	 private static final String EXTRA_FILES_RES_ID = "com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID";
	 private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	 static final String EXTRA_PLAYLIST_ID = "com.dev.app.aghani.chadia.PlaylistManager.extra.PLAYLIST_ID";
	 private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	 static final String EXTRA_STATUS = "com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS";
	 private static final String EXTRA_TITLES_RES_ID = "com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID";
	 private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static String getActionPrefix() {
		return "com.dev.app.aghani.chadia.Audio491031.PlaylistManager.";
	}

	/**
	 * Lets other code install the playlist that ACTION_SAVE and ACTION_EXPAND will work on; no
	 * broadcast is sent.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist){
		Audio491031_PlaylistManager.currentPlaylist=currentPlaylist;		
	}

    /**
     * A null or empty input fails at once with ERROR_SAVING and an error broadcast. Otherwise the
     * status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING if
     * the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field makes a CANCEL that arrives during the save reach this
            // saving loader rather than an earlier loading one.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (null != this.loader) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio491031_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(intent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory status first, because broadcastError and broadcastPlaylistNotLoaded
     * copy it into their intents. It then writes the status with commit, so readStatus sees it as
     * soon as this method returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = this.getSharedPreferences("com.dev.app.aghani.chadia.Audio491031.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

  	 /**
  	  * Sends the current status name, so each caller sets the failure status before calling this;
  	  * the filename and playlist id are added only when they are non-null.
  	  */
  	 private void broadcastError(final String filename, final String playlistId) {
         final Intent intent = new Intent();
         intent.setAction(Audio491031_PlaylistManager.BROADCAST_ERROR);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(Audio491031_PlaylistManager.EXTRA_STATUS, this.status.name());
         if (null != filename) intent.putExtra(Audio491031_PlaylistManager.EXTRA_FILENAME, filename);
         if (null != playlistId) intent.putExtra(Audio491031_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
         this.broadcaster.sendBroadcast(intent);
     }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and also in isSaving, so an expansion shows as both loading and
     * saving.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = Audio491031_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = Audio491031_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this broadcaster, and onHandleIntent runs only after
        // onCreate has set it.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a save in progress can
        // finish; an active expander is cancelled in every case.
        if ((this.status != PlaylistStatus.SAVING) && (null != this.loader) && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((null != this.expander) && (this.expander.isExpanding() || this.expander.isSaving())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms (24 hours) when the extra is absent; createLoadIntent
                // always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over the result: even a playlist that was built
                    // is reported as CANCELLED_LOADING if any cancel flag was set in the meantime.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        this.broadcastPlaylistLoaded(filename, playlist);

                    } else {
                        // Reached for stale, missing or failed files; the broadcast carries the
                        // status that loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        this.broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio491031_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    final String originalPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id defaults to 0, which getStringArray cannot resolve, so an
                    // EXPAND intent needs to supply all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only through the boolean extra and is skipped for an
                    // empty filename; a null filename passes this test and is later rejected by
                    // savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL that arrived before the expansion started stops here, before
                    // anything is built.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (null != this.expander) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the current playlist's arrays; the
                                // resource arrays are then passed to expand, and build produces
                                // the new playlist.
                                this.expander.files = playlist.files;
                                this.expander.descriptions = playlist.descriptions;
                                this.expander.titles = playlist.titles;
                                this.expander.types = playlist.types;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The original id is used because a cancelled or failed expansion has no new
                    // playlist to name.
                    if ((null != this.expander) && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, originalPlaylistId);
                    } else if (null != expandedPlaylist) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist); 
                    
                        this.broadcastPlaylistExpanded(filename, expandedPlaylist);

                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, originalPlaylistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; savePlaylist turns a null
                // playlist or filename into ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio491031_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before the broadcast is sent, so a receiver that calls
        // getCurrentPlaylist gets the playlist named by the broadcast id.
        Audio491031_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final String originalFilename, final Playlist expandedPlaylist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As in broadcastPlaylistLoaded, the expanded playlist becomes current before receivers
        // are told, and before any save that follows in onHandleIntent.
        Audio491031_PlaylistManager.currentPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

	 /**
	  * Runs on the main thread for each start request, before IntentService queues the intent for
	  * the worker, so a CANCEL takes effect at once instead of waiting behind the current job.
	  */
	 @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        if (intent != null) {
	            final String action = intent.getAction();
	            if (Audio491031_PlaylistManager.ACTION_CANCEL.equals(action)) {
	                this.cancelled = true;
	                if (null != this.loader) {
	                    // Setting the state directly lets the running loader see that it is
	                    // cancelled, and onHandleIntent then reports CANCELLED_LOADING.
	                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	                }
	                if (null != this.expander) {
	                    this.expander.cancel();
	                }
	                this.stopSelf();
	            }
	        }

	        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
	        return super.onStartCommand(intent, flags, startId);
	    }

}
