/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome as a local broadcast. The status of each step is kept in a volatile field and also
 * written to private SharedPreferences, so other components can query it through the static
 * helpers without holding the service. LOAD goes through loadPlaylist; EXPAND needs the static
 * currentPlaylist to be set first, either by a LOAD or by setCurrentPlaylist, and can chain into
 * savePlaylist; SAVE writes currentPlaylist. CANCEL is acted on in onStartCommand on the main
 * thread, so it reaches the loader or expander while another intent is still running.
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

public class Audio491037_PlaylistManager extends IntentService {
    /**
     * Used for the preferences file name and as the prefix returned by getPrefix.
     */
    private static final String PACKAGE_NAME = "com.dev.app.aghani.chadia.Audio491037";
    private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by every instance and by callers of the static accessors; set by a
     * successful LOAD or EXPAND and by setCurrentPlaylist, and read as the source for EXPAND and
     * SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every load and every save, so it always refers to the latest of those
     * operations.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    public Audio491037_PlaylistManager() {
        super("Audio491037_PlaylistManager");
    }

    // Builds a load request that accepts the stored playlist whatever its age.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.action.LOAD", null, context,
                Audio491037_PlaylistManager.class);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", filename);
        // loadPlaylist checks age only when maxAge is above 0, so this 0 turns the stale check
        // off.
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Status is read from preferences, not from a running instance, so this works even when no
     * service is alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing was ever stored; the stored string is always written by
     * setStatus through name(), which is what lets valueOf map it back.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Yields "com.dev.app.aghani.chadia.Audio491037.PlaylistManager.", which prefixes the action
     * and broadcast names, e.g. prefix + "action.LOAD"; the extra keys lack the Audio491037
     * segment, so they do not start with it.
     */
    public static String getPrefix() {
        return PACKAGE_NAME + ".PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every result and error goes out through
        // this broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader also does the saving, so it is left running while saving.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isExpanding() || expander.isSaving()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.action.LOAD".equals(action)) {
            // Set before any work, so isLoadingOrExpanding is true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            // Intents without the max-age extra get the default below; createLoadIntent always
            // sets 0.
            final String filename = intent.getStringExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME");
            // Default maximum age is one day
            final long maxAge = intent.getLongExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (filename != null && !"".equals(filename)) {
                // loadPlaylist sets the final status itself: FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING.
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancellation is reported before the result of the load.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // The expander may be left over from an earlier EXPAND in this same instance,
                    // since the field is not cleared between intents.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so a receiver calling getCurrentPlaylist
                        // sees the loaded playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The STATUS extra tells why the load failed: STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING when the loader was cancelled.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                // A null filename gives an error broadcast with no FILENAME extra, since
                // broadcastError skips null values.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.action.EXPAND".equals(action)) {

            int filesResId;
            int titlesResId;
            int descsResId;
            int tracksTypeId;
            String filename;
            boolean savePlaylist = false;
            filename = "";

            setStatus(PlaylistStatus.EXPANDING);

            // A snapshot, so a setCurrentPlaylist call during expansion cannot change the source
            // half way.
            final Playlist sourcePlaylist = currentPlaylist;
            Playlist playlist = null;
            // Kept for the error broadcasts; it stays null when there is no source playlist, so
            // such an error carries no id.
            String playlistId = null;

            if (sourcePlaylist != null) {
                playlistId = sourcePlaylist.id;
                // All four ids must be supplied; a missing one reads as 0, which is not a resource
                // id.
                filesResId = intent.getIntExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID", 0);
                descsResId = intent.getIntExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                tracksTypeId = intent.getIntExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, e.g. SAVE_AFTER_EXPANDING true with no
                // FILENAME extra leads to savePlaylist(playlist, null), which sets ERROR_SAVING.
                if (!"".equals(filename))
                    savePlaylist = intent.getBooleanExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A CANCEL that arrived before expansion began ends the request here without
                // touching the resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    playlist = expandPlaylist(sourcePlaylist, filesResId, titlesResId, descsResId, tracksTypeId);
                }
            }

            // Catches a CANCEL that arrived while expand was running.
            if (sourcePlaylist != null && expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the source playlist, before currentPlaylist is
                // replaced by the expanded one.
                AudioService.onPlaylistExpanded(sourcePlaylist);

                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // Saving starts only after the EXPANDED broadcast, so status then moves on to
                // SAVING and then SAVED or ERROR_SAVING.
                if (savePlaylist)
                    savePlaylist(playlist, filename);
            } else {
                // Error
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // Reached when there was no source playlist or the expander produced none.
                broadcastError(null, playlistId);
            }
        } else if ("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME"));
        } else if ("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.action.CANCEL".equals(action)) {
            // Handled by onStartCommand()
        }
    }

    /**
     * The field is updated first for this instance, then commit writes the preferences
     * synchronously, so getStatus from another component sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_STATUS, _status.name());
                ed.commit();
            }
        }
    }

    /**
     * STATUS carries the current status, so callers set the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an I/O error; all but
     * cancellation leave a matching status, and a cancelled load keeps LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        long now;
        try {
            // Taken before the load, so the age is measured from when the request started.
            now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isFailed())
                return null;
            // E.g. now = 1,000,000 and lastModified = 900,000 give an age of 100,000 ms, well
            // under the one-day default of 86,400,000; a negative age, from a file dated in the
            // future, also counts as stale.
            long playlistAge = now - loader.lastModified;
            if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist only after the status has been set to FRESH.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so while saving, onDestroy sees this loader; the SAVING
        // status keeps it from being cancelled.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
            return;

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null when resources are unavailable; otherwise the result of expanding the source's
     * track arrays with the four resource arrays.
     */
    private Playlist expandPlaylist(Playlist sourcePlaylist, int filesResId, int titlesResId, int descsResId, int tracksTypeId) {
        Playlist playlist = null;
        Resources res = getResources();
        if (res == null)
            return null;

        // Assigned before the resource reads so a CANCEL can reach it. The source's track arrays
        // are copied onto it.
        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
        if (expander == null)
            return null;

        // Each id must name a string-array resource; the four arrays are passed to expand in this
        // order.
        final String[] filelines = res.getStringArray(filesResId);
        final String[] titles = res.getStringArray(titlesResId);
        final String[] descs = res.getStringArray(descsResId);
        final String[] tracktypelines = res.getStringArray(tracksTypeId);

        expander.files = sourcePlaylist.files;
        expander.titles = sourcePlaylist.titles;
        expander.descriptions = sourcePlaylist.descriptions;
        expander.types = sourcePlaylist.types;

        playlist = expander.expand(filelines, titles, descs, tracktypelines).build();
        return playlist;
    }
}
