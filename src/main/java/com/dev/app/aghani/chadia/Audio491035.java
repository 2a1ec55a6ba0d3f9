/*
 * Runs a screen that lists an audio playlist and drives playback through a bound AudioService,
 * with play, pause, previous, next, shuffle, repeat and seek controls plus per-track context
 * actions for downloads, ringtones, sharing and track info. The playlist is either built at once
 * from resource arrays or loaded and expanded by the Audio491035_PlaylistManager service, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. Playback state reaches the
 * screen through AudioServiceReceiver broadcasts and a once-per-second progressRunnable that
 * update the seek bar, time labels and title. Shuffle and repeat modes persist in named shared
 * preferences, while the list scroll position uses activity-private preferences. onStart binds the
 * service and registers the receivers; onStop undoes both, so every service-dependent path checks
 * audioService and isCurrentPlaylistActive first.
 */
package com.dev.app.aghani.chadia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's row click and long-click
 * listener; the long-click path builds the context menu whose group ids onContextItemSelected
 * dispatches on.
 */
public class Audio491035 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemLongClickListener {
    /**
     * Cache file selected in AudioCacheService when that connection completes; the legacy-named
     * file is merged into it and deleted at the same moment.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME_LAGACY = "Audio491035_cache.dat";
    /**
     * One file name is shared by load, expand and save requests, so all three playlist manager
     * operations read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio491035_playlist.json";
    /**
     * Named preferences holding only the REPEAT_MODE and PLAYLIST_MODE keys; the list scroll
     * position lives in getPreferences(MODE_PRIVATE) instead, a different store.
     */
    private static final String PREFERENCES_NAME = "com.dev.app.aghani.chadia.AudioActivity";
    private static boolean defaultEnabled = true;
    /**
     * Shared static helper whose isParentReachable result decides parent navigation for this
     * screen.
     */
    private static AndromoActivity.NavigationHelper appChecker = new AndromoActivity.NavigationHelper();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private int toolbarColor;
    private boolean retainingInstance;
    private AudioService audioService;
    private String statusText;
    private TextView currentTimeView;
    private TextView titleView;
    private TextView totalTimeView;
    /**
     * Both colors start from the same constant and are replaced in applyThemeColors; inactiveColor
     * then takes the toolbar theme's secondary color when a toolbar theme resolves.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private AudioCacheService cacheService;
    /**
     * serviceBound and bindingPending together stop onStart from binding twice; onStop clears both
     * after unbinding, and playTrack sets bindingPending when it has to bind again.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * These four flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected, so turning one off removes the entry and ignores a stale selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share action is forced onto the toolbar; when false onCreateOptionsMenu
     * removes it from the menu.
     */
    private boolean showShareAction = true;
    // Used by the "blinker" to keep track of whether the time view is currently visible or invisible.
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;
    /**
     * Request in flight for the ringtone flow: code 1, 2 or 3 selects ringtone, notification or
     * alarm, and -1 in either field means none is pending, which onActivityResult checks before
     * resuming.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Cancelled and dropped in onStop so a cache sync result never arrives after the screen
     * stopped.
     */
    private CacheSyncTask cacheTask;
    /**
     * One Toast is kept and re-texted by showToast, so quick repeated shuffle or repeat taps
     * replace the message instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Created with the activity, so it posts to the thread that constructed the activity;
     * showTrackInfo and the asset failure path use it to run dialog work later.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Holds the refresh menu item only while needRefresh keeps it in the menu; the spinner is
     * shown by swapping its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed; onCreateOptionsMenu replays
     * it, and it is kept across recreation in the saved instance state.
     */
    private boolean startProgressWhenReady;
    private AudioCacheApi pendingRequest;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed
     * once by whichever of onServiceConnected or refreshPlaylistView first sees both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Decides whether the refresh menu item is kept; set when the playlist is expandable and
     * restored from instance state.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;

