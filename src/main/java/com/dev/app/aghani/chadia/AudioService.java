/*
 * Plays one playlist's tracks through a MediaPlayer that is created anew for each track and
 * released on stop, on failure or before the next track. Start requests carrying PLAY, PAUSE,
 * STOP, PREVIOUS or NEXT are dispatched in onStartCommand, and bound screens call the public
 * getters and setters directly. A PLAY for a playlist the service does not hold, or holds stale,
 * fires the request's load PendingIntent and waits until onPlaylistLoaded delivers a playlist with
 * that id. The static hooks are called from worker threads and post onto the main thread, where
 * running is read and written. Remote tracks play from the audio cache when a downloaded file
 * exists, and otherwise stream. Every state change is copied into the playlist's playerState and
 * broadcast locally.
 */
package com.dev.app.aghani.chadia;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it (LocalBinder) to read
 * its state and hand it their playlist, and start it with the PLAY/PAUSE/STOP/PREVIOUS/NEXT
 * actions. State changes go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Paused is set only in onPrepared or
     * after a Playing track is paused, so a Paused player is always prepared.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.dev.app.aghani.chadia.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * The cache registered under this name is the only one consulted for downloaded copies of
     * remote tracks.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The static hooks use this handler to move from the calling worker thread onto the main
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The running service; read and written on the main thread only. */
    private static AudioService running;

    /** Position in ms to start the next prepared track from (0 = the start). */
    public int startPosition;

    /**
     * prepareTrack replaces the player for every track, and releasePlayer sets it to null. Getters
     * that touch it check prepared first, because releasePlayer clears prepared before nulling the
     * player.
     */
    MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer, that is, while player holds a
     * prepared track.
     */
    private boolean prepared;
    /**
     * Set only when setDataSource falls back to the network URI because no cached file exists.
     */
    private boolean streaming;
    /**
     * Read in onPrepared to choose between Playing and Paused. A pause during Preparing clears it;
     * PLAY and automatic advance set it again.
     */
    private boolean playWhenReady = true;
    /** True when the playlist with our playlist's id was rebuilt since we got it. */
    private boolean playlistStale;

    // a PLAY that waits for its playlist to be loaded
    private String waitingPlaylistId;
    /**
     * The title of the waiting request is preferred over its index when the loaded playlist has a
     * track with exactly that title.
     */
    private String waitingTitle;
    private int waitingIndex;

    /**
     * A PlaylistManager has built playlist p from its file (worker thread). If the service waits
     * for this playlist, it takes it and plays the requested track.
     */
    public static void onPlaylistLoaded(final Playlist p) {
        // If no service is running when the post runs, the loaded playlist is dropped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (running != null && p != null) {
                    running.playlistLoaded(p);
                }
            }
        });
    }

    /**
     * A PlaylistManager has rebuilt the playlist with the seed's id (worker thread), so the
     * instance the service holds is out of date.
     */
    public static void onPlaylistExpanded(final Playlist seed) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // This only marks the playlist stale. The next PLAY that carries a load intent
                // reloads it instead of using the held instance.
                if (running != null && seed != null && running.hasPlaylist(seed.id)) {
                    running.playlistStale = true;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers the instance for the static hooks. onDestroy clears the field only if it still
        // points here.
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with another action, matches no branch and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The track changes only when the move call returns true; otherwise the request has no
            // effect.
            if (playlist != null && playlist.moveToPrevious()) {
                changeTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                changeTrack();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless start requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The native player is released so it does not outlive the service.
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes this playlist instance; never starts playback. */
    public void setPlaylist(Playlist playlist) {
        // The playlist being replaced is marked Stopped, so its playerState stops following this
        // service. The new playlist takes the current state.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = PlayerState.Stopped;
        }
        this.playlist = playlist;
        // A newly given instance counts as current again, even if its id was marked expanded
        // before.
        playlistStale = false;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /** A track is loaded and has a duration. */
    public boolean isPrepared() {
        // A prepared track whose duration is not positive still counts as not prepared here.
        return prepared && player.getDuration() > 0;
    }

    /** Playing from the network rather than from a local or cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    public int getCurrentPosition() {
        // -1 when no track is prepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        if (!prepared) {
            return -1;
        }
        int duration = player.getDuration();
        // A non-positive duration gives -1, the same as no prepared track.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
            broadcast(intent);
        } else if (state == PlayerState.Preparing) {
            startPosition = ms;
        }
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The stored position is used once and reset to 0, so the next track starts at its
        // beginning. Example: seekTo(30000) during Preparing makes onPrepared seek to 30000 and
        // then set startPosition back to 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        if (playWhenReady) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist reports no next track, playback stops and the player is released.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC)) {
            // Set to true so the next track starts by itself, whatever an earlier pause or
            // setPlayWhenReady left in the field.
            playWhenReady = true;
            prepareTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private boolean hasPlaylist(String id) {
        return playlist != null && id != null && id.equals(playlist.id);
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Any earlier waiting request is cancelled, so only the latest PLAY is answered.
        playWhenReady = true;
        waitingPlaylistId = null;

        // The playlist is loaded only when the request carries both an id and a load intent, and
        // the held playlist has another id or is stale. Otherwise the held instance is played.
        if (playlistId != null && loadIntent != null && (!hasPlaylist(playlistId) || playlistStale)) {
            // ask the PlaylistManager for the playlist; onPlaylistLoaded brings it
            waitingPlaylistId = playlistId;
            waitingTitle = intent.getStringExtra(EXTRA_TITLE);
            waitingIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // With a cancelled load intent there is nothing to wait for, so the request ends
                // without playing.
                waitingPlaylistId = null;
            }
            return;
        }
        play(index);
    }

    private void playlistLoaded(Playlist p) {
        // A loaded playlist with another id, or one that arrives with no PLAY waiting, is ignored.
        if (waitingPlaylistId == null || !waitingPlaylistId.equals(p.id)) {
            return;
        }
        waitingPlaylistId = null;
        setPlaylist(p);
        // A position stored for an earlier track must not carry into the newly loaded playlist.
        startPosition = 0;
        int index = waitingIndex;
        // Example: with waitingIndex 3 and waitingTitle "B" at position 1, index 1 plays. If no
        // title matches, index 3 plays.
        if (waitingTitle != null) {
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.getItem(i);
                if (item != null && waitingTitle.equals(item.title)) {
                    index = i;
                    break;
                }
            }
        }
        play(index);
    }

    /** Plays track index of the playlist (-1: its current track); resumes it when it is paused. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // A request without TRACK_INDEX gives -1, which becomes the playlist's current index.
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // When the playlist has no item for the index, the current index and playback are left
        // unchanged.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // If the same track (same uri and title) is already loaded, it is resumed when Paused and
        // left alone when Playing or Preparing, instead of being prepared again.
        if (state != PlayerState.Stopped && item.isSameAs(currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        prepareTrack(item);
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // A pause during preparation is recorded so that onPrepared ends in Paused instead of
            // starting. A pause while Stopped or Paused does nothing.
            playWhenReady = false;
        }
    }

    /** After PREVIOUS / NEXT: play the new current track, or only announce it when stopped. */
    private void changeTrack() {
        // When Stopped, no player is created. TRACK_CHANGED and a Stopped STATE_CHANGED tell
        // screens that the selection moved.
        if (state == PlayerState.Stopped) {
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            setState(PlayerState.Stopped);
        } else {
            prepareTrack(playlist.getCurrentItem());
        }
    }

    /** Loads item into a new MediaPlayer; onPrepared starts it. */
    private void prepareTrack(AudioItem item) {
        // The old player is released first, which clears prepared, so the getters do not read the
        // old track while the new one prepares.
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        // streaming is reset here; setDataSource sets it again only for an uncached remote track.
        streaming = false;
        setState(PlayerState.Preparing);
        // Sent before the player exists, so screens show the new title while it prepares.
        broadcastNowPlaying(getNowPlayingText());
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // A failure in setDataSource or prepareAsync takes the same path through fail as a later
        // onError.
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        // Assets come first. isAsset already excludes http(s) URIs, absolute paths and file: or
        // content: URIs; those go to the later branches.
        if (item.isAsset()) {
            String folder = playlist != null ? playlist.assetFolder : null;
            // Example: assetFolder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
            // folder uses the uri as is.
            String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The caller must close the descriptor, and it may do so once setDataSource has
                // returned.
                afd.close();
            }
        } else if (item.isRemote()) {
            String cached = cachedPath(item.uri);
            if (cached != null) {
                player.setDataSource(cached);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
        } else {
            // Absolute paths and file: or content: URIs are passed to the player as strings.
            player.setDataSource(item.uri);
        }
    }

    /** The file the audio cache has downloaded for uri, or null. */
    private static String cachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Two checks must both pass: the map must mark the URI as downloaded, and the file must
        // exist on disk. If the file is missing, the track streams.
        if (cache == null || !cache.isDownloaded(uri)) {
            return null;
        }
        String path = cache.getPath(uri);
        // getPath gives "" for an unknown key, which is turned into null here.
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        // When already Stopped, no repeated STATE_CHANGED or empty now-playing text is sent.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
            broadcastNowPlaying("");
        }
    }

    /** The current track cannot be played: stop and say so. */
    private void fail() {
        // The message is built before stop, because stop clears currentItem and the title would be
        // lost.
        String message = getString(R.string.unable_to_play, getNowPlayingText());
        stop();
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the held playlist's playerState in step with the service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every outgoing intent carries CATEGORY_DEFAULT, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
