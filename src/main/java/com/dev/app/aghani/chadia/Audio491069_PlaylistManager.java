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
 * An IntentService for managing the current playlist.
 * Handles actions in the Intents via the onHandleIntent() callback.
 */
public class Audio491069_PlaylistManager extends IntentService {

	public static String getPrefix() {
		// The trailing dot lets the action and broadcast names be built by appending to this
		// prefix. The shared preferences name is this prefix with that last character cut off.
		return "com.dev.app.aghani.chadia.Audio491069.PlaylistManager.";
	}
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix()+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix()+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getPrefix()+"broadcast.ERROR";
	// Actions
	private static final String ACTION_CANCEL = getPrefix()+"action.CANCEL";
	private static final String ACTION_LOAD = getPrefix()+"action.LOAD";
	private static final String ACTION_EXPAND = getPrefix()+"action.EXPAND";
	private static final String ACTION_SAVE = getPrefix()+"action.SAVE";
	// Extra data fields
	private static final String EXTRA_FILES_RES_ID = "com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// We allow the caller to specify a different default max playlist age
	private static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dev.app.aghani.chadia.PlaylistManager.extra.PLAYLIST_ID";
	// Shared preferences
	private static final String SHARED_PREFERENCES_NAME = getPrefix().substring(0,getPrefix().length()-1);
	private static final String SHARED_PREF_STATUS = "STATUS";

