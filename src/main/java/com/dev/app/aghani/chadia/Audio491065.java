/*
 * Plays a list of audio tracks shown in a RecyclerView by driving a bound AudioService from music
 * controls and a seek bar. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio491065_PlaylistManager, whose outcomes reach PlaylistManagerReceiver as local
 * broadcasts, while AudioServiceReceiver mirrors service state, position and title into the
 * controls. onStart binds and registers, onServiceConnected reconciles the activity's playlist
 * with the service's, and onStop saves, unbinds and unregisters. Shuffle and repeat modes live in
 * SharedPreferences and are copied into both playlists; a context menu adds track info, ringtone
 * setting, sharing and cache actions.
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

public class Audio491065 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    
    /**
     * Shared by every instance of this activity; its only use here is isParentReachable, which
     * asks it whether the parent screen can be reached with the "material" style.
     */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();
    
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether the title may be overwritten
     * or blanked, and it is saved in instance state and shown again by onCreate.
     */
    private String statusText;
    
    /**
     * Set by onToolbarSwatchReady when it receives a real colour (not -1) and painted as the music
     * controls' background.
     */
    private int toolbarColor;
    
    /**
     * -1 means not yet resolved; onCreate fills it from AppLabels.getThemeColor, and both share
     * handlers pass it to AppLabels.getAppLabel for their fallback text.
     */
    int themeColor = -1;
    
    /**
     * Hold the context-menu group (1 to 3) and the track index of a ringtone request while the
     * user is in a permission dialog or the system settings screen. -1 in either means nothing is
     * pending; onActivityResult resumes only when both are set, and every outcome path resets both
     * to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    
    private static boolean initialRun = true;
    
    /**
     * The activity's playlist. It can be replaced by the service's own Playlist object when both
     * hold the same tracks, after which the index, modes and player state changed on one side are
     * seen by the other.
     */
    private Playlist playlist;
    
    private AudioCacheApi playlistSnapshot;
    
    /**
     * Set and cleared by cacheConnection; the disconnect path there also drops playlistSnapshot.
     */
    private boolean cacheBound;
    
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onCreate loads the saved JSON playlist, whether onRestart reloads or re-expands, and whether
     * onStop saves; it is kept in instance state so a recreated activity still knows it while the
     * manager is busy.
     */
    private boolean playlistExpandable;
    
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Cancelled and dropped in onStop; its loops check isCancelled before each item, so a cancel
     * stops them early.
     */
    private CacheUpdateTask cacheTask;
    
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Refresh menu item, kept only when needRefreshAction was true as the menu was built; null
     * otherwise, in which case showRefreshAction can only record the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * startProgressWhenReady remembers a progress spinner asked for before the options menu
     * existed, and onCreateOptionsMenu replays it; needRefreshAction decides whether the refresh
     * item stays in the menu at all. Both are saved in instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    
    /**
     * Created once by showToast and reused, so quick toggles of shuffle or repeat replace the text
     * of a single toast.
     */
    private Toast toast = null;
    
    /**
     * Play and pause share a place in the controls; updatePlayPauseButtons keeps exactly one of
     * them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Defaults until applyThemeColors runs. normalColor paints active controls and text; tintColor
     * is the dimmer colour used for shuffle and repeat while they are off.
     */
    private int normalColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    
    /**
     * Views looked up lazily by their setters. onStop sets seekBar and trackTitleView back to
     * null, and updateServiceState looks the seek bar up again on every call.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Uri of the last live stream whose metadata lookup failed. That stream is not fetched again
     * until another one fails.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; its OK button and its
     * cancel listener clear it. Together with the trackInfo fields below it lets onCreate and
     * onPrepareDialog rebuild the dialog's content after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog, read from its scroll view in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose details are being looked up while the progress dialog (id 3) is up; it is
     * parcelled into saved state, and onCreate treats a restored value like an open dialog.
     */
    AudioItem pendingItem;
    /**
     * Visibility for the next blink tick; each run of blinkTimer's runnable applies it and then
     * flips it.
     */
    private boolean blinkVisible = false;
    private View trackInfoView;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Taken from the LocalBinder in onServiceConnected; it is null before the first connection and
     * after onDestroy, so every use checks for null. onServiceDisconnected leaves it set.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound is true once connected; bindRequested stops onStart or playTrack from binding a
     * second time while a connection is still on its way. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * Switches for the context menu entries; each one both hides its entry in onCreateContextMenu
     * and blocks its action in onContextItemSelected. shareActionVisible decides whether the share
     * item is pinned to the toolbar or removed from the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    
    /**
     * Title and type reported to analytics for this screen, taken from the activity title resource
     * and a fixed type string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio491065_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds "audio_event" by lowering the type string and adding a suffix; it changes no state.
     */
    private static String sendPlaybackEvent() {
       return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names of the activities that may act as parents, taken from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Starts playback of one track through the service. The playlist cursor is moved first, so it
     * changes even when the method then returns early because the adapter has no item at that
     * position or no service is bound yet. Otherwise the service receives this playlist, a start
     * offset of 0 and no play-when-ready, and is started with its play action and the track index;
     * a bind follows if needed, else updateServiceState refreshes the controls at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter == null) ? null : (AudioItem)adapter.getItem(position);
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setPlayWhenReady(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", position);
        startService(intent);
        // Dropping the cached title view makes setTrackTitleText look it up again and makes
        // updateServiceState overwrite the title with the service's now-playing text.
        trackTitleView = null;
        // Binding with the same play intent means onServiceConnected will run updateServiceState
        // and reconcile the playlists once the service is up.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateServiceState();
        }
    }
    
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none. Whichever of
     * onServiceConnected or refreshList first sees both a playlist and a service consumes it and
     * resets it. autoPlayPending asks for the first track instead; onCreate clears it.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    
    // RecyclerView item click handler
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        sendPlaybackEvent();
        getActivityTitleForAnalytics();
    }
    
    // RecyclerView item context menu handler
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's group id names the action and its item id carries the track index, which is
        // how onContextItemSelected gets both. Nothing is added without a playlist or for an
        // invalid index, and the track info entry needs a real item. The ringtone entry also needs
        // isOnWifi, which here depends only on the phone type.
        if (playlist == null) return;
        if (!playlist.isValidIndex(trackIndex)) return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && isOnWifi()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was found.
     */
    private int displayRotation = -1;
    
    /**
     * Request codes 1, 2 and 3 are the ringtone, notification and alarm group ids passed by
     * requestRingtonePermission. A grant sets the stored track as that sound; a denial or an empty
     * result array does nothing. Other codes go to the superclass, and the pending code and track
     * are reset in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRequestTrack,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }
    
    /**
     * Dispatches the music control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service and starts at its current
                // index, or at 0 without a playlist; player type 0 is the same value onStart
                // sends.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    int position = (playlist != null) ?
                        playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", position);
                    intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    sendPlaybackEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist the step goes to the service.
                // Otherwise only the local cursor moves and the list is repainted to show the new
                // current row; without any playlist a toast says so.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                       adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                       adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference rather than the playlist, so it flips
                // whatever the indicator shows: SEQUENTIAL becomes SHUFFLE and any other value
                // becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step toasting the
                // new mode.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Created on the main thread along with the activity, so runnables posted from task callbacks
     * run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    
    /**
     * Connection for AudioService, bound from onStart and from playTrack.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder service) {
            // The binder holds a reference to the service; its get() can yield null, which the
            // checks below allow for.
            audioService = (AudioService)((LocalBinder)service).serviceRef.get();
            serviceBound = true;
            updateServiceState();
            if (audioService != null) {
                // A service already paused on this playlist restarts the blinking of the current
                // time.
                if (isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist ourPlaylist = audioService.getPlaylist();
                // An empty service gets this playlist without starting playback. When both hold
                // the same tracks the activity adopts the service's instance and points the
                // adapter at it, so the current index and state are shared. A service holding
                // another playlist is left alone.
                if (ourPlaylist == null || ourPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                }
                else if (playlist.isSamePlaylist(ourPlaylist)) {
                    // same tracks, share the service's playlist
                    playlist = ourPlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(ourPlaylist);
                    }
                }
                // Launch extras are acted on only here or in refreshList, since both a playlist
                // and a service are needed. An explicit index wins over the first-track request,
                // and each is cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators follow the saved preferences even when no playlist is available.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * Connection for AudioCacheService; the shared cache file is selected before the per-activity
     * cache file is merged into it and deleted, so the merge has a target.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder service) {
            audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio491065_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The snapshot came from the cache service, so it is dropped with it.
            cacheBound = false;
            playlistSnapshot = null;
        }
    };
    
    // blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and flips it, so the time view alternates between
            // visible and invisible. Nothing happens until currentTimeView has been looked up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.aghani.chadia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored while the
     * service is not playing this playlist, so another playlist's progress never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the exact name of a PlayerState constant; valueOf throws
                // on any other name or on null.
                String stateStr = intent.getStringExtra("com.dev.app.aghani.chadia.extra.STATE");
                intent.getIntExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // A track being prepared resets the seek bar to 0 and the time to "0:00" and
                    // shows the pause button and the service's title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTrackInfoPlaceholder();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updateServiceState reads the duration and position again and schedules
                        // progressUpdater, which stops rescheduling once playback ends.
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        showTrackInfoPlaceholder();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTrackInfoPlaceholder();
                        // The title is blanked only when it is not already the no_track text, so
                        // that text survives a stop.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track play state, so the whole list is repainted after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED"
                .equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // updateServiceState takes from getDuration, and TimeFormat renders it as the
                    // current time.
                    int position = intent.getIntExtra("com.dev.app.aghani.chadia.extra.SEEK_POSITION",
                        0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) {
                String text = intent.getStringExtra("com.dev.app.aghani.chadia.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows no_track. While the service is stopped and the
                // title is something other than no_track, the new text becomes an empty string,
                // matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlayerState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
            }
            else if ("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            }
            else if ("com.dev.app.aghani.chadia.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a broadcast without one leaves
                // the title as it was.
                String message = intent.getStringExtra("com.dev.app.aghani.chadia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both take the manager's current
     * playlist, reapply the saved shuffle and repeat modes over whatever was stored, and sync it
     * with the service; only LOADED saves it again, and only EXPANDED and ERROR_EXPANDING hide the
     * refresh spinner. NOT_LOADED starts an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.aghani.chadia.Audio491065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares the service's
                // playlist with the old one: the service is updated when it has none or already
                // held the same tracks.
                boolean needSyncService = false;
                if (audioService != null) {
                    Playlist ourPlaylist = audioService.getPlaylist(); 
                    if (ourPlaylist == null || ourPlaylist.isSamePlaylist(playlist)) {
                        needSyncService = true;
                    }
                }
                Playlist.RepeatMode saveRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio491065_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylist();
                    // needSyncService is set only while audioService is non-null, so this
                    // dereference never meets a null service.
                    if (needSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateServiceState();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                return;
            }
            else if ("com.dev.app.aghani.chadia.Audio491065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing usable on file, the playlist is rebuilt from resources; the
                // EXPANDED and ERROR branches below handle what the manager reports afterwards.
                expandPlaylist();
                return;
            }
            else if ("com.dev.app.aghani.chadia.Audio491065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needSyncService = false;
                if (audioService != null) {
                    Playlist ourPlaylist = audioService.getPlaylist(); 
                    if (ourPlaylist == null || ourPlaylist.isSamePlaylist(playlist)) {
                        needSyncService = true;
                    }
                }
                Playlist.RepeatMode saveRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio491065_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (needSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            else if ("com.dev.app.aghani.chadia.Audio491065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            else if ("com.dev.app.aghani.chadia.Audio491065.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant exactly, or valueOf throws.
                String stringValue = intent.getStringExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS");
                if (stringValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    // hands a newly loaded playlist to the service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new playlist to the playlist field first, so the content test
        // below compares the service's list with the new one. When they differ but isSamePlaylist
        // still holds, the new list's cursor is set to the service's current item: the service's
        // own index is reused if it still points at the playing item, else the item is searched
        // for by equality and then by uri. A service holding a different playlist is left
        // untouched by the early return.
        if (audioService != null && newPlaylist != null) {
            Playlist ourPlaylist = audioService.getPlaylist();
            if (ourPlaylist != null) {
                Playlist.validateState();
                if (!ourPlaylist.contentEquals(playlist)) {
                    if (!ourPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int loadedIndex = ourPlaylist.getCurrentIndex();
                    // Example: service index -1 and its current item found in the new list only by
                    // uri at position 5, so the new cursor becomes 5; if the item is missing the
                    // index stays -1 and isValidIndex leaves the cursor alone.
                    if (loadedIndex == -1 ||
                        !AudioItem.areSame(ourPlaylist.getItem(loadedIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            loadedIndex = newPlaylist.indexOf(item);
                            if (loadedIndex == -1) {
                                loadedIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            loadedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(loadedIndex)) {
                        newPlaylist.setCurrentIndex(loadedIndex);
                    }
                }
                // The new list takes over the service's player state, which saveListPosition later
                // writes out.
                newPlaylist.playerState = audioService.getState();
            }
            // share with service from now on
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * A preference file opened by name; the list position and current track go to the activity's
     * own preferences from getPreferences instead.
     */
    private static final String PREFS_NAME = "com.dev.app.aghani.chadia.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * Reads the saved repeat mode, defaulting to OFF when none is stored. A stored value that is
     * not a RepeatMode name makes valueOf throw. The playlist, service and OFF fallbacks are
     * reached only when getPrefs yields null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    /**
     * Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, then updates
     * the indicator, stores the mode and optionally toasts. The service's list is reshuffled only
     * when its order differs from the activity's, so a list shared by both is shuffled once, not
     * twice; with no activity playlist it is always reshuffled. commit writes synchronously, so a
     * later read sees the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                ((playlist != null) ? !p.hasSameOrder(playlist) : true)) {
                p.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PLAYLIST_MODE_KEY, mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * The service receives the mode through its setter and the playlist directly; the stored
     * preference is what the indicators and the options menu read back later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(REPEAT_MODE_KEY,  mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by the button constant; the
     * cancel listener covers back presses and outside touches, which reach neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, 
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener);
        builder.create().show();
    }
    
    /**
     * Replaces the refresh item with a progress layout. Before onCreateOptionsMenu has found the
     * item, the request is only recorded for it to replay.
     */
    private void showRefreshAction() {
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Restores the plain refresh item and drops any recorded request, so a later menu build shows
     * no spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Keys shared by onSaveInstanceState and onCreate; a key renamed in one place and not the
     * other silently restores a default.
     */
    private static final String KEY_SHOWING_TRACKINFO_STRING = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML_STRING = "LastBad7Html";
    private static final String KEY_GETTING_TRACKINFO_STRING = "GettingTrackInfo";
    private static final String KEY_TRACKINFO_TITLE_STRING = "TrackInfoTitle";
    private static final String KEY_TRACKINFO_ALBUM_STRING = "TrackInfoAlbum";
    private static final String KEY_TRACKINFO_ARTIST_STRING = "TrackInfoArtist";
    private static final String KEY_TRACKINFO_YEAR_STRING = "TrackInfoYear";
    private static final String KEY_TRACKINFO_SHOUTCAST_STRING = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFO_DESCRIPTION_STRING = "TrackInfoDescription";
    private static final String KEY_TRACKINFO_SCROLLY_INT = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT_STRING = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_READY_BOOLEAN =
        "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION_BOOLEAN =
        "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE_BOOLEAN =
        "PlaylistIsExpandable";
    
    /**
     * Sets up the screen in order: the music controls stub is inflated before the buttons are
     * looked up, because they live in the inflated layout. Saved state is restored, then the
     * playlist is built from resources, loaded from file, or left to a playlist manager that is
     * already busy, whose result arrives by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio491065_activity_title);
        
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id instead of taking one from
            // the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        
        // The layout must contain this RecyclerView; it is used without a null check here and in
        // later callbacks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeColor == -1) {
            themeColor = AppLabels.getThemeColor(this);
        }
        
        // viewTree is true when a track info dialog or a pending lookup is being restored; it
        // forces a load with a maximum age of 0 so the playlist is read fresh.
        boolean viewTree = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACKINFO_STRING);
            viewTree = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML_STRING);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACKINFO_STRING);
            if (pendingItem != null) {
                viewTree = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE_STRING);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM_STRING);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST_STRING);
            trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR_STRING);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST_STRING); 
            trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION_STRING);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLLY_INT, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT_STRING);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                KEY_START_PROGRESS_WHEN_READY_BOOLEAN);
            needRefreshAction = savedInstanceState.getBoolean(
                KEY_NEED_REFRESH_ACTION_BOOLEAN);
            playlistExpandable = savedInstanceState.getBoolean(
                KEY_PLAYLIST_IS_EXPANDABLE_BOOLEAN);
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its JSON file and
        // arrives later by broadcast, while a fixed one is built at once from four parallel
        // resource arrays and shown. When the manager is busy its result will arrive by broadcast;
        // on a fresh start only the expandable flag is computed, and a running expansion shows the
        // spinner.
        if (!Audio491065_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio491065_track_types,
                R.array.Audio491065_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload immediately when restoring track info, otherwise allow a day-old cache
                loadPlaylist((showingTrackInfo || viewTree) ? 0L : 24 * 60 * 60 * 1000L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string that expandPlaylist uses, so both routes give the playlist
                // the same id.
                expander.id = "Audio491065/playlist_925232_532887_491065";
                Playlist.PlaylistExpander loaded = expander.loadFromResources(this,
                    R.array.Audio491065_track_files,
                    R.array.Audio491065_track_titles,
                    R.array.Audio491065_track_descriptions,
                    R.array.Audio491065_track_types
                    );
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                // The owner class name is stored in the playlist, recording which activity built
                // it.
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio491065_track_types,
                    R.array.Audio491065_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio491065_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // applyThemeColors also updates the music controls
        applyThemeColors(-1);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container again once the delayed load fires.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Points the RecyclerView at the current playlist, creating the adapter the first time with
     * this activity as both click and long-click listener, and scrolls back to the row saved by
     * saveListPosition. A pending autoplay starts only when the service is stopped, or paused on a
     * different playlist, so it never interrupts a track that is playing; the request is cleared
     * either way. Example: service playing another list and autoPlayTrack 4, so nothing plays and
     * autoPlayTrack becomes -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                this, playlist, R.layout.audio_list_row_audio491065));
        }
        else {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // only one of these will happen
            if (autoPlayTrack >= 0) {
                Playlist ourPlaylist = audioService.getPlaylist(); 
                boolean same = playlist.isSamePlaylist(ourPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                Playlist ourPlaylist = audioService.getPlaylist(); 
                boolean same = playlist.isSamePlaylist(ourPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    
    /**
     * Saves the first fully visible row, or 0 when none is (RecyclerView.NO_POSITION is -1), plus
     * the player state name and the current index. playlist.playerState must be non-null, since
     * name() is called on it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", position);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }
    
    /**
     * Only expandable playlists are refreshed: an EXPANDED status triggers another expansion, and
     * SAVED reloads the file if it is under a day old (24 × 60 × 60 × 1000 = 86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio491065_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }
    
    /**
     * Binds AudioService unless it is bound or a bind is in flight, and registers the three local
     * receivers. Each receiver field is null after onStop, so they are registered again on every
     * start. The final updateServiceState refreshes the controls from whatever service reference
     * is held, or shows the no-track state without one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dev.app.aghani.chadia.audio.action.START",
                null, this,
                AudioService.class);
            intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
            bindService(intent,
                playlistConnection,
                Context.BIND_AUTO_CREATE);
        }
        
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.dev.app.aghani.chadia.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                "com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                "com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                "com.dev.app.aghani.chadia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                "com.dev.app.aghani.chadia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.dev.app.aghani.chadia.Audio491065.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.dev.app.aghani.chadia.Audio491065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.dev.app.aghani.chadia.Audio491065.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.dev.app.aghani.chadia.Audio491065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.dev.app.aghani.chadia.Audio491065.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        
        updateServiceState();
    }
    
    /**
     * The playlist is passed through Audio491065_PlaylistManager.setCurrentPlaylist before the
     * service is started; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.dev.app.aghani.chadia.Audio491065.PlaylistManager.action.SAVE",
            null, this,
            Audio491065_PlaylistManager.class
            );
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME",
            "Audio491065_playlist.json");
        Audio491065_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * maxAge is in milliseconds and is passed as the oldest acceptable file age; 0 is used when a
     * fresh read is wanted. PlaylistManagerReceiver is where this activity reacts to load
     * outcomes.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.dev.app.aghani.chadia.Audio491065.PlaylistManager.action.LOAD",
            null, this,
            Audio491065_PlaylistManager.class
            );
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME",
            "Audio491065_playlist.json");
        intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(intent);
    }
    
    /**
     * Refreshes the seek bar, times, title and buttons from the service. When the service plays
     * this playlist and is prepared, the bar's maximum is the duration and -1 for position or
     * duration shows as 0 and "0:00"; progressUpdater is scheduled one second ahead while playing.
     * Otherwise the controls are reset to the no-track state. A new seek listener is installed on
     * each call, replacing the old one.
     */
    private void updateServiceState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
           if (audioService != null && isPlayingThisPlaylist()) {
               seekBar.setEnabled(true);
               if (audioService.isPrepared()) {
                   seekBar.setMax(audioService.getDuration());
                   // The title is overwritten only when the view was dropped, no status was
                   // recorded, or it still reads no_track, so an error message from the service
                   // stays visible.
                   if (trackTitleView == null || statusText == null ||
                       statusText.equals(getString(R.string.no_track))) {
                       setTrackTitleText(audioService.getNowPlayingText());
                   }
                   int timePos = audioService.getCurrentPosition();
                   String timeStr;
                   if (timePos != -1) {
                       seekBar.setProgress(timePos);
                       timeStr = TimeFormat.format(timePos);
                   }
                   else {
                       seekBar.setProgress(0);
                       timeStr = "0:00";
                   }
                   setCurrentTimeText(timeStr);
                   int totalTime = audioService.getDuration();
                   if (totalTime != -1) {
                       timeStr = TimeFormat.format(totalTime);
                   }
                   else {
                       timeStr = "0:00";
                   }
                   setTotalTimeText(timeStr);
                   if (audioService.isPlaying()) {
                       seekBar.postDelayed(progressUpdater, 1000);
                   }
               }
               else {
                   seekBar.setProgress(0);
               }
               
               seekBar.setOnSeekBarChangeListener(
                   new SeekBar.OnSeekBarChangeListener() {
               
                       @Override
                       public final void onProgressChanged(SeekBar seekBar, int progress,
                           boolean fromUser) {
                           // Only drags by the user count. The service seeks only while it plays
                           // this playlist, but the time text follows the thumb in every case.
                           if (fromUser && audioService != null) {
                               if (isPlayingThisPlaylist()) {
                                   audioService.seekTo(progress);
                               }
                               setCurrentTimeText(TimeFormat.format(progress));
                           }
                       }
               
                       @Override
                       public final void onStartTrackingTouch(SeekBar seekBar) {
                       }
               
                       @Override
                       public final void onStopTrackingTouch(SeekBar seekBar) {
                       }
                   }
                   );
               updatePlayPauseButtons(audioService.isPlaying());
           }
           else {
               seekBar.setEnabled(false);
               seekBar.setProgress(0);
               updatePlayPauseButtons(false);
               setCurrentTimeText("0:00");
               setTotalTimeText("0:00");
               setTrackTitleText(getString(R.string.no_track));
               showTrackInfoPlaceholder();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
           }
       }
    }
    
    /**
     * False without a service or a playlist. Otherwise it uses isSamePlaylist(), the same test
     * onServiceConnected uses to decide that both hold the same tracks.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Runs once a second while the service is playing and stops rescheduling itself once it is
     * not; updateServiceState starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int timePos = audioService.getCurrentPosition();
                    String timeStr;
                    if (timePos != -1) {
                        seekBar.setProgress(timePos);
                        timeStr = TimeFormat.format(timePos);
                    }
                    else {
                        seekBar.setProgress(timePos);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
       }
    };
    
    /**
     * Chooses the control colours and paints every music control. -1 means derive the colour from
     * the toolbar theme's text colour; if that theme attribute is missing, normalColor keeps its
     * previous value. tintColor is the toolbar style's secondary colour, falling back to
     * normalColor. Shuffle and repeat are painted with tintColor here, and the indicator update
     * methods then brighten whichever mode is on.
     */
    private void applyThemeColors(int softBackgroundColor) {
        if (softBackgroundColor == -1) {
            int toolbarAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarAttr != 0) {
                softBackgroundColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarAttr));
                normalColor = softBackgroundColor;
            }
        }
        else {
            normalColor = softBackgroundColor;
        }
        // dimmed colour for the shuffle and repeat indicators
        tintColor = normalColor;
        int toolbarAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarAttr != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, toolbarAttr), normalColor);
        }
        
        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        
        final TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        
        final TextView tc = (TextView)findViewById(R.id.time_current);
        if (tc != null) {
            tc.setTextColor(normalColor);
        }
        
        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView ishuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (ishuffle != null) {
            ishuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView irepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (irepeat != null) {
            irepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        final TextView tt = (TextView)findViewById(R.id.time_total);
        if (tt != null) {
            tt.setTextColor(normalColor);
        }
    }
    
    /**
     * True only for a non-null uri that differs from lastBadHtml. Example: lastBadHtml "a" and uri
     * "b" give true, "a" gives false, and null gives false. It does not change lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        boolean different = (html != null &&
            !html.equals(lastBadHtml));
        return different;
    }
    
    /**
     * False without a bound cache service or for a null or empty file name; otherwise checks that
     * the cache service's path for the name exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getCachePath(fileName)).exists();
    }
    
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                    Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Records the text in statusText before touching the view, so the status survives even when
     * the title view cannot be found.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    // stops the pause blinking and leaves the current time visible
    private void showTrackInfoPlaceholder() {
        // Has no effect until setCurrentTimeText has found the time view, since currentTimeView
        // starts as null.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The pause button shows only when isPlaying is true and the service is playing this playlist;
     * otherwise play shows. Example: with the service playing another playlist the argument may be
     * true, yet the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean ourTrackPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ourTrackPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ourTrackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Sequential mode, and any value without its own case, restores the shuffle icon in the dim
     * tint; SHUFFLE keeps the current icon and paints it with the full colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(tintColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorButton.setColorFilter(normalColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * OFF shows the repeat icon dimmed, ALL_TRACKS the same icon at full colour and ONE_TRACK the
     * repeat-one icon at full colour; values without their own case fall into OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (mode) {
                default:
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(tintColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary)
                        );
                    indicatorView.setColorFilter(normalColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(normalColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int backgroundColour, int softBackgroundColor) {
        // -1 means the swatch had no background colour, so the controls keep their background; the
        // soft colour goes to applyThemeColors, where -1 means derive it from the theme.
        if (backgroundColour != -1) {
            toolbarColor = backgroundColour;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(softBackgroundColor);
    }
    
    private boolean canWriteSettings() {
        // Writing system settings needs explicit user approval from API 23 (M) on; earlier
        // releases allow it, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * True when there is no telephony service or the phone type is anything other than
     * PHONE_TYPE_NONE; a device without a phone radio gives false. The context menu's ringtone
     * entry and the ringtone case of setRingtoneFromTrack depend on it.
     */
    private boolean isOnWifi() {
        TelephonyManager telephonyManager = ((TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sends one track to SetRingtoneService as a ringtone, notification or alarm sound. Checks run
     * in order: external storage mounted, a playlist present, a valid index with an item, the item
     * not a live stream, and for TYPE_RINGTONE a true isOnWifi; each failure shows its own toast
     * and stops. The service receives the item, the playlist's asset folder and the ringtone type.
     */
    private void setRingtoneFromTrack(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isOnWifi()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                        "com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra(
                        "com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_FOLDER",
                        playlist.assetFolder);
                    intent.putExtra(
                        "com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeNameStr = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameStr = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeNameStr;
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist built
     * with only the id, saved modes and owner class is set as the manager's current playlist
     * first; the intent carries the four resource ids, the file name and a request to save after
     * expanding. The spinner shows until the receiver handles PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.dev.app.aghani.chadia.Audio491065.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio491065_PlaylistManager.class
            );
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio491065/playlist_925232_532887_491065";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        
        Audio491065_PlaylistManager.setCurrentPlaylist(expander.build());
        
        expandIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio491065_track_files);
        expandIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio491065_track_titles);
        expandIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio491065_track_descriptions);
        expandIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio491065_track_types);
        expandIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME",
            "Audio491065_playlist.json");
        expandIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(expandIntent);
        showRefreshAction();
    }
    
    /**
     * Usable as a switch case because R.id values in the app's own module are compile-time
     * constants.
     */
    private static final int REFRESH_ACTION = R.id.refresh;
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Saved on every pause so refreshList can scroll back after the activity returns or the
        // playlist is rebuilt.
        saveListPosition();
        retained = false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, so two
     * writes of the same file are not started together. Then the cache task is cancelled, the
     * service unbound, all three receivers unregistered, cached views dropped so they are looked
     * up again, and the spinner hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio491065_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void onDestroy() {
        // Cancels any metadata lookup and drops the service reference, so later callbacks see a
        // null service and skip their service work; the blink timer is stopped so it no longer
        // touches the time view.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }
    
    /**
     * The layout must provide the stub, recycler, control, seek bar, time and ad container ids
     * that onCreate and the update methods look up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode,
        int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. On return, if writing is now allowed the pending request moves on to the storage
        // permission step; if not, it is dropped. The superclass always sees the result as well.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    requestRingtonePermission(permissionRequestCode,
                        permissionRequestTrack);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is saved only when set; onCreate then finds it non-null and treats the
        // lookup as pending.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACKINFO_STRING, pendingItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD7_HTML_STRING, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACKINFO_STRING, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACKINFO_SCROLLY_INT, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACKINFO_TITLE_STRING, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACKINFO_ALBUM_STRING, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACKINFO_ARTIST_STRING, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACKINFO_YEAR_STRING, trackInfoYear);
        savedInstanceState.putString(KEY_TRACKINFO_SHOUTCAST_STRING, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACKINFO_DESCRIPTION_STRING, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY_BOOLEAN,
            startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION_BOOLEAN,
            needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE_BOOLEAN,
            playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT_STRING, statusText);
    }
    
    // brings the cache states of the playlist items in line with the player and the cache files
    final class CacheUpdateTask extends AsyncTask {
        
        /**
         * Must be assigned before execute; doInBackground reads the playlist and both services
         * through it on a background thread.
         */
        Audio491065 activity;

        /**
         * Brings each cache entry in line with the files on disk and the player. An entry in the
         * global cache loses its flag when storage is unavailable or its file is gone; a
         * DOWNLOADED entry gains the flag when its file exists and drops to NONE when it does not.
         * With a bound player, QUEUED entries are queued again when downloads are allowed, stale
         * PLAYING or STREAMING entries become STOPPED, and the current track gets STREAMING,
         * PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object... arg0) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean canCache = NetworkUtils.isStorageAvailable();
                boolean canQueue = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With the service on another playlist, AudioItem.empty() takes the place of
                    // the current item, so no item counts as current.
                    AudioItem currentItem = isOurPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                if (cacheItem.inGlobalCache) {
                                    if (!(canCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(filePath, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filePath, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(filePath,
                                            CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (canQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isOurPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(filePath,
                                        CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            if (isOurPlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state and is not counted as an update.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(filePath, playState);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            if (activity.audioCacheService.hasItem(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                if (cacheItem.inGlobalCache) {
                                    if (canCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(filePath, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filePath, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(filePath,
                                            CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(updated);
        }
        
        @Override
        protected final void onCancelled() {
        }

        /**
         * Repaints the list only when the task finished uncancelled and changed at least one
         * entry.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean flag = (Boolean)obj;
            if (!isCancelled()) {
                if (flag.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Shows the track info dialog for an item with optional stream metadata; callbacks may call it
     * from any thread. Pending state is cleared at once and the UI work is posted to the
     * main-thread handler, which removes the progress dialog, fills the trackInfo fields and shows
     * dialog 2. Artist, album and year are set empty, so onPrepareDialog hides those sections
     * here.
     */
    void showTrackInfo(
        final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast;
                    // Null or the empty metadata shows only the item's title with an empty station
                    // section. Otherwise a song title is added below the item title after a blank
                    // line, e.g. "Station" and "Song" give "Station", an empty line, then "Song",
                    // and the station section lists status, listeners, peak, maximum and bitrate,
                    // one per line.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep +
                                metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status value selects the online status text.
                        int statusId = metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline;
                        shoutcast = getString(statusId) + lineSep +
                            getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            }
            );
        }
    }
    
    /**
     * Fills a dialog each time it is shown. For the track info dialog (2), the title falls back to
     * track_has_no_title and each of the artist, album, year, station and description sections,
     * with heading, divider and text, is shown only when its value is non-empty. For the progress
     * dialog (3), preparing it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled when the dialog is not meant to be showing or its view has not
                // yet been inflated by onCreateDialog.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it happens after the description has been
                            // laid out; the scroll position is restored only when a description
                            // exists.
                            scrollView.post(new Runnable() {
                                @Override public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            }
                            );
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get a metadata request only when their uri is not lastBadHtml;
                    // the uri that last failed is shown straight away with empty metadata. Other
                    // tracks read their tags from an asset or a file.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamMetadataTask.Callback listener = new Audio491065_StreamInfoCallback(this, item);
                            StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                            @Override
                            public final void onTrackInfoReady(final AudioItem info) {
                                // No tags (null) read as four null tags.
                                final String title = (info != null) ? info.title : null;
                                final String artist = (info != null) ? info.artist : null;
                                final String album = (info != null) ? info.album : null;
                                final String year = (info != null) ? info.year : null;
                                // Dropping the task reference first means a cancel of the progress
                                // dialog after this point finds pendingTask null and does nothing.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            // An empty or missing tag title falls back to the
                                            // playlist's title for the item; the tags replace
                                            // artist, album and year, and the station section is
                                            // emptied.
                                            trackInfoTitle = (title != null && title.length() > 0) ?
                                                title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    }
                                    );
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                            pendingTask = assetMetadataTask;
                            try {
                                String filename = item.uri;
                                String containerPath = (playlist != null) ? playlist.assetFolder : null;
                                // Example: asset folder "audio" and uri "a.mp3" open
                                // "audio/a.mp3"; a null or empty folder opens "a.mp3" from the
                                // asset root.
                                String path = (containerPath != null &&
                                    !"".equals(containerPath)) ?
                                    containerPath + "/" + filename : filename;
                                assetMetadataTask.execute(
                                    new AssetFileDescriptor[] {
                                        getAssets().openFd(path) } );
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened still shows the dialog, with only
                                // the playlist's title and description.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, null);
                                        }
                                    }
                                    );
                                }
                            }
                        }
                        else {
                            // Non-asset tracks pass their uri to FileMetadataTask; completion
                            // comes back through the same callback.
                            FileMetadataTask streamInfoLoader = new FileMetadataTask(listener);
                            pendingTask = streamInfoLoader;
                            streamInfoLoader.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // With no item there is nothing to look up; the progress dialog is removed on
                    // the next main-thread pass, and a toast says the track info could not be got.
                    if (handler != null) {
                        handler.post(new Audio491065_ShowInfoFailure(this));
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Creates the two managed dialogs by id. The track info dialog inflates trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads for the scroll offset; OK and cancel
     * both clear showingTrackInfo. The progress dialog is indeterminate, and cancelling it stops
     * the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }
                )
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }
                );
                dialog = builder.create();
                break;
            }    
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // After cancelling, removeDialog(3) discards the dialog so the next
                        // showDialog(3) creates a fresh one and onPrepareDialog starts a new
                        // lookup. A cancel after the task has finished finds pendingTask null and
                        // does nothing.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                }
                );
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    /**
     * These group ids double as the ringtone permission request codes (1 to 3). They must also
     * match the literal numbers in onCreateContextMenu.
     */
    private static final int GET_TRACK_INFO_GROUP = 6;
    private static final int SET_RINGTONE_GROUP = 1;
    private static final int SET_NOTIFCATION_SOUND_GROUP = 2;
    private static final int SET_ALARM_SOUND_GROUP = 3;
    private static final int SHARE_TRACK_GROUP = 4;
    /**
     * Groups 11 to 19 select the cache and playback actions handled in onContextItemSelected.
     */
    private static final int PLAY_TRACK_GROUP = 14;
    private static final int PLAY_TRACK_FROM_CACHE_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int REMOVE_TRACK_JOINING_CACHE_GROUP = 18;
    private static final int REMOVE_FLAG_GROUP = 19;
    private static final int CACHE_TRACK_GROUP = 11;
    private static final int QUEUE_DOWNLOAD_GROUP = 12;
    private static final int REMOVE_FROM_CACHE_GROUP = 13;

    /**
     * Stores the pending request and asks the user, in a dialog, to allow writing system settings.
     * OK opens the system screen for this package with request code 50, which onActivityResult
     * picks up; any other button, cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The "package:" scheme followed by the package name opens the
                            // settings screen on this app's own entry.
                            intent.setData(Uri.parse("package:com.dev.app.aghani.chadia"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
            }
        );
    }

    /**
     * Stores the pending request and makes sure external storage can be written. Without the
     * permission it either explains first and asks only after OK, or asks directly;
     * onRequestPermissionsResult then finishes the job. With the permission already granted, codes
     * 1, 2 and 3 set the ringtone, notification or alarm sound at once, other codes do nothing,
     * and the pending request is reset.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why the permission is needed before asking again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio491065.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    permissionRequestCode = -1;
                                    permissionRequestTrack = -1;
                                    break;
                                }
                                default: {
                                    permissionRequestCode = -1;
                                    permissionRequestTrack = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                        }
                    }
                );
            }
            else {
                // permissionRequestCode and permissionRequestTrack are reset when the user responds
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }
    
    /**
     * Builds the options menu. The share item is pinned to the toolbar with its icon or removed;
     * the refresh item is kept, and remembered for the spinner, only when needRefreshAction is
     * set, and a spinner requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes, so the menu agrees
     * with the indicators each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                int itemId = (getSavedShuffleMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                MenuItem menuItem;
                int itemId;
                switch (getSavedRepeatMode()) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handles the options items. Repeat items need a playlist; the shuffle items apply their mode
     * but leave handled false, so they also reach the superclass. Anything not handled here
     * returns the superclass's answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int command = item.getItemId();
        switch (command) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case REFRESH_ACTION:
                // The list position is saved before the rebuild so refreshList scrolls back to it.
                saveListPosition();
                expandPlaylist();
                sendPlaybackEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // With a prepared service the text is listening_to around its now-playing title
            // (unless empty or no_track), and a remote item's uri is appended; an empty title with
            // a remote uri gives just the uri. Without a prepared service, the playlist's current
            // item is formatted instead. Empty text falls back to the app label.
            case R.id.share: {
                String subject = "";
                int index = -1;
                Intent shareIntent;
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += audioItem.uri;
                    }
                }
                else {
                    index = (playlist != null) ? playlist.getCurrentIndex() : -1;
                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        subject = formatNowPlaying(audioItem);
                    }
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to,
                        AppLabels.getAppLabel(this, themeColor)); 
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }
    
    private static final String PARENTHESIS_STRING = " (";
    private static final String COMMA_STRING = ", ";
    
    /**
     * Formats an item for sharing inside the listening_to string. Non-empty artist, album and year
     * go in parentheses after the title, comma-separated, e.g. title "T", artist "A" and year
     * "1999" give "T (A, 1999)". Remote items add a space and the uri. An item without a title
     * uses its uri, and a null item gives empty text.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += PARENTHESIS_STRING;
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += COMMA_STRING;
                            title += album;
                        }
                        if (hasYear) {
                            title += COMMA_STRING;
                            title += year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += COMMA_STRING;
                            title += year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
    
    /**
     * Runs a context menu action chosen by group id. Ringtone, notification and alarm first need
     * write-settings approval, then storage permission. Share builds a text share for the chosen
     * track. Cache actions prefer the bound cache service and otherwise send intents to
     * AudioCacheService. Pause and stop apply only to the service's current track in this
     * playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the track index set in onCreateContextMenu; -1 goes to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            if (item.getGroupId() == GET_TRACK_INFO_GROUP) {
                if (playlist != null) {
                    // The item is parked in pendingItem and the progress dialog is shown, which
                    // starts the lookup in onPrepareDialog.
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (item.getGroupId()) {
                case SET_RINGTONE_GROUP:
                    if (ringtoneMenuEnabled) {
                        // Without permission to write settings the user is first sent to the
                        // system screen; onActivityResult continues with requestRingtonePermission
                        // once that is granted.
                        if (canWriteSettings()) {
                            requestRingtonePermission(SET_RINGTONE_GROUP, position);
                        }
                        else {
                            requestWriteSettingsPermission(SET_RINGTONE_GROUP, position);
                        }
                    }
                    break;
                case SET_NOTIFCATION_SOUND_GROUP:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(SET_NOTIFCATION_SOUND_GROUP, position);
                        }
                        else {
                            requestWriteSettingsPermission(SET_NOTIFCATION_SOUND_GROUP, position);
                        }
                    }
                    break;
                case SET_ALARM_SOUND_GROUP:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(SET_ALARM_SOUND_GROUP, position);
                        }
                        else {
                            requestWriteSettingsPermission(SET_ALARM_SOUND_GROUP, position);
                        }
                    }
                    break;
                case SHARE_TRACK_GROUP:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String subject = formatNowPlaying(shareItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to,
                                        AppLabels.getAppLabel(this, themeColor)); 
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case CACHE_TRACK_GROUP:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null && playlistItem.isDownloadable() &&
                            !playlistItem.type.isLiveStream()) {
                            // Distinct request codes keep the PendingIntents apart, since
                            // getService with an equal intent and the same code returns the
                            // existing one with its old extras.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = playlistItem.title;
                            Intent playIntent = new Intent("com.dev.app.aghani.chadia.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio491065_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dev.app.aghani.chadia.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio491065_PlaylistManager.createLoadIntent(this,
                                "Audio491065_playlist.json");
                            playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // The autoplay PendingIntent starts AudioService with the play action
                            // at this track, carrying the playlist id, the title and a
                            // PendingIntent for the playlist manager's load of the saved file; the
                            // download request carries it with autoplay set to true.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestId,
                                playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(playlistItem.uri, false, true,
                                        autoplayIntent);
                                }
                                else {
                                    // Without a bound cache service the same request goes as a
                                    // DOWNLOAD intent to AudioCacheService.
                                    Intent downloadIntent = new Intent(
                                            "com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI",
                                        playlistItem.uri);
                                    downloadIntent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.dev.app.aghani.chadia.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                                sendPlaybackEvent();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case QUEUE_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null && playlistItem.isDownloadable() &&
                            !playlistItem.type.isLiveStream()) {
                            // The fallback intent sets AUTOPLAY to false, unlike the cache action
                            // above.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(playlistItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra(
                                    "com.dev.app.aghani.chadia.extra.FROM_URI",
                                    playlistItem.uri);
                                intent.putExtra(
                                    "com.dev.app.aghani.chadia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case REMOVE_FROM_CACHE_GROUP:
                    // Cancelling needs the bound cache service; without it nothing is done.
                    if (playlist != null &&
                        audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                case REMOVE_FLAG_GROUP:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(playlistItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent(
                                        "com.dev.app.aghani.chadia.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                    AudioCacheService.class);
                                deleteIntent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI",
                                    playlistItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case PLAY_TRACK_GROUP:
                case PLAY_TRACK_FROM_CACHE_GROUP:
                    playTrack(position);
                    sendPlaybackEvent();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_GROUP:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays this playlist and the
                        // chosen row is its current track; other rows are ignored.
                        if (isPlayingThisPlaylist() &&
                            playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_GROUP:
                    if (audioService != null && playlist != null) {
                        if (isPlayingThisPlaylist() &&
                            playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case REMOVE_TRACK_JOINING_CACHE_GROUP:
                    if (audioService != null && playlist != null) {
                        // For the current track the service is rewound to 0 without autoplay; the
                        // cache service's saved progress for the track is set to 0 when it is
                        // bound, and the list is repainted.
                        boolean isInCurrentPlaylist = (
                            isPlayingThisPlaylist() &&
                            playlist.isCurrentIndex(position)) ? true : false;
                        if (isInCurrentPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                        }
                        if (isInCurrentPlaylist || audioCacheService != null) {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getTrackUri(position), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Groups not handled above go to the superclass, whose answer is returned.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
}
