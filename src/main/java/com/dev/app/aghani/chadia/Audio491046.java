/*
 * Shows a list of audio tracks and a control panel, and drives playback through a bound
 * AudioService that can share the activity's Playlist object. The playlist is either built
 * directly from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio491046_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the playback service and registers three
 * receivers, and onStop saves an expandable playlist, unbinds and unregisters them, so service
 * updates only reach the screen between those two calls. Context menu actions set a track as
 * ringtone, notification or alarm sound after write-settings and storage permission steps, share
 * it, show its details through dialogs 2 and 3, or manage its download through AudioCacheService.
 * Shuffle and repeat modes are stored in shared preferences and copied into both the local and the
 * service playlist.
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

public class Audio491046
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener
{
	private static boolean optionEnabled = true;
	
	/**
	 * Static helper shared by every instance of this activity; isParentReachable asks it with the
	 * "material" key whether a parent screen can be navigated to.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	
	
	/**
	 * -1 means the accent colour has not been resolved yet; onCreate then replaces it with the
	 * theme colour, which is later passed to AppLabels.getAppLabel when building fallback share
	 * text.
	 */
	int accentColor = -1;
	/**
	 * Colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the music
	 * controls background.
	 */
	private int toolbarColor;
	
	/**
	 * When true, track 0 starts once both the service and the playlist are ready;
	 * onServiceConnected and refreshList check it and clear it after one attempt, and onCreate
	 * always starts it as false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainedForConfig;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The refresh menu item, or null while the options menu has not been created or the refresh
	 * action was removed; startRefreshAnimation then can only remember the request in
	 * progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was requested before its menu item existed, so
	 * onCreateOptionsMenu can start it; it is saved in instance state so the request survives
	 * recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while the track info dialog (id 2) should be on screen; its OK button and cancel clear
	 * it, and it is saved so the dialog is refilled after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The five trackInfo strings hold what dialog 2 displays; showTrackInfo or the metadata
	 * callback set them before showDialog(2), and they are saved and restored so a recreated
	 * dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's scroll view; reset to 0 for each new track and
	 * reapplied after the description text is set.
	 */
	int trackInfoScrollY;
	
	// Permission request type and track position of the action waiting for a permission result.
	private int pendingPermissionType = -1;
	/**
	 * Both pending fields go back to -1 once the action runs, is refused or is cancelled;
	 * onActivityResult only continues when both hold real values.
	 */
	private int pendingPermissionTrack = -1;
	
	/**
	 * Track whose details dialog 3 is fetching; a non-null value also counts as an active info
	 * request when onCreate restores state.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running metadata task; cancelling dialog 3 and onDestroy both cancel it and drop the
	 * reference.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * volatile because it can be written off the main thread; hasChangedHtml compares live stream
	 * URLs with it so a URL matching it skips the metadata fetch. It is saved under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Chooses how the playlist is obtained: false builds it at once from resource arrays, true
	 * goes through the playlist manager and also makes onStop save it and onRestart reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until built from resources or delivered by the playlist manager; onServiceConnected may
	 * replace it with the service's own instance so both sides work on one object.
	 */
	private Playlist playlist;
	private AudioCacheApi playlistLoadTask;
	/**
	 * Cancelled and cleared in onStop so no cache sync keeps running while the activity is
	 * stopped.
	 */
	private CacheSyncTask cacheSyncTask;
	
	
	// Player UI elements
	private SeekBar seekBar;
	/**
	 * The cached views below are looked up lazily; onStop clears titleView and seekBar so the next
	 * refresh finds them again in the current layout.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Replaced in onStart with the type read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so each new status message replaces the text of the same
	 * toast.
	 */
	private Toast toast = null;
	/**
	 * activeColor paints the main controls and active indicators, tintColor the inactive shuffle
	 * and repeat indicators; applyThemeColors recomputes both.
	 */
	private int activeColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	
	
	/**
	 * serviceBound is set only by the connection callback, while bindRequested is set as soon as
	 * bindService is called, so onStart does not bind a second time before the callback arrives;
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Null until the service connects and again after onDestroy, which is why almost every use
	 * below checks it first.
	 */
	private AudioService audioService;
	
	/**
	 * Each flag gates both the context menu entry and its handler: ringtone, notification and
	 * alarm for groups 1 to 3, share for group 4, and shareMenuEnabled for the share item in the
	 * options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Last text passed to setTrackTitle; code compares it with the no_track string to decide
	 * whether the title needs replacing, and it is saved in instance state.
	 */
	private String statusText;
	/**
	 * Flipped on every blink tick to alternate the current time label between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on that thread and can touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1 for none; it is played at most
	 * once, either on service connection or in refreshList, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// Runs once the playback service is bound: takes the service from the binder, refreshes
		// the controls, reconciles playlists and starts any requested auto-play. serviceRef.get()
		// can yield null, so every later step checks audioService.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			LocalBinder binder = (LocalBinder)iBinder;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			
			// Refreshes first so title, seek bar and buttons reflect what the service is already
			// doing before the playlist checks below.
			refreshPlaybackUi();
			
			// A service that is paused on this playlist makes the current time label blink.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlayerState.Paused)
				{
					startBlinking();
				}
			}
			
			// Make sure the audio service and this activity share the same playlist.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// A service with no playlist or an empty one is given this activity's playlist,
				// positioned at the start and told not to begin playback on its own.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				
				// An explicit track from the intent takes precedence over the generic
				// autoPlayPending request; either way the request is consumed here so refreshList
				// will not start it again.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			// Indicators are redrawn from the stored modes, which getShuffleMode and getRepeatMode
			// read from preferences first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Once connected, audioCacheService lets the download, delete, progress and sync code below
	 * call the cache directly instead of sending intents to AudioCacheService; disconnecting
	 * clears the flag and the load task reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			LocalBinder binder = (LocalBinder)iBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio491046_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistLoadTask = null;
		}
	};
	
	
	/**
	 * Before API 23 (M) the write-settings permission is granted at install, so the method returns
	 * true; from M on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	/**
	 * Reports telephony as present unless a TelephonyManager exists and says PHONE_TYPE_NONE; a
	 * missing manager therefore counts as a phone. The ringtone entry and ringtone setting both
	 * depend on it.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null)
		{
			if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				hasTelephony = false;
		}
		
		return hasTelephony;
	}
	
	/**
	 * Second step of the ringtone flow: remembers the action, then either runs it at once when
	 * storage permission is held, or asks for the permission with type as the request code so
	 * onRequestPermissionsResult can map the answer back through the Request constants.
	 */
	private void requestStorageAndSet(final int type, final int position)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = position;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, an explanation dialog comes first
			// and only its OK button triggers the real request; Cancel, any other button and back
			// all drop the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(com.dev.app.aghani.chadia.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio491046.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
										break;
									}
									
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
		else
		{
			// type values 1, 2 and 3 match the Request constants; for example type 2 sets the
			// track as notification sound. Any other value does nothing, but the pending fields
			// are still cleared.
			switch(type)
			{
				case 1:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	/**
	 * First step of the ringtone flow when the app cannot write system settings: after
	 * confirmation it opens the system write-settings screen for this package with request code
	 * 50, and onActivityResult resumes with the storage step when the user returns.
	 */
	private void requestWriteSettingsAndSet(final int type, final int position)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = position;
		
		showConfirmDialog(getString(com.dev.app.aghani.chadia.R.string.write_settings_permission_request),
		                  new DialogInterface.OnClickListener()
		                  {
			                  @Override
			                  public void onClick(DialogInterface dialog, int which)
			                  {
				                  switch(which)
				                  {
					                  case DialogInterface.BUTTON_POSITIVE:
					                  {
						                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						                  // The package URI must name this app's package so the
						                  // settings screen opens on its own permission toggle.
						                  intent.setData(Uri.parse("package:com.dev.app.aghani.chadia"));
						                  startActivityForResult(intent, 50);
						
						                  break;
					                  }
					
					                  case DialogInterface.BUTTON_NEGATIVE:
					                  default:
					                  {
						                  pendingPermissionType = -1;
						                  pendingPermissionTrack = -1;
						                  break;
					                  }
				                  }
			                  }
		                  },
		                  new DialogInterface.OnCancelListener()
		                  {
			                  @Override
			                  public void onCancel(DialogInterface dialog)
			                  {
				                  pendingPermissionType = -1;
				                  pendingPermissionTrack = -1;
			                  }
		                  }
		);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(com.dev.app.aghani.chadia.R.layout.audio_main);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(com.dev.app.aghani.chadia.R.array.activity_000_classes);
	}
	
	/**
	 * The navigation helper decides whether a parent screen exists using the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * A swatch colour of -1 means no swatch was found, so only the app bar colour is applied;
	 * otherwise the controls panel also takes the swatch colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int actionBarColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = ((LinearLayout)findViewById(com.dev.app.aghani.chadia.R.id.music_controls));
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColors(actionBarColor);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.dev.app.aghani.chadia.R.string.Audio491046_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	/**
	 * Yields "audio_event" from the lowercased activity type.
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Sets up the controls panel, list and colours, restores saved dialog and refresh state, then
	 * either builds the playlist from resources or asks the playlist manager to load it. Auto-play
	 * is decided later, when the service connects or the list is refreshed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(com.dev.app.aghani.chadia.R.string.Audio491046_activity_title);
		
		// Intercept audio button clicks
		ViewStub musicStub = (ViewStub)findViewById(com.dev.app.aghani.chadia.R.id.music_controls);
		// The controls live in a ViewStub; with NO_ID as inflated id the inflated panel keeps the
		// id from its own layout, and if inflation yields nothing the stub is hidden.
		if (musicStub != null)
		{
			musicStub.setLayoutResource(com.dev.app.aghani.chadia.R.layout.music_controls);
			musicStub.setInflatedId(View.NO_ID);
			View musicPanel = musicStub.inflate();
			if (musicPanel == null)
				musicStub.setVisibility(View.GONE);
		}
		
		// The buttons are looked up after inflation because they belong to the inflated panel;
		// each one that exists sends its clicks to onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(com.dev.app.aghani.chadia.R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(com.dev.app.aghani.chadia.R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton;
		prevButton = (ImageButton)findViewById(com.dev.app.aghani.chadia.R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton;
		nextButton = (ImageButton)findViewById(com.dev.app.aghani.chadia.R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleIndicator;
		shuffleIndicator = (ImageButton)findViewById(com.dev.app.aghani.chadia.R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		
		ImageButton repeatIndicator;
		repeatIndicator = (ImageButton)findViewById(com.dev.app.aghani.chadia.R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
		
		// The list view is required: unlike the buttons it is used without a null check.
		recyclerView = (RecyclerView)findViewById(com.dev.app.aghani.chadia.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (accentColor == -1)
			accentColor = AppLabels.getThemeColor(this);
		
		// True while the track info dialog is shown or its information is being fetched.
		boolean trackInfoActive;
		// trackInfoActive becomes true if the dialog was open or a fetch was in progress, and it
		// later changes the maximum playlist age passed to the manager.
		if (savedInstanceState != null)
		{
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				trackInfoActive = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoActive = false;
		
		// Reads the track to start automatically; the default -1 means no automatic start from the
		// intent.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// Only one load or expansion runs at a time: when the manager is already busy, this
		// instance does not start another and waits for its broadcast instead.
		if (!Audio491046_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, com.dev.app.aghani.chadia.R.array.Audio491046_track_types, com.dev.app.aghani.chadia.R.array.Audio491046_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Without an open or pending info dialog the manager gets 24*60*60*1000 =
				// 86,400,000 ms as maximum playlist age, otherwise 0.
				loadPlaylistService(!showingTrackInfo && !trackInfoActive ? 24 * 60 * 60 * 1000L : 0L); // one day
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays;
				// it uses the same id string as expandPlaylist and takes the stored shuffle and
				// repeat modes.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.id = "Audio491046/playlist_925232_532887_491046";
				Playlist.PlaylistExpander trackBuilder = playlistBuilder.loadFromResources(this, com.dev.app.aghani.chadia.R.array.Audio491046_track_files,
						com.dev.app.aghani.chadia.R.array.Audio491046_track_titles, com.dev.app.aghani.chadia.R.array.Audio491046_track_descriptions, com.dev.app.aghani.chadia.R.array.Audio491046_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, the expandable flag and the refresh
			// action are still derived from the resources, since there is no saved state to
			// restore them from.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, com.dev.app.aghani.chadia.R.array.Audio491046_track_types, com.dev.app.aghani.chadia.R.array.Audio491046_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// During an expansion the refresh animation starts; before the menu exists this only
			// sets progressWhenReady so onCreateOptionsMenu starts it later.
			if (Audio491046_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(com.dev.app.aghani.chadia.R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 makes applyThemeColors take the colours from the toolbar theme; onToolbarSwatchReady
		// may later call it again with a real colour.
		applyThemeColors(-1);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(com.dev.app.aghani.chadia.R.id.contentAdLayout));
	}
	
	/**
	 * With -1 the active colour comes from the toolbar theme's text colour, and without such a
	 * theme activeColor keeps its current value. tintColor is the theme's secondary colour for
	 * that active colour, or the active colour itself when no theme resolves.
	 */
	private void applyThemeColors(int appBarColor)
	{
		if (appBarColor == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, com.dev.app.aghani.chadia.R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				appBarColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeResId));
				activeColor = appBarColor;
			}
		}
		else
		{
			activeColor = appBarColor;
		}
		
		tintColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, com.dev.app.aghani.chadia.R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, themeResId), activeColor);
		}
		
		ImageView viewIcon;
		
		viewIcon = (ImageView)findViewById(com.dev.app.aghani.chadia.R.id.play);
		if (viewIcon != null)
			viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		viewIcon = (ImageView)findViewById(com.dev.app.aghani.chadia.R.id.pause);
		if (viewIcon != null)
			viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView viewText = (TextView)findViewById(com.dev.app.aghani.chadia.R.id.track_title);
		if (viewText != null)
			viewText.setTextColor(activeColor);
		
		viewText = (TextView)findViewById(com.dev.app.aghani.chadia.R.id.time_current);
		if (viewText != null)
			viewText.setTextColor(activeColor);
		
		viewIcon = (ImageView)findViewById(com.dev.app.aghani.chadia.R.id.prev);
		if (viewIcon != null)
			viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		viewIcon = (ImageView)findViewById(com.dev.app.aghani.chadia.R.id.next);
		if (viewIcon != null)
			viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		viewIcon = (ImageView)findViewById(com.dev.app.aghani.chadia.R.id.indicator_shuffle);
		if (viewIcon != null)
			viewIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		viewIcon = (ImageView)findViewById(com.dev.app.aghani.chadia.R.id.indicator_repeat);
		if (viewIcon != null)
			viewIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		viewText = (TextView)findViewById(com.dev.app.aghani.chadia.R.id.time_total);
		if (viewText != null)
			viewText.setTextColor(activeColor);
	}
	
	/**
	 * Binds the playback service and registers the three local receivers, each only when not
	 * already done, so onStop can undo each step exactly once.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			
			// PLAYER_TYPE 0 is sent with the bind intent and with every play request below.
			Intent intent = new Intent("com.dev.app.aghani.chadia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Define how we receive state updates from the audio service
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dev.app.aghani.chadia.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Every receiver field is set back to null in onStop, so a restarted activity
			// registers fresh receivers.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		// Define how we receive results from the ringtone service
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dev.app.aghani.chadia.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		
		// Define how we receive updates from the playlist manager
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.dev.app.aghani.chadia.Audio491046.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dev.app.aghani.chadia.Audio491046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dev.app.aghani.chadia.Audio491046.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dev.app.aghani.chadia.Audio491046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dev.app.aghani.chadia.Audio491046.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		
		// Called even before the service connects; without a service the controls show the stopped
		// state and no_track.
		refreshPlaybackUi();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache sync, unbinds, unregisters all receivers and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable)
		{
			if (!Audio491046_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound)
		{
			// Only unbinds when the connection callback has fired; bindRequested is reset at the
			// same time so onStart binds again.
			unbindService(playbackConnection);
			
			serviceBound = false;
			bindRequested = false;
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
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			
			playlistManagerReceiver = null;
		}
		
		// Remove references to player elements
		titleView = null;
		seekBar = null;
		
		// Clears progressWhenReady as well, so a refresh animation is not restarted after the
		// activity comes back.
		stopRefreshAnimation();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Forces the share item into the action bar, and keeps the refresh item only for expandable
	 * playlists, starting its animation if one was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.dev.app.aghani.chadia.R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled)
		{
			MenuItem shareItemMenu = menu.findItem(com.dev.app.aghani.chadia.R.id.share);
			if (shareItemMenu != null)
			{
				shareItemMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItemMenu != null)
				{
					shareItemMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItemMenu.setIcon(com.dev.app.aghani.chadia.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(com.dev.app.aghani.chadia.R.id.share);
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(com.dev.app.aghani.chadia.R.id.refresh);
			
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(com.dev.app.aghani.chadia.R.id.refresh);
		}
		
		// Passes false as the extra argument to the base class's three-argument menu method.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update shuffle menu options to match the current state.
		MenuItem shuffleItemMenu = menu.findItem(com.dev.app.aghani.chadia.R.id.shuffle_mode);
		// The submenu entry matching the stored mode is checked; any mode other than SEQUENTIAL
		// marks "shuffle on".
		if (shuffleItemMenu != null)
		{
			SubMenu shuffleSubMenu = shuffleItemMenu.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem nextItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? com.dev.app.aghani.chadia.R.id.shuffle_mode_off : com.dev.app.aghani.chadia.R.id.shuffle_mode_on);
				if (nextItem != null)
					nextItem.setChecked(true);
			}
		}
		
		// Update the repeat menu options to match the current state.
		MenuItem repeatItemMenu = menu.findItem(com.dev.app.aghani.chadia.R.id.repeat_mode);
		if (repeatItemMenu != null)
		{
			SubMenu repeatSubMenu = repeatItemMenu.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				// Unknown repeat modes fall back to the "off" entry.
				int repeatResId;
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatResId = com.dev.app.aghani.chadia.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatResId = com.dev.app.aghani.chadia.R.id.repeat_mode_all;
						break;
					default:
						repeatResId = com.dev.app.aghani.chadia.R.id.repeat_mode_off;
						break;
				}
				
				MenuItem nextItem = repeatSubMenu.findItem(repeatResId);
				if (nextItem != null)
					nextItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 comes from requestWriteSettingsAndSet. The user may return without
		// granting, so the permission is checked again before moving on to the storage step.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
				{
					requestStorageAndSet(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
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
	 * Request codes are the type values requestStorageAndSet used, so each case sets the matching
	 * sound type. An empty grantResults array counts as a refusal, and the pending action is
	 * cleared in every case, including the default branch.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case Request.WRITE_EXTERNAL_STORAGE_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case Request.WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case Request.WRITE_EXTERNAL_STORAGE_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * Keys here mirror those read in onCreate; the scroll position is taken from the live dialog
	 * only while it is shown, otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		
		if (gettingTrackInfoItem != null)
			state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		state.putString("LastBad7Html", lastBadHtml);
		
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		
		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		state.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Saves list scroll position and playlist state on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePlaylistState();
		
		retainedForConfig = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Only expandable playlists are refreshed here: status EXPANDED starts a new expansion, status
	 * SAVED reloads the stored file with a one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			
			PlaylistStatus playlistStatus = Audio491046_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				long maxAge = 24 * 60 * 60 * 1000L; // one day
				loadPlaylistService(maxAge);
			}
		}
	}
	
	/**
	 * Cancels the metadata task and the blink timer before the base class tears down; audioService
	 * is dropped so later callbacks see no service.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		gettingTrackInfoItem = null;
		
		audioService = null;
		if (blinkController != null)
		{
			blinkController.stop();
		}
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * handled stays false for the two shuffle entries, so those also reach the base class; the
	 * repeat entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case com.dev.app.aghani.chadia.R.id.goto_current_track:
			{
				Toast.makeText(this, com.dev.app.aghani.chadia.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			
			case com.dev.app.aghani.chadia.R.id.refresh:
			{
				// The list position is saved before expanding so the refreshed list can scroll
				// back to it.
				savePlaylistState();
				expandPlaylist();
				
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			
			case com.dev.app.aghani.chadia.R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			
			case com.dev.app.aghani.chadia.R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			
			case com.dev.app.aghani.chadia.R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			
			case com.dev.app.aghani.chadia.R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			
			case com.dev.app.aghani.chadia.R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			
			case com.dev.app.aghani.chadia.R.id.share:
			{
				String shareString = "";
				
				// Share text comes from the service's now-playing text while it is prepared, with
				// the item's URI appended for remote items, e.g. the listening_to text, a space
				// and then the URI. Otherwise the local current track is described, and the app
				// label is used when nothing else produced text.
				if (audioService != null && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.dev.app.aghani.chadia.R.string.no_track)))
					{
						shareString = getString(com.dev.app.aghani.chadia.R.string.listening_to, nowPlaying);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareString.length() > 0)
							shareString = shareString + " ";
						
						shareString = shareString + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareString = describeItem(playlist.getCurrentItem());
				}
				
				if (shareString.length() == 0)
				{
					shareString = getString(com.dev.app.aghani.chadia.R.string.listening_to, AppLabels.getAppLabel(this, accentColor));
				}
				
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
				
				startActivity(shareIntent);
				
				handled = true;
				break;
			}
			
			case com.dev.app.aghani.chadia.R.id.stop:
			{
				// Stopping goes through a start command carrying the service's own stop action
				// rather than a direct call.
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				
				handled = true;
				break;
			}
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Dialog 2 shows the collected track details and dialog 3 is the progress dialog shown while
	 * they are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		LayoutInflater dialogFactory = null;
		
		switch (id)
		{
			case 2:
			{
				dialogFactory = LayoutInflater.from(Audio491046.this);
				// The inflated view is kept in trackInfoView, which onPrepareDialog fills and
				// onSaveInstanceState reads.
				trackInfoView = dialogFactory.inflate(com.dev.app.aghani.chadia.R.layout.audio_track_info, null);
				
				return new android.support.v7.app.AlertDialog.Builder(Audio491046.this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear showingTrackInfo so a recreated
								// activity does not show the dialog again.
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
						})
						.create();
			}
			
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(com.dev.app.aghani.chadia.R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch, forgets the item and removes
				// the managed dialog so a later request builds a fresh one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							
							removeDialog(3);
						}
					}
				});
				
				return dialog;
			}
			
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * For dialog 2 it copies the trackInfo strings into the view; for dialog 3 it starts the fetch
	 * for gettingTrackInfoItem, whose result leads back to dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case 2:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					// A missing or empty title shows the track_has_no_title text instead.
					TextView titleText = (TextView)trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.title_text);
					if (titleText != null)
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.dev.app.aghani.chadia.R.string.track_has_no_title));
					
					View artistHeading = trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.artist_text);
					// The artist, album, year, stream status and description sections work alike:
					// heading, divider and text are shown only when the value is non-empty and
					// hidden otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					
					View albumHeading = trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.album_heading);
					View albumLine = trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					
					View yearHeading = trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.year_heading);
					View yearLine = trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					
					View shoutcastHeading = trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					
					View descriptionHeading = trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.dev.app.aghani.chadia.R.id.scrollview);
							if (scrollView != null)
							{
								// The saved scroll offset is posted rather than applied at once,
								// so it runs after the new description text has been set on the
								// view.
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
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				
				break;
			}
			
			case 3:
			{
				if (gettingTrackInfoItem != null)
				{
					final AudioItem item = gettingTrackInfoItem;
					
					// Live streams fetch stream metadata unless hasChangedHtml says the URL equals
					// lastBadHtml or is null; then details appear at once with
					// StreamMetadata.empty(), which showTrackInfo treats as having no stream data.
					if (item.type.isLiveStream())
					{
						if (hasChangedHtml(item.uri))
						{
							gettingTrackInfoItem = item;
							StreamMetadataTask loader = new StreamMetadataTask(new Audio491046_StreamInfoCallback(this, item));
							trackInfoTask = loader;
							loader.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						gettingTrackInfoItem = item;
						
						// The callback runs when a file or asset task finishes; it clears the task
						// state and posts the dialog switch to handler so the dialogs change on
						// the activity's thread.
						TrackInfoTask.Callback metadataListener = new TrackInfoTask.Callback()
						{
							@Override
							public void onTrackInfoReady(final AudioItem metadata)
							{
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								
								if (handler != null)
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// Dismiss the progress dialog for getting track info,
											// and show track info with whatever we have.
											removeDialog(3);
											
											// The metadata title wins when non-empty, otherwise
											// the item title is kept; album, artist and year fall
											// back to "" when no metadata came back.
											trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : item.title;
											trackInfoAlbum = metadata != null ? metadata.album : "";
											trackInfoArtist = metadata != null ? metadata.artist : "";
											trackInfoYear = metadata != null ? metadata.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											
											showingTrackInfo = true;
											showDialog(2);
										}
									});
							}
						};
						
						if (item.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
							trackInfoTask = assetTask;
							
							try
							{
								String assetName = item.uri;
								// Asset paths are prefixed with the playlist's asset folder when
								// one is set, e.g. folder "music" and uri "a.mp3" open
								// "music/a.mp3".
								String assetPrefix = (playlist != null) ? playlist.assetFolder : null;
								if (assetPrefix != null && !"".equals(assetPrefix))
									assetName = assetPrefix + "/" + assetName;
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
							}
							catch (IOException ioex)
							{
								ioex.printStackTrace();
								
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								
								if (handler != null)
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// Dismiss the progress dialog for getting track info,
											// and show track info with whatever we have.
											removeDialog(3);
											
											showTrackInfo(item, null);
										}
									});
							}
						}
						else
						{
							FileMetadataTask streamTask = new FileMetadataTask(metadataListener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// Without an item to fetch, for example after the progress dialog was
					// cancelled, Audio491046_ShowInfoFailure is posted instead.
					if (handler != null)
						handler.post(new Audio491046_ShowInfoFailure(this));
				}
				
				break;
			}
		}
	}
	
	/**
	 * True only when the service exists, this activity has a playlist and the service is playing
	 * that same playlist; UI updates and broadcast handling depend on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * A null URL counts as unchanged, so a live stream without a URL shows empty stream details
	 * instead of starting a fetch.
	 */
	private boolean hasChangedHtml(String url)
	{
		// True unless the URL is the one that last returned unusable information.
		return (url != null && !url.equals(lastBadHtml));
	}
	
	/**
	 * Needs the bound cache service to map the name to a path; null or empty names report no file.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
	}
	
	/**
	 * Clears the fetch state at once, then posts the dialog switch to handler. Stream metadata
	 * that is null or the empty sentinel (compared by identity) yields just the item title and no
	 * status block.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		
		Runnable showTrackInfoTask = new Runnable()
		{
			@Override
			public void run()
			{
				// Dismiss the progress dialog for getting track info,
				// and show track info with whatever we have.
				removeDialog(3);
				
				if (metadata != null && metadata != StreamMetadata.empty())
				{
					// With a song title the dialog title becomes item title, two line separators,
					// then song title, e.g. "Radio X", blank line, "Tune"; the status block lists
					// online state (non-zero status), listener counts, peak, maximum and bitrate
					// on separate lines.
					String lineSeparator = System.getProperty("line.separator");
					// The stream's current song title follows the item title after two line separators.
					trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
					trackInfoShoutcast = getString(metadata.status != 0 ? com.dev.app.aghani.chadia.R.string.metadata_status_online : com.dev.app.aghani.chadia.R.string.metadata_status_offline)
							+ lineSeparator +
							getString(com.dev.app.aghani.chadia.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
							+ lineSeparator +
							getString(com.dev.app.aghani.chadia.R.string.metadata_peak_listeners, metadata.peakListeners)
							+ lineSeparator +
							getString(com.dev.app.aghani.chadia.R.string.metadata_max_listeners, metadata.maxListeners)
							+ lineSeparator +
							getString(com.dev.app.aghani.chadia.R.string.metadata_bitrate, metadata.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				
				// Stream metadata carries no album, artist or year, so those sections are hidden.
				trackInfoAlbum = "";
				trackInfoArtist = "";
				trackInfoYear = "";
				
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				
				showingTrackInfo = true;
				showDialog(2);
				
				hasChangedHtml(item.uri);
			}
		};
		
		if (handler != null)
			handler.post(showTrackInfoTask);
	}
	
	@Override
	public void onItemClick(int index)
	{
		// Negative indexes are ignored so no play request is sent without a real row.
		if (index < 0)
			return;
		
		playTrackAt(index);
		
		eventName();
		getActivityTitleForAnalytics();
	}
	
	
	/**
	 * Permission request codes, also used as the type argument of requestStorageAndSet; 1, 2 and 3
	 * match context menu groups 1 to 3 and the switch in requestStorageAndSet.
	 */
	private static abstract class Request
	{
		public static final int WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
		public static final int WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
		public static final int WRITE_EXTERNAL_STORAGE_ALARM = 3;
	}
	
	/**
	 * The menu item id carries the track index and the group id picks the action, as set up by
	 * menu.add in onCreateContextMenu. Groups handled here return true even when nothing could be
	 * done; unknown groups and id -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int which = menuItem.getItemId();
		if (which == -1)
			return super.onContextItemSelected(menuItem);
		
		switch(menuItem.getGroupId())
		{
			case 1:
			{
				if (ringtoneEnabled)
				{
					// Ringtone, notification and alarm first need write-settings access; without
					// it the settings screen comes first and onActivityResult then continues with
					// the storage step.
					if (canWriteSettings())
						requestStorageAndSet(Request.WRITE_EXTERNAL_STORAGE_RINGTONE, which);
					else
						requestWriteSettingsAndSet(Request.WRITE_EXTERNAL_STORAGE_RINGTONE, which);
				}
				break;
			}
			
			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestStorageAndSet(Request.WRITE_EXTERNAL_STORAGE_NOTIFICATION, which);
					else
						requestWriteSettingsAndSet(Request.WRITE_EXTERNAL_STORAGE_NOTIFICATION, which);
				}
				break;
			}
			
			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestStorageAndSet(Request.WRITE_EXTERNAL_STORAGE_ALARM, which);
					else
						requestWriteSettingsAndSet(Request.WRITE_EXTERNAL_STORAGE_ALARM, which);
				}
				break;
			}
			
			case 4:
			{
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(which);
						if (item != null)
						{
							String shareString = describeItem(item);
							if (shareString.length() == 0)
								shareString = getString(com.dev.app.aghani.chadia.R.string.listening_to, AppLabels.getAppLabel(this, accentColor));
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
						}
						else
							Toast.makeText(this, com.dev.app.aghani.chadia.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, com.dev.app.aghani.chadia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			}
			
			case 6:
			{
				if (playlist == null)
					break;
				
				final AudioItem item = playlist.getItem(which);
				if (item == null)
					break;
				
				item.type.isLiveStream();
				
				// The item is stored first because onPrepareDialog for dialog 3 starts the fetch
				// from gettingTrackInfoItem.
				gettingTrackInfoItem = item;
				showDialog(3);
				break;
			}
			
			case 11:
			{
				if (playlist == null)
					break;
				
				AudioItem item = playlist.getItem(which);
				if (item == null)
					break;
				
				// Group 11 downloads the track and plays it afterwards: the play request for
				// AudioService, with track index, playlist id, manager prefix, title and a
				// PendingIntent that reloads the saved playlist, is wrapped in a PendingIntent
				// handed to the cache.
				if (item.isDownloadable() && !item.type.isLiveStream())
				{
					// Each PendingIntent gets a fresh request code from IdGenerator;
					// PendingIntents whose intents differ only in extras and share a request code
					// are matched as one, so distinct codes keep separate downloads apart.
					int download = IdGenerator.next();
					Playlist onPlaylist = playlist;
					String onItemTitlePart = item.title;
					
					Intent serviceIntent = new Intent("com.dev.app.aghani.chadia.audio.action.PLAY", null, this, AudioService.class);
					serviceIntent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", which);
					serviceIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
					if (onPlaylist != null)
						serviceIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_ID", onPlaylist.id);
					serviceIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_MANAGER_PREFIX", Audio491046_PlaylistManager.getActionPrefix());
					if (onItemTitlePart != null && !onItemTitlePart.isEmpty())
						serviceIntent.putExtra("com.dev.app.aghani.chadia.extra.TITLE", onItemTitlePart);
					Intent loadIntent = Audio491046_PlaylistManager.createLoadIntent(this, "Audio491046_playlist.json");
					serviceIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					
					PendingIntent playAfterDownload = PendingIntent.getService(this, download, serviceIntent, 0);
					if (playAfterDownload != null)
					{
						// A bound cache service starts the download directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY true and the play PendingIntent is sent to
						// AudioCacheService.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(item.uri, false, true, playAfterDownload);
						}
						else
						{
							// Start downloading the item.
							Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", item.uri);
							intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", true);
							intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY_INTENT", playAfterDownload);
							startService(intent);
						}
					}
					else
					{
						Toast.makeText(Audio491046.this, com.dev.app.aghani.chadia.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						
						break;
					}
					
					eventName();
					getActivityTitleForAnalytics();
				}
				
				break;
			}
			
			case 12:
			{
				if (playlist == null)
					break;
				
				AudioItem item = playlist.getItem(which);
				if (item == null)
					break;
				
				// Group 12 queues the download without playing it; live streams and items that are
				// not downloadable are skipped.
				if (item.isDownloadable() && !item.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.queueDownload(item.uri);
					}
					else
					{
						// Start downloading the item.
						Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", item.uri);
						intent.putExtra("com.dev.app.aghani.chadia.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				
				break;
			}
			
			case 13:
			{
				if (playlist == null)
					break;
				
				// Group 13 cancels a download only through a bound cache service; without it
				// nothing happens.
				if (audioCacheService != null)
				{
					AudioItem item = playlist.getItem(which);
					if (item == null)
						break;
					
					audioCacheService.cancelDownload(item.uri);
				}
				
				break;
			}
			
			case 14:
			case 15:
			{
				playTrackAt(which);
				
				eventName();
				getActivityTitleForAnalytics();
				break;
			}
			
			
			// Pause, stop and restart act only when the track belongs to the playlist the service
			// is playing and is its current track.
			case 16:
			{
				// Before the pause or stop command the service is told to start at position 0 and
				// not begin playback on its own.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
				{
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
					
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			
			
			case 17:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
				{
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
					
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			
			
			case 18:
			{
				// Group 18 resets a track's stored progress to 0. For the service's current track
				// it also seeks to 0; for other tracks it needs the cache service. The list is
				// redrawn only when something was reset.
				if (audioService != null && playlist != null)
				{
					boolean purge = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
					{
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);
						
						audioService.seekTo(0);
						
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getTrackUri(which), 0);
						
						purge = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getTrackUri(which), 0);
						purge = true;
					}
					
					if (purge)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			
			case 19:
			{
				if (playlist == null)
					break;
				
				AudioItem item = playlist.getItem(which);
				if (item == null)
					break;
				
				// Group 19 deletes the cached file, through the bound cache service or a DELETE
				// intent to AudioCacheService.
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(item.uri);
				}
				else
				{
					// Delete the cached file of the item.
					Intent intent = new Intent("com.dev.app.aghani.chadia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dev.app.aghani.chadia.extra.FROM_URI", item.uri);
					startService(intent);
				}
				break;
			}
			
			default:
				return super.onContextItemSelected(menuItem);
		}
		
		return true;
	}
	
	
	/**
	 * Builds the long-press menu for one row; invalid indexes get no menu. Group ids 1, 2, 3, 4
	 * and 6 must match the cases in onContextItemSelected, and the item id carries the row index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, com.dev.app.aghani.chadia.R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(com.dev.app.aghani.chadia.R.string.audio_context_menu_title);
		
		// The ringtone entry also needs telephony, since setRingtoneFromItem refuses ringtones on
		// devices without it.
		if (ringtoneEnabled && hasTelephony())
			menu.add(1, index, 0, com.dev.app.aghani.chadia.R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, index, 0, com.dev.app.aghani.chadia.R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, index, 0, com.dev.app.aghani.chadia.R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, index, 0, com.dev.app.aghani.chadia.R.string.audio_context_menu_share);
	}
	
	/**
	 * Asks the playlist manager to expand the playlist: a playlist carrying id, modes and owner
	 * class, without loading the resource arrays here, is set as the manager's current playlist,
	 * and the resource ids and file name go in the intent. The result arrives as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dev.app.aghani.chadia.Audio491046.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio491046_PlaylistManager.class);
		
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.id = "Audio491046/playlist_925232_532887_491046";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio491046_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILES_RES_ID", com.dev.app.aghani.chadia.R.array.Audio491046_track_files);
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TITLES_RES_ID", com.dev.app.aghani.chadia.R.array.Audio491046_track_titles);
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.dev.app.aghani.chadia.R.array.Audio491046_track_descriptions);
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.dev.app.aghani.chadia.R.array.Audio491046_track_types);
		
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491046_playlist.json");
		// SAVE_AFTER_EXPANDING true lets the manager save the result, so the PLAYLIST_EXPANDED
		// handler does not save it again.
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Swaps the refresh item's action view for the progress layout; without the item yet it only
	 * sets progressWhenReady so the menu can start it on creation.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, com.dev.app.aghani.chadia.R.layout.refresh_progress);
			
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}
	
	/**
	 * Removing the action view restores the normal refresh icon; the deferred request is cleared
	 * in every case.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		progressWhenReady = false;
	}
	
	/**
	 * The same click listener serves OK and Cancel and tells them apart by the which argument; the
	 * cancel listener covers back and outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// Build a confirmation alert dialog.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}
	
	/**
	 * Maps the three RingtoneManager types to their display names for error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName = "";
		
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(com.dev.app.aghani.chadia.R.string.ringtone);
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(com.dev.app.aghani.chadia.R.string.notification_sound);
				break;
			
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(com.dev.app.aghani.chadia.R.string.alarm_sound);
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			
		}
		
		return typeName;
	}
	
	
	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for the ringtone type; each failure shows its own toast. On success
	 * SetRingtoneService receives the item, asset folder and type.
	 */
	private void setRingtoneFromItem(int index, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent setRingtoneIntent = new Intent(Audio491046.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							setRingtoneIntent.putExtra("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						}
						else
							Toast.makeText(this, com.dev.app.aghani.chadia.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(this, getString(com.dev.app.aghani.chadia.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, com.dev.app.aghani.chadia.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, com.dev.app.aghani.chadia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(com.dev.app.aghani.chadia.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Sets the mode on the local playlist, shuffling it for SHUFFLE, then on the service playlist,
	 * updates the indicator, stores the mode name under PLAYLIST_MODE and shows statusText as a
	 * toast when given. Menu choices pass null and so show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			
			// The service playlist is shuffled only when its play order differs from ours, so a
			// shared playlist is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}
		
		// The indicator is redrawn from the new mode directly, not re-read from preferences.
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The enum name is stored so getShuffleMode can read it back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (statusText != null && statusText.length() > 0)
			showToast(statusText);
	}
	
	/**
	 * SHUFFLE only recolours the existing icon with the active colour; every other mode resets the
	 * shuffle drawable and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton viewIcon = (ImageButton)findViewById(com.dev.app.aghani.chadia.R.id.indicator_shuffle);
		if (viewIcon != null)
		{
			switch(shuffleMode)
			{
				case SHUFFLE:
					viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case SEQUENTIAL:
					viewIcon.setImageDrawable(getResources().getDrawable(com.dev.app.aghani.chadia.R.drawable.ic_shuffle_black_24dp));
					viewIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				
				default:
					viewIcon.setImageDrawable(getResources().getDrawable(com.dev.app.aghani.chadia.R.drawable.ic_shuffle_black_24dp));
					viewIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Updates the service first, then the local playlist, the indicator and the REPEAT_MODE
	 * preference, and shows statusText when given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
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
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (statusText != null && statusText.length() > 0)
			showToast(statusText);
	}
	
	/**
	 * ONE_TRACK shows the repeat-one icon in the active colour, ALL_TRACKS the repeat icon in the
	 * active colour, and OFF or any other mode the repeat icon in the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView viewIcon = (ImageView)findViewById(com.dev.app.aghani.chadia.R.id.indicator_repeat);
		if (viewIcon != null)
		{
			switch(repeatMode)
			{
				case ONE_TRACK:
					viewIcon.setImageDrawable(getResources().getDrawable(com.dev.app.aghani.chadia.R.drawable.ic_repeat_one_black_24dp));
					viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ALL_TRACKS:
					viewIcon.setImageDrawable(getResources().getDrawable(com.dev.app.aghani.chadia.R.drawable.ic_repeat_black_24dp));
					viewIcon.setColorFilter(ThemeUtils.resolveColor(this, com.dev.app.aghani.chadia.R.attr.colorPrimary));
					viewIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case OFF:
					viewIcon.setImageDrawable(getResources().getDrawable(com.dev.app.aghani.chadia.R.drawable.ic_repeat_black_24dp));
					viewIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				
				default:
					viewIcon.setImageDrawable(getResources().getDrawable(com.dev.app.aghani.chadia.R.drawable.ic_repeat_black_24dp));
					viewIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void showToast(String statusText)
	{
		if (statusText != null && statusText.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(Audio491046.this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(statusText);
				toast.show();
			}
		}
	}
	
	/**
	 * The stored name wins, with SEQUENTIAL as default, so the playlist and service fallbacks are
	 * reached only when getPrefs returns null. Enum.valueOf throws IllegalArgumentException if a
	 * stored name matches no constant.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Same lookup as getShuffleMode for the REPEAT_MODE key, with OFF as default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	/**
	 * Makes index the local current track, hands the playlist to the service and sends a play
	 * command for that index. Nothing is sent when the adapter has no item there or no service is
	 * connected.
	 */
	private void playTrackAt(int index)
	{
		// Set the playlist to our playlist
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setPlayWhenReady(false);
				
				// Start playing the selected item.
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", index);
				
				startService(serviceIntent);
				
				// Cleared so setTrackTitle looks the title view up again during the refresh below.
				titleView = null;
				
				// Bind to the audio player service if not already bound.
				if (!serviceBound)
				{
					// The play intent doubles as the bind intent when the service is not bound
					// yet; otherwise the controls are refreshed right away.
					bindRequested = true;
					bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					// Set player state and title.
					refreshPlaybackUi();
				}
			}
		}
	}
	
	/**
	 * Handles clicks on the control panel buttons; play, pause and stop need a connected service,
	 * while previous and next fall back to moving the local current track.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			RecyclerView.Adapter adapter = null;
			
			int viewId = view.getId();
			if (viewId == com.dev.app.aghani.chadia.R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts the local current track, or index 0 when there is no playlist.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.dev.app.aghani.chadia.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == com.dev.app.aghani.chadia.R.id.pause)
			{
				// Pause the streaming player.
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (viewId == com.dev.app.aghani.chadia.R.id.stop)
			{
				// Stop the streaming player.
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (viewId == com.dev.app.aghani.chadia.R.id.prev)
			{
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the list is redrawn, without
				// starting playback.
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					
					adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, com.dev.app.aghani.chadia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == com.dev.app.aghani.chadia.R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					
					adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, com.dev.app.aghani.chadia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == com.dev.app.aghani.chadia.R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
				// the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.dev.app.aghani.chadia.R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.dev.app.aghani.chadia.R.string.audio_shuffle_is_off));
			}
			else if (viewId == com.dev.app.aghani.chadia.R.id.indicator_repeat)
			{
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dev.app.aghani.chadia.R.string.repeating_current_song));
						break;
					}
					
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dev.app.aghani.chadia.R.string.repeating_all_songs));
						break;
					}
					
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dev.app.aghani.chadia.R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}
	
	/**
	 * The playlist is handed to the manager through its static current-playlist slot before the
	 * SAVE request, since the intent only carries the file name.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.dev.app.aghani.chadia.Audio491046.PlaylistManager.action.SAVE", null, this, Audio491046_PlaylistManager.class);
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491046_playlist.json");
		
		Audio491046_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Syncs the seek bar, times, title and buttons with the service when it plays this playlist,
	 * otherwise resets them to the stopped state. Nothing happens when the layout has no seek bar.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(com.dev.app.aghani.chadia.R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced from the service only when no title view is cached, no
					// status text exists or the no_track text is showing, so error messages remain
					// visible.
					if (titleView == null || statusText == null || statusText.equals(getString(com.dev.app.aghani.chadia.R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service cannot report one, so the bar and label
					// show 0 and "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					position = audioService.getDuration();
					if (position != -1)
					{
						setTotalTime(TimeFormat.format(position));
					}
					else
						setTotalTime("0:00");
					
					// While playing, progressRunnable updates the bar every 1000 ms and keeps
					// posting itself.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
					seekBar.setProgress(0);
				
				// A new listener replaces the previous one on each refresh; user drags seek the
				// service only when it plays this playlist, but the time label follows the drag in
				// any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				
				// Set the initial button state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Without the service on this playlist the panel shows the stopped state and the
				// list is redrawn so no row looks active.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(com.dev.app.aghani.chadia.R.string.no_track));
				
				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only while the service is playing this
	 * playlist, e.g. a service playing another playlist still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean buttonIsPlay = !(isPlaying && isPlayingCurrentPlaylist());
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(com.dev.app.aghani.chadia.R.id.play);
		if (playButton != null)
		{
			if (buttonIsPlay)
				playButton.setVisibility(View.VISIBLE);
			else
				playButton.setVisibility(View.GONE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(com.dev.app.aghani.chadia.R.id.pause);
		if (pauseButton != null)
		{
			if (buttonIsPlay)
				pauseButton.setVisibility(View.GONE);
			else
				pauseButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * statusText is updated even when the title view is missing, so it is saved and compared
	 * later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (titleView == null)
			titleView = (TextView)findViewById(com.dev.app.aghani.chadia.R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}
	
	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(com.dev.app.aghani.chadia.R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}
	
	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(com.dev.app.aghani.chadia.R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}
	
	/**
	 * Resets only the bar and the current time; the total time label is left as it is.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(com.dev.app.aghani.chadia.R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	private void startBlinking()
	{
		if (blinkController != null)
			blinkController.start();
	}
	
	/**
	 * Blinking is stopped only when the time label has been found, and the label is made visible
	 * since the timer may stop while it is hidden.
	 */
	private void stopBlinking()
	{
		if (blinkController != null)
		{
			if (currentTimeView != null)
			{
				// Stop the blinking timer.
				blinkController.stop();
				
				// Show the text.
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Each tick toggles the current time label, so a paused track makes it blink.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Toggle the current time's visibility to make it blink.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	
	/**
	 * Updates the bar and current time from the service and reposts itself every 1000 ms while
	 * playing; it stops when playback stops, the service is gone or onStop cleared the seek bar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position;
					position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};
	
	/**
	 * Builds share text "title (artist, album, year)", leaving out missing parts: artist "A" and
	 * year "1999" give "T (A, 1999)", album "B" alone gives "T (B)". Remote items get a space and
	 * their URI appended, items without a title use the URI, and the result is wrapped in the
	 * listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String descriptionText = "";
		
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
				
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (!hasAlbum)
					{
						if (hasYear)
							details = details + year;
					}
					else
					{
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}
				
				descriptionText = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					descriptionText = item.uri;
			}
		}
		
		return getString(com.dev.app.aghani.chadia.R.string.listening_to, descriptionText);
	}
	
	
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Handles state, position, text and error broadcasts from the audio service, ignoring them all
	 * unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist())
				return;
			
			if ("com.dev.app.aghani.chadia.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.dev.app.aghani.chadia.extra.STATE");
				intent.getIntExtra("com.dev.app.aghani.chadia.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must name a PlayerState constant; valueOf throws for a missing
				// or unknown name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch(state)
				{
					// Preparing shows the new title and the pause button and resets progress;
					// Playing runs a full refresh, which also restarts the progress updates.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						updatePlayPauseButtons(true);
						
						stopBlinking();
						
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						
						break;
					}
					
					case Playing:
					{
						refreshPlaybackUi();
						
						updatePlayPauseButtons(true);
						
						stopBlinking();
						
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						
						startBlinking();
						
						break;
					}
					
					// Stopped resets progress and buttons and clears the title unless it already
					// shows no_track.
					case Stopped:
					{
						resetSeekBar();
						
						updatePlayPauseButtons(false);
						
						stopBlinking();
						
						if (statusText != null && !statusText.equals(getString(com.dev.app.aghani.chadia.R.string.no_track)))
							setTrackTitle("");
						
						break;
					}
					
					default:
						break;
				}
				
				// Every state change redraws the list so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dev.app.aghani.chadia.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.dev.app.aghani.chadia.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.dev.app.aghani.chadia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dev.app.aghani.chadia.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty text that arrives while the service is
				// stopped clears the title instead, unless it shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(com.dev.app.aghani.chadia.R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(com.dev.app.aghani.chadia.R.string.no_track)))
						nowPlayingText = "";
				}
				
				setTrackTitle(nowPlayingText);
			}
			else if ("com.dev.app.aghani.chadia.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dev.app.aghani.chadia.broadcast.ERROR".equals(action))
			{
				// Error messages take the title slot; a missing message leaves the title
				// unchanged.
				String errorText = intent.getStringExtra("com.dev.app.aghani.chadia.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}
	
	
	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.dev.app.aghani.chadia.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dev.app.aghani.chadia.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion;
	 * maxAgeMillis is passed through unchanged.
	 */
	private void loadPlaylistService(long maxAgeMillis)
	{
		Intent intent = new Intent("com.dev.app.aghani.chadia.Audio491046.PlaylistManager.action.LOAD", null, this, Audio491046_PlaylistManager.class);
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.FILENAME", "Audio491046_playlist.json");
		intent.putExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Hands newPlaylist to the service while keeping the service's current track. Both callers set
	 * the playlist field to newPlaylist first, so the content check compares against the new list;
	 * a service playing another playlist is left alone.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validateState();
				
				if (!servicePlaylist.contentEquals(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					
					// The service's index is kept when its item still matches the current item;
					// otherwise the item is looked up in the new list by identity, then by URI,
					// e.g. a current item moved from index 3 to 5 makes the new list current at 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The new list takes the service's player state so rows show the right state.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the local one and
	 * may replace the service's, a failed load starts an expansion, and an expansion error stops
	 * the refresh animation.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.dev.app.aghani.chadia.Audio491046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced, so it tells whether the service had no
				// playlist or the old local one; only then does the service get the new list.
				boolean refreshServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist checkPlaylist = Audio491046_PlaylistManager.getCurrentPlaylist();
				if (checkPlaylist != null)
				{
					playlist = checkPlaylist;
					// The stored modes override whatever the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					updateIndicators();
					
					// After a load the playlist is saved again, with its modes and synced current
					// track.
					savePlaylist();
					
					if (refreshServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					refreshPlaybackUi();
					
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.dev.app.aghani.chadia.Audio491046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.dev.app.aghani.chadia.Audio491046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// An expansion is handled like a load, but the manager already saves it and the
				// playback UI is not refreshed here.
				boolean refreshServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist checkPlaylist = Audio491046_PlaylistManager.getCurrentPlaylist();
				if (checkPlaylist != null)
				{
					playlist = checkPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					updateIndicators();
					
					if (refreshServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// The animation stops even when the manager has no playlist to offer.
				stopRefreshAnimation();
			}
			else if ("com.dev.app.aghani.chadia.Audio491046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.dev.app.aghani.chadia.Audio491046.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant; a missing status is
				// ignored.
				String status = intent.getStringExtra("com.dev.app.aghani.chadia.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus)
					{
						case ERROR_LOADING:
							break;
						
						case ERROR_SAVING:
							break;
						
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * position savePlaylistState stored and runs any pending auto-play.
	 */
	private void refreshList()
	{
		// Setup the list recycler
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.dev.app.aghani.chadia.R.layout.audio_list_row_audio491046));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// List position lives in the activity's own preferences, apart from the mode preferences
		// file returned by getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listPosition);
		}
		
		if (playlist != null && audioService != null)
		{
			// A pending auto-play starts only when the service is stopped or loading, or paused on
			// another playlist. autoPlayTrack is cleared either way, so it is tried only once.
			if (autoPlayTrack >= 0)
			{
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || audioService.isPreparing() || audioService.isPaused() && !isServicePlaylist)
				{
					playTrackAt(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending request it returns before clearing autoPlayPending; otherwise
				// track 0 starts under the same service conditions as an explicit track.
				if (!autoPlayPending)
					return;
				
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || audioService.isPreparing() || audioService.isPaused() && !isServicePlaylist)
				{
					playTrackAt(0);
				}
			}
			
			autoPlayPending = false;
		}
	}
	
	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, read by getShuffleMode and
	 * getRepeatMode and written by the set methods.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.dev.app.aghani.chadia.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Stores the first fully visible row, or 0 when there is none such as for an empty list, plus
	 * the playlist's player state name and current index.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION)
				listPosition = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listPosition);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	// Brings the cache states of the playlist items in line with the cached files and the player state.
	final class CacheSyncTask
	extends AsyncTask
	{
		/**
		 * Walks the playlist on a background thread, comparing each item's cache entry with the
		 * files on disk and the service state, and returns whether anything changed. The loops
		 * stop early once the task is cancelled, as onStop does.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			
			if (playlist != null && audioCacheService != null)
			{
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				
				// With a service, entries are also matched against playback; the current item is
				// the service's current track only when it plays this playlist, otherwise
				// AudioItem.empty().
				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = playlist.getItem(index);
						if (item == null)
							continue;
						
						String url = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						
						if (audioCacheService.hasItem(url))
						{
							CacheItem cacheItem = audioCacheService.getCacheItem(url);
							// Globally cached entries lose their flag when storage is unavailable
							// or the file is gone; DOWNLOADED entries gain the flag if the file
							// exists and otherwise go back to NONE.
							if (cacheItem.inGlobalCache)
							{
								if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName)))
								{
									audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
									audioCacheService.setItemFlag(url, true);
								else
									audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								changed = true;
							}
							
							CacheItem.CacheState state = cacheItem.state;
							// QUEUED entries are queued again when downloads are allowed; PLAYING
							// or STREAMING entries that are not the current track are set to
							// STOPPED.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									audioCacheService.queueDownload(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
							{
								audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						
						// The current track gets STREAMING or PLAYING while playing, PAUSED while
						// paused, and is left as it is in any other state.
						if (isCurrentPlaylist && isCurrentItem)
						{
							CacheItem.CacheState playState;
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
									playState = CacheItem.CacheState.STREAMING;
								else
									playState = CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!audioService.isPaused())
									continue;
								
								playState = CacheItem.CacheState.PAUSED;
							}
							
							audioCacheService.setItemState(url, playState);
							changed = true;
						}
					}
				}
				else
				{
					// Without a service only the cached-file checks run, and each entry that
					// reaches the end of an update counts as a change.
					int count = playlist.size();
					
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = playlist.getItem(index);
						if (item == null)
							continue;
						
						String url = item.uri;
						if (audioCacheService.hasItem(url))
						{
							CacheItem cacheItem = audioCacheService.getCacheItem(url);
							if (cacheItem.inGlobalCache)
							{
								if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
									continue;
								
								audioCacheService.setItemFlag(url, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								
								if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
									audioCacheService.setItemFlag(url, true);
								else
									audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
							}
							
							changed = true;
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}
			
			return Boolean.valueOf(changed);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		/**
		 * The list is redrawn only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
