/*
 * Runs playlist work queued as intents on the IntentService worker thread: LOAD reads a file and
 * keeps it only if it is recent enough, EXPAND adds string-array resources to the loaded playlist
 * and can save the result, and SAVE writes the current playlist to a file. CANCEL is acted on in
 * onStartCommand on the main thread, so it can stop a load or expand that is already running. The
 * loaded playlist lives in a static field that EXPAND and SAVE read, so a LOAD must finish before
 * either can work. Each step records its status in the instance and in SharedPreferences, where
 * the static getters read it from any context, and reports its outcome as a local broadcast.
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
 * Service that asynchronously loads, expands, and saves playlist files. It will send a
 * status broadcast when the loading, expanding, or saving is complete.
 */
public class Audio491045_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and every caller; only loadComplete, expandingComplete and
     * setCurrentPlaylist replace it, and EXPAND and SAVE act on whatever it holds.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager = null;
    /**
     * The fields from here down are volatile because onStartCommand and onDestroy write them on
     * the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before building
     * the expander.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Mirrors the last value written by setStatus; broadcasts send its name as EXTRA_STATUS so
     * receivers can tell why a step failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //=======================================================================================
    // Public constants
    //=======================================================================================

    public static final String PREFS_NAME = "com.dev.app.aghani.chadia.Audio491045.PlaylistManager";

    private static final String KEY_PREFIX = "com.dev.app.aghani.chadia.Audio491045.PlaylistManager.";
    public static final String BROADCAST_PREFIX = "com.dev.app.aghani.chadia.Audio491045.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_PREFIX = "com.dev.app.aghani.chadia.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read as a long; zero or less turns the age check off, and a missing extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String ACTION_PREFIX = KEY_PREFIX + "action.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    //=======================================================================================
    // Public static interface
    //=======================================================================================

    static PlaylistStatus getStatus(ContextWrapper cw) {
        // No stored status gives UNKNOWN; a stored string that is not a constant name makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist () {
        return Audio491045_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getKeyPrefix () {
        return KEY_PREFIX;
    }

    //=======================================================================================
    // Internal static interface
    //=======================================================================================

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent; a max age of 0 makes loadPlaylist skip the staleness check
        // for loads started this way.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio491045_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //=======================================================================================
    // Public instance interface
    //=======================================================================================

    public Audio491045_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio491045_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, so every later broadcast goes only to receivers
        // in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only interrupt loading or expanding (do not interrupt saving)
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isLoading() || loader.isSaving())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isExpanding() || expander.isSaving())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null filename is also sent to broadcastError, which then leaves out the
                // filename extra.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a load that finished just as
                    // CANCEL arrived is still reported as CANCELLED_LOADING; a cancelled expander
                    // held by this instance counts as well.
                    if (cancelRequested || (loader != null && (loader.isCancelled()))
                                        || (expander != null && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        loadComplete(playlist, filename);
                    } else {
                        // Broadcast failure to load playlist
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on the static playlist from an earlier LOAD; if there is none, the outer
                // else reports ERROR_EXPANDING with neither filename nor id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final String filename;
                    Playlist expandedPlaylist = null;
                    boolean save = false;

                    // All four ids default to 0, which is not a valid resource id, so callers must
                    // supply every one for getStringArray to find its array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still gives save = true when the flag is set
                    // ("".equals(null) is false), and savePlaylist then reports ERROR_SAVING.
                    save = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Get resources
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the playlist's id and name, so the expanded
                            // result is broadcast under the same EXTRA_PLAYLIST_ID.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // Get arrays of strings to add to playlist
                                String[] newFiles = resources.getStringArray(filesResId);
                                String[] newTitles = resources.getStringArray(titlesResId);
                                String[] newDescriptions = resources.getStringArray(descriptionsResId);
                                String[] newTrackTypes = resources.getStringArray(trackTypesResId);

                                // Copy current playlist properties to expanded playlist
                                expander.files = playlist.files;
                                expander.descriptions = playlist.descriptions;
                                expander.titles = playlist.titles;
                                expander.types = playlist.types;

                                // Return the expanded playlist
                                expandedPlaylist = expander.expand(newFiles, newTitles,
                                        newDescriptions, newTrackTypes)
                                        .build();
                            }
                        }

                    }

                    // Checked after expand returns, so a CANCEL that arrived during expansion wins
                    // over a built result.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Update current playlist
                        expandingComplete(playlist, expandedPlaylist);
                        // Runs after currentPlaylist has been replaced, so the saved file matches
                        // what was just broadcast as expanded.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, before it is queued, so a cancel
        // reaches a load or expand the worker thread is already running.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            // super still queues the CANCEL intent, and onHandleIntent then does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    //=======================================================================================
    // Private instance methods
    //=======================================================================================

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Load playlist from file
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while load is
        // still running.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // Taken before the load, so the age is measured from when loading began.
            long startTime = System.currentTimeMillis();

            loader.load(this, filename);
            if (loader.isCancelled()) return playlist;
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            
            // Only process playlist if it was downloaded within the max age
            long downloadAgeMillisecs = startTime - loader.lastModified;
            if ((maxAgeMillisecs > 0) 
                    && ((downloadAgeMillisecs < 0) || (downloadAgeMillisecs > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.build(this);
            // FRESH is set only after build returns.
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about a playlist that was built; the stale, failed and
            // cancelled paths return before this line.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void loadComplete(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
            // sees the new playlist; the status stays FRESH.
            currentPlaylist = playlist;
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistLoadedIntent);
        }
    }

    private void expandingComplete(Playlist oldPlaylist, Playlist expandedPlaylist) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService gets the old playlist, and it is called before currentPlaylist switches to
        // the expanded one.
        AudioService.onPlaylistExpanded(oldPlaylist);
        if (expandedPlaylist != null) {
            final Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(playlistExpandedIntent);
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null)
                || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field for saving, which is why onDestroy leaves the loader alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                // SAVED and the saved broadcast happen only when save returns without an
                // IOException.
                setStatus(PlaylistStatus.SAVED);
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so by the time setStatus returns, getStatus in any context
        // of the app reads the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are added only when non-null, so receivers must handle a missing filename or
        // playlist id.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

}
