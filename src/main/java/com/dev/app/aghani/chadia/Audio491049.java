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
import android.content.pm.PackageManager;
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

/**
 * Acts as the click listener for the transport buttons and mode indicators, and as the
 * PlaylistAdapter row click and long-click listener, so a row tap plays that track and a long
 * press opens the per-track context menu. Most handlers null-check audioService because it stays
 * null until the bind in onStart or playTrack completes.
 */
public class Audio491049 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
	private static boolean enabled = true;
	/**
	 * Static, so it is shared by every instance; its only use here is isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper appHelper = new AndromoActivity.NavigationHelper();
	
	// The toolbar background color.
	private int toolbarColor;
	/**
	 * -1 means not resolved yet; onCreate replaces it with AppLabels.getThemeColor, and both share
	 * paths pass it to AppLabels.getAppLabel when building their fallback text.
	 */
	int accentColor = -1;
	
	/**
	 * Set from the LocalBinder's serviceRef in playerConnection.onServiceConnected and nulled in
	 * onDestroy; it is not cleared on disconnect or unbind, so code that needs an active
	 * connection also checks serviceBound or isPlayingCurrentPlaylist.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private AudioCacheApi cacheStatusHandler;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and nulled in onStop so a reconciliation pass never outlives the visible activity.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * under "StatusText" and compared with R.string.no_track to decide whether a new title may
	 * overwrite it.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info description; captured in onSaveInstanceState,
	 * restored in onCreate, reapplied in onPrepareDialog and reset to 0 each time new info is
	 * shown.
	 */
	int trackInfoScrollY;
	/**
	 * Ringtone request carried across the rationale dialog, the system permission prompt and the
	 * write-settings screen; -1 means nothing pending and every flow resets both fields to -1 when
	 * it finishes or is cancelled. pendingType holds the menu group 1, 2 or 3, not the type later
	 * passed to startSetRingtone.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * ARGB tints; both start equal and applyColorTheme replaces them, active for the transport
	 * controls and enabled modes, inactive for disabled shuffle or repeat.
	 */
	private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
	
	/**
	 * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
	 * bindRequested keeps onStart from binding a second time while a bind is already in flight,
	 * and onStop resets both so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These four flags decide which context-menu entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Flipped on every blink tick; the next tick shows the time when true and hides it when false.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity on the main thread; task callbacks post through it so dialog
	 * changes run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	private int displayRotation = -1;
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed once
	 * by the connection callback or updatePlaylistView and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the resource arrays say the playlist must be built by the playlist manager service
	 * instead of directly from resources; it decides loading in onCreate, reloading in onRestart
	 * and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when refresh progress should appear but refreshItem did not exist yet;
	 * onCreateOptionsMenu applies it once the menu is built.
	 */
	private boolean refreshPending;
	/**
	 * Keeps the refresh action in the options menu; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;
	/**
	 * When set and no auto-play track is pending, the first track plays once both the service and
	 * the playlist are available; onCreate clears it, so only other code paths can request this.
	 */
	private boolean resumePending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * The activity's playlist; when the service already holds the same playlist, the connection
	 * callback replaces this with the service's own instance, so index and state changes made here
	 * are then seen by the service too.
	 */
	private Playlist playlist;

	
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;
	
	// Members for getting metadata
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri by isNewHtml; when they match, onPrepareDialog skips the
	 * network request and shows empty metadata. Saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	// Members for restoring track info dialog.
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// Playlist view and its layout manager.
	protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Connection to AudioService. The service and the bound flag are set before refreshPlaybackUi
     * runs, because that method shows live progress only when isPlayingCurrentPlaylist holds for a
     * non-null service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cast assumes the service returns a LocalBinder whose serviceRef still refers to
			// the service.
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
	
	    	// Update the user interface.  Requires serviceBound to be true.
	    	refreshPlaybackUi();
	    	// A service already paused on this playlist makes the current time blink from the
	    	// moment the activity reconnects.
	    	if (audioService != null && isPlayingCurrentPlaylist()) {
	    		if (audioService.getState() == AudioService.PlayerState.Paused) {
			    	startBlinking();
	    		}
	    	}
    		
    		// An empty service receives this playlist without starting playback. A service already
    		// holding the same playlist keeps its instance: the activity adopts it and points the
    		// adapter at it, so both share current index and state. A service on a different
    		// playlist is left untouched.
    		if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
	    		
		    	// A pending auto-play track wins over a pending resume; both flags are cleared so
		    	// playback starts once per request, not on each reconnect.
		    	if (autoPlayTrack >= 0) {
		    		playTrack(autoPlayTrack);
	    			autoPlayTrack = -1;
	    			resumePending = false;
		    	} else if (resumePending) {
		    		playTrack(0);
	    			resumePending = false;
		    	}
	    	}
    		updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Connection to AudioCacheService; once connected, the shared "audio_cache.dat" cache is
	 * selected before mergeAndDelete runs with this activity's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio491049_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The status handler is dropped together with the bound flag.
			cacheStatusHandler = null;
		}
	};

    /*
     * Blink the current time text while the player is paused.
     */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// With blinkState starting false, the first tick hides the time and the next shows it,
			// alternating until stopBlinking makes it visible for good. The tick interval belongs
			// to BlinkTimer.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}			
		}
	});

	/*
	 * Update display of playback progress SeekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
	    @Override
		public final void run() {
	    	// Reposts itself every 1000 ms while the service reports playing; once playback stops
	    	// the chain ends, and refreshPlaybackUi starts a new one when playback is active
	    	// again.
	    	if (audioService == null) {
	    		return;
	    	}
            SeekBar seekBar = Audio491049.this.seekBar;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                String text;
                // getCurrentPosition returns -1 when the position is unknown, and the text then
                // reads "0:00".
                if (position != -1) {
                	seekBar.setProgress(position);
                    text = TimeFormat.format(position);
                } else {
                	seekBar.setProgress(position);
                	text = "0:00";
                }
                setCurrentTimeText(text);
                if (audioService.isPlaying()) {
                	// Posting on the SeekBar runs the next update on the UI thread.
                	seekBar.postDelayed(this, 1000);
                }
            }
	    }
	};
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and dropping the parentheses
	 * when all three are empty, appends the uri for remote items, and uses the bare uri when the
	 * title is empty. Example: title "Song", artist "A", album "B", empty year gives "Song (A,
	 * B)"; title "Song" with only an album "B" gives "Song (B)". The result is always wrapped in
	 * R.string.listening_to.
	 */
	private String formatItemText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				
				// Example: a remote item titled "Song" with no tags yields "Song " followed by its
				// uri.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
				
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	
    /**
     * Marks the index current in the activity's playlist, hands that playlist to the service
     * without auto-play, then sends the service's play action with the index so playback starts
     * even if the service was stopped. Nothing reaches the service when the adapter has no item at
     * that index or the service is not connected. When not bound yet, the same intent is used to
     * bind and the UI refreshes in the connection callback.
     */
    private void playTrack(int trackIndex) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(trackIndex);
    	}
    	PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    	AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    	if (item != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.startPosition = 0;
    		audioService.setPlayWhenReady(false);

    		// Start playback. Send intent in case the player was stopped.
            String action = audioService.getPlayAction();
	        Intent intent = new Intent(action, null, this, audioService.getClass());
	        intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", trackIndex);
	        startService(intent);
    		
	        // Update the display.
    		titleView = null;
	    	if (!serviceBound) {
	    		bindRequested = true;
	    		bindService(intent, playerConnection, BIND_AUTO_CREATE);
	    	} else {
	    		// Update the user interface. Requires serviceBound to be true.
	    		refreshPlaybackUi();
	    	}
    	}
    }

    /**
     * Named preferences file holding "REPEAT_MODE" and "PLAYLIST_MODE"; it is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.dev.app.aghani.chadia.AudioActivity", MODE_PRIVATE);
	}

    // Repeat mode. If no explicit repeat mode is stored, use the value from the playlist or service, or OFF.

    private Playlist.RepeatMode getRepeatMode() {
    	// Because getString supplies OFF.name() as its default, valueOf yields a non-null mode
    	// whenever the preferences object exists, so the playlist, service and OFF fallbacks apply
    	// only when getPrefs returns null. A stored name that matches no enum constant makes
    	// valueOf throw IllegalArgumentException.
    	Playlist.RepeatMode repeatMode = null;
    	SharedPreferences settings = getPrefs();
    	if (settings != null) {
    		repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
    
    // Shuffle mode. If no explicit shuffle mode is stored, use the value from the playlist or service, or SEQUENTIAL.

    private Playlist.ShuffleMode getShuffleMode() {
    	// Same lookup as getRepeatMode with the key "PLAYLIST_MODE" and SEQUENTIAL as the default,
    	// including the IllegalArgumentException on an unknown stored name.
    	Playlist.ShuffleMode shuffleMode = null;
    	SharedPreferences settings = getPrefs();
    	if (settings != null) {
    		shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
    
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * indicator, stores it with a synchronous commit and shows the toast when text is given; the
	 * options menu passes null, so no toast appears there.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    	// Set the shuffle mode for the current playlist in this activity and in the player service.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
    	
    	// The service's list is reshuffled only when its order differs from the activity's. When
    	// both refer to the same instance, the shuffle above already reordered it and a second
    	// shuffle is skipped.
    	Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
    			if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
    				servicePlaylist.shuffle();
    			}
    		}
    	}

    	updateShuffleIndicator(shuffleMode);

    	// Save modified shuffle mode.
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		// Show a confirmation.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
    }
	
	/**
	 * SEQUENTIAL restores the shuffle icon with the inactive tint; SHUFFLE keeps whatever icon is
	 * shown and uses the active tint. Any other value takes the inactive path and returns before
	 * the shared setColorFilter.
	 */
	@SuppressWarnings({"deprecation"})
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Change the shuffle mode indicator icon and color
    	ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    	if (indicator != null) {
    		int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
	}

	/**
	 * OFF and ALL_TRACKS show the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is
	 * tinted inactive and the other two active.
	 */
	@SuppressWarnings({"deprecation"})
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// Change the repeat mode indicator icon and color
    	ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    	if (indicator != null) {
    		int color;
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The colorPrimary filter set here is replaced by the activeColor SRC_IN
					// filter applied after the switch.
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
	}

	/**
	 * The service gets the new mode first, then the activity's playlist, so both agree before the
	 * indicator and the stored "REPEAT_MODE" value change.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
    	}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		// Change the repeat mode indicator icon and color
		updateRepeatIndicator(repeatMode);
		
    	// Save modified repeat mode.
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Show a confirmation.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Both getters read the stored preferences first, so the indicators reflect what the user last
	 * chose rather than the playlist's own fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
    

	/**
	 * OK and Cancel share one listener that tells them apart through its which argument; back or
	 * an outside touch reaches cancelListener instead.
	 */
	private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
			.setMessage(confirmMessage)
	        .setPositiveButton(android.R.string.ok, listener)
	        .setNegativeButton(android.R.string.cancel, listener)
	        .setOnCancelListener(cancelListener)
	        .create()
	        .show();
	}

	/**
	 * The pause button shows only when the service is playing this activity's playlist; otherwise
	 * the play button shows. Buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Only show the pause button if this activity's playlist is playing
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * @param html current HTML source.
	 * @return true if "html" is different than the source that caused the last error, false otherwise.
	 */
	private boolean isNewHtml(String html) {
		// A null lastBadHtml makes every non-null html new.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Check the storage permission, then set the ringtone, notification or alarm sound.
	 */
	private void requestPermissionAndSetRingtone(int ringtoneType, int trackIndex) {
		// The request is stored first so the asynchronous results can finish it. Without storage
		// permission, a rationale dialog whose OK starts the system request, or a direct request,
		// uses the menu group as the request code that onRequestPermissionsResult switches on;
		// with permission, the group is mapped to a type and the ringtone set at once.
		pendingType = ringtoneType;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is passed as the request code, so the result arrives
								// as case 1, 2 or 3 in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio491049.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
								break;
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
			return;
		}

		// Map the menu group to the ringtone type.
		switch (ringtoneType) {
			// Group 1 maps to type 1 and group 2 to type 2, but group 3 maps to type 4, which
			// getRingtoneTypeName names the alarm sound; any other group does nothing before the
			// pending state is cleared.
			case 1:
				startSetRingtone(trackIndex, 1);
				break;
			case 2:
				startSetRingtone(trackIndex, 2);
				break;
			case 3:
				startSetRingtone(trackIndex, 4);
				break;
			default:
				break;
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Start permissions flow for writing settings
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		// OK opens the system write-settings screen for this package with request code 50, and
		// onActivityResult continues the flow once the user returns; Cancel, back or any other
		// button clears the pending request.
		pendingType = ringtoneType;
		pendingTrackIndex = trackIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// Negative is Cancel
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Positive is OK. Open Write Settings
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dev.app.aghani.chadia"));
						startActivityForResult(intent, 50);
						break;
					default:
						// Cancelled
						pendingType = -1;
						pendingTrackIndex = -1;
						break;					
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		};

		// Show confirmation dialog and start request flow.
		showConfirmDialog(message, listener, cancelListener);
	}
	
	/**
	 * A single Toast is created lazily and reused, so each new confirmation replaces the text of
	 * the same toast; null or empty text shows nothing.
	 */
	private void showToast(String msgText) {
		if (msgText != null && msgText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msgText);
				toast.show();
			}
		}
	}
	
	/**
	 * A swatch of -1 takes the active tint from the toolbar theme's text color, leaving
	 * activeColor unchanged if that theme cannot be resolved; any other value is used directly.
	 * The inactive tint is the theme's secondary color derived from the active one, or equals the
	 * active tint when no toolbar theme exists.
	 */
	private void applyColorTheme(int swatchColor) {
		if (swatchColor == -1) {
			// Choose an adaptive primary color.
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarTheme));
			}
		} else {
			// Use color theme's primary color.
			this.activeColor = swatchColor;
		}
		
		// Both mode indicators get the inactive tint below whatever their mode; their mode tint
		// comes back on the next updateShuffleIndicator or updateRepeatIndicator call.
		this.inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, toolbarTheme), activeColor);
		}
		
		// Set the icon color(s).
		ImageView img = (ImageView) this.findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) this.findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

    	TextView text;
		text = (TextView) this.findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		
		text = (TextView) this.findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		
		img = (ImageView) this.findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		img = (ImageView) this.findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		img = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) this.findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio491049_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Don't use custom title/window color supplied by style.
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

	/**
	 * The "material" argument is passed unchanged to the shared NavigationHelper.
	 */
	@Override
	protected boolean isParentReachable() {
		return appHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing
	 * is now allowed and a request is still pending, the flow moves on to the storage permission
	 * step; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handle results from permission flows
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
						requestPermissionAndSetRingtone(pendingType , pendingTrackIndex);
					}
				} else {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default: {
				break;
			}
		}
		// Every request code, handled or not, still reaches the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Negative positions are ignored; any other row plays through playTrack, which itself ignores
	 * indexes the adapter cannot resolve.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each control acts on the service by sending it an action intent; without a connected service
	 * the play, pause and stop buttons do nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands the activity's playlist to the service and asks for its current
				// index, or 0 without a playlist, with player type 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			        intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					String action = audioService.getPauseAction(); 
			        Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					String action = audioService.getStopAction(); 
			        Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
                }
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous and next go to the service;
				// otherwise only the activity playlist's current index moves and the rows redraw,
				// without starting playback.
				if (isPlayingCurrentPlaylist()) {
			        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its confirmation
				// toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected reads back through getItemId and getGroupId. Nothing is added for an
	 * index the playlist rejects.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);					
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs hasPhoneService; the notification, alarm and share
			// entries depend only on their flags.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Dispatches on the group id set in onCreateContextMenu, with the row position as item id;
	 * every recognised group returns true even when its guards skip the action, and unknown groups
	 * go to the superclass. Groups 11 to 19 cover downloads, playback and cache actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// Storing pendingItem before showDialog matters: onPrepareDialog for
				// PROGRESS_DIALOG starts the metadata fetch from pendingItem.
				case 6:
					// User selected "Show track info"
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(PROGRESS_DIALOG);
						}
					}
					handled = true;
					break;
				case 1:
					// User selected "Set ringtone"
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							 requestPermissionAndSetRingtone(1, position);
						 } else {
							 requestWriteSettingsPermission(1, position);
						 }
					}
					handled = true;
					break;
				case 2:
					// User selected "Set notification sound"
					if (notificationAllowed) {
						if (canWriteSettings()) {
							 requestPermissionAndSetRingtone(2, position);
						 } else {
							 requestWriteSettingsPermission(2, position);
						 }
					}
					handled = true;
					break;
				case 3:
					// User selected "Set alarm sound"
					if (alarmAllowed) {
						if (canWriteSettings()) {
							 requestPermissionAndSetRingtone(3, position);
						 } else {
							 requestWriteSettingsPermission(3, position);
						 }
					}
					handled = true;
					break;
				case 4:
					// User selected "Share"
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String text = formatItemText(audioItem);
								// When the formatted text is empty, the share falls back to the
								// app label wrapped in the same listening_to string.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppLabels.getAppLabel(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
					handled = true;
					break;
				// Builds a service play intent with the index, playlist id, playlist manager
				// prefix, title and a PendingIntent that reloads the saved playlist, wraps it in a
				// PendingIntent and hands it to the cache service, so playback starts only after
				// the download finishes. Live streams and items that are not downloadable are
				// skipped.
				case 11:
					// User selected "Download" on a streaming item; play it when the download is done.
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);
						if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from IdGenerator, so
							// the reload and autoplay intents, which target services, are not
							// matched to each other or to earlier ones.
							int autoplayRequestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String selectedTitle = selected.title;
							Intent intent = new Intent("com.dev.app.aghani.chadia.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", position);
							intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_MANAGER_PREFIX", Audio491049_PlaylistManager.getActionPrefix());
							if (selectedTitle != null && !selectedTitle.isEmpty()) {
								intent.putExtra("com.dev.app.aghani.chadia.extra.TITLE", selectedTitle);
							}
							// Include a pending intent that reloads the playlist.
							Intent loadIntent = Audio491049_PlaylistManager.createLoadIntent(this, "Audio491049_playlist.json");
							intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, autoplayRequestCode, intent, 0);
							// When no PendingIntent can be made, a toast reports it and the menu
							// event counts as handled.
							if (pendingIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
	
							// A bound cache service starts the download directly; otherwise the
							// DOWNLOAD action starts the cache service with the same autoplay
							// PendingIntent in its extras.
							if (cacheService != null) {
								cacheService.startDownload(selected.uri, false, true, pendingIntent);
							} else {
								// Fall-back behavior starts a cache service, then automatically tries autoplay.
								Intent downloadIntent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				// Queues a download without autoplay, through the bound service or, when unbound,
				// a DOWNLOAD intent with AUTOPLAY false; live streams and items that are not
				// downloadable are skipped.
				case 12:
					// User selected "Download"
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.queueDownload(audioItem.uri);
							} else {
								Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", false);
								startService(intent);
							}
						}							
					}
					handled = true;
					break;
				// Cancelling needs a bound cache service; without one the selection is consumed
				// and nothing happens.
				case 13:
					// User selected "Cancel download"
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				// Groups 14 and 15 both play the row through playTrack.
				case 14:
				case 15:
					// User selected "Play"
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				// Turning off play-when-ready before the pause intent leaves the service paused
				// instead of resuming once it is ready.
				case 16:
					// Force pause, even if the item is not playing.
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service is on this playlist and the
						// position is its current track.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);
	
					        // Pause playback.
							String action = audioService.getPauseAction(); 
					        Intent intent = new Intent(action, null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case 17:
					// Force stop, even if the item is not playing.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);
	
					        // Stop playback.
							String action = audioService.getStopAction(); 
					        Intent intent = new Intent(action, null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				// When the row is the service's current track on this playlist, the player seeks
				// to 0 and the cached progress is zeroed; otherwise only the cached progress is
				// zeroed, which needs a bound cache service. The rows redraw only if one of these
				// happened.
				case 18:
					// Reset the item's position to the beginning.
					boolean reset = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);
							audioService.seekTo(0);
						
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getTrackUri(position), 0);
							}
							reset = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getTrackUri(position), 0);
							reset = true;
						}
						if (reset) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				// Deletes the cached file through the bound service, or starts the cache service
				// with a DELETE intent for the item's uri.
				case 19:
					// User selected "Delete downloaded file"
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}						
					}
					handled = true;
					break;
				default:
					break;
			}
		}
		
		// An unhandled group falls through to the superclass.
		return handled ? true : super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls, finds the list, restores dialog and refresh state, reads any auto-play
	 * request, then either builds the static playlist or asks the playlist manager to load an
	 * expandable one. Binding and receiver registration wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The same LocalBroadcastManager instance registers and unregisters all three receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

    	setToolbarTitle(R.string.Audio491049_activity_title);
		
    	// Music controls are in a separate layout resource.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // View.NO_ID leaves the inflated controls with the id from their own layout, the one
        // onToolbarSwatchReady looks up as R.id.music_controls.
        if (stub != null) {
	        stub.setLayoutResource(R.layout.music_controls);
	        stub.setInflatedId(View.NO_ID);
	        View controls = stub.inflate();
	        if (controls == null) {
	        	stub.setVisibility(View.GONE);
	        }
        }
        
        // Only existing buttons get listeners; a layout lacking one just skips it.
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
        
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        
		// Shuffle and repeat indicators
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
        	indicator.setOnClickListener(this);
        }
        ImageButton indicator2 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator2 != null) {
        	indicator2.setOnClickListener(this);
        }

        // Get reference to RecyclerView.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is assumed present in the layout, since setHasFixedSize dereferences it
        // without a null check.
        playlistView.setHasFixedSize(true);
        // Use a LinearLayoutManager.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppLabels.getThemeColor(this);
        }
        
    	boolean fetchingMetadata = false;
    	// Restores the track info dialog contents, the status line and the refresh state saved in
    	// onSaveInstanceState; a parcelled pendingItem means a metadata fetch was interrupted and
    	// will run again.
    	if (savedInstanceState != null) {
    		// Restoring the track info dialog
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		// The key must match the one written in onSaveInstanceState exactly, including
    		// "LastBad7Html".
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
    		if (pendingItem != null) {
    			fetchingMetadata = true;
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
        		this.setTrackTitle(statusText);
        	}
        	
        	// Refresh flags are restored here, and onCreateOptionsMenu later turns them into the
        	// visible refresh action and progress.
        	refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	
        	// Was this playlist expandable the last time we saved state?
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	
    	Intent intent = getIntent();
  		if (intent != null) {
	    	// -1 means no auto-play; any other value is played once the service and playlist are
	    	// both ready.
	    	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
    	}
    	
    	resumePending = false;
    	
    	// When the playlist manager is idle, the playlist is either requested from its saved file
    	// or built right here; when it is already loading or expanding, its result will arrive
    	// through PlaylistManagerReceiver.
    	if (!Audio491049_PlaylistManager.isLoadingOrExpanding(this)) {

	    	// Recomputed on each fresh create so a change in the track arrays takes effect.
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio491049_track_types, R.array.Audio491049_track_files);
			
			if (playlistExpandable) {
				// Request load of a saved expanded playlist.
	    		final long MILLISECS_PER_SECOND = 1000;
	    		final long MILLISECS_PER_MINUTE = MILLISECS_PER_SECOND*60;
	    		final long MILLISECS_PER_HOUR = MILLISECS_PER_MINUTE*60;
	    		final long MILLISECS_PER_DAY = MILLISECS_PER_HOUR*24;
	    		// Don't refresh while showing or fetching track info.
	    		final long MAX_AGE_MILLISECS = (showingTrackInfo || fetchingMetadata ? 0 : MILLISECS_PER_DAY);
	    		// Setting needRefresh before loading keeps the refresh action in the menu. The age
	    		// passed is MILLISECS_PER_DAY, 1000 * 60 * 60 * 24 = 86,400,000 ms, or 0 while
	    		// track info is shown or being fetched.
	    		needRefresh = true;
        		loadPlaylist(MAX_AGE_MILLISECS);
			} else {
				// The internal list is static, so it can be created here.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The id must match the one in expandPlaylist, because isSamePlaylist decides
				// whether the service is already playing this list.
				expander.id = "Audio491049/playlist_925232_532887_491049";
				Playlist.PlaylistExpander tracks = expander.loadFromResources(this,
						R.array.Audio491049_track_files,
						R.array.Audio491049_track_titles,
						R.array.Audio491049_track_descriptions,
						R.array.Audio491049_track_types);
				// The stored shuffle and repeat modes go into the builder so a freshly built
				// playlist keeps the user's last choices.
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				
				updatePlaylistView();
			}
			
    	} else {
    		// After a config change the restored flags are kept; only on a fresh start are the
    		// expandable flag and the refresh action recomputed here.
    		if (savedInstanceState == null) {
    			playlistExpandable = Playlist.isExpandable(this, R.array.Audio491049_track_types, R.array.Audio491049_track_files);
    			needRefresh = playlistExpandable;
    		}
	    	// Is the playlist being expanded?
    		if (Audio491049_PlaylistManager.isExpanding(this)) {
        		// Shows the refresh progress now, or records it for onCreateOptionsMenu if the
        		// menu is not built yet.
        		showRefreshItem();    			
    		}
    	}
    	
        setVolumeControlStream(3);
        
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Detect screen orientation.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 picks adaptive tints from the toolbar theme; onToolbarSwatchReady applies the
		// swatch's text color later.
		applyColorTheme(-1);
	}
	

    /**
     * Attach the playlist to the list view and start any pending playback.
     */
    private void updatePlaylistView() {
    	// The adapter is created once and then only given the new playlist, so the rows update
    	// without rebuilding the RecyclerView.
    	if (playlistView == null) {
    		return;
    	}

    	if (playlistView.getAdapter() == null) {
    		playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio491049));
    	} else {
       		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
    		}
    	}
    	
    	// Scroll to the last selected item.
    	SharedPreferences settings = getPreferences(MODE_PRIVATE);
    	if (settings != null) {
    		// Restores the first fully visible row stored as "listIndex" by savePlaylistState, or
    		// row 0 when nothing was saved.
    		int listIndex = settings.getInt("listIndex", 0);
    		if (layoutManager != null) {
    			layoutManager.scrollToPosition(listIndex);
    		}
    	}
    	
    	// Without a connected service nothing plays here; the connection callback then handles
    	// autoPlayTrack and resumePending instead.
    	if (playlist != null && audioService != null) {
        	if (autoPlayTrack >= 0) {
        		// Automatically start playing the indicated track.
        		boolean hasCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
        		// Auto play starts only when the service is stopped or preparing, or is paused on a
        		// different playlist. A service paused on this activity's own list keeps its paused
        		// track.
        		if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !hasCurrentTrack)) {
        			playTrack(autoPlayTrack);
        		}
        		autoPlayTrack = -1;
        	} else {
        		if (!resumePending) {
        			return;
        		}
        		// Resume uses the same rule as auto-play but always starts at track 0.
        		boolean hasCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !hasCurrentTrack)) {
    		    	playTrack(0);
        		}
        	}
        	resumePending = false;
		}
    }

	/**
	 * Managed dialogs are built once per id and cached; their contents are set in onPrepareDialog
	 * on every showDialog, and removeDialog drops the cached copy so the next showDialog builds it
	 * again.
	 */
	@Override
    @SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int dialogId) {
    	final Dialog dialog;
		switch (dialogId) {
		case TRACK_INFO_DIALOG:
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// child views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int id) {
								Audio491049.this.showingTrackInfo = false;
							}
						}
				)
				.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								Audio491049.this.showingTrackInfo = false;
							}
						}
				)
				.create();
			break;
			
		case PROGRESS_DIALOG:
		{
			// An indeterminate spinner stays up until showTrackInfo removes it or the user cancels
			// it.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancelling stops the running task and forgets the item, so neither a late
					// result nor a recreation restarts the fetch; the dialog is removed only when
					// a task existed.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						Audio491049.this.removeDialog(PROGRESS_DIALOG);
					}
				}
			});
			dialog = progressDialog;
			break;
		}
			
		default:
			dialog = super.onCreateDialog(dialogId);
		}
		return dialog;
    }

	/**
	 * Runs on every showDialog. TRACK_INFO_DIALOG copies the trackInfo fields into the cached
	 * view; PROGRESS_DIALOG starts the metadata fetch for pendingItem.
	 */
	@Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
           super.onPrepareDialog(dialogId, dialog);
           
           // Set the dialog contents.
           switch (dialogId) {
        	   case TRACK_INFO_DIALOG: {
        		   // Only filled while showingTrackInfo is set and the view exists; the title
        		   // falls back to the track_has_no_title string.
        		   if (showingTrackInfo && trackInfoView != null) {
	        		   TextView text;
	        		   
	        		   text = (TextView) trackInfoView.findViewById(R.id.title_text);
	        		   if (text != null) {
	        			   text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title));
	        		   }

		       		   View header_block;
		       		   View heading_divider;
		       		   TextView value_text;
		       		   
		       		   // Each optional section (artist, album, year, stream status, description)
		       		   // has a heading, divider and value that are shown together when its text is
		       		   // non-empty and all set to GONE otherwise.
		       		   header_block = trackInfoView.findViewById(R.id.artist_heading);
		       		   heading_divider = trackInfoView.findViewById(R.id.artist_line);
		       		   value_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
		       		   if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		       			   if (header_block != null) {
		       				   header_block.setVisibility(View.VISIBLE);
		       			   }
		       			   if (heading_divider != null) {
		       				   heading_divider.setVisibility(View.VISIBLE);
		       			   }
		       			   if (value_text != null) {
		       				   value_text.setText(trackInfoArtist);
		       				   value_text.setVisibility(View.VISIBLE);
		       			   }
		       		   } else {
		       			   if (header_block != null) {
		       				   header_block.setVisibility(View.GONE);
		       			   }
		       			   if (heading_divider != null) {
		       				   heading_divider.setVisibility(View.GONE);
		       			   }
		       			   if (value_text != null) {
		       				   value_text.setVisibility(View.GONE);
		       			   }
		       		   }
		       		   
		       		   header_block = trackInfoView.findViewById(R.id.album_heading);
		       		   heading_divider = trackInfoView.findViewById(R.id.album_line);
		       		   value_text = (TextView) trackInfoView.findViewById(R.id.album_text);
		       		   if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		       			   if (header_block != null) {
		       				   header_block.setVisibility(View.VISIBLE);
		       			   }
		       			   if (heading_divider != null) {
		       				   heading_divider.setVisibility(View.VISIBLE);
		       			   }
		       			   if (value_text != null) {
		       				   value_text.setText(trackInfoAlbum);
		       				   value_text.setVisibility(View.VISIBLE);
		       			   }
		       		   } else {
		       			   if (header_block != null) {
		       				   header_block.setVisibility(View.GONE);
		       			   }
		       			   if (heading_divider != null) {
		       				   heading_divider.setVisibility(View.GONE);
		       			   }
		       			   if (value_text != null) {
		       				   value_text.setVisibility(View.GONE);
		       			   }
		       		   }
		       		   
		       		   header_block = trackInfoView.findViewById(R.id.year_heading);
		       		   heading_divider = trackInfoView.findViewById(R.id.year_line);
		       		   value_text = (TextView) trackInfoView.findViewById(R.id.year_text);
		       		   if (trackInfoYear != null && trackInfoYear.length() > 0) {
		       			   if (header_block != null) {
		       				   header_block.setVisibility(View.VISIBLE);
		       			   }
		       			   if (heading_divider != null) {
		       				   heading_divider.setVisibility(View.VISIBLE);
		       			   }
		       			   if (value_text != null) {
		       				   value_text.setText(trackInfoYear);
		       				   value_text.setVisibility(View.VISIBLE);
		       			   }
		       		   } else {
		       			   if (header_block != null) {
		       				   header_block.setVisibility(View.GONE);
		       			   }
		       			   if (heading_divider != null) {
		       				   heading_divider.setVisibility(View.GONE);
		       			   }
		       			   if (value_text != null) {
		       				   value_text.setVisibility(View.GONE);
		       			   }
		       		   }
		       		   
		       		   header_block = trackInfoView.findViewById(R.id.shoutcast_heading);
		       		   heading_divider = trackInfoView.findViewById(R.id.shoutcast_line);
		       		   value_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		       		   if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
		       			   if (header_block != null) {
		       				   header_block.setVisibility(View.VISIBLE);
		       			   }
		       			   if (heading_divider != null) {
		       				   heading_divider.setVisibility(View.VISIBLE);
		       			   }
		       			   if (value_text != null) {
		       				   value_text.setText(this.trackInfoShoutcast);
		       				   value_text.setVisibility(View.VISIBLE);
		       			   }
		       		   } else {
		       			   if (header_block != null) {
		       				   header_block.setVisibility(View.GONE);
		       			   }
		       			   if (heading_divider != null) {
		       				   heading_divider.setVisibility(View.GONE);
		       			   }
		       			   if (value_text != null) {
		       				   value_text.setVisibility(View.GONE);
		       			   }
		       		   }
		
		       		   header_block = trackInfoView.findViewById(R.id.description_heading);
		       		   heading_divider = trackInfoView.findViewById(R.id.description_line);
		       		   value_text = (TextView)trackInfoView.findViewById(R.id.description_text);
		       		   if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		       			   if (header_block != null) {
		       				   header_block.setVisibility(View.VISIBLE);
		       			   }
		       			   if (heading_divider != null) {
		       				   heading_divider.setVisibility(View.VISIBLE);
		       			   }
		       			   if (value_text != null) {
		       				   value_text.setText(trackInfoDescription);
		       				   value_text.setVisibility(View.VISIBLE);
		       				   
		       				   // Scroll the description text to its previous location.
		       				   ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		       				   if (scrollview != null) {
		       					   final ScrollView scrollView = scrollview;
		       					   // Posting the scroll waits until the new text has been laid
		       					   // out, since scrolling before layout has nothing to scroll.
		       					   scrollView.post(new Runnable() {
									   	@Override
										public void run() {
		       					            scrollView.scrollTo(0, trackInfoScrollY);
									   }
								   });
		       				   }
		       			   }
		       		   } else {
		       			   if (header_block != null) {
		       				   header_block.setVisibility(View.GONE);
		       			   }
		       			   if (heading_divider != null) {
		       				   heading_divider.setVisibility(View.GONE);
		       			   }
		       			   if (value_text != null) {
		       				   value_text.setVisibility(View.GONE);
		       			   }
		       		   }
        		   }
                   break;
        	   }
           
        	   // Chooses a loader by item kind: live streams use StreamMetadataTask, assets
        	   // AssetMetadataTask on an asset file descriptor, anything else FileMetadataTask
        	   // with the uri. With no pending item, TrackInfoErrorRunnable is posted instead.
        	   case PROGRESS_DIALOG:
        	   {
        		   final AudioItem item = pendingItem;
        		   if (item != null) {
        			   // Get track info...
        			   if (item.type.isLiveStream()) {
        				   // A live stream whose uri matches lastBadHtml is not fetched again; the
        				   // dialog shows the item with empty metadata instead.
        				   if (isNewHtml(item.uri)) {
        					   pendingItem = item;
        					   StreamMetadataTask liveTask = new StreamMetadataTask(new ItemLoadCallbackAdapter(this, item));
        					   trackInfoTask = liveTask;
        					   liveTask.execute(item.uri);
        					   break;
        				   }
        				   // Same stream and last request had an error. Don't flood the server with requests.
        				   showTrackInfo(item, StreamMetadata.empty());
        				   break;
        			   }

        			   pendingItem = item;
        			   // The loaded info is not used: the callback passes null metadata, so the
        			   // dialog shows the item's own title and description only.
        			   TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
        				   @Override
        				   public void onTrackInfoReady(AudioItem info) {
        					   showTrackInfo(item, null);
        				   }
        			   };
				       // Asset paths are relative to the playlist's asset folder when one is set.
				       if (item.isAsset()) {
					       AssetMetadataTask trackTask = new AssetMetadataTask(listener);
					       trackInfoTask = trackTask;
					       try {
					       	String path = item.uri;
					        String folder = (playlist != null) ? playlist.assetFolder : null;
					        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty
					        // or null folder leaves "a.mp3".
					        if (folder != null && !"".equals(folder)) {
					        	path = folder + "/" + path;
					        }
					       	trackTask.execute(getAssets().openFd(path));
					       } catch (IOException e) {
					       	e.printStackTrace();
					        trackInfoTask = null;
		        			pendingItem = null;
					        
					        if (handler != null) {
					        	handler.post(new Runnable() {
					        		@Override
					        		public void run() {
					        			showTrackInfo(item, null);
					        		}
					        	});
					        }
					       }
					       break;
				       }

				       // Anything that is neither a live stream nor an asset is read from its uri.
				       FileMetadataTask loader = new FileMetadataTask(listener);
				       trackInfoTask = loader;
				       loader.execute(item.uri);
        		   } else {
        			   if (handler != null) {
	        				handler.post(new TrackInfoErrorRunnable(this));
	        		   }
	        	   }
        	   }
        	   break;
           
        	   default:
        		   break;
           }
	}
	
	/**
	 * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
	 * trackInfo fields and shows TRACK_INFO_DIALOG, whose contents onPrepareDialog sets. Artist,
	 * album and year are always cleared here; only the title, stream status and description carry
	 * content.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
        
        // Update the dialog on the UI thread.
        if (handler != null) {
        	handler.post(new Runnable() {
				@Override
				public final void run() {
				    // Remove the progress dialog.
					Audio491049.this.removeDialog(PROGRESS_DIALOG);
					
					String shoutcastText;
					// StreamMetadata.empty() is compared by reference; only real metadata adds the
					// stream song title and the status lines.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						final String newline = System.getProperty("line.separator");
						String streamTitle = metadata.getSongTitle();
						// Example: item title "Radio" and stream title "Tune" give "Radio", two
						// line separators, then "Tune"; an empty stream title leaves just "Radio".
						trackInfoTitle = (streamTitle.length() > 0 ? item.title + newline + newline + streamTitle : item.title);
						// Status reads online when metadata.status is non-zero and offline when it
						// is 0, followed by current and unique listeners, peak, maximum and
						// bitrate lines.
						shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
					       trackInfoTitle = item.title;
					       shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Reset the scrollview scroll position to the top.
					trackInfoScrollY = 0;
					
					// Show the info dialog; its contents are set in onPrepareDialog().
					Audio491049.this.showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					
					isNewHtml(item.uri);
				}
        	});
        }
	}

	/**
	 * statusText is updated even when the title view is missing, so onSaveInstanceState still
	 * keeps the text.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

        if (titleView == null) {
        	titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
        	titleView.setText(trackTitle);
        }
    }

	/**
	 * Share is forced into the toolbar with its icon when shareVisible and removed otherwise.
	 * Refresh stays only while needRefresh; its item is stored so showRefreshItem can swap in a
	 * progress view, and a progress recorded before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    
	    if (this.shareVisible) {
	    	MenuItem sendMenuItem = menu.findItem(R.id.share);
		    if (sendMenuItem != null) {
		    	sendMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (sendMenuItem != null) {
			    	sendMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	sendMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			    }
		    }
	    } else {
		    menu.removeItem(R.id.share);
	    }

	    if (this.needRefresh) {
		    this.refreshItem = menu.findItem(R.id.refresh);
		    if (this.refreshPending) {
		    	showRefreshItem();
		    }
	    } else {
	    	this.refreshItem = null;
		    menu.removeItem(R.id.refresh);
	    }
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the shuffle and repeat options that match the preferences.
		
		// Shuffle off/on
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu playlistSubMenu = item.getSubMenu();
			if (playlistSubMenu != null) {
				item = playlistSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		// Repeat off / one / all
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu playlistSubMenu = item.getSubMenu();
			if (playlistSubMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = playlistSubMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle entries leave handled false, so the superclass also receives them; repeat entries
	 * act and count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		boolean handled = false;     // default to unhandled
	    switch (item.getItemId()) {
	        case R.id.share:
				{
					// User selected "Share"
					String text = "";

					// A prepared service supplies the now playing text unless it is empty or the
					// no_track string, plus the uri of a remote current item; otherwise the
					// playlist's current item is formatted.
					if (audioService != null && audioService.isPrepared()) {
						String trackName = audioService.getNowPlayingText();
						if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
							text = getString(R.string.listening_to, trackName);
						}
						AudioItem current = audioService.getCurrentItem();
						if (current != null && current.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += current.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = formatItemText(playlist.getCurrentItem());
					}
					
					// Falls back to the app label when neither source produced text.
					if (text.length() == 0) {
						text = getString(R.string.listening_to, AppLabels.getAppLabel(this, accentColor));
					}
					
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					sendIntent.setType("text/plain");
					this.startActivity(sendIntent);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					String action = audioService.getStopAction(); 
			        Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
                }
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// Shuffle "on" selected from options menu.
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				// Shuffle "off" selected from options menu.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat "off" selected from options menu.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				// Repeat "current track" selected from options menu.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				// Repeat "all tracks" selected from options menu.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// The scroll position and playlist state are saved before the playlist manager is
			// asked to rebuild the list.
			case R.id.refresh:
				// User selected "Refresh" icon from action bar.
				savePlaylistState();
				
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running metadata task, drops the service reference and stops the blink timer;
	 * unbinding and receiver removal already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	/**
	 * The flag is set here and cleared in onPause.
	 */
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
    	configChanging = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the list position and playlist state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	savePlaylistState();
    	configChanging = false;
    }

	/**
	 * Request codes 1 to 3 are the menu groups used by requestPermissionAndSetRingtone, mapped to
	 * types 1, 2 and 4 the same way; a denial sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(this.pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(this.pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(this.pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every code, granted or not.
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are reloaded here: a stored EXPANDED status triggers a fresh
	 * expansion, SAVED a load with the one-day age of 86,400,000 ms, and any other status nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio491049_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	/**
	 * The scroll offset is written only while the track info dialog is showing with its view;
	 * otherwise the key is absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    	    // Store scroll position.
    		View view = trackInfoView.findViewById(R.id.scrollview);
    		if (view != null) {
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
		// Progress indicator
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	// Status text
    	savedInstanceState.putString("StatusText", statusText);
	}
    
    /**
     * Binds to the player once and registers the three local receivers, each guarded by a null
     * check, then refreshes the UI, which shows the idle state until the connection callback
     * refreshes it again.
     */
    @Override
    protected void onStart() {
    	super.onStart();
		
        // Read on every start, so a changed preference takes effect when the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to AudioService
    	if (!serviceBound && !bindRequested) {
    		// The START action and player type 0 go into the bind intent; bindService with
    		// BIND_AUTO_CREATE creates the service if needed.
    		bindRequested = true;
			String action = "com.dev.app.aghani.chadia.audio.action.START";
			Intent intent = new Intent(action, null, this, AudioService.class);
	        intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
    		bindService(intent, playerConnection, BIND_AUTO_CREATE);
    	}

    	// Register the audio service broadcast receiver
		if (audioReceiver == null) {
	    	// The audio receiver gets the player's state, now playing text, position, track and
	    	// error broadcasts.
	    	IntentFilter filterAudio = new IntentFilter("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED");
	    	filterAudio.addAction("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filterAudio.addAction("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED");
	    	filterAudio.addAction("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED");
	    	filterAudio.addAction("com.dev.app.aghani.chadia.broadcast.ERROR");
	    	filterAudio.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	    	if (audioReceiver != null) {
		        broadcastManager.registerReceiver(audioReceiver, filterAudio);
	    	}
		}

        // The ringtone receiver gets the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
	    	IntentFilter filterRingtone = new IntentFilter("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET");
	    	filterRingtone.addAction("com.dev.app.aghani.chadia.SetRingtoneService.ERROR");
	    	filterRingtone.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	    	if (ringtoneReceiver != null) {
		        broadcastManager.registerReceiver(ringtoneReceiver, filterRingtone);
	    	}
        }

        // Register for broadcasts from the PlaylistManager service.
		if (playlistReceiver == null) {
	    	// The playlist receiver gets load, not-loaded, save, expand and error broadcasts from
	    	// this activity's playlist manager.
	    	IntentFilter filterPlaylist = new IntentFilter("com.dev.app.aghani.chadia.Audio491049.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filterPlaylist.addAction("com.dev.app.aghani.chadia.Audio491049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filterPlaylist.addAction("com.dev.app.aghani.chadia.Audio491049.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filterPlaylist.addAction("com.dev.app.aghani.chadia.Audio491049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filterPlaylist.addAction("com.dev.app.aghani.chadia.Audio491049.PlaylistManager.broadcast.ERROR");
	    	filterPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistReceiver = new PlaylistManagerReceiver();
	    	if (playlistReceiver != null) {
		        broadcastManager.registerReceiver(playlistReceiver, filterPlaylist);
	    	}
		}
		
		refreshPlaybackUi();
    }
	
	/**
	 * Saves an expandable playlist to file unless the manager is already saving or expanding,
	 * cancels the cache task, unbinds, unregisters all receivers, drops cached views and hides the
	 * refresh progress.
	 */
	@Override
    protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio491049_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind from AudioService
    	if (serviceBound) {
    		// Both flags are reset so the next onStart binds again.
    		unbindService(playerConnection);
    		serviceBound = false;
    		bindRequested = false;
    	}

		// Unregister the audio service broadcast receiver.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister the ringtone broadcast receiver.
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		// Unregister the playlist broadcast receiver.
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached title view and seek bar are dropped so the next refresh looks them up again.
		titleView = null;
		seekBar = null;
		
		// Hide the refresh progress.
		hideRefreshItem();
	}

	/**
	 * A swatch of -1 leaves the controls background alone; the swatch text color then sets the
	 * tints, where -1 again means adaptive theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyColorTheme(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	// Show the refresh progress on the refresh menu item, or remember to do so once the menu exists.
	private void showRefreshItem() {
		// The local shadows the field: it ends false when the progress view was placed on the menu
		// item and true when that must wait for onCreateOptionsMenu.
		boolean refreshPending = true;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshPending = false;
		}
		this.refreshPending = refreshPending;
	}

	// Hide the refresh progress.
	private void hideRefreshItem() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		this.refreshPending = false;
	}

	/**
	 * Update the Audio activity using information from the audio service.
	 */
	private void refreshPlaybackUi() {
        // The idle branch runs when the service is missing or holds another playlist: it disables
        // the seek bar, resets both times, shows no track, stops blinking and redraws the rows.
        // Otherwise the bar is enabled, filled from the service when prepared, given a seek
        // listener, and the play/pause buttons follow the service state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
        	if (!(audioService != null && isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				stopBlinking();
	    		
	    		RecyclerView.Adapter adapter = playlistView.getAdapter();
	    		if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	    		}
        	} else {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {

					// The bar's maximum is the track duration, so progress and seek positions
					// share the service's position units.
					final int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The now playing text replaces the title only when no title view is cached or
					// the title is unset or still reads no track.
					if (titleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int seekPosition = audioService.getCurrentPosition();
					String formattedTime;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						formattedTime = TimeFormat.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						formattedTime = "0:00"; 
					}
					setCurrentTimeText(formattedTime);
					
					// A duration of -1 shows "0:00" as the total.
					formattedTime = (duration != -1 ? TimeFormat.format(duration) : "0:00");

					setTotalTimeText(formattedTime);
					
					// Starts the once-a-second progress updates only while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// User drags seek the service only while it holds this playlist, though the
				// current time text follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
				            setCurrentTimeText(TimeFormat.format(progress));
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
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Give the service the given playlist, keeping the service's current track selected in it.
	 */
	private void syncWithService(Playlist newPlaylist) {
		// Needs a connected service and a non-null playlist; otherwise nothing happens.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validateState();
				// When the service's list has the same content as this.playlist, the index search
				// is skipped and the new playlist is handed over with the player state. A service
				// list that is not the same playlist as the new one makes the method return
				// without handing anything over.
				if (!servicePlaylist.contentEquals(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when its item matches the service's
					// current item; otherwise the current item is searched in the new playlist by
					// item, then by uri, and an index the new playlist rejects is not applied.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem findItem = audioService.getCurrentItem();
						if (findItem != null) {
							index = newPlaylist.indexOf(findItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(findItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Sync the state.
				newPlaylist.playerState = audioService.getState();
			}
			// Also runs when the service had no playlist, so an empty service always receives the
			// new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * False when the cache service is unbound or the path is null or empty; otherwise checks the
	 * file at the location the cache service maps that name to.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, then zeroes the bar and the current time
	 * text.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The blink timer's runnable toggles the current time until stopBlinking runs.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	/**
	 * Stop blinking and show the current time text.
	 */
	private void stopBlinking() {
    	// Visibility is restored only when the time view has been looked up, because the blink may
    	// have left it hidden.
    	if (blinkTimer != null && currentTimeView != null) {
    		blinkTimer.stop();
	        currentTimeView.setVisibility(View.VISIBLE);
    	}
	}

	/**
	 * Save the list scroll position and the playlist state.
	 */
	private void savePlaylistState() {
		// Stores the first fully visible row, or 0 when no row is fully visible, under "listIndex"
		// in the activity's default preferences, plus the playlist's player state name and current
		// index; nothing is saved without a layout manager.
		if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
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
	    			editor.commit();
	    		}
		    }
		}
	}
	
	private void loadPlaylist(final long ifOlderThanMillis) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which makes the
		// receiver start an expansion.
		Intent loadIntent = new Intent("com.dev.app.aghani.chadia.Audio491049.PlaylistManager.action.LOAD", null, this, Audio491049_PlaylistManager.class);
		loadIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491049_playlist.json");
		loadIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS", ifOlderThanMillis);
		startService(loadIntent);
	}
	
	private void expandPlaylist() {
		// The manager reads the playlist stub through the static setCurrentPlaylist slot, which is
		// filled before the intent is sent.
		Intent expandIntent = new Intent("com.dev.app.aghani.chadia.Audio491049.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio491049_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio491049/playlist_925232_532887_491049";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The builder carries the same id as the static playlist built in onCreate, plus the
		// stored modes and the owner class name.
		Audio491049_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491049_track_files);
		expandIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491049_track_titles);
		expandIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491049_track_descriptions);
		expandIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491049_track_types);
		expandIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491049_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write the JSON file itself, which is why the
		// PLAYLIST_EXPANDED handler does not save.
		expandIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshItem();
	}
	
	/**
	 * Hands the current playlist over through the static slot before sending SAVE with the same
	 * file name used for loading.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.dev.app.aghani.chadia.Audio491049.PlaylistManager.action.SAVE", null, this, Audio491049_PlaylistManager.class);
		saveIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491049_playlist.json");
		Audio491049_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
	 * false without a service or playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 no runtime write-settings check exists, so this is always true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		// A missing telephony manager counts as having phone service; otherwise only phone type 0
		// counts as none.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Both time views are looked up lazily and cached for the life of the activity.
	 */
	private void setTotalTimeText(String timeText) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(timeText);
    	}
	}
	
	private void setCurrentTimeText(String timeText) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(timeText);
    	}
	}
	
	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and type 1 has phone service. Then it sends the item, asset
	 * folder and type to SetRingtoneService, which answers through SetRingtoneReceiver.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					// The toast names the type through getRingtoneTypeName, so ringtoneType must
					// already be 1, 2 or 4 here.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasPhoneService() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
					intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);		
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only types 1, 2 and 4 are accepted; any other value throws IllegalArgumentException, so
	 * callers must map menu group 3 to 4 before calling.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name = "";
		int resId = 0;
		switch (ringtoneType) {
			case 4:
				resId = R.string.alarm_sound;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 1:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		name = getString(resId);
		return name;
	}
	
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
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
	 * Installs playlists produced by the playlist manager. LOADED and EXPANDED both replace the
	 * playlist and sync it with the service; NOT_LOADED starts an expansion; an expand error hides
	 * the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // updateService is computed against the old playlist before it is replaced: it is true
	        // when the service is connected and holds either no playlist or the same one. Example:
	        // a service playing another activity's list gives false, so that list keeps playing.
	        if ("com.dev.app.aghani.chadia.Audio491049.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// Hand the loaded playlist to the service if it has none or is playing this one.
	        	boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

	            // Get the repeat and shuffle mode settings before replacing the playlist.
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            
	    		// Repeat and shuffle modes were read before the swap because the getters'
	    		// fallbacks look at the playlist fields.
	    		Playlist result = Audio491049_PlaylistManager.getCurrentPlaylist();
	    		if (result != null) {
	    			playlist = result;
	    				
		    		// Apply the repeat and shuffle mode settings.
   	    			playlist.repeatMode = repeatMode;
   	    			playlist.shuffleMode = shuffleMode;

   	    			syncWithService(playlist);
		       		updatePlaylistView();
		       		updateModeIndicators();
					// A loaded playlist is saved back to file at once.
					savePlaylistToFile();

	    			// The service gets the list here only when updateService held; syncWithService
	    			// may already have handed it over.
	    			if (updateService) {
	    				audioService.setPlaylist(playlist);
	    				audioService.startPosition = 0;
	    			}

	    			refreshPlaybackUi();
	    			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
	    				startBlinking();
	    			}
	    		}
	        } else if ("com.dev.app.aghani.chadia.Audio491049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt and saved by the manager instead.
				expandPlaylist();
	        } else if ("com.dev.app.aghani.chadia.Audio491049.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	// Same handling as LOADED, except the manager saves the expanded list itself and
	        	// the refresh progress is hidden whether or not a playlist arrived.
	        	boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

            	// Get the repeat and shuffle mode settings before replacing the playlist.
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            
	    		Playlist result = Audio491049_PlaylistManager.getCurrentPlaylist();
	    		if (result != null) {
					playlist = result;
					
		    		// Apply the repeat and shuffle mode settings.
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;

	    			syncWithService(playlist);
			        updatePlaylistView();
			        updateModeIndicators();

			        if (updateService) {
			        	audioService.setPlaylist(playlist);
			        	audioService.startPosition = 0;
			        }
				}
				hideRefreshItem();
	        } else if ("com.dev.app.aghani.chadia.Audio491049.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.dev.app.aghani.chadia.Audio491049.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String statusString = intent.getStringExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS");
	            if (statusString != null) {
	            	// valueOf throws IllegalArgumentException for a status name that matches no
	            	// PlaylistStatus.
	            	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
	            	switch (playlistStatus) {
			            case ERROR_SAVING:
			            case ERROR_LOADING:
			            	break;
			            case ERROR_EXPANDING:
	            			hideRefreshItem();
			            	break;
			            default:
			            	break;
		           	}
	            }
	        }
	    }
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}
	
	/**
	 * Keeps the player controls in step with AudioService broadcasts, but only while the service
	 * holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        // Only update the UI when the service is playing this activity's playlist.
	        if (!isPlayingCurrentPlaylist()) {
	        	return;
	        }
	        
	        if ("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED".equals(action)) {
	        	// Get the player state
				String playerStateString = intent.getStringExtra("com.dev.app.aghani.chadia.extra.STATE");
				intent.getIntExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or names no PlayerState.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerStateString);
				switch (state) {
    				// Preparing already shows the pause button and resets progress so the new
    				// track starts from 0:00.
    				case Preparing:
		        		if (audioService != null) {
	        				setTrackTitle(audioService.getNowPlayingText());
		        		}
		        		updatePlayPauseButtons(true);
		        		stopBlinking();
	        			if (seekBar != null) {
		        			seekBar.setProgress(0);
	        			}
		        		setCurrentTimeText("0:00");
		                break;
		                
		        	// Stopped resets progress and clears the title unless it already reads no
		        	// track.
		        	case Stopped:
		        		resetProgress();
		        		updatePlayPauseButtons(false);
		        		stopBlinking();

		        		if (statusText != null) {
		        			if (!statusText.equals(Audio491049.this.getString(R.string.no_track))) {
			        			setTrackTitle("");
		        			}
		        		}
		                break;
		                
		        	// Playing does a full refresh, which also restarts the once-a-second progress
		        	// updates.
		        	case Playing:
		        		refreshPlaybackUi();
		        		updatePlayPauseButtons(true);
		        		stopBlinking();
		                break;
		                
		        	// Paused keeps the last position and makes the current time blink.
		        	case Paused:
		        		updatePlayPauseButtons(false);
				    	startBlinking();
		        		break;

		        	default:
		        		break;
				}
				
				// Update the RecyclerView
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				// The rows redraw after every state change so each row's play state follows the
				// service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	        } else if ("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED".equals(action)) {
	        	if (seekBar != null) {
					int position = intent.getIntExtra("com.dev.app.aghani.chadia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
		            setCurrentTimeText(TimeFormat.format(position));
	        	}
	        } else if ("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	// An empty text shows no track; a stopped service blanks the title unless it
	        	// already reads no track.
	        	String trackTitle = intent.getStringExtra("com.dev.app.aghani.chadia.extra.NOW_PLAYING_TEXT");
	        	if (trackTitle == null || trackTitle.length() == 0) {
	        		trackTitle = Audio491049.this.getString(R.string.no_track);
	        	} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
		        	if (statusText != null) {
		        		if (!statusText.equals(Audio491049.this.getString(R.string.no_track))) {
			        		trackTitle = "";
		        		}
		        	}
	        	}
	        	setTrackTitle(trackTitle);
	       	} else if ("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("com.dev.app.aghani.chadia.broadcast.ERROR".equals(action)) {
	            // Errors replace the title with the service's message when one is given.
	            String statusString = intent.getStringExtra("com.dev.app.aghani.chadia.extra.ERROR_MESSAGE");
	           	if (statusString != null) {
	        		setTrackTitle(statusString);
	           	}
	        }
	    }
	}

	/**
	 * Reconciles the cache service's per-item flags and states with storage and the player in the
	 * background, then redraws the rows if anything changed. activity must be set before execute,
	 * and the loop reads the activity's playlist and services from the worker thread.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
		Audio491049 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
	        boolean changed = false;
	
	        // Compare the cache state of each playlist item with the player state.
	        final Playlist currentPlaylist = activity.playlist;
	        if (currentPlaylist != null && activity.cacheService != null) {
		        // onWifi comes from NetworkUtils.isStorageAvailable and isOnline from
		        // NetworkUtils.isDownloadAllowed; the names stand as they are.
		        final boolean onWifi = NetworkUtils.isStorageAvailable();
		        final boolean isOnline = NetworkUtils.isDownloadAllowed();
	        	if (activity.audioService != null) {
			        final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
			        // When the service is on another playlist, AudioItem.empty() stands in as the
			        // current item, so the isCurrent checks below only concern this playlist.
			        AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
			        final int n = activity.playlist.size();
			        for (int i = 0; i < n && !isCancelled(); i++) {
		        		AudioItem item = activity.playlist.getItem(i);
			        	if (item != null) {
			        		String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
		
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
					        	// An item in the global cache loses its flag unless onWifi holds
					        	// and its file exists.
					        	if (cacheItem.inGlobalCache) {
						        	if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
				        				activity.cacheService.setItemFlag(url, false);
				        				changed = true;
					        		}
					        	} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				        			// A downloaded item is flagged when storage is available with the file
				        			// present. Otherwise it goes back to NONE. A flagged item is
				        			// unflagged unless both still hold.
				        			if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
					        			activity.cacheService.setItemFlag(url, true);
				        			} else {
				        				activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
				        			}
			        				changed = true;
					        	}
					        	CacheItem.CacheState cacheState = cacheItem.state;
				        		// Queued items are queued again only while downloads are allowed
				        		// and the item is downloadable and not a live stream.
				        		if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
				        			if (item.isDownloadable() && !item.type.isLiveStream()) {
					            		activity.cacheService.queueDownload(item.uri);
				        			}
				        		} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
				        				&& (!isCurrentPlaylist || !isCurrent)) {
					        		// Not the item being played, so it is no longer playing.
					        		activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
				        			changed = true;
			        			}
					        }
				        	// The current item takes its state from the player: STREAMING or
				        	// PLAYING while playing, PAUSED while paused.
				        	if (isCurrentPlaylist && isCurrent) {
				        		CacheItem.CacheState cacheState;
				        		if (activity.audioService.isPlaying()) {
					        		if (activity.audioService.isStreaming()) {
						        		cacheState = CacheItem.CacheState.STREAMING;
					        		} else {
						        		cacheState = CacheItem.CacheState.PLAYING;
					        		}
				        		} else if (activity.audioService.isPaused()) {
					        		cacheState = CacheItem.CacheState.PAUSED;
				        		} else {
				        			// A current item that is neither playing nor paused keeps its
				        			// cache state and does not count as a change.
				        			continue;
				        		}
				        		activity.cacheService.setItemState(url, cacheState);
				        		changed = true;
				        	}
			        	}
			        }
	        	} else {
			        // Without a service, only the global-cache flag and downloaded-file checks
			        // run; playback states are left alone.
			        final int n = activity.playlist.size();
			        for (int i = 0; i < n && !isCancelled(); i++) {
			        	AudioItem item = activity.playlist.getItem(i);
			        	if (item != null) {
					        String url = item.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
					        	if (cacheItem.inGlobalCache) {
						        	if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
						        		continue;
						        	}
				        			activity.cacheService.setItemFlag(url, false);
						        } else {
						        	// Local items other than DOWNLOADED are skipped; a downloaded
						        	// one is flagged when its file is present and onWifi holds,
						        	// and reset to NONE otherwise.
						        	if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
						        		continue;
						        	}
						        	if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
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
	        // True when at least one item's flag or state was written.
	        return changed;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Boolean changed) {
	        // Rows redraw only when the task was not cancelled, something changed and the list
	        // view still exists.
	        if (!isCancelled() && changed && activity.playlistView != null) {
	    		RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
	    		if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	    		}
	        }
		}
	}
}