	/**
	 * We store the loader and expander here for possible cancellation later
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// The playlist shared by all users of this class
	private static Playlist currentPlaylist;
	
	/**
	 * The system needs a public no-argument constructor to create the service. The name passed up
	 * is given to the IntentService worker thread.
	 */
	public Audio491069_PlaylistManager() {
		super(Audio491069_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * This reads the status from preferences, not from the field, so static callers outside the
	 * service see the last status any instance wrote. It returns UNKNOWN until a status has been
	 * stored. The stored text must match a PlaylistStatus constant name, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	// Try getting it from preferences as it may have been changed by some other worker class
    	if (pref != null && pref.contains(SHARED_PREF_STATUS)) {
    		// Retrieve string status and convert to enum
    		String s = pref.getString(SHARED_PREF_STATUS,status.name());
    		status = PlaylistStatus.valueOf(s);
    	}
    	return status;
	}
	
    /**
     * Returns an Intent to load a playlist with the specified filename.
     * 
     * @param context 	The calling context
     * @param filename	The filename of the playlist to load
     * @return			The Intent to use
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// Construct the Intent by specifying the package and class to use explicitly
		Intent intent = new Intent(Audio491069_PlaylistManager.ACTION_LOAD, null, context, Audio491069_PlaylistManager.class);
		// Add Intent extras
		intent.putExtra(Audio491069_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. The one-day default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra(Audio491069_PlaylistManager.EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return intent;
    }

    /**
     * Loads a playlist from the specified filename. Checks if the playlist is newer than the maximum age requested.
     * 
     * @param filename The name of the playlist file
     * @param maxAgeInMilliSecs	The maximum age allowed: stale playlist are not loaded 
     * @return The loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist playlist = null;
		
		// The loader is stored in the field before reading, so onStartCommand and onDestroy can
		// mark it cancelled while the file is still being read.
		loader = new Playlist.PlaylistLoader();		
		if (loader != null) {
			// The age is measured from just before the read. A negative age means a modification
			// time later than now, and it counts as stale. For example, with maxAge 86400000 and a
			// file changed 25 hours ago, the age is 90000000, which is greater, so nothing is
			// built.
			try {
				// Get the system time the load was requested
				long now = System.currentTimeMillis();
				// Read the playlist file
				loader.load(this, filename);
				// Give up if cancelled or failed
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed()) return null;
				// Age of the loaded playlist
				long playlistAgeInMilliSecs = now - loader.lastModified; 
				// If max age was set
				if (maxAgeInMilliSecs > 0) {
					// Check if playlist is stale compared to what we prefer and give up if new playlist requested
					if (playlistAgeInMilliSecs < 0 || playlistAgeInMilliSecs > maxAgeInMilliSecs) {
						// The method returns null with status STALE, so the caller sends
						// PLAYLIST_NOT_LOADED carrying STALE in EXTRA_STATUS.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				// Share the newly loaded playlist with the audio service
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first or NOT_FOUND would never be reported.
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
	 * Static getter for the shared current playlist
	 * @return	The static playlist
	 */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    

    /**
     * Sets the shared current playlist
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) { 
    	currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (Audio491069_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus s = Audio491069_PlaylistManager.getStatus(context);
    	return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus s = Audio491069_PlaylistManager.getStatus(context);
    	return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialise the local broadcast manager
	   	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is not cancelled while SAVING, because savePlaylist reuses the loader field for
	 * the save itself.
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader and expander if they are running in background	   
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))  
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isExpanding() || expander.isSaving()))
			expander.cancel();
		super.onDestroy();
	}
	
	/*
	 * Overridden callback methods
	 */
	
	/**
	 *  The IntentService calls this method from the default Worker thread with the intent that started the service. 
	 *  When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			Resources resources;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written to preferences before any work starts, so
				// isLoadingOrExpanding() reports it to other components at once.
				setStatus(PlaylistStatus.LOADING);
		    	// Try loading this playlist file as long as it is not too old 
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Default maximum age: one day
		    	long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
		    	// When the filename is null, broadcastError leaves out the filename extra.
		    	if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	}
		    	else {
		    		Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
		    		// Cancellation is checked before the result. A playlist that finished loading
		    		// just as a cancel arrived is then neither stored as current nor announced as
		    		// loaded.
		    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    		}
		    		else if (playlist != null) {
		    			if (playlist != null) {
							// Create a new Intent object and set the action
			            	Intent bcast = new Intent();
			            	bcast.setAction(BROADCAST_PLAYLIST_LOADED);
			            	bcast.addCategory(Intent.CATEGORY_DEFAULT);
			            	// Set it here anyway for all classes sharing this global class
			            	currentPlaylist = playlist;
			            	// Add extra information to the Intent
			            	bcast.putExtra(EXTRA_FILENAME, filename);
			                bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
			                // Broadcast it
			                localBroadcastManager.sendBroadcast(bcast);
		    			}
		    		}
		    		else {
			        	// Create a new Intent object and set the action
		            	Intent bcast = new Intent();
		            	bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            	bcast.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Add extra information to the Intent
		        		bcast.putExtra(EXTRA_STATUS, status.name());
		            	bcast.putExtra(EXTRA_FILENAME, filename);
		            	// Send the broadcast
		            	localBroadcastManager.sendBroadcast(bcast);
		    		}
		    	}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is stored before the current playlist is checked, so even the
				// no-playlist path goes through EXPANDING before ending at ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				// Expand it!
				if (current != null) {
					String playlistId = current.id;
					// The xml res/values numbers of the string arrays we will use to do the expanding
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// The filename to save to, if any
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false.
					// savePlaylist then refuses it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Expand it!
					Playlist playlist = null;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null) {
						resources = getResources();
						if (resources != null) {
							// The expander is stored in the field so onStartCommand and onDestroy
							// can cancel it during expand().
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								// Copy across the other playlist details
								playlistExpander.files = current.files;
								playlistExpander.titles = current.titles;
								playlistExpander.descriptions = current.descriptions;
								playlistExpander.types = current.types;
								// Carry out the expansion
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();   
							}
						}
					}
					// If cancelled while expanding
					if (expander != null && expander.isCancelled()) {
						// Cancellation wins over a built result, the same way it does for loading.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					}
					// If we expanded it successfully
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Tell the audio service about the playlist that was expanded
						AudioService.onPlaylistExpanded(current);   					
	   					if (playlist != null) {
	   						// Create a new Intent object and set the broadcast action
			        		Intent bcast = new Intent();
			        		bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        		bcast.addCategory(Intent.CATEGORY_DEFAULT);
			        		// Set it here anyway for all classes sharing this global class
			        		currentPlaylist = playlist;
			        		// Add extra information to the Intent
			        		bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);  
							// Broadcast it
	   						localBroadcastManager.sendBroadcast(bcast);   					
	   					}
	   					// The user can still save the expanded playlist later if not done now
	   					if (saveAfterExpanding) {
	   						// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
	   						// first and then SAVING, followed by SAVED or ERROR_SAVING.
	   						savePlaylist(playlist, filename);
	   					}
    				}
    				// Expand failed
	   				else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);			   					
	   				}
    			}
				// No playlist to expand
		   		else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	    			
		   		}
			}
			else if (ACTION_SAVE.equals(action)) {
				// With no current playlist or no filename, savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls onStartCommand on the main thread before it queues the intent. That
		// is why a cancel reaches the loader or expander while the worker thread is still busy
		// with an earlier intent. The cancelled flag is volatile so the worker sees it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Tell it to stop loading
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// Tell it to stop expanding
					expander.cancel();
				}
				// Stop ourselves
				stopSelf();		
			}
		}
		// The cancel intent is still queued for the worker, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the saving loader. The SAVING check in onDestroy keeps it
			// from being cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
    			// Create a new Intent object and set the broadcast action
        		Intent bcast = new Intent();
				bcast.setAction(BROADCAST_PLAYLIST_SAVED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
        		// Add extra information to the Intent
				bcast.putExtra(EXTRA_FILENAME, filename);
				// Broadcast it
				localBroadcastManager.sendBroadcast(bcast);
				// Done
				return;
			}  
			catch (IOException e) {
				e.printStackTrace();
			} 
		}
		// If we dropped down to here we failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The filename extra is left out when the filename is null.
		broadcastError(filename, null);
		return;
	}   

	/*
	 * Auxiliary methods
	 */

	/**
	 * Uses shared preferences to set the status so that it is visible to other classes
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// Set the internal attribute first
		this.status = status;
    	// Now use shared preferences to save it to for visibility by other workers of the same source application
    	SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	// Try setting it in preferences, if possible
    	if (pref != null) {
    		SharedPreferences.Editor editor = pref.edit();
    		if (editor != null) {
        		editor.putString(SHARED_PREF_STATUS, status.name());
        		// commit() writes synchronously on this worker thread. The stored status is
        		// therefore in place before any broadcast that follows, and receivers calling
        		// getStatus() read the new value.
        		editor.commit();
    		}
    	}
	}
	
	// Broadcasts an error with the current status
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Add extra information to the Intent
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Send the broadcast
		localBroadcastManager.sendBroadcast(bcast);			
	}
    
}
