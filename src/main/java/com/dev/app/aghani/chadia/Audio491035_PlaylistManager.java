/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so other components can poll it through readStatus and
 * the is* helpers. The loaded or expanded playlist is kept in a static field that later expand and
 * save requests read. Cancel intents are handled in onStartCommand on the main thread: it sets
 * flags on the running loader or expander, and the worker checks them after load or expand
 * returns.
 */
package com.dev.app.aghani.chadia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dev.app.aghani.chadia.Playlist.PlaylistExpander;
import com.dev.app.aghani.chadia.Playlist.PlaylistLoader;
import com.dev.app.aghani.chadia.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists off the main thread.
 */
public class Audio491035_PlaylistManager extends IntentService {
	
    /**
     * Static, so it outlives a single service instance. Load and expand replace it, and expand and
     * save read it, as can callers through the accessors below.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
    
    /**
     * Written on the worker thread and read by onDestroy on the main thread. It mirrors the
     * PREF_STATUS preference that setStatus keeps in step.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Held in fields so that onStartCommand and onDestroy, which run on the main thread, can
     * cancel the operation the worker is running.
     */
    volatile private PlaylistLoader loader = null;
    volatile private PlaylistExpander expander = null;
    
    /**
     * Only ever set to true, so once a cancel arrives, later load and expand intents handled by
     * this instance report cancellation.
     */
    volatile private boolean cancelled = false;
    
	// Action constants
	private static final String ACTION_PREFIX	= "com.dev.app.aghani.chadia.Audio491035.PlaylistManager.";
	/**
	 * Intent actions are namespaced under ACTION_PREFIX, which getActionPrefix exposes to callers.
	 */
	private static final String ACTION_LOAD 	= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND	= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE 	= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL 	= ACTION_PREFIX + "action.CANCEL";

