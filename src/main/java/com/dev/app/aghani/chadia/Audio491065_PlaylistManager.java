/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts and a status name saved in shared preferences. The
 * intent's action picks the branch in onHandleIntent. A load stores the built playlist in the
 * static currentPlaylist; a later expand reads and replaces it; a save, or an expand that asks to
 * save, writes it to a file. Cancel requests skip the queue: onStartCommand flags the running
 * loader and expander directly and stops the service. Other components check progress through the
 * static status helpers, which read the preferences rather than any instance.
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

public class Audio491065_PlaylistManager extends IntentService {

    /**
     * Status is kept in preferences under this name, so the static helpers can read it from any
     * context, even after the service has stopped.
     */
    private static final String PREFS_NAME = "com.dev.app.aghani.chadia.Audio491065.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Every broadcast action is this prefix plus a suffix; getActionPrefix exposes it for building
     * matching filters.
     */
    private static final String ACTION_PREFIX = "com.dev.app.aghani.chadia.Audio491065.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use a different prefix from the actions, so senders and receivers must use these
     * exact keys.
     */
    private static final String INTENT_EXTRA_PREFIX = "com.dev.app.aghani.chadia.PlaylistManager.extra.";
    private static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
    private static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Used only when a load intent has no max-age extra: 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 24 hours

    /**
     * These are written on the worker thread and read from onStartCommand and onDestroy on the
     * main thread, hence volatile; each load or save replaces the loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared by this code.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance within the process; a load sets it, an
     * expand reads and replaces it, and a save writes it.
     */
    private static Playlist currentPlaylist; // keep current playlist in memory

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * send its name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio491065_PlaylistManager() {
        super("Audio491065_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the built playlist only when loading succeeds and the file is recent enough;
     * otherwise it returns null with the reason left in status, except that a cancel which is not
     * a failure leaves status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Time is read before loading, so the age is measured from the start of the
                // request.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with the 24-hour default, a file modified 25 hours earlier gives
                    // 90,000,000 ms, which is more than 86,400,000, so the result is STALE; a
                    // negative age, from a modification time later than now, is treated the same
                    // way.
                    long playlistAge = nowMillisecs - loader.lastModified;

                    // A max age of zero or less, which createLoadIntent sends, skips the age check
                    // entirely.
                    if (maxAgeMillisecs > 0) {
                        if (playlistAge < 0L || playlistAge > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    playlist = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent stores the playlist as
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);

                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it, then broadcasts PLAYLIST_SAVED with the
     * file name; a null playlist, a null or empty name, or a write error all end as ERROR_SAVING
     * with an error broadcast that carries the name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set again here because expand-with-save reaches this method without
            // passing the SAVE branch; this status also stops onDestroy from cancelling the write.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }

            }

        }

        if (saved) {
            Intent statusIntent = new Intent();
            statusIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(statusIntent);

        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so getStatus
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }

        }

    }

    /**
     * Sends the current status name, so callers set status first; the file name and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(INTENT_EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the saved status and falls back to UNKNOWN when nothing was stored; a stored name that
     * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
            String name = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an expand may end by saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The zero max age turns off the staleness check, so a load started with this intent accepts a
     * file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio491065_PlaylistManager.class);

        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio491065_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            // Setting the state directly is how a running loader is told to stop; onHandleIntent
            // then sees it through isCancelled and reports a cancelled load.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isExpanding() || expander.isSaving())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so loads,
     * expands and saves never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is saved before the file name is checked, so a null or empty name moves
                // it straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel flag on the service, the loader or the expander wins over any
                    // result, so a playlist built just before a cancel is dropped and never
                    // stored.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored as current only here, after cancellation has been ruled out,
                            // so a later expand works from this playlist.
                            currentPlaylist = playlist;
                            statusIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                            statusIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }

                    } else {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND.
                        statusIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                        statusIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(statusIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a playlist already in memory; without one, the request ends as
                // ERROR_EXPANDING with neither a file name nor an id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename = null;
                boolean saveAfterExpanding = false;

                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for an id it cannot resolve, so callers
                    // must supply all four.
                    filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);

                    // A null file name also passes this test, because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    // A cancel that arrived before expansion started ends the request here, before
                    // anything is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {

                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist takes its files, descriptions, titles and
                                // types from the current one.
                                expander.files = currentPlaylist.files;
                                expander.descriptions = currentPlaylist.descriptions;
                                expander.titles = currentPlaylist.titles;
                                expander.types = currentPlaylist.types;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();

                            }

                        }

                    }

                    // Checked before the result, so a cancel during expansion throws away a
                    // playlist that was already built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist from before expansion; the static field
                        // switches to the expanded one just after.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The class name is needed because the local currentPlaylist hides the
                            // static field.
                            Audio491065_PlaylistManager.currentPlaylist = playlist;
                            statusIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }

                        // The save runs on the same worker after the expanded broadcast, so
                        // receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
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

                // Saves whatever playlist is in memory; if none is loaded, savePlaylist reports
                // ERROR_SAVING.
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }

    }

    /**
     * Runs on the main thread as each start request arrives, before the request is queued, so a
     * cancel takes effect while the worker is still busy; the superclass still queues the cancel
     * intent, and it reaches the empty cancel branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping triggers onDestroy, which checks the loader and expander again before
                // the service goes away.
                stopSelf();
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }
}
