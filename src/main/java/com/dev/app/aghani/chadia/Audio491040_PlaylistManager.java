/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. Each outcome is reported through local broadcasts and through a status name persisted in
 * shared preferences. A LOAD reads a saved playlist through Playlist.PlaylistLoader, rejects it if
 * it is older than the allowed age, and stores the result as the static current playlist. An
 * EXPAND merges that current playlist with string-array resources through
 * Playlist.PlaylistExpander and may then save the result. CANCEL is intercepted on the main thread
 * in onStartCommand, which flags the volatile loader and expander the worker is using, while other
 * classes query progress through the static readStatus helpers.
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

public class Audio491040_PlaylistManager extends IntentService {
    /**
     * The system needs a no-argument constructor to create the service, and the name passed up
     * labels the IntentService worker thread.
     */
    public Audio491040_PlaylistManager() {
        super("Audio491040_PlaylistManager");
    }

    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast sent
     * from onHandleIntent, savePlaylist and broadcastError relies on it being set there.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }    
    
    @Override
    public void onDestroy() {
        /*
         *  if we're being destroyed but we're not in the SAVING status, make sure no
         *  loading or expanding is in progress. if it is, cancel it.
         */
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            // The loader is cancelled by writing its state directly, the same signal
            // onStartCommand sends. A save started by savePlaylist sets status to SAVING first, so
            // it skips this branch and is left running.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isExpanding() || expander.isSaving())) {
            // Unlike the loader above, the expander is cancelled whatever the current status is.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status becomes LOADING before the filename is checked so readStatus reports progress
            // at once. Every exit below replaces it, or relies on loadPlaylist having already
            // replaced it.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is DEFAULT_MAX_PLAYLIST_AGE_MILLISECS. Intents from
                // createLoadIntent carry 0, which switches the age check off.
                final long maxPlaylistAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMilliseconds);
                // Cancellation is checked after loading because onStartCommand can set these flags
                // on the main thread while loadPlaylist runs here. An expander left over from an
                // earlier EXPAND in this instance counts as well.
                if (cancelRequested
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result without cancellation means loadPlaylist already stored STALE,
                // NOT_FOUND or ERROR_LOADING, and that name is forwarded in EXTRA_STATUS so the
                // receiver can tell the cases apart.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is published before the broadcast is sent, so a
                    // receiver that calls getCurrentPlaylist sees the new playlist.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            // EXPAND works only on the playlist already made current by a LOAD or an earlier
            // EXPAND. With none, it reports ERROR_EXPANDING carrying neither a filename nor an id.
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistIn = getCurrentPlaylist();
                if (playlistIn == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlistIn.id;
                // All four ids must name string-array resources. A missing extra yields 0, and
                // getStringArray throws Resources.NotFoundException for an id it cannot resolve,
                // which nothing in this method catches.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Trace: filename "" gives false whatever the flag says. A missing filename (null)
                // passes this test when the flag is true, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        DEFAULT_SAVE_AFTER_EXPANDING);
                final Playlist playlist;
                // A CANCEL that arrived before expansion starts stops here, before any expander is
                // built. One that arrives during expansion is caught by the expander check after
                // the call.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIn.id);
                    return;
                } else {
                    playlist = expandPlaylist(getResources(), playlistIn,
                            filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // If saving follows, savePlaylist moves the status on to SAVING and then to SAVED
                // or ERROR_SAVING, sending a second broadcast after the EXPANDED one.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlistIn);
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
                return;
            }

            // Writes whatever playlist is current. A null playlist or a missing or empty filename
            // ends as ERROR_SAVING inside savePlaylist.
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, not the worker, so a CANCEL takes effect while
        // an earlier intent is still being handled. The CANCEL intent itself is still passed to
        // super and later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing in this class clears this flag, so after one CANCEL every later LOAD or
            // EXPAND handled by this instance ends as cancelled.
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The worker thread writes these fields while onStartCommand and onDestroy read or change them
     * on the main thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this method returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sp = getSharedPreferences(
                PREFERENCES_NAME, 0);
        if (sp != null) {
            final SharedPreferences.Editor spedit = sp.edit();
            if (spedit != null) {
                spedit.putString(STATUS, status.name());
                spedit.commit();
            }
        }
    }
    
    private static final String PREFERENCES_NAME = "com.dev.app.aghani.chadia.Audio491040.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Returns UNKNOWN when nothing has been stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, 0);
        if (sp != null && sp.contains(STATUS)) {
            readStatus = PlaylistStatus.valueOf(sp.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    /**
     * isLoading and isSaving both return true during EXPANDING, so neither alone tells a caller
     * which stage is running; isExpanding singles that stage out.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING
                || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING
                || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on cancellation, failure, staleness or a missing file. Apart from cancellation,
     * each case leaves its own status.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxPlaylistAgeMilliseconds) {
        Playlist playlist = null;
        
        // The field is replaced before loading so that onStartCommand and onDestroy cancel this
        // load rather than an older one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the file is read, so time spent reading does not add to the
                // computed age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    /*
                     * easiest thing to do is to return null right away
                     */
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // With the default limit of 86400000 ms (24 hours), now 1000000000 and
                // lastModified 900000000 give an age of 100000000, which is over the limit, so the
                // result is STALE. A lastModified later than now gives a negative age, which is
                // also STALE, and a limit of 0 or less skips the check.
                final long age = now - loader.lastModified;
                // make sure we don't allow negative values to defeat the playlist age check
                if (maxPlaylistAgeMilliseconds > 0L && (age < 0L || age > maxPlaylistAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.build(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only about playlists that passed the age check and were
                // built. Stale, missing, failed and cancelled loads never reach it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
            
        return playlist;
    }

    /**
     * Held in a static field, so it is shared with other classes in the process and across
     * instances of this service, and it is never written to disk here.
     */
    static private Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when rs is null. The source arrays (files, titles, descriptions, types) are
     * carried over from the placeholder.
     */
    private Playlist expandPlaylist(final Resources rs,
            final Playlist playlistPlaceholder, final int files_resid,
            final int titles_resid, final int descriptions_resid,
            final int trackTypes_resid) {
        Playlist playlist = null;
        if (rs != null) {
            // Assigned to the field before expanding, so a CANCEL that arrives meanwhile reaches
            // this expander.
            expander = new Playlist.PlaylistExpander(
                    playlistPlaceholder.id, playlistPlaceholder.name);
            if (expander != null) {
                final String[] filenames = rs.getStringArray(files_resid);
                final String[] labels = rs.getStringArray(titles_resid);
                final String[] descriptions = rs.getStringArray(descriptions_resid);
                final String[] trackTypes = rs.getStringArray(trackTypes_resid);
                // The placeholder's files, titles, descriptions and types are handed to the
                // expander before expand receives the resource arrays.
                expander.files = playlistPlaceholder.files;
                expander.titles = playlistPlaceholder.titles;
                expander.descriptions = playlistPlaceholder.descriptions;
                expander.types = playlistPlaceholder.types;
                playlist = expander.expand(filenames, labels, descriptions,
                        trackTypes).build();
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // This runs for both SAVE and save-after-EXPAND, and in either case it sets ERROR_SAVING
        // and broadcasts it before any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds the saving loader, so a CANCEL marks this save as cancelled,
        // while onDestroy leaves it alone because the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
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
    
    /**
     * The current status name is always included, so callers set the status first. The filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private static final String PREFIX = "com.dev.app.aghani.chadia.Audio491040.PlaylistManager.";
    public static String getActionPrefix() {
        return PREFIX;
    }

    private static final String ACTION_LOAD           = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND         = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE           = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL         = PREFIX + "action.CANCEL";
    /**
     * Load intents always carry a maximum age of 0, so loads started this way never fail as STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio491040_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * These extras use a different prefix from PREFIX, so getActionPrefix does not cover them.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME = "com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 86400000 ms is 24 hours, the limit used when a LOAD intent carries no age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS =
            86400000L;

    private static final String EXTRA_STATUS = "com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.aghani.chadia.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX +
            "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX +
            "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX +
            "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
}
