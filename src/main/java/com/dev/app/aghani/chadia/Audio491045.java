/*
 * Runs a music screen that lists one playlist's tracks, drives playback through a bound
 * AudioService and keeps the on-screen controls in step with that service's local broadcasts. The
 * playlist is either built at once from resource arrays or, when those resources need expanding,
 * loaded, expanded and saved as a JSON file by the Audio491045_PlaylistManager service, whose
 * broadcasts hand the result back through PlaylistManagerReceiver. onStart binds the audio service
 * and registers three local receivers, and onStop unregisters them and unbinds. onServiceConnected
 * and the playlist receiver both reconcile the activity's playlist with the one the service holds,
 * then run any pending auto-play. Shuffle and repeat modes live in a named preferences file, the
 * list position and player state in the activity's own preferences, and the track-info dialog
 * fields in the saved instance state.
 */
package com.dev.app.aghani.chadia;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio491045
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ItemLongClickListener {
    private static boolean enabled = true;
    /**
     * One helper is shared by every instance through this static field; isParentReachable asks it
     * about the "material" key each time the base class checks whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * -1 means the label id has not been resolved yet; onCreate fills it from
     * AppLabels.getThemeColor only while it is still -1. Both share paths pass it to
     * AppLabels.getAppLabel when no track text is available.
     */
    int appLabelId = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track index held while the
     * write-settings screen or the storage permission prompt is open. -1 in either field means
     * nothing is pending; every outcome of those prompts resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneItem = -1;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindPending stops onStart from
     * calling bindService a second time while an earlier bind has not connected yet; onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;
    private boolean cacheServiceBound;
    private CacheSyncTask syncTask;
    /**
     * Both tints are replaced by applyToolbarTheme, which onCreate calls. iconColor tints the
     * play, pause, previous and next buttons and the title and time labels; iconColorActive tints
     * the shuffle and repeat indicators in their off states (SEQUENTIAL, OFF) and in their default
     * branches.
     */
    private int iconColor = -536870913;
    private int iconColorActive = -536870913;
    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded; the
     * playlist then comes from the playlist manager service (load, expand, save) instead of being
     * built directly in onCreate. It is kept in the saved state under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private int toolbarColor;
    private PlayerType preferenceMode = PlayerType.STREAM;
    private View trackInfoView;
    private Toast toast = null;
    private TextView trackTitleView;
    /**
     * Values shown by the track-info dialog (id 2). They are filled by the metadata callbacks or
     * fillTrackInfo, read by onPrepareDialog and carried across recreation in onSaveInstanceState.
     * trackInfoScrollY is the dialog's scroll offset, reapplied after the dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3) to start the fetch, and cleared once results arrive, the fetch fails, the
     * progress dialog is cancelled or the activity is destroyed. It is saved as
     * "GettingTrackInfo".
     */
    AudioItem pendingTrackInfo;
    /**
     * The running metadata fetch; only one is tracked at a time. Cancelling the progress dialog or
     * onDestroy cancels it with interruption allowed, and each result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Refresh menu item, null until onCreateOptionsMenu keeps it. Only kept when needRefresh is
     * true, which onCreate sets for expandable playlists.
     */
    private MenuItem refreshItem;
    /**
     * True means a spinner was asked for while refreshItem did not exist yet; onCreateOptionsMenu
     * sees it and starts the spinner once the item is there. Saved as
     * "StartProgressWhenActionReady" so a recreated activity resumes the spinner.
     */
    private boolean refreshSpinning;
    private boolean needRefresh;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once, either by onServiceConnected or by refreshTrackList, and then reset to -1 so
     * a later connection does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback from track 0 once both the playlist and the service are ready.
     * autoPlayTrack takes precedence when both are set; onServiceConnected and refreshTrackList
     * clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Visibility the next blink tick applies to the current-time label; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * as "StatusText" so the title survives recreation, and several places compare it with the
     * no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * True while the track-info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it. When set on a restart, onCreate asks for the playlist with a maximum age
     * of 0 instead of a day.
     */
    boolean showingTrackInfo;
    private int lastRotation = -1;
    /**
     * Created with the thread's looper when the activity is constructed on the main thread, so
     * every runnable posted here runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Stream URI compared by isNewHtml: a live stream's metadata is fetched only when its URI
     * differs from this value. volatile makes a value written on any thread visible to the UI
     * thread that reads it. Saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    protected RecyclerView trackRecycler;
    protected LinearLayoutManager trackLayoutManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Connection for the bound AudioService. On connect it reconciles the activity's playlist with
     * the service's, restores the blink and seek-bar state and runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // serviceRef may yield null. Each use below checks audioService first, and
            // updateSeekBar checks it itself.
            Audio491045.this.audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
            Audio491045.this.serviceBound = true;
            Audio491045.this.updateSeekBar();
            // If the service is paused on this playlist when the screen comes back, the
            // current-time label starts blinking again, matching what the Paused broadcast would
            // have done.
            if (Audio491045.this.audioService != null && Audio491045.this.isPlayingCurrentPlaylist() && Audio491045.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio491045.this.startBlinkAnimation();
            }
            if (Audio491045.this.playlist != null && Audio491045.this.audioService != null) {
                Playlist servicePlaylist = Audio491045.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a playlist with the same identity, the
                    // activity adopts the service's instance, so both sides share one object and
                    // the current index, order and player state stay in step. A service playing
                    // some other playlist is left alone.
                    if (Audio491045.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio491045.this.playlist = servicePlaylist;
                        Audio491045.this.audioService.startPosition = 0;
                        Audio491045.this.audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio491045.this.trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no playlist or an empty one, so it takes the activity's.
                    // startPosition 0 and setPlayWhenReady(false) make sure nothing starts just
                    // because the playlist changed.
                    Audio491045.this.audioService.setPlaylist(Audio491045.this.playlist);
                    Audio491045.this.audioService.startPosition = 0;
                    Audio491045.this.audioService.setPlayWhenReady(false);
                }
                // An explicit track from the intent wins over autoPlayPending; both are cleared so
                // each request plays once. This branch only runs once the playlist exists; if it
                // has not loaded yet, refreshTrackList handles the request when it arrives.
                if (Audio491045.this.autoPlayTrack >= 0) {
                    Audio491045.this.playTrackAt(Audio491045.this.autoPlayTrack);
                    Audio491045.this.autoPlayTrack = -1;
                    Audio491045.this.autoPlayPending = false;
                } else if (Audio491045.this.autoPlayPending) {
                    Audio491045.this.playTrackAt(0);
                    Audio491045.this.autoPlayPending = false;
                }
            }
            // Runs after audioService is set, so the mode getters can fall back to the service if
            // the preferences file is unavailable.
            Audio491045.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its last reference and serviceBindPending
            // stays as it was.
            Audio491045.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it keeps the service reference, selects
     * "audio_cache.dat" first and then calls mergeAndDelete with this screen's own cache file
     * name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Audio491045.this.audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
            Audio491045.this.cacheServiceBound = true;
            Audio491045.this.audioCacheService.selectCache("audio_cache.dat");
            Audio491045.this.audioCacheService.mergeAndDelete("Audio491045_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clearing the flag and cacheApi here; audioCacheService keeps its last reference.
            Audio491045.this.cacheServiceBound = false;
            Audio491045.this.cacheApi = null;
        }
    };
    // Toggles the current time label to make it blink while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (Audio491045.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space, so the controls do not shift while it blinks.
                int visibility = Audio491045.this.blinkVisible ? View.VISIBLE : View.INVISIBLE;
                Audio491045.this.currentTimeView.setVisibility(visibility);
                // With blinkVisible starting false, the first tick hides the label, the second
                // shows it, the third hides it again, and so on until stop is called.
                Audio491045.this.blinkVisible = !Audio491045.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current-time label once a second. It posts itself again only
     * while the service reports isPlaying, so it stops by itself on pause or stop; updateSeekBar
     * restarts it. Once onStop nulls seekBar, a pending run does nothing and does not reschedule.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio491045.this.audioService != null) {
                if (Audio491045.this.seekBar != null) {
                    int position = Audio491045.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio491045.this.seekBar.setProgress(position);
                        Audio491045.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // A position of -1 means the service has none; setProgress clamps the -1
                        // to the bar's minimum, and the label is reset to "0:00".
                        Audio491045.this.seekBar.setProgress(position);
                        Audio491045.this.setCurrentTimeText("0:00");
                    }
                    if (Audio491045.this.audioService.isPlaying()) {
                        Audio491045.this.seekBar.postDelayed(Audio491045.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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

    /**
     * Class names of the parent screens come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.dev.app.aghani.chadia.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.dev.app.aghani.chadia.R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.dev.app.aghani.chadia.R.string.Audio491045_activity_title);
    }

    /**
     * Builds "audio_event": "Audio".toLowerCase() gives "audio", then "_event" is appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Inflates the controls, wires every button to onClick, sets up the track list, restores saved
     * state, then builds the playlist directly or asks the playlist manager for it. The service is
     * not bound here; onStart does that, so playback can only start once the later connection
     * arrives.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.dev.app.aghani.chadia.R.string.Audio491045_activity_title);
        // The controls come from a ViewStub replaced by the music_controls layout.
        // setInflatedId(-1) keeps the id declared in that layout on the inflated view, which
        // onToolbarSwatchReady later looks up by R.id.music_controls.
        ViewStub stub = (ViewStub)this.findViewById(com.dev.app.aghani.chadia.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.dev.app.aghani.chadia.R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are looked up only when still unset; updatePlayPauseButtons
        // uses the same lazy lookup, so either method can run first.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.dev.app.aghani.chadia.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.dev.app.aghani.chadia.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(com.dev.app.aghani.chadia.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(com.dev.app.aghani.chadia.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(com.dev.app.aghani.chadia.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(com.dev.app.aghani.chadia.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.trackRecycler = (RecyclerView)this.findViewById(com.dev.app.aghani.chadia.R.id.recycler);
        // The list's own size does not depend on its adapter contents, which lets RecyclerView
        // skip relayout when the adapter reports changes.
        this.trackRecycler.setHasFixedSize(true);
        this.trackLayoutManager = new LinearLayoutManager(this);
        this.trackRecycler.setLayoutManager(this.trackLayoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppLabels.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was showing or a fetch was in
        // flight; it is used below to request a fresh playlist file instead of a cached one.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfo = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restores the title text at once; later service broadcasts or updateSeekBar may
            // replace it.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the playlist manager is already loading, no second request is sent; the flags are
        // only recomputed (on a fresh start) and the spinner is shown when an expansion is
        // running, and the result arrives through PlaylistManagerReceiver.
        if (!Audio491045_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.dev.app.aghani.chadia.R.array.Audio491045_track_types, com.dev.app.aghani.chadia.R.array.Audio491045_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // On a normal start a playlist file up to 86,400,000 ms (1000 × 60 × 60 × 24, one
                // day) old is asked for; while the info dialog is showing or being fetched, 0 is
                // passed instead.
                this.loadPlaylistFile(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable resources are built straight into a playlist here, with the
                // shared id, the stored shuffle and repeat modes and this class as owner.
                // refreshTrackList then creates the adapter, scrolls to the saved position and
                // runs any auto-play.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio491045/playlist_925232_532887_491045";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.loadFromResources(this, com.dev.app.aghani.chadia.R.array.Audio491045_track_files, com.dev.app.aghani.chadia.R.array.Audio491045_track_titles, com.dev.app.aghani.chadia.R.array.Audio491045_track_descriptions, com.dev.app.aghani.chadia.R.array.Audio491045_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                // Both this path and expandPlaylist record the class name as the owner. The id is
                // what isSamePlaylist compares to tell whether the service plays this playlist.
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshTrackList();
            }
        } else {
            // On a fresh start the expandable flag is computed here; on recreation it was already
            // restored from the bundle.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, com.dev.app.aghani.chadia.R.array.Audio491045_track_types, com.dev.app.aghani.chadia.R.array.Audio491045_track_files);
            }
            if (Audio491045_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(com.dev.app.aghani.chadia.R.id.contentAdLayout));
        // The display rotation is recorded in lastRotation at creation time.
        Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to take the text color from the toolbar theme attribute
        // instead of a given color.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are written on every pause, so refreshTrackList can
        // scroll back to the same place after the activity returns or is recreated.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. Coming back with the permission granted continues to the storage-permission step for
     * the remembered track; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingRingtoneItem != -1) {
                    this.requestRingtonePermission(this.pendingRingtoneType, this.pendingRingtoneItem);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingRingtoneItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes are the context-menu group numbers requestRingtonePermission passed in (1
     * ringtone, 2 notification, 3 alarm); they map to ringtone types 1, 2 and 4, the
     * RingtoneManager values for ringtone, notification and alarm. A result of 0 is
     * PERMISSION_GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as Android delivers when the request is
                // interrupted, counts as a refusal and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneOrSound(this.pendingRingtoneItem, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneOrSound(this.pendingRingtoneItem, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneOrSound(this.pendingRingtoneItem, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes passed on to the base
        // class.
        this.pendingRingtoneType = -1;
        this.pendingRingtoneItem = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the playlist manager service to expand the track resources into a full playlist and
     * save it as Audio491045_playlist.json afterwards. The outcome arrives as a PLAYLIST_EXPANDED
     * or ERROR broadcast handled by PlaylistManagerReceiver, which also stops the spinner started
     * here.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.dev.app.aghani.chadia.Audio491045.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio491045_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio491045/playlist_925232_532887_491045";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        // A playlist shell with the shared id, stored modes and owner is handed to the manager
        // before startService; because service start requests are delivered later, the shell is in
        // place before the service can handle the intent.
        Audio491045_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID", com.dev.app.aghani.chadia.R.array.Audio491045_track_files);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID", com.dev.app.aghani.chadia.R.array.Audio491045_track_titles);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.dev.app.aghani.chadia.R.array.Audio491045_track_descriptions);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.dev.app.aghani.chadia.R.array.Audio491045_track_types);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491045_playlist.json");
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its player state name and
     * current index in the activity's private preferences. commit writes synchronously, so the
     * values are on disk before the method returns.
     */
    private void savePlaybackState() {
        if (this.trackLayoutManager != null) {
            // -1 (no row completely visible, for example an empty list) is stored as 0 so
            // refreshTrackList scrolls to the top.
            int firstVisible = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known, a playlist exists and isSamePlaylist reports that the
     * service holds this playlist; most UI updates from the service are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, scrolls to the
     * stored list position and then runs a pending auto-play if the service is connected. The same
     * instance of the adapter is reused, so later calls just swap its playlist.
     */
    private void refreshTrackList() {
        boolean samePlaylist;
        if (this.trackRecycler == null) {
            return;
        }
        if (this.trackRecycler.getAdapter() == null) {
            this.trackRecycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.dev.app.aghani.chadia.R.layout.audio_list_row_audio491045));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.trackRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.trackLayoutManager != null) {
                this.trackLayoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // With && binding tighter than ||, the track plays when the service is stopped, or
                // when it is paused on another playlist. Example: the service is playing another
                // playlist, so it is neither stopped nor paused, nothing starts, yet autoPlayTrack
                // is still reset to -1 below.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With neither request pending there is nothing to do, and the method returns
                // before touching autoPlayPending.
                if (!this.autoPlayPending) {
                    return;
                }
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                // Callers assign the loaded playlist to this.playlist first, so this compares the
                // service's list with the loaded one. Equal contents leave the loaded list's
                // current index alone, and only the player state is copied over.
                if (!servicePlaylist.contentEquals(this.playlist)) {
                    // A service playing a playlist with another identity is left untouched and
                    // does not receive the loaded list.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when its item matches the service's
                    // current item. Otherwise the current item is looked up in the loaded list,
                    // first as an item, then by URI. Example: the service's index is -1 while it
                    // plays X, and X sits at index 5 of the loaded list, so index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the loaded list's current
                    // index as it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the list rows and savePlaybackState show
                // whether this playlist is playing or paused.
                loadedPlaylist.playerState = this.audioService.getState();
            }
            // The loaded list replaces the service's list, with playback position reset to the
            // start of the track.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Binds the audio service and registers the local receivers for service state, ringtone
     * results and playlist manager results; onStop undoes each registration. The null checks keep
     * each receiver from being registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.preferenceMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            // The START action with player type 0 is the intent the bind uses; flag 1 is
            // BIND_AUTO_CREATE, so the service is created if it is not already running.
            Intent intent = new Intent("com.dev.app.aghani.chadia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.aghani.chadia.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.aghani.chadia.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.aghani.chadia.Audio491045.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dev.app.aghani.chadia.Audio491045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dev.app.aghani.chadia.Audio491045.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dev.app.aghani.chadia.Audio491045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dev.app.aghani.chadia.Audio491045.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // The connection usually arrives after onStart, so this first call shows the "no track"
        // state; onServiceConnected calls updateSeekBar again once the service is known.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds the service and unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio491045_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // The unbind happens only after a connection has arrived; both flags are then cleared so
        // the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached title and seek-bar views are dropped so the next use looks them up again;
        // with seekBar null a pending progress update stops rescheduling itself.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any metadata fetch and stops the blink timer before the base teardown. audioService
     * is nulled so callbacks that arrive later find no service and return early.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfo = null;
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * The scroll offset is read from the info dialog's scroll view only while that dialog is
     * showing; otherwise the last stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Looks the seek bar up again on every call, then either shows the service's current track,
     * duration and position or, when the service is not playing this playlist, resets the controls
     * to "no track".
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(com.dev.app.aghani.chadia.R.id.seekbar);
        if (this.seekBar != null) {
            // The service must be playing this playlist; a service busy with another playlist is
            // treated like no service at all.
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Duration and position are only read once the player is prepared; before that the
                // bar just sits at 0.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title view is cached yet,
                    // no status is stored, or the status is still no_track, so an error message
                    // set by the ERROR broadcast is not overwritten here.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(com.dev.app.aghani.chadia.R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTimeText(timeText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // The one-second updater starts only while playing; it stops by itself when
                    // playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call, so repeated calls never
                // stack listeners.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // fromUser separates drags from setProgress calls made by the updater. The
                        // label follows the thumb even when the service is playing another
                        // playlist, but a seek is sent only for this playlist.
                        if (fromUser && Audio491045.this.audioService != null) {
                            if (Audio491045.this.isPlayingCurrentPlaylist()) {
                                Audio491045.this.audioService.seekTo(progress);
                            }
                            Audio491045.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // No matching playback: the bar is disabled, times reset, the title shows
                // no_track, blinking stops with the label visible, and the list is redrawn so no
                // row looks current.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(com.dev.app.aghani.chadia.R.string.no_track));
                this.resetBlinkAnimation();
                RecyclerView.Adapter adapter = this.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the seek bar back to 0 and the current time to "0:00" without changing its enabled
     * state or maximum.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(com.dev.app.aghani.chadia.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Removing the action view brings back the refresh icon. refreshSpinning is cleared as well so
     * onCreateOptionsMenu does not restart the spinner later.
     */
    void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the progress shown while its data is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields. OK and cancel both clear
                // showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.dev.app.aghani.chadia.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio491045.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio491045.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(com.dev.app.aghani.chadia.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the pending item and
                // removes dialog 3, so the next showDialog(3) builds a new one and onPrepareDialog
                // starts a new fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio491045.this.trackInfoTask != null) {
                            Audio491045.this.trackInfoTask.cancel(true);
                            Audio491045.this.trackInfoTask = null;
                            Audio491045.this.pendingTrackInfo = null;
                            Audio491045.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * For id 2 fills the info view from the trackInfo fields; for id 3 starts the fetch for
     * pendingTrackInfo, choosing a task by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string, so the
                    // title line is never blank.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(com.dev.app.aghani.chadia.R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.artist_text);
                // Each optional section (heading, divider, text) shows only when its value is
                // non-empty. Empty sections are GONE, so they take no space.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only in this branch, when there is
                        // a description to scroll through.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the content height is
                            // known; scrolling earlier would be clamped to 0.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio491045.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The item is captured in a final local so the callbacks below still see it after
            // pendingTrackInfo is cleared.
            final AudioItem item = this.pendingTrackInfo;
            if (item != null) {
                // Live streams have no file tags; their metadata comes from the stream through
                // StreamMetadataTask, whose callback is Audio491045_StreamInfoCallback.
                if (item.type.isLiveStream()) {
                    // A fetch starts only when the stream URI differs from lastBadHtml; for the
                    // same URI the dialog opens at once with empty metadata.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackInfo = item;
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(new Audio491045_StreamInfoCallback(this, item));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackInfo = item;
                // Callback for file and asset tag reads. It clears the fetch state, removes the
                // progress dialog, copies the tags into the dialog fields and opens dialog 2.
                TrackInfoTask.Callback listener = new TrackInfoTask.Callback(){

                    @Override
                    public void onTrackInfoReady(AudioItem info) {
                        // No tags (null) read as four empty tags.
                        String title = info != null ? info.title : null;
                        String album = info != null ? info.album : null;
                        String artist = info != null ? info.artist : null;
                        String year = info != null ? info.year : null;
                        Audio491045.this.trackInfoTask = null;
                        Audio491045.this.pendingTrackInfo = null;
                        Audio491045.this.removeDialog(3);
                        // A track with no title tag keeps the playlist's own title.
                        Audio491045.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        Audio491045.this.trackInfoAlbum = album;
                        Audio491045.this.trackInfoArtist = artist;
                        Audio491045.this.trackInfoYear = year;
                        // An empty Shoutcast text makes onPrepareDialog hide that whole section.
                        Audio491045.this.trackInfoShoutcast = "";
                        Audio491045.this.trackInfoDescription = item.description;
                        Audio491045.this.trackInfoScrollY = 0;
                        Audio491045.this.showingTrackInfo = true;
                        Audio491045.this.showDialog(2);
                    }
                };
                // Assets are opened through AssetManager.openFd with the playlist's asset folder
                // in front. Example: folder "audio" and uri "song.mp3" give "audio/song.mp3"; a
                // null or empty folder leaves "song.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = (this.playlist != null) ? this.playlist.assetFolder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException exception) {
                        // When openFd throws, the fetch is dropped and the dialog opens with just
                        // the title and description.
                        exception.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public void run() {
                                    Audio491045.this.showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other track type has its tags read from its URI by FileMetadataTask.
                FileMetadataTask remoteTask = new FileMetadataTask(listener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is removed on the next pass of the message
            // loop, and a toast says the track info could not be fetched.
            if (this.handler != null) {
                this.handler.post(new Audio491045_ShowInfoFailure(this));
            }
        }
    }

    /**
     * Inflates the list menu, keeps the share item always visible when sharing is enabled, and
     * keeps the refresh item only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.dev.app.aghani.chadia.R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(com.dev.app.aghani.chadia.R.id.share);
            if (menuItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar instead of the
                // overflow.
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(com.dev.app.aghani.chadia.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.dev.app.aghani.chadia.R.id.share);
        }
        // The refresh item is remembered here, and a spinner requested before the menu existed
        // (refreshSpinning) starts now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(com.dev.app.aghani.chadia.R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(com.dev.app.aghani.chadia.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(com.dev.app.aghani.chadia.R.id.contentAdLayout));
    }

    /**
     * Handles toolbar items; handled false passes the item on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case com.dev.app.aghani.chadia.R.id.goto_current_track: {
                Toast.makeText(this, com.dev.app.aghani.chadia.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the list position first, then starts a new expansion, which also
            // starts the spinner.
            case com.dev.app.aghani.chadia.R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case com.dev.app.aghani.chadia.R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case com.dev.app.aghani.chadia.R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case com.dev.app.aghani.chadia.R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case com.dev.app.aghani.chadia.R.id.share: {
                // Share text is built from the service's now-playing text and, for remote tracks,
                // the URI. Example: now playing "Song A" on a remote track gives the listening_to
                // text for "Song A", a space and the track URI.
                String string = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(com.dev.app.aghani.chadia.R.string.no_track))) {
                        string = this.getString(com.dev.app.aghani.chadia.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (string.length() > 0) {
                            string = string + " ";
                        }
                        string = string + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // With no prepared player, the playlist's current track is described instead,
                    // if one is selected.
                    string = this.describeTrack(this.playlist.getCurrentItem());
                }
                // With no text at all, the app label is shared through the same listening_to
                // string.
                String shareText = string.length() == 0 ? this.getString(com.dev.app.aghani.chadia.R.string.listening_to, AppLabels.getAppLabel(this, this.appLabelId)) : string;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case com.dev.app.aghani.chadia.R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case com.dev.app.aghani.chadia.R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stopping goes through a start request with the service's own stop action, so it
            // reaches the running service whether or not this screen is bound.
            case com.dev.app.aghani.chadia.R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Items not handled here are passed on to the base class.
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Checks the shuffle and repeat radio items that match the modes stored in preferences before
     * the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(com.dev.app.aghani.chadia.R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.dev.app.aghani.chadia.R.id.shuffle_mode_off : com.dev.app.aghani.chadia.R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.dev.app.aghani.chadia.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // repeat_mode_off is the default check and covers OFF and any other mode.
                int repeatItemId = com.dev.app.aghani.chadia.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatItemId = com.dev.app.aghani.chadia.R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = com.dev.app.aghani.chadia.R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem modeItem = subMenu.findItem(repeatItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the long-press menu for one row. The row position becomes every item's id, so
     * onContextItemSelected reads the track index back with getItemId; the group id says which
     * action was chosen.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 is track info; it is added only when the row has an item.
                contextMenu.add(6, position, 0, com.dev.app.aghani.chadia.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.dev.app.aghani.chadia.R.string.audio_context_menu_title);
            }
            // The ringtone entry needs phone hardware as well as the flag.
            if (this.ringtoneEnabled && this.hasPhoneHardware()) {
                contextMenu.add(1, position, 0, com.dev.app.aghani.chadia.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, com.dev.app.aghani.chadia.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, com.dev.app.aghani.chadia.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, com.dev.app.aghani.chadia.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches long-press actions by group id, using the item id as the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An id of -1 carries no track index and goes to the base class.
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    // Groups 1 to 3 first need write-settings access; with it, the
                    // storage-permission step runs at once, otherwise the settings prompt is shown
                    // and the request waits for onActivityResult.
                    case 1: {
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    case 2: {
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    case 3: {
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    // Group 4 shares one track's description, or reports a missing playlist or
                    // item.
                    case 4: {
                        if (this.shareEnabled) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    String description = this.describeTrack(item);
                                    String shareText = description.length() == 0 ? this.getString(com.dev.app.aghani.chadia.R.string.listening_to, AppLabels.getAppLabel(this, this.appLabelId)) : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, com.dev.app.aghani.chadia.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.dev.app.aghani.chadia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        return true;
                    }
                    // Group 11 downloads a track and plays it when done, for downloadable tracks
                    // that are not live streams. The service's PLAY intent is wrapped in a
                    // PendingIntent given to the cache service.
                    case 11: {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                // A fresh request code from IdGenerator.next keeps each
                                // PendingIntent distinct; with flags 0 a matching existing
                                // PendingIntent would otherwise be reused with its old extras.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = item.title;
                                Intent intent = new Intent("com.dev.app.aghani.chadia.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", itemId);
                                intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_MANAGER_PREFIX", Audio491045_PlaylistManager.getKeyPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.dev.app.aghani.chadia.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio491045_PlaylistManager.createLoadIntent(this, "Audio491045_playlist.json");
                                // The PLAY intent also carries a PendingIntent for the playlist
                                // manager intent built by createLoadIntent for the playlist file.
                                intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
                                if (service != null) {
                                    // A known cache service is called directly; otherwise the
                                    // download is requested through a start intent with the same
                                    // URI and autoplay intent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.startDownload(item.uri, false, true, service);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY_INTENT", service);
                                    this.startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, com.dev.app.aghani.chadia.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    }
                    // Group 12 queues a download without playing it, with the same downloadable
                    // and non-live checks as group 11.
                    case 12: {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.queueDownload(item.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", item.uri);
                                intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", false);
                                this.startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }
                    // Group 13 cancels a download only when the cache service reference is known.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.audioCacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        return true;
                    }
                    // Groups 14 and 15 both play the chosen track.
                    case 14: 
                    case 15: {
                        this.playTrackAt(itemId);
                        break;
                    }
                    // Groups 16 and 17 pause or stop only when the chosen row is the current track
                    // of the playlist the service is playing.
                    case 16: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setPlayWhenReady(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        return true;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setPlayWhenReady(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        return true;
                    }
                    // Group 18 rewinds. For the playing track the player seeks to 0 and its stored
                    // progress is reset; for any other track only the stored progress is reset,
                    // which needs the cache service. The list is redrawn only if something
                    // changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setPlayWhenReady(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getTrackUri(itemId), 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getTrackUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.trackRecycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    }
                    // Group 19 deletes the track's cached file, directly or through a DELETE start
                    // intent.
                    case 19: {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCachedFile(item.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", item.uri);
                                this.startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
                // Reached only by the cases that break out of the switch: the two
                // download-and-play paths and groups 14 and 15.
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            } else if (this.playlist != null) {
                // Track info: the item is stored, and showDialog(3) shows the progress dialog
                // whose onPrepareDialog starts the fetch.
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingTrackInfo = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the share text for one track: the title with any artist, album and year in brackets,
     * then the URI for remote tracks. With no title, only the URI is used. The result is always
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined with ", " in artist, album, year order. Example: title "T",
                // artist "A", no album, year "Y" gives "T (A, Y)"; album "B" and year "Y" give "T
                // (B, Y)"; only year "Y" gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote tracks get a space and their URI after the title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // A titleless track with no URI leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(com.dev.app.aghani.chadia.R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to write the current playlist to Audio491045_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dev.app.aghani.chadia.Audio491045.PlaylistManager.action.SAVE", null, this, Audio491045_PlaylistManager.class);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491045_playlist.json");
        // The manager takes the playlist through setCurrentPlaylist, set before startService so it
        // is in place when the SAVE intent is handled.
        Audio491045_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the playlist manager to load the saved file if it is no older than maxAgeMillis. The
     * reply is PLAYLIST_LOADED, handled like an expansion result, or PLAYLIST_NOT_LOADED, which
     * starts an expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.dev.app.aghani.chadia.Audio491045.PlaylistManager.action.LOAD", null, this, Audio491045_PlaylistManager.class);
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491045_playlist.json");
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void startBlinkAnimation() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Stops blinking and forces the label visible so a stop never leaves it hidden mid-blink;
     * nothing happens before the label has been looked up.
     */
    private void resetBlinkAnimation() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the refresh item present the spinner is shown now and nothing is left pending. Without
     * it, refreshSpinning is set so onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshAnimation() {
        boolean spinning;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, com.dev.app.aghani.chadia.R.layout.refresh_progress);
            spinning = false;
        } else {
            spinning = true;
        }
        this.refreshSpinning = spinning;
    }

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are always emptied, so
     * only title, Shoutcast text and description show.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // empty() is compared by reference, so only that shared instance means "no metadata".
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // A known song title follows the stream title after a blank line. Example: "Radio" and
            // song "Song" become "Radio", an empty line, then "Song".
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // One line each: online or offline (non-zero status means online), current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? com.dev.app.aghani.chadia.R.string.metadata_status_online : com.dev.app.aghani.chadia.R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(com.dev.app.aghani.chadia.R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(this.getString(com.dev.app.aghani.chadia.R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(this.getString(com.dev.app.aghani.chadia.R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(this.getString(com.dev.app.aghani.chadia.R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Can be called from a task callback; the fetch state is cleared at once and the dialog work
     * is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfo = null;
        if (this.handler != null) {
            // Removing dialog 3 before showing dialog 2 ensures the progress dialog does not stay
            // behind the info dialog.
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio491045.this.removeDialog(3);
                    Audio491045.this.fillTrackInfo(item, streamMetadata);
                    Audio491045.this.trackInfoScrollY = 0;
                    Audio491045.this.showingTrackInfo = true;
                    Audio491045.this.showDialog(2);
                    Audio491045.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml; true otherwise.
     */
    private boolean isNewHtml(String string) {
        return string != null && !string.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service reference is known, the name is non-empty and a file exists
     * at the path the service gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Tapping a row plays that track.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 from a row that no longer has an adapter position, are
        // ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Handles the control buttons. Play, pause and stop are sent to the service as start requests.
     * Previous and next go to the service only when it plays this playlist; otherwise they move
     * the local cursor. Shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.dev.app.aghani.chadia.R.id.play) {
                if (this.audioService != null) {
                    // Play hands the service this playlist and starts from its current index, or
                    // index 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == com.dev.app.aghani.chadia.R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == com.dev.app.aghani.chadia.R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == com.dev.app.aghani.chadia.R.id.prev) {
                // The service moves the track when it plays this playlist; otherwise only the
                // local cursor moves and the list is redrawn, and nothing starts playing.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, com.dev.app.aghani.chadia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == com.dev.app.aghani.chadia.R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, com.dev.app.aghani.chadia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == com.dev.app.aghani.chadia.R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.dev.app.aghani.chadia.R.string.audio_shuffle_is_on));
                    return;
                }
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.dev.app.aghani.chadia.R.string.audio_shuffle_is_off));
            } else if (id == com.dev.app.aghani.chadia.R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.dev.app.aghani.chadia.R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.dev.app.aghani.chadia.R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.dev.app.aghani.chadia.R.string.repeat_is_off));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sets the current index and, when the adapter has an item there and the service reference is
     * known, gives the service this playlist and starts PLAY for that index.
     */
    void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.trackRecycler.getAdapter();
        // The adapter check rejects indices the list cannot show, such as -1, before anything is
        // sent to the service.
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setPlayWhenReady(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next title update look it up again.
            this.trackTitleView = null;
            // When not bound (for example after a disconnect), the same PLAY intent is used to
            // bind again, and onServiceConnected then refreshes the controls; otherwise the seek
            // bar is refreshed at once.
            if (!this.serviceBound) {
                this.serviceBindPending = true;
                this.bindService(intent, this.serviceConnection, 1);
                return;
            }
            this.updateSeekBar();
        }
    }

    /**
     * Second step of setting a sound: needs WRITE_EXTERNAL_STORAGE. Without it, asks for it (after
     * an explanation when Android says one should be shown) with the menu group as request code,
     * and onRequestPermissionsResult finishes. With it, sets the sound at once.
     */
    private void requestRingtonePermission(int type, int itemIndex) {
        this.pendingRingtoneType = type;
        this.pendingRingtoneItem = itemIndex;
        // 0 is PERMISSION_GRANTED, so any other result means storage access is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(com.dev.app.aghani.chadia.R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -1: {
                                // -1 is the positive button; the stored pendingRingtoneType equals
                                // type here, so it serves as the request code. Any other button
                                // drops the request.
                                ActivityCompat.requestPermissions(Audio491045.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio491045.this.pendingRingtoneType);
                                return;
                            }
                            default: {
                                Audio491045.this.pendingRingtoneType = -1;
                                Audio491045.this.pendingRingtoneItem = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio491045.this.pendingRingtoneType = -1;
                        Audio491045.this.pendingRingtoneItem = -1;
                    }
                });
                return;
            }
            // No explanation needed, so the system prompt is shown directly with the menu group as
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Menu groups 1, 2 and 3 map to ringtone types 1, 2 and 4 (ringtone, notification, alarm
        // in RingtoneManager).
        switch (type) {
            case 1: {
                this.setRingtoneOrSound(itemIndex, 1);
                break;
            }
            case 2: {
                this.setRingtoneOrSound(itemIndex, 2);
                break;
            }
            case 3: {
                this.setRingtoneOrSound(itemIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingRingtoneItem = -1;
    }

    /**
     * Starts SetRingtoneService for one track after checks in this order: external storage
     * mounted, playlist present, valid item, not a live stream, and phone hardware for the
     * ringtone type. Each failure shows its own toast.
     */
    private void setRingtoneOrSound(int itemIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.dev.app.aghani.chadia.R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type (1) needs phone hardware; notification and alarm
                    // sounds are allowed without it.
                    if (!this.hasPhoneHardware() && ringtoneType == 1) {
                        Toast.makeText(this, com.dev.app.aghani.chadia.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist's asset folder and the ringtone
                    // type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                    intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, com.dev.app.aghani.chadia.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.dev.app.aghani.chadia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(com.dev.app.aghani.chadia.R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Label for a ringtone type: 4 alarm, 1 ringtone, 2 notification; any other value throws
     * IllegalArgumentException. Callers in this class pass 1, 2 or 4.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1: {
                    labelId = com.dev.app.aghani.chadia.R.string.ringtone;
                    break;
                }
                case 2: {
                    labelId = com.dev.app.aghani.chadia.R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
            }
        } else {
            labelId = com.dev.app.aghani.chadia.R.string.alarm_sound;
        }
        return this.getString(labelId);
    }

    /**
     * From API 23 writing system settings needs the user's explicit grant, checked with
     * Settings.System.canWrite; earlier versions grant it with the install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of setting a sound: remembers the request and asks the user to open the system
     * write-settings screen. The reply arrives in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        this.pendingRingtoneType = type;
        this.pendingRingtoneItem = itemIndex;
        this.showConfirmDialog(this.getString(com.dev.app.aghani.chadia.R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1: {
                        // The package: URI opens the settings page for this package.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dev.app.aghani.chadia"));
                        Audio491045.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio491045.this.pendingRingtoneType = -1;
                        Audio491045.this.pendingRingtoneItem = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio491045.this.pendingRingtoneType = -1;
                Audio491045.this.pendingRingtoneItem = -1;
            }
        });
    }

    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing telephony manager counts as having phone hardware; phone type 0
        // (PHONE_TYPE_NONE) means none.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value; cancelling by
     * back or outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String string, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text can be restored
     * later.
     */
    private void setTrackTitleText(String string) {
        this.statusText = string;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(com.dev.app.aghani.chadia.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(string);
        }
    }

    private void setCurrentTimeText(String string) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(com.dev.app.aghani.chadia.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(string);
        }
    }

    private void setTotalTimeText(String string) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(com.dev.app.aghani.chadia.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(string);
        }
    }

    /**
     * Shows exactly one of play and pause.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service is on this playlist, so another playlist's
        // playback still shows play here.
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.dev.app.aghani.chadia.R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.dev.app.aghani.chadia.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * On return from the background an expandable playlist is refreshed: an EXPANDED status starts
     * a new expansion, a SAVED status reloads the file if under a day old, and any other status
     * leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio491045_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means no background color; otherwise it colors the controls bar. The foreground color is
     * then applied to the icons, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(com.dev.app.aghani.chadia.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(foregroundColor);
    }

    /**
     * Resolves the icon tints and applies them to the control buttons and labels. When color is -1
     * and the toolbar theme attribute does not resolve (0), iconColor keeps its previous value.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, com.dev.app.aghani.chadia.R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeId));
                this.iconColor = color;
            }
        } else {
            this.iconColor = color;
        }
        // iconColorActive defaults to iconColor and is replaced by the theme's secondary color
        // when the theme resolves, with iconColor as that lookup's fallback.
        this.iconColorActive = this.iconColor;
        int themeId = ThemeUtils.resolveResourceId(this, com.dev.app.aghani.chadia.R.attr.toolbar_theme);
        if (themeId != 0) {
            this.iconColorActive = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, themeId), this.iconColor);
        }
        ImageView playView = (ImageView)this.findViewById(com.dev.app.aghani.chadia.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(com.dev.app.aghani.chadia.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(com.dev.app.aghani.chadia.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.iconColor);
        }
        TextView currentView = (TextView)this.findViewById(com.dev.app.aghani.chadia.R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.iconColor);
        }
        ImageView prevView = (ImageView)this.findViewById(com.dev.app.aghani.chadia.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(com.dev.app.aghani.chadia.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(com.dev.app.aghani.chadia.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconColorActive, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(com.dev.app.aghani.chadia.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconColorActive, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(com.dev.app.aghani.chadia.R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.iconColor);
        }
    }

    /**
     * Reuses one Toast, so fast repeated mode changes replace the text instead of queueing several
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(string);
                this.toast.show();
            }
        }
    }

    /**
     * Refreshes both mode icons from the stored modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * SEQUENTIAL sets the shuffle icon and the iconColorActive tint; SHUFFLE keeps the current
     * icon and uses iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(com.dev.app.aghani.chadia.R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(com.dev.app.aghani.chadia.R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColorActive;
                    break;
                }
                case SHUFFLE: {
                    color = this.iconColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(com.dev.app.aghani.chadia.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconColorActive, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon with iconColorActive; ONE_TRACK the repeat-one icon with
     * iconColor; ALL_TRACKS the repeat icon, ending with the iconColor tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(com.dev.app.aghani.chadia.R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(com.dev.app.aghani.chadia.R.drawable.ic_repeat_black_24dp));
                    color = this.iconColorActive;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(com.dev.app.aghani.chadia.R.drawable.ic_repeat_one_black_24dp));
                    color = this.iconColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(com.dev.app.aghani.chadia.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, com.dev.app.aghani.chadia.R.attr.colorPrimary));
                    color = this.iconColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(com.dev.app.aghani.chadia.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconColorActive, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes; any code opening the same
     * name sees the same values. Mode 0 is private to the app.
     */
    private SharedPreferences getPreferences3() {
        return this.getSharedPreferences("com.dev.app.aghani.chadia.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getPreferences3();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            // A missing key gives OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        // The playlist and service are consulted only when no preferences file is available.
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the icon, stores the name
     * and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String string) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPreferences3();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0) {
            this.showToast(string);
        }
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as default under the
     * "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getPreferences3();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the shuffle mode to the activity's and the service's playlists, updates the icon,
     * stores the name and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String string) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // A service list that hasSameOrder reports as matching ours is not shuffled again; one
            // with another order, or any list when the activity has none, is reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getPreferences3();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0) {
            this.showToast(string);
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.aghani.chadia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces the activity's and
     * is pushed to the service, a missing file triggers an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService is decided from the old playlist before it is replaced. It becomes
            // false when there is no service or the service holds another playlist, which also
            // keeps the service calls below from running without a service.
            boolean updateService = true;
            if ("com.dev.app.aghani.chadia.Audio491045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A service without any playlist counts as free and receives the loaded one.
                if (Audio491045.this.audioService == null || Audio491045.this.audioService.getPlaylist() != null && !Audio491045.this.audioService.getPlaylist().isSamePlaylist(Audio491045.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio491045.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio491045.this.getShuffleMode();
                Playlist loadedPlaylist = Audio491045_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio491045.this.playlist = loadedPlaylist;
                    Audio491045.this.playlist.repeatMode = repeatMode;
                    Audio491045.this.playlist.shuffleMode = shuffleMode;
                    Audio491045.this.syncServicePlaylist(Audio491045.this.playlist);
                    Audio491045.this.refreshTrackList();
                    Audio491045.this.updateModeIndicators();
                    // A loaded playlist is saved back, so the file is rewritten with the stored
                    // modes.
                    Audio491045.this.savePlaylist();
                    if (updateService) {
                        Audio491045.this.audioService.setPlaylist(Audio491045.this.playlist);
                        Audio491045.this.audioService.startPosition = 0;
                    }
                    Audio491045.this.updateSeekBar();
                    if (Audio491045.this.audioService != null && Audio491045.this.isPlayingCurrentPlaylist() && Audio491045.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio491045.this.startBlinkAnimation();
                    }
                }
                return;
            }
            // No usable file: expand from resources; the expansion saves the result itself.
            if ("com.dev.app.aghani.chadia.Audio491045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio491045.this.expandPlaylist();
                return;
            }
            // Same handling as a load, but without the save, since the expansion intent asked for
            // saving; the spinner stops whether or not a playlist arrived.
            if ("com.dev.app.aghani.chadia.Audio491045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio491045.this.audioService == null || Audio491045.this.audioService.getPlaylist() != null && !Audio491045.this.audioService.getPlaylist().isSamePlaylist(Audio491045.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio491045.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio491045.this.getShuffleMode();
                Playlist loadedPlaylist = Audio491045_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio491045.this.playlist = loadedPlaylist;
                    Audio491045.this.playlist.repeatMode = repeatMode;
                    Audio491045.this.playlist.shuffleMode = shuffleMode;
                    Audio491045.this.syncServicePlaylist(Audio491045.this.playlist);
                    Audio491045.this.refreshTrackList();
                    Audio491045.this.updateModeIndicators();
                    if (updateService) {
                        Audio491045.this.audioService.setPlaylist(Audio491045.this.playlist);
                        Audio491045.this.audioService.startPosition = 0;
                    }
                }
                Audio491045.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR only ERROR_EXPANDING changes anything, by
            // stopping the spinner.
            if (!"com.dev.app.aghani.chadia.Audio491045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dev.app.aghani.chadia.Audio491045.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING: 
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio491045.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's state changes, position, now-playing text and errors in the controls.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this playlist, so another
            // playlist's playback never touches these controls.
            if (!Audio491045.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dev.app.aghani.chadia.extra.STATE");
                intent.getIntExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing: {
                        if (Audio491045.this.audioService != null) {
                            Audio491045.this.setTrackTitleText(Audio491045.this.audioService.getNowPlayingText());
                        }
                        Audio491045.this.updatePlayPauseButtons(true);
                        Audio491045.this.resetBlinkAnimation();
                        if (Audio491045.this.seekBar != null) {
                            Audio491045.this.seekBar.setProgress(0);
                        }
                        Audio491045.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets time and buttons and clears the title to "" unless it already
                    // shows no_track.
                    case Stopped: {
                        Audio491045.this.resetSeekBar();
                        Audio491045.this.updatePlayPauseButtons(false);
                        Audio491045.this.resetBlinkAnimation();
                        if (Audio491045.this.statusText != null && !Audio491045.this.statusText.equals(Audio491045.this.getString(com.dev.app.aghani.chadia.R.string.no_track))) {
                            Audio491045.this.setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio491045.this.updateSeekBar();
                        Audio491045.this.updatePlayPauseButtons(true);
                        Audio491045.this.resetBlinkAnimation();
                        break;
                    }
                    // Paused keeps the position and blinks the current time until playback or a
                    // stop resets it.
                    case Paused: {
                        Audio491045.this.updatePlayPauseButtons(false);
                        Audio491045.this.startBlinkAnimation();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Each state change redraws the list so the row markings follow the player.
                RecyclerView.Adapter adapter = Audio491045.this.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio491045.this.seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.aghani.chadia.extra.SEEK_POSITION", 0);
                    Audio491045.this.seekBar.setProgress(position);
                    Audio491045.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            // Empty text shows no_track. While stopped, new text is replaced by "" unless the
            // title already shows no_track, matching the Stopped branch above.
            if ("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dev.app.aghani.chadia.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio491045.this.audioService != null && Audio491045.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio491045.this.statusText != null && !Audio491045.this.statusText.equals(Audio491045.this.getString(com.dev.app.aghani.chadia.R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio491045.this.getString(com.dev.app.aghani.chadia.R.string.no_track);
                }
                Audio491045.this.setTrackTitleText(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no action here; ERROR puts the message in the title line.
            if (!"com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED".equals(action) && "com.dev.app.aghani.chadia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dev.app.aghani.chadia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio491045.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * The activity whose playlist, services and list this task reads; it must be set before
         * execute.
         */
        Audio491045 activity;

        /**
         * Runs off the UI thread, reads the activity's fields and returns whether any cache entry
         * was changed. It stops early once cancelled, as onStop does.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Both are read once per run, so every item is judged against the same storage and
                // network state.
                boolean storageReady = NetworkUtils.isStorageAvailable();
                boolean online = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() takes the current item's
                    // place; isPlayingItem is only acted on together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(currentItem);
                            // Entries are checked against the disk: a global-cache entry loses its
                            // flag when its file is gone, and a downloaded entry gains the flag
                            // when its file exists or drops to NONE when not.
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.inGlobalCache) {
                                    if (!(storageReady && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlayingItem)) {
                                    // A PLAYING or STREAMING entry that is not the item now
                                    // playing from this playlist is marked STOPPED.
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // state and does not count as a change.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run; player states are left as they
                    // are.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.inGlobalCache) {
                                    if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // Boxed so onPostExecute can unbox it as the change flag.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the UI thread only when the task was not cancelled and at least one
         * entry changed.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean)object;
            if (!this.isCancelled() && result && this.activity.trackRecycler != null) {
                RecyclerView.Adapter adapter = this.activity.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
