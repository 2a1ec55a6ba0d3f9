/*
 * Drives a playlist screen for audio tracks. It gets its Playlist one of three ways: built
 * directly from resource arrays, loaded from a saved JSON file, or expanded through
 * Audio491043_PlaylistManager service actions whose results come back as local broadcasts. It
 * shows that playlist in a RecyclerView through PlaylistAdapter and controls playback by binding
 * to AudioService and sending it intents built from the action strings the service supplies. The
 * screen's playlist and the service's playlist are compared with isSamePlaylist, so controls and
 * broadcasts only act on the service while it plays this list. onStart binds the service and
 * registers three local receivers, and onStop unbinds and unregisters them. Context menu actions
 * pass through permission steps before starting SetRingtoneService, or hand cache work to
 * AudioCacheService, and a track info dialog is filled by background metadata tasks.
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
 * Acts as the click listener for the player bar buttons, which onCreate wires up, and is passed to
 * PlaylistAdapter as both context and row listener. A row click lands in onItemClick. The
 * per-track menu built in onCreateContextMenu reports each pick to onContextItemSelected, with the
 * track position as the item id.
 */
public class Audio491043 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemLongClickListener
{

	private static boolean enabled = true;

	// Used to get the parent class names
	private static AndromoActivity.NavigationHelper parentResolver = new AndromoActivity.NavigationHelper();

	// Used to save the list state
	private static final String LIST_INDEX = "listIndex";

	// Used to save the track info dialog
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * These keys store the track info dialog's text fields in the instance Bundle.
	 * onSaveInstanceState writes them and onCreate reads them back, so a shown dialog can be
	 * rebuilt after recreation from the fields alone, without fetching the metadata again.
	 */
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Stores the parcelable trackInfoItem while a metadata lookup is still running. When onCreate
	 * finds it, it treats the restore as getting track info and loads the playlist file with a
	 * maximum age of zero.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Holds refreshInProgress, which is true when showRefreshItem ran before the options menu
	 * existed, so onCreateOptionsMenu still has to switch the refresh item to its progress view.
	 */
	private static final String REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Written by savePlaylistState into the activity's private preferences next to LIST_INDEX: the
	 * player state enum name and the playlist's current index.
	 */
	private static final String PLAYLIST_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";

	/**
	 * Keys in the shared file from getPrefs. The values are enum name() strings that
	 * getShuffleMode and getRepeatMode turn back with valueOf, so renaming an enum constant makes
	 * reading an older stored value throw.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Managed dialog ids passed to showDialog and removeDialog. onCreateDialog builds each dialog
	 * once, and onPrepareDialog fills it or starts its work on every show.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsThenSet;
	 * onActivityResult matches it to resume a parked ringtone request. It lies outside 1 to 3, the
	 * codes used for the storage permission request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each group id names the action, and menu.add puts the track position in the item id.
	 * onContextItemSelected reads the group to pick the case and the item id as the playlist
	 * index.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_AT_INDEX = 14;
	private static final int MENU_GROUP_RESTART_AT_INDEX = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * Background colour received in onToolbarSwatchReady and applied to the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, compared
	 * with the no_track string to decide whether a new title may replace it, and saved in the
	 * instance state.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set when cacheServiceConnection connects. Cache actions check it for null: download and
	 * delete then fall back to an intent to AudioCacheService, while cancel does nothing.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;
	/**
	 * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog's scroll view, applied after the dialog is laid out;
	 * showTrackInfo resets it to 0 for a newly fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown by the track info dialog. fillTrackInfo sets these fields for a fresh lookup and
	 * onCreate restores them. A null or empty field hides that field's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; non-null means a lookup is pending. It is saved as a
	 * parcelable so a recreated activity knows a lookup was under way, and showTrackInfo or a
	 * cancel clears it.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task. It is cancelled with interruption when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A URL equal to this value makes hasNewHtml false, so onPrepareDialog shows a live stream's
	 * dialog with empty metadata instead of fetching it. The field is volatile and survives
	 * recreation through the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays need expanding. It decides whether onCreate loads the
	 * saved JSON playlist or builds the list directly, and whether onRestart and onStop touch the
	 * playlist manager at all.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, asks for track 0 to play once both the playlist and the service exist. Whichever
	 * of onServiceConnected or refreshPlaylistView acts on it clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The options menu refresh entry. It is null before onCreateOptionsMenu runs or when the
	 * refresh action is not wanted, and showRefreshItem relies on that null to defer the progress
	 * view.
	 */
	private MenuItem refreshItem;
	private boolean refreshInProgress;
	/**
	 * When false, onCreateOptionsMenu removes the refresh entry. It is set for expandable
	 * playlists only and survives recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open. onPrepareDialog fills fields only when it is set,
	 * and the dialog's OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's playlist. When both name the same playlist it can be replaced by the service's
	 * own instance, so changes made here then act on the object the service plays from.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheQueue;
	/**
	 * Views looked up lazily with findViewById and kept. onStop drops seekBar and trackTitleView
	 * so they are looked up again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not resolved yet. onCreate fills it from AppLabels.getThemeColor, and the share
	 * fallback passes it to getAppLabel.
	 */
	int accentColor = -1;
	/**
	 * A ringtone request parked while a permission dialog or settings screen is shown: the request
	 * code 1, 2 or 3 and the playlist index, both -1 when nothing waits. Every grant, denial and
	 * cancel path resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	// What type of player we'll use when playing tracks
	private PlayerType streamType = PlayerType.STREAM;

	// These are used to give feedback to the user
	private Toast toast = null;

	/**
	 * Colours for the mode indicators and player controls: accentTint marks an active mode and
	 * inactiveTint an off one. Both start equal, and applyToolbarColors replaces them from the
	 * toolbar theme or the swatch colour.
	 */
	private int accentTint = -536870913;
	private int inactiveTint = -536870913;