    /**
     * Saves the request so a later permission callback can resume it, then checks external storage
     * write permission. When granted the ringtone is set at once and the pending pair cleared;
     * otherwise the system request runs, possibly after a rationale dialog, and
     * onRequestPermissionsResult finishes with pendingTrackIndex. Example: requestCode 2 and
     * trackIndex 5 with permission held calls setRingtone(5, TYPE_NOTIFICATION).
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        int writeExternalStorage = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
            // Check to see if we should show a rationale for this permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showConfirmDialog wires this one listener to both OK and Cancel, so the switch
                // on which tells the buttons apart.
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code passed to the system is the same 1, 2
                                        // or 3 that onRequestPermissionsResult switches on to pick
                                        // the ringtone type.
                                        ActivityCompat.requestPermissions(Audio491035.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing by back or outside touch must also clear the pair,
                                // otherwise a later write-settings result in onActivityResult
                                // would resume an abandoned request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, matching
            // the context menu group ids that started the flow.
            switch (requestCode) {
                case 1:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                // Any other code sets nothing, yet the pending pair below is still cleared.
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * On connect this takes the service, refreshes the player UI, starts blinking when our
     * playlist is paused, reconciles which playlist the service holds, consumes any pending
     * autoplay and repaints the shuffle and repeat icons from the saved modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from LocalBinder.serviceRef, and every later use checks the
            // result for null.
            LocalBinder localBinder = (LocalBinder) service;

            audioService = (AudioService) localBinder.serviceRef.get();

            // Set even when the service reference came back null; updatePlayerUi then shows the
            // idle state.
            serviceBound = true;

            updatePlayerUi();

            // If the service is paused, then start blinking.
            if (audioService != null) {
                if (isCurrentPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Three outcomes: a non-empty service list that is the same playlist replaces ours; a
            // null or empty service list receives ours; a non-empty different playlist is left
            // playing and ours is not pushed to it.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();

                    if (current != null) {
                        if (current.size() != 0) {
                            if (playlist.isSamePlaylist(current)) {
                                // The user is reopening the current playlist. Use its playlist
                                // instead of the one that we loaded.
                                playlist = current;

                                // Whenever a list is attached, the start position is reset and
                                // play-when-ready is turned off. playTrack and the other call sites
                                // follow the same pattern.
                                audioService.startPosition = 0;
                                audioService.setPlayWhenReady(false);

                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(current);
                                }
                            }
                        } else {
                            // The service had an empty list, so it receives ours without starting
                            // playback.
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                    }

                    // Check to see if we're supposed to start playing a track on start up.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            playTrack(0);

                            autoPlayPending = false;
                        }
                    }
                }
            }

            // Update the shuffle and repeat icons now that the service is bound and the playlist
            // has been updated.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference, so null checks
            // elsewhere still pass after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * Supplies cacheService to the download, delete and progress actions, which fall back to
     * starting AudioCacheService with intents while this reference is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder localBinder = (LocalBinder) service;
            Audio491035.this.cacheService = (AudioCacheService) localBinder.serviceRef.get();

            cacheBound = true;

            // The current cache file is selected first, then the legacy-named file is handed to
            // mergeAndDelete.
            Audio491035.this.cacheService.selectCache(CACHE_FILENAME);
            Audio491035.this.cacheService.mergeAndDelete(CACHE_FILENAME_LAGACY);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears the stored cache request together with the bound flag when the connection
            // drops.
            pendingRequest = null;
        }
    };

    /**
     * Builds the share text for an item: the title, then album, artist and year that are non-empty
     * in parentheses joined by ", ", then the URI for remote items, all wrapped in the
     * listening_to string. Example: title "Song", album "", artist "B", year "1999" gives "Song
     * (B, 1999)". An item without a title uses its URI alone, and a null item formats an empty
     * title.
     */
    private String buildNowPlayingText(AudioItem item) {
        String albumText = "";
        String artistText = "";
        String yearText = "";
        String titleText = "";
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        boolean hasOtherInfo = false;

        if (item != null) {
            titleText = item.title;
            if ((titleText != null) && (titleText.length() > 0)) {
                albumText = item.album;
                if (albumText != null) {
                    if (albumText.length() > 0) {
                        hasAlbum = true;
                    }
                }

                artistText = item.artist;
                if (artistText != null) {
                    if (artistText.length() > 0) {
                        hasArtist = true;
                    }
                }

                yearText = item.year;
                if (yearText != null) {
                    if (yearText.length() > 0) {
                        hasYear = true;
                    }
                }

                // Parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title yields no "()".
                if (hasAlbum || hasArtist || hasYear) {
                    hasOtherInfo = true;
                }

                if (hasOtherInfo) {
                    titleText = titleText + " (";

                    if (hasAlbum) {
                        titleText = titleText + albumText;
                        if (hasArtist) {
                            titleText = titleText + ", " + artistText;
                        }

                        if (hasYear) {
                            titleText = titleText + ", " + yearText;
                        }
                    } else if (hasArtist) {
                        titleText = titleText + artistText;
                        if (hasYear) {
                            titleText = titleText + ", " + yearText;
                        }
                    } else if (hasYear) {
                        titleText = titleText + yearText;
                    }

                    titleText = titleText + ")";
                }

                // Remote items also carry their URI after a space, so the shared text points to
                // the stream.
                if (item.isRemote()) {
                    if (titleText.length() > 0) {
                        titleText = titleText + " ";
                    }

                    titleText = titleText + item.uri;
                }
            } else {
                // With no title the album, artist and year are ignored; only a non-empty URI is
                // shown, else the text stays empty.
                titleText = "";

                String uri = item.uri;
                if (uri != null) {
                    if (uri.length() > 0) {
                        titleText = item.uri;
                    }
                }
            }
        }

        return getString(R.string.listening_to, titleText);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit as
     * MAX_AGE_MILLISECS; onCreate passes 86400000 ms (one day) or 0, and onRestart one day. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.dev.app.aghani.chadia.Audio491035.PlaylistManager.action.LOAD",
                null,
                this,
                Audio491035_PlaylistManager.class);

        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);

        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their labels for error toasts; any other type throws
     * IllegalArgumentException, so callers pass only the types produced from codes 1, 2 or 3.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    /**
     * Removes the spinner action view and also drops any deferred start, so a spinner requested
     * earlier is not replayed by the next onCreateOptionsMenu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Shows the spinner at once when the refresh item exists; otherwise it only sets the deferral
     * flag, which onCreateOptionsMenu reads once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean startAnimation = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            startAnimation = false;
        }

        // Remember to start once the refresh menu item exists.
        this.startProgressWhenReady = startAnimation;
    }


    /**
     * statusText is stored even when the view is missing, because updatePlayerUi and the service
     * receiver compare it with the no_track string and onSaveInstanceState keeps it across
     * recreation.
     */
    private void setTrackTitle(String info) {
        this.statusText = info;

        // The view is looked up lazily because onStop and playTrack set titleView to null.
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(info);
        }
    }

    /**
     * Looks the view up on first use; the blinker and stopBlinking rely on the same
     * currentTimeView field.
     */
    private void setCurrentTime(String info) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(info);
        }
    }

    private void setTotalTime(String info) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(info);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. An empty holder carrying the id, the saved modes and this class name is stored
     * as the manager's current playlist before the service starts. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.aghani.chadia.Audio491035.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio491035_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id string as onCreate gives the playlist it builds directly from resources.
        expander.id = "Audio491035/playlist_925232_532887_491035";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Playlist holder = expander.build();
        Audio491035_PlaylistManager.setCurrentPlaylist(holder);

        // The playlist manager gets the resource ids of the track arrays.
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio491035_track_files);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio491035_track_titles);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio491035_track_descriptions);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio491035_track_types);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With SAVE_AFTER_EXPANDING the manager stores the result itself, which is why the
        // PLAYLIST_EXPANDED branch does not call savePlaylist.
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and swaps its playlist later, then scrolls to the
     * listIndex saved by savePlaybackState and consumes any pending autoplay. Returns early when
     * onCreate has not yet set the recycler.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio491035);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Activity-private preferences, separate from PREFERENCES_NAME; they hold listIndex,
        // playerState and currentTrack written by savePlaybackState.
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int visibleItem = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visibleItem);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // Check to see if we're supposed to start playing a track on start up.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());

                    // Only start playback if we're not playing or we are but it's a different
                    // playlist.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        boolean samePlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());

                        // Only start playback if we're not playing or we are but it's a different
                        // playlist.
                        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                            playTrack(0);
                        }

                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is absent. valueOf throws
     * IllegalArgumentException on an unknown stored name instead of returning null, so the
     * fallbacks below run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = this.getAudioPreferences();
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when absent; the fallback order matches
     * getSavedRepeatMode: local playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = this.getAudioPreferences();
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * SEQUENTIAL and any other mode restore the shuffle drawable with the inactive tint; SHUFFLE
     * only re-tints with the active color and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImage.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK is the only mode with the repeat-one drawable; ONE_TRACK and ALL_TRACKS both end
     * with the active tint and OFF with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * persists the choice with commit and shows a toast only for non-empty text, which the menu
     * items skip by passing null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The local list is reshuffled each time shuffle is switched on, not only the
                // first time.
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service list already has the local list's order, it is not shuffled
                // again, so both keep the same order; with no local playlist the service list is
                // always reshuffled.
                boolean regenerateListNeeded = true;
                if (playlist != null) {
                    regenerateListNeeded = !serviceList.hasSameOrder(playlist);
                }

                if (regenerateListNeeded) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);

        SharedPreferences settings = this.getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * The service takes the mode through setRepeatMode while the local playlist field is set
     * directly; both happen before the mode is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);

        SharedPreferences settings = this.getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * From API 23 writing system ringtone settings needs Settings.System.canWrite; older versions
     * report true so the storage permission step runs at once.
     */
    private boolean canWriteSettings() {
        boolean granted;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(Audio491035.this);
        } else {
            granted = true;
        }

        return granted;
    }

    /**
     * Saves the pending pair, then explains the need in a dialog; OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult re-checks
     * canWriteSettings before resuming through setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Must equal the constant in onActivityResult, which is how that
                                // method recognizes the return from the settings screen.
                                final int MODIFY_SETTINGS_CODE = 50;

                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.dev.app.aghani.chadia"));
                                startActivityForResult(intent, MODIFY_SETTINGS_CODE);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Passing -1 takes the active color from the toolbar theme's text color; any other value is
     * used as given. inactiveColor starts equal to the active color and then becomes the theme's
     * secondary color. Playback buttons and text take the active color, shuffle and repeat the
     * inactive one, which updateShuffleIcon and updateRepeatIcon may later re-tint.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With -1 and no toolbar theme, activeColor keeps its earlier value.
            if (theme != 0) {
                Context style = ThemeUtils.getStyle(this, theme);
                activeColor = ThemeUtils.getTextColor(style);

                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }
        inactiveColor = this.activeColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context style = ThemeUtils.getStyle(this, theme);
            int color = ThemeUtils.getSecondaryColor(style, this.activeColor);

            inactiveColor = color;
        }

        ImageView image = (ImageView) this.findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * The current list is handed to the manager through its static setCurrentPlaylist before the
     * SAVE intent starts; the resulting PLAYLIST_SAVED broadcast takes no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dev.app.aghani.chadia.Audio491035.PlaylistManager.action.SAVE", null, this,
                Audio491035_PlaylistManager.class);

        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio491035_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the first fully visible row (row 0 when none is fully visible) plus the playlist's
     * player state and current index; refreshPlaylistView reads listIndex back to restore the
     * scroll. Runs from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            final int NO_POSITION = -1;

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        AudioService.PlayerState s = playlist.playerState;
                        String val = s.name();

                        editor.putString("playerState", val);

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Central gate for the UI: true only with a bound service and a local playlist that
     * isSamePlaylist reports equal to the service's list, so controls act on the service only for
     * this screen's playlist.
     */
    private boolean isCurrentPlaylistActive() {
        boolean isActive = false;

        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    isActive = true;
                }
            }
        }

        return isActive;
    }

    /**
     * Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE yields false,
     * which hides the ringtone menu entry and blocks TYPE_RINGTONE in setRingtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Rebuilds the player area. The seek bar is fetched again each call because onStop sets it to
     * null. With our playlist active it enables seeking, fills duration, position and title once
     * the media is prepared, starts the progress loop while playing and sets the play/pause
     * buttons; otherwise it resets to a disabled seek bar, zero times, the no_track title and no
     * blinking.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                if (isCurrentPlaylistActive()) {
                    seekBar.setEnabled(true);

                    if (audioService.isPrepared()) {
                        seekBar.setMax(audioService.getDuration());

                        // The title is rewritten from the service only when none is shown or it is
                        // the no_track text, so a title set by a broadcast is not overwritten;
                        // playTrack sets titleView to null to force this rewrite.
                        if ((titleView == null) || (statusText == null) ||
                                statusText.equals(this.getString(R.string.no_track))) {
                            this.setTrackTitle(audioService.getNowPlayingText());
                        }

                        final int INVALID_POSITION = -1;
                        int currentPosition = audioService.getCurrentPosition();
                        // -1 from getCurrentPosition means no position, shown as 0:00 with the bar
                        // at 0.
                        if (currentPosition != INVALID_POSITION) {
                            seekBar.setProgress(currentPosition);

                            this.setCurrentTime(getTimeText(currentPosition));
                        } else {
                            seekBar.setProgress(0);

                            final String ZERO_TIME = "0:00";

                            this.setCurrentTime(ZERO_TIME);
                        }

                        final String ZERO_TIME = "0:00";

                        int totalTime = audioService.getDuration();
                        String timeText;

                        if (totalTime != -1) {
                            timeText = getTimeText(totalTime);
                        } else {
                            timeText = ZERO_TIME;
                        }

                        this.setTotalTime(timeText);

                        if (audioService.isPlaying()) {
                            // Starts the one-second progress loop; progressRunnable reposts itself
                            // only while the service keeps playing.
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    // The listener is attached every call; it seeks only on user drags and checks
                    // the active playlist again, because the service may have switched playlists
                    // since the listener was set.
                    this.seekBar.setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    if (fromUser == true) {
                                        if (audioService != null) {
                                            if (isCurrentPlaylistActive()) {
                                                audioService.seekTo(progress);
                                            }

                                            setCurrentTime(getTimeText(progress));
                                        }
                                    }
                                }
                            });

                    boolean isPlaying = false;
                    if (audioService != null) {
                        if (audioService.isPlaying()) {
                            isPlaying = true;
                        }
                    }

                    this.updatePlayPauseButtons(isPlaying);
                } else {
                    // The audio service is currently playing a different playlist or it is not
                    // active at all.

                    this.seekBar.setEnabled(false);
                    this.seekBar.setProgress(0);

                    this.updatePlayPauseButtons(false);

                    final String ZERO_TIME = "0:00";

                    this.setCurrentTime(ZERO_TIME);
                    this.setTotalTime(ZERO_TIME);

                    this.setTrackTitle(this.getString(R.string.no_track));

                    this.stopBlinking();

                    // Rows are redrawn so no track stays marked as playing once the service holds
                    // another playlist or none.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                // The audio service is not active at all.

                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                this.updatePlayPauseButtons(false);

                final String ZERO_TIME = "0:00";

                this.setCurrentTime(ZERO_TIME);
                this.setTotalTime(ZERO_TIME);

                this.setTrackTitle(this.getString(R.string.no_track));

                this.stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible: pause only while playing with our
     * playlist active, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPauseButton;

        if (isPlaying && this.isCurrentPlaylistActive()) {
            showingPauseButton = true;
        } else {
            showingPauseButton = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches the player buttons by view id. Play hands our playlist to the service and starts
     * its current index; pause and stop send the service's actions; previous and next go to the
     * service when our playlist is active, else move the local cursor; shuffle toggles and repeat
     * cycles the saved modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is given to the service before the play intent, so the service
                // plays this screen's list and not whatever it held.
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;

                // The bound instance supplies only the action string and its class; the command
                // itself is delivered by startService.
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = 0;

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (this.isCurrentPlaylistActive()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isCurrentPlaylistActive()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The saved preference, not the playlist field, decides the toggle, so the button
            // follows what the icons and menu display.
            Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            this.getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF,
                            this.getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Negative indexes, such as a row without a position, are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        this.playTrack(trackIndex);

        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id encodes the row position, which
     * onContextItemSelected reads back as the track index; group 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(
                            R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    // The ringtone entry also needs a phone radio, matching the TYPE_RINGTONE rule
                    // in setRingtone.
                    if (hasTelephony()) {
                        menu.add(1,
                                position,
                                0,
                                R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationEnabled) {
                    menu.add(2,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4,
                            position,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio491035_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * On return from the write-settings screen, resumes the saved ringtone request only when
     * writing is now allowed and both pending values are set; setRingtoneWithPermission may then
     * ask for storage permission as its own step. Otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int MODIFY_SETTINGS_CODE = 50;

        switch (requestCode) {
            case MODIFY_SETTINGS_CODE:
                if (this.canWriteSettings() == true) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        this.setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the track index and the group id the action; an id of -1 or an unknown group
     * goes to the superclass. Groups 11 to 19 cover play, download, queue, cancel, delete,
     * progress reset, pause and stop.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(trackIndex);
                        if (audio != null) {
                            audio.type.isLiveStream();

                            // pendingItem is stored before showDialog because onPrepareDialog for
                            // the download dialog reads it to start the metadata fetch.
                            pendingItem = audio;
                            showDialog(DIALOG_TRACK_INFO_DOWNLOAD_ID);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked before storage permission; both must be
                        // held before setRingtone runs.
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                // Both group 14 and group 15 play the selected track.
                case 14:
                case 15:
                    this.playTrack(trackIndex);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                // Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent
                // that the cache service receives with the download request as its autoplay
                // action. The intent also carries a PendingIntent that reloads the playlist file.
                // Only downloadable, non-live items qualify.
                case 11:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(trackIndex);
                        if (audio != null) {
                            if (audio.isDownloadable() == true) {
                                if (audio.type.isLiveStream() == false) {
                                    // Fresh request codes from IdGenerator keep each PendingIntent
                                    // distinct; with flags 0, getService returns an existing
                                    // PendingIntent for an equal intent and request code and keeps
                                    // its old extras.
                                    int group = IdGenerator.next();
                                    String titleText = audio.title;

                                    Intent intent = new Intent(
                                            "com.dev.app.aghani.chadia.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);

                                    intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_ID",
                                                playlist.id);
                                    }
                                    intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio491035_PlaylistManager.getActionPrefix());

                                    if ((titleText != null) && (!titleText.isEmpty())) {
                                        intent.putExtra("com.dev.app.aghani.chadia.extra.TITLE", titleText);
                                    }

                                    Intent playlistLoadIntent =
                                            Audio491035_PlaylistManager.createLoadIntent(this,
                                                    PLAYLIST_FILENAME);

                                    PendingIntent pendingPlaylist = PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            playlistLoadIntent,
                                            0);

                                    intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_LOAD_INTENT",
                                            pendingPlaylist);

                                    PendingIntent pending = PendingIntent.getService(this, group,
                                            intent, 0);
                                    if (pending != null) {
                                        // A bound cache service is called directly; otherwise the
                                        // download starts through an intent to AudioCacheService
                                        // with the same URI and autoplay PendingIntent.
                                        if (cacheService != null) {
                                            cacheService.startDownload(audio.uri,
                                                    false,
                                                    true,
                                                    pending);
                                        } else {
                                            intent = new Intent(
                                                    "com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);

                                            intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI",
                                                    audio.uri);
                                            intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY",
                                                    true);
                                            intent.putExtra(
                                                    "com.dev.app.aghani.chadia.extra.AUTOPLAY_INTENT",
                                                    pending);

                                            this.startService(intent);
                                        }

                                        getEventName();
                                        this.getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Queues a download without autoplay, again only for downloadable, non-live items.
                case 12:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(trackIndex);
                        if (audio != null) {
                            if (audio.isDownloadable() == true) {
                                if (audio.type.isLiveStream() == false) {
                                    if (cacheService != null) {
                                        cacheService.queueDownload(audio.uri);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI",
                                                audio.uri);
                                        intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", false);

                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(trackIndex);
                        if (audio != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audio.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.dev.app.aghani.chadia.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audio.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audio = playlist.getItem(trackIndex);
                            if (audio != null) {
                                cacheService.cancelDownload(audio.uri);
                            }
                        }
                    }
                    break;

                // Resets the stored listening progress of a row to 0. For the current track of the
                // active playlist the service is also rewound and told not to play when ready; any
                // other row only has its cache progress reset, which needs the cache service. Rows
                // redraw only when something changed. Requires a non-null audioService in both
                // cases.
                case 18:
                    boolean cacheRemoved = false;

                    if (audioService != null) {
                        if (playlist != null) {
                            if (this.isCurrentPlaylistActive() && playlist.isCurrentIndex(trackIndex)) {
                                audioService.startPosition = 0;
                                audioService.setPlayWhenReady(false);
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getTrackUri(trackIndex), 0);
                                }

                                cacheRemoved = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getTrackUri(trackIndex), 0);

                                    cacheRemoved = true;
                                }
                            }

                            if (cacheRemoved == true) {
                                RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Pausing playback of the current track.
                case 16:
                    if(audioService != null) {
                        if(playlist != null) {
                            // Only the current track of the active playlist is paused; other rows
                            // ignore this action.
                            if (this.isCurrentPlaylistActive() == true) {
                                if (playlist.isCurrentIndex(trackIndex) == true) {
                                    audioService.startPosition = 0;
                                    audioService.setPlayWhenReady(false);

                                    Intent intent = new Intent(
                                            audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Stopping playback of the current track.
                case 17:
                    if(audioService != null) {
                        if(playlist != null) {
                            if (this.isCurrentPlaylistActive() == true) {
                                if (playlist.isCurrentIndex(trackIndex) == true) {
                                    audioService.startPosition = 0;
                                    audioService.setPlayWhenReady(false);

                                    Intent intent = new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Shares the row's now-playing text as plain text, using the app label in the
                // listening_to string when that text is empty; without an item or playlist an
                // error toast is shown and no share intent is started.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(trackIndex);
                            if (audio != null) {
                                String shareText = buildNowPlayingText(audio);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppLabels.getAppLabel(this,
                                                    this.accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }

        return result;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen in order: inflates the music controls, wires the buttons, sets up the
        // list, restores dialog and status state, reads the autoplay extra, then chooses how the
        // playlist is obtained and applies theme colors last.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio491035_activity_title);

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking an
            // id from the stub.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent color as unset; the theme color fills it once.
        if (accentColor == -1) {
            accentColor = AppLabels.getThemeColor(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A restored pendingItem means a track-info fetch was running, which sets the age
                // limit below to 0.
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When no load is already running: an expandable playlist is loaded from its saved file,
        // with the result coming later as a broadcast; a fixed playlist is built from resources
        // right away and shown. If a load is already running, no second one starts, and the
        // spinner resumes when the manager reports it is still expanding.
        if (Audio491035_PlaylistManager.isLoading(this) == false) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio491035_track_types, R.array.Audio491035_track_files);
            if (playlistExpandable == true) {
                // 86400000 ms is one day; it becomes 0 while the track info dialog is shown or
                // being fetched.
                long maxAge = 86400000L;

                needRefresh = true;

                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio491035/playlist_925232_532887_491035";

                Playlist.PlaylistExpander resources = expander.loadFromResources(
                        this,
                        R.array.Audio491035_track_files,
                        R.array.Audio491035_track_titles,
                        R.array.Audio491035_track_descriptions,
                        R.array.Audio491035_track_types);

                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = this.getSavedShuffleMode();
                resources.repeatMode = this.getSavedRepeatMode();
                resources.ownerClassName = this.getClass().getName();

                playlist = resources.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability here; after recreation both flags come
            // from the saved instance state above.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio491035_track_types, R.array.Audio491035_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio491035_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the theme colors taken from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Once a second while the service plays, copies the service position to the seek bar and
     * current time; the loop ends on the first tick after playback stops, and updatePlayerUi
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(getTimeText(position));
                    } else {
                        seekBar.setProgress(position);

                        final String ZERO_TIME = "0:00";

                        setCurrentTime(ZERO_TIME);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick toggles the current time view between visible and invisible; started while our
     * playlist is paused and stopped by stopBlinking, which leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET".equals(action) == true) {

            } else if ("com.dev.app.aghani.chadia.SetRingtoneService.ERROR".equals(action) == true) {

            }
        }
    }

    /**
     * Handles the playlist manager's five broadcasts: loaded, not loaded (falls back to
     * expanding), expanded, saved (no action) and error (stops the spinner only for expansion
     * errors).
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.aghani.chadia.Audio491035.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action) == true) {
                // autoPlay is decided before playlist is replaced, so it compares the service's
                // list with the previously shown playlist: true when the service holds none or
                // holds the same playlist.
                boolean autoPlay = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        autoPlay = true;
                    } else {
                        if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                            autoPlay = true;
                        }
                    }
                }

                Playlist.RepeatMode repeatMode = Audio491035.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio491035.this.getSavedShuffleMode();

                // The manager's static current playlist carries the result; modes saved in
                // preferences override whatever the loaded file held.
                Playlist holder = Audio491035_PlaylistManager.getCurrentPlaylist();
                if (holder != null) {
                    playlist = holder;

                    // Override the repeat and shuffle mode with the ones that were saved in the
                    // app preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Callers set playlist to the new list first, so inside applyLoadedPlaylist
                    // the field and the argument are the same object.
                    applyLoadedPlaylist(playlist);

                    refreshPlaylistView();

                    Audio491035.this.updateShuffleIcon(Audio491035.this.getSavedShuffleMode());
                    Audio491035.this.updateRepeatIcon(Audio491035.this.getSavedRepeatMode());

                    // The loaded list is written back at once with the preference modes applied.
                    savePlaylist();

                    if (autoPlay) {
                        // audioService is non-null here because autoPlay can only be true when the
                        // service existed.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the player user interface, based on the current state of the audio
                    // service.
                    updatePlayerUi();

                    // Blink while the audio service is paused on the currently active playlist.
                    if (audioService != null) {
                        if (Audio491035.this.isCurrentPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dev.app.aghani.chadia.Audio491035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action) == true) {
                // No usable saved playlist, so it is rebuilt from resources; PLAYLIST_EXPANDED
                // follows.
                expandPlaylist();
            } else if ("com.dev.app.aghani.chadia.Audio491035.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action) == true) {
                // Same steps as the loaded branch except the save, since the expand request asked
                // the manager to save, and the player UI update; it ends by stopping the spinner.
                boolean autoPlay = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        autoPlay = true;
                    } else {
                        if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                            autoPlay = true;
                        }
                    }
                }

                Playlist.RepeatMode repeatMode = Audio491035.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio491035.this.getSavedShuffleMode();

                Playlist holder = Audio491035_PlaylistManager.getCurrentPlaylist();
                if (holder != null) {
                    playlist = holder;

                    // Override the repeat and shuffle mode with the ones that were saved in the
                    // app preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistView();

                    Audio491035.this.updateShuffleIcon(Audio491035.this.getSavedShuffleMode());
                    Audio491035.this.updateRepeatIcon(Audio491035.this.getSavedRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.dev.app.aghani.chadia.Audio491035.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action) == true) {

            } else if ("com.dev.app.aghani.chadia.Audio491035.PlaylistManager.broadcast.ERROR"
                    .equals(action) == true) {
                // The status extra is a PlaylistStatus name; valueOf throws on an unknown name.
                // Only ERROR_EXPANDING changes the UI.
                String statusChars =
                        intent.getStringExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS");
                if (statusChars != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusChars);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands a freshly loaded list to the service while keeping the service's current track
         * selected. If the service holds a different playlist with other content, nothing is
         * changed. For the same playlist the current index is carried over: the service list's
         * index when its item matches the service's current item, otherwise a search by item and
         * then by URI. Example: the service plays item X at index 4 and the new list has X at 6,
         * so index 6 is selected.
         */
        private void applyLoadedPlaylist(Playlist newPlaylist) {
            if ((audioService != null) && (newPlaylist != null)) {
                Playlist current = audioService.getPlaylist();
                if (current != null) {
                    Playlist.validateState();

                    if (!current.contentEquals(playlist)) {
                        if (!current.isSamePlaylist(newPlaylist)) {
                            return;
                        }

                        // Keep the track that the service is playing selected in the new list.
                        int index = current.getCurrentIndex();
                        if ((index == -1) || !AudioItem.areSame(current.getItem(index),
                                audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = newPlaylist.indexOf(currentItem);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }

                    // The service's player state is copied so the new list reports the same
                    // playing or paused state.
                    newPlaylist.playerState = audioService.getState();
                }

                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts only while this screen's playlist is the active one; other
     * broadcasts are ignored. Handles state changes, seek positions, now-playing text and error
     * messages.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (isCurrentPlaylistActive() == false) {
                return;
            }

            if ("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED".equals(action) == true) {
                String stateChars = intent.getStringExtra("com.dev.app.aghani.chadia.extra.STATE");
                intent.getIntExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlayerState name; valueOf throws on anything else.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateChars);

                switch(state) {
                    // While preparing, the pause button is shown, blinking stops and the position
                    // resets to 0:00.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // On stop the title is blanked unless it already shows the no_track text.
                        if(statusText != null) {
                            if (statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // After any state change rows redraw so the adapter can mark the playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED".equals(action) == true) {
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.dev.app.aghani.chadia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(getTimeText(seekPosition));
                }
            } else if ("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
                String titleText =
                        intent.getStringExtra("com.dev.app.aghani.chadia.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; with the service stopped any other
                // text is blanked unless the title already shows no_track, matching the Stopped
                // branch above.
                if ((titleText == null) || (titleText.length() == 0)) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Stopped) {
                            if (statusText != null) {
                                if (statusText.equals(getString(R.string.no_track)) == false) {
                                    titleText = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(titleText);
            } else if ("com.dev.app.aghani.chadia.broadcast.ERROR".equals(action) == true) {
                String errorMessage =
                        intent.getStringExtra("com.dev.app.aghani.chadia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on storage
     * and with the current playback state, returning whether any record changed; onPostExecute
     * then redraws the rows. It reads the activity's playlist and services from the background
     * thread.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audio491035 activity;

        @Override
        protected final Object doInBackground(final Object[] objects) {
            Playlist playlist = this.activity.playlist;
            boolean autoSaveNeeded = false;

            if ((playlist != null) && (this.activity.cacheService != null)) {
                AudioItem audio;
                String uri;
                CacheItem.CacheState state;
                CacheItem cacheItem;
                boolean syncNeeded;
                boolean isCurrentStream;
                boolean cacheExists;

                // File checks run only when isStorageAvailable is true; queued downloads are
                // resubmitted only when isDownloadAllowed is true.
                boolean isConnected = NetworkUtils.isStorageAvailable();
                boolean isOnWiFi = NetworkUtils.isDownloadAllowed();

                if (this.activity.audioService != null) {
                    AudioItem currentAudio;

                    // isCurrentStream means our playlist is the service's; otherwise a placeholder
                    // item from AudioItem.empty() stands in for the playing item in the
                    // comparisons below.
                    isCurrentStream = this.activity.playlist.isSamePlaylist(
                            this.activity.audioService.getPlaylist());
                    if (isCurrentStream) {
                        currentAudio = this.activity.audioService.getCurrentItem();
                    } else {
                        currentAudio = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }

                        audio = this.activity.playlist.getItem(i);
                        if (audio != null) {
                            uri = audio.uri;
                            boolean playingTrack = audio.isSameAs(currentAudio);

                            if (this.activity.cacheService.hasItem(uri)) {
                                cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // For an item marked as in the global cache the flag is cleared
                                // unless its file is found. When storage is unavailable no file
                                // check runs, syncNeeded stays true and the flag is cleared.
                                if (cacheItem.inGlobalCache) {
                                    syncNeeded = true;
                                    if (isConnected) {
                                        if (this.activity.cacheService != null) {
                                            if ((cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0)) {
                                                File cacheFile =
                                                        new File(this.activity.cacheService.getCachePath(
                                                                cacheItem.fileName));
                                                if (cacheFile.exists() == true) {
                                                    syncNeeded = false;
                                                }
                                            }
                                        }
                                    }
                                    if (syncNeeded) {
                                        this.activity.cacheService.setItemFlag(uri, false);

                                        autoSaveNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheExists = false;
                                    if (isConnected) {
                                        if (this.activity.cacheService != null) {
                                            if ((cacheItem.fileName != null) &&
                                                    (cacheItem.fileName.length() > 0)) {
                                                File cacheFile =
                                                        new File(this.activity.cacheService.getCachePath(
                                                                cacheItem.fileName));
                                                if (cacheFile.exists() == true) {
                                                    cacheExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (cacheExists) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    autoSaveNeeded = true;
                                }

                                state = cacheItem.state;

                                // Queued items are resubmitted when downloads are allowed and the
                                // item is a downloadable, non-live track.
                                if ((isOnWiFi == true) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((audio.isDownloadable() == true) &&
                                            (audio.type.isLiveStream() == false)) {
                                        AudioCacheService audioCacheService =
                                                this.activity.cacheService;
                                        String uriChars = audio.uri;
                                        audioCacheService.queueDownload(uriChars);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((isCurrentStream == false) || (playingTrack == false)) {
                                        this.activity.cacheService.setItemState(uri,
                                                CacheItem.CacheState.STOPPED);

                                        autoSaveNeeded = true;
                                    }
                                }
                            }

                            // The track being played gets STREAMING, PLAYING or PAUSED from the
                            // service; when stopped the state stays, and service is null only in
                            // that NONE case, so it is never called there.
                            if (isCurrentStream) {
                                if (playingTrack) {
                                    CacheItem.CacheState newState;
                                    AudioCacheService service;

                                    if (this.activity.audioService.isPlaying()) {
                                        if (this.activity.audioService.isStreaming()) {
                                            service = this.activity.cacheService;
                                            newState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            service = this.activity.cacheService;
                                            newState = CacheItem.CacheState.PLAYING;
                                        }
                                    } else {
                                        if (this.activity.audioService.isPaused()) {
                                            service = this.activity.cacheService;
                                            newState = CacheItem.CacheState.PAUSED;
                                        } else {
                                            service = null;
                                            newState = CacheItem.CacheState.NONE;
                                        }
                                    }

                                    if (newState != CacheItem.CacheState.NONE) {
                                        service.setItemState(uri, newState);

                                        autoSaveNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // There is no audio service instance. Therefore, there is no current audio
                    // stream.

                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }

                        audio = this.activity.playlist.getItem(i);
                        if (audio != null) {
                            uri = audio.uri;

                            if (this.activity.cacheService.hasItem(uri)) {
                                cacheItem = this.activity.cacheService.getCacheItem(uri);

                                cacheExists = false;
                                if (isConnected) {
                                    if (this.activity.cacheService != null) {
                                        if ((cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0)) {
                                            File cacheFile =
                                                    new File(this.activity.cacheService.getCachePath(
                                                            cacheItem.fileName));
                                            if (cacheFile.exists() == true) {
                                                cacheExists = true;
                                            }
                                        }
                                    }
                                }

                                if (cacheItem.inGlobalCache) {
                                    if (!cacheExists) {
                                        this.activity.cacheService.setItemFlag(uri, false);

                                        autoSaveNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheExists) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    autoSaveNeeded = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return new Boolean(autoSaveNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; rows redraw only when the task was not cancelled and something
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean autoSaveNeeded = (Boolean) result;

            if (!this.isCancelled()) {
                if (autoSaveNeeded) {
                    if (this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflates the list options menu. Share is shown as an always-visible icon or removed; the
     * refresh item is kept and remembered only when needRefresh is set, and a spinner deferred
     * earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * True for a non-null URL that differs from lastBadUrl; with lastBadUrl null every non-null
     * URL counts as new. onPrepareDialog queries stream metadata only for URLs where this holds.
     */
    private boolean isNewBadUrl(String urlText) {
        boolean isNewBadUrl = false;

        if (urlText != null) {
            if (urlText.equals(lastBadUrl) == false) {
                isNewBadUrl = true;
            }
        }

        return isNewBadUrl;
    }

    /**
     * A background of -1 leaves the controls background untouched; the foreground color goes to
     * applyThemeColors, where -1 means resolve from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container that onCreate filled.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata task and stops the blinker; unbinding and receiver removal
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Null or empty text shows nothing; otherwise the shared Toast is re-texted and shown.
     */
    private void showToast(String toastText) {
        if (toastText != null) {
            if (toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the scroll position before expanding.
     * The shuffle items do not mark the event handled, so the superclass result is returned for
     * them; repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                this.savePlaybackState();

                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;

            case R.id.share:
                String shareText = "";
                String titleText = "";

                // Share text prefers the prepared service's now-playing text, plus the URI for
                // remote items; otherwise the local current item is formatted; otherwise the app
                // label fills listening_to.
                if ((audioService != null) && audioService.isPrepared()) {
                    titleText = audioService.getNowPlayingText();
                    if ((titleText != null) && (titleText.length() > 0)) {
                        if (titleText.equals(this.getString(R.string.no_track)) == false) {
                            shareText = this.getString(R.string.listening_to, titleText);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }

                            shareText = shareText + audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        shareText = buildNowPlayingText(currentItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppLabels.getAppLabel(this, this.accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                this.startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items return the superclass's answer.
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Scroll position and playback state are saved on every pause, so refreshPlaylistView
        // restores them on the next build.
        super.onPause();

        this.savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework asks for a retained instance during recreation; the next onPause
        // clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Writes the keys onCreate reads back. The track info scroll offset is taken from the live
     * view only while that dialog is shown; otherwise the last stored offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService once (guarded by serviceBound and bindingPending),
     * registers the three local receivers that onStop unregisters, then shows the idle or current
     * player state; onServiceConnected repeats the UI update when the binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((serviceBound == false) && (bindingPending == false)) {
            bindingPending = true;

            Intent intent = new Intent("com.dev.app.aghani.chadia.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel with the bind intent.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.aghani.chadia.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.aghani.chadia.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.dev.app.aghani.chadia.Audio491035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.aghani.chadia.Audio491035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.aghani.chadia.Audio491035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.aghani.chadia.Audio491035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.aghani.chadia.Audio491035.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        this.updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters all three receivers, drops the cached title view and seek bar so they
     * are looked up again, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable == true) {
            boolean isSaving = Audio491035_PlaylistManager.isSaving(this);
            if (isSaving == false) {
                this.savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return appChecker.isParentReachable(this, "material");
    }

    /**
     * For an expandable playlist the manager's stored status picks the refresh: EXPANDED rebuilds
     * from resources, SAVED reloads the file with the one-day limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable == true) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio491035_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    this.loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Checks the shuffle and repeat radio items from the saved modes each time the menu is
     * prepared; repeat falls back to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        int id;

        int shuffleModeId = R.id.shuffle_mode;
        menuItem = menu.findItem(shuffleModeId);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        id = R.id.repeat_mode;
        menuItem = menu.findItem(id);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request: for codes 1 to 3, a granted first result sets the
     * ringtone type for pendingTrackIndex. Denial or an empty result does nothing. The pending
     * pair is cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.setRingtone(this.pendingTrackIndex,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Sends the selected item, the playlist's asset folder and the ringtone type to
     * SetRingtoneService, whose RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver. It
     * requires mounted external storage, a playlist, a valid index and a non-live item, plus a
     * phone radio when the type is TYPE_RINGTONE; each failing check shows its own toast.
     */
    private void setRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) == true) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    boolean isLive = item.type.isLiveStream();
                    if (isLive == false) {
                        if ((this.hasTelephony() == true) ||
                                (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.assetFolder);

                            intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_TYPE", type);

                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the index current locally, then starts that track through the service with our
     * playlist. The item comes from the adapter; with no adapter or item nothing plays. Example:
     * playTrack(3) sets index 3, hands the list to the service and sends the play action with
     * TRACK_INDEX 3.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;
                audioService.setPlayWhenReady(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Clearing titleView makes updatePlayerUi rewrite the title from the service's
                // now-playing text.
                titleView = null;

                // When unbound, the play intent doubles as the bind intent and onServiceConnected
                // updates the UI later; when bound, the UI is updated at once.
                if (serviceBound == false) {
                    bindingPending = true;

                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updatePlayerUi();
                }
            }
        }
    }

    /**
     * Acts only once the current time view has been found; it stops the blinker and leaves the
     * time visible even if a blink hid it.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Attaches the same click listener to OK and Cancel, so the listeners passed in must switch on
     * the button index.
     */
    private void showConfirmDialog(String dialogMessage,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio491035.this)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static String getTimeText(int positionMS) {
        // Positions and durations are milliseconds from the service and seek bar, formatted by
        // TimeFormat.
        return TimeFormat.format(positionMS);
    }

    /**
     * Content of the track info dialog, written by showTrackInfo or restored from saved state and
     * read by onPrepareDialog each time the dialog is shown.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can
     * reach the dialog's views.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Dialog 2 shows track info; dialog 3 is the progress dialog while metadata is fetched.
     */
    private final static int DIALOG_TRACK_INFO_ID = 2;
    private final static int DIALOG_TRACK_INFO_DOWNLOAD_ID = 3;

    /**
     * Runs on every showDialog. For the info dialog it fills the title (a fallback string when
     * empty) and hides the heading, line and text of each empty field. For the progress dialog it
     * starts the metadata fetch for pendingItem, choosing a stream, asset or file task, whose
     * callback leads to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                if (showingTrackInfo == true) {
                    if (trackInfoView != null) {
                        TextView textView =
                                (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String infoText;

                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                infoText = trackInfoTitle;
                            } else {
                                infoText = getString(R.string.track_has_no_title);
                            }

                            textView.setText(infoText);
                        }

                        View view = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        view = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog lays out its
                                    // text; scrolling earlier could stop short of the saved
                                    // offset.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_DOWNLOAD_ID:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    String audioUrl = item.uri;

                    boolean isLive = item.type.isLiveStream();

                    // Live streams use stream metadata; a URL equal to lastBadUrl skips the query
                    // and shows the dialog with empty metadata.
                    if (isLive == true) {
                        // Only query a live stream whose address has not already failed.
                        if (this.isNewBadUrl(audioUrl) == true) {
                            this.pendingItem = item;

                            StreamMetadataTask streamTask =
                                    new StreamMetadataTask(new Audio491035_StreamInfoCallback(this, item));
                            pendingTask = streamTask;

                            streamTask.execute(new String[]{ audioUrl });
                        } else {
                            this.showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        this.pendingItem = item;

                        TrackInfoTask.Callback taskCompleted = new Audio491035_TagInfoCallback(this, item);

                        if (item.isAsset() == true) {
                            AssetMetadataTask assetTask =
                                    new AssetMetadataTask(taskCompleted);
                            pendingTask = assetTask;

                            AssetManager assets = this.getAssets();
                            String assetPath = audioUrl;

                            // Asset paths join the playlist's asset folder: folder "music" and URI
                            // "a.mp3" give "music/a.mp3"; a null or empty folder uses the URI
                            // unchanged.
                            String assetFolder = (playlist != null) ? playlist.assetFolder : null;
                            if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                assetPath = assetFolder + "/" + assetPath;
                            }

                            try {
                                AssetFileDescriptor descriptor = assets.openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{ descriptor });
                            } catch (IOException exception) {
                                // When the asset cannot be opened, the pending task and item are
                                // cleared and the dialog is shown later with empty metadata, which
                                // also removes the progress dialog.
                                exception.printStackTrace();

                                pendingTask = null;
                                this.pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask remoteTask =
                                    new FileMetadataTask(taskCompleted);
                            pendingTask = remoteTask;

                            remoteTask.execute(new String[]{ audioUrl });
                        }
                    }
                } else {
                    // With nothing pending, for example after recreation, the progress dialog is
                    // removed on a later message-loop turn, not while it is being prepared, with an
                    // unable_to_get_track_info toast.
                    if (handler != null) {
                        handler.post(new Audio491035_ShowInfoFailure(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Called once per id until removeDialog. The info dialog keeps its inflated view in
     * trackInfoView, and OK or cancel clears showingTrackInfo. The progress dialog's cancel
     * listener stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener buttonListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, buttonListener)
                        .setOnCancelListener(cancelListener);

                android.support.v7.app.AlertDialog alertDialog = builder.create();

                dialog = alertDialog;
                break;

            case DIALOG_TRACK_INFO_DOWNLOAD_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener pengingItemCanceller =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the task and removes the dialog so the next
                                // request builds a fresh one; with no task running the cancel does
                                // nothing more.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;

                                    removeDialog(DIALOG_TRACK_INFO_DOWNLOAD_ID);
                                }
                            }
                        };

                progressDialog.setOnCancelListener(pengingItemCanceller);

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Item whose info is being fetched, kept as a Parcelable across recreation; pendingTask is the
     * running fetch, cancelled on dialog cancel and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastBadUrl;

    int accentColor = -1;
    /**
     * True while the info dialog is shown; saved with instance state and used by onCreate to load
     * the playlist with an age limit of 0.
     */
    boolean showingTrackInfo;

    /**
     * Entry point for the metadata callbacks: clears the pending fetch, then on the handler's
     * thread removes the progress dialog, fills the dialog fields from the item and stream
     * metadata and shows the info dialog. Artist, album and year are blanked and the description
     * comes from the item.
     */
    void showTrackInfo(AudioItem fromItem, StreamMetadata streamInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            final AudioItem item = fromItem;
            final StreamMetadata info = streamInfo;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_DOWNLOAD_ID);

                    String infoText;

                    if (info != null) {
                        // Metadata is compared by reference with StreamMetadata.empty(); that
                        // value, or null, gives the plain item title and no listener summary.
                        if (info != StreamMetadata.empty()) {
                            String crlf = System.getProperty("line.separator");

                            String titleText = "";

                            if (info.getSongTitle().length() > 0) {
                                titleText = item.title;
                                // Example: item title "Radio" with song title "Song" gives
                                // "Radio", two line separators, then "Song".
                                titleText = titleText + crlf + crlf + info.getSongTitle();
                            } else {
                                titleText = item.title;
                            }

                            trackInfoTitle = titleText;

                            String onlineStatusText;
                            // A non-zero status shows the online text, zero the offline text; the
                            // listener counts and bitrate follow on separate lines.
                            if (info.status != 0) {
                                onlineStatusText =
                                        getString(R.string.metadata_status_online);
                            } else {
                                onlineStatusText =
                                        getString(R.string.metadata_status_offline);
                            }

                            String currentListenerText =
                                    getString(R.string.metadata_current_listeners,
                                            info.currentListeners, info.uniqueListeners);

                            String peakListenerText =
                                    getString(R.string.metadata_peak_listeners, info.peakListeners);

                            String maximumListenerText =
                                    getString(R.string.metadata_max_listeners, info.maxListeners);

                            String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);

                            StringBuilder sb = new StringBuilder();
                            sb.append(onlineStatusText);
                            sb.append(crlf);
                            sb.append(currentListenerText);
                            sb.append(crlf);
                            sb.append(peakListenerText);
                            sb.append(crlf);
                            sb.append(maximumListenerText);
                            sb.append(crlf);
                            sb.append(bitrateText);

                            infoText = sb.toString();
                        } else {
                            trackInfoTitle = item.title;
                            infoText = "";
                        }
                    } else {
                        trackInfoTitle = item.title;
                        infoText = "";
                    }

                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }
}
