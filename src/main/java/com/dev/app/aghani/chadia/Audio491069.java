/*
 * An Android activity that shows one playlist of audio tracks and controls playback through a
 * bound AudioService, with an AudioCacheService handling downloads and cached files. onCreate
 * either builds the playlist at once from resource arrays or asks Audio491069_PlaylistManager to
 * load or expand it. The manager reports back through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the audio service and registers the receivers,
 * and onStop saves the playlist, unbinds and unregisters them. Button taps, list taps and menu
 * choices become intents started on the service, and the service's broadcasts update the seek bar,
 * times, title and play or pause buttons. Shuffle and repeat modes are persisted in shared
 * preferences and copied onto both the activity's playlist and the service's playlist.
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.ContextCompat;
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
 * The adapter is built with this same instance as its item-click and long-click listener (see
 * refreshList), and each control button gets it as its click listener, so every user action on
 * this screen arrives in the methods below.
 */
public class Audio491069 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: DIALOG_TRACK_INFO
     * shows the collected track fields, while preparing DIALOG_GETTING_TRACK_INFO starts the
     * metadata load behind a spinner. They live apart from the menu group ids, so equal numbers do
     * not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids; see onCreateContextMenu for how each menu item is encoded.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_SHARE = 4;
    private static final int REQUEST_TRACK_INFO = 6;
    /**
     * onCreateContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups; the groups from 11 to 19 are decoded by onContextItemSelected for any menu item that
     * carries them.
     */
    private static final int REQUEST_CACHE = 11;
    private static final int REQUEST_DOWNLOAD = 12;
    private static final int REQUEST_STOP_DOWNLOAD = 13;
    private static final int REQUEST_START = 14;
    private static final int REQUEST_PLAY = 15;
    private static final int REQUEST_PAUSE = 16;
    private static final int REQUEST_STOP_PLAYBACK = 17;
    private static final int REQUEST_RESET = 18;
    private static final int REQUEST_REMOVE_FROM_CACHE = 19;

    /**
     * Request codes handed to ActivityCompat.requestPermissions and read back in
     * onRequestPermissionsResult; setRingtoneWithPermission maps each one to a RingtoneManager
     * sound type.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_PERMISSION = 50;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one instance is shared by every Audio491069 activity; isParentReachable delegates
     * to it.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Obtained in onCreate; all three receivers below are registered with it in onStart and
     * unregistered in onStop, so service and manager broadcasts reach this screen only while it is
     * started.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * -1 means not yet resolved; onCreate fills it from the theme, and the share paths pass it to
     * AppLabels.getAppLabel for the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Scroll offset of the track-info dialog, taken from its scroll view in onSaveInstanceState
     * and applied again in onPrepareDialog, so a recreated dialog opens where the user left it.
     */
    int trackInfoScrollY;
    /**
     * Pending ringtone request across the write-settings screen or the permission prompt: the
     * request code and the playlist index, both -1 when nothing is pending. Every path that
     * finishes or declines the request sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private int toolbarColor;
    /**
     * Copy of the text shown in the track title view, kept even when the view is missing; it is
     * saved across recreation and compared with the no_track string to decide whether a new title
     * may overwrite it.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Content of the track-info dialog, filled by the metadata callbacks before showDialog and
     * saved in instance state, so onPrepareDialog can refill a dialog rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private Toast toast = null;
    private View trackInfoView;
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; whichever of
     * onServiceConnected or refreshList sees it first with a playlist and a service consumes it
     * and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Both start as white with alpha 0xdf (223 of 255) until applyToolbarColors replaces them;
     * highlightColor tints the transport controls and texts, dimColor the inactive shuffle and
     * repeat indicators.
     */
    private int highlightColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;
    /**
     * When set, track 0 plays as soon as a playlist and the service are both present; onCreate
     * clears it, and the code that acts on it clears it again.
     */
    private boolean pendingAutoPlay;
    /**
     * All true here; these flags decide which context menu entries are added and whether the share
     * action stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept; startRefreshProgress puts a
     * spinner on it, and while it is null the request is remembered in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheSession;
    private CacheSyncTask cacheTask;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is raised when bindService is
     * called and lowered in onStop, so onStart does not bind a second time while a bind is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Set when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner once the refresh item is there. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; it is true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from Audio491069_PlaylistManager (load, expand, save) rather
     * than being built directly from resources; onRestart and onStop act only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Raised in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * by the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Flipped on every blinker tick to alternate the current-time view between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted to it run
     * on that thread; the metadata callbacks use it to do their dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Assigned in onCreate; many methods call recyclerView.getAdapter() without a null check, so
     * they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist item whose track info is being loaded; null when no load is running. It is saved as
     * a parcelable, and onCreate treats a restored value as the info dialog being in progress.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task, kept so the spinner's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata load failed; isNewHtml compares against it so
     * that stream shows empty metadata without another load. The volatile modifier makes a write
     * from another thread visible to the main thread, and the value survives recreation through
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be up; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's LocalBinder, so the service object comes straight from its
            // serviceRef; the null checks below cover a get() that yields null.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first, so the seek bar, times and buttons match the
            // service's state before any playlist handoff.
            refreshPlaybackUi();

            // A service that is paused on this screen's playlist starts the time display blinking
            // to mark the pause.
            if(audioService != null) {
                if(isServicePlayingPlaylist()) {
                    if(audioService.getState() == AudioService.PlayerState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // An empty service takes this playlist without starting playback. If the service
            // already holds the same list, the activity adopts the service's instance, which keeps
            // its current track, and points the adapter at it. A service holding another list is
            // left unchanged.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                } else if(playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins over pendingAutoPlay; both are
                // cleared, so a later reconnect does not start playback again.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if(pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators show the persisted modes, which getShuffleMode and getRepeatMode read
            // from preferences ahead of the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes here; onStop still performs the unbind and receiver
            // cleanup.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;

            // After connecting, the shared cache file is selected by name and the per-screen cache
            // file is handed to mergeAndDelete.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio491069_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache session belongs to the connection, so it is dropped together with it.
            cacheSession = null;
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible. It is started when
     * playback pauses on this playlist; stopBlinking stops it and forces the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position on each run and re-posts itself one second (1000 ms) later only
     * while the service reports isPlaying, so updates end by themselves on pause or stop. A
     * position of -1 passes to setProgress, which ProgressBar clamps to 0, and the time shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();

                if(pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio491069_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the share text for a track. For example, title "Song", artist "A", year "2001" gives
     * "Song (A, 2001)". Album and year alone give "Song (B, 2001)". Without a title the URL alone
     * is used. When the item is remote, the URL is appended after a space. A null item yields the
     * listening_to text around an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // A part counts only when it is non-null and non-empty, so an empty artist string
                // is treated like a missing one.
                boolean haveArtist = (artist != null) ? artist.length() > 0 : false;
                boolean haveAlbum = (album != null) ? album.length() > 0 : false;
                boolean haveYear = (year != null) ? year.length() > 0 : false;
                if (haveArtist || haveAlbum || haveYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title).append(" (");
                    if(haveArtist) {
                        sb.append(artist);
                        if(haveAlbum) {
                            sb.append(", ").append(album);
                        }
                        if(haveYear) {
                            sb.append(", ").append(year);
                        }
                    } else {
                        if(haveAlbum) {
                            sb.append(album);
                            if(haveYear) {
                                sb.append(", ").append(year);
                            }
                        } else if(haveYear) {
                            sb.append(year);
                        }
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // Remote items get their URI appended after the formatted title, with a space only
                // when the title is non-empty; local items give the title alone.
                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }
                    nowPlaying = title + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                // Without a title the URI itself is the text; an empty or null URI leaves the text
                // empty, which still passes through the listening_to format below.
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio491069_activity_title);

        // The music controls come from a ViewStub; setInflatedId(-1) keeps the id defined in the
        // inflated layout instead of giving the root a new one. The stub is hidden if inflation
        // returns no view.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);

            View inflated = musicControls.inflate();
            if(inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons; the other controls only
        // get this activity as their click listener, and any control missing from the layout is
        // skipped.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout is assumed to contain the recycler; setHasFixedSize tells it that adapter
        // changes do not alter its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(defaultColor == -1) {
            defaultColor = AppLabels.getThemeColor(this);
        }

        // The local flag starts from the saved dialog state and also becomes true when a
        // track-info load was in progress. If either flag is set, loadPlaylist gets a maximum age
        // of 0 instead of one day (86,400,000 ms = 24 × 60 × 60 × 1000).
        boolean showingTrackInfo = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Keys read here must match those written in onSaveInstanceState exactly, including
            // this one.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackInfoItem != null)
            {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title goes straight to the view so it appears before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags are restored here and overwritten below only if the playlist
            // manager is idle.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is an optional index into the playlist; -1 means no automatic start.
        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // An idle manager means this screen picks the playlist source itself: an expandable
        // playlist is requested from the manager with refresh shown, while a plain one is built
        // right away.
        if(!Audio491069_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = (Playlist.isExpandable(this, R.array.Audio491069_track_types, R.array.Audio491069_track_files));
            if(playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A plain playlist is built at once from the four resource arrays with the
                // persisted modes, and refreshList attaches it to the adapter; the same id string
                // is used by expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio491069/playlist_925232_532887_491069";
                expander = expander.loadFromResources(this,
                        R.array.Audio491069_track_files,
                        R.array.Audio491069_track_titles,
                        R.array.Audio491069_track_descriptions,
                        R.array.Audio491069_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy its result will come by broadcast. Only a fresh start
            // recomputes the flags; after recreation the restored values stand.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio491069_track_types, R.array.Audio491069_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows the refresh spinner, or marks it to start
            // once the menu exists.
            if(Audio491069_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Selects which audio stream the hardware volume keys adjust while this activity is in
        // front.
        setVolumeControlStream(3);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no accent color yet, so applyToolbarColors takes the text color of the toolbar
        // theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and playlist state are saved on every pause, so refreshList can scroll
        // back when the screen returns.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The in-progress item is written only when a load is running, so on restore its absence
        // reads as null.
        if(gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the info dialog is showing; otherwise the last
        // stored value is written.
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist the manager's status decides the action on return: EXPANDED
        // requests a fresh expansion, SAVED reloads the saved file with a one-day maximum age, and
        // any other status does nothing.
        if(playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio491069_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on every start, so a preference changed elsewhere applies on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens only when neither bound nor pending. BIND_AUTO_CREATE creates the
        // service if it is not running, and the START action with player type 0 is the intent the
        // service receives on bind.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.dev.app.aghani.chadia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so every start and stop pair registers once.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.aghani.chadia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.aghani.chadia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.aghani.chadia.Audio491069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.aghani.chadia.Audio491069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.aghani.chadia.Audio491069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.aghani.chadia.Audio491069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.aghani.chadia.Audio491069.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection completes; with audioService still null the controls show the
        // idle "no track" state until onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The expandable playlist is handed to the manager for saving unless the manager is
        // already saving or expanding.
        if(playlistExpandable && !Audio491069_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The unbind happens only after a completed connection; both flags are then cleared so the
        // next onStart binds again.
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so later updates look them up again and do not hold views of
        // a stopped screen.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled first so its callback does not try to show a dialog
        // on a destroyed activity.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if(view == null)
            return;
        int id = view.getId();

        // Play hands the whole playlist to the service and starts it with the play action and the
        // playlist's current index, or 0 without a playlist. Starting the service, not just
        // binding to it, lets playback outlive the binding.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.prev) {
            // When the service holds this playlist it moves the track itself; otherwise only the
            // local cursor moves and the rows are redrawn to show the new current item.
            if(isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if(playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if(playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // Anything other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
            // between the two modes.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap advances the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for
            // the new mode.
            switch(repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as -1 for a row no longer in the adapter, is ignored.
        if(position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The header and track-info entry appear only when the item exists. The ringtone entry
        // also needs a device with telephony. Each entry's item id is the row position, which
        // onContextItemSelected reads back.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(REQUEST_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                menu.add(REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(REQUEST_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no row position, so the event goes straight to the superclass.
        if(index != -1) {
            // Any case that breaks out of this switch reaches the final return true, so the event
            // counts as consumed even when no action ran; only the default case and the -1 id
            // defer to the superclass.
            switch (item.getGroupId()) {
                // Download and then play: a PLAY intent for the service carries the row index,
                // playlist id, manager prefix, title and a PendingIntent that reloads the saved
                // playlist. It is wrapped in a PendingIntent that the cache service receives as
                // the autoplay intent for the download.
                case REQUEST_CACHE:
                    {
                        if(this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if(audioItem != null) {
                                if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Each PendingIntent gets a fresh request code from
                                    // IdGenerator, because PendingIntents whose intents differ
                                    // only in extras and share a request code resolve to the same
                                    // one.
                                    int playRequestCode = IdGenerator.next();
                                    Playlist copy = this.playlist;
                                    String title = audioItem.title;

                                    Intent playIntent = new Intent("com.dev.app.aghani.chadia.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", index);
                                    playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
                                    if(copy != null) {
                                        playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_ID", copy.id);
                                    }
                                    playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio491069_PlaylistManager.getPrefix());
                                    if(title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.dev.app.aghani.chadia.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio491069_PlaylistManager.createLoadIntent(this,
                                            "Audio491069_playlist.json");
                                    playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                    PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                            playRequestCode, playIntent, 0);

                                    if(autoPlayIntent != null) {
                                        // A bound cache service is called directly; otherwise a
                                        // DOWNLOAD intent with the same URI and autoplay data
                                        // starts it.
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                        } else {
                                            Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", true);
                                            intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            startService(intent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                // Removes the cached copy of the row's track, by direct call when bound or by a
                // DELETE intent otherwise.
                case REQUEST_REMOVE_FROM_CACHE:
                {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Queues a download without autoplay; live streams and items that are not
                // downloadable are skipped.
                case REQUEST_DOWNLOAD:
                    {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.queueDownload(audioItem.uri);
                                    } else {
                                        Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                // Cancelling a download needs a bound cache service; with none it falls through to
                // the shared return.
                case REQUEST_STOP_DOWNLOAD:
                    {
                        if (this.playlist != null) {
                            if (this.audioCacheService != null) {
                                AudioItem audioItem = this.playlist.getItem(index);
                                if (audioItem != null) {
                                    this.audioCacheService.cancelDownload(audioItem.uri);
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                // Records which item to describe and shows the spinner dialog; onPrepareDialog for
                // that dialog starts the actual load.
                case REQUEST_TRACK_INFO:
                    {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                audioItem.type.isLiveStream();
                                gettingTrackInfoItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                        return true;
                    }
                // Setting a sound takes two steps: on API 23 and later the app first needs
                // write-settings access, asked for through requestWriteSettings, and then storage
                // permission in setRingtoneWithPermission. The row index travels along in
                // permissionItemIndex.
                case REQUEST_RINGTONE:
                    if(ringtoneMenuEnabled) {
                        if(!canWriteSettings()) {
                            requestWriteSettings(PERMISSION_RINGTONE, index);
                            return true;
                        }
                        setRingtoneWithPermission(PERMISSION_RINGTONE, index);
                        return true;
                    }
                    break;
                case REQUEST_NOTIFICATION:
                    if(notificationMenuEnabled) {
                        if(!canWriteSettings()) {
                            requestWriteSettings(PERMISSION_NOTIFICATION, index);
                            return true;
                        }
                        setRingtoneWithPermission(PERMISSION_NOTIFICATION, index);
                        return true;
                    }
                    break;
                case REQUEST_ALARM:
                    if(alarmMenuEnabled) {
                        if(!canWriteSettings()) {
                            requestWriteSettings(PERMISSION_ALARM, index);
                            return true;
                        }
                        setRingtoneWithPermission(PERMISSION_ALARM, index);
                        return true;
                    }
                    break;
                // Shares the formatted track text as plain text through ACTION_SEND; a missing
                // playlist or item shows an error toast and no chooser.
                case REQUEST_SHARE:
                    if(shareMenuEnabled) {
                        Intent intent = null;
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if(audioItem != null) {
                                String playing = formatNowPlaying(audioItem);
                                if(playing.length() == 0) {
                                    playing = getString(R.string.listening_to,
                                            AppLabels.getAppLabel(this, defaultColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, playing);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Both start and play just play the row and return consumed.
                case REQUEST_START:
                case REQUEST_PLAY:
                    {
                        playTrack(index);

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                // Pause, stop and reset act only when the row is the current track of the playlist
                // the service holds; for any other row they fall through to the shared return.
                case REQUEST_PAUSE:
                    if(audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean trackCurrent = samePlaylist && playlist.isCurrentIndex(index);

                        if(trackCurrent) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case REQUEST_STOP_PLAYBACK:
                    if(audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean trackCurrent = samePlaylist && playlist.isCurrentIndex(index);

                        if(trackCurrent) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Reset rewinds the current track to 0 and, when the cache service is bound, sets
                // the row's stored progress to 0; the rows are redrawn if either happened.
                case REQUEST_RESET:
                    {
                        boolean changed = false;
                        if(audioService != null && playlist != null) {
                            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean trackCurrent = samePlaylist && playlist.isCurrentIndex(index);

                            if(trackCurrent) {
                                audioService.startPosition = 0;
                                audioService.setPlayWhenReady(false);
                                audioService.seekTo(0);
                                changed = true;
                            }

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getTrackUri(index), 0);
                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                                if (adapter2 != null) {
                                    adapter2.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled only while showingTrackInfo is set and the view exists. Each
        // of the five sections shows its heading, divider and text when its value is non-empty and
        // hides all three otherwise.
        if(id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
                String title = trackInfoTitle;
                // A null or empty title shows the track_has_no_title text instead of a blank line.
                if(title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            String artist = trackInfoArtist;
            if(artist != null && artist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if(artistText != null) {
                    artistText.setText(artist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if(artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            String album = trackInfoAlbum;
            if(album != null && album.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if(albumText != null) {
                    albumText.setText(album);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if(albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            String year = trackInfoYear;
            if(year != null && year.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if(yearText != null) {
                    yearText.setText(year);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if(yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            String shoutcast = trackInfoShoutcast;
            if(shoutcast != null && shoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if(shoutcastText != null) {
                    shoutcastText.setText(shoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if(shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            String description = trackInfoDescription;
            if(description != null && description.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if(descriptionText != null) {
                    descriptionText.setText(description);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a posted Runnable so it runs after the
                    // new text is laid out; before layout the content is not yet tall enough for
                    // the offset. This happens only when a description is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if(descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = gettingTrackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, StreamMetadata.empty());
                    } else {
                        gettingTrackInfoItem = item;
                        StreamMetadataTask.Callback listener = new StreamMetadataTask.Callback() {
                            @Override
                            public void onMetadataReady(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onLoadError(String url, int error) {
                                lastBadHtml = url;
                                // The task then hands over StreamMetadata.empty(), which shows the info.
                            }
                        };
                        StreamMetadataTask trackInfoLoader = new StreamMetadataTask(listener);
                        trackInfoTask = trackInfoLoader;
                        trackInfoLoader.execute(item.uri);
                    }
                } else {
                    gettingTrackInfoItem = item;

                    TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfoReady(AudioItem info) {
                            // A track without tags (null) shows the playlist item's own data.
                            final AudioItem trackInfo = (info != null) ? info : item;
                            // Task references are cleared before posting, so a later cancel no
                            // longer targets this finished task.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackInfoTitle = trackInfo.title;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoYear = trackInfo.year;
                                        trackInfoShoutcast = "";
                                        // The description always comes from the playlist item,
                                        // since the tag data carries none here, and the scroll
                                        // resets to the top for a new track.
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if(item.isAsset()) {
                        AssetMetadataTask loader = new AssetMetadataTask(listener);
                        trackInfoTask = loader;

                        try {
                            String trackFileName = item.uri;
                            // The asset path joins the playlist's asset folder and the file name;
                            // for example, folder "music" with file "a.mp3" gives "music/a.mp3",
                            // and an empty or null folder leaves "a.mp3".
                            String assetPath = (playlist != null) ? playlist.assetFolder : null;
                            if(assetPath != null && !"".equals(assetPath)) {
                                assetPath = assetPath + "/" + trackFileName;
                            } else {
                                assetPath = trackFileName;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            loader.execute(fd);
                        } catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";

                                        showingTrackInfo = true;
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask loader = new FileMetadataTask(listener);
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio491069_ShowInfoFailure(this));
                }
            }
        }
    }

    /**
     * Clears the task references, then on the handler's thread replaces the spinner with the info
     * dialog. Real stream metadata adds the song title and a status block; the shared empty
     * instance or null shows the item title alone.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Comparing by identity with StreamMetadata.empty() treats that shared
                    // instance as no metadata, whatever its fields hold.
                    boolean haveMetadata = (metadata != null && metadata != StreamMetadata.empty());
                    if(haveMetadata) {
                        String newLine = System.getProperty("line.separator");
                        boolean haveMetaTitle = metadata.getSongTitle().length() > 0;
                        // With a song title the entry reads item title, a blank line, then the
                        // song; for example "Radio" and "Tune" give "Radio", an empty line, and
                        // "Tune".
                        trackInfoTitle = (haveMetaTitle) ?
                                item.title + newLine + newLine + metadata.getSongTitle() : item.title;
                        // A non-zero status reads as online. The remaining lines list current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String htmlJavascript) {
        // True for a non-null URL other than the last failed one; for example, with lastBadHtml
        // "u1", "u1" gives false and "u2" gives true.
        return htmlJavascript != null && !htmlJavascript.equals(lastBadHtml);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen a granted right resumes the pending request
        // with its stored code and index; a refusal drops it.
        if(requestCode == WRITE_SETTINGS_PERMISSION) {
            if(canWriteSettings()) {
                if(permissionRequestCode != -1 && permissionItemIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the PERMISSION_* value stored by setRingtoneWithPermission. On a
        // grant the stored row gets the matching sound type, and the pending state is cleared
        // after any result, granted or not.
        switch(requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with the share icon; when sharing is off it is
        // removed from the menu.
        if(shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists, and a spinner requested before the
        // menu existed starts now.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        switch(item.getItemId()) {
            // The repeat items need a playlist; without one they stay unprocessed and go to the
            // superclass.
            case R.id.repeat_mode_all:
                processed = false;
                if(playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                processed = false;
                if(playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                processed = false;
                if(playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            // The shuffle items change the mode but leave processed false, so the superclass also
            // receives them and its result decides the return value.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                processed = false;
                break;
            }
            case R.id.share: {
                String location = "";

                // A prepared service supplies its now-playing text, except the no_track
                // placeholder, with a remote item's URI appended. Otherwise the playlist's current
                // item is formatted, and empty text falls back to the app label.
                if(audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        location = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isRemote()) {
                        if(location.length() > 0) {
                            location += " ";
                        }
                        location = location + audioItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    location = formatNowPlaying(audioItem);
                }

                if(location.length() == 0) {
                    location = getString(R.string.listening_to, AppLabels.getAppLabel(this, defaultColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, location);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            default:
                processed = false;
                break;
        }

        // Items not processed here are passed to the superclass and its answer is returned;
        // processed ones return true.
        if(!processed) {
            boolean result = super.onOptionsItemSelected(item);
            if (!result) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenus check the entries that match the persisted modes, so the menu mirrors the
        // indicators each time it opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void updatePlayPauseButtons(boolean isActive) {
        // Play shows when playback is inactive or the service holds another playlist; pause shows
        // otherwise, so exactly one of the two is visible. For example, isActive true on this
        // playlist shows pause.
        boolean shouldBeInvisible = !isActive || !isServicePlayingPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(shouldBeInvisible ? View.VISIBLE : View.GONE);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(shouldBeInvisible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner stops the running task and removes the dialog, so the
                // next showDialog builds a fresh one; with no task running the cancel only
                // dismisses it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progress;
        }

        return super.onCreateDialog(id);
    }

    private void startRefreshProgress() {
        // With the refresh item available its action view becomes a spinner; otherwise
        // startProgressWhenReady remembers the request for onCreateOptionsMenu.
        boolean needProgress = true;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needProgress = false;
        }
        startProgressWhenReady = needProgress;
    }

    private void stopRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void refreshList() {
        if(recyclerView == null)
            return;

        // The adapter is created on the first call and only given the new playlist afterwards, so
        // its listeners and row layout are set once.
        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio491069);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the activity's own preferences under "listIndex", which
        // savePlaybackState writes on pause.
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play here starts only when the service is stopped, reports loading or is paused on
        // another playlist, so it does not interrupt the same list. Pending requests are cleared
        // either way.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if(pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the getPreferences file that holds the list
        // position; it stores the repeat and shuffle modes.
        return getSharedPreferences("com.dev.app.aghani.chadia.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode repeatMode = null;

        if(prefs != null) {
            // With preferences present this never yields null: the default name is OFF, and an
            // unknown stored name makes valueOf throw. The fallbacks below run only when getPrefs
            // returns null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode shuffleMode = null;

        if(prefs != null) {
            // As with repeat mode, the default SEQUENTIAL is used when nothing is stored, and the
            // fallback chain runs only without preferences.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaybackState() {
        if(layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible and the call
            // returns -1.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes at once, so the state is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the manager a fresh playlist shell with this screen's id and modes through a static
     * setter, then starts an EXPAND request naming the resource arrays and the save file, with
     * saving afterwards. The result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.aghani.chadia.Audio491069.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio491069_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio491069/playlist_925232_532887_491069";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio491069_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio491069_track_files);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio491069_track_titles);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio491069_track_descriptions);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio491069_track_types);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491069_playlist.json");
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    private void savePlaylist() {
        // The playlist goes to the manager through the static setter before the SAVE intent
        // starts, so the service finds it when the request runs.
        Intent intent = new Intent("com.dev.app.aghani.chadia.Audio491069.PlaylistManager.action.SAVE", null, this,
                Audio491069_PlaylistManager.class);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491069_playlist.json");

        Audio491069_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Loading is asynchronous: the manager answers with a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, and the maximum age limits how old the saved file may be.
        Intent intent = new Intent("com.dev.app.aghani.chadia.Audio491069.PlaylistManager.action.LOAD", null, this,
                Audio491069_PlaylistManager.class);

        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491069_playlist.json");
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track if it is the same list.
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                // If the service's list has different content and is not the same playlist, the
                // service keeps it and returns untouched. If it is the same playlist, the
                // service's current item is found in the new list, first by item and then by URI,
                // and made current there.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int playIndex = servicePlaylist.getCurrentIndex();
                    // For example, if the service was on index 3 and one track was inserted before
                    // it, indexOf finds the item at 4 and loaded.setCurrentIndex(4) follows it.
                    if (playIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playIndex),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            playIndex = loaded.indexOf(current);
                            if (playIndex == -1) {
                                // see if we can find the current track by URL
                                playIndex = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(playIndex)) {
                        loaded.setCurrentIndex(playIndex);
                    }
                }
                // The player state is copied from the service so the new list reports the
                // service's actual state.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise it
        // checks the path the cache service gives for that file.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean isServicePlayingPlaylist() {
        // True whenever the service holds this same playlist, whatever the player state, including
        // paused or stopped.
        boolean playing = false;
        if(audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playing;
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it can be saved and shown later.
        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Write-settings access is only checked on API 23 and later; older versions count as
        // allowed.
        if(Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettings(int requestCode, int itemIndex) {
        // The pending code and index are stored before the prompt so onActivityResult can continue
        // after the system settings screen returns.
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's own package;
                                // declining or cancelling the prompt clears the pending request.
                                intent.setData(Uri.parse("package:com.dev.app.aghani.chadia"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so the callbacks tell OK from cancel by the which
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        // Without storage permission, the app either explains first and then requests it, or
        // requests it at once; onRequestPermissionsResult then finishes the job. With permission
        // held the sound is set now and the pending state is cleared.
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio491069.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            switch(requestCode) {
                case PERMISSION_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    private String getSoundTypeName(int soundType) {
        String soundTypeName = "";
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
        // counts as none.
        boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    private void setRingtone(int itemIndex, int soundType) {
        // The checks run in order: external storage mounted, a valid playlist item, not a live
        // stream, and a phone for the ringtone type. Each failure shows a toast and stops before
        // SetRingtoneService is started with the item, asset folder and type.
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        Playlist copy = playlist;
        if(copy != null) {
            AudioItem item = (copy.isValidIndex(itemIndex)) ? copy.getItem(itemIndex) : null;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if(!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_FOLDER", copy.assetFolder);
                intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reconciles the cache records for every playlist item with the files on disk and with the
     * player's state, stopping early if cancelled. The activity field must be assigned before
     * execute, as doInBackground reads it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio491069 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Without the same playlist, the current item is the empty item, so no row in
                    // this list matches the service's track.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // An item in the global cache loses its flag when storage is
                                // unavailable or its file is gone; a locally downloaded item is
                                // flagged as global if the file exists and otherwise reset to
                                // NONE.
                                if (cacheItem.inGlobalCache) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Items left QUEUED are queued again when downloads are allowed,
                                // except live streams and items that are not downloadable.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; any other service state leaves it
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, with the same rules as
                    // above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.inGlobalCache) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when a record changed and the task was not cancelled in
            // the meantime.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The activity list is shuffled first. The service list is shuffled only when hasSameOrder does
     * not report it in the same order, so one list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is persisted so getShuffleMode returns it on the next screen or start.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        // The service gets the mode through its setter and the activity's playlist directly, and
        // the mode is then persisted; a null or empty status text shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    private void setCurrentTime(String timeText) {
        // The time views are looked up lazily and cached, so calls before inflation, or with the
        // view missing, do nothing.
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void stopBlinking() {
        // The view is forced visible after stopping, so a stop during a hidden phase does not
        // leave the time hidden.
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on each call since onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null) {
            // With no service, or a service on another playlist, everything resets to the idle
            // state: disabled seek bar, zero times, no_track title, play button, no blinking.
            if(audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            // Only a prepared service has a duration; otherwise the bar is enabled but stays at 0.
            if(audioService.isPrepared()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // The service's now-playing text replaces the title only when nothing useful is
                // shown yet, meaning no view, no text, or the no_track placeholder.
                if(trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                String trackPosition;
                int position = audioService.getCurrentPosition();
                if(position != -1) {
                    seekBar.setProgress(position);
                    trackPosition = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    trackPosition = "0:00";
                }
                setCurrentTime(trackPosition);

                String totalTime;
                int dur = audioService.getDuration();
                if(dur != -1) {
                    totalTime = TimeFormat.format(dur);
                } else {
                    totalTime = "0:00";
                }
                setTotalTime(totalTime);

                // While playing, progressUpdater is scheduled to keep the bar moving.
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each refresh. A user drag seeks only while the service
            // holds this playlist, but the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                    if(fromUser && audioService != null) {
                        if(isServicePlayingPlaylist()) {
                            audioService.seekTo(position);
                        }

                        setCurrentTime(TimeFormat.format(position));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public void onStopTrackingTouch(SeekBar bar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary color; otherwise it tints the background of the music controls.
        if(primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    private void applyToolbarColors(int accentColor) {
        // The highlight color comes from the given accent, or from the toolbar theme's text color
        // when the accent is -1; with no theme either, highlightColor keeps its earlier value.
        if(accentColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                Context themedContext = ThemeUtils.getStyle(this, theme);
                accentColor = ThemeUtils.getTextColor(themedContext);
                highlightColor = accentColor;
            }
        } else {
            highlightColor = accentColor;
        }

        // dimColor starts as the highlight and is replaced by the theme's secondary color when a
        // toolbar theme exists.
        dimColor = highlightColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            Context themedContext = ThemeUtils.getStyle(this, theme);
            dimColor = ThemeUtils.getSecondaryColor(themedContext, highlightColor);
        }

        // Play, pause, previous, next, the title and both times get the highlight color; the
        // shuffle and repeat indicators get the dim color.
        ImageView control = (ImageView) findViewById(R.id.play);
        if(control != null) {
            control.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.pause);
        if(control != null) {
            control.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(highlightColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(highlightColor);
        }
        control = (ImageView) findViewById(R.id.prev);
        if(control != null) {
            control.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.next);
        if(control != null) {
            control.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.indicator_shuffle);
        if(control != null) {
            control.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.indicator_repeat);
        if(control != null) {
            control.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if(timeView != null) {
            timeView.setTextColor(highlightColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            // One Toast is reused so quick mode changes replace its text rather than queueing a
            // row of toasts.
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if(shuffleButton != null) {
            int color;
            // SHUFFLE keeps the current drawable and only switches to the highlight color;
            // SEQUENTIAL sets the plain shuffle icon with the dim color.
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if(repeatButton != null) {
            int color;
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both highlighted;
            // OFF uses the plain icon dimmed. In the ALL_TRACKS case the final setColorFilter
            // replaces the primary-color filter set before it.
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void playTrack(int trackIndex) {
        if(playlist != null) {
            // The playlist's current index is set first, and the item is then fetched through the
            // adapter; without an adapter, an item or a service nothing is started.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);
            // The service gets this playlist and is started with the play action and the index; if
            // it is not yet bound, the same intent is used to bind, and the UI refreshes when the
            // connection arrives.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the title view reference makes the next title update look the view up
            // again.
            trackTitleView = null;

            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Registered for the ringtone-set and ringtone-error broadcasts from onStart to onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!"com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.aghani.chadia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.dev.app.aghani.chadia.Audio491069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: true when the service
                // has no list or the same one.
                boolean serviceHasPlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the loaded list through a static getter; a null result leaves
                // the screen unchanged.
                Playlist loaded = Audio491069_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    // The loaded list is adopted with the persisted modes, synced into the
                    // service, shown, saved back, and then the controls are refreshed and blinking
                    // resumes if the service is paused on it.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if(serviceHasPlaylist && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if(audioService != null) {
                        if(isServicePlayingPlaylist()) {
                            if(audioService.getState() == AudioService.PlayerState.Paused) {
                                if(blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if("com.dev.app.aghani.chadia.Audio491069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved playlist triggers a full expansion instead.
                expandPlaylist();
            } else if("com.dev.app.aghani.chadia.Audio491069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasPlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The expanded list is handled like a loaded one but not saved again here, since
                // the expand request already asks the manager to save; the spinner stops even when
                // no list came back.
                Playlist loaded = Audio491069_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(serviceHasPlaylist && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();
            } else if("com.dev.app.aghani.chadia.Audio491069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.dev.app.aghani.chadia.Audio491069.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    // The status string must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING acts, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not change these controls.
            if(!isServicePlayingPlaylist()) {
                return;
            }
            if("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.dev.app.aghani.chadia.extra.STATE");
                intent.getIntExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateText);
                // Preparing shows the new title and the pause button and resets the time; Stopped
                // resets the bar and time and shows play; Playing refreshes everything; Paused
                // shows play and starts blinking.
                switch(playerState) {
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
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // On stop a real title is blanked, while the no_track placeholder stays.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // The rows are redrawn after every state change so each row's state matches the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.aghani.chadia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dev.app.aghani.chadia.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped, new text is blanked
                // unless the current title is no_track; for example, a stopped service with title
                // "Song" receives "Next" and shows "".
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if("com.dev.app.aghani.chadia.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a missing message leaves it as it
                // is.
                String error = intent.getStringExtra("com.dev.app.aghani.chadia.extra.ERROR_MESSAGE");
                if(error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