	// Used to determine if we're using the service
	private boolean serviceBound = false;
	/**
	 * serviceBinding is set when onStart calls bindService and stays set until onStop, so onStart
	 * does not issue a second bind while one is pending. serviceBound tracks the live connection.
	 */
	private boolean serviceBinding = false;

	// Used to setup context menus
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These switch the per-track context menu entries and the toolbar share icon; each context
	 * action also re-checks its flag before acting.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareIconEnabled = true;

	/**
	 * Visibility that the next blink tick applies to the current time text; it flips on every
	 * tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there.
	 * The metadata result and error toasts are posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate.
	 */
	private int lastDisplayRotation = -1;
	/**
	 * Track index asked for by the launch intent extra AutoPlayTrack, or -1 when none. The first
	 * of onServiceConnected or refreshPlaylistView that sees both a playlist and a service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Bind callback for AudioService. It takes the service from the LocalBinder, redraws the
	 * player bar, reconciles the two playlists and then runs any pending autoplay, which needs
	 * both a service and a playlist.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName className, IBinder localBinder)
		{
			audioService = (AudioService) ((LocalBinder) localBinder).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist reconciliation below, so the bar first reflects whatever
			// the service is doing; the playlist swap afterwards only refreshes the list adapter.
			refreshPlaybackUi();

			// Apply correct blinking state, in case we're reconnecting after
			// disconnecting while blinking
			if (audioService != null &&
					isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlayerState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already plays this same playlist, the screen adopts the
					// service's instance, so the current track and the state the service has
					// advanced show in the list. A different playlist in the service is left
					// alone.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						// startPosition 0 and setPlayWhenReady(false) are set each time this
						// screen attaches a playlist, both here and in playTrackAt.
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);

						// Refresh the list view
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// If there's no playlist in the service yet, attach ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
				}

				// An explicit index from the launch intent wins over autoPlayPending. Both are
				// cleared after the play so a later reconnect does not replay.
				if (autoPlayTrackIndex >= 0)
				{
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		// Only the flag drops. audioService keeps its reference, so code guarded by audioService
		// != null still calls it until onDestroy clears it.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Bind callback for AudioCacheService. It selects audio_cache.dat and then calls
	 * mergeAndDelete with this screen's own cache file name, in that order. A disconnect clears
	 * cacheBound and cacheQueue.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName className, IBinder localBinder)
		{
			cacheService = (AudioCacheService) ((LocalBinder) localBinder).serviceRef.get();
			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio491043_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheQueue = null;
		}
	};

	// Used to blink the current time field while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{

		// Tick body for blinker: it flips currentTimeView between visible and invisible while the
		// player is paused. startBlinking and stopBlinking drive the timer, and stopBlinking
		// forces the text visible again so it is not left hidden.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. It writes the position to the seek bar and
	 * time text, then reposts itself on the seek bar with a 1000 ms delay. Once isPlaying is false
	 * the chain ends until refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{

		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						// Position -1 means there is no position. ProgressBar clamps the -1 to its
						// minimum, and the text falls back to 0:00.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for a track: the title, then whichever of artist, album and year are
	 * non-empty in brackets, then the URI for remote items. For title Song, artist A, no album and
	 * year 1999 it gives Song (A, 1999). With no title it falls back to the URI, and the result is
	 * wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// e.g. title (artist, album, year)
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				// Remote items also carry their URI, so the shared text points at the stream
				// itself.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}

				message = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					message = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * First step of setting a ringtone, notification or alarm sound from request code 1, 2 or 3.
	 * It parks the request, then either sets the sound at once when storage writing is allowed, or
	 * asks for the permission, showing an explanation dialog first if Android suggests one. The
	 * permission result arrives later in onRequestPermissionsResult, which reads the parked index.
	 */
	private void setRingtoneWithPermission(final int type, final int index)
	{
		pendingPermissionType = type;
		pendingTrackIndex = index;

		// Verify the WRITE_EXTERNAL_STORAGE permission.
		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (showRationale)
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the parked type 1, 2 or 3, so
										// onRequestPermissionsResult knows which sound to set.
										ActivityCompat.requestPermissions(
												Audio491043.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									default:
										// showConfirmDialog passes the same listener for both
										// buttons, so any button other than OK drops the parked
										// request.
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{

							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
				// Returning here leaves the request parked; the OK button above or the permission
				// result finishes it.
				return;
			}

			ActivityCompat.requestPermissions(
					this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// Request codes 1, 2, 3 map to ringtone types 1, 2, 4
		switch (type)
		{
			// Only codes 1 to 3 set a sound; any other code just clears the parked request below.
			case 1:
				startSetRingtoneService(index, 1);
				break;
			case 2:
				startSetRingtoneService(index, 2);
				break;
			case 3:
				startSetRingtoneService(index, 4);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks Audio491043_PlaylistManager to load the saved JSON playlist, passing the largest file
	 * age to accept. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver, which expands the playlist instead on the latter.
	 */
	private void loadPlaylistFile(long maxPlaylistFileAgeMsecs)
	{
		Intent intent = new Intent(
				"com.dev.app.aghani.chadia.Audio491043.PlaylistManager.action.LOAD",
				null, this, Audio491043_PlaylistManager.class);

		intent.putExtra(
				"com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME",
				"Audio491043_playlist.json");

		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistFileAgeMsecs);

		startService(intent);
	}

	/**
	 * Fills the dialog fields from an item and optional stream metadata. With metadata, the title
	 * becomes the item title, a blank line and the song title, and the station text has five
	 * lines: online or offline from status != 0, current and unique listeners, peak, max and
	 * bitrate. The instance returned by StreamMetadata.empty() counts as no metadata. Artist,
	 * album and year are always cleared, which hides their rows.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String stationMetadata;
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: item.title;
			stationMetadata =
					getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							lineSeparator +
							getString(R.string.metadata_current_listeners,
									Integer.valueOf(metadata.currentListeners),
									Integer.valueOf(metadata.uniqueListeners)) +
							lineSeparator +
							getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) +
							lineSeparator +
							getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) +
							lineSeparator +
							getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			stationMetadata = "";
		}

		trackInfoShoutcast = stationMetadata;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a lookup finishes. Clearing trackInfoTask and trackInfoItem first marks the
	 * lookup as done, so a later save no longer stores a pending item, and the UI steps are posted
	 * to the main thread. Inside, the fields are filled before showDialog because showDialog calls
	 * onPrepareDialog, which reads them.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					removeDialog(DLG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon with the inactive tint, and SHUFFLE keeps the current icon
	 * with the accent tint. Any other value resets to the inactive look and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveTint;
					break;
				case SHUFFLE:
					color = accentTint;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist, to the service's playlist and to saved
	 * preferences. The service's list is shuffled only when it does not already have the same
	 * order as the freshly shuffled local one, so the two stay aligned. commit writes the
	 * preference synchronously, so a later getShuffleMode sees it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
	{
		// Store the playlist mode in the main playlist
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Apply the mode, so we don't have to wait until the service reconnects
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// Give the user some feedback, unless no message was passed
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * OFF uses the plain repeat icon with the inactive tint. ONE_TRACK uses the repeat-one icon
	 * and ALL_TRACKS the plain icon, both with the accent tint. The three known modes end in one
	 * shared setColorFilter call.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentTint;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentTint;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service first, then on the local playlist, the indicator and the
	 * preferences. The toast is skipped for null or empty text, which is what the options menu
	 * passes.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		// Update the repeat mode in the playlist
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// Give the user some feedback, unless no message was passed
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. A
	 * cancel, such as back, goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the service is playing and the
	 * service's playlist is this one, play otherwise. Each button is looked up once and kept.
	 */
	private void updatePlayPauseButtons(boolean playerIsPlaying)
	{
		boolean isPlaying = playerIsPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is connected, the name is non-empty and a file exists at
	 * the cache path for it.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * False for a null URL or one equal to lastBadHtml; any other URL counts as new.
	 */
	private boolean hasNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Reached only on API 23 and above, when this app may not change system settings. It parks the
	 * request, then on OK opens the system write-settings screen for this package.
	 * onActivityResult resumes the request through setRingtoneWithPermission, and cancel or the
	 * other button drops it.
	 */
	private void requestWriteSettingsThenSet(final int type, final int index)
	{
		pendingPermissionType = type;
		pendingTrackIndex = index;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dev.app.aghani.chadia"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	// Keeps the current track of the service when the same playlist is reloaded
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// A service playlist that neither equals the playlist field in content nor is the same
		// playlist as the new one is left untouched. Otherwise the new list gets the service's
		// current track: the service's own index when its item matches the service's current item,
		// or else that item found in the new list by identity and then by URI. The new list then
		// takes the player state and is attached with startPosition 0; with no service playlist it
		// is attached as it is.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validateState();
				if (!servicePlaylist.contentEquals(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int track = servicePlaylist.getCurrentIndex();
					if (track == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							track = newPlaylist.indexOf(currentItem);
							if (track == -1)
							{
								track = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							track = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(track))
					{
						newPlaylist.setCurrentIndex(track);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is created lazily and reused with new text; a null or empty message shows nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets accentTint from the given colour or, for -1, from the text colour of the toolbar theme.
	 * inactiveTint is then derived from it by getSecondaryColor, or equals it when the theme
	 * attribute resolves to 0. With -1 and no theme, accentTint keeps its earlier value. The tints
	 * go onto the play, pause, prev and next buttons, the title, both time texts and the two mode
	 * indicators.
	 */
	private void applyToolbarColors(int primaryTextColor)
	{
		if (primaryTextColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeId));
				accentTint = primaryTextColor;
			}
		}
		else
		{
			accentTint = primaryTextColor;
		}

		inactiveTint = accentTint;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, themeId), accentTint);
		}

		// Apply the tints
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(accentTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(accentTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentTint);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(accentTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null)
		{
			button.setColorFilter(accentTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentTint);
		}
	}

	/**
	 * Checks, in this order, that external storage is mounted, a playlist exists, the index is
	 * valid, the track is not a live stream and, for a ringtone, that the device has telephony.
	 * The first failure shows a toast. Otherwise it hands the item, asset folder and type to
	 * SetRingtoneService. The type must be 1, 2 or 4, since getTypeLabel throws for anything else.
	 */
	private void startSetRingtoneService(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					// Live streams can't be saved as a sound
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Ringtones need a phone
					if (!hasTelephony() && type == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
					intent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Starts the track at an index. It sets the index as current, then, only if the adapter
	 * returns an item and the service is known, attaches this playlist and sends the service its
	 * play action with TRACK_INDEX. The same intent binds the service when no connection is live;
	 * otherwise the player bar is redrawn at once.
	 */
	private void playTrackAt(int track)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(track);
		}

		AudioItem current = null;
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			current = (AudioItem) adapter.getItem(track);
		}

		if (current != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setPlayWhenReady(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());

				intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", track);
				startService(intent);
				// Dropping the cached view makes refreshPlaybackUi treat the title as unset and
				// take the service's now-playing text.
				trackTitleView = null;

				if (!serviceBound)
				{
					serviceBinding = true;

					bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Label for a sound type code: 1 is ringtone, 2 is notification and 4 is alarm. Any other
	 * value throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type)
	{
		String card;
		switch (type)
		{
			case 1:
				card = getString(R.string.ringtone);
				break;
			case 2:
				card = getString(R.string.notification_sound);
				break;
			case 4:
				card = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return card;
	}

	/**
	 * statusText is recorded before the view lookup, so the title survives even when the view does
	 * not exist yet.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager service. Before
	 * starting the EXPAND action it stores, via setCurrentPlaylist, an expander playlist with this
	 * screen's id, modes and owner class. The intent passes the four arrays and the file name and
	 * asks for a save once expanded. The refresh spinner stays up until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.dev.app.aghani.chadia.Audio491043.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio491043_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// Same id as the playlist built in onCreate.
		builder.id = "Audio491043/playlist_925232_532887_491043";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio491043_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
				"com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio491043_track_files);

		intent.putExtra(
				"com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio491043_track_titles);

		intent.putExtra(
				"com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio491043_track_descriptions);

		intent.putExtra(
				"com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio491043_track_types);
		intent.putExtra(
				"com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME",
				"Audio491043_playlist.json");

		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshItem();
	}

	/**
	 * Puts the playlist in the list, creating the adapter on first use and swapping its playlist
	 * afterwards, and scrolls to the row saved by savePlaylistState. Any autoplay then runs only
	 * when the service is stopped, or paused on a different playlist, so a paused track of this
	 * list is not restarted. The request is cleared either way.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
		if (existingAdapter == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio491043));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll back to the saved position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					// Nothing is pending, so the flags stay as they are.
					return;
				}

				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	// Used to get the repeat and playlist modes for this app
	private SharedPreferences getPrefs()
	{
		// The modes live in this named file rather than in getPreferences, which would tie them to
		// this activity's class name.
		return getSharedPreferences("com.dev.app.aghani.chadia.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A missing key yields OFF, so the fallback chain below runs only when getPrefs returns null.
	 * A stored name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
				Playlist.RepeatMode.OFF.name())) : null;

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences prefs = getPrefs();
		shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves to the activity's private preferences the first fully visible row (0 when none is),
	 * plus the playlist's player state and current index. onPause and the refresh action call it,
	 * and refreshPlaylistView scrolls back to the saved row.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, index);

					// Save the current track, too
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PLAYLIST_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is known, this screen has a playlist and isSamePlaylist matches
	 * it with the service's playlist. The controls and the broadcast handling use it to ignore a
	 * service busy with another list.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23, changing system settings needs a separate grant from the settings screen, and
	 * Settings.System.canWrite reports it.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= 23)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			// Before API 23 the permission is granted at install time
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null ||
				tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu built, the refresh entry shows a progress view. Otherwise refreshInProgress
	 * remembers the request and onCreateOptionsMenu calls this method again.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshInProgress = false;
		}
		else
		{
			// The menu isn't created yet, so start it later
			refreshInProgress = true;
		}
	}

	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshInProgress = false;
	}

	/**
	 * Syncs the player bar with the service. If the service is absent or playing another list, the
	 * bar is disabled and reset to 0:00 and no_track. Otherwise, once the service is prepared, the
	 * bar's max becomes the duration, the title comes from the service if unset, position and
	 * times are shown (a -1 shows 0:00) and the per-second updater starts while playing. A drag
	 * seeks the service only while it plays this list, but the time text follows the drag either
	 * way.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				// Reset the time and title for the next track to be played
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// If the title wasn't already set, get the service's info
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update the seek bar's position and current time
					int position = audioService.getCurrentPosition();
					String time;
					if (position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The playlist reaches the manager through setCurrentPlaylist, not through the intent; the
	 * intent only names the file to write.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.dev.app.aghani.chadia.Audio491043.PlaylistManager.action.SAVE",
				null, this, Audio491043_PlaylistManager.class);

		intent.putExtra(
				"com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME",
				"Audio491043_playlist.json");

		Audio491043_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Used to help make context menus
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each entry puts the position in the item id. The track info entry needs a non-null item,
		// the ringtone entry also needs telephony, and the others follow their enabled flags.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(MENU_GROUP_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio491043_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Only the write-settings request is handled here. When the grant now exists and both parked
	 * values are set, the request moves on to the storage permission step; otherwise it is
	 * dropped. Every request code still reaches super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Player bar clicks. Play attaches this playlist and sends the play action for its current
	 * index, or 0 without a playlist. Prev and next go to the service only while it plays this
	 * list; otherwise they move the local current index and redraw the list. Shuffle toggles, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Handles a context menu pick: the group id picks the action and the item id is the playlist
	 * index. Cases that break out of the switch still reach the return true after it, so any known
	 * group consumes the pick. Only unknown groups or a NO_POSITION id reach super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != RecyclerView.NO_POSITION)
		{
			// The group ID tells which context menu entry was picked
			int contextMenuType = item.getGroupId();
			switch (contextMenuType)
			{
				case MENU_GROUP_RINGTONE:
					if (ringtoneMenuEnabled)
					{
						// The write-settings grant is checked first; the storage permission step
						// follows in setRingtoneWithPermission, whichever path gets there.
						if (canWriteSettings())
						{
							// This will handle WRITE_EXTERNAL_STORAGE
							setRingtoneWithPermission(1, index);
						}
						else
						{
							requestWriteSettingsThenSet(1, index);
						}
						return true;
					}
					break;
				case MENU_GROUP_NOTIFICATION:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(2, index);
						}
						else
						{
							requestWriteSettingsThenSet(2, index);
						}
						return true;
					}
					break;
				case MENU_GROUP_ALARM:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(3, index);
						}
						else
						{
							requestWriteSettingsThenSet(3, index);
						}
						return true;
					}
					break;
				case MENU_GROUP_SHARE:
					if (shareMenuEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem current = playlist.getItem(index);
							if (current != null)
							{
								// The app label from getAppLabel is the fallback for an empty
								// message.
								String message = describeTrack(current);
								if (message.length() == 0)
								{
									message = getString(R.string.listening_to,
											AppLabels.getAppLabel(this, accentColor));
								}

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				// Only records the item and shows the progress dialog; onPrepareDialog for
				// DLG_GETTING_TRACK_INFO starts the actual lookup.
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem current = playlist.getItem(index);
						if (current != null)
						{
							current.type.isLiveStream();
							trackInfoItem = current;
							showDialog(DLG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Downloads a non-live, downloadable track and plays it afterwards. A play intent
				// for AudioService carries the index, player type, playlist id, the manager's
				// action prefix and the title, plus a PendingIntent that loads the saved playlist
				// first. Each PendingIntent gets a fresh IdGenerator request code so it is not
				// merged with an earlier one. The download goes to the bound cache service, or as
				// a DOWNLOAD intent with autoplay extras when the service is not bound.
				case MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem current = playlist.getItem(index);
						if (current != null && current.isDownloadable() && !current.type.isLiveStream())
						{
							int requestId = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = current.title;

							// Intent to start the track when it's finished downloading
							Intent playIntent = new Intent(
									"com.dev.app.aghani.chadia.audio.action.PLAY",
									null, this, AudioService.class);

							playIntent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra(
									"com.dev.app.aghani.chadia.extra.PLAYLIST_MANAGER_PREFIX",
									Audio491043_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.dev.app.aghani.chadia.extra.TITLE", title);
							}

							// Intent to load the playlist before the track is played
							Intent loadIntent = Audio491043_PlaylistManager.createLoadIntent(this, "Audio491043_playlist.json");

							playIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(
									this, requestId, playIntent, 0);

							if (pendingIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.startDownload(current.uri, false, true, pendingIntent);
								}
								else
								{
									Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", current.uri);
									intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", true);
									intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}

							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				// Queues a download without playing: through the bound cache service when
				// connected, or else with a DOWNLOAD intent carrying AUTOPLAY false.
				case MENU_GROUP_CACHE_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem current = playlist.getItem(index);
						if (current != null && current.isDownloadable() && !current.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.queueDownload(current.uri);
								return true;
							}

							Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", current.uri);
							intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					break;
				// Cancelling needs a connected cache service; without one the case breaks out and
				// still returns true.
				case MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null)
					{
						AudioItem current = playlist.getItem(index);
						if (current != null)
						{
							cacheService.cancelDownload(current.uri);
							return true;
						}
					}
					break;
				case MENU_GROUP_PLAY_AT_INDEX:
				case MENU_GROUP_RESTART_AT_INDEX:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				// Pause and stop act only when the index is the current track of the playlist the
				// service is playing.
				case MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						startService(new Intent(
								audioService.getPauseAction(), null, this, audioService.getClass()));
						return true;
					}
					break;
				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						startService(new Intent(
								audioService.getStopAction(), null, this, audioService.getClass()));
						return true;
					}
					break;
				// For the current track of the list the service plays, this seeks to 0 and resets
				// its stored progress. For any other track only the cache's stored progress is
				// reset, which needs the cache service. The list is redrawn when either happened.
				case MENU_GROUP_REWIND:
					if (audioService != null && playlist != null)
					{
						boolean handled = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							// The track is playing, so go back to its start
							audioService.startPosition = 0;
							audioService.setPlayWhenReady(false);
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getTrackUri(index), 0);
							}
							handled = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getTrackUri(index), 0);
							handled = true;
						}

						if (handled)
						{
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file through the bound service, or with a DELETE intent when
				// the service is not bound.
				case MENU_GROUP_CACHE_DELETE:
					if (playlist != null)
					{
						AudioItem current = playlist.getItem(index);
						if (current != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(current.uri);
								return true;
							}

							Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", current.uri);
							startService(intent);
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

	/**
	 * Sets up the screen: inflates the player bar, wires the buttons, creates the list, restores
	 * the saved dialog and refresh state, and reads the autoplay request. The playlist then either
	 * loads from the saved file (the expandable case), is built right away from the resource
	 * arrays, or, when the manager is already loading, arrives later by broadcast. Service binding
	 * and receiver registration wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio491043_activity_title);

		// Initialize player controls view access
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id given in the music_controls layout, which
			// onToolbarSwatchReady looks up later.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppLabels.getThemeColor(this);
		}

		boolean gettingTrackInfo;
		// gettingTrackInfo becomes true when the dialog was showing or a lookup was pending.
		// Further down, that makes the saved playlist file load with a maximum age of 0 instead of
		// one day.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (trackInfoItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean(REFRESH_IN_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			gettingTrackInfo = false;
		}

		// Check for a request to play a specific track
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent; autoPlayPending starts false on every create.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not loading, expandable playlists are loaded from the saved JSON
		// with the refresh action offered, and other playlists are built now from the four
		// resource arrays with the saved modes and shown. When it is loading, the result comes by
		// broadcast. Only a fresh start recomputes the expandable flag, and a running expansion
		// brings back the spinner.
		if (!Audio491043_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio491043_track_types,
					R.array.Audio491043_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Use a cached playlist file of up to one day, unless track info is being restored
				loadPlaylistFile(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio491043/playlist_925232_532887_491043";
				Playlist.PlaylistExpander tracksBuilder = builder.loadFromResources(this,
						R.array.Audio491043_track_files,
						R.array.Audio491043_track_titles,
						R.array.Audio491043_track_descriptions,
						R.array.Audio491043_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio491043_track_types,
						R.array.Audio491043_track_files);
			}

			if (Audio491043_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastDisplayRotation = display.getRotation();
		}

		// -1 makes the tints come from the toolbar theme until onToolbarSwatchReady supplies a
		// colour.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the managed dialogs. The track info dialog inflates its view into trackInfoView and
	 * clears showingTrackInfo on OK or cancel, so it is not brought back after recreation.
	 * Cancelling the progress dialog cancels the running task and removes the dialog, so the next
	 * show builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DLG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{

							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
			case DLG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share entry is shown as an action with its icon when enabled and removed otherwise. The
	 * refresh entry is kept only when needRefreshAction is set, and a spinner requested before the
	 * menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareIconEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshInProgress)
			{
				showRefreshItem();
			}
		}
		else
		{
			// The item won't appear on the menu bar
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata task, stops the blink timer and drops the service reference before the
	 * base teardown.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (blinker != null)
		{
			blinker.stop();
		}

		super.onDestroy();
	}

	/**
	 * Options menu actions. The shuffle entries leave handled false, so
	 * super.onOptionsItemSelected still sees them after the mode changes. The repeat entries need
	 * a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Save the first visible track index and expand the playlist again
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
			{
				// Share the current track, or the selected track, if no track is playing
				String message = "";
				// Prefers the service's now-playing text when the service is prepared, ignoring
				// the no_track text and adding a remote item's URI. Otherwise the playlist's
				// current item is described, and an empty result falls back to the app label.
				if (audioService != null && audioService.isPrepared())
				{
					String currentTrack = audioService.getNowPlayingText();
					if (currentTrack != null && currentTrack.length() > 0
							&& !currentTrack.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, currentTrack);
					}

					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote())
					{
						if (message.length() > 0)
						{
							message += " ";
						}

						message += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = describeTrack(playlist.getCurrentItem());
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to,
							AppLabels.getAppLabel(this, accentColor));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the list position and the current track on every pause, so refreshPlaylistView can
	 * scroll back from the preferences even in a new process.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Save the playlist position
		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * For the info dialog, fills each field, hides a field's heading, divider and text when it is
	 * empty, and falls back to track_has_no_title for the title. For the progress dialog, starts
	 * the lookup for trackInfoItem: live streams fetch station metadata unless the URL equals
	 * lastBadHtml, assets read tags from an asset file descriptor, and other items are read from
	 * their URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DLG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView summary = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (summary != null)
				{
					summary.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView field = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (field != null)
					{
						field.setText(trackInfoArtist);
						field.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (field != null)
					{
						field.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				field = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (field != null)
					{
						field.setText(trackInfoAlbum);
						field.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (field != null)
					{
						field.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				field = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (field != null)
					{
						field.setText(trackInfoYear);
						field.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (field != null)
					{
						field.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (field != null)
					{
						field.setText(trackInfoShoutcast);
						field.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (field != null)
					{
						field.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				field = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (field != null)
					{
						field.setText(trackInfoDescription);
						field.setVisibility(View.VISIBLE);

						// Restore the scroll position of the dialog
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the pending layout pass with the
						// new text has happened.
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{

								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (field != null)
					{
						field.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DLG_GETTING_TRACK_INFO)
		{
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (hasNewHtml(item.uri))
					{
						trackInfoItem = item;
						StreamMetadataTask task = new StreamMetadataTask(new Audio491043_StreamInfoCallback(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					// A URL equal to lastBadHtml goes straight to the dialog with empty metadata.
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				trackInfoItem = item;
				TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
				{

					// Tags are not shown: the dialog holds the item's title and description only.
					@Override
					public void onTrackInfoReady(AudioItem info)
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				};

				if (item.isAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(listener);
					trackInfoTask = task;
					try
					{
						String path = item.uri;
						String directory = playlist != null ? playlist.assetFolder : null;
						// With asset folder audio and URI a.mp3 the path is audio/a.mp3; a null or
						// empty folder uses the URI alone.
						String assetPath = directory != null && !"".equals(directory) ? directory + "/" + path : path;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the lookup is dropped and an error
						// toast is posted instead of the dialog.
						e.printStackTrace();

						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null)
						{
							handler.post(new ToastUnableRunnable(this));
						}
						return;
					}
				}

				FileMetadataTask task = new FileMetadataTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			if (handler != null)
			{
				handler.post(new ToastUnableRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes, read from
	 * preferences each time the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
		if (parentItem != null)
		{
			SubMenu subMenu = parentItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem menuItem =
						subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		parentItem = menu.findItem(R.id.repeat_mode);
		if (parentItem != null)
		{
			SubMenu subMenu = parentItem.getSubMenu();
			if (subMenu != null)
			{
				int menuItemId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a storage permission request made with code 1, 2 or 3 by setting sound type 1, 2 or
	 * 4 for the parked index; a denial or an empty result array does nothing. The parked request
	 * is cleared for every code, including ones handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permission[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permission, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Acts only for expandable playlists. An EXPANDED status read from the manager triggers a new
	 * expansion, and a SAVED status a load of the saved file up to a day old; any other status
	 * leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio491043_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the pending item, the dialog state and text, the live scroll offset of an open info
	 * dialog, the refresh state and the title; onCreate reads the same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the track info dialog
		if (trackInfoItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}

		outState.putString(LAST_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Save the state of the refresh action
		outState.putBoolean(REFRESH_IN_PROGRESS, refreshInProgress);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Reads the player type and binds AudioService with its START action unless a bind is live or
	 * pending. It then registers the three local receivers that onStop removes and redraws the
	 * player bar with what is known so far.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.dev.app.aghani.chadia.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to hear status update broadcasts
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED");
			filter.addAction("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED");
			filter.addAction("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED");
			filter.addAction("com.dev.app.aghani.chadia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register to hear broadcasts about ringtone settings
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.aghani.chadia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register to hear playlist broadcasts
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dev.app.aghani.chadia.Audio491043.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.aghani.chadia.Audio491043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.aghani.chadia.Audio491043.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.aghani.chadia.Audio491043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.aghani.chadia.Audio491043.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, then cancels the cache
	 * task, unbinds the service, unregisters the receivers and drops cached views. This mirrors
	 * onStart, so the next start rebinds and re-registers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist whenever we stop, unless it's already being saved
		if (playlistExpandable && !Audio491043_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * -1 means no title colour. primaryTextColor goes on to applyToolbarColors, where -1 again
	 * means resolve from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int defaultTitleColor, int primaryTextColor)
	{
		if (defaultTitleColor != -1)
		{
			toolbarColor = defaultTitleColor;

			// Update the music controls bar
			LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
			if (bar != null)
			{
				bar.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(primaryTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dev.app.aghani.chadia.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	/**
	 * Handles playlist manager broadcasts. For LOADED and EXPANDED, whether to attach the list to
	 * the service is decided before the playlist field is replaced, against the old list: only
	 * when the service exists and has either no playlist or the same one. The new list then takes
	 * the saved modes, is synced with the service, shown and attached. LOADED also saves the list
	 * and redraws the player bar, while EXPANDED hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dev.app.aghani.chadia.Audio491043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the playlist to the service if it isn't playing another one
				boolean attachToService = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					attachToService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio491043_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();

					savePlaylist();

					if (attachToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// A paused service on this list makes the time text blink again.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
				}
				return;
			}

			// A failed load falls back to building the playlist from the resource arrays.
			if ("com.dev.app.aghani.chadia.Audio491043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If we couldn't load the saved playlist, expand it
				expandPlaylist();
				return;
			}

			if ("com.dev.app.aghani.chadia.Audio491043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean attachToService = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					attachToService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio491043_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();

					if (attachToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();
				return;
			}

			// Only ERROR broadcasts get here. A status of ERROR_EXPANDING hides the spinner, and a
			// status string that is not a PlaylistStatus name makes valueOf throw.
			if (!"com.dev.app.aghani.chadia.Audio491043.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dev.app.aghani.chadia.Audio491043.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	// Receives broadcast messages from the audioService
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		/**
		 * Ignores every broadcast while the service plays another playlist. State changes update
		 * the buttons, blinking and progress, then redraw the list so the rows show the new state.
		 * Position changes move the seek bar once refreshPlaybackUi has found it, now-playing text
		 * becomes the title, and an error message replaces the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.dev.app.aghani.chadia.extra.STATE");
				intent.getIntExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(stateName))
				{
					// Preparing shows the pause button at once and resets progress to 0:00 before
					// the track starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						// Set the progress to zero
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// Reset the progress bar and current time
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						stopBlinking();

						// The title is cleared to empty unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// refreshPlaybackUi restarts the once-a-second progress updater, which stops
					// by itself whenever playback is not running.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.dev.app.aghani.chadia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				return;
			}

			if ("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.dev.app.aghani.chadia.extra.NOW_PLAYING_TEXT");
				// Non-empty text is blanked while the service is stopped and the title is
				// something other than no_track; empty or null text shows no_track.
				if (text != null && text.length() != 0)
				{
					// Make sure we respect user's last action
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
				return;
			}

			if (!"com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dev.app.aghani.chadia.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.dev.app.aghani.chadia.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache state of the playlist tracks up to date
	final class PlaylistCacheSyncTask extends AsyncTask
	{
		Audio491043 activity;

		/**
		 * Reconciles cache entries with the playlist off the main thread. For each track with a
		 * cache entry, a globally cached item loses its flag when storage is unavailable or its
		 * file is missing, and a DOWNLOADED item gains the flag if its file exists or goes back to
		 * NONE. With a service, QUEUED items are queued again when downloads are allowed, PLAYING
		 * or STREAMING entries other than the current track become STOPPED, and the current track
		 * gets PLAYING, STREAMING or PAUSED. The loop stops early once cancelled, and the result
		 * says whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean somethingChanged = false;

			if (playlist != null && activity.cacheService != null)
			{
				boolean allowMobileDownloads = NetworkUtils.isStorageAvailable();
				boolean allowQueueDownloads = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean usePlaylistTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// When the service plays another list, AudioItem.empty() is compared instead
					// and usePlaylistTrack is false, so every PLAYING or STREAMING entry becomes
					// STOPPED and no track gets a playing state.
					AudioItem currentServiceItem = usePlaylistTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem current = activity.playlist.getItem(i);
						if (current != null)
						{
							String url = current.uri;
							boolean isPlayingTrack = current.isSameAs(currentServiceItem);
							if (activity.cacheService.hasItem(url))
							{
								CacheItem item = activity.cacheService.getCacheItem(url);
								if (item.inGlobalCache)
								{
									// The cached file should exist, but doesn't
									if (!(allowMobileDownloads && activity.isCachedFileAvailable(item.fileName)))
									{
										activity.cacheService.setItemFlag(url, false);
										somethingChanged = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (allowMobileDownloads && activity.isCachedFileAvailable(item.fileName))
									{
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									somethingChanged = true;
								}

								CacheItem.CacheState state = item.state;
								if (allowQueueDownloads && state == CacheItem.CacheState.QUEUED)
								{
									if (current.isDownloadable() && !current.type.isLiveStream())
									{
										activity.cacheService.queueDownload(current.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!usePlaylistTrack || !isPlayingTrack))
								{
									// Only the current track may be marked as playing
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									somethingChanged = true;
								}
							}

							if (usePlaylistTrack && isPlayingTrack)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									newState = activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING;
								}
								else
								{
									// A current track that is neither playing nor paused keeps its
									// cache state.
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setItemState(url, newState);
								somethingChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; entries that are neither global
					// nor DOWNLOADED are left as they are.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem current = activity.playlist.getItem(i);
						if (current != null)
						{
							String url = current.uri;
							if (activity.cacheService.hasItem(url))
							{
								CacheItem item = activity.cacheService.getCacheItem(url);
								if (item.inGlobalCache)
								{
									if (allowMobileDownloads && activity.isCachedFileAvailable(item.fileName))
									{
										continue;
									}
									activity.cacheService.setItemFlag(url, false);
								}
								else
								{
									if (item.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (allowMobileDownloads && activity.isCachedFileAvailable(item.fileName))
									{
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								somethingChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(somethingChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the list only when the task was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				// Redraw the list to show the new cache state
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
