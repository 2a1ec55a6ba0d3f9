/*
 * Drives one audio playlist screen. It binds to AudioService for playback and drives
 * AudioCacheService for downloads, getting its playlist either from Audio491058_PlaylistManager or
 * straight from resources. Clicks, options and context menu items become intents sent to the
 * services with startService. The services report back through local broadcasts, which
 * AudioServiceReceiver and PlaylistManagerReceiver turn into seek bar, time, title and play/pause
 * updates; onStart registers these receivers and onStop unregisters them. The playlist field is
 * shared with the service's copy, and mergePlaylists or playTrack hand it over. Shuffle and repeat
 * modes live in shared preferences and are reapplied to every playlist the manager loads or
 * expands.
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
 * Acts as the click listener for the control bar buttons and as the row click listener for
 * PlaylistAdapter; a tapped row goes through onItemClick to playTrack.
 */
public class Audio491058 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ItemLongClickListener {

	/**
	 * Mirrors AudioService broadcasts onto the player controls. Every broadcast is dropped unless
	 * the service holds the same playlist as this screen, so another list playing elsewhere never
	 * changes this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				// ignore it
				return;
			}

			if ("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED".equals(action)) {
				String stateAsString = intent.getStringExtra("com.dev.app.aghani.chadia.extra.STATE");
				intent.getIntExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is absent or names no PlayerState constant, so the
				// service must always send a valid state name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateAsString);

				switch (state) {
					case Playing:
						// The controls are refreshed first, which sets the duration and starts the
						// progress updater. Then the pause button is shown and the paused blinker
						// stops, so the time text stays visible.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// start the blinker to toggle the time text on and off
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Preparing:
						// While a track prepares, the title shows the service's now-playing text
						// and the time resets to 0:00. The pause button is shown because preparing
						// is passed to updatePlayPauseButtons as playing.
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

					case Stopped:
						// seekBar is null if it was never found or onStop cleared it, so it is
						// looked up again before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// The title is blanked only when it shows real text, so the no-track
						// placeholder survives a stop.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					default:
						// not handled
						break;
				}

				// Rows are redrawn after every state change so the adapter can show the new state
				// of the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED".equals(action)) {
				// the extra is the current position
				if (seekBar != null) {
					// The position uses the same units as the seek bar's max, which updatePlayerUi
					// takes from getDuration, and TimeFormat turns it into the current-time text.
					int position = intent.getIntExtra("com.dev.app.aghani.chadia.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dev.app.aghani.chadia.extra.NOW_PLAYING_TEXT");

				// Empty or absent text falls back to the no-track string. Otherwise, if the
				// service is stopped and the title already shows real text, the title is blanked
				// instead. Example: stopped service, statusText "Song A", new text "Song B" gives
				// an empty title.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlayerState.Stopped) &&
						(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			} else if ("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dev.app.aghani.chadia.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a broadcast without the message extra
				// changes nothing.
				String errorMessage = intent.getStringExtra("com.dev.app.aghani.chadia.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles results from the playlist manager. A loaded or expanded playlist is read from the
	 * manager's static getLoadedPlaylist slot, not from the intent. It replaces this.playlist but
	 * keeps the current shuffle and repeat modes, and it is pushed to AudioService when the
	 * service had no list or the same one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dev.app.aghani.chadia.Audio491058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playlist here is still the field, because the local of that name is declared
				// below. The test is made before the field is replaced, and the modes are captured
				// first for the same reason.
				boolean serviceUsesPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

				// From here on the local shadows the field, hence the Audio491058.this qualifier
				// below.
				Playlist playlist = Audio491058_PlaylistManager.getLoadedPlaylist();

				if (playlist != null) {
					Audio491058.this.playlist = playlist;
					Audio491058.this.playlist.repeatMode = oldRepeatMode;
					Audio491058.this.playlist.shuffleMode = oldShuffleMode;

					// mergePlaylists carries the service's current index and player state into the
					// new list and gives it to the service, so the track that is playing stays
					// selected.
					mergePlaylists(Audio491058.this.playlist);

					refreshPlaylistView();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					// The list is saved again through the manager so the stored copy carries the
					// restored modes.
					savePlaylist();

					if (serviceUsesPlaylist) {
						// update the AudioService's copy of the playlist
						audioService.setPlaylist(Audio491058.this.playlist);
						// startPosition is zeroed every time the service gets a new list, as in
						// mergePlaylists and playTrack.
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					// If this list is paused, the time text resumes blinking, just as a Paused
					// state broadcast would make it.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.dev.app.aghani.chadia.Audio491058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// tell PlaylistManager to expand all of the tracks
				expandPlaylist();
			} else if ("com.dev.app.aghani.chadia.Audio491058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as PLAYLIST_LOADED, but nothing is saved here because the expand
				// intent already asks the manager to save. The refresh spinner stops whether or
				// not a playlist came back.
				boolean serviceUsesPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

				Playlist playlist = Audio491058_PlaylistManager.getLoadedPlaylist();

				if (playlist != null) {
					Audio491058.this.playlist = playlist;
					Audio491058.this.playlist.repeatMode = oldRepeatMode;
					Audio491058.this.playlist.shuffleMode = oldShuffleMode;

					mergePlaylists(Audio491058.this.playlist);

					refreshPlaylistView();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					if (serviceUsesPlaylist) {
						// update the AudioService's copy of the playlist
						audioService.setPlaylist(Audio491058.this.playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.dev.app.aghani.chadia.Audio491058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dev.app.aghani.chadia.Audio491058.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only an
				// expand failure has a visible effect: it stops the spinner that expandPlaylist
				// started.
				String status = intent.getStringExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							// nothing needed for now
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							// not handled
							break;
					}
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// receives the metadata of an asset or a remote file
	final class AssetInfoListener implements TrackInfoTask.Callback {
		Audio491058 activity;
		final AudioItem item;

		public AssetInfoListener(Audio491058 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Work is posted through handler, which was created on the activity's thread, so
		 * showTrackInfo runs from the UI queue. The update is dropped if the activity is finishing
		 * or pendingItem was cleared, as the progress dialog's cancel listener and showTrackInfo
		 * do. No stream metadata is passed, so the dialog shows the item's own title and
		 * description.
		 */
		public void onTrackInfoReady(final AudioItem info) {
			if (activity.isFinishing()) {
				// the Activity no longer exists
			} else if (activity.pendingItem == null) {
				// this task was cancelled, so ignore this update
			} else if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						showTrackInfo(item, null);
					}
				});
			}
		}

		/**
		 * Clearing pendingTask and pendingItem first marks the fetch as over, so
		 * onSaveInstanceState no longer saves the item. The posted poster then removes the
		 * progress dialog.
		 */
		public void onFailure() {
			activity.pendingTask = null;
			activity.pendingItem = null;
			Runnable poster = new AssetFailurePoster(activity, item);

			if (handler != null) {
				handler.post(poster);
			}
		}
	}

	/**
	 * Posted on failure to remove the getting-info dialog; removeDialog also drops the managed
	 * instance, so the next showDialog builds a fresh one.
	 */
	final class AssetFailurePoster implements Runnable {
		Audio491058 activity;
		final AudioItem item;

		public AssetFailurePoster(Audio491058 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		public void run() {
			activity.removeDialog(DIALOG_GETTING_INFO);
		}
	}

	/**
	 * Background pass that reconciles the AudioCacheService entry of every playlist track with the
	 * files on disk and with what AudioService is playing. It returns whether any entry changed,
	 * and onPostExecute redraws the list only in that case. Each loop checks isCancelled, so the
	 * cancel in onStop ends it early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Audio491058 activity;

		@Override
		protected Object doInBackground(Object... arg0) {
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;

			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				// Both flags are read once before the loop, so every track is judged against the
				// same values.
				boolean onWifi = NetworkUtils.isStorageAvailable();
				boolean isConnected = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					// When the service holds another playlist, currentItem is AudioItem.empty().
					// Together with the isCurrentPlaylist checks below, this means no track in
					// this list is treated as current.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = activity.playlist.size();

					for (int k = 0; k < listSize; k++) {
						// check for canceled
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(k);

						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// A global-cache entry keeps its flag only when onWifi is true and
								// the cached file still exists; otherwise the flag is cleared.
								// Example: onWifi false clears it even though the file is on disk.
								if (cacheItem.inGlobalCache) {
									// if we are on wifi and the file is still there, keep it; otherwise mark it deleted
									boolean keep = onWifi && activity.cachedFileExists(cacheItem.fileName);

									if (!keep) {
										activity.audioCacheService.setItemFlag(url, false);
										modified = true;
									}
								} else {
									// A local DOWNLOADED entry is checked the same way. A
									// surviving file sets the flag, and a lost one returns the
									// state to NONE; both paths count as a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean keep = onWifi && activity.cachedFileExists(cacheItem.fileName);

										if (keep) {
											// if file exists and is DOWNLOADED, set the flag TRUE
											activity.audioCacheService.setItemFlag(url, true);
										} else {
											// if the DOWNLOADED state is not legit, return it to NONE
											activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
										}

										modified = true;
									}
								}

								// A QUEUED entry is passed to queueDownload when isConnected is
								// true, but only for a downloadable track that is not a live
								// stream. An entry still marked PLAYING or STREAMING that is not
								// the service's current track is set to STOPPED.
								CacheItem.CacheState state = cacheItem.state;

								if (isConnected && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// The service's current track gets a state that mirrors the player:
							// STREAMING or PLAYING while playing, PAUSED while paused, and
							// unchanged otherwise. This runs whether or not the cache already knew
							// the item.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}

									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// if audioService is null, we don't know what is playing; therefore we aren't making
					// state changes; we only clean old data off the list (flagged then deleted/none)

					int listSize = activity.playlist.size();

					// Same flag and DOWNLOADED checks as the loop above, without queueing or
					// player states.
					for (int k = 0; k < listSize; k++) {
						// check for canceled
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(k);

						if (item != null) {
							String url = item.uri;

							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								if (cacheItem.inGlobalCache) {
									// if we have wifi and the file is still there, keep it; otherwise mark it deleted
									boolean keep = onWifi && activity.cachedFileExists(cacheItem.fileName);

									if (!keep) {
										activity.audioCacheService.setItemFlag(url, false);
										modified = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean keep = onWifi && activity.cachedFileExists(cacheItem.fileName);

										if (keep) {
											// if file exists and is DOWNLOADED and we have wifi, set the flag TRUE
											activity.audioCacheService.setItemFlag(url, true);
										} else {
											// if the DOWNLOADED state is not legit, return it to NONE
											activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
										}

										modified = true;
									}
								}
							}
						}
					}
				}
			}

			// Boxed because the AsyncTask result type is Object; onPostExecute unboxes it.
			return new Boolean(modified);
		}

		@Override
		protected void onPostExecute(Object modifiedObj) {
			boolean modified = ((Boolean) modifiedObj).booleanValue();

			// A cancelled task redraws nothing. Otherwise rows are redrawn only after a change,
			// and only when the list view and its adapter exist.
			if (!isCancelled() && modified) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Keys in the getPrefs file that hold RepeatMode and ShuffleMode names. Stored values must
	 * stay valid enum names, because getRepeatMode and getPlaylistMode parse them with valueOf.
	 */
	private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	private int toolbarColor;

	/**
	 * Static and shared by all instances; only isParentReachable uses it.
	 */
	private static AndromoActivity.NavigationHelper themeChecker = new AndromoActivity.NavigationHelper();

	/**
	 * isNewHtml compares a track URI against this value, and it is kept across recreation under
	 * the LastBad7Html key.
	 */
	volatile String lastHtml;

	/**
	 * pendingItem is the track whose info is being fetched and pendingTask the task doing it. Both
	 * are cleared when the fetch finishes, fails or is cancelled, and the listeners check
	 * pendingItem to tell whether a result is still wanted.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	// show a dialog while getting track info
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed-dialog API. showDialog calls onCreateDialog once per id and
	 * onPrepareDialog on every show, which is where the DIALOG_GETTING_INFO fetch starts.
	 */
	private static final int DIALOG_GETTING_INFO = 3;

	// these are loaded in onCreate() and saved in onSaveInstanceState()

	private View trackInfoView;

	/**
	 * True while the info dialog is open. showTrackInfo sets it, the dialog's OK and cancel
	 * listeners clear it, and it is saved with instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * Text that onPrepareDialog puts in the info dialog; a null or empty value hides that
	 * section's heading, line and text. showTrackInfo always blanks artist, album and year.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Vertical scroll of the info dialog. onSaveInstanceState reads it, and onPrepareDialog
	 * reapplies it after layout.
	 */
	int trackInfoScrollY;

	/**
	 * playlistExpandable is true when the track resources must be expanded through the manager.
	 * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean playlistExpandable;
	private boolean refreshNeeded;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means not resolved yet; onCreate fills it from AppLabels.getThemeColor.
	 */
	int themeColor = -1;

	/**
	 * Last text passed to setTrackTitle. It is compared with the no-track string to decide when
	 * the title may be replaced or blanked.
	 */
	private String statusText;

	private Playlist playlist;

	// activity state
	private int requestCode = -1;  // pending request code
	private int pendingTrackIndex = -1;  // pending index

	/**
	 * autoPlayTrack comes from the AutoPlayTrack intent extra. It is played once the service
	 * connects or the list view refreshes, then reset to -1. When autoPlayPending is set, track 0
	 * is played instead.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Used as SRC_IN filters and text colors on the control bar. applyThemeColors recomputes both
	 * tints; the shuffle and repeat icons use primaryTint when active and secondaryTint when off.
	 */
	private int primaryTint = 0xDFFFFFFF;
	private int secondaryTint = 0xDFFFFFFF;

	/**
	 * serviceBound is set once onServiceConnected runs. serviceBinding marks a bindService call in
	 * flight so onStart does not bind twice. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * On connect, takes the service from the binder's serviceRef, refreshes the controls and
	 * resumes the blink if this list is paused. It then reconciles the playlists: a service with
	 * no list or an empty one gets this list, while a service already holding the same playlist
	 * wins and its copy replaces the field and the adapter's list. Any pending auto-play runs
	 * after that, so it uses the reconciled list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			LocalBinder mLocalBinder = (LocalBinder) service;

			audioService = (AudioService) mLocalBinder.serviceRef.get();
			serviceBound = true;

			updatePlayerUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlayerState oldState = audioService.getState();

				if (oldState == AudioService.PlayerState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist temp = audioService.getPlaylist();

				if ((temp == null) || (temp.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
				} else if (playlist.isSamePlaylist(temp)) {
					playlist = temp;

					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						((PlaylistAdapter) adapter).setPlaylist(temp);
					}
				}

				// An explicit track index wins over the generic pending flag. Both are cleared so
				// a later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private CacheSyncTask cacheTask;

	/**
	 * On connect, selects the shared cache file and calls mergeAndDelete with this screen's own
	 * cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			LocalBinder mLocalBinder = (LocalBinder) service;

			audioCacheService = (AudioCacheService) mLocalBinder.serviceRef.get();
			cacheBound = true;

			// set a default cache
			audioCacheService.selectCache("audio_cache.dat");

			audioCacheService.mergeAndDelete("Audio491058_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnectionHolder = null;
		}
	};

	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheConnectionHolder;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private AudioService audioService;

	private boolean refreshPending;

	private MenuItem refreshMenuItem;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private boolean retainingConfig;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Each tick flips the current-time view between visible and invisible, which gives the paused
	 * blink. stopBlinking stops the ticks and forces the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text, then reposts itself every 1000
	 * ms while the service is playing; updatePlayerUi starts the chain. setProgress clamps the -1
	 * of a stream with no known end to 0.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getCurrentPosition();

				if (position == -1) {
					// stream without known end
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				} else {
					// update the seekbar's progress
					seekBar.setProgress(position);
					// update the text
					setCurrentTimeText(TimeFormat.format(position));
				}

				// reschedule myself
				if (audioService.isPlaying()) {
					// Posting on the seek bar ties the loop to that view. Once playback stops,
					// nothing reposts it and the chain ends.
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Joins fixed parts into "audio_event".
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_" + "event");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// these are also used as the index to the Ringtone types array
			case 1:
			case 2:
			case 3: {
				// if request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					if (requestCode == 2) {
						setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					} else if (requestCode == 3) {
						setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					} else {
						setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			}

			default: {
				// not handled
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.requestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Formats a track as its title followed by artist, album and year in parentheses, joined by
	 * commas with blank parts skipped, then the URI for a remote item. A track with no title falls
	 * back to its URI alone. Example: title "Song", artist "Band", no album, year "1999", not
	 * remote gives "Song (Band, 1999)". The result is always passed through the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean notBlankArtist = (artist != null) && (artist.length() > 0);
				boolean notBlankAlbum = (album != null) && (album.length() > 0);
				boolean notBlankYear = (year != null) && (year.length() > 0);

				nowPlayingText = item.title;

				// add the summary line text
				if (notBlankArtist || notBlankAlbum || notBlankYear) {
					nowPlayingText += " (";

					if (notBlankArtist) {
						nowPlayingText += artist;

						if (notBlankAlbum) {
							nowPlayingText += ", " + album;
						}

						if (notBlankYear) {
							nowPlayingText += ", " + year;
						}
					} else if (notBlankAlbum) {
						nowPlayingText += album;

						if (notBlankYear) {
							nowPlayingText += ", " + year;
						}
					} else if (notBlankYear) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}

				// add the url, if it has one
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				// use the url
				nowPlayingText = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * setRingtone needs WRITE_EXTERNAL_STORAGE first. If it is held, the sound is set at once and
	 * the pending state cleared. If not, the system request is made, after an explanation dialog
	 * when Android asks for a rationale, and the saved code and index are used in
	 * onRequestPermissionsResult.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		// save these for when the request returns
		this.requestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		// see if we have permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// explain why that permission is needed
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// make the request
										ActivityCompat.requestPermissions(Audio491058.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											Audio491058.this.requestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// forget about it; give up for now
										Audio491058.this.requestCode = -1;
										Audio491058.this.pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// forget about it; give up for now
								Audio491058.this.requestCode = -1;
								Audio491058.this.pendingTrackIndex = -1;
							}
						});
			} else {
				// just go ahead and make the request
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// already have it
			switch (requestCode) {
				// Same codes as onRequestPermissionsResult: 1 ringtone, 2 notification, 3 alarm.
				// Any other code sets nothing.
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default: // not handled
					break;
			}

			// clear from any previous request
			this.requestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Starts the manager's LOAD action for the saved JSON file with the given max age in
	 * milliseconds. The answer comes back through PlaylistManagerReceiver, where
	 * PLAYLIST_NOT_LOADED leads to a full expand.
	 */
	private void loadPlaylist(long menuExpirationMillisecs) {
		Intent loadIntent = new Intent("com.dev.app.aghani.chadia.Audio491058.PlaylistManager.action.LOAD", null, Audio491058.this, Audio491058_PlaylistManager.class);

		loadIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491058_playlist.json");
		loadIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS", menuExpirationMillisecs);
		startService(loadIntent);
	}

	/**
	 * Called when metadata is ready or could not be had. It clears the pending fetch at once, then
	 * on the UI handler removes the progress dialog, fills the trackInfo fields and shows the info
	 * dialog, whose views onPrepareDialog fills. Stream metadata adds the song title under the
	 * item title and a block of status, listener and bitrate lines.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata meta) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			// dismiss the "getting info" message
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);
					String nl = System.getProperty("line.separator");

					// A reference comparison: only the exact object StreamMetadata.empty() returns
					// counts as no metadata.
					if ((meta != null) && (meta != StreamMetadata.empty())) {
						trackInfoTitle = item.title;

						if ((meta.getSongTitle().length() > 0)) {
							trackInfoTitle += nl + nl + meta.getSongTitle();
						}

						// A nonzero status selects the online text and zero the offline text.
						trackInfoShoutcast =
							getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
								getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, meta.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, meta.maxListeners) + nl +
								getString(R.string.metadata_bitrate, meta.bitrate);
					} else {
						// couldn't get information, so show only AudioItem info if any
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

	/**
	 * True only for a non-null URI that differs from lastHtml. onPrepareDialog fetches live-stream
	 * metadata only then; otherwise it shows the item with empty metadata.
	 */
	private boolean isNewHtml(String url) {
		if (url == null) {
			return false;
		}

		return !url.equals(lastHtml);
	}

	/**
	 * False when no cache service is bound or the name is null or empty. Otherwise it checks for a
	 * file at the path the cache service builds from the name.
	 */
	private boolean cachedFileExists(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
			new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Gives newPlaylist to the service while keeping the playing track selected. If the service's
	 * list differs in content from the current field but is the same playlist as newPlaylist, the
	 * service's current index is carried over. If that index is -1 or no longer points at the
	 * service's current item, the item is looked up in newPlaylist, first by equality and then by
	 * URI. The service's player state is copied too. A service list that is a different playlist
	 * ends the method before any handover.
	 */
	private void mergePlaylists(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.validateState();

				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// Example: the service index 3 points at track X, but the current item is Y.
					// Y's index in newPlaylist, say 5, becomes the current index; if Y is not
					// found, -1 fails isValidIndex and the index is left as it was.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Checks in order for mounted external storage, a playlist, a valid track, a track that is not
	 * a live stream and, for the ringtone type only, a phone. The first failure shows a long
	 * toast. Otherwise SetRingtoneService is started with the item, the playlist's asset folder
	 * and the type.
	 */
	private void setRingtone(final int trackIndex, int type) {
		// see if there is a place to save the ringer
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						// can't use streams for ringers
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
						// can't use ringtones without a phone
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						// set the ring tone
						Intent intent = new Intent(Audio491058.this, SetRingtoneService.class);

						intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					// unable to retrieve selected list item
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				// no media list
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws, so callers
	 * must pass only those.
	 */
	private String getRingtoneTypeName(int type) {
		int stringId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringId);
	}

	/**
	 * With color -1 the primary tint comes from the toolbar theme's text color, and stays as it
	 * was if that theme is not resolved. The secondary tint is derived from the primary through
	 * the toolbar style, or equals the primary without one. Play, pause, prev, next, title and
	 * both time texts get the primary tint; the shuffle and repeat indicators get the secondary.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			// use the toolbar theme's text color instead
			int toolTheme = ThemeUtils.resolveResourceId(Audio491058.this, R.attr.toolbar_theme);

			if (toolTheme != 0) {
				primaryTint = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolTheme));
			}
		} else {
			// use the given color
			primaryTint = color;
		}

		// we need the primary tint for calculating the secondary tint
		secondaryTint = primaryTint;

		int toolTheme = ThemeUtils.resolveResourceId(Audio491058.this, R.attr.toolbar_theme);

		if (toolTheme != 0) {
			secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, toolTheme),
				secondaryTint);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(primaryTint);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(primaryTint);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(primaryTint);
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager tele = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
		return (tele == null) || (tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Makes the track current in the playlist, gives the whole list to the service and sends a
	 * play intent carrying the index. The item is read from the adapter, so with no adapter or no
	 * item nothing is sent, and nothing happens while audioService is null. If the connection is
	 * not up, it binds with the same intent; otherwise the controls refresh at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setPlayWhenReady(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio491058.this, audioService.getClass());

				intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Dropping titleView makes setTrackTitle and updatePlayerUi look the view up
				// again.
				titleView = null;

				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, otherwise gives it the current playlist, then scrolls to
	 * the listIndex that savePlaylistState stored. With both a playlist and a service, it runs any
	 * pending auto-play and then clears it.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter == null) {
			PlaylistAdapter playlistAdapter =
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio491058);

			recyclerView.setAdapter(playlistAdapter);
		} else {
			adapter = recyclerView.getAdapter();

			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				// Example: if the service is paused on another playlist, isPaused is true and
				// isCurrentPlaylist false, so the track plays; if it is paused on this list,
				// nothing starts.
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// && binds tighter than ||, so this reads: stopped, buffering, or (paused and the
				// service holds a different list).
				if (audioService.isStopped() || audioService.isPreparing() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPreparing() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
			} else {
				// Nothing was requested, so the clear below is skipped.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * A preferences file shared by name, unlike the per-activity getPreferences file; the shuffle
	 * and repeat modes are kept here.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dev.app.aghani.chadia.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Preferences decide, with OFF as the default when nothing is stored. The playlist and service
	 * values are used only when no preferences object comes back. A stored name that is not a
	 * RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();

		Playlist.RepeatMode repeatMode = (prefs != null) ?
			Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE,
				Playlist.RepeatMode.OFF.name())) : null;

		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}

			if (audioService != null) {
				return audioService.getRepeatMode();
			}

			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the default and the same valueOf rule for
	 * stored names.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPrefs();

		Playlist.ShuffleMode shuffleMode = (prefs != null) ?
			Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}

			if (audioService != null) {
				return audioService.getShuffleMode();
			}

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * SHUFFLE keeps the current drawable with primaryTint; SEQUENTIAL and any other mode reset the
	 * shuffle drawable with secondaryTint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			int tint;

			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = secondaryTint;
					break;

				case SHUFFLE:
					tint = primaryTint;
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, plus the playlist's player
	 * state and current index, in the per-activity preferences that refreshPlaylistView reads.
	 */
	private void savePlaylistState() {
		if (layoutManager == null) {
			return;
		}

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

				// must be sync because we are shutting down
				editor.commit();
			}
		}
	}

	/**
	 * Looks the view up on first use; if the layout lacks it, the call does nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Same lazy lookup as setCurrentTimeText, for the total time.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even without a view, so later checks against the no-track string see
	 * the latest title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * True only when a service and a playlist exist and the service holds the same playlist; it
	 * says nothing about whether audio is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M there is no runtime check, so the result is true; from M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean permission = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// permission to write settings
			permission = Settings.System.canWrite(this);
		}

		return permission;
	}

	/**
	 * Seeds the manager's static playlist slot with a playlist built from an expander that carries
	 * only this screen's id, modes and owner class. It then sends the four track resource arrays
	 * to be expanded and saved. The result comes back as PLAYLIST_EXPANDED or ERROR, and both stop
	 * the spinner started here.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.dev.app.aghani.chadia.Audio491058.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio491058_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio491058/playlist_925232_532887_491058";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio491058_PlaylistManager.setLoadedPlaylist(expander.build());

		loadIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491058_track_files);
		loadIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491058_track_titles);
		loadIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491058_track_descriptions);
		loadIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491058_track_types);

		loadIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491058_playlist.json");
		loadIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);

		startRefreshAnimation();
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument. The cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message).
			setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancel);
		builder.create().show();
	}

	/**
	 * If the menu is not built yet, only refreshPending is set, and onCreateOptionsMenu starts the
	 * spinner later. The flag is also saved with instance state.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Always clears refreshPending, so a spinner asked for before the menu existed never appears.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		refreshPending = false;
	}

	/**
	 * Looks up the seek bar again and resets the controls from the service. If this list is loaded
	 * and prepared, the max comes from the duration, progress and both times from the position,
	 * and a blank title takes the now-playing text. The progress updater starts while playing.
	 * With no service or another list, everything resets to zero with the no-track title. A new
	 * seek listener is set on every call.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// A null titleView also forces this refresh, which playTrack and onStop cause
					// by clearing it.
					if ((titleView == null) || (statusText == null) ||
						(statusText.equals(getString(R.string.no_track)))) {
						// if the title is blank then set it to the current now playing text
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String timeString;

					if (position == -1) {
						// stream without known end
						seekBar.setProgress(0);
						timeString = "0:00";
					} else {
						// update the seekbar's progress
						seekBar.setProgress(position);
						timeString = TimeFormat.format(position);
					}

					setCurrentTimeText(timeString);

					int duration = audioService.getDuration();

					// A duration of -1 shows 0:00 as the total, as a stream with no known end
					// does.
					timeString = (duration != -1) ? TimeFormat.format(duration) : "0:00";
					setTotalTimeText(timeString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only on this list; the code's own setProgress calls
				// pass fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							// update the time displays
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// no service; set the seekbar blank
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist travels through the manager's static slot, not the intent; only the file name
	 * is an extra, so the slot is set before startService.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dev.app.aghani.chadia.Audio491058.PlaylistManager.action.SAVE", null, Audio491058.this, Audio491058_PlaylistManager.class);
		saveIntent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491058_playlist.json");
		Audio491058_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Does nothing until currentTimeView has been found. Otherwise it stops the timer and leaves
	 * the time visible, whatever phase the blink was in.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * OFF uses the repeat drawable with secondaryTint. ONE_TRACK uses the repeat-one drawable and
	 * ALL_TRACKS the repeat drawable, both tinted with primaryTint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			int tint;

			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = secondaryTint;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = primaryTint;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = primaryTint;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on this playlist and on the service's copy, shuffling on SHUFFLE. The service
	 * copy is shuffled only when its order differs from this list's, or when there is no local
	 * list. Then the icon updates, the mode is committed to preferences and the optional toast is
	 * shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
				((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// save the state to shared prefs
		SharedPreferences sharedPref = getPrefs();

		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();

			if (editor != null) {
				editor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and on the local list, then updates the icon, commits the
	 * preference synchronously and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// save the state to shared prefs
		SharedPreferences sharedPref = getPrefs();

		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();

			if (editor != null) {
				editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast, so quick mode changes replace its text instead of queueing new toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				// create a new toast
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				// update text
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Pause shows only when playing is true and the service holds this playlist; otherwise play
	 * shows. Exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (!showPause) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (!showPause) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio491058_activity_title);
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
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position,
					Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// set a ringer (if there is a phone)
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position,
					Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			// set a notification
			if (notificationMenuEnabled) {
				menu.add(2, position,
					Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			// set an alarm
			if (alarmMenuEnabled) {
				menu.add(3, position,
					Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			// share the track
			if (shareMenuEnabled) {
				menu.add(4, position,
					Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position == -1) {
			// not handled
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1: {
				// ringtone
				if (!ringtoneMenuEnabled) {
					break;
				}

				if (canWriteSettings()) {
					requestRingtonePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}

				break;
			}

			case 2: {
				// notification sound
				if (!notificationMenuEnabled) {
					break;
				}

				if (canWriteSettings()) {
					requestRingtonePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}

				break;
			}

			case 3: {
				// alarm sound
				if (!alarmMenuEnabled) {
					break;
				}

				if (canWriteSettings()) {
					requestRingtonePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}

				break;
			}

			case 4: {
				// share
				if (!shareMenuEnabled) {
					break;
				}

				Intent intent = null;

				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null) {
						String text = buildNowPlayingText(selectedItem);

						if (text.length() == 0) {
							// Empty text falls back to the app label.
							text = getString(R.string.listening_to, AppLabels.getAppLabel(Audio491058.this, themeColor));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(
							Audio491058.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
						Audio491058.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}

				break;
			}

			case 6: {
				// track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						audioItem.type.isLiveStream();

						pendingItem = audioItem;
						// showDialog leads to onPrepareDialog, which starts the metadata fetch for
						// pendingItem.
						showDialog(DIALOG_GETTING_INFO);
					}
				}

				break;
			}

			case 11: {
				// download now and play afterwards
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Builds a play intent with the index, playlist id, manager prefix, title
						// and a pending load intent for the saved playlist, and wraps it in a
						// PendingIntent that is handed to the cache to run after the download.
						// Fresh IdGenerator request codes keep the two PendingIntents distinct.
						int playPendingRequestCode = IdGenerator.next();

						Playlist temp = playlist;
						String itemTitle = audioItem.title;

						Intent playIntent = new Intent("com.dev.app.aghani.chadia.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);

						if (temp != null) {
							playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_ID", temp.id);
						}

						playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_MANAGER_PREFIX", Audio491058_PlaylistManager.getActionPrefix());

						if ((itemTitle != null) && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.dev.app.aghani.chadia.extra.TITLE", itemTitle);
						}

						Intent loadIntent = Audio491058_PlaylistManager.createLoadIntent(this, "Audio491058_playlist.json");

						playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(),
								loadIntent, 0));

						PendingIntent afterDownloadAction =
							PendingIntent.getService(this, playPendingRequestCode,
								playIntent, 0);

						if (afterDownloadAction != null) {
							// now start the download
							if (audioCacheService != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes as a DOWNLOAD intent with AUTOPLAY true and the
								// after-download action.
								audioCacheService.startDownload(audioItem.uri, false, true, afterDownloadAction);
							} else {
								// start the download through the service intent
								Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", true);
								intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY_INTENT", afterDownloadAction);

								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
								Audio491058.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: {
				// queue the download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Queues instead of starting; the intent fallback sends AUTOPLAY false.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						} else {
							Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audioItem.uri);
							// queue it (false == queue it, true == start it)
							intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case 13: {
				// cancel the download
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case 14:
			case 15: {
				// start playing that item
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: {
				// pause
				if ((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}

				break;
			}

			case 17: {
				// stop
				if ((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}

				break;
			}

			case 18: {
				// reset the playback position
				if ((audioService != null) && (playlist != null)) {
					// For the current track the service also seeks to 0. For any other row only
					// the stored progress is reset, which needs the cache service. Rows are
					// redrawn only when something was reset.
					boolean reset = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getTrackUri(position), 0);
						}

						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getTrackUri(position), 0);
						reset = true;
					}

					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case 19: {
				// delete the downloaded file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						// Deletes through the bound cache service, or through a DELETE intent when
						// none is bound.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default: {
				// not handled
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				boolean permission = canWriteSettings();

				if (permission) {
					// make the request again
					if ((this.requestCode != -1) && (this.pendingTrackIndex != -1)) {
						requestRingtonePermission(this.requestCode, this.pendingTrackIndex);
					}
				} else {
					this.requestCode = -1;
					this.pendingTrackIndex = -1;
				}

				break;
			}

			default:
				// not handled
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saves the request, then explains and opens the system write-settings screen for this package
	 * with request code 50, where onActivityResult resumes. Declining or cancelling the
	 * explanation clears the pending state.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// save these for when the request returns
		this.requestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		// explain why that permission is needed
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// open the system settings screen
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dev.app.aghani.chadia"));
							startActivityForResult(intent, 50);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							// forget about it; give up for now
							Audio491058.this.requestCode = -1;
							Audio491058.this.pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// forget about it; give up for now
					Audio491058.this.requestCode = -1;
					Audio491058.this.pendingTrackIndex = -1;
				}
			});
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int textColor) {
		if (rgb != -1) {
			this.toolbarColor = rgb;

			// set the controls bar background color
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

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
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				// send the action
				Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()
				);
				startService(stopServiceIntent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

				startService(intent);
			} else if (playlist != null) {
				playlist.moveToPrevious();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

				startService(intent);
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// toggle mode/icon
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// The cycle is OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch (repeatMode) {
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					// send the action
					Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()
					);
					startService(stopServiceIntent);
				}
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.refresh: {
				// do a refresh of the menu
				savePlaylistState();
				expandPlaylist();

				// mark it up for analytics
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.share: {
				String text = "";

				// A prepared service supplies its now-playing text, plus the URI of a remote
				// current item. Otherwise the text is built from the playlist's current item, and
				// empty text falls back to the app label.
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppLabels.getAppLabel(Audio491058.this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}

			default: {
				handled = false;
				break;
			}
		}

		if (!handled) {
			// allow the default handling
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			handled = false;
		}

		return handled;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the recreation path; onPause clears the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// register to hear updates from the service when an item is playing
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio491058_activity_title);

		// set up the controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id.
			stub.setInflatedId(View.NO_ID);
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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Many methods use recyclerView without a null check, so the layout must contain this
		// view.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// This local also turns true when a fetch was pending, so either case makes the load below
		// pass a max age of 0.
		boolean showingTrackInfo = false;

		if (themeColor == -1) {
			themeColor = AppLabels.getThemeColor(this);
		}

		// load any saved instance data
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				showingTrackInfo = true;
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

			refreshPending = (savedInstanceState.getBoolean("StartProgressWhenActionReady"));
			refreshNeeded = (savedInstanceState.getBoolean("NeedRefreshAction"));
			playlistExpandable = (savedInstanceState.getBoolean("PlaylistIsExpandable"));
		}

		// handle intent extras
		Intent intent = getIntent();

		if (intent != null) {
			// -1 when the extra is absent; otherwise the track is played once the service
			// connects.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Audio491058_PlaylistManager.isLoadingOrExpanding(this)) {
			// no load/expand is happening now, but if we have expandable tracks, we should start one now
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio491058_track_types,
				R.array.Audio491058_track_files);

			// Expandable tracks arrive later from the manager's saved file or an expand; other
			// tracks are built here at once.
			if (playlistExpandable) {
				this.refreshNeeded = true;

				// a saved playlist older than a day is reloaded, unless track info is being shown
				long menuExpirationMillisecs = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;

				loadPlaylist(menuExpirationMillisecs);
			} else {
				// use the strings in the resources file

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio491058/playlist_925232_532887_491058";

				Playlist.PlaylistExpander trackExpander = expander
					.loadFromResources(
						this,
						R.array.Audio491058_track_files,
						R.array.Audio491058_track_titles,
						R.array.Audio491058_track_descriptions,
						R.array.Audio491058_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();

				this.playlist = trackExpander.build();

				// update the list view(s)
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the flags are computed; after recreation they were already read
			// from the bundle.
			if (savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(
					this,
					R.array.Audio491058_track_types,
					R.array.Audio491058_track_files);

				this.playlistExpandable = expandable;
				this.refreshNeeded = expandable;
			}

			if (Audio491058_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// get the new rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		// apply initial colors
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).
					setCancelable(true).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Audio491058.this.showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Audio491058.this.showingTrackInfo = false;
						}
					}).
					create();
				break;
			}

			case DIALOG_GETTING_INFO: {
				// fill in the Dialog fields
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// cancel the task; its result will be ignored
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});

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

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();

		// no longer retaining config at this time
		this.retainingConfig = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// save the dialogs
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio491058_PlaylistManager.readStatus(this);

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

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent service = new Intent("com.dev.app.aghani.chadia.audio.action.START", null, this, AudioService.class);

			service.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
			bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// register to hear updates from the service when an item is playing
		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dev.app.aghani.chadia.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioReceiver = new AudioServiceReceiver();

			if (this.audioReceiver != null) {
				broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}

		// register to hear updates from the service when the ringtone is set
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.dev.app.aghani.chadia.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();

			if (this.ringtoneReceiver != null) {
				broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}

		// register to hear updates from the service when the playlist is loaded, saved, at error
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.aghani.chadia.Audio491058.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.dev.app.aghani.chadia.Audio491058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dev.app.aghani.chadia.Audio491058.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dev.app.aghani.chadia.Audio491058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dev.app.aghani.chadia.Audio491058.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (this.playlistReceiver != null) {
				broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}

		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio491058_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			// don't need to wait
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (this.serviceBound) {
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioReceiver != null) {
			broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (!showingTrackInfo || (trackInfoView == null)) {
					break;
				}

				View view = trackInfoView.findViewById(R.id.title_text);
				TextView titleView = (TextView) view;

				if (titleView != null) {
					String title = trackInfoTitle;

					// A blank title shows the no-title string.
					if ((title == null) || (title.length() == 0)) {
						title = getString(R.string.track_has_no_title);
					}

					titleView.setText(title);
				}

				// artist
				view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				View artistView = trackInfoView.findViewById(R.id.artist_text);
				TextView artistTextView = (TextView) artistView;

				// Heading, divider line and text are shown or hidden together. The same pattern
				// repeats for album, year, stream and description, reusing these variables.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// album
				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				artistView = trackInfoView.findViewById(R.id.album_text);
				artistTextView = (TextView) artistView;

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(trackInfoAlbum);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// year
				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				artistView = trackInfoView.findViewById(R.id.year_text);
				artistTextView = (TextView) artistView;

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(trackInfoYear);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// shoutcast
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				artistView = trackInfoView.findViewById(R.id.shoutcast_text);
				artistTextView = (TextView) artistView;

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(trackInfoShoutcast);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				View infoView = trackInfoView.findViewById(R.id.description_text);
				TextView infoTextView = (TextView) infoView;

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (infoTextView != null) {
						infoTextView.setText(trackInfoDescription);
						infoTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						// this needs to be done after the views are measured
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, Audio491058.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (infoTextView != null) {
						infoTextView.setVisibility(View.GONE);
					}
				}

				break;
			}

			case DIALOG_GETTING_INFO: {
				if (this.pendingItem != null) {
					final AudioItem item = this.pendingItem;

					if (item.type.isLiveStream()) {
						// An unchanged URI skips the fetch and shows the item with empty metadata.
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							StreamMetadataTask loader = new StreamMetadataTask(new TrackInfoItemListener(Audio491058.this, item));
							pendingTask = loader;
							loader.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingItem = item;

						final TrackInfoTask.Callback listener = new AssetInfoListener(this, item);

						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							pendingTask = assetTask;

							try {
								AssetFileDescriptor fd;
								String path = item.uri;
								String folder = (playlist != null) ? playlist.assetFolder : null;

								// An asset URI is relative to the playlist's asset folder when one
								// is set; example: folder "tracks" and URI "a.mp3" open
								// "tracks/a.mp3".
								if ((folder != null) && !"".equals(folder)) {
									path = folder + "/" + path;
								}

								// openFd throws IOException for an asset that does not exist or is
								// stored compressed. The catch then clears the fetch and posts the
								// dialog removal.
								fd = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();

								pendingTask = null;
								pendingItem = null;
								Runnable poster = new AssetFailurePoster(this, item);

								if (handler != null) {
									handler.post(poster);
								}
							}
						} else {
							FileMetadataTask streamInfoLoader = new FileMetadataTask(listener);

							pendingTask = streamInfoLoader;
							streamInfoLoader.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					// Without a pending item, an error toast is posted instead.
					handler.post(new TrackInfoErrorToast(Audio491058.this));
				}

				break;
			}

			default: {
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				int checkId = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(checkId);

				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						break;
				}

				MenuItem subItem = subMenu.findItem(checkId);

				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			// always put the "share" option on the action bar
			MenuItem option = menu.findItem(R.id.share);

			if (option != null) {
				option.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (option != null) {
				option.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				option.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Cancels any metadata task and clears pending state, so a late result finds pendingItem
		// null and is ignored. The blink timer is stopped so it no longer touches views.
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
