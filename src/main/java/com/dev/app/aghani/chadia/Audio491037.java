/*
 * Runs an audio track list screen: a RecyclerView of tracks, a playback bar and per-track actions,
 * with playback done by a bound AudioService. The list is built from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio491037_PlaylistManager, which hands lists back
 * through a static slot and reports by local broadcasts. onStart binds the player and registers
 * the receivers, and onStop undoes both, so service state is only tracked in between. Lists on
 * both sides are matched by id, shuffle and repeat modes live in a private preferences file, and
 * track info flows through two managed dialogs.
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
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the playback bar and the adapter's item and
 * long-press listener, so row taps arrive in onItemClick and long presses build the context menu
 * through the two-argument onCreateContextMenu.
 */
@SuppressWarnings(value = {"deprecation", "unchecked", "MismatchedReadAndWriteOfArray"})
public class Audio491037 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    private static boolean firstLaunch = true;
    // Set true in onRetainCustomNonConfigurationInstance when the activity is kept across a
    // configuration change, and cleared again in onPause.
    private boolean configChanging;
    // -1 means not resolved yet; onCreate fills it from AppLabels.getThemeColor, and the share
    // actions pass it to AppLabels.getAppLabel for the fallback share text.
    int themeStyle = -1;
    // True while the track info dialog is meant to be on screen. It is saved in the instance state
    // so a recreated activity knows the dialog was open, and both the OK button and cancelling
    // clear it.
    boolean showingTrackInfo;
    // The trackInfo* strings are the rows of the info dialog. showTrackInfo or InfoCallback fills
    // them, onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog
    // hides any row whose text is null or empty.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Checks run in a fixed order: external storage mounted, a playlist present, a valid index,
    // not a live stream, and telephony for the ringtone type. Each failure shows a toast and
    // stops. On success the item, the asset folder and the type go to SetRingtoneService, whose
    // outcome comes back as a broadcast to SetRingtoneReceiver. ringtoneType must be 1, 2 or 4,
    // the values getTypeName maps; any other value makes getTypeName throw on the toast paths that
    // name the type.
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                // An out-of-range index leaves selectedItem null, which ends in the "could not get
                // selected item" toast below.
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    // The playlist's asset folder is sent along with the item as the AUDIO_FOLDER
                    // extra.
                    String cachePath = playlist.assetFolder;

                    // live streams are not allowed
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // ringtone without telephony is not allowed
                    boolean isGsm = isGsmPhone();
                    if (!isGsm && ringtoneType == 1) {
                        Toast.makeText(Audio491037.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The three extra keys here are the ones SetRingtoneService is started with;
                    // the item itself travels as a parcelable extra.
                    Intent i = new Intent(Audio491037.this, SetRingtoneService.class);
                    i.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    i.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_FOLDER", cachePath);
                    i.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);

                } else {
                    Toast.makeText(Audio491037.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio491037.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio491037.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // The pending action code (1 ringtone, 2 notification, 3 alarm, the context menu group ids)
    // and track index, kept while a permission prompt or the write-settings screen is open. -1
    // means nothing is pending, and every path that finishes or abandons a request sets both back
    // to -1.
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    // item is an action code from 1 to 3 and position a track index. Without storage permission it
    // shows a rationale dialog or asks the system directly, using the action code as the request
    // code so onRequestPermissionsResult can map the answer back. With permission it sets the
    // sound at once. onActivityResult also calls it once write-settings access has been granted,
    // which makes it the second step of a two-step permission chain.
    private void requestStoragePermission(final int item, final int position) {
        permissionRequestCode = item;
        permissionTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialogInterface, int which) {
                                             switch (which) {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     // permissionRequestCode holds the same value as item
                                                     // here; the field is read because the listener runs
                                                     // later, after the dialog is answered.
                                                     ActivityCompat.requestPermissions(Audio491037.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                     break;
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                     // Cancel, or any button other than OK, drops the
                                                     // pending request so a later permission or settings
                                                     // result cannot replay it.
                                                     permissionRequestCode = -1;
                                                     permissionTrackIndex = -1;
                                                     break;
                                             }
                                         }
                                     },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // The request code is the action code itself, for example 3 for alarm, which
                // onRequestPermissionsResult turns into ringtone type 4.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, item);
            }
        } else {
            // Action codes map to ringtone types as 1 to 1, 2 to 2 and 3 to 4; a code outside 1 to
            // 3 sets nothing but still clears the pending request below.
            switch (item) {
                case 1:
                    setRingtone(position, 1); // ringtone
                    break;
                case 2:
                    setRingtone(position, 2); // notification
                    break;
                case 3:
                    setRingtone(position, 4); // alarm
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }
    // Lower-cases the literal, so the result is always "audio_event".
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Maps a ringtone type to its display name for toast messages. Only 1, 2 and 4 are accepted;
    // anything else, including the action code 3, throws IllegalArgumentException.
    private String getTypeName(int ringtoneType) {
        String eventName = "";
        switch (ringtoneType) {
            case 1:
                eventName = getString(R.string.ringtone);
                break;
            case 2:
                eventName = getString(R.string.notification_sound);
                break;
            case 4:
                eventName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return eventName;
    }
    // The status bar colour from the toolbar swatch, also used as the background of the music
    // controls bar.
    private int toolbarColor;
    // Always true in the code shown, so onCreateOptionsMenu keeps the share item pinned to the
    // toolbar instead of removing it.
    private boolean showShareAction = true;
    // Static, so every instance of this activity shares one NavigationHelper.
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio491037_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    // The refresh menu item; it stays null until onCreateOptionsMenu runs, and also when the
    // refresh item is removed because the list is not expandable.
    private MenuItem refreshItem;
    // Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
    // later; it is saved in the instance state.
    private boolean startProgressWhenReady;
    // True only for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh
    // item at all.
    private boolean needRefreshAction;
    // Swaps the refresh item's view for the progress layout when the menu exists, or else defers
    // the request. expandPlaylist calls it, and so does onCreate while the manager is already
    // expanding.
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // Clears the spinner and any deferred request. It runs on PLAYLIST_EXPANDED, on
    // ERROR_EXPANDING and in onStop, so a spinner never outlives the activity's started state.
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int actionBarColor) {

        // -1 means the swatch gave no status bar colour, so the previous toolbarColor and the
        // controls background are kept.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            // music controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The action bar colour becomes the primary tint of the controls; a value of -1 makes
        // applyThemeColors fall back to the theme.
        applyThemeColors(actionBarColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    // Fixed file name for the shuffle and repeat preferences. It is separate from getPreferences,
    // which savePlaybackState and refreshTrackList use for the scroll position and track.
    private static final String APP_PREFERENCES_NAME = "com.dev.app.aghani.chadia.AudioActivity";
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
    // serviceBound is true from onServiceConnected until onServiceDisconnected or the unbind in
    // onStop.
    private boolean serviceBound;
    // Set when bindService is called, so that onStart does not bind a second time while a
    // connection is still on its way; onStop clears it only when the service was bound.
    private boolean serviceBinding;
    // The player service taken from the binder. It stays set after onServiceDisconnected and is
    // only cleared in onDestroy, so most callers check it for null rather than checking
    // serviceBound.
    private AudioService audioService;
    // When the service connects: refresh the playback bar, restart the blinking time if our list
    // is paused, reconcile our list with the service's, run any pending auto-play or refresh, and
    // redraw the mode icons from the stored preferences.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The reference taken from serviceRef can still be null here; every step below that
            // uses audioService checks it first.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused service on this activity's list shows as a blinking current-time text, the
            // same as in the Paused broadcast case.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already plays a list with a different id, neither branch runs:
                // the service keeps its own list and ours is left unchanged.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // no playlist in service, so set ours
                    audioService.setPlaylist(playlist);
                    // Every time the service is given a list, its start position is reset and
                    // play-when-ready is turned off.
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // same playlist by ID, so take the service's copy
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);

                    // The adapter still holds the old instance, so it is pointed at the service's
                    // list, whose current index and player state follow what the service is doing.
                    PlaylistAdapter adapter;
                    adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track requested through the launching intent wins over a pending refresh, and
                // both requests are used only once. For example, AutoPlayTrack=3 plays track 3
                // here and sets autoPlayTrack back to -1. With no list yet, neither runs here and
                // refreshTrackList handles them once the list arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons show the stored preferences, not the modes of the service's own list.
            Playlist.ShuffleMode mode = getShuffleMode();
            updateShuffleIcon(mode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    // This activity's list. It is null until built from resources or delivered by the manager, and
    // may be replaced by the service's instance in onServiceConnected.
    private Playlist playlist;
    // True when the resource arrays describe a playlist that needs expanding; this decides between
    // the manager path and the direct build, and is saved in the instance state.
    private boolean playlistExpandable;
    // A request to play track 0 once both a list and the service exist; onCreate clears it, and
    // onServiceConnected or refreshTrackList use it up.
    private boolean refreshPending;
    // Asks the manager service to read the saved JSON file, passing maxAgeMillis as the max-age
    // extra. onCreate passes one day or 0 and onRestart one day. The answer arrives as
    // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which moves on to expanding the list.
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.action.LOAD", null, this, Audio491037_PlaylistManager.class);
        i.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491037_playlist.json");
        i.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    // The track index from the "AutoPlayTrack" intent extra, -1 for none.
    private int autoPlayTrack = -1;
    // The intent only carries the file name; the list itself goes through the manager's static
    // current-playlist slot, which is set before the service is started. The PLAYLIST_SAVED reply
    // is received but ignores nothing else.
    private void savePlaylist() {
        Intent i = new Intent("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.action.SAVE", null, this, Audio491037_PlaylistManager.class);
        i.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491037_playlist.json");
        Audio491037_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }
    // Registered in onStart and unregistered in onStop, so manager results that arrive while the
    // activity is stopped are not seen here; onRestart checks the manager's status instead.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service is bound and either has no list or has one with the same
                // id as ours. For example, a null service gives false, a service with no list
                // gives true, and a service playing another id gives false, so another screen's
                // playback is left alone. The test uses the list held before replacement.
                boolean updateServicePlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes are read from the preferences before the list is swapped, because the
                // loaded list's own modes are overwritten with them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio491037_PlaylistManager.getCurrentPlaylist(); // get the static instance that has been read in
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the service with the loaded list, keeping its current track, before
                    // the adapter is refreshed.
                    inlineSetPlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back at once with the modes just applied.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }

            } else if ("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays and
                // expanded; that path ends in PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as in the loaded case: the service list is only replaced when the
                // service has no list or the same id.
                boolean updateServicePlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio491037_PlaylistManager.getCurrentPlaylist(); // get the static instance
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlineSetPlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops once expansion reports back, even when no list came back from
                // the manager.
                hideRefreshAction();

            } else if ("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist saved

            } else if ("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.broadcast.ERROR".equals(action)) {
                // playlist error, stop refresh progress
                String status = intent.getStringExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name, since valueOf throws on an
                    // unknown one. Only an expansion error changes the UI, by stopping the
                    // spinner; load and save errors leave it as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }

                }
            }
        }

        /**
         * The parameter hides the field with the same name. If the service holds a list with the
         * same id but other content, the new list takes over the track the service is on, found
         * first by item and then by uri. If the service holds a list with a different id and other
         * content, it returns without touching the service. In every other case the service's
         * player state is copied and the new list is pushed to the service with start position 0.
         */
        private void inlineSetPlaylist(Playlist playlist) {
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.validateState();
                    // The field was already set to the parameter by the receiver, so this compares
                    // the service's list with the new list.
                    if (!servicePlaylist.contentEquals(Audio491037.this.playlist)) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        // same playlist, but new list, may have changed list order and content
                        // find saved playing/paused track; or current playing track
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        // isCurrent means the index stored in the service's list still points at
                        // the item the service is playing.
                        boolean isCurrent = currentIndex != -1 && AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem());
                        // Example: the service was on the item at index 2, and the new list moved
                        // it to index 5; indexOf finds 5 and setCurrentIndex(5) follows it. If
                        // neither lookup finds the item, currentIndex stays -1.
                        if (!isCurrent) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = playlist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // -1 or an out-of-range index leaves the new list's own current index
                        // unchanged.
                        if (playlist.isValidIndex(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    }
                    // The service's state is copied onto the list so the rows show it as playing
                    // or paused.
                    playlist.playerState = audioService.getState();
                }
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }
    }

    // The info dialog's scroll offset. onSaveInstanceState reads it from the live scroll view, and
    // onPrepareDialog scrolls back to it after layout; a new fetch sets it to 0.
    int trackInfoScrollY;
    // The info dialog's content view, inflated in onCreateDialog and searched by onPrepareDialog
    // and onSaveInstanceState.
    private View trackInfoView;
    // The track whose info is being fetched. It is set when the info action is chosen, cleared
    // when a result or error arrives or the dialog is cancelled, and saved in the instance state.
    AudioItem pendingItem;
    // The running metadata task; onDestroy and cancelling the progress dialog cancel it.
    TrackInfoTask infoTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Set by cacheConnection; the download actions fall back to service intents when it is null.
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private AudioCacheApi pendingCacheTask;
    // On connect it selects the shared cache file and then merges this activity's own cache file
    // into it, in that order; on disconnect it drops pendingCacheTask along with the flag.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio491037_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    // Needs a bound cache service and a non-empty name, then checks that the file exists at the
    // path the service gives for it; CacheSyncTask calls it from its background thread.
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    // Walks the playlist on a background thread, making each cached item's record match the files
    // on disk and the player's state. It returns whether any record changed, and onPostExecute
    // redraws the list only in that case. The activity field is not set by a constructor, so it
    // must be assigned before execute.
    final class CacheSyncTask extends AsyncTask {
        Audio491037 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean bRet = false;

            // With the player service bound, the first pass also fixes playing, paused and
            // streaming states; without it, the second pass only checks the files.
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is active, the current item is AudioItem.empty(), and
                    // playlistActive being false also skips the current-item step further down.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // Pinned items (inGlobalCache) lose their flag when storage is
                            // unavailable or the file is gone.
                            if (cacheItem.inGlobalCache) {
                                // pinned file, check if has been deleted
                                if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    // caching file removed or doesn't exist, so reset state
                                    activity.cacheService.setItemFlag(uri, false);
                                    bRet = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // autocache file, check if has been deleted
                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    // autocache file exists, activate flag
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    // caching file removed or doesn't exist, so reset state
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                // Reported as a change for every downloaded item, whether the file
                                // was found and the flag set or it was missing and the state
                                // reset.
                                bRet = true;
                            }

                            // requeue queued downloads; reset items left playing or streaming
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are queued again only when downloads are allowed and
                            // the item is downloadable and not live. A PLAYING or STREAMING state
                            // becomes STOPPED unless it belongs to the current item of the active
                            // list; for example, an item marked playing while the service plays
                            // another list is stopped.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistActive || !isCurrentItem)) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                bRet = true;
                            }
                        }

                        // ensure state for current item is set correctly
                        if (playlistActive && isCurrentItem) {
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // stored state alone.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                bRet = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                bRet = true;
                            }
                        }
                    }
                } else {
                    // Without the player, pinned items with a present file are skipped and other
                    // pinned items lose the flag. Unpinned items matter only when DOWNLOADED, and
                    // have their flag set or their state reset depending on the file.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.inGlobalCache) {
                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            bRet = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // cache service is null
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(bRet);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean bResult = (Boolean) result;
            // Redraws only after a real change, and only when the list view exists.
            if (!isCancelled() && bResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    // Registered in onStart and cleared in onStop, so player broadcasts are handled only while the
    // activity is started.
    private AudioServiceReceiver audioServiceReceiver;
    // Starts as STREAM and is replaced in onStart by the type stored in PodcastPreferences.
    private PlayerType playerType = PlayerType.STREAM;
    // Every player broadcast is ignored unless the service is playing this activity's list, so
    // another screen's playback does not move this screen's bar.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED".equals(action)) {
                String metaData = intent.getStringExtra("com.dev.app.aghani.chadia.extra.STATE");
                intent.getIntExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlayerState name; valueOf throws on an unknown name
                // and on null.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(metaData);
                switch (state) {
                    // Stopped resets the bar and time, shows the play button and stops the
                    // blinking time. The title is blanked unless it already shows the "no track"
                    // text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                             seekBar.setProgress(0);
                        }
                        String time = "0:00";
                        setCurrentTimeText(time);
                        updatePlayPauseButtons(false);
                        showTrackTitle();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button and the now-playing text, with the
                    // position at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTrackTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing runs updatePlaybackUi, which reads the duration and position and
                    // starts the one-second progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTrackTitle();
                        break;

                    // Paused starts blinking the time text; showTrackTitle stops it again on
                    // Playing, Preparing or Stopped.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }
                // Every state change redraws the rows so their play state indicators follow.
                // recyclerView is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null before updatePlaybackUi runs and after onStop, and position
                // updates during that time are dropped.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.dev.app.aghani.chadia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String time = TimeFormat.format(pos);
                    setCurrentTimeText(time);
                }

            } else if ("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingTextData = intent.getStringExtra("com.dev.app.aghani.chadia.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" string. A stopped service with a title
                // other than "no track" gets a blank title, matching the Stopped case.
                if (playingTextData == null || playingTextData.length() == 0) {
                    playingTextData = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    playingTextData = "";
                }
                setTrackTitle(playingTextData);

            } else if ("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dev.app.aghani.chadia.broadcast.ERROR".equals(action)) {
                String errorData = intent.getStringExtra("com.dev.app.aghani.chadia.extra.ERROR_MESSAGE");
                if (errorData != null) {
                    setTrackTitle(errorData);
                }
            }
        }
    }

    // These views are looked up lazily with findViewById and cached; onStop and playTrack drop
    // some of them so the next use finds them again.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // The last text passed to setTrackTitle, kept even when the view is missing. It is saved in
    // the instance state and compared with the "no track" string to decide whether a now-playing
    // text may replace it.
    private String statusText;
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // Flipped on every blink tick; the tick shows or hides the time text depending on its value,
    // then inverts it.
    private boolean titleVisible;
    // Toggles the current-time text between visible and invisible on each tick. It starts when
    // playback is paused, and showTrackTitle and onDestroy stop it.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    // Stops the blinking and leaves the time text visible; it needs both the timer and the time
    // view, otherwise it does nothing.
    private void showTrackTitle() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Exactly one of play and pause is shown. A request to show "playing" is turned into "not
    // playing" when the service is on another list: isPlaying=true with a foreign list shows the
    // play button.
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    // Writes the first fully visible row (0 when none is fully visible), the player state name and
    // the current index to this activity's getPreferences file; refreshTrackList scrolls back to
    // listIndex. It does nothing before the layout manager exists.
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    // Compares lists by id only, so a reordered or reloaded copy of the same list still counts as
    // playing this list. It is false when the service is unbound or there is no list.
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                playingPlaylist = true;
            }
        }

        return playingPlaylist;
    }

    // True when there is no TelephonyManager or the phone type is anything but none, CDMA
    // included; false only on devices that report no phone radio.
    private boolean isGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Sets the current index, fetches the item at that index from the adapter, pushes this list to
    // the service and starts it with the play action and TRACK_INDEX. If not yet bound, it also
    // binds with the same intent and onServiceConnected refreshes the bar; otherwise it refreshes
    // now. It needs recyclerView to be set.
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        // With no service or no adapter item, only the list's current index changes and nothing
        // plays.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // The title view is dropped so the next setTrackTitle finds it again after the track
            // changes.
            trackTitleView = null; // reset after changing track
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    // All four flags are always true here; they gate both the context menu entries and their
    // handling in onContextItemSelected.
    private boolean alarmAllowed = true;
    private boolean notificationAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean shareAllowed = true;
    // From Android 6.0, write-settings access is granted on a system settings screen, not through
    // a runtime prompt. OK opens ACTION_MANAGE_WRITE_SETTINGS for this package with request code
    // 50, and onActivityResult continues the chain with the storage permission once access is
    // given.
    private void requestWriteSettingsPermission(final int item, final int position) {
        permissionRequestCode = item;
        permissionTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialogInterface, int which) {
                                     switch (which) {
                                         case DialogInterface.BUTTON_POSITIVE:
                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             intent.setData(Uri.parse("package:com.dev.app.aghani.chadia"));
                                             startActivityForResult(intent, 50);
                                             break;
                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default:
                                             permissionRequestCode = -1;
                                             permissionTrackIndex = -1;
                                             break;
                                     }
                                 }
                             },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    // Both buttons share one listener, which switches on the button pressed; Back or a tap outside
    // goes to the cancel listener, which clears the pending request.
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 50, the write-settings screen, is handled here. With access granted
        // and a request pending, the chain continues: canWriteSettings is now true, so
        // requestStoragePermission sets the sound or asks for storage.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // granted, set ringtone if request was pending
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    // denied, clear pending request
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Before Android 6.0 there is no separate write-settings grant, so this is always true there.
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // SEQUENTIAL, and any other value through the default case, resets the shuffle drawable and
    // uses the secondary colour; SHUFFLE keeps the drawable and uses the primary colour. The
    // colour is applied as an SRC_IN tint.
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int iconColor = secondaryColor;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = secondaryColor;
                    break;
                case SHUFFLE:
                    // highlight colour
                    iconColor = primaryColor;
                    break;
            }
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Updates our list and then the service's list. Our list is reshuffled every time SHUFFLE is
    // chosen. The service's list is shuffled only when ours is null or hasSameOrder reports a
    // different order, so a list already in our order is not shuffled a second time. The icon, the
    // stored preference and the optional toast follow.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    // not the same playlist, so reshuffle
                    servicePlaylist.shuffle();
                }
            }
        }

        // refresh shuffle icon
        updateShuffleIcon(shuffleMode);

        // save preference
        String playlistMode = Playlist.ShuffleMode.SEQUENTIAL.name();
        switch (shuffleMode) {
            default:
            case SEQUENTIAL:
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL.name();
                break;
            case SHUFFLE:
                playlistMode = Playlist.ShuffleMode.SHUFFLE.name();
                break;
        }

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode);
                editor.commit();
            }
        }

        // display confirmation if specified
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // One Toast is reused, so quick repeated toggles replace its text instead of queueing several
    // toasts.
    private Toast toast = null;
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    // OFF uses the plain repeat icon with the secondary colour, ONE_TRACK the repeat-one icon with
    // the primary colour, and ALL_TRACKS the plain icon with the primary colour. The SRC_IN tint
    // after the switch sets the final colour in every case.
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int iconColor = secondaryColor;
            switch (repeatMode) {
                default:
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    // highlight colour
                    iconColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // highlight colour
                    iconColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    icon.setColorFilter(iconColor);
                    iconColor = primaryColor;
                    break;
            }
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Unlike shuffle, the service gets the mode through its own setter rather than through its
    // list. Our list, the icon, the stored preference and the optional toast follow.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // refresh repeat icon
        updateRepeatIcon(repeatMode);

        // save preference
        String playlistMode = Playlist.RepeatMode.OFF.name();
        switch (repeatMode) {
            default:
            case OFF:
                playlistMode = Playlist.RepeatMode.OFF.name();
                break;
            case ALL_TRACKS:
                playlistMode = Playlist.RepeatMode.ALL_TRACKS.name();
                break;
            case ONE_TRACK:
                playlistMode = Playlist.RepeatMode.ONE_TRACK.name();
                break;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", playlistMode);
                editor.commit();
            }
        }

        // display confirmation if specified
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // The stored name wins, and a missing key gives SEQUENTIAL. The list, service and default
    // fallbacks are only reached if no preferences object comes back. A stored name that is not a
    // ShuffleMode makes valueOf throw.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Same order as getShuffleMode: a stored REPEAT_MODE name, with OFF as the default when the
    // key is missing, and valueOf throws on a name that is not a RepeatMode.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Builds an empty base list with the fixed id and the current modes, puts it in the manager's
    // static slot, and asks for EXPAND with the four resource arrays and SAVE_AFTER_EXPANDING. The
    // result comes as PLAYLIST_EXPANDED, and the spinner starts right away. The id matches the one
    // onCreate uses, so both paths produce lists that isSamePlaylist treats as the same.
    private void expandPlaylist() {
        Intent i = new Intent("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio491037_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio491037/playlist_925232_532887_491037";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist basePlaylist = builder.build();
        Audio491037_PlaylistManager.setCurrentPlaylist(basePlaylist);
        i.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491037_track_files);
        i.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491037_track_titles);
        i.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491037_track_descriptions);
        i.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491037_track_types);
        i.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491037_playlist.json");
        i.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshAction();
    }
    // Set in onCreate. Several methods call getAdapter on it without a null check, so they must
    // not run before onCreate.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // The first call creates the adapter and later calls swap its list; then it scrolls to the
    // saved listIndex. With a list and a service, a pending auto-play or refresh plays only when
    // the service is stopped, or paused on another list. For example, AutoPlayTrack=2 while the
    // service plays something else does not play, but autoPlayTrack is still set back to -1. With
    // no service, both requests stay pending for onServiceConnected.
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio491037);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // no pending auto play or refresh, so skip out of here
                return;
            }

            refreshPending = false;
        }
    }
    private int lastRotation = -1;
    // Runs in this order: inflate the controls stub, wire the buttons and the list, restore the
    // saved dialog and refresh state, read the auto-play extra, then get the list either through
    // the manager or from the resources.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio491037_activity_title);
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeStyle == -1) {
            themeStyle = AppLabels.getThemeColor(this);
        }

        boolean showTrackInfoEtc = false;
        // A restored pendingItem counts like an open info dialog, so the load below uses a max age
        // of 0 instead of one day.
        if (savedInstanceState != null) {
            // restore track info dialog state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfoEtc = showingTrackInfo;
            // The key "LastBad7Html" has to match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfoEtc = true;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // While the manager is neither loading nor expanding, the list is either loaded or
        // expanded (for expandable playlists) or built directly from resources.
        if (!Audio491037_PlaylistManager.isLoadingOrExpanding(this)) {
            // find track types
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio491037_track_types, R.array.Audio491037_track_files);

            if (playlistExpandable) {
                // need to read in saved state
                needRefreshAction = true;
                // One day in milliseconds (86,400,000) normally, and 0 when the info dialog was
                // showing or an info fetch was pending.
                long limit = (!showingTrackInfo && !showTrackInfoEtc ? TimeUnit.DAYS.toMillis(1) : 0);

                loadPlaylist(limit);
                // callback continues the process

            } else {
                // can use the playlist created from resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio491037/playlist_925232_532887_491037";
                Playlist.PlaylistExpander resourceBuilder = builder.loadFromResources(this,
                        R.array.Audio491037_track_files,
                        R.array.Audio491037_track_titles,
                        R.array.Audio491037_track_descriptions,
                        R.array.Audio491037_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }

        } else {
            // While the manager is busy, the list will arrive later as a broadcast. Without saved
            // state the flags are worked out again here; with saved state the restored values are
            // kept.
            if (savedInstanceState == null) {
                // find playlist types
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio491037_track_types, R.array.Audio491037_track_files);
                needRefreshAction = playlistExpandable;
            }

            // if playlist manager is busy, show animation now
            // binding occurs in onStart which happens after onCreate
            if (Audio491037_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // No toolbar swatch is known yet, so the controls start with colours taken from the theme.
        applyThemeColors(-1);
    }
    // Created on the thread that builds the activity, the main thread, so runnables posted from
    // the task callbacks run on the UI thread.
    private final Handler handler = new Handler();
    // Reads the position and reposts itself every 1000 ms while the service plays. The loop ends
    // when playback stops, or when the service or seekBar is null.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    String time;
                    // -1 means no position. The bar is given -1 as well, which the progress bar
                    // clamps to 0, and the text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Always finds seekBar again. When the service is missing or on another list, the bar is
    // disabled and reset to "no track". Otherwise it is enabled; a prepared player sets the
    // maximum to the duration, fills the title and times and starts the progress loop if playing,
    // while an unprepared one shows zero progress. The seek listener is set again on each call.
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTrackTitle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text only replaces a missing or "no track" title, so an
                    // error text shown from the ERROR broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String time;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormat.format(pos);
                    } else {
                        pos = 0;
                        seekBar.setProgress(pos);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    // A duration of -1 shows as 0:00 in the total time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormat.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // The service may have switched lists since the listener was set, so
                            // the check is made again at drag time; the time text follows the drag
                            // either way.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            final String time = TimeFormat.format(progress);
                            setCurrentTimeText(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    // Starting tints until applyThemeColors runs in onCreate and again when the toolbar swatch
    // arrives.
    private int primaryColor = -1 ^ 0x20000000;
    private int secondaryColor = -1 ^ 0x20000000;
    // With -1, the primary colour is the text colour of the toolbar_theme style, or stays as it
    // was if that attribute does not resolve; any other value is used directly. The secondary
    // colour starts equal to the primary and is then derived from the same style. Play, pause,
    // previous, next and the time and title texts get the primary colour; the shuffle and repeat
    // indicators get the secondary.
    private void applyThemeColors(int color) {
        if (color == -1) {
            // calculate from theme
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // theme overrides
                color = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, themeId), primaryColor);
        }

        // update playback controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textMain = (TextView) findViewById(R.id.track_title);
        if (textMain != null) {
            textMain.setTextColor(primaryColor);
        }
        textMain = (TextView) findViewById(R.id.time_current);
        if (textMain != null) {
            textMain.setTextColor(primaryColor);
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
        textMain = (TextView) findViewById(R.id.time_total);
        if (textMain != null) {
            textMain.setTextColor(primaryColor);
        }
    }
    // Created in onCreate, before onStart registers receivers with it; only broadcasts sent inside
    // this app through the same manager reach them.
    private LocalBroadcastManager broadcastManager;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dev.app.aghani.chadia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // The uri of the last live stream whose metadata fetch failed with -3; it is saved in the
    // instance state and declared volatile.
    volatile String lastBadHtml;
    // True for a non-null uri that differs from the last failed one. After a -3 failure on stream
    // U, choosing info for U again skips the fetch and shows empty metadata; a null uri also skips
    // it.
    private boolean isNewHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    private class StreamMetadataCallback implements StreamMetadataTask.Callback {
        /**
         * The track the request was made for; its title and description fill the dialog even when
         * the metadata is empty.
         */
        private final AudioItem audioItem;

        StreamMetadataCallback(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onLoadError(String fromUri, int errorType) {
            // A failure that came back as HTML (-3: not a status line) remembers the uri, so the
            // next info request for it skips the fetch. Any other failure clears it, so the fetch
            // will be retried.
            if (errorType == -3) {
                lastBadHtml = fromUri;
            } else {
                lastBadHtml = null;
            }
            showTrackInfo(audioItem, StreamMetadata.empty());
        }

        @Override
        public void onMetadataReady(StreamMetadata metaData) {
            // After a failure the task hands over the empty metadata too; onLoadError showed it.
            if (metaData == StreamMetadata.empty()) {
                return;
            }
            lastBadHtml = null;
            showTrackInfo(audioItem, metaData);
        }
    }

    private class InfoCallback implements TrackInfoTask.Callback {
        private final AudioItem audioItem;

        InfoCallback(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        // info is null when the track has no tags that can be read; the rows then stay empty.
        @Override
        public void onTrackInfoReady(final AudioItem info) {
            // The task and pending item are cleared first, so a later cancel or
            // onSaveInstanceState no longer sees a fetch in progress.
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
                // The dialog work is posted to the handler, so it runs on the UI thread whatever
                // thread delivered the callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                        trackInfoTitle = audioItem.title;
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoYear = info != null ? info.year : "";
                        // File tracks have no stream statistics; the empty string hides that row
                        // in onPrepareDialog.
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_AUDIO_TAG_INFO);
                    }
                });
            }
        }
    }

    // Posted from onPrepareDialog when the asset cannot be opened; it closes the progress dialog
    // after that method has returned and shows the error toast.
    private class AssetErrorRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(DIALOG_PROGRESS);
            Toast.makeText(Audio491037.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    // Posted when the progress dialog is prepared with no pending item; it closes the dialog and
    // shows the same error toast.
    private class NoPendingItemRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(DIALOG_PROGRESS);
            Toast.makeText(Audio491037.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    // Fills the dialog for a live stream and shows it. With real metadata, the title gains the
    // song title after a blank line (for example "T", blank line, "S"), and the stream row lists
    // online or offline status, current and unique listeners, peak, maximum and bitrate on
    // separate lines. Empty or null metadata gives only the title. Artist, album and year are
    // cleared so those rows hide.
    void showTrackInfo(AudioItem audioItem, final StreamMetadata metaData) {
        infoTask = null;
        pendingItem = null;
        final AudioItem audioItem1 = audioItem;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String nl = System.getProperty("line.separator");
                    String shoutcast = "";
                    // StreamMetadata.empty() is compared by identity, the same test
                    // StreamMetadataCallback uses.
                    if (metaData != null && metaData != StreamMetadata.empty()) {
                        if (metaData.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem1.title + nl + nl + metaData.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem1.title;
                        }
                        // A status of 0 reads as offline; any other value reads as online.
                        shoutcast
                                += (metaData.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        shoutcast += nl + getString(
                                R.string.metadata_current_listeners,
                                metaData.currentListeners,
                                metaData.uniqueListeners)
                                + nl + getString(R.string.metadata_peak_listeners, metaData.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners, metaData.maxListeners)
                                + nl + getString(R.string.metadata_bitrate, metaData.bitrate)
                        ;
                    } else {
                        trackInfoTitle = audioItem1.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    String artist = "";
                    trackInfoArtist = artist;
                    String album = "";
                    trackInfoAlbum = album;
                    String year = "";
                    trackInfoYear = year;

                    trackInfoDescription = audioItem1.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_TAG_INFO);
                    isNewHtml(audioItem1.uri);
                }
            });
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Cancels any info fetch and drops the service reference; unbinding already happened in
    // onStop. The blink timer is stopped so its ticks end with the activity.
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    // Saves the scroll position and current track, which refreshTrackList uses when the list is
    // shown again.
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    // Only expandable lists do anything here. The manager's status is read again because its
    // broadcasts were missed while the receiver was unregistered: EXPANDED expands again and SAVED
    // loads with a one-day max age. Other statuses change nothing.
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio491037_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Stores the dialog, refresh and title state under the keys onCreate reads back. The scroll
    // offset is read from the live dialog view only while the info dialog is showing.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // save track info dialog state
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
    protected void onStart() {
        // Binds the player unless a binding exists or is already in progress, registers each of
        // the three receivers once, then draws the bar. Until the service connects, the bar shows
        // "no track".
        super.onStart();

        // get media player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to player service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.dev.app.aghani.chadia.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter bindIntentFilter = new IntentFilter("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED");
            bindIntentFilter.addAction("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            bindIntentFilter.addAction("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED");
            bindIntentFilter.addAction("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED");
            bindIntentFilter.addAction("com.dev.app.aghani.chadia.broadcast.ERROR");
            bindIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, bindIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter bindIntentFilter = new IntentFilter("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET");
            bindIntentFilter.addAction("com.dev.app.aghani.chadia.SetRingtoneService.ERROR");
            bindIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, bindIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter bindIntentFilter = new IntentFilter("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.broadcast.PLAYLIST_LOADED");
            bindIntentFilter.addAction("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            bindIntentFilter.addAction("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bindIntentFilter.addAction("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            bindIntentFilter.addAction("com.dev.app.aghani.chadia.Audio491037.PlaylistManager.broadcast.ERROR");
            bindIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, bindIntentFilter);
            }
        }
        updatePlaybackUi();
    }

    // Saves an expandable list unless the manager is busy saving or expanding, cancels the cache
    // task, unbinds the player, unregisters the receivers, drops the cached views so they are
    // found again after a restart, and stops the spinner.
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean managerBusy = Audio491037_PlaylistManager.isSavingOrExpanding(this);
            if (!managerBusy) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind player
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so that onStart and later broadcasts look the views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // The request codes are the action codes from requestStoragePermission: a grant for 1, 2 or 3
    // sets ringtone type 1, 2 or 4 for the pending track. A denial or empty result does nothing.
    // The pending request is cleared for every code, including those passed to super.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Play pushes our list to the service, replacing what it played, and plays the list's current
    // index, or 0 without a list. Previous and next go to the service when it plays our list;
    // otherwise they only move our list's index and redraw. Shuffle toggles between its two modes,
    // and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();
        Intent service;
        int trackIndex = 0;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", trackIndex);
                play.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
                startService(play);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(service);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(service);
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
                service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(service);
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
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // display confirmation
            switch (repeatMode) {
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
    // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Each entry's group id is the action and its item id the track index, which
    // onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Info is
    // offered only when the item exists, and ringtone only on devices with telephony.
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {

                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    // error in playlist
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                }
                if (ringtoneAllowed && isGsmPhone()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action, as added in
        // onCreateContextMenu. An id of -1 is not a track row and goes to super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        boolean trackEvent = false;
        AudioItem audioItem;
        String shareMessage;
        switch (item.getGroupId()) {
            // The info action only records the item and shows the progress dialog; onPrepareDialog
            // starts the actual fetch.
            case 6:
                // track info
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // Actions 1 to 3 need write-settings access first. Without it the settings screen is
            // opened, and onActivityResult later continues with the storage permission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Shares getListeningText's sentence as plain text with ACTION_SEND; a missing item or
            // list shows an error toast and sends nothing.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            shareMessage = getListeningText(audioItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppLabels.getAppLabel(this, themeStyle));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download, then play. It builds a PLAY intent for AudioService with the track index,
            // list id, manager prefix, title, and a PendingIntent that reloads the saved list, and
            // wraps it in a PendingIntent with a fresh IdGenerator request code. The download gets
            // this PendingIntent to fire when it finishes: directly through a bound cache service,
            // or otherwise as AUTOPLAY extras on a DOWNLOAD intent. Live streams and
            // non-downloadable items are skipped.
            case 11:
                // download, then play
                if (playlist != null) {
                    AudioItem audioItem1 = playlist.getItem(index);
                    if (audioItem1 != null && audioItem1.isDownloadable() && !audioItem1.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist1 = playlist;
                        String title = audioItem1.title;
                        Intent receiverIntent = new Intent("com.dev.app.aghani.chadia.audio.action.PLAY", null, this, AudioService.class);
                        receiverIntent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", index);
                        receiverIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);

                        if (playlist1 != null) {
                            receiverIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_ID", playlist1.id);
                        }

                        receiverIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_MANAGER_PREFIX", Audio491037_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            receiverIntent.putExtra("com.dev.app.aghani.chadia.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio491037_PlaylistManager.createLoadIntent(this, "Audio491037_playlist.json");
                        receiverIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Each download uses a new request code, so its PendingIntent is a
                        // separate one and is not merged with an earlier one for another track.
                        PendingIntent broadcastIntent = PendingIntent.getService(this, requestCode, receiverIntent, 0);
                        if (broadcastIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem1.uri, false, true, broadcastIntent);
                            } else {
                                Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audioItem1.uri);
                                intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", true);
                                intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY_INTENT", broadcastIntent);
                                startService(intent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // queue download
                if (playlist != null) {
                    // Queues the download without autoplay, through the bound service or a
                    // DOWNLOAD intent with AUTOPLAY false.
                    AudioItem audioItem1 = playlist.getItem(index);
                    if (audioItem1 != null && audioItem1.isDownloadable() && !audioItem1.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem1.uri);
                        } else {
                            Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audioItem1.uri);
                            intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // cancel download
                if (playlist != null && cacheService != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    AudioItem audioItem1 = playlist.getItem(index);
                    if (audioItem1 != null) {
                        cacheService.cancelDownload(audioItem1.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Actions 14 and 15 both just play the chosen track.
                playTrack(index);
                trackEvent = true;
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    // Pause (16) and stop (17) act only when the service plays this list and the
                    // chosen row is its current track.
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playlistActive) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playlistActive) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean doRefresh = false;
                    // Rewind: for the current track of the active list it seeks to 0 and also
                    // resets the stored progress; for any other track only the stored progress,
                    // keyed by its uri, goes back to 0.
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playlistActive) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackUri(index), 0);
                        }
                        doRefresh = true;
                    } else if (cacheService != null) {
                        // update encoded progress only
                        cacheService.setItemProgress(playlist.getTrackUri(index), 0);
                        doRefresh = true;
                    }

                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // delete cached file
                if (playlist != null) {
                    // Deletes the cached file through the bound service, or with a DELETE intent
                    // to the cache service when it is not bound.
                    AudioItem audioItem1 = playlist.getItem(index);
                    if (audioItem1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem1.uri);
                        } else {
                            Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audioItem1.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Every listed group counts as handled, even when nothing could be done because there was
        // no list or service.
        return true;
    }

    // Ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
    private static final int DIALOG_AUDIO_TAG_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    // Managed dialogs are created once and cached by the activity until removeDialog, so the info
    // dialog's text is filled in onPrepareDialog on each showing, not here. Cancelling the
    // progress dialog also cancels the fetch.
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_AUDIO_TAG_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the rows
                // and the scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled and the dialog removed; with no task,
                        // cancelling just closes the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }
    // For the info dialog, each of artist, album, year, stream statistics and description is shown
    // with its heading and divider only when its text is non-empty, and an empty title falls back
    // to the "no title" string. For the progress dialog, it starts the fetch that fits the pending
    // item.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_AUDIO_TAG_INFO) {
            // Nothing is filled when showingTrackInfo is false, for example after the dialog has
            // been dismissed.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textTitle;
                textTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textTitle != null) {
                    textTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading;
                View line;
                textTitle = (TextView) trackInfoView.findViewById(R.id.artist_text);
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textTitle != null) {
                        textTitle.setText(trackInfoArtist);
                        textTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textTitle != null) {
                        textTitle.setVisibility(View.GONE);
                    }
                }

                textTitle = (TextView) trackInfoView.findViewById(R.id.album_text);
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textTitle != null) {
                        textTitle.setText(trackInfoAlbum);
                        textTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textTitle != null) {
                        textTitle.setVisibility(View.GONE);
                    }
                }

                textTitle = (TextView) trackInfoView.findViewById(R.id.year_text);
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textTitle != null) {
                        textTitle.setText(trackInfoYear);
                        textTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textTitle != null) {
                        textTitle.setVisibility(View.GONE);
                    }
                }

                textTitle = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textTitle != null) {
                        textTitle.setText(trackInfoShoutcast);
                        textTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textTitle != null) {
                        textTitle.setVisibility(View.GONE);
                    }
                }

                textTitle = (TextView) trackInfoView.findViewById(R.id.description_text);
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textTitle != null) {
                        textTitle.setText(trackInfoDescription);
                        textTitle.setVisibility(View.VISIBLE);

                        // have to scroll at the end
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textTitle != null) {
                        textTitle.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_PROGRESS) {
            // start task to get metadata
            final AudioItem audioItem = pendingItem;
            // Live streams fetch stream metadata unless their uri failed with -3 last time. Assets
            // are opened from the app's assets, and other tracks are read by uri with
            // FileMetadataTask. Each path stores its task in infoTask so it can be cancelled.
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // ignore previously failed html pages
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;

                        StreamMetadataCallback callback = new StreamMetadataCallback(audioItem);
                        StreamMetadataTask metaDataTask = new StreamMetadataTask(callback);
                        infoTask = metaDataTask;
                        metaDataTask.execute(new String[]{ audioItem.uri });

                    } else {
                        // return empty metadata object
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }

                } else {
                    // return audio metadata filled object
                    pendingItem = audioItem;

                    InfoCallback callback = new InfoCallback(audioItem);
                    FileMetadataTask task;
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        infoTask = assetTask;

                        try {
                            String assetName = audioItem.uri;
                            String assetPath = assetName;
                            // The asset path is the playlist's asset folder plus "/" plus the uri,
                            // for example folder "music" and uri "a.mp3" give "music/a.mp3". A
                            // null or empty folder uses the uri as it is.
                            String cachePath = (playlist != null) ? playlist.assetFolder : null;
                            if (cachePath != null && !"".equals(cachePath)) {
                                assetPath = cachePath + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{ assetFd });

                        } catch (IOException e) {
                            // On an open failure the fetch is abandoned and the error runnable is
                            // posted, closing the progress dialog with a toast.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable());
                            }
                        }

                    } else {
                        task = new FileMetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{ audioItem.uri });
                    }
                }

            } else {
                // No pending item, as can happen when the dialog is prepared after the item was
                // cleared; a posted runnable closes it with an error.
                if (handler != null) {
                    handler.post(new NoPendingItemRunnable());
                }
            }
        }
    }
    // Builds "title (album, artist, year)" and leaves out missing parts and their commas; a remote
    // item also gets its uri after a space. An untitled item uses its uri alone. For example,
    // title "T", artist "A" and year "Y" with no album give "T (A, Y)". The result is passed
    // through the listening_to string, and a null item passes an empty message.
    private String getListeningText(AudioItem audioItem) {
        String playerMessage = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean albumAvailable = album != null && album.length() > 0;
                boolean artistAvailable = artist != null && artist.length() > 0;
                boolean yearAvailable = year != null && year.length() > 0;

                if (albumAvailable || artistAvailable || yearAvailable) {
                    title += " (";
                    if (albumAvailable) {
                        title += album;
                        if (artistAvailable) {
                            title += ", " + artist;
                        }
                        if (yearAvailable) {
                            title += ", " + year;
                        }
                    } else if (artistAvailable) {
                        title += artist;
                        if (yearAvailable) {
                            title += ", " + year;
                        }
                    } else {
                        if (yearAvailable) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                playerMessage = title;
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                    playerMessage = title;
                }

            } else {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    playerMessage = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, playerMessage);
    }

    // Inflates the menu, pins the share item with its icon, and keeps the refresh item only for
    // expandable lists. In that case it also starts a spinner that was requested before the menu
    // existed.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Set the icon
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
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

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    // Each time the menu opens, the shuffle and repeat submenu items are checked from the stored
    // preferences, so they match changes made with the playback bar buttons.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }

                MenuItem checkedItem = submenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                    case OFF:
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkedItem = submenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Shuffle items, and repeat items when there is no list, end with handledAction false, so
    // super's answer decides the return value. Go-to-current always shows the "no current track"
    // toast. Refresh saves the scroll position and expands again. Share prefers the service's
    // now-playing text, adding the uri for remote items, then our list's current item, then the
    // app label. Stop sends the service its stop action.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledAction = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledAction = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledAction = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handledAction = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handledAction = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handledAction = false;
                }
                break;

            case R.id.share:
                String shareTitle;
                String shareMessage = "";
                // A prepared service's now-playing text is used even when it plays another
                // screen's list.
                if (audioService != null && audioService.isPrepared()) {
                    shareTitle = audioService.getNowPlayingText();
                    if (shareTitle != null && shareTitle.length() > 0 && !shareTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, shareTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareMessage.length() > 0) {
                                shareMessage += " ";
                            }
                            shareMessage += audioItem.uri;
                        }
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = getListeningText(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppLabels.getAppLabel(this, themeStyle));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                break;

            default:
                handledAction = false;
                break;
        }

        if (!handledAction) {
            handledAction = super.onOptionsItemSelected(item);
            if (handledAction) {
                return true;
            }

        } else {
            return true;
        }

        return false;
    }
}
