/*
 * Runs an audio player screen. It lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for cached downloads, and keeps the seek bar, time labels,
 * title and play/pause buttons in step with the service. The playlist is built directly from
 * resource arrays, or, when those arrays are expandable, comes from Audio491041_PlaylistManager:
 * LOAD and EXPAND service intents are sent, and the results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the player service and registers three local receivers,
 * and onStop saves, unbinds and unregisters them, so the two calls come in pairs. Shuffle and
 * repeat choices are stored in shared preferences and applied to both the local playlist and the
 * service. Context menu entries set a track as a ringtone, notification or alarm sound after a
 * write-settings and storage-permission chain, share tracks, manage downloads, or open a track
 * info dialog filled by background metadata tasks.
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click and long-click listener for the rows, so setupAdapter passes this
 * instance to PlaylistAdapter for both roles.
 */
public class Audio491041 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {

	private static boolean defaultEnabled = true;

	/**
	 * Static, so one helper serves every instance of this screen.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The shared helper decides reachability from this activity and the style string
		// "material".
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The playlist shown in the list. It is null until onCreate builds it from resources or a
	 * manager broadcast delivers one. On service connect it may be replaced by the service's own
	 * object when both are the same playlist, so that both then share one instance.
	 */
	private Playlist playlist;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * -1 means not yet resolved. onCreate fills it from AppLabels.getThemeColor, and the share
	 * paths pass it to AppLabels.getAppLabel for fallback text.
	 */
	int stationId = -1;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * serviceBound is set by onServiceConnected and cleared on disconnect or in onStop.
	 * serviceBinding is set when bindService is issued, so that onStart does not bind a second
	 * time while a bind is still in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private int toolbarColor;
	/**
	 * Taken from the LocalBinder's serviceRef on connect. It is null before the first connection
	 * and after onDestroy, which is why nearly every playback path checks it first.
	 */
	private AudioService audioService;
	/**
	 * Views cached by the lazy setters below. onStop clears trackTitleView and seekBar so that
	 * they are looked up again on the next start.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Blink phase, flipped on each tick of the blink runnable.
	 */
	private boolean timeTextVisible = false;
	// Toggles the current time label on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// The label is shown when the flag was true and hidden when it was false, and then
				// the flag flips, so successive ticks alternate between visible and invisible.
				if (timeTextVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeTextVisible = !timeTextVisible;
			}
		}
	});

	/**
	 * The same file name goes to LOAD, SAVE and EXPAND requests and to createLoadIntent, so all of
	 * them refer to one saved playlist.
	 */
	private static final String playlistFilename = "Audio491041_playlist.json";


	/**
	 * Looks the label up on first use and does nothing if the layout has no such view.
	 */
	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * The last text passed to setTrackTitle, kept even when the view is missing. It is saved in
	 * the instance state, and other code compares it with the no_track string to decide whether a
	 * new title may replace it.
	 */
	private String statusText;

	/**
	 * Records the text before touching the view, so statusText stays correct even without a title
	 * view.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Created on the activity's thread (the main thread); task callbacks post their dialog work
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Exactly one of the two buttons is visible. Pause appears only when the service is playing
	 * and holds this playlist; for example, while another screen's playlist is playing, this
	 * screen still shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean playingThisPlaylist = (isPlaying && isPlayingThisPlaylist());
		// Update the play/pause buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each run copies the service position into the seek bar and the current-time label, and posts
	 * itself again after 1000 ms while the service reports playing. The chain stops by itself once
	 * playback stops, the service is gone, or seekBar has been cleared in onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					String currentTime;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);
					} else {
						// A -1 position still goes to setProgress, and SeekBar clamps it to 0, so
						// the bar and the 0:00 label agree.
						seekBar.setProgress(position);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The timer is stopped only when the current-time view is known. The label is then forced
	 * visible, so stopping during the hidden phase still leaves the time on screen.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Puts the bar at 0 and the label at 0:00 without changing the seek bar's maximum.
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
	 * Rebuilds all playback UI from the service. With no service, or with the service holding
	 * another playlist, everything resets: bar disabled at 0, both times 0:00, the no_track title,
	 * no blinking. Otherwise the bar's maximum becomes the track duration, the position and total
	 * time are filled in, and the once-a-second updater is scheduled while playing. It runs from
	 * onStart, on connect, on Playing broadcasts, after playlist loads and after playTrackAt.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				String currentTime = "0:00";
				setCurrentTime(currentTime);
				String totalTime = "0:00";
				setTotalTime(totalTime);
				String trackTitle = getString(R.string.no_track);
				setTrackTitle(trackTitle);
				stopTimeBlink();
				// The list is redrawn so its rows reflect that nothing from this playlist is
				// active.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				boolean hasTrackLoaded = audioService.isPrepared();
				if (hasTrackLoaded) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no real title is
					// shown yet, so error text set by a broadcast is not overwritten on every
					// refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String nowPlaying = audioService.getNowPlayingText();
						setTrackTitle(nowPlaying);
					}
					int position = audioService.getCurrentPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					int duration = audioService.getDuration();
					String totalTime;
					// A duration of -1 from the service is shown as 0:00 instead of being
					// formatted.
					if (duration != -1) {
						totalTime = TimeFormat.format(duration);
					} else {
						totalTime = "0:00";
					}
					setTotalTime(totalTime);
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every refresh. Only drags by the user act: they seek
				// only when the service holds this playlist, but the time label follows the drag
				// in every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String currentTime = TimeFormat.format(progress);
							setCurrentTime(currentTime);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The buttons are set last, after the bar and labels, from the service's current
				// play state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// LocalBinder carries a reference to the service; the get() may return null, which the
			// checks below handle.
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null) {
				// A paused session of this playlist resumes blinking after rotation or a return to
				// the screen.
				if (isPlayingThisPlaylist()) {
					AudioService.PlayerState playerState = audioService.getState();
					if (playerState == AudioService.PlayerState.Paused) {
						startTimeBlink();
					}
				}
			}
			// If the service already holds a non-empty copy of this same playlist, that object is
			// adopted so both share the current index and state. If the service holds no playlist
			// or an empty one, ours is handed over. A different non-empty playlist in the service
			// is left alone, so another screen's playback goes on.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					final boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
					if (isSamePlaylist) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						// Handing over a playlist does not start playback: playWhenReady is
						// cleared and the start position is reset to 0.
						audioService.setPlayWhenReady(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
				}
				// A track index from the launching intent wins over autoPlayPending, which plays
				// track 0. Both are consumed here so setupAdapter does not serve them again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The indicators are refreshed from preferences once the service's playlist is
			// settled.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared, which lets the next onStart bind again.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioCacheApi pendingCacheConnection;

	/**
	 * On connect, the cache service is pointed at the shared audio_cache.dat and mergeAndDelete is
	 * called with this screen's own Audio491041_cache.dat.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio491041_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheConnection = null;
		}
	};

	/**
	 * In-process broadcasts only. The receivers are registered in onStart and unregistered in
	 * onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * True when Playlist.isExpandable finds expandable entries in the resource arrays. It gates
	 * loading through the manager, saving in onStop and the status check in onRestart, and it is
	 * kept across recreation.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Builds an empty expander that carries the playlist id, the current shuffle and repeat modes
	 * and the owner class name. It stores the expander as the manager's current playlist, then
	 * asks the manager service to fill it from the four resource arrays and save it under
	 * playlistFilename. The answer arrives as PLAYLIST_EXPANDED or ERROR, and both hide the
	 * refresh spinner shown here.
	 */
	private void expandPlaylist() {
		// Expand the playlist
		final Intent intent = new Intent("com.dev.app.aghani.chadia.Audio491041.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio491041_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Built the same way as in onCreate's resource path, so both paths give the playlist the
		// same id.
		expander.id = "Audio491041" + "/" + "playlist" + "_" + "925232" + "_" + "532887" + "_" + "491041";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		expander.ownerClassName = getClass().getName();
		// setCurrentPlaylist is static shared state, so the expander reaches the manager outside
		// the intent. It is set before startService so it is in place when EXPAND is handled.
		Audio491041_PlaylistManager.setCurrentPlaylist(expander.build());

		// Pass the folder resource IDs we want to expand
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491041_track_files);
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491041_track_titles);
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio491041_track_descriptions);
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio491041_track_types);
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	/**
	 * The maximum playlist age for LOAD: 24 h × 3600 s × 1000 ms = 86,400,000 ms.
	 */
	private static long updateCheckInterval = 86400000; // 1 day

	/**
	 * Asks the manager to read the saved playlist, passing the age limit. The result arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver fall back to
	 * expandPlaylist.
	 */
	private void startLoadPlaylist(long maxAgeMilliseconds) {
		final Intent playlistIntent = new Intent("com.dev.app.aghani.chadia.Audio491041.PlaylistManager.action.LOAD",
				null, this, Audio491041_PlaylistManager.class);
		playlistIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", playlistFilename);
		playlistIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(playlistIntent);
	}

	/**
	 * The playlist to write is passed through the manager's static current playlist before the
	 * SAVE intent is sent. The PLAYLIST_SAVED reply is matched by the receiver but changes
	 * nothing.
	 */
	private void savePlaylist() {
		final Intent playlistIntent = new Intent("com.dev.app.aghani.chadia.Audio491041.PlaylistManager.action.SAVE",
				null, this, Audio491041_PlaylistManager.class);
		playlistIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", playlistFilename);
		Audio491041_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row saved by savePlaylistState. If the service is bound, a pending auto-play request
	 * is served. The requested track plays when the service is stopped, or paused on another
	 * playlist. For example, AutoPlayTrack 3 with the service paused on a different list plays
	 * track 3, while a service that is playing anything leaves track 3 unstarted, yet the request
	 * is still consumed.
	 */
	private void setupAdapter() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio491041);
			recycler.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll to the last position viewed in the list
		int index = 0;
		// getPreferences is this activity's private file, separate from the named file getPrefs
		// uses for the modes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			boolean isSamePlaylist = false;
			boolean canAutoPlay = false;
			if (autoPlayTrack >= 0) {
				isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				canAutoPlay = audioService.isStopped();
				if (canAutoPlay || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				canAutoPlay = audioService.isStopped();
				if (canAutoPlay || (audioService.isPaused() && !isSamePlaylist)) {
					index = 0;
					playTrackAt(index);
				}
			} else {
				// With no request pending, it leaves before autoPlayPending is touched.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The named preference file that holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.dev.app.aghani.chadia.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Reads REPEAT_MODE, with OFF as the default. valueOf throws IllegalArgumentException for a
	 * stored name that is not a RepeatMode constant. Because non-null preferences either give a
	 * mode or throw, the fallback to the playlist, then the service, then OFF runs only when
	 * getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String auditionMode;
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			auditionMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(auditionMode);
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

	/**
	 * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default and
	 * final fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		String auditionMode;
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			auditionMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(auditionMode);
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
	 * Saves the first fully visible row as listIndex (0 when none is fully visible, for example in
	 * an empty list), plus the playlist's player state and current track. commit writes
	 * synchronously. It runs in onPause and before a manual refresh.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	/**
	 * True whenever the service holds the same playlist, whatever its play state. Callers that
	 * care about playing combine it with isPlaying.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(servicePlaylist)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Below API 23 there is no runtime grant for writing system settings, so it counts as held.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * True for any device whose phone type is not NONE, and also when no TelephonyManager is
	 * returned. The ringtone option is offered and accepted only when this is true.
	 */
	private boolean isGsmPhone() {
		boolean result = false;
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			result = true;
		} else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}
		return result;
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise checks for
	 * the file at the path the cache service maps the name to. CacheSyncTask calls it on its
	 * background thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private Toast toast = null;

	/**
	 * Starting ARGB colours, replaced by applyToolbarColors.
	 */
	private int accentColor = -536870913;
	private int iconTint = -536870913;

	/**
	 * -1 means no colour was chosen: the accent then comes from the toolbar theme's text colour
	 * when that attribute resolves, and otherwise keeps its previous value. iconTint starts equal
	 * to the accent and becomes the theme's secondary colour when a toolbar theme exists. The
	 * transport buttons and the labels take the accent, and the shuffle and repeat indicators take
	 * iconTint as their idle tint.
	 */
	private void applyToolbarColors(int selectedAccentColor) {
		if (selectedAccentColor == -1) {
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				// Toolbar theme specifies a color
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeId));
			}
		} else {
			accentColor = selectedAccentColor;
		}
		iconTint = accentColor;

		final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			// Get the icon tint color specified in the theme
			iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, themeId), accentColor);
		}

		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * OK and Cancel go to the same listener, which tells them apart by its which argument.
	 * Dismissing without a button goes to onCancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
	                               DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog alert = (new android.support.v7.app.AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
		alert.show();
	}

	/**
	 * Keep a pending sound request alive across the permission dialogs and the settings screen; -1
	 * in either field means nothing is pending. Codes 1, 2 and 3 stand for ringtone, notification
	 * and alarm, the same numbers as the context menu groups.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Second stage of the chain, reached once writing settings is allowed. If storage write
	 * permission is already granted, the sound is set at once and the pending state is cleared.
	 * Otherwise the permission is requested, first through an explanation dialog when Android says
	 * one is due, and the answer arrives in onRequestPermissionsResult.
	 */
	private void requestTrackPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		boolean haveFilePermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!haveFilePermission) {
			boolean shouldExplainFilePermission
					= ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldExplainFilePermission) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The stored code is used here; it equals the parameter,
										// since both fields were set on entry.
										ActivityCompat.requestPermissions(Audio491041.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);

										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
									}
									default: {
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface d) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1: {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * One Toast is reused, so quick successive messages replace each other instead of queueing.
	 * Null or empty messages are ignored.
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
	 * SEQUENTIAL restores the shuffle icon in the idle tint. SHUFFLE keeps the current drawable
	 * and only switches it to the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			Drawable drawable;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(drawable);
					imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(drawable);
					imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, shuffling each one
	 * when the mode is SHUFFLE. needsShuffle skips the second shuffle when the service's list
	 * already has the same order as ours. The mode is then stored under PLAYLIST_MODE, the key
	 * getShuffleMode reads, and an optional toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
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
				boolean needsShuffle = true;
				if (playlist != null) {
					needsShuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (needsShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		final String SHUFFLE_MODE = "PLAYLIST_MODE";
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		boolean showToast = false;
		String messageText = null;
		if (toastText != null && toastText.length() > 0) {
			messageText = toastText;
			showToast = true;
		}
		if (showToast) {
			showToast(messageText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in iconTint, ONE_TRACK the repeat-one icon in the accent,
	 * and ALL_TRACKS the plain icon in the accent. The icon shape tells single from all, and the
	 * tint tells on from off.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			Drawable drawable;
			switch (repeatMode) {
				case OFF: {
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Repeat reaches the service through its own setRepeatMode instead of by editing the service's
	 * playlist. The local playlist and the REPEAT_MODE preference are updated too.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		final String REPEAT_MODE = "REPEAT_MODE";
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		boolean showToast = false;
		String messageText = null;
		if (toastText != null && toastText.length() > 0) {
			messageText = toastText;
			showToast = true;
		}
		if (showToast) {
			showToast(messageText);
		}
	}

	/**
	 * If the menu item exists, its action view becomes the progress layout. Otherwise
	 * startProgressWhenReady is recorded, so onCreateOptionsMenu starts the spinner once the menu
	 * is built.
	 */
	private void showRefreshItem() {
		boolean needProgress = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			needProgress = false;
		}
		startProgressWhenReady = needProgress;
	}

	/**
	 * Removes the spinner and clears the deferred flag, so a menu built later does not start it.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged. The swatch's title text colour
	 * becomes the accent in both cases.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout view = (LinearLayout) this.findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchTitleTextColor);
	}

	/**
	 * Inflates the controls, wires the buttons and the list, restores the dialog and menu state
	 * saved in onSaveInstanceState, and reads an auto-play request from the intent. It then
	 * obtains the playlist: through the manager service when the resource arrays are expandable,
	 * or synchronously from resources otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio491041_activity_title);

		// Inflate the audio player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id its own layout gives it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// If the stub didn't inflate then hide it
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Handle clicks for player buttons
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

		// The recycler and its layout manager are set up before any code path that reads them from
		// setupAdapter or playTrackAt.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = AppLabels.getThemeColor(this);
		}

		boolean needToGetTrackInfo = false;
		// The keys match those written in onSaveInstanceState. A non-null pending item means a
		// metadata fetch was under way when the activity was recreated.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			needToGetTrackInfo = (pendingItem != null);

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
			final String EXTRA_FROM_NOTIFICATION = "fromNotification";
			final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
			// -1 when the extra is absent, which means no auto-play request.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			boolean startingFromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;

		// While the manager is already loading, no new request is sent here; the playlist then
		// comes from its broadcast.
		boolean updateInProgress = Audio491041_PlaylistManager.isLoading(this);
		if (!updateInProgress) {
			boolean foundPlaylistFiles = Playlist.isExpandable(this, R.array.Audio491041_track_types,
					R.array.Audio491041_track_files);
			playlistExpandable = foundPlaylistFiles;
			if (playlistExpandable) {
				needRefreshAction = true;
				// For example, with no info dialog showing and no pending item the limit is
				// 86,400,000 ms; if either is present, 0 is passed.
				final long maxAgeMilliseconds = (!showingTrackInfo && !needToGetTrackInfo) ? updateCheckInterval : 0;
				startLoadPlaylist(maxAgeMilliseconds);
			} else {
				// Non-expandable playlists are built from the resource arrays on this thread and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio491041" + "/" + "playlist" + "_" + "925232" + "_" + "532887" + "_" + "491041";
				expander = expander.loadFromResources(this, R.array.Audio491041_track_files, R.array.Audio491041_track_titles,
						R.array.Audio491041_track_descriptions, R.array.Audio491041_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				setupAdapter();
			}
		} else {
			// Expandability is recomputed only on a fresh start; on recreation the saved flag
			// stands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio491041_track_types,
						R.array.Audio491041_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Wait for the service to finish before refreshing the playlist
			if (Audio491041_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Volume keys adjust the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the content ad into its container; onDelayedAdLoad repeats this when a delayed
		// load is signalled.
		AdManager.loadContentAd(this, layout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Applies theme colours before any toolbar swatch arrives.
		applyToolbarColors(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio491041_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position every time the screen leaves the foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists check the manager's status again: EXPANDED leads to a fresh
		// expand, SAVED to a load with the one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio491041_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startLoadPlaylist(updateCheckInterval);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels the metadata task and drops the pending item, and stops the blink timer so it no
		// longer toggles the label.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestTrackPermission. The track index comes from the field,
		// since this callback carries only the code. Nothing is set unless the first result is a
		// grant. The pending state is cleared afterwards in every case, including codes passed to
		// the superclass.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 belongs to the write-settings screen opened by requestWriteSettingsPermission.
		// That screen returns no verdict, so canWriteSettings is checked again; when it is granted
		// and a request is pending, the chain moves on to the storage step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestTrackPermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The two flags ensure only one bind is in flight. BIND_AUTO_CREATE creates the service if
		// needed, and the reference arrives later in onServiceConnected.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.dev.app.aghani.chadia.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// clears the field, so a receiver is never registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.aghani.chadia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio491041.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.aghani.chadia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio491041.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dev.app.aghani.chadia.Audio491041.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.aghani.chadia.Audio491041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.aghani.chadia.Audio491041.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.aghani.chadia.Audio491041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.aghani.chadia.Audio491041.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio491041.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes from the state already known; without a service yet, this shows the reset
		// state until onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	@Override
	protected void setContentView() {
		// The layout has to supply the recycler, the music_controls stub and the ad container that
		// onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change retain; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keeps track of the player state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are dropped before the action is read unless the service holds this playlist,
		 * so another screen's playback does not change this UI.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioService.PlayerState state = null;
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.dev.app.aghani.chadia.extra.STATE");
				intent.getIntExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlayerState name.
				state = AudioService.PlayerState.valueOf(s);
				switch (state) {
					// Stopped clears the title, unless it already shows no_track.
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Preparing shows the pause button and the service's now-playing text, and
					// zeroes the bar and the time.
					case Preparing: {
						if (audioService != null) {
							String trackTitle = audioService.getNowPlayingText();
							setTrackTitle(trackTitle);
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						int position = 0;
						if (seekBar != null) {
							seekBar.setProgress(position);
						}
						String currentTime = "0:00";
						setCurrentTime(currentTime);
						break;
					}
					// Playing rebuilds the whole playback UI, which also restarts the progress
					// chain.
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					// Paused keeps the position but blinks the current time.
					case Paused: {
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					}
				}
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dev.app.aghani.chadia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					final String currentTime = TimeFormat.format(seekPosition);
					setCurrentTime(currentTime);
				}
			} else if ("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text becomes no_track. Non-empty text while the service is
				// stopped becomes an empty title, unless the current title is no_track, in which
				// case the new text is shown as it is.
				final String NO_TRACK_STRING = getString(R.string.no_track);
				String s = intent.getStringExtra("com.dev.app.aghani.chadia.extra.NOW_PLAYING_TEXT");
				String trackTitle = "";
				if (s == null || s.length() == 0) {
					trackTitle = NO_TRACK_STRING;
					s = trackTitle;
				} else if (audioService != null) {
					AudioService.PlayerState playerState = audioService.getState();
					if (playerState == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(NO_TRACK_STRING)) {
							trackTitle = "";
							s = trackTitle;
						}
					}
				}
				setTrackTitle(s);
			} else if ("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dev.app.aghani.chadia.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.dev.app.aghani.chadia.extra.ERROR_MESSAGE");
				if (s != null) {
					setTrackTitle(s);
				}
			}
		}
	}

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
	 * Maps the three RingtoneManager types to display names for error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resId);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for the RINGTONE type, that the device has telephony. Each
	 * failure shows its own toast. Only then are the item, asset folder and type sent to
	 * SetRingtoneService, whose outcome comes back as a local broadcast.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		boolean doRingtone = true;
		final String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			// Ok to write
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			doRingtone = false;
		}
		if (doRingtone) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String s = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(Audio491041.this, s, Toast.LENGTH_LONG).show();
					} else {
						if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio491041.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							doRingtone = false;
						}
						if (doRingtone) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio491041.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's list differs in content from ours but is the same playlist, the
		// service's current track is carried into the new list. Its own index is trusted if it
		// still points at the current item; otherwise the item is found by identity and then by
		// URI. For example, a stale index 4 whose item is found at 6 makes 6 current. A different
		// playlist returns early; every other case stores the service state in the new list and
		// hands it to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.validateState();
				if (!audioPlaylist.contentEquals(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = audioPlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								// See if the same URL exists in the new list
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							// With no current item, the index stays -1 and fails isValidIndex, so
							// the new list keeps its own selection.
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Keeps track of playlist status.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both adopt the manager's static current playlist, apply the stored
		 * modes, sync it into the service and refresh the adapter and indicators. LOADED also
		 * saves it again and rebuilds the playback UI, while EXPANDED hides the refresh spinner.
		 * NOT_LOADED falls back to expanding from resources.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.aghani.chadia.Audio491041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Update existing adapter if present
				final boolean wasPlayingThisPlaylist = !(audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist p = Audio491041_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					// The indicators are read from preferences again, which gives the same modes
					// just applied to the playlist.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();
					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// If the seekbar is active then update it with the current position.
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							AudioService.PlayerState playerState = audioService.getState();
							if (playerState == AudioService.PlayerState.Paused) {
								startTimeBlink();
							}
						}
					}
				}
			} else if ("com.dev.app.aghani.chadia.Audio491041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist isn't there - expand from the resource file
				expandPlaylist();
			} else if ("com.dev.app.aghani.chadia.Audio491041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Update existing adapter if present
				final boolean wasPlayingThisPlaylist = !(audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist p = Audio491041_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();
			} else if ("com.dev.app.aghani.chadia.Audio491041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dev.app.aghani.chadia.Audio491041.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a STATUS string that is not a PlaylistStatus name. Only
					// ERROR_EXPANDING has an effect: the spinner started by expandPlaylist is
					// hidden.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING : {
							hideRefreshItem();
							break;
						}
						case ERROR_LOADING : {
							break;
						}
						case ERROR_SAVING : {
							break;
						}
						default : {
							break;
						}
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is up. Otherwise no
		// TrackInfoScrollY key is written, and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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

	private int displayRotation = -1;
	/**
	 * The index from the intent's AutoPlayTrack extra, or -1. It is consumed on connect or in
	 * setupAdapter, whichever first finds both the service and the playlist.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);

		String label = getAnalyticsEventName();
		String fromApp = getActivityTitleForAnalytics();

	}

	/**
	 * Selects the row in the playlist. Then, only if the adapter has an item there and the service
	 * is bound, it gives the playlist to the service and sends a play intent carrying the index.
	 * If the service is not bound, the same intent is used to bind, and the UI refreshes on
	 * connect.
	 */
	private void playTrackAt(int position) {
		// Set the list's selected index position to the screen position
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setPlayWhenReady(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached view makes refreshPlaybackUi look it up again and treat the
				// title as unset, so it shows the service's now-playing text.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * needRefreshAction decides whether the menu keeps the refresh item; refreshItem is null
	 * whenever that item was removed or the menu is not built yet.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;

	protected android.support.v7.widget.LinearLayoutManager layoutManager;

	protected android.support.v7.widget.RecyclerView recycler;

	private boolean showShareMenu = true;

	/**
	 * The share action is forced onto the toolbar with its icon. The refresh item is kept only
	 * when needed, and a spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem item = null;
		if (showShareMenu) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so the checked submenu entries follow changes made with
		// the indicator buttons.
		MenuItem mainItem = menu.findItem(R.id.shuffle_mode);
		if (mainItem != null) {
			SubMenu subMenu = mainItem.getSubMenu();
			if (subMenu != null) {
				MenuItem item;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		mainItem = menu.findItem(R.id.repeat_mode);
		if (mainItem != null) {
			SubMenu subMenu = mainItem.getSubMenu();
			if (subMenu != null) {
				MenuItem item;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: {
						id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		// The shuffle entries apply their mode and still report not handled, so the superclass
		// also sees them; the repeat entries do that only without a playlist. The method returns
		// false only when an unhandled item is also declined by the superclass.
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(Audio491041.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			}
			// Saves the list position, then re-expands the playlist from resources and shows the
			// spinner.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();

				String label = getAnalyticsEventName();
				String fromApp = getActivityTitleForAnalytics();

				break;
			}
			// With a prepared service, the shared text is the listening_to string around the
			// now-playing text, plus a space and the URI for remote items. Otherwise the
			// playlist's selected item goes through buildShareText. An empty result falls back to
			// the app label for stationId.
			case R.id.share: {
				// Create share intent here
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String shareText = "";
				String trackTitle = "";
				if (audioService != null && audioService.isPrepared()) {
					trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else {
					if (playlist != null) {
						int position = playlist.getCurrentIndex();
						if (position != -1) {
							AudioItem audioItem = playlist.getCurrentItem();
							shareText += buildShareText(audioItem);
						}
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppLabels.getAppLabel(this, stationId));
				}
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(intent);
				break;
			}
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Play gives the service this playlist and plays its selected index, or 0 with no playlist.
	 * Prev and next go through the service only when it holds this playlist; otherwise they move
	 * the local selection and redraw without starting playback. The shuffle indicator toggles
	 * between its two modes, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back
	 * to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
					startService(intent);

					String label = getAnalyticsEventName();
					String fromApp = getActivityTitleForAnalytics();

				}
			} else {
				if (id == R.id.pause) {
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} else {
					if (id == R.id.stop) {
						if (audioService != null) {
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					} else {
						if (id == R.id.prev) {
							if (isPlayingThisPlaylist()) {
								intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
								startService(intent);
							} else {
								if (playlist != null) {
									playlist.moveToPrevious();
									RecyclerView.Adapter adapter = recycler.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(Audio491041.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									return;
								}
							}
						} else {
							if (id == R.id.next) {
								if (isPlayingThisPlaylist()) {
									intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
									startService(intent);
								} else {
									if (playlist != null) {
										final Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
										playlist.moveToNext(advanceReason);
										RecyclerView.Adapter adapter = recycler.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										Toast.makeText(Audio491041.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
										return;
									}
								}
							} else {
								if (id == R.id.indicator_shuffle) {
									final String toastMessage;
									Playlist.ShuffleMode shuffleMode = getShuffleMode();
									if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
										shuffleMode = Playlist.ShuffleMode.SHUFFLE;
										toastMessage = getString(R.string.audio_shuffle_is_on);
									} else {
										shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
										toastMessage = getString(R.string.audio_shuffle_is_off);
									}
									setShuffleMode(shuffleMode, toastMessage);
								} else {
									if (id == R.id.indicator_repeat) {
										Playlist.RepeatMode repeatMode = getRepeatMode();
										final String toastMessage;
										switch (repeatMode) {
											case OFF: {
												repeatMode = Playlist.RepeatMode.ONE_TRACK;
												toastMessage = getString(R.string.repeating_current_song);
												setRepeatMode(repeatMode, toastMessage);
												break;
											}
											case ONE_TRACK: {
												repeatMode = Playlist.RepeatMode.ALL_TRACKS;
												toastMessage = getString(R.string.repeating_all_songs);
												setRepeatMode(repeatMode, toastMessage);
												break;
											}
											case ALL_TRACKS: {
												repeatMode = Playlist.RepeatMode.OFF;
												toastMessage = getString(R.string.repeat_is_off);
												setRepeatMode(repeatMode, toastMessage);
												break;
											}
											default: {
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The group id encodes the action and the item id the row position, and onContextItemSelected
	 * decodes both: 6 track info (only when the row has an item), 1 ringtone (only on telephony
	 * devices), 2 notification, 3 alarm, 4 share. Invalid positions add nothing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone option needs a device with telephony
		if (showRingtoneOption && isGsmPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateContextMenu; -1 goes to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// For the three sound groups, permission to write settings comes first, through the
			// system screen, and storage permission second; the chosen code and row travel through
			// the permission fields.
			case 1: {
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestTrackPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			}
			case 2: {
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestTrackPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			}
			case 3: {
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestTrackPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			}
			case 4: {
				if (showShareOption) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareText = buildShareText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppLabels.getAppLabel(this, stationId));
							}
							// Create share intent here
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(Audio491041.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio491041.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6: {
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(ALERT_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case 11: {
				// Download, then play when ready
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Fresh request codes from IdGenerator keep PendingIntents for different
						// rows apart, because PendingIntent matching ignores extras such as the
						// track index.
						int rc = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = audioItem.title;
						Intent playIntent = new Intent("com.dev.app.aghani.chadia.audio.action.PLAY", null,
								Audio491041.this, AudioService.class);
						playIntent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_MANAGER_PREFIX",
								Audio491041_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dev.app.aghani.chadia.extra.TITLE", title);
						}
						Intent loadIntent = Audio491041_PlaylistManager.createLoadIntent(
								Audio491041.this, playlistFilename);
						playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Audio491041.this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(Audio491041.this, rc,
								playIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							String label = getAnalyticsEventName();
							String fromApp = getActivityTitleForAnalytics();

						} else {
							Toast.makeText(Audio491041.this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				// Download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrackAt(index);

				String label = getAnalyticsEventName();
				String fromApp = getActivityTitleForAnalytics();

				break;
			}
			case 16: {
				// Pauses only when the row is the current track of the playlist the service holds;
				// other rows are ignored.
				if (audioService != null && playlist != null) {
					final boolean isPlayingThisTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) ? true : false;
					if (isPlayingThisTrack) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				// Same check as the pause entry, but sends the stop action.
				if (audioService != null && playlist != null) {
					final boolean isPlayingThisTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) ? true : false;
					if (isPlayingThisTrack) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: {
				// Reset the playback position
				if (audioService != null && playlist != null) {
					boolean isPlayingThisTrack = false;
					isPlayingThisTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) ? true : false;
					boolean found = false;
					if (isPlayingThisTrack) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						found = true;
						if (audioCacheService != null) {
							String cachePath = playlist.getTrackUri(index);
							audioCacheService.setItemProgress(cachePath, 0);
						}
					} else {
						if (audioCacheService != null) {
							String cachePath = playlist.getTrackUri(index);
							audioCacheService.setItemProgress(cachePath, 0);
							found = true;
						}
					}
					if (found) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				// Delete the cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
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
	 * Formats "title (album, artist, year)" and leaves out empty parts. For example, album empty,
	 * artist "A" and year "1990" give "T (A, 1990)"; only the year "1990" gives "T (1990)"; all
	 * three empty give just "T". Remote items add a space and the URI, and an item without a title
	 * uses its URI alone. Every result, even for a null item, is wrapped in the listening_to
	 * string.
	 */
	private String buildShareText(AudioItem audioItem) {
		String shareText = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				final String albumName = audioItem.album;
				final String albumArtist = audioItem.artist;
				final String albumYear = audioItem.year;
				boolean emptyAlbumName = (albumName == null || albumName.length() == 0) ? true : false;
				boolean emptyAlbumArtist = (albumArtist == null || albumArtist.length() == 0) ? true : false;
				boolean emptyAlbumYear = (albumYear == null || albumYear.length() == 0) ? true : false;
				String trackTitle = "";
				final boolean noAlbumInfo = (emptyAlbumName && emptyAlbumArtist && emptyAlbumYear);
				if (noAlbumInfo) {
					trackTitle = audioItem.title;
				} else {
					trackTitle = audioItem.title + " (";
					if (!emptyAlbumName) {
						trackTitle += albumName;
						if (!emptyAlbumArtist) {
							trackTitle += (", " + albumArtist);
						}
						if (!emptyAlbumYear) {
							trackTitle += (", " + albumYear);
						}
					} else {
						if (emptyAlbumArtist) {
							if (!emptyAlbumYear) {
								trackTitle += (albumYear);
							}
						} else {
							trackTitle += (albumArtist);
							if (!emptyAlbumYear) {
								trackTitle += (", " + albumYear);
							}
						}
					}
					trackTitle += ")";
				}
				shareText = trackTitle;
				if (audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					shareText = audioItem.uri;
				}
			}
		}
		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}

	/**
	 * First stage of the sound chain. Confirming opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult checks; declining or cancelling clears
	 * the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dev.app.aghani.chadia"));
								Audio491041.this.startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
							default: {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	/**
	 * These flags control both adding and handling the matching context menu entries.
	 */
	private boolean showRingtoneOption = true;

	private boolean showNotificationOption = true;

	private boolean showAlarmOption = true;

	private boolean showShareOption = true;

	/**
	 * Ids for the managed dialogs: 2 is the info dialog and 3 the progress dialog shown while
	 * metadata loads.
	 */
	private static final int ALERT_TRACK_INFO = 2;
	private static final int ALERT_GETTING_TRACK_INFO = 3;
	private View trackInfoView;
	/**
	 * The text shown by the info dialog, filled by showTrackInfo and saved across recreation so
	 * the dialog can be filled again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	/**
	 * URI of the last live stream whose metadata came back empty; volatile, so a write from a task
	 * callback is seen on the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Managed dialogs are created once and reused, so what changes per show is set in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case ALERT_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						// Cancelling the progress dialog stops the task and removes the dialog, so
						// the next request builds a fresh one.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(ALERT_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			case ALERT_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill its fields.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface d) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case ALERT_TRACK_INFO: {
				// Each optional row (artist, album, year, stream statistics, description) shows
				// its heading, divider and text only when the text is non-empty; otherwise all
				// three are GONE.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String titleText = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText = trackInfoTitle;
						}
						textView.setText(titleText);
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View headingView1 = trackInfoView.findViewById(R.id.shoutcast_heading);
					View lineView1 = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView textView1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView1 != null) {
							headingView1.setVisibility(View.VISIBLE);
						}
						if (lineView1 != null) {
							lineView1.setVisibility(View.VISIBLE);
						}
						if (textView1 != null) {
							textView1.setText(trackInfoShoutcast);
							textView1.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView1 != null) {
							headingView1.setVisibility(View.GONE);
						}
						if (lineView1 != null) {
							lineView1.setVisibility(View.GONE);
						}
						if (textView1 != null) {
							textView1.setVisibility(View.GONE);
						}
					}
					View headingView2 = trackInfoView.findViewById(R.id.description_heading);
					View lineView2 = trackInfoView.findViewById(R.id.description_line);
					textView1 = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView2 != null) {
							headingView2.setVisibility(View.VISIBLE);
						}
						if (lineView2 != null) {
							lineView2.setVisibility(View.VISIBLE);
						}
						if (textView1 != null) {
							textView1.setText(trackInfoDescription);
							textView1.setVisibility(View.VISIBLE);
							// Set scroll amount
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll offset is applied in a posted runnable, after layout,
								// because scrolling before the content is measured has no effect.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView2 != null) {
							headingView2.setVisibility(View.GONE);
						}
						if (lineView2 != null) {
							lineView2.setVisibility(View.GONE);
						}
						if (textView1 != null) {
							textView1.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case ALERT_GETTING_TRACK_INFO: {
				// The fetch starts when the progress dialog is prepared. For a live stream,
				// metadata is requested unless the URI is the last one that came back empty, in
				// which case the dialog opens with no request. Other tracks read tags from an
				// asset or a local file.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							StreamMetadataTask.Callback callback = new StreamMetadataTask.Callback() {
								@Override
								public void onMetadataReady(StreamMetadata metadata) {
									// Empty or null metadata records the URI, so the next info
									// request for it is answered without a network call.
									if (metadata == null || metadata == StreamMetadata.empty()) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, metadata);
								}

								@Override
								public void onLoadError(String uri, int errorType) {
									// The empty metadata that follows marks the URL.
								}
							};
							StreamMetadataTask loader = new StreamMetadataTask(callback);
							currentTask = loader;
							loader.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							@Override
							public void onTrackInfoReady(AudioItem info) {
								// No tags are shown, only the item's title and description.
								showTrackInfo(item, StreamMetadata.empty());
							}
						};
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(callback);
							currentTask = task;
							// Get the AssetFileDescriptor for the audio file in the assets.
							String playlistFilename = item.uri;
							// The asset path is prefixed with the playlist's asset folder when one
							// is set; for example, folder "audio" and URI "a.mp3" give
							// "audio/a.mp3".
							String audioFolder = (playlist != null) ? playlist.assetFolder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								playlistFilename = audioFolder + "/" + item.uri;
							}

							AssetFileDescriptor afd = null;
							try {
								afd = getAssets().openFd(playlistFilename);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException ex) {
								ex.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(ALERT_GETTING_TRACK_INFO);
											showTrackInfo(item, StreamMetadata.empty());
										}
									});
								}
							}
						} else {
							FileMetadataTask task = new FileMetadataTask(callback);
							currentTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					if (handler != null) {
						// With no pending item, the failure runnable is posted instead of starting
						// a fetch.
						handler.post(new Audio491041_ShowInfoFailure(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; false for null.
	 */
	private boolean isNewBadHtml(String url) {
		boolean isNewBadHtml = (url != null && !url.equals(lastBadHtml)) ? true : false;
		return isNewBadHtml;
	}

	/**
	 * May run on a task callback, so the UI work is posted to the handler. With real stream
	 * metadata, the title gains the current song after a blank line, and the statistics block
	 * lists online status, current and unique listeners, peak, maximum and bitrate. Otherwise only
	 * the item's title and description are shown, and artist, album and year are blanked.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(ALERT_GETTING_TRACK_INFO);
					String shoutcastText = "";
					if (metadata != null && metadata != StreamMetadata.empty()) {
						final String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						shoutcastText = getString(metadata.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newline
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners)
								+ newline
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ newline
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(ALERT_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Reconciles, in the background, the cache service's record for each playlist row with the
	 * files on disk and with the player's state, then redraws the list if any record changed. It
	 * reads the activity's playlist and services through its activity field.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio491041 activity;

		@Override
		final protected void onCancelled() {
		}

		@Override
		final protected void onPostExecute(Object result) {
			boolean isCanceled = isCancelled();
			Boolean updated = (Boolean) result;
			if (!isCanceled && updated) {
				if (activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		final protected Object doInBackground(Object[] objects) {
			CacheItem cacheItem;
			boolean needSync = false;

			final Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				final boolean storageAvailable = NetworkUtils.isStorageAvailable();
				final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					final boolean haveCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem = haveCurrentTrack
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int position = 0; position < count && !isCancelled(); position++) {
						AudioItem audioItem = activity.playlist.getItem(position);
						if (audioItem != null) {
							String path = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(path)) {
								cacheItem = activity.audioCacheService.getCacheItem(path);
								// A row flagged as in the global cache loses the flag when storage
								// is unavailable or its file is missing. A row marked DOWNLOADED
								// gains the flag when its file exists and falls back to NONE
								// otherwise.
								if (cacheItem.inGlobalCache) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(path, false);
										needSync = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(path, true);
									} else {
										activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
									}
									needSync = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With downloads allowed, QUEUED rows are queued again. Rows still
								// marked PLAYING or STREAMING that are not the service's current
								// item become STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!haveCurrentTrack || !isCurrentItem)) {
									activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
									needSync = true;
								}
							}
							// The service's current item is marked STREAMING or PLAYING while
							// playing, and PAUSED when paused.
							if (haveCurrentTrack && isCurrentItem) {
								// Update state of the current playing item
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(path, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(path, CacheItem.CacheState.PLAYING);
									}
									needSync = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
									needSync = true;
								}
							}
						}
					}
				} else {
					// Without a player service, only the file checks run, and rows that are
					// already consistent are skipped with continue.
					final int count = activity.playlist.size();
					for (int position = 0; position < count && !isCancelled(); position++) {
						AudioItem audioItem = activity.playlist.getItem(position);
						if (audioItem != null) {
							String path = audioItem.uri;
							if (activity.audioCacheService.hasItem(path)) {
								cacheItem = activity.audioCacheService.getCacheItem(path);
								if (cacheItem.inGlobalCache) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(path, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(path, true);
									} else {
										activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
									}
								}
								needSync = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// True when any cache record was changed, which tells onPostExecute to redraw.
			return new Boolean(needSync);
		}
	}

	/**
	 * Undoes onStart. An expandable playlist is saved unless a save is already running, then the
	 * cache sync is cancelled, the service unbound, the three receivers unregistered, the cached
	 * views dropped for a fresh lookup, and the refresh spinner hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio491041_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		hideRefreshItem();
	}

}
