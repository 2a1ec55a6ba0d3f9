/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, seek, shuffle and
 * repeat controls, plus per-row context actions: track info, setting a track as ringtone,
 * notification or alarm sound, sharing, and cache download or delete. In onStart the activity
 * binds to AudioService and registers local broadcast receivers, and in onStop it unbinds and
 * unregisters them. In between, the receivers keep the controls, title and list rows in step with
 * the player's state. The playlist is built straight from resource arrays, or, when it is
 * expandable, by Audio491031_PlaylistManager. That service loads, expands and saves a JSON file
 * and hands results back through its static current-playlist slot plus a broadcast. Shuffle and
 * repeat modes are kept in a named preferences file and applied to both the local and the service
 * playlist. A permission request parks its action code and row index in fields until the grant
 * result comes back.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Besides its own button clicks, the activity receives row clicks and long-click context-menu
 * requests from PlaylistAdapter, which it creates in refreshList with itself as both listeners.
 */
public class Audio491031 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemLongClickListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one navigation helper is shared by every instance of this activity;
     * isParentReachable delegates to it.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    /**
     * Cancelled and cleared in onStop so a background reconciliation never outlives the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    // broadcast receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so none is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Action code parked while a permission dialog or the system settings screen is open: 1
     * ringtone, 2 notification, 3 alarm, or -1 for none. Every outcome resets it to -1.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist row the parked permission action applies to, or -1; always set and cleared together
     * with pendingPermissionCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * Filled from the binder in playerConnection; stays null until the service connects and is
     * dropped again in onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound means connected. bindRequested means bindService was already called, which
     * stops onStart from binding a second time before the connection arrives. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Local playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, after which they share one object.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set from Playlist.isExpandable
     * and kept across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can start the
     * refresh spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    private boolean playlistExpandable;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * autoPlayIndex comes from the launching intent's "AutoPlayTrack" extra (-1 when absent).
     * onServiceConnected and refreshList consume it once and reset it to -1. autoPlayPending
     * instead asks for track 0.
     */
    private boolean autoPlayPending;
    private int autoPlayIndex = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, even when the title view was not found; it is saved in
     * instance state and compared against the no_track string to decide whether the title may be
     * cleared.
     */
    private String statusText;
    /**
     * One Toast instance reused by showToast, so quick repeated mode taps replace the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * -1 means not yet resolved; onCreate asks AppLabels for it once, and sharing uses it when
     * looking up the app label.
     */
    int themeColor = -1;
    /**
     * Starting tint values for the control icons; applyThemeColors overwrites both during onCreate
     * and again from onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean resumed;
    /**
     * Feature switches: the first four gate entries in the row context menu and their handlers,
     * shareMenuEnabled gates the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread;
     * showTrackInfo and the asset-failure path post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate when the display is available.
     */
    private int displayRotation = -1;
    private boolean blinkVisible = false;
    /**
     * Toolbar swatch background last received in onToolbarSwatchReady, applied to the music
     * controls bar.
     */
    private int swatchColor;
    protected LinearLayoutManager layoutManager;
    /**
     * Each tick shows or hides the current-time label and flips blinkVisible. Starting from false,
     * the first tick hides the label and the second shows it again. startBlinking runs it while
     * paused. stopBlinking forces the label visible but leaves blinkVisible as it was.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once: with a valid position it moves the seek bar and label, and for -1
     * the label falls back to 0:00. It re-posts itself after 1000 ms only while the service
     * reports playing, so the loop ends by itself on pause or stop. onStop nulls seekBar, which
     * also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    // variables for Track Info dialog
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView. Captured in onSaveInstanceState and reapplied by
     * a post in onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    // callbacks for binding to the audio service, passed to bindService()
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // bound to the audio service, get its instance from the binder
            LocalBinder binder = (LocalBinder) service;
            // The binder exposes the service through serviceRef. The steps below only use
            // audioService after checking it for null, because this get() may return null.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Runs before the playlist reconciliation below, so the seek bar and buttons first
            // reflect whatever the service was already doing.
            refreshPlayerControls();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                // if we're paused, start the blinking TextView here
                startBlinking();
            }

            // Reconciles the two playlists. If the service holds a non-empty copy of this same
            // playlist, the activity adopts the service's instance so both share one current index
            // and mode. If the service holds nothing, it gets ours. If it holds a different
            // non-empty playlist, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                if (currentServicePlaylist != null &&
                        currentServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentServicePlaylist)) {
                        playlist = currentServicePlaylist;
                        // Resets the resume offset and clears play-when-ready so that attaching
                        // the playlist does not itself start playback.
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                } else {
                    // the service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                }

                // A specific track from the launch intent wins over autoPlayPending. Both flags
                // are cleared after use, so a later reconnect, such as after onStop and onStart,
                // does not play the track again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // drops it.
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects, it switches to the shared cache file and merges this
     * activity's own cache file into it, removing the separate file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio491031_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears the loader tied to the cache service so it is not used after the connection
            // is lost.
            pendingLoader = null;
        }
    };
    private AudioCacheApi pendingLoader;
    /**
     * Item whose track info is being fetched; onPrepareDialog for dialog 3 reads it to decide what
     * to load. It is saved as a parcelable, and finding one on restore makes onCreate reload the
     * playlist with a zero age limit.
     */
    AudioItem pendingItem;
    /**
     * URI for which stream metadata could not be fetched; isNewHtml reports false for it so dialog
     * 3 shows existing info instead of retrying. Volatile so a write from another thread is seen
     * by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Inflated once in onCreateDialog(2) and filled in onPrepareDialog each time the dialog is
     * shown.
     */
    private View trackInfoView;

    /**
     * Formats an item as share text: the title, then the non-empty fields among artist, album and
     * year in parentheses separated by commas, then the URI for remote items. Example: title
     * "Song", no artist, album "Best", no year gives "Song (Best)". With no title, the URI alone
     * is used without the remote suffix. A null item gives an empty argument. The result is always
     * wrapped in the listening_to string.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artistString = item.artist;
                String albumString = item.album;
                String yearString = item.year;
                boolean haveField02 = (artistString != null && artistString.length() > 0);
                boolean haveField03 = (albumString != null && albumString.length() > 0);
                boolean haveField04 = (yearString != null && yearString.length() > 0);

                if (haveField02 || haveField03 || haveField04) {
                    title += " (";

                    if (haveField02) {
                        title += artistString;

                        if (haveField03) {
                            title += ", " + albumString;
                        }

                        if (haveField04) {
                            title += ", " + yearString;
                        }
                    } else if (haveField03) {
                        title += albumString;

                        if (haveField04) {
                            title += ", " + yearString;
                        }
                    } else {
                        // Reached only when artist and album are both empty, so the year is the
                        // sole bracketed field.
                        title += yearString;
                    }

                    title += ")";
                }

                // Remote items get their URI after a space so the shared text points at the stream
                // or file.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second permission step for the ringtone actions, WRITE_EXTERNAL_STORAGE; callers run it only
     * once canWriteSettings holds. If already granted, it applies the action at once. If denied
     * but a rationale is due, a confirm dialog explains first. Otherwise the system request is
     * made and onRequestPermissionsResult finishes the job. The action code doubles as the request
     * code.
     */
    private void requestRingtonePermission(int permissionCode, final int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;


        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field rather than the method argument, so the
                                // request code is whatever is still pending when the user
                                // confirms.
                                ActivityCompat.requestPermissions(Audio491031.this, new String[]{permission}, pendingPermissionCode);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

                return;
            }

            // Request permission for needed action
            ActivityCompat.requestPermissions(this, new String[]{permission}, permissionCode);
        } else {
            // Menu action codes map to ringtone types: 1 becomes 1 (ringtone), 2 becomes 2
            // (notification), 3 becomes 4 (alarm), matching the three cases getRingtoneTypeName
            // accepts. Example: the alarm row item arrives as code 3 and SetRingtoneService is
            // started with type 4.
            switch (permissionCode) {
                case 1:
                    setRingtoneForTrack(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneForTrack(trackIndex, 2);
                    break;
                case 3:
                    setRingtoneForTrack(trackIndex, 4);
                    break;
                default:
                    break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Completes a storage request using the parked track index and the same 1, 2, 3 to 1, 2, 4
     * mapping. An empty grant array means the request was cancelled, so nothing is set. The parked
     * code and index are cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. The
     * result code is ignored and canWriteSettings is checked again instead. If writing is now
     * allowed and an action is parked, the flow continues with the storage permission step;
     * otherwise the parked action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing an age limit in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver. onCreate passes 0 when restoring an open or pending track-info
     * dialog.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.dev.app.aghani.chadia.Audio491031.PlaylistManager.action.LOAD",
                null,
                this,
                Audio491031_PlaylistManager.class);

        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491031_playlist.json");
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. The metadata is used only when it is neither null
     * nor the very object returned by StreamMetadata.empty(), since the comparison is by
     * reference. Artist, album and year are always blanked so onPrepareDialog hides those
     * sections; the description always comes from the playlist item.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata info) {
        if (info != null && info != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");

            // A non-empty stream song title goes below the playlist title after a blank line, for
            // example "Radio" followed by an empty line and then "Artist - Song".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + newLine + newLine + info.getSongTitle()
                    : audioItem.title;

            // Five status lines joined with the platform line separator: online or offline (online
            // for any non-zero status), current and unique listeners, peak listeners, max
            // listeners and bitrate.
            trackInfoShoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = audioItem.description;
    }

    /**
     * Final step of every fetch path for streams and of the asset-failure path: it clears the
     * pending task and item at once. It then posts the dialog swap, which removes progress dialog
     * 3, fills the fields, resets the scroll and shows dialog 2, so the dialog calls run on the
     * handler's thread whichever thread the callback came from.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both branches are empty,
     * so neither outcome changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dev.app.aghani.chadia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results to this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.aghani.chadia.Audio491031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would be against the new list. True when the service has no playlist
                // or the same one, false when there is no service. A true value therefore also
                // guarantees audioService is non-null for the block further down.
                boolean isPlayingPlaylist =
                        audioService != null ? (audioService.getPlaylist() != null ?
                                audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
                // The saved shuffle and repeat modes override whatever the loaded file carried, so
                // the user's last choice stays in effect.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio491031_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after the field is replaced, since syncServicePlaylist compares the
                    // service playlist against the field and carries the service's current track
                    // into the new list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writes the loaded playlist back through the manager right away.
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dev.app.aghani.chadia.Audio491031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the playlist is rebuilt from the resource arrays;
                // that request already asks the manager to save afterwards.
                expandPlaylist();
            } else if ("com.dev.app.aghani.chadia.Audio491031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, without the immediate save, since the expand
                // request carried SAVE_AFTER_EXPANDING, and without the control refresh. The
                // refresh spinner is stopped even when no playlist came back.
                boolean isPlayingPlaylist =
                        audioService != null ? (audioService.getPlaylist() != null ?
                                audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio491031_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.dev.app.aghani.chadia.Audio491031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dev.app.aghani.chadia.Audio491031.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws IllegalArgumentException for
                // a name that is not a PlaylistStatus constant. Only an expansion error stops the
                // spinner; load and save errors are ignored.
                String statusName = intent.getStringExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player service's broadcasts into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service currently holds this activity's
            // playlist, so another screen's playback never drives these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.aghani.chadia.extra.STATE");

                intent.getIntExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // A new track is starting: its title is shown, the pause button appears,
                    // blinking stops and the progress is reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playback ended: progress reset and play button shown. The title is cleared
                    // unless it already reads no_track, so the placeholder text stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // A full refresh sets the seek bar maximum from the prepared track's duration
                    // and restarts the once-a-second progress polling.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The play button returns and the current-time label starts blinking to mark
                    // the pause.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Redraws every row after any state change so per-row playing, paused or stopped
                // markers follow the service; recyclerView is assumed to exist, having been set in
                // onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.dev.app.aghani.chadia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
            } else if ("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local variable shadows the field of the same name; the field is reached
                // through Audio491031.this in the check below.
                String statusText = intent.getStringExtra("com.dev.app.aghani.chadia.extra.NOW_PLAYING_TEXT");

                // Non-empty text is blanked when the service is stopped and the current title is
                // something other than no_track, keeping a stopped player's title clear. Null or
                // empty text is replaced by the no_track placeholder.
                if (statusText != null && statusText.length() != 0) {
                    // a stopped player keeps the title cleared
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && Audio491031.this.statusText != null
                            && !Audio491031.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                } else {
                    statusText = getString(R.string.no_track);
                }

                setTrackTitle(statusText);
            } else if ("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dev.app.aghani.chadia.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title; a broadcast without the message
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.dev.app.aghani.chadia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Its receive method has an empty body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background reconciliation of the cache service's entries for every playlist item with the
     * files on disk and with the player's current item. The activity field must be assigned before
     * execute, since doInBackground dereferences it straight away. It yields a Boolean telling
     * whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio491031 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // When storage is unavailable, every existence check below counts as missing, so
                // global-cache entries lose their flag and downloaded entries fall back to NONE.
                boolean canUpdateCache = NetworkUtils.isStorageAvailable();
                boolean canDownloadMissingEntries = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    AudioItem currentItem = null;
                    // Play states are only trusted when the service holds this same playlist;
                    // otherwise an empty placeholder item stands in for the current one.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int arrayCount = activity.playlist.size();

                    // Checks for cancellation before each item so onStop's cancel(true) ends the
                    // pass early.
                    for (int i = 0; i < arrayCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String iri = audioItem.uri;
                        boolean audioItemIsCurrentItem = audioItem.isSameAs(currentItem);

                        // An item without a cache entry skips reconciliation but still reaches the
                        // current-track fix at the bottom of the loop.
                        if (!activity.cacheService.hasItem(iri)) {
                        } else {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(iri);

                            // An entry marked as in the global cache whose file is gone loses that
                            // flag.
                            if (cacheItem.inGlobalCache) {
                                boolean exists = canUpdateCache && activity.cachedFileExists(cacheItem.fileName);

                                if (!exists) {
                                    // cache entry exists, but cached file doesn't
                                    activity.cacheService.setItemFlag(iri, false);

                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = canUpdateCache && activity.cachedFileExists(cacheItem.fileName);

                                if (exists) {
                                    activity.cacheService.setItemFlag(iri, true);
                                } else {
                                    // cache entry exists, but cached file doesn't
                                    activity.cacheService.setItemState(iri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // Read from the CacheItem fetched before the updates above.
                            CacheItem.CacheState state = cacheItem.state;

                            // download queued files, if auto-downloading is allowed
                            if (canDownloadMissingEntries && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !audioItemIsCurrentItem) {
                                    // this item isn't actually being played back
                                    activity.cacheService.setItemState(iri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // fix up current track state, if necessary
                        if (samePlaylist && audioItemIsCurrentItem) {
                            CacheItem.CacheState state = CacheItem.CacheState.STOPPED;

                            if (activity.audioService.isPlaying()) {
                                state = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.cacheService.setItemState(iri, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player service only the file reconciliation runs; no play states
                    // are changed.
                    int arrayCount = activity.playlist.size();

                    for (int i = 0; i < arrayCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String iri = audioItem.uri;

                        if (!activity.cacheService.hasItem(iri)) {
                            continue;
                        }

                        CacheItem cacheItem = activity.cacheService.getCacheItem(iri);

                        if (cacheItem.inGlobalCache) {
                            boolean exists = canUpdateCache && activity.cachedFileExists(cacheItem.fileName);

                            if (!exists) {
                                // cache entry exists, but cached file doesn't
                                activity.cacheService.setItemFlag(iri, false);

                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = canUpdateCache && activity.cachedFileExists(cacheItem.fileName);

                            if (exists) {
                                activity.cacheService.setItemFlag(iri, true);
                            } else {
                                // cache entry exists, but cached file doesn't
                                activity.cacheService.setItemState(iri, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a finished, uncancelled pass that changed something and while
         * the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * After the base class's delayed ad handling, loads the content ad into contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up views and controls, restores dialog and title state, then obtains the playlist
     * either from the manager service or straight from resources, and finally applies theme
     * colors. The service binding itself waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean mustRestart = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio491031_activity_title);

        // Inflates the music controls into the stub; NO_ID lets the inflated root keep the id from
        // its own layout. If nothing is inflated the stub is hidden.
        ViewStub musicControlsContainer = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsContainer != null) {
            musicControlsContainer.setLayoutResource(R.layout.music_controls);
            musicControlsContainer.setInflatedId(ViewStub.NO_ID);

            View musicControlsView = musicControlsContainer.inflate();

            if (musicControlsView == null) {
                musicControlsContainer.setVisibility(View.GONE);
            }
        }

        // Each control button is looked up and wired to onClick only if the layout contains it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The playlist view is required; later code calls it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppLabels.getThemeColor(this);
        }

        // Keys must match onSaveInstanceState exactly, including the "LastBad7Html" spelling used
        // on both sides.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still pending when the state was saved forces a fresh playlist load below,
            // with a zero age limit.
            mustRestart |= (pendingItem != null);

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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for known intents, such as a notification containing a playlist row index
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // load the list of audio items
        if (!Audio491031_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio491031_track_types,
                    R.array.Audio491031_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxPlaylistAge = (!showingTrackInfo && !mustRestart) ? DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylist(maxPlaylistAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same id that expandPlaylist gives its expander.
                expander.id = "Audio491031/playlist_925232_532887_491031";

                Playlist.PlaylistExpander loaded = expander.loadFromResources(
                        this,
                        R.array.Audio491031_track_files,
                        R.array.Audio491031_track_titles,
                        R.array.Audio491031_track_descriptions,
                        R.array.Audio491031_track_types);
                // The saved shuffle and repeat modes are applied before the playlist is built.
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(
                        this,
                        R.array.Audio491031_track_types,
                        R.array.Audio491031_track_files);

                playlistExpandable = needRefreshAction;
            }

            if (Audio491031_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the control tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view; OK or cancel clears showingTrackInfo so it is not reopened
     * after recreation. Dialog 3 is an indeterminate progress dialog whose actual fetch is started
     * in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);

                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return alertBuilder.create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog only acts if a fetch is running: the task is
                // cancelled, the pending state cleared, and dialog 3 removed so the next request
                // builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is kept as an if-room action with its icon when enabled, and removed
     * otherwise. The refresh item is kept only for expandable playlists. If showRefreshAction was
     * called before the menu existed, the spinner starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running metadata fetch and stops blinking before the activity goes away; the
     * service reference is dropped here rather than in onServiceDisconnected.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }

        super.onDestroy();
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Each optional section (artist, album, year,
     * stream status, description) shows its heading, divider and text only when its text is
     * non-empty, and is hidden otherwise. Dialog 3 starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.description_heading);
                    View lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll happens after the newly set description has
                                // been laid out; only done when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses the fetch path for pendingItem. A live stream uses StreamMetadataTask unless
            // its URI is the one that failed before. An asset uses AssetMetadataTask on a file
            // descriptor from the assets. Any other item uses FileMetadataTask with its URI. Each
            // task is stored in pendingTask so cancel can reach it.
            case 3: {
                final AudioItem audioItem = pendingItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose URI matches lastBadHtml skips the network and goes
                        // straight to showTrackInfo with empty metadata.
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;

                            StreamMetadataTask.Callback streamListener = new Audio491031_StreamInfoCallback(this, audioItem);

                            StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                            pendingTask = streamTask;
                            streamTask.execute(audioItem.uri);
                            return;
                        }

                        // no new stream info, show what we have
                        showTrackInfo(audioItem, StreamMetadata.empty());
                        return;
                    }

                    pendingItem = audioItem;

                    // Shared by the asset and file tasks. It removes the progress dialog, clears
                    // the pending state and copies title, artist, album and year from the result,
                    // or from the playlist item when the result is null. The description always
                    // comes from the playlist item and the stream-status section is left empty.
                    TrackInfoTask.Callback trackListener = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfoReady(AudioItem info) {
                            removeDialog(3);

                            pendingTask = null;
                            pendingItem = null;

                            AudioItem source = info != null ? info : audioItem;

                            trackInfoTitle = source.title;
                            trackInfoArtist = source.artist;
                            trackInfoAlbum = source.album;
                            trackInfoYear = source.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetMetadataTask taskObj = new AssetMetadataTask(trackListener);
                        pendingTask = taskObj;

                        try {
                            String assetPath = audioItem.uri;
                            String baseDir = (playlist != null) ? playlist.assetFolder : null;

                            // A non-empty asset folder on the playlist is prefixed: folder "audio"
                            // and URI "a.mp3" open "audio/a.mp3".
                            if (baseDir != null && !"".equals(baseDir)) {
                                assetPath = baseDir + "/" + assetPath;
                            }

                            taskObj.execute(getAssets().openFd(assetPath));
                        } catch (IOException m) {
                            m.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }

                    FileMetadataTask fileTask = new FileMetadataTask(trackListener);
                    pendingTask = fileTask;
                    fileTask.execute(audioItem.uri);
                    return;
                }

                // With no pending item, for instance after a restore without one, the empty
                // progress dialog is removed on the next loop pass, with an unable_to_get_track_info
                // toast.
                if (handler != null) {
                    handler.post(new Audio491031_ShowInfoFailure(this));
                }
                break;
            }
        }
    }

    /**
     * Before each display of the menu, checks the submenu entries that match the saved modes; any
     * shuffle mode other than SEQUENTIAL checks the "on" entry, and an unmatched repeat mode
     * checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle Mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int itemId =
                        getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem menuItem = subMenu.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat Mode
        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                int itemId;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On returning to the activity, an expandable playlist is re-synced from the manager's stored
     * status: an EXPANDED status triggers a new expansion, a SAVED status a load with a one-day
     * limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            // check for playlist status on storage device and take action if necessary
            PlaylistStatus status = Audio491031_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called during a configuration change, marking the activity as carrying over its state.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumed = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys read in onCreate. The dialog scroll position is read live only while dialog
     * 2 is showing; otherwise it is not written and the restore defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the player service unless bound or already binding, registers the three local
     * receivers, then refreshes the controls, which show a disabled state until the connection
     * arrives.
     */
    @Override
    protected void onStart() {
        IntentFilter filter;

        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(
                    "com.dev.app.aghani.chadia.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // Player type 0 is the same value every play intent in this activity sends.
            intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.aghani.chadia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.aghani.chadia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.dev.app.aghani.chadia.Audio491031.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.aghani.chadia.Audio491031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.aghani.chadia.Audio491031.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.aghani.chadia.Audio491031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.aghani.chadia.Audio491031.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds, unregisters the receivers and stops the spinner. The cached title view and seek bar
     * are dropped so later updates look them up again, which also ends the progress polling.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio491031_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Menu items. Repeat items need a playlist. Shuffle items still fall through to the superclass
     * after being applied. goto_current_track only shows the no_current_track toast. Anything not
     * handled goes to the superclass, and false is returned only when the superclass also
     * declines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }
            case R.id.refresh: {
                // Remembers the scroll position before the list is rebuilt by the expansion.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }

                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }

                break;
            }
            // Prefers the service's now-playing text (ignoring the no_track placeholder) and adds
            // the current item's URI when it is remote. Without a prepared service it formats the
            // playlist's current item, and as a last resort it shares the app label.
            case R.id.share: {
                // share the current player state when the service has a prepared item
                String intentTitle = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            intentTitle = getString(R.string.listening_to, nowPlayingText);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (intentTitle.length() > 0) {
                            intentTitle += " ";
                        }

                        intentTitle += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        intentTitle = buildTrackText(currentItem);
                    }
                }

                if (intentTitle.length() == 0) {
                    intentTitle = getString(R.string.listening_to, AppLabels.getAppLabel(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, intentTitle);
                startActivity(intent);

                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;

                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Build an intent to stop audio playback
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }

                break;
            }
            default: {
                itemHandled = false;
                break;
            }
        }

        if (!itemHandled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Persists the list scroll position and the playlist's player state and current index each
     * time the activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        resumed = false;
    }

    /**
     * A background of -1 means no swatch, leaving the controls bar unchanged; the text color is
     * passed on, where -1 again means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgoundColor, int textColor) {
        if (backgoundColor != -1) {
            swatchColor = backgoundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * The empty body replaces the base implementation, so leaving the screen triggers nothing
     * here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and asks it to play the current index, or 0
     * without a playlist. Previous and next are sent to the service while it holds this playlist;
     * otherwise only the local selection moves and the rows redraw. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getSavedRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position for
     * onContextItemSelected. The ringtone entry also needs a phone service; rows outside the
     * playlist get no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    int positionId) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(positionId)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(positionId);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, positionId, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, positionId, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, positionId, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, positionId, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, positionId, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the item id as the playlist row. Groups that break out
     * still return true at the end; an item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int positionId = item.getItemId();

        if (positionId == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem = null;
        int groupId = item.getGroupId();

        switch (groupId) {
            case 6: {
                // track info
                if (playlist != null) {
                    audioItem = playlist.getItem(positionId);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Parks the item and opens progress dialog 3, whose onPrepareDialog starts
                        // the actual fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }
            case 1: {
                if (!ringtoneEnabled) {
                    break;
                }

                // From API 23 the write-settings grant is needed first; when granted, the storage
                // permission step follows directly, otherwise it resumes from onActivityResult.
                if (canWriteSettings()) {
                    requestRingtonePermission(1, positionId);
                } else {
                    requestWriteSettingsPermission(1, positionId);
                }

                return true;
            }
            case 2: {
                if (!notificationEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestRingtonePermission(2, positionId);
                } else {
                    requestWriteSettingsPermission(2, positionId);
                }

                return true;
            }
            case 3: {
                if (!alarmEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestRingtonePermission(3, positionId);
                } else {
                    requestWriteSettingsPermission(3, positionId);
                }

                return true;
            }
            case 4: {
                // share
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(positionId);

                        if (audioItem != null) {
                            String intentTitle = buildTrackText(audioItem);

                            if (intentTitle.length() == 0) {
                                intentTitle = getString(R.string.listening_to, AppLabels.getAppLabel(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, intentTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Download, then play. The play intent is wrapped in a PendingIntent handed to the
            // cache service, which can fire it once the download is done. Live streams and items
            // that cannot be downloaded are skipped.
            case 11: {
                // download and play
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(positionId);

                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }

                int intentId = IdGenerator.next();

                Playlist currentPlaylist = playlist;

                // Holds the item title, which is sent as the TITLE extra only when non-empty.
                String indexedUri = audioItem.title;

                intent = new Intent("com.dev.app.aghani.chadia.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", positionId);
                intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);

                if (currentPlaylist != null) {
                    intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_ID", currentPlaylist.id);
                }

                intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_MANAGER_PREFIX", Audio491031_PlaylistManager.getActionPrefix());

                if (indexedUri != null && !indexedUri.isEmpty()) {
                    intent.putExtra("com.dev.app.aghani.chadia.extra.TITLE", indexedUri);
                }

                Intent broadcastIntent = Audio491031_PlaylistManager.createLoadIntent(this, "Audio491031_playlist.json");
                // Each PendingIntent gets its own IdGenerator request code so the system does not
                // treat the load and play intents as one and replace one with the other.
                intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), broadcastIntent, 0));

                PendingIntent autoPlayIntent = PendingIntent.getService(this, intentId, intent, 0);

                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service is called directly; otherwise the same request goes to
                // AudioCacheService as a DOWNLOAD intent carrying the URI, the autoplay flag and
                // the play PendingIntent.
                if (cacheService != null) {
                    cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                } else {
                    intent = new Intent(
                            "com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", true);
                    intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY_INTENT", autoPlayIntent);

                    startService(intent);
                }

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }
            case 12: {
                // download
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(positionId);

                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }

                if (cacheService != null) {
                    cacheService.queueDownload(audioItem.uri);
                    return true;
                }

                intent = new Intent(
                        "com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);

                intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", false);

                startService(intent);

                return true;
            }
            case 13: {
                // cancel download
                if (playlist == null || cacheService == null) {
                    break;
                }

                audioItem = playlist.getItem(positionId);

                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                    return true;
                }

                break;
            }
            case 14:
            case 15: {
                playTrack(positionId);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }
            case 16: {
                if (audioService == null || playlist == null) {
                    break;
                }

                // Pause (group 16) and stop (group 17) apply only to the row that is the service's
                // current track in this same playlist; any other row does nothing.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(positionId)) {
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);

                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);

                    return true;
                }

                break;
            }
            case 17: {
                if (audioService == null || playlist == null) {
                    break;
                }

                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(positionId)) {
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);

                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);

                    return true;
                }

                break;
            }
            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean needRefresh = false;

                // For the service's current row, rewinds playback to 0 and resets the cached
                // progress; for other rows only the cached progress is reset, and only with a
                // bound cache service.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(positionId)) {
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);

                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getTrackUri(positionId), 0);
                    }

                    needRefresh = true;
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getTrackUri(positionId), 0);
                    needRefresh = true;
                }

                if (needRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }

                break;
            }
            case 19: {
                // delete cached file
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(positionId);

                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                        return true;
                    } else {
                        intent = new Intent(
                                "com.dev.app.aghani.chadia.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audioItem.uri);

                        startService(intent);
                        return true;
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio491031_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // The "material" argument is passed through to the shared navigation helper.
        return helper.isParentReachable(this, "material");
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Plays a row: marks it current in the local playlist, takes the item from the adapter (so the
     * index is an adapter position) and returns if there is none. With a service it hands over the
     * playlist and sends a PLAY intent for that index. Without a service only the selection
     * changes.
     */
    private void playTrack(int trackId) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = adapter.getItem(trackId);
        }

        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", trackId);

            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If not yet connected, binds with the same play intent; onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Requests a rebuild from the resource arrays. An empty playlist with this screen's id and
     * saved modes is placed in the manager's static slot, then an EXPAND intent carries the array
     * resource ids, the file name and a save-afterwards flag. The result arrives as
     * PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dev.app.aghani.chadia.Audio491031.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio491031_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio491031/playlist_925232_532887_491031";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio491031_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491031_track_files);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491031_track_titles);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491031_track_descriptions);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491031_track_types);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491031_playlist.json");
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Binds the playlist to the list (creating the adapter once, later only swapping the playlist)
     * and scrolls to the row saved by saveListState. Then it handles any pending auto-play, which
     * needs both a playlist and a service.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio491031));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            int index = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // The launch track plays only when the service is stopped, or paused on another playlist,
        // so current playback of this list is not interrupted. The index is consumed either way:
        // for example, index 3 with the service playing this list is cleared without playing.
        if (autoPlayIndex >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {

                playTrack(autoPlayIndex);
            }

            autoPlayIndex = -1;
        } else if (!autoPlayPending) {
            return;
        } else {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }

        autoPlayPending = false;
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; list position and player state
     * go to the activity's own preferences instead.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.dev.app.aghani.chadia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. Only when no
     * settings object is available does it fall back to the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPreferences2();

        if (settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }

            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Final step of the ringtone actions. It needs mounted external storage, a playlist, a valid
     * row and an item that is not a live stream; type 1 also needs a phone service. It then starts
     * SetRingtoneService with the item, the asset folder and the type. Each failure shows a toast,
     * named with getRingtoneTypeName where the type is part of the message.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
            // the external storage state may have changed since the menu was shown
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                if (playlist != null) {
                    AudioItem audioItem = null;

                    if (playlist.isValidIndex(trackIndex)) {
                        audioItem = playlist.getItem(trackIndex);
                    }

                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            Toast.makeText(this,
                                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                    Toast.LENGTH_LONG).
                                    show();
                        } else if (!hasPhoneService() && ringtoneType == 1) {
                            // devices without phone service can't use ringtones
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).
                                    show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            serviceIntent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).
                                show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).
                            show();
                }
            } else {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).
                        show();
            }
    }

    /**
     * Same lookup as getSavedRepeatMode, for the shuffle mode stored under PLAYLIST_MODE,
     * defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getPreferences2();

        if (settings != null) {
            String shuffleModeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) as "listIndex", read back
     * by refreshList, plus the playlist's player state and current index. commit writes
     * synchronously.
     */
    private void saveListState() {
        if (layoutManager == null)
        {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        int topPosition = position != -1 ? position : 0;

        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", topPosition);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it. The service's playlist is reshuffled
     * only when its order differs from the local one (or there is no local one). When both are one
     * shared instance, the local shuffle already reordered it, and shuffling again would give the
     * two sides different orders. The mode is then shown, persisted and announced.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ?
                        !servicePlaylist.hasSameOrder(playlist) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPreferences2();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle on tints the icon with the primary color; sequential restores the plain shuffle icon
     * in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int color = secondaryColor;

            switch (shuffleMode) {
                case SHUFFLE:
                    color = primaryColor;

                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Repeat-one shows its own icon in the primary color; repeat-all shows the repeat icon, where
     * the later SRC_IN filter with the primary color is the one left in effect; off shows the
     * repeat icon in the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color = secondaryColor;

            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    color = primaryColor;

                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    color = primaryColor;

                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Both indicators follow the saved preferences, not the playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, persists
     * it and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPreferences2();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. If the service holds a different
     * playlist, it is left alone. If the contents differ from the current field (callers assign
     * the new list to the field first), the service's current track is carried over. The player
     * state is then copied and the new list given to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validateState();

                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // keep the track the service is currently on selected in the new playlist
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise that item is looked up in the new list, first as an item and
                    // then by URI. Example: service index -1 with current item X at position 4 of
                    // the new list makes 4 current.
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Copies the live player state into the new list so saved state and the row
                // markers agree with the service.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.dev.app.aghani.chadia.Audio491031.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio491031_PlaylistManager.class);

        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491031_playlist.json");

        Audio491031_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant;
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so it is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Without a TelephonyManager the device is assumed to have phone service; otherwise a phone
     * type of NONE means none.
     */
    private boolean hasPhoneService() {
        boolean ok = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            ok = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return ok;
    }

    /**
     * False for a missing cache service or a null or empty file name; otherwise checks the file at
     * the path the cache service builds.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * With textColor -1, the primary color comes from the toolbar theme, and stays as it was if
     * the theme attribute does not resolve. The secondary color is derived from the primary
     * through the toolbar style when available, else equals it. Buttons, title and time labels get
     * the primary tint and the shuffle and repeat indicators the secondary.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarTheme));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getStyle(this, toolbarTheme),
                    primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * True when the service holds this activity's playlist, whether it is playing, paused or
     * stopped; false without a service or playlist.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist =
                (audioService != null && playlist != null) ?
                        playlist.isSamePlaylist(audioService.getPlaylist()) :
                        false;

        return playingPlaylist;
    }

    /**
     * False for null or for the URI recorded in lastBadHtml; any other URI counts as worth
     * fetching.
     */
    private boolean isNewHtml(String html) {
        boolean wasError = (html == null || html.equals(lastBadHtml));

        return !wasError;
    }

    /**
     * Accepts only types 1, 2 and 4 and throws IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = R.string.ringtone;

        switch (ringtoneType) {

            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        String name = getString(id);

        return name;
    }

    /**
     * Parks the action and row, then asks for confirmation. OK opens the system screen for
     * granting this package write-settings access with request code 50, which onActivityResult
     * picks up; Cancel or dismissing clears the parked action.
     */
    private void requestWriteSettingsPermission(final int permissionCode, final int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dev.app.aghani.chadia"));

                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The flag is combined with isPlayingPlaylist, so while the service is playing another
     * screen's list this one keeps showing play. Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlayingPlaylist) {
        isPlayingPlaylist = isPlayingPlaylist && isPlayingPlaylist();

        // show the appropriate play/pause button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }


        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar if onStop dropped it, then zeroes it and the time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Re-finds the seek bar on every call, since onStop clears it, and stops if the layout has
     * none. Without a service, or while the service holds another playlist, it shows a disabled,
     * zeroed state with the no_track title. Otherwise it syncs maximum, position, times and title
     * from the prepared track and installs a new seek listener.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // Replaces the title only when none is shown yet or it is the placeholder, so a title
            // set from a broadcast is not overwritten.
            if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormat.format(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalTime = audioService.getDuration();
            setTotalTime((totalTime != -1) ? TimeFormat.format(totalTime) : "0:00");

            if (audioService.isPlaying()) {
                // update the seekbar once a second while playing
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only user drags seek, and only while the service holds this playlist; the time label
            // follows the drag either way.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormat.format(progress));
                }
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Removes the spinner view from the refresh item and forgets any deferred start.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Without the menu item yet, the spinner start is deferred through startProgressWhenReady
     * until onCreateOptionsMenu runs.
     */
    private void showRefreshAction() {
        boolean startLater;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startLater = false;
        } else {
            startLater = true;
        }

        startProgressWhenReady = startLater;
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Only acts once the time label has been looked up; the label is forced visible so a pause
     * that ends mid-blink does not leave it hidden.
     */
    private void stopBlinking() {
        // stop the blinking textview
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text is recorded even when the view is missing, so the saved state and the no_track
     * checks still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up once and cached; setTotalTime below does the same for its label.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
}
