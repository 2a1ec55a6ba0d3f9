/*
 * Shows an audio playlist in a RecyclerView with a bottom bar of transport controls, and drives
 * playback through a bound AudioService. The playlist is either built at once from resource
 * arrays, or, when expandable, loaded, expanded and saved by Audio491040_PlaylistManager, whose
 * results come back as local broadcasts that PlaylistManagerReceiver handles. Service state
 * reaches the screen three ways: through onServiceConnected, through AudioServiceReceiver
 * broadcasts, and through a one-second seek-bar poll. Shuffle and repeat choices are kept in
 * shared preferences and pushed to both the activity's playlist and the service's playlist.
 * Long-press actions can set a track as a sound after a write-settings step and then a
 * storage-permission step, share it, show its track info, or control its cache; onStart sets up
 * the service binding and receivers and onStop releases them.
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

/**
 * Acts as the click listener for the transport buttons wired in onCreate, and as the item click
 * and long-click listener for PlaylistAdapter rows, so control and row events all land in this
 * class.
 */
public class Audio491040 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Last dominant toolbar color reported by onToolbarSwatchReady; it is also painted onto the
	 * music controls bar.
	 */
	private int toolbarColor;

	/**
	 * Service binding
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects; onStop calls
	 * unbindService only while this is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService and reset in onStop, so onStart does not issue a second bind while
	 * one is already in flight.
	 */
	private boolean serviceBinding = false;
	/**
	 * -1 means not yet resolved; onCreate fills it from the theme, and it is passed to
	 * AppLabels.getAppLabel when the share text falls back to the app label.
	 */
	int appColor = -1;

	/**
	 * Used when requesting user permission to set ringtone,
	 * notification sound, or alarm sound
	 */
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode holds the sound request (1 ringtone, 2 notification, 3 alarm) and
	 * pendingRequestResult holds the playlist index; -1 means nothing is pending, and the code
	 * resets the two together.
	 */
	private int pendingRequestResult = -1;

	/**
	 * Used for detecting a change in screen orientation
	 */
	private int displayRotation = -1;

	/**
	 * Replaced in onStart with the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Playlist used for Audio items.
	 */
	private Playlist playlist;

	/**
	 * Manages playlist item cache management via the AudioCache service.
	 */
	private AudioCacheService cacheService;
	/**
	 * True while the cache connection is live; cleared together with pendingLoader on disconnect.
	 */
	private boolean cacheBound;
	private AudioCacheApi pendingLoader;

	/**
	 * Used to display informational messages
	 */
	private Toast toast = null;

	/**
	 * Colors used for the music controls
	 */
	private int activeColor = -536870913;
	/**
	 * Starting tints, which applyToolbarTheme replaces from the toolbar theme or from the swatch
	 * foreground color.
	 */
	private int inactiveColor = -536870913;

	/**
	 * Context menu and share options
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * shareVisible decides whether the share action stays in the options menu; the other flags
	 * gate both the matching context menu entries and their handlers.
	 */
	private boolean shareVisible = true;

	/**
	 * Flipped on every blink tick; the next tick shows the time when this is true and hides it
	 * when it is false.
	 */
	private boolean blinkVisible = false;

	/**
	 * RecyclerView list of Audio items
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recycler;

	/**
	 * The receiver broadcast manager is used to receive notifications of audio player updates.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Refresh action in the options menu
	 */
	private MenuItem refreshItem;
	/**
	 * refreshPending records that the progress action was requested before the refresh menu item
	 * existed; onCreateOptionsMenu applies it once the item is found. refreshNeeded decides
	 * whether the refresh item is kept and is derived from whether the playlist is expandable.
	 */
	private boolean refreshPending;
	private boolean refreshNeeded;

	/**
	 * Indicate whether or not the activity is showing the track info dialog
	 */
	boolean showingTrackInfo;

	/**
	 * isNewHtml compares this with a live stream's URI to decide whether stream metadata must be
	 * fetched again; it is volatile so reads on any thread see the latest write, and it survives
	 * recreation through the saved state.
	 */
	volatile String lastHtml;

	/**
	 * Item whose track info is currently being loaded
	 */
	AudioItem pendingItem;

	/**
	 * The most recent metadata loader task. This should always be set
	 * to null when the task is complete or canceled.
	 */
	TrackInfoTask pendingTask;

	/**
	 * These fields contain dialog information which must be saved when
	 * the application shuts down and restarted when it is restored
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Vertical scroll of the track info dialog. It is saved only while the dialog is showing,
	 * reapplied by a post in onPrepareDialog, and reset to 0 whenever new info is loaded.
	 */
	int trackInfoScroll;
	/**
	 * The inflated layout of dialog 2; onPrepareDialog fills it from the info fields and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Used to wait for playlist to load before playing selected item
	 */
	private int autoPlayTrack = -1;

	/**
	 * When set, the first track plays once the service connects or the playlist adapter is
	 * refreshed with a service present; onCreate clears it and each path that serves it clears it
	 * again.
	 */
	private boolean autoPlayFirst;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retained;

	/**
	 * Task used to synchronize cache states with the playlist
	 */
	private CacheSyncTask trackInfoTask;

	/**
	 * Text shown as the track title
	 */
	private String statusText;

	/**
	 * Indicate whether or not the playlist can be refreshed
	 */
	private boolean playlistExpandable;

	/**
	 * Created while the activity is constructed, so it posts to the main looper; metadata
	 * callbacks switch dialogs through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * The views below are looked up lazily; onStop nulls trackTitleView and seekBar so they are
	 * found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Connection used to establish connection with audio service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef; audioService may end up null, and
			// the checks below allow for that.
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Refresh the seek bar, title and buttons as soon as service state can be read.
			updateSeekBar();
			// A service already paused on this playlist makes the time display blink again.
			if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
				(audioService.getState() == AudioService.PlayerState.Paused)) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// Reconcile the playlists. A service with no playlist gets ours without starting
			// playback. A service holding the same playlist keeps its copy, which this activity
			// and the adapter then adopt. A different non-empty service playlist is left alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// Set the audioService playlist to our playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the service's copy, which may be shuffled
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A track requested by the starting intent is played after the reconciliation and
				// takes precedence over autoPlayFirst; both are cleared so each fires once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else {
					if (autoPlayFirst) {
						playTrackAt(0);
						autoPlayFirst = false;
					}
				}
			}
			// The icons follow the saved preferences rather than the service's own modes.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The shared cache file is selected before mergeAndDelete is called with this
			// activity's own cache file name.
			LocalBinder binder = (LocalBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio491040_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Timer task which blinks the time text while the player is paused
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Ticks that come before the time view has been looked up do nothing and leave
			// blinkVisible unchanged.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Runnable timer task which updates the seek bar
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every 1000 ms while the service reports playing, so a pause or stop
			// ends the loop; a position of -1 is shown as 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Called when a specific playlist item is clicked. This method starts
	 * audio playback of the selected track.
	 * @param index		index of the clicked item
	 */
	@Override
	public final void onItemClick(int index) {
		// Make sure we only process a valid click.
		if (index < 0) return;
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// Each entry's group id names the action (6 track info, 1 ringtone, 2 notification, 3
		// alarm, 4 share) and its item id carries the playlist index; onContextItemSelected
		// decodes both. An invalid index gets no entries.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					// Without an item the header is generic and no track info entry is added, but
					// the sound and share entries still are.
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// Ringtone is offered only when hasTelephony reports true.
				if (ringtoneAllowed && hasTelephony()) {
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio491040_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when the system write-settings screen is opened. The result
		// code is not consulted; permission is checked again instead. If it is now granted, the
		// saved request moves on to the storage permission step; otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Permission was granted; now run the permission request
				if ((pendingRequestCode != -1) &&
						(pendingRequestResult != -1)) {
					requestStoragePermission(pendingRequestCode, pendingRequestResult);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestResult = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this activity's playlist to the service and starts its current track,
			// index 0 when there is no playlist; player type 0 matches the value onStart uses when
			// binding.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", index);
					intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous and next go to the service;
				// otherwise only the local selection moves and the list is redrawn.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles based on the saved preference, not on the playlist's own field.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch (mode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids carry the playlist index set in onCreateContextMenu, so -1 goes to super. A
		// case that breaks out of the switch still returns true at the end.
		int index = item.getItemId();
		if (index != -1) {
			Intent intent = null;
			int groupId = item.getGroupId();
			switch (groupId) {
			// Setting a sound needs write-settings permission first and storage permission second;
			// both steps record the sound type and index in the pending fields.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						// Already has permission; request external file access
						requestStoragePermission(1, index);
					} else {
						// Need permission for action Manage Write Settings
						requestWriteSettingsPermission(1, index);
					}
					return true;
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						// Already has permission; request external file access
						requestStoragePermission(2, index);
					} else {
						// Need permission for action Manage Write Settings
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						// Already has permission; request external file access
						requestStoragePermission(3, index);
					} else {
						// Need permission for action Manage Write Settings
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}
				break;
			case 4:
				// Share turns the item into text and sends it with ACTION_SEND; a missing playlist
				// or item shows a toast instead.
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String message = describeItem(selectedItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
									AppLabels.getAppLabel(this, appColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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
			// Track info stores the item for onPrepareDialog, which starts the metadata load when
			// showDialog(3) prepares the progress dialog.
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				return true;
			// Download-and-play applies only to downloadable items that are not live. The play
			// intent carries the track index, playlist id, manager prefix, optional title and a
			// pending load intent, and it is wrapped in a PendingIntent for the cache service to
			// use after the download.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
						// Each PendingIntent gets a fresh request code from IdGenerator, because
						// the system treats PendingIntents that differ only in their extras as the
						// same one.
						int requestSerial = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent(
							"com.dev.app.aghani.chadia.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_MANAGER_PREFIX", Audio491040_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dev.app.aghani.chadia.extra.TITLE", title);
						}
						Intent loadIntent = Audio491040_PlaylistManager.createLoadIntent(this, "Audio491040_playlist.json");
						playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestSerial, playIntent, 0);
						if (pendingIntent != null) {
							// With a bound cache service the download starts directly; otherwise a
							// DOWNLOAD intent carrying the same URI and autoplay data starts the
							// cache service.
							if (cacheService != null) {
								cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
							} else {
								intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", true);
								intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						return true;
					}
				}
				break;
			// Queue-only download: it has the same eligibility as group 11 but no autoplay.
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
						if (cacheService != null) {
							cacheService.queueDownload(selectedItem.uri);
						} else {
							intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			// Cancelling needs the bound cache service; there is no intent fallback.
			case 13:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop (groups 16 and 17) act only when the index is the current track of
			// the playlist the service holds; startPosition and play-when-ready are reset before
			// the action is sent.
			case 16:
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrent = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(servicePlaylist)) {
						isCurrent = playlist.isCurrentIndex(index);
					}
					if (isCurrent) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrent = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(servicePlaylist)) {
						isCurrent = playlist.isCurrentIndex(index);
					}
					if (isCurrent) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			// Restart sets the cached progress to 0, and for the current track it also seeks the
			// player to 0. The list is redrawn, and true returned, only when something changed and
			// an adapter exists.
			case 18:
				if (audioService != null && playlist != null) {
					boolean isCurrent = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (playlist.isSamePlaylist(servicePlaylist)) {
						isCurrent = playlist.isCurrentIndex(index);
					}
					boolean needRefresh = false;
					if (isCurrent) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getTrackUri(index), 0);
						}
						needRefresh = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getTrackUri(index), 0);
							needRefresh = true;
						}
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Delete goes straight to a bound cache service, or else through a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedItem.uri);
						} else {
							intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The local broadcast manager is obtained here because onStart registers receivers with
		// it.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio491040_activity_title);

		// Inflates the music controls in place of the stub; -1 is View.NO_ID, so the inflated root
		// keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// A button may already be cached; each control that is found gets this activity as its
		// click listener.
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
		// The layout must contain the recycler, since it is used without a null check.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		if (appColor == -1) {
			appColor = AppLabels.getThemeColor(this);
		}
		// triedReload records that a track-info load was running when the state was saved.
		boolean triedReload = false;
		// Restores the fields written by onSaveInstanceState, under the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				triedReload = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScroll = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// A non-negative AutoPlayTrack extra asks for that track once the service and playlist
			// are ready.
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// If the manager is not already loading, an expandable playlist is loaded from its saved
		// file with a max age of 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 when track info
		// was showing or being fetched. A fixed playlist is instead built at once from the
		// resource arrays, using the saved shuffle and repeat modes.
		if (!Audio491040_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio491040_track_types,
				R.array.Audio491040_track_files);
			if (playlistExpandable) {
				long maxAgeMilliSecs = 86400000L;
				if (showingTrackInfo || triedReload) {
					maxAgeMilliSecs = 0;
				}
				refreshNeeded = true;
				loadPlaylist(maxAgeMilliSecs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio491040/playlist_925232_532887_491040";
				Playlist.PlaylistExpander resourceExpander = expander.loadFromResources(this,
					R.array.Audio491040_track_files,
					R.array.Audio491040_track_titles,
					R.array.Audio491040_track_descriptions,
					R.array.Audio491040_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// A load is already in flight: on a fresh start the refresh flags are derived from the
			// resources, and a running expansion shows the progress action.
			if (savedInstanceState == null) {
				int playlistResid = R.array.Audio491040_track_types;
				refreshNeeded = Playlist.isExpandable(this, playlistResid, R.array.Audio491040_track_files);
				playlistExpandable = refreshNeeded;
			}
			if (Audio491040_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is stored for later orientation checks; applyToolbarTheme(-1) takes the
		// control tints from the theme.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the collected track info; both ways of closing it clear showingTrackInfo
		// so it is not restored later.
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		// Dialog 3 is an indeterminate progress dialog shown while metadata loads. Cancelling it
		// cancels the task and removes the dialog, so the next showDialog(3) builds it anew.
		case 3:
			ProgressDialog loadDialog = new ProgressDialog(this);
			loadDialog.setMessage(getString(R.string.getting_track_info));
			loadDialog.setIndeterminate(true);
			loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return loadDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When shareVisible is set, the share action is shown permanently in the app bar with its
		// icon; otherwise it is removed.
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// remove menu items if they're not enabled
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when a refresh is possible; a progress request made before
		// the menu existed is applied now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			// remove menu items if they're not enabled
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The pending metadata task is cancelled and its references dropped, and the blink timer
		// is stopped before the base teardown runs.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		String message;
		switch (item.getItemId()) {
		// This item does not jump to a track; it only shows a toast.
		case R.id.goto_current_track:
			processed = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// The share text prefers the service's now-playing text when the service is prepared,
		// adding the URI for remote items. Otherwise it describes the playlist's current item, and
		// the app label is the last fallback.
		case R.id.share:
			processed = true;
			String shareText = "";
			if ((audioService != null) && (audioService.isPrepared())) {
				message = audioService.getNowPlayingText();
				if ((message != null) && (message.length() > 0) &&
					(!message.equals(getString(R.string.no_track)))) {
					shareText = getString(R.string.listening_to, message);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.isRemote())) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else {
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = describeItem(playlist.getCurrentItem());
				}
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
					AppLabels.getAppLabel(this, appColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			break;
		// The scroll position and player state are saved before expansion replaces the playlist.
		case R.id.refresh:
			processed = true;
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			processed = true;
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		// processed stays false for the shuffle items, so super.onOptionsItemSelected also
		// receives them after the mode is applied.
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			applyShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			applyShuffleMode(shuffleMode, null);
			break;
		// Repeat items are handled only while a playlist is loaded; otherwise they fall through to
		// super.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				processed = true;
				repeatMode = Playlist.RepeatMode.OFF;
				applyRepeatMode(repeatMode, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				processed = true;
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				applyRepeatMode(repeatMode, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				processed = true;
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				applyRepeatMode(repeatMode, null);
			}
			break;
		default:
			break;
		}
		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		// The list position and player state are saved each time the activity leaves the
		// foreground.
		super.onPause();
		savePlaybackState();
		retained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView title;
		View heading;
		View line;
		TextView value;
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// Fills the track info view from the info fields. Each optional section hides its heading,
		// divider and value together when its text is empty, and a missing title falls back to a
		// placeholder string.
		case 2:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						String trackTitle = infoTitle;
						if ((trackTitle == null) || (trackTitle.length() == 0)) {
							trackTitle = getString(R.string.track_has_no_title);
						}
						title.setText(trackTitle);
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					value = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((infoArtist != null) && (infoArtist.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (value != null) {
							String artistName = infoArtist;
							value.setText(artistName);
							value.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (value != null) value.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					value = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (value != null) {
							String albumName = infoAlbum;
							value.setText(albumName);
							value.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (value != null) value.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					value = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((infoYear != null) && (infoYear.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (value != null) {
							String year = infoYear;
							value.setText(year);
							value.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (value != null) value.setVisibility(View.GONE);
					}
					heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
					line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
					value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (value != null) {
							String shoutcast = infoShoutcast;
							value.setText(shoutcast);
							value.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (value != null) value.setVisibility(View.GONE);
					}
					heading = (View) trackInfoView.findViewById(R.id.description_heading);
					line = (View) trackInfoView.findViewById(R.id.description_line);
					value = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((infoDescription != null) && (infoDescription.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (value != null) {
							String description = infoDescription;
							value.setText(description);
							value.setVisibility(View.VISIBLE);
							// The saved scroll is applied in a post, after the dialog's content
							// has been laid out.
							ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								final ScrollView sv = scroll;
								scroll.post(new Runnable(){
									@Override
									public final void run() {
										sv.scrollTo(0, trackInfoScroll);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (value != null) value.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Starts the metadata load for pendingItem each time the progress dialog is prepared.
		case 3:
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream fetches stream metadata only when its URI differs from lastHtml;
				// otherwise the dialog opens at once with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						StreamMetadataTask.Callback callback = new TrackItemListener(this, item);
						StreamMetadataTask task = new StreamMetadataTask(callback);
						pendingTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
						@Override
						public void onTrackInfoReady(AudioItem info) {
							// No tags (null) shows the playlist item's own fields.
							final AudioItem tags = (info != null) ? info : item;
							// The callback clears the pending fields at once, then posts the
							// dialog switch to the handler so the view work runs on the main
							// looper. The description comes from the playlist item, not from the
							// tags.
							pendingTask = null;
							pendingItem = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									infoTitle = tags.title;
									infoAlbum = tags.album;
									infoArtist = tags.artist;
									infoYear = tags.year;
									infoShoutcast = "";
									infoDescription = item.description;
									trackInfoScroll = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					};
					// Assets are opened by file descriptor, with the playlist's asset folder as a
					// prefix when one is set; for example, folder a and uri b.mp3 give a/b.mp3.
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						pendingTask = task;
						try {
							String fileName = item.uri;
							String folder = (playlist != null) ? playlist.assetFolder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						// Other items are read by FileMetadataTask from their URI.
						FileMetadataTask loader = new FileMetadataTask(callback);
						pendingTask = loader;
						loader.execute(item.uri);
					}
				}
			} else if (handler != null) {
				// With no item to load, InfoNotFoundTask is posted instead.
				handler.post(new InfoNotFoundTask(this));
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		MenuItem subItem;
		SubMenu subMenu;

		// Checks the submenu entry that matches the saved shuffle preference.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int subItemId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					subItemId = R.id.shuffle_mode_off;
				} else {
					subItemId = R.id.shuffle_mode_on;
				}
				subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		// Does the same for repeat; an unknown mode falls back to the off entry.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int subItemId;
				switch (repeatMode) {
					case OFF:
						subItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
					default:
						subItemId = R.id.repeat_mode_off;
						break;
				}
				subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the sound types passed by requestStoragePermission, and the
		// track index comes from pendingRequestResult. A denial does nothing beyond clearing the
		// pending fields.
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingRequestResult, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingRequestResult, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) &&
				(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingRequestResult, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared after every result, including codes handed to super.
		pendingRequestCode = -1;
		pendingRequestResult = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are re-synced on restart: an EXPANDED status expands again and
		// a SAVED status reloads with a one-day max age; any other status leaves the playlist
		// alone.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio491040_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// onCreate reads this back and, when present, asks for a playlist load with max age 0.
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the view only while the dialog is showing; otherwise no scroll
		// key is written and onCreate restores 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scroll = (View) trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScroll = scroll.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScroll);
			}
		}
		state.putString("TrackInfoTitle", infoTitle);
		state.putString("TrackInfoAlbum", infoAlbum);
		state.putString("TrackInfoArtist", infoArtist);
		state.putString("TrackInfoYear", infoYear);
		state.putString("TrackInfoShoutcast", infoShoutcast);
		state.putString("TrackInfoDescription", infoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshPending);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service, starting it if needed.
		if ((!serviceBound) && (!serviceBinding)) {
			// serviceBinding blocks a second bind until onStop resets it; BIND_AUTO_CREATE creates
			// the service if it is not running.
			serviceBinding = true;
			Intent playIntent = new Intent("com.dev.app.aghani.chadia.audio.action.START",
					null, this, AudioService.class);
			playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered on start and unregistered in onStop; the null checks avoid
		// registering it twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.aghani.chadia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.aghani.chadia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.aghani.chadia.Audio491040.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.aghani.chadia.Audio491040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.aghani.chadia.Audio491040.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.aghani.chadia.Audio491040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.aghani.chadia.Audio491040.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Syncs the controls at once; until onServiceConnected runs, they show the no-track state.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless a save is already running.
		if (playlistExpandable && (!Audio491040_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}

		// The cache sync task is cancelled here because it reads this activity's fields.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Cached views are dropped so later lookups start fresh, and the refresh progress is
		// cleared.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int dominantColor, int foregroundColor) {
		// -1 means no dominant color was found. The foreground color is still applied, and a -1
		// there makes applyToolbarTheme use the theme instead.
		if (dominantColor != -1) {
			toolbarColor = dominantColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(foregroundColor);
	}

	/**
	 * Overridden with an empty body, so the base class's handling of this hint does not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Called with stream metadata for a live item. It clears the pending load and posts the dialog
	 * switch to the handler; artist, album and year are emptied for streams.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// StreamMetadata.empty() is compared by identity, as a marker for no data.
					boolean loadedRemoteTitles =
							(metadata != null) && (metadata != StreamMetadata.empty());
					String additionalInfo = "";
					if (loadedRemoteTitles) {
						String lineFeed = System.getProperty("line.separator");
						infoTitle = item.title;
						// With metadata, the song title is appended after two line separators; for
						// example, title Radio and song Tune give Radio, a blank line, then Tune.
						// A non-zero status selects the online text, followed by listener counts
						// and bitrate in the extra section.
						if (metadata.getSongTitle().length() > 0) {
							infoTitle += lineFeed + lineFeed + metadata.getSongTitle();
						}
						additionalInfo =
								getString((metadata.status != 0) ?
										R.string.metadata_status_online : R.string.metadata_status_offline) +
										lineFeed +
										getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
										lineFeed +
										getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
										lineFeed +
										getString(R.string.metadata_max_listeners, metadata.maxListeners) +
										lineFeed +
										getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						infoTitle = item.title;
					}
					infoShoutcast = additionalInfo;

					infoArtist = "";
					infoAlbum = "";
					infoYear = "";

					infoDescription = item.description;
					trackInfoScroll = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URI that differs from lastHtml; while lastHtml is null, any non-null URI
	 * counts as new.
	 */
	private boolean isNewHtml(String html) {
		return (html != null) && (!html.equals(lastHtml));
	}

	// =============================================================================================
	// Inner classes
	// =============================================================================================

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the activity's playlist and
		 * both services through it on a background thread.
		 */
		Audio491040 activity;

		@Override
		protected final Object doInBackground(Object[] paramArgs) {
			// Returns whether any cache entry changed, so onPostExecute knows whether to redraw
			// the list.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if ((playlist != null) && (activity.cacheService != null)) {
				// hasWifi decides whether a cached file counts as present, and hasNetwork decides
				// whether queued entries are queued again.
				boolean hasWifi = NetworkUtils.isStorageAvailable();
				boolean hasNetwork = NetworkUtils.isDownloadAllowed();
				// With a bound audio service, entries also get their play state. The current item
				// is AudioItem.empty() when the service holds another playlist, so isCurrentItem
				// compares against an empty item.
				if (activity.audioService != null) {
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playing) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int size = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int index = 0; (index < size) && (!isCancelled()); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem item = activity.cacheService.getCacheItem(url);
								// A kept item loses its flag unless storage is available and the
								// cached file is still on disk.
								if (item.inGlobalCache) {
									if (!(hasWifi && activity.cachedFileExists(item.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (hasWifi && activity.cachedFileExists(item.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = item.state;
								// Queued items are queued again whenever downloads are allowed, except
								// live or non-downloadable ones.
								if (hasNetwork && (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
										activity.cacheService.queueDownload(audioItem.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& ((!playing) || (!isCurrentItem))) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED when paused. A player that is neither playing
							// nor paused leaves the state untouched.
							if (playing && isCurrentItem) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemState(url, playState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service, only the kept-flag and downloaded-file checks
					// run; play states are not touched.
					int size = activity.playlist.size();
					for (int index = 0; (index < size) && (!isCancelled()); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem item = activity.cacheService.getCacheItem(url);
								if (item.inGlobalCache) {
									if (hasWifi && activity.cachedFileExists(item.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(url, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (hasWifi && activity.cachedFileExists(item.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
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
			Boolean needsRefresh = (Boolean) result;
			// Redraws only when something changed and the task was not cancelled.
			if ((!isCancelled()) && (needsRefresh) && (activity.recycler != null)) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * BroadcastReceiver class for receiving information broadcast
	 * from the audio service regarding updates to the audio playback
	 * state, position, now-playing text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service holds a different playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dev.app.aghani.chadia.extra.STATE");
				intent.getIntExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state name is missing or unknown, so the service must
				// send PlayerState names.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
				// Stopped resets the bar and the time; the title is blanked unless it already
				// shows the no-track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseVisibility(false);
					stopTimeBlink();
					if ((statusText != null) &&
							(!statusText.equals(getString(R.string.no_track)))) {
						setTitleText("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						String title = audioService.getNowPlayingText();
						setTitleText(title);
					}
					updatePlayPauseVisibility(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseVisibility(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseVisibility(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the list so the rows can reflect the new state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra resets the bar to 0.
					int seekPosition = intent.getIntExtra("com.dev.app.aghani.chadia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeText = TimeFormat.format(seekPosition);
					setCurrentTimeText(timeText);
				}
			} else if ("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dev.app.aghani.chadia.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the player is stopped, new text blanks the
				// title unless it already reads no_track.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null) &&
							(audioService.getState() == AudioService.PlayerState.Stopped) &&
							(statusText != null) &&
							(!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				setTitleText(text);
			} else if ("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.dev.app.aghani.chadia.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.dev.app.aghani.chadia.extra.ERROR_MESSAGE");
				// An error message replaces the title text.
				if (error != null) {
					setTitleText(error);
				}
			}
		}
	}

	/**
	 * BroadcastReceiver class for messages from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * BroadcastReceiver class used for broadcast messages from the
	 * SetRingtoneService that are sent to the audio playlist activity
	 * when a sound has been set or an error condition has occurred.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both actions are received but cause no change here.
			if ("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				/* no action */
			} else if ("com.dev.app.aghani.chadia.SetRingtoneService.ERROR".equals(action)) {
				/* no action */
			}
		}
	}

	/**
	 * BroadcastReceiver class used for broadcast messages
	 * from the PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean matches = false;
			Playlist expandedPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			if ("com.dev.app.aghani.chadia.Audio491040.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// matches is computed against the old playlist, before it is replaced, so the
				// service is updated only if it had no playlist or held this same one.
				matches = ((audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSamePlaylist(playlist))));
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				// getCurrentPlaylist hands over the loaded playlist. A null result leaves the current
				// one in place.
				Playlist loadedPlaylist = Audio491040_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The saved modes override whatever modes the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					showFromLoaded(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// The loaded playlist is saved back at once.
					savePlaylist();
					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
							(audioService.getState() == AudioService.PlayerState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.dev.app.aghani.chadia.Audio491040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so it is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.dev.app.aghani.chadia.Audio491040.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				matches = ((audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSamePlaylist(playlist))));
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				// Unlike the loaded case, nothing is saved here; the expand intent already asked
				// for a save.
				expandedPlaylist = Audio491040_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					showFromLoaded(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Hidden even when getCurrentPlaylist returned null, so the progress action never stays
				// on.
				hideRefreshAction();
			} else if ("com.dev.app.aghani.chadia.Audio491040.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dev.app.aghani.chadia.Audio491040.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error needs handling here: it clears the progress action.
				// valueOf throws on a status name it does not know.
				String statusName = intent.getStringExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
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

	private boolean canWriteSettings() {
		boolean canWrite;
		// Write-settings became a runtime grant in API 23; earlier versions report true.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	private boolean hasTelephony() {
		boolean telephonyEnabled = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as telephony being present; otherwise any phone
		// type except NONE counts.
		if (manager == null) {
			telephonyEnabled = true;
		} else {
			if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				telephonyEnabled = true;
			}
		}
		return telephonyEnabled;
	}

	private boolean cachedFileExists(String path) {
		// False without a bound cache service or a non-empty file name; otherwise checks the
		// resolved cache path on disk.
		return (cacheService != null) && (path != null) && (path.length() > 0) &&
			new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's selection. Both
	 * callers assign it to playlist first, so contentEquals compares the service's playlist with
	 * the loaded one.
	 */
	private void showFromLoaded(Playlist loadedPlaylist) {
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validateState();
				if (!servicePlaylist.contentEquals(playlist)) {
					// A service holding a different playlist is left untouched: neither its
					// playlist nor the loaded index changes.
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// Keep the track the service is playing selected in the loaded playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is used only if its item still matches the playing item.
					// Otherwise the playing item is looked up in the loaded playlist, first as an
					// item and then by URI. For example, if service index 4 holds another item and
					// the playing item is at 2 in the loaded list, 2 is selected.
					if ((index == -1) ||
							(!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied even when the contents already match.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Records the request, then asks the user before opening the system screen; the result comes
	 * back through onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, int requestResult) {
		pendingRequestCode = requestCode;
		pendingRequestResult = requestResult;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the write-settings screen for this app package.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.dev.app.aghani.chadia"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestResult = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestResult = -1;
				}
			}
		);
	}

	/**
	 * Formats an item for sharing. For example, title Song, artist A and year 1999 give Song (A,
	 * 1999), and a remote item gets a space and its URI appended. Without a title the URI alone is
	 * used, and every result is passed through the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String info = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);
			if (hasArtist || hasAlbum || hasYear) {
				info = title + " (";
				if (hasArtist) {
					info += artist;
					if (hasAlbum) {
						info += ", " + album;
					}
					if (hasYear) {
						info += ", " + year;
					}
				} else {
					if (hasAlbum) {
						info += album;
						if (hasYear) {
							info += ", " + year;
						}
					} else {
						if (hasYear) {
							info += year;
						}
					}
				}
				info += ")";
				title = info;
			}
			if (item.isRemote()) {
				if (title.length() > 0) {
					info = title + " ";
				} else {
					info = title;
				}
				info += item.uri;
			} else {
				info = title;
			}
		} else {
			if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
				info = item.uri;
			}
		}
		info = getString(R.string.listening_to, info);
		return info;
	}

	/**
	 * True when the service holds this same playlist, whether it is playing, paused or stopped;
	 * the play state is not checked.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playing = false;
		if ((audioService != null) && (playlist != null)) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				playing = true;
			}
		}
		return playing;
	}

	private void applyToolbarTheme(int toolbarTextColor) {
		ImageView indicator;

		// -1 takes the active tint from the toolbar theme's text color; any other value is used as
		// given.
		if (toolbarTextColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context toolbarThemeRes = ThemeUtils.getStyle(this, toolbarTheme);
				int color = ThemeUtils.getTextColor(toolbarThemeRes);
				activeColor = color;
			}
		} else {
			activeColor = toolbarTextColor;
		}

		// The inactive tint is the theme's secondary color derived from the active one, or the
		// active color itself when there is no toolbar theme. Transport controls and times use the
		// active tint, while shuffle and repeat start inactive until their update methods run.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context toolbarThemeRes = ThemeUtils.getStyle(this, toolbarTheme);
			inactiveColor = ThemeUtils.getSecondaryColor(toolbarThemeRes, activeColor);
		}

		// Controls bar play icon
		indicator = (ImageView) findViewById(R.id.play);
		if (indicator != null) {
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Controls bar pause icon
		indicator = (ImageView) findViewById(R.id.pause);
		if (indicator != null) {
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(activeColor);
		}

		// Controls bar prev icon
		indicator = (ImageView) findViewById(R.id.prev);
		if (indicator != null) {
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Controls bar next icon
		indicator = (ImageView) findViewById(R.id.next);
		if (indicator != null) {
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Controls bar shuffle icon
		indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Controls bar repeat icon
		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Controls bar total time
		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(activeColor);
		}
	}

	/**
	 * Sets the mode on the activity playlist and the service's playlist and shuffles both, except
	 * that the service copy is not shuffled again when it already has the same order as ours. The
	 * mode is stored under PLAYLIST_MODE with a synchronous commit.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String resultMessage) {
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
				boolean shuffled = false;
				if (playlist != null) {
					if (servicePlaylist.hasSameOrder(playlist)) {
						shuffled = true;
					}
				}
				if (!shuffled) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((resultMessage != null) && (resultMessage.length() > 0)) {
			showToast(resultMessage);
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, then stores it under REPEAT_MODE,
	 * the key getSavedRepeatMode reads.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String resultMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((resultMessage != null) && (resultMessage.length() > 0)) {
			showToast(resultMessage);
		}
	}

	private void requestStoragePermission(int requestCode, int requestResult) {
		pendingRequestCode = requestCode;
		pendingRequestResult = requestResult;
		// Without storage permission, an explanation is shown first if the system asks for one, or
		// else the permission is requested directly; the answer arrives in
		// onRequestPermissionsResult with the sound-type request code. With permission, the sound
		// is set at once and the pending fields are cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user that storage access is needed and wait for the response
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio491040.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestResult = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRequestResult = -1;
						}
					}
				);
			} else {
				// Storage permission has not been granted yet. Request it directly.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setAsSound(requestResult, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(requestResult, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(requestResult, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRequestResult = -1;
		}
	}

	private static String getEventName() {
		// Lower-cases "Audio" and adds the suffix, giving audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int soundType) {
		int soundTypeResId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			soundTypeResId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types have names; any other type throws.
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(soundTypeResId);
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing maxAgeMilliSecs along; the
	 * outcome comes back as a broadcast that PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent(
				"com.dev.app.aghani.chadia.Audio491040.PlaylistManager.action.LOAD", null,
				this, Audio491040_PlaylistManager.class);
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491040_playlist.json");
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	private void setAsSound(int position, int soundType) {
		// Needs mounted external storage. A live stream is refused, and a ringtone is refused when
		// hasTelephony is false; otherwise the item, asset folder and sound type go to
		// SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Playlist workingPlaylist = playlist;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String soundTypeName = getSoundTypeName(soundType);
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, soundTypeName),
							Toast.LENGTH_LONG).show();
						return;
					}
					if ((hasTelephony()) || (soundType != RingtoneManager.TYPE_RINGTONE)) {
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_FOLDER", workingPlaylist.assetFolder);
						setIntent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(setIntent);
					} else {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundTypeName = getSoundTypeName(soundType);
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, soundTypeName),
				Toast.LENGTH_LONG).show();
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(
			"com.dev.app.aghani.chadia.Audio491040.PlaylistManager.action.SAVE", null,
			this, Audio491040_PlaylistManager.class);
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491040_playlist.json");
		// The playlist is handed to the manager before the SAVE intent is sent, so it is in place
		// when the intent is handled.
		Audio491040_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Writes the first fully visible row, the player state and the current track to this
	 * activity's own preferences; refreshPlaylistAdapter scrolls back to listIndex.
	 */
	void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			// No completely visible item; fall back to the top of the list.
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setTitleText(String text) {
		// statusText is kept even when the view is missing, so it can be saved and restored.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Starts a rebuild of the playlist from the resource arrays. An empty expander with the saved
	 * modes becomes the manager's current playlist, the intent names the arrays and the file, and
	 * SAVE_AFTER_EXPANDING asks for the result to be stored. The progress action stays on until
	 * PLAYLIST_EXPANDED or an expansion error hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.dev.app.aghani.chadia.Audio491040.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio491040_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// id and ownerClassName must match those used in onCreate so both paths build the same
		// playlist.
		expander.id = "Audio491040/playlist_925232_532887_491040";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio491040_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491040_track_files);
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491040_track_titles);
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491040_track_descriptions);
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491040_track_types);
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491040_playlist.json");
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter once and later swaps its playlist, then restores the saved list
	 * position. A pending auto-play is served when the service is stopped or loading, or is paused
	 * on another playlist. In every other case the request is dropped.
	 */
	void refreshPlaylistAdapter() {
		if (recycler == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist.
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_audio491040));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the row stored by savePlaybackState, or to 0 when none was stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Without a service reference, any autoplay request is left for onServiceConnected.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPreparing()) {
						playTrackAt(autoPlayTrack);
					} else {
						if (audioService.isPaused()) {
							if (!matches) {
								playTrackAt(autoPlayTrack);
							}
						}
					}
					// A requested track is cleared after one attempt, whether or not it played.
					autoPlayTrack = -1;
				} else if (autoPlayFirst) {
					boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPreparing()) {
						playTrackAt(0);
					} else {
						if (audioService.isPaused()) {
							if (!matches) {
								playTrackAt(0);
							}
						}
					}
				} else {
					return;
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * valueOf throws if the stored name is not a RepeatMode. The playlist, service and OFF
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		String repeatName;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Follows the same rules as getSavedRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String shuffleName;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Selects the index in the activity playlist first, so the service receives the playlist with
	 * that selection, then starts the play action. Nothing plays without an adapter item at the
	 * index or a service reference.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem selectedItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		if (adapter != null) {
			selectedItem = (AudioItem) adapter.getItem(index);
		}
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setPlayWhenReady(false);
				Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
				intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", index);
				startService(intent);
				// trackTitleView is dropped so the next title update looks it up again. An unbound
				// service is bound with the play intent; a bound one refreshes the seek bar at
				// once.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * The same listener handles both buttons and tells them apart by the button argument.
	 */
	private void showConfirmDialog(String message,
			final DialogInterface.OnClickListener onListener,
			final DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onListener);
		builder.setNegativeButton(android.R.string.cancel, onListener);
		builder.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the current one instead of
	 * queueing behind it.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Shows a progress view in place of the refresh icon; when there is no menu item yet,
	 * refreshPending defers it to onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Restores the refresh icon and clears any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshPending = false;
	}

	/**
	 * Does nothing until the time view has been looked up. After that it stops the timer and
	 * forces the time visible, so stopping mid-blink does not leave it hidden.
	 */
	void stopTimeBlink() {
		if (blinkTimer != null) {
			if (timeCurrentView != null) {
				blinkTimer.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing is true and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean synchronizedState =
			((playing) && (isPlayingCurrentPlaylist()));

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (synchronizedState) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (synchronizedState) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; every other mode uses the shuffle
	 * drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicator;
		indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted active and
	 * OFF inactive; in ALL_TRACKS the second setColorFilter call replaces the first.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator;
		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Finds the seek bar again on each call. With the service on this playlist, it shows the
	 * duration and position, polls while playing and forwards user drags to seekTo. Otherwise it
	 * disables the bar and resets the times, buttons and title to the no-track state.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is set yet or it reads
					// no_track.
					if ((trackTitleView == null) ||
							(statusText == null) ||
							(statusText.equals(getString(R.string.no_track)))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String positionText = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(positionText);
					String totalText = "0:00";
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						totalText = TimeFormat.format(totalTime);
					}
					setTotalTimeText(totalText);
					if (audioService.isPlaying()) {
						// Starts the one-second polling loop in seekUpdater.
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						// Only user drags seek, and only while the service still holds this
						// playlist; the time text follows the thumb either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(position);
								}
								String timeText = TimeFormat.format(position);
								setCurrentTimeText(timeText);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Named preferences file that holds the shuffle and repeat modes, separate from the
	 * getPreferences file used for the list and track state.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences(
			"com.dev.app.aghani.chadia.AudioActivity", MODE_PRIVATE);
		return prefs;
	}
}