	// Broadcast constants
	private static final String BROADCAST_PREFIX			= ACTION_PREFIX + "broadcast.";
	/**
	 * These actions are sent only through LocalBroadcastManager, so they reach receivers within
	 * this app's process.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED	= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR				= BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	// Extras
	private static final String EXTRA_PLAYLIST_ID 		= "com.dev.app.aghani.chadia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME	 		= "com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME";
	/**
	 * Carries PlaylistStatus.name(), so receivers can tell which failure produced an error or
	 * not-loaded broadcast.
	 */
	private static final String EXTRA_STATUS	 		= "com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Preference keys/names
	private static final String PREFS_NAME	= "com.dev.app.aghani.chadia.Audio491035.PlaylistManager";
	/**
	 * Stores the status enum's name; setStatus writes it and readStatus parses it back with
	 * valueOf.
	 */
	private static final String PREF_STATUS	= "STATUS";
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio491035_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Any stored value came from name(), so
	 * valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, because an expand request can end by saving the result.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Intent creation methods
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio491035_PlaylistManager.class);
		// Without the max-age extra, onHandleIntent would fall back to its one-day default.
		// Intents built here therefore skip the staleness check in loadPlaylist.
		result.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 accepts a playlist of any age
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
					
    public Audio491035_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio491035_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so every broadcast helper can
        // rely on this being set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as each start request arrives, even while
		// the worker is busy with an earlier intent. That lets a cancel act immediately instead of
		// waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				// loadPlaylist checks isCancelled() once load() returns.
				loader.state = LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}

			// Stopping the service leads to onDestroy, which also cancels a loader or expander
			// that is still loading, expanding or saving.
			stopSelf();
		}
		
		// The cancel intent is still queued here, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist then dispatches its items to the {@link AudioService}
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	// Returns null on cancellation, failure, a stale file or a missing file; each case except
    	// cancellation records its own status for the caller's broadcast.
    	Playlist result = null;
    	loader = new PlaylistLoader();
    	if (loader != null) {
    		try {
				// Captured before load() so that the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);

				// If cancelled before or during loading, or if the load failed, return null.
				if (loader.isCancelled() || loader.isFailed()) {
					// A cancelled load sets no status here; onHandleIntent sets CANCELLED_LOADING
					// after this returns.
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Example: with the one-day default of 86,400,000 ms and a file modified
				// 90,000,000 ms ago, the age exceeds the limit and the result is STALE. A negative
				// age (modified after now) is also stale, and a limit of 0 skips the check.
				long ageMillisecs = now - loader.lastModified;
				
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				result = loader.build(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears about the playlist before onHandleIntent publishes it and
				// broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(result);
    		} catch (FileNotFoundException je) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ie) {
    			ie.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return result;
    }
    
    private void broadcastPlaylistLoaded(String filename, String playlistId) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILENAME, filename);
    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(broadcast);
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The current status travels in the extra, so setStatus must be called before this. Filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when loadPlaylist returns null without cancellation, with the status explaining why:
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcast);
    }
    
    private void broadcastPlaylistExpanded(String id) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
    	broadcastManager.sendBroadcast(broadcast);
	}
   
    @Override
    protected void onHandleIntent(Intent intent) {
    	// Intents arrive here one at a time, in order, on the worker thread. Each branch records
    	// its starting status before doing any work.
    	if (intent != null) {
	        final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Defaults to one day
	            final long maxAgeMillisecs = 
	            		intent.getLongExtra(
	            				EXTRA_MAX_AGE_MILLISECS,
	            				86400000L);
	        	// A null or empty filename is reported as ERROR_LOADING without attempting a load.
	        	if (filename != null && !"".equals(filename)) {
	        		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// If cancelled, return.
	        		if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							// Made current before the broadcast, so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							broadcastPlaylistLoaded(filename, playlist.id);
						}
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
	        		return;
	        	} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = currentPlaylist;
	        	if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
	        	}
	        	String originalId = playlist.id;
	        	// Each resource id defaults to 0 when its extra is absent, and
	        	// Resources.getStringArray throws Resources.NotFoundException for an id it cannot
	        	// find.
	        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// An empty filename disables saving whatever the flag says. A null filename passes
	        	// this test, and savePlaylist then reports ERROR_SAVING.
	        	boolean saveAfterExpanding = !"".equals(filename) 
	        			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	
	        	// If cancelled before expanding, skip doing it.
				Playlist expandedPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					expandedPlaylist = expandPlaylist(playlist,
		        			filesResId,
		        			titlesResId,
		        			descriptionsResId,
		        			trackTypesResId);
				} else {
					expandedPlaylist = null;
				}

				// If cancelled while expanding, report it and stop.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);
					return;
				}
				
	        	if (expandedPlaylist != null) {
	        		setStatus(PlaylistStatus.EXPANDED);
	        		AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						// Replaced before the broadcast, so receivers read the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastPlaylistExpanded(expandedPlaylist.id);	        			
	        		}
		        	// Saving runs inside the same intent, so the status goes from EXPANDED to
		        	// SAVING and then to SAVED or ERROR_SAVING.
		        	if (saveAfterExpanding) {
		        		savePlaylist(expandedPlaylist, filename);
		        	}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
				}
	        	return;
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Because intents are handled in order, a save queued after a load or expand
	        	// writes the playlist that request produced.
	        	savePlaylist(currentPlaylist, filename);
	        	return;
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Do nothing, we'll handle this in onStartCommand instead
	        	return;
	        }
	    }
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING
    	// with an error broadcast. Success returns early so it skips that path.
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field, so onDestroy and a cancel intent can reach the save too.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    /**
     * The new playlist keeps the original id and name, gets the source's track arrays copied onto it,
     * and gets its items from the four string-array resources.
     */
    private Playlist expandPlaylist(Playlist playlist, 
			int filesResId,
			int titlesResId,
			int descriptionsResId,
			int trackTypesResId) {
    	Playlist result = null;
    	Resources resources = getResources();
    	
    	if (resources != null) {
        	
        	// Stored in the field before expand() runs, so a cancel arriving mid-expansion can
        	// reach it.
        	expander = new PlaylistExpander(playlist.id, playlist.name);
    	
	    	if (expander != null) {
	    		String[] files = resources.getStringArray(filesResId);
	    		String[] titles = resources.getStringArray(titlesResId);
	    		String[] descriptions = resources.getStringArray(descriptionsResId);
	    		String[] trackTypes = resources.getStringArray(trackTypesResId);
	        	expander.files = playlist.files;
	    		expander.titles = playlist.titles;
	    		expander.descriptions = playlist.descriptions;
	    		expander.types = playlist.types;
	    		result = expander
	    		  .expand(files, titles, descriptions, trackTypes)
	    		  .build();
	    	}
    	}
    	
    	return result;
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus called from another
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }

    @Override
    public void onDestroy() {
    	// While the status is SAVING the loader is left alone, so a save in progress finishes. The
    	// expander is cancelled in either case if it is still expanding or saving.
    	if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = LoaderState.CANCELLED;
			}
    	}

        if (expander != null && (expander.isExpanding() || expander.isSaving())) {
			expander.cancel();
    	}

        super.onDestroy();
    }

}
