/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a LocalBroadcastManager intent. Each step's PlaylistStatus
 * goes into both a field and SharedPreferences, so readStatus and the isLoading, isSaving and
 * isExpanding helpers can query it from other components. A load goes through loadPlaylist, which
 * can reject a file older than the requested age. Expansion starts from the shared playlist and
 * string-array resources and can chain into savePlaylist. A loaded or expanded playlist replaces
 * the static shared playlist before its broadcast goes out. Cancel intents are caught in
 * onStartCommand, which flags the running loader or expander and stops the service.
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

/*
    A Service intent that manages loading, saving and expanding Playlist instances.
    Notes:
    1. At any given time, only one Playlist instance is shared. It is available via
       getCurrentPlaylist() and can be set via setCurrentPlaylist(). Broadcast Intents
       are sent via LocalBroadcastManager to inform clients when the shared playlist
       has been changed.
*/


public class Audio491041_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share getActionPrefix(). It returns a literal, so it works
     * during static initialisation. Senders and receivers must build names the same way.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED 
        = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED 
        = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED 
        = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED 
        = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR 
        = getActionPrefix() + "broadcast.ERROR";
    /**
     * onHandleIntent checks each action against these names, except ACTION_CANCEL, which
     * onStartCommand acts on before the queue.
     */
    static final String ACTION_LOAD 
        = getActionPrefix() + "action.LOAD";
    static final String ACTION_SAVE 
        = getActionPrefix() + "action.SAVE";
    static final String ACTION_EXPAND 
        = getActionPrefix() + "action.EXPAND";
    static final String ACTION_CANCEL 
        = getActionPrefix() + "action.CANCEL";
    /**
     * Extra keys use a different literal prefix from the actions. Clients must use these constants
     * rather than rebuild keys from getActionPrefix().
     */
    static final String EXTRA_FILENAME 
        = "com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME";
    // Maximum-age argument for the loadPlaylist() methods.
    static final String EXTRA_MAX_AGE_MILLISECS
        = "com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries the playlist id in the loaded, expanded and error broadcasts that know it.
     */
    static final String EXTRA_PLAYLIST_ID
        = "com.dev.app.aghani.chadia.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name() in error and not-loaded broadcasts; receivers can turn it back
     * with PlaylistStatus.valueOf.
     */
    static final String EXTRA_STATUS 
        = "com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS";
    /**
     * ACTION_EXPAND reads these ids of string-array resources; an absent extra reads as 0.
     */
    static final String EXTRA_FILES_RES_ID
        = "com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID
        = "com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID
        = "com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID
        = "com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING
        = "com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * SharedPreferences file holding the last status under STATUS_PREF_KEY as an enum name, which
     * readStatus parses back.
     */
    static final String PREF_TAG = "com.dev.app.aghani.chadia.Audio491041.PlaylistManager";
    static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Static, so it outlives any one service instance; replaced on the worker thread and read
     * through getCurrentPlaylist.
     */
    private static Playlist sharedPlaylist = null;
    // Volatile because cancel requests arrive on another thread.
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Expander of the running ACTION_EXPAND, kept in a field so onStartCommand and onDestroy can
     * cancel it.
     */
    private volatile Playlist.PlaylistExpander builder = null;
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast report this
     * field rather than reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Volatile because cancel requests arrive on another thread.
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast in this class
     * relies on it.
     */
    private LocalBroadcastManager broadcaster;
    
    public Audio491041_PlaylistManager() {
        super("Audio491041_PlaylistManager");
    }
    
    /**
     * Max age 0 turns off the staleness check in loadPlaylist. An intent built without this extra
     * gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String pathName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
                                   Audio491041_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pathName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    
    /**
     * Returns null when the file is missing, unreadable, stale, or the loader was cancelled or
     * failed. A cancelled loader leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String pathName, long maxAgeMillis) {
        // Stays null unless a playlist is successfully loaded from 'pathName'.
        Playlist playlist = null;
                
        // Kept in the field rather than a local, so a cancel on the main thread can mark this
        // loader while load() runs.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long loadStartTime = System.currentTimeMillis();
                loader.load(this, pathName);
                
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: start 1,000,000 and lastModified 900,000 give age 100,000, which is
                    // fresh under a max of 86,400,000 and STALE under 50,000. A negative age
                    // (modified after the start) also counts as stale, and a max of 0 or less
                    // skips the test.
                    long ageMillis =
                        (loadStartTime - loader.lastModified);
                    if (maxAgeMillis > 0L
                        && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent makes it the
                        // shared one and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    // A cancelled loader sets nothing here; onHandleIntent checks for cancellation
                    // after this returns.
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
    
    /**
     * Returns UNKNOWN when no status was ever written. The stored value comes from setStatus via
     * name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Fine to call this even if no such preference yet exists.  One will be created.
        SharedPreferences p = 
            contextWrapper.getSharedPreferences(PREF_TAG, 0);
        if (p != null && p.contains(STATUS_PREF_KEY)) {
            String statusName = p.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
    /**
     * The trailing dot joins directly with suffixes, e.g. prefix + "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.dev.app.aghani.chadia.Audio491041.PlaylistManager.";
    }
    
    /**
     * Sends no broadcast; onHandleIntent calls this just before sending its own.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio491041_PlaylistManager.sharedPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty path sets ERROR_SAVING and broadcasts an error without
     * writing anything. Otherwise the loader field is replaced with one wrapping the playlist, so
     * a cancel targets the save. onDestroy does not mark the loader while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String pathName) {
        if (playlist == null || pathName == null || "".equals(pathName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pathName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        // loader should not be null at this point, but check anyway.
        if (loader == null) {
            return;
        }
        try {
            // On IOException the status becomes ERROR_SAVING and an error broadcast is sent
            // instead of BROADCAST_PLAYLIST_SAVED.
            loader.save(this, pathName);
            setStatus(PlaylistStatus.SAVED);
            // broadcast message for playlist saved.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, pathName);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pathName, null);
        }
    }
    
    /**
     * Updates the in-memory field and the stored preference together. commit() writes
     * synchronously, so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Fine to call this even if no such preference yet exists.  One will be created.
        SharedPreferences p = 
            getSharedPreferences(PREF_TAG, 0);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(STATUS_PREF_KEY, status.name());
                e.commit();
            }
        }
    }
    
    /**
     * Reports the status field, so callers set the error status first; the filename and id extras
     * are added only when non-null.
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
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }
    
    /**
     * These helpers read the stored status, so they give the last step written, not whether the
     * service is running now.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = 
            readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, since an expansion may end
        // in a save.
        return (status == PlaylistStatus.LOADING 
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = 
            readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING 
                || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    
    
    @Override
    public void onDestroy() {
        // A loader is marked cancelled unless the status is SAVING, which leaves an ongoing save
        // unflagged; an expander is cancelled while it is expanding or saving.
        if (status != PlaylistStatus.SAVING 
            && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null 
            && (builder.isExpanding() || builder.isSaving())) {
            builder.cancel();
        }
        super.onDestroy();
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String pathName = 
                    intent.getStringExtra(EXTRA_FILENAME);
                
                // Age is measured in MILLISECONDS.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if (pathName == null || "".equals(pathName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(pathName, null);
                } else {               
                    // Null return if not loaded.
                    Playlist playlist = loadPlaylist(pathName, maxAge);                    
                    // Cancellation is checked after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING through BROADCAST_ERROR rather than a not-loaded
                    // broadcast. The builder test also sees an expander left over from an earlier
                    // request.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(pathName, null);
                        return;
                    }
                    if (playlist != null) {
                        // Broadcast that the playlist was loaded.
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before broadcasting, so receivers
                            // calling getCurrentPlaylist() get the new one.
                            setCurrentPlaylist(playlist);
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, pathName);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Sent for a null result that was not cancelled, so receivers can tell a
                        // missing or stale file apart from a cancel.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, pathName);
                        broadcaster.sendBroadcast(errorIntent);                        
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Read once, so expansion works from the playlist shared at this moment even if
                // setCurrentPlaylist() runs meanwhile.
                final Playlist seed = sharedPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                // Each id defaults to 0, and getStringArray throws Resources.NotFoundException for
                // an id it cannot find, so expand intents must supply all four.
                final int filesResId = 
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = 
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = 
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = 
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String pathName = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty path turns saving off here; a null path still passes, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = 
                    (!"".equals(pathName)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                              false));
                        
                if (seed == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else {
                    playlistId = seed.id;
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        // Don't proceed with expansion.
                        return;
                    } else {
                        // Proceed:
                        if (seed != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Assigned to the field before the arrays are read, so a cancel
                                // arriving during expansion reaches it.
                                builder = new Playlist.PlaylistExpander(seed.id, seed.name);
                                if (builder != null) {
                                    final String[] files = 
                                        res.getStringArray(filesResId);
                                    final String[] titles = 
                                        res.getStringArray(titlesResId);
                                    final String[] descriptions = 
                                        res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = 
                                        res.getStringArray(trackTypesResId);
                                    
                                    // The expander starts from the seed's source arrays.
                                    builder.files = seed.files;
                                    builder.descriptions = seed.descriptions;
                                    builder.titles = seed.titles;
                                    builder.types = seed.types;
                
                                    // The four resource arrays go to expand() and build() gives
                                    // the new playlist; any cancel is checked only after this
                                    // returns.
                                    playlist = (builder.expand(files, titles, descriptions, trackTypes))
                                                   .build();
                                }
                            }
                        }
                    }
                    
                    // A cancel wins over a built playlist, so a playlist built just before the
                    // cancel is dropped and never shared.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the seed, not the expanded playlist, and before
                        // the shared playlist is replaced.
                        AudioService.onPlaylistExpanded(seed);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistExpandedIntent);
                        }
                        
                        // Runs after the expanded broadcast, so receivers see
                        // BROADCAST_PLAYLIST_EXPANDED before the saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, pathName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
                // or path.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String pathName = 
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, pathName);
            }            
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests act immediately instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread while the worker may be inside onHandleIntent; the flags
            // reach it through the volatile fields.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still handed to the superclass and queued, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
