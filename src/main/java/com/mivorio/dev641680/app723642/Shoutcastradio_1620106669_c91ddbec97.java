/*
 * Shows a playlist of radio streams and tracks, lets the user play, pause, stop, download and
 * share them, and keeps the on-screen controls in step with a bound audio service. In onCreate the
 * playlist is either built at once from resource arrays or, when it is expandable, requested from
 * a playlist manager service. That manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast later
 * replaces the playlist field, syncs it with the audio service and refreshes the RecyclerView
 * adapter. onStart binds the audio service and registers local receivers, which onStop undoes;
 * service broadcasts update the title, time and buttons only while the service holds this same
 * playlist. Context menu entries carry the track position as item id and the action as group id,
 * and the sound actions pass through permission requests whose choice waits in two pending fields.
 * Track info runs through two managed dialogs: id 3 shows progress and starts a lookup, and
 * showTrackInfo later fills the text fields and shows id 2.
 */
package com.mivorio.dev641680.app723642;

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
 * The activity passes itself three times to the PlaylistAdapter constructor and registers itself
 * on the play, pause and stop buttons, so one instance receives button clicks, row clicks and row
 * context menu requests.
 */
public class Shoutcastradio_1620106669_c91ddbec97 extends MivorioActivity implements
	View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Group ids of the context menu entries; the item id of each entry holds the track position.
	 * RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND (1, 2 and 3) also serve as permission request
	 * codes, so onRequestPermissionsResult can map a storage grant back to the sound type that
	 * asked for it.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY_MUSIC = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_PLAY_DOWNLOADED = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_STREAM = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	// Prefix of this activity's playlist resources and files
    private static final String ACTIVITY_NAME = "Shoutcastradio_1620106669_c91ddbec97";
	/**
	 * Name of the file the playlist manager loads from and saves to for this screen; it goes with
	 * the LOAD, SAVE and EXPAND intents and with the load intent attached to a download-and-play
	 * request.
	 */
	protected static final String PLAYLIST_FILENAME = ACTIVITY_NAME + "_playlist.json";

	private static boolean initialized = true;

	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable passes it
	 * this activity and a theme name.
	 */
	private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

	// Resource id of the application name, used in the share text
	int appNameResId = -1;

	/**
	 * Reconciliation task started when the cache service connects; onStop cancels it and clears
	 * the field so a later connection starts a fresh one.
	 */
	private CacheSyncTask cacheSyncTask;

	private int toolbarColor;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every use is
	 * null-checked because clicks, broadcasts and playlist results can arrive before the
	 * connection exists.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects; the download, delete and download-and-play actions fall
	 * back to starting that service with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Playlist shown in the list. For an expandable playlist it stays null until the manager
	 * broadcasts a loaded or expanded playlist, which then replaces it wholesale.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	private CacheCallbacks cacheBinding;
	protected LinearLayoutManager layoutManager;

	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private String statusText;

	/**
	 * Sound type (a context menu group id) and track position waiting on a permission; -1 in both
	 * means nothing is pending. They carry the choice across the settings screen or the permission
	 * prompt and are reset on every outcome.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * When true, the first track is played once both the playlist and the audio service are ready;
	 * onServiceConnected and refreshPlaylistAdapter check it and set it back to false after
	 * acting.
	 */
	private boolean startFromBeginning;
	private PlayerMode playerType = PlayerMode.STREAM;
	private Toast toast = null;

    /**
     * Tint for the control icons and texts; this starting value stays in place when
     * applyToolbarColor is given -1 and finds no toolbar theme.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * serviceBinding marks a bind call in flight and serviceBound a live connection; onStart binds
     * only when both are false, so starts that come before the connection callback do not bind
     * twice.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean playlistExpandable;
    private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	// Used for share action in the toolbar
	private boolean showShareAction = true;

	/**
	 * Visibility the blink runnable applies next to the time view; flipped on each tick, so the
	 * elapsed time alternates between shown and hidden.
	 */
	private boolean titleVisible = false;

	private MenuItem refreshMenuItem;

	private final Handler handler = new Handler();

	/**
	 * refreshNeeded keeps the refresh menu item, which only expandable playlists have;
	 * progressWhenReady records that the refresh animation should start once onCreateOptionsMenu
	 * has that item. Both are saved in the instance state.
	 */
	private boolean refreshNeeded;
	private boolean progressWhenReady;

	// Track to play once the audio service is connected, taken from the launch intent
	private int autoPlayTrack = -1;

	/**
	 * Rotation read from the default display in onCreate; it stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

    /**
     * Binding callback for the audio service. On connect it refreshes the controls, resumes
     * blinking for a paused track, then adopts the service's playlist when it is the same one or
     * hands this playlist to a service holding none. Finally it plays a pending auto-play track or
     * the first track.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused track of this playlist gets its elapsed time blinking, matching what a
			// Paused state broadcast would do.
			if (audioService != null && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {

				Playlist playlistServer = audioService.getPlaylist();
				// A service with a non-empty playlist keeps it; when that list is a different
				// playlist nothing is handed over and this screen keeps showing its own.
				if(playlistServer != null && playlistServer.size() != 0) {

					// Use the playlist the service already holds when it is the same one
					if(playlist.isSamePlaylist(playlistServer)) {
						// Taking the service's instance makes the current index and playback state
						// on screen those of the player, and the adapter is pointed at that same
						// object.
						playlist = playlistServer;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistServer);
						}
					}
				} else {

					// Set the playlist in the audio service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Runs only when both the playlist and the service exist; otherwise the request
				// stays pending for refreshPlaylistAdapter. A launch index wins over
				// startFromBeginning, and both are cleared so a reconnect does not replay.
				// Example: AutoPlayTrack 4 plays index 4 once and sets the field back to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromBeginning = false;
				} else if (startFromBeginning) {
					playTrack(0);
					startFromBeginning = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Binding callback for the cache service. On connect it selects the cache index file, merges
	 * the entries named by SHARED_PREFS and starts a CacheSyncTask; on disconnect it drops the
	 * bound flag and cacheBinding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The cache index file name must be set before mergeAdditionalCache so the merge writes
			// into that file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAdditionalCache(SHARED_PREFS);
			// The task reads the playlist and both services through this field, so it must be set
			// before execute.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Shoutcastradio_1620106669_c91ddbec97.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Name passed to mergeAdditionalCache when the cache service connects.
	 */
	private static final String SHARED_PREFS = ACTIVITY_NAME + "_cache.dat";

	/**
	 * Flips the time view's visibility on each tick; started by startTimeBlink for a paused track
	 * and stopped by stopTimeBlink and onStop.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Updates the elapsed time while audio is playing.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {

			int position;
			// Works only while the service is connected. A position of -1 shows 0:00, any other is
			// formatted by TimeFormatter. The runnable reposts itself one second later only while
			// the service reports playing, so the chain ends on its own after a pause or stop;
			// when seekBar is null the time view carries the repost instead.
			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	 @Override
	 protected String getActivityTypeForAnalytics() {
		 return "Radio";
	 }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString (R.string.Shoutcastradio_1620106669_c91ddbec97_activity_title);
	}

	/**
	 * Lower-cases the type name and adds a suffix, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Wires the controls and list, restores the saved track info and refresh flags, then gets the
	 * playlist: built from resources at once for a plain list, or through the playlist manager for
	 * an expandable one, whose answer arrives later as a broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		 setToolbarTitle(R.string.Shoutcastradio_1620106669_c91ddbec97_activity_title);

		// Set up the music controls
    	ViewStub controlsHolder = (ViewStub) findViewById(R.id.music_controls);
    	// The stub is inflated with the radio controls layout; NO_ID leaves the inflated root with
    	// the id it has in that layout, and the stub is hidden if inflation returns nothing.
    	if (controlsHolder != null) {
    		controlsHolder.setLayoutResource(R.layout.radio_controls);
    		controlsHolder.setInflatedId(ViewStub.NO_ID);
    		if (controlsHolder.inflate() == null) {
    			controlsHolder.setVisibility(View.GONE);
    		}
    	}


		// Buttons are looked up only when not yet cached; updatePlayPauseButtons follows the same
		// pattern, so either method may be the one that finds them.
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
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// setHasFixedSize lets the RecyclerView skip a full relayout when only the item contents
		// change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// So that we don't have to retrieve it more than once.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean showTrackInfo = false;
		// Restores the track info state; a saved GettingTrackInfo item means a lookup was under
		// way, so the playlist load below is handled as if info were showing and gets a maximum
		// age of 0.
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The last status text is shown again right away, before the service has reconnected.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction", false);
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
		}

		// Autoplay track index coming from the notification
		// We can't auto play yet, we need to wait until the audio service is ready
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play index is read only on a fresh start, so recreating the activity after
			// a rotation does not play the track again.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			intent.getBooleanExtra("fromNotification", false);
		}

		startFromBeginning = false;
		// When the manager is idle this screen decides how to obtain the playlist; while it is
		// still loading, its result broadcast will come anyway, so only the flags are set here.
		if(!Shoutcastradio_1620106669_c91ddbec97_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1620106669_c91ddbec97_track_types, R.array.Shoutcastradio_1620106669_c91ddbec97_track_files);
			// If this is an expandable playlist
			if(playlistExpandable) {

				// Mark if needed so that when it arrives, we will know how
				// to start the refresh progress item
				refreshNeeded = true;

				long ms = 86400; // Default time that the cache is valid, 24 hours in seconds
				ms *= 1000; // make millisconds

				// Always load when showing the media info or looking for media info
				if (showingTrackInfo || showTrackInfo) {
					ms = 0;
				}

				// Load the playlist from cache or expand it from the webserver
				intent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1620106669_c91ddbec97.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1620106669_c91ddbec97_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				// With the steps above MAX_AGE_MILLISECS is 86,400 × 1000 = 86,400,000, or 0
				// whenever track info is showing or being fetched.
				intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
				startService(intent);

				// The result is broadcast back to PlaylistManagerReceiver
			} else {

				// Build the local playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist gives its tentative playlist this same id string.
				builder.id = ACTIVITY_NAME + "/radio_playlist_33";
				// The builder returned by fromResources replaces the old one before the source,
				// modes and owner are set on it.
				builder = builder.fromResources(this, R.array.Shoutcastradio_1620106669_c91ddbec97_track_files,  R.array.Shoutcastradio_1620106669_c91ddbec97_track_titles,
					R.array.Shoutcastradio_1620106669_c91ddbec97_track_descriptions, R.array.Shoutcastradio_1620106669_c91ddbec97_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				// Attaches the adapter at once and runs any pending auto-play if the service is
				// already connected.
				refreshPlaylistAdapter();
			}
		} else {
			// The playlist manager is still busy with this playlist.

			// Mark if needed so that when it arrives, we will know how
			// to start the refresh progress item
			if (savedInstanceState == null) {
				// On a fresh start the expandable flag is worked out again; after recreation the
				// saved flags are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1620106669_c91ddbec97_track_types, R.array.Shoutcastradio_1620106669_c91ddbec97_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Start progress in case it was stopped when leaving this activity earlier
			if(Shoutcastradio_1620106669_c91ddbec97_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout =  (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the text color of the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		// Cancelling a running lookup stops its result from being delivered to this activity after
		// it is gone; the service reference is dropped as well.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shows the track info dialog of a stream using the given server info.
	 * @param item Track to show
	 * @param info Server info of the stream
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

		// The lookup is over, so the task and item are cleared first; the UI work is posted to a
		// handler created with this activity, so callers need not be on the main thread.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Closes the progress dialog (id 3) before the texts for the info dialog (id
					// 2) are built.
					removeDialog(3);
					if (info != null && info != ShoutcastInfo.empty()) {
						String property = System.getProperty("line.separator");
						// If there is a station name
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + property + property + info.getSongTitle() : item.title;
						// Stream status reads online for any non-zero status, then current and
						// unique listeners, peak listeners, max listeners and bitrate, one per
						// line.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + property +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + property +
								getString(R.string.metadata_max_listeners, info.maxListeners) + property +
								getString(R.string.metadata_bitrate, info.bitrate);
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
					// onPrepareDialog(2) copies these fields into the dialog's views.
					showDialog(2);
					isNewLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Get the shuffle mode for the playlist.
	 * @return shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// The mode comes from the loaded playlist, then the service, and is sequential otherwise.
		Playlist.ShuffleMode mode = null;
		if(mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Set shuffle mode on three places:
	 * 1. The loaded playlist
	 * 2. The service playlist (if there is one)
	 * 3. The shared preferences
	 * @param mode
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
		// The screen's playlist and the service's may be separate objects, so both are updated;
		// mode must be non-null because its name is stored, and commit writes the preference
		// before returning.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist playlistServer = audioService != null ? audioService.getPlaylist() : null;
		if(playlistServer != null) {
			playlistServer.shuffleMode = mode;
		}
		SharedPreferences sharedPrefs = getAudioPreferences();
		if (sharedPrefs != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if(edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Set repeat mode on three places:
	 * 1. The audio service
	 * 2. The loaded playlist
	 * 3. The shared preferences
	 * @param mode
	 * @param toastString
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
		// The service is told through setRepeatMode, whereas shuffle is written straight onto the
		// service's playlist.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences sharedPrefs = getAudioPreferences();
		if (sharedPrefs != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if(edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * One Toast is created with empty text on first use and then reused; each call sets the new
	 * text and shows it again. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item of an unfinished lookup is saved so that onCreate treats track info as still in
		// progress.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written to the bundle.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Player mode is read from the preferences again on every start.
		playerType = PodcastPreferences.getPlayerMode(this);

		// BIND_AUTO_CREATE creates the service if it is not running; serviceBinding stays true
		// until onStop unbinds after a connection.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start and removed in onStop; a null
		// field means it is not registered.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.Shoutcastradio_1620106669_c91ddbec97.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1620106669_c91ddbec97.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1620106669_c91ddbec97.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1620106669_c91ddbec97.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1620106669_c91ddbec97.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Shows the current state at once if the service is already connected; otherwise
		// onServiceConnected does it.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless a save is already running.
		if (playlistExpandable && !Shoutcastradio_1620106669_c91ddbec97_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again.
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
		if (blinkTask != null) {
			blinkTask.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		// Dropping the cached views makes the next setTrackTitle and resetProgress look them up
		// again; updatePlaybackUi sets the title only while trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		// Turn off the refresh animation when leaving
		stopRefreshProgress();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list scroll and track position each time the screen leaves the foreground.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Save the scroll position and playlist info so that we resume from the same track if opening this
	 * activity again.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// Index of the first fully visible row, or 0 when none is fully visible (NO_POSITION).
			// It is stored with the playback state name and current index in this activity's own
			// preferences.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index= 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scroll to the saved list position.
	 */
	private void restoreListScroll() {
		// Scrolls to the saved first row, 0 when nothing was saved; refreshPlaylistAdapter calls
		// this each time the playlist changes.
		int index = 0;
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {

			index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean result = false;
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon, or removed from the menu
		// entirely.
		if(showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}


		// Only expandable playlists keep the refresh item. Its reference is stored so
		// startRefreshProgress can animate it, and an animation requested before the menu existed
		// is started here.
		if(refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			// There is no refresh option when this is not an expandable playlist
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the base class variant that takes the inflater and a flag.
		result = super.onCreateOptionsMenu(menuInflater, menu, false);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here leave result false and are passed on to the base class.
		boolean result = false;

		switch (item.getItemId()) {
		// Repeat items act only with a loaded playlist; without one they go on to the base class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
			}
            result = true;
            break;
		// Saves the scroll first so that refreshPlaylistAdapter can return the expanded list to
		// the same row.
		case R.id.refresh:
			saveListState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

   			result = true;
			break;
        case R.id.share:
        {
        	// Share text comes from the service's now-playing text, unless that is empty or the
        	// no-track string, plus the track URI when the item shows URLs; otherwise from the
        	// playlist's current track; otherwise from the app name. Example: now playing "Tune"
        	// on a URL item gives the listening_to text for "Tune", a space, then the URI.
        	String description = "";

        	if (audioService != null && audioService.hasTrack()) {

        		String currentTitle = audioService.getNowPlayingText();
    			if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
    				description = getString(R.string.listening_to, currentTitle);
    			}
    			AudioItem currentItem = audioService.getCurrentItem();
    			if (currentItem != null && currentItem.showsUrl()) {
    				if (description.length() > 0) {
    					description += " ";
    				}
    				description += currentItem.uri;
    			}
        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
        		// The audio hasn't started playing yet
        		description = trackDescription(playlist.getCurrentItem());
        	}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			}
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);
            result = true;
        	break;
        }
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = false;
		// The item id carries the track position and the group id the action, as set in
		// onItemContextMenu; an id of -1 goes straight to the base class.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch(groupId) {
			// Sound actions need WRITE_SETTINGS; without it the choice is parked in the pending
			// fields and the settings screen is offered first. The allowed flag gates the action,
			// yet the item counts as handled either way.
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSetRingtone(CONTEXT_MENU_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
					}
				}
				handled = true;
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetRingtone(CONTEXT_MENU_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, index);
					}
				}
				handled = true;
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetRingtone(CONTEXT_MENU_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, index);
					}
				}
				handled = true;
				break;
			// Builds a plain text share for the chosen track, or shows a toast explaining why it
			// could not; nothing happens when sharing is off.
			case CONTEXT_MENU_SHARE:
				if (shareAllowed) {
					Intent share = null;
					String userMessage = "";
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							String description = trackDescription(audioItem);
							if (description.length() == 0) {
								description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							userMessage = getString(R.string.error_could_not_get_selected_item);
						}
					} else {
						userMessage = getString(R.string.error_no_playlist);
					}
					if (share != null) {
						startActivity(share);
					} else if (userMessage != null && userMessage.length() > 0) {
						Toast.makeText(this, userMessage, Toast.LENGTH_LONG).show();
					}
				}
				handled = true;
				break;
			// Remembers the item and shows the progress dialog; onPrepareDialog(3) then starts the
			// lookup.
			case CONTEXT_MENU_TRACK_INFO:
			{
				AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
				if(audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(3);
				}
				handled = true;
				break;
			}
			case CONTEXT_MENU_PLAY_MUSIC:
			{
				// Download and play
				AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
				// Only downloadable, non-live items are fetched. The download carries a
				// PendingIntent back to the audio service's PLAY action with this track and
				// playlist, so playback can start once the file is ready, and a second
				// PendingIntent reloads the playlist through the manager.
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Fresh request codes from IdGenerator keep each PendingIntent distinct, since
					// PendingIntents with matching intents and the same request code would be
					// shared.
					int notificationId = IdGenerator.next();
					Playlist tempList = playlist;
					String title = audioItem.title;
					Intent callbackIntent  = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
					callbackIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
					callbackIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
					if (tempList != null) {
						callbackIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", tempList.id);
					}
					callbackIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1620106669_c91ddbec97_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						callbackIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
					}
					// Used when download expands the playlist
					Intent loadIntent = Shoutcastradio_1620106669_c91ddbec97_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					PendingIntent loadPendingIntent = PendingIntent.getService(this,
							IdGenerator.next(), loadIntent, 0);
					callbackIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					PendingIntent callback = PendingIntent.getService(this, notificationId, callbackIntent, 0);
					if(callback != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent with the callback as AUTOPLAY_INTENT.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, callback);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", callback);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				handled = true;
				break;
			}
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_STREAM:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case CONTEXT_MENU_PAUSE:
			{
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service holds.
				if(audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case CONTEXT_MENU_STOP:
			{
				if(audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case CONTEXT_MENU_RESET:
			{
				// Reset sets the item's cache entry size to 0; when the row is the service's
				// current track, playback is stopped first. changed decides whether the rows are
				// redrawn.
				boolean changed = false;
				if(audioService != null && playlist != null) {
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setEntrySize(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						// Playing a different list
						audioCacheService.setEntrySize(playlist.getUri(index), 0);
						changed = true;
					}
					if(changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			}
			case CONTEXT_MENU_DOWNLOAD:
			{
				AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
				// Queues a download without auto-play; with the cache service bound, downloadFile
				// is called directly.
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					Intent cacheIntent;
					if (audioCacheService == null) {
						cacheIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
						startService(cacheIntent);
					} else {
						audioCacheService.downloadFile(audioItem.uri);
					}
				}
				handled = true;
				break;
			}
			case CONTEXT_MENU_PLAY_DOWNLOADED:
			{
				// Needs the bound cache service and cancels any download of the item's URI.
				if(playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;
			}
			case CONTEXT_MENU_DELETE:
			{
				// Deletes the item's cached copy through the bound service, or with a DELETE
				// intent when it is not bound.
				AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
				if(audioItem != null) {
					Intent cacheIntent;
					if (audioCacheService == null) {
						cacheIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
					} else {
						audioCacheService.deleteCache(audioItem.uri);
					}
				}
				handled = true;
				break;
			}
			default:
				break;
			}
		}

        // True when handled here, otherwise whatever the base class returns.
        return handled ? handled : super.onContextItemSelected(item);
	}

	@Override
    public void onItemClick(int position) {
		// Negative positions such as NO_POSITION are ignored.
		if(position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onItemContextMenu(ContextMenu contextMenu, int position) {
		// Entries are added with the action as group and the position as item id; the ringtone
		// entry also needs telephony. A null item still gets a generic header but no info entry.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				contextMenu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons, so callers switch on the button value; dismissing with
		// back goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettingsPermission(final int type, final int position) {

		// Kept so that onActivityResult can finish the request when the settings screen returns.
		pendingRingtoneType = type;
		pendingItemIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the write settings screen for this package; request code 50 is
						// REQUEST_PERMISSIONS_WRITE_SETTINGS, which onActivityResult handles.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
					}
					default:
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Returns a friendly name that can be given to TYPE_NOTIFICATION, TYPE_RINGTONE, TYPE_ALARM
	 * @param ringtoneType Usual ringtone manager constants for ringtone type
	 * @return name of ringtone type
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		// Throws for anything other than the three sound types; in this class setAsSound is called
		// only with those three.
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private static final int REQUEST_PERMISSIONS_WRITE_SETTINGS = 50;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		switch(requestCode) {
			case REQUEST_PERMISSIONS_WRITE_SETTINGS:
				// resultCode is not consulted; the permission is checked directly again. With it
				// the parked request continues, without it the request is dropped.
				boolean hasPermission = canWriteSettings();
				if(hasPermission) {
					if(pendingRingtoneType != -1 && pendingItemIndex != -1) {
						requestSetRingtone(pendingRingtoneType, pendingItemIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Sets the selected track as a sound once storage permission is granted.
	 * @param menuType Context menu group of the sound type, also used as permission request code
	 * @param index Track index
	 */
	private void requestSetRingtone(int menuType, int index) {

		// Storing the choice first lets the rationale dialog and onRequestPermissionsResult use it
		// later.
		pendingRingtoneType = menuType;
		pendingItemIndex = index;


		// Without WRITE_EXTERNAL_STORAGE the permission is requested with the menu type (1, 2 or
		// 3) as request code, after a rationale dialog when the system asks for one; with it the
		// sound is set at once.
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale (this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Shoutcastradio_1620106669_c91ddbec97.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
							break;
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
							}
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuType);
			}
		} else {
			switch (menuType) {
			case CONTEXT_MENU_RINGTONE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Clears the parked choice once it has been carried out directly.
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setAsSound(int index, int ringtoneType) {
		// Checks storage, a valid item, that the item is not a live stream and, for ringtones,
		// that the device has telephony, then hands the item, folder and type to
		// SetRingtoneService. Each refusal shows a toast.
		if (isExternalStorageMounted()) {
			String userMessage = null;
			if(playlist != null) {

				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if(item != null) {

					// Live streams cannot be used as a sound
					if (item.type.isLiveStream()) {
						userMessage = getString (R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, userMessage, Toast.LENGTH_LONG).show();
						return;
					}

					// Devices without telephony cannot set a ringtone
					if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent  = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;

				} else {
					userMessage = getString(R.string.error_could_not_get_selected_item);
				}
			} else {
				userMessage = getString(R.string.error_no_playlist);
			}
			Toast.makeText(this, userMessage, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}


	@Override
    public void onClick(View v) {
		// Handles the control buttons by view id; any other id does nothing.
		if(v == null) {
			return;
		}

		int id = v.getId();
		if(id == R.id.play) {
			// Play hands this playlist to the service and starts at its current index, or 0 when
			// there is no playlist.
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {

			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
				}
		} else if (id == R.id.prev) {
			// When the service plays this list, previous and next go to the service; otherwise
			// only the local current index moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			Playlist.ShuffleMode mode = getShuffleMode();
			if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it counts
			// as OFF, so the first tap sets ONE_TRACK on the service and in the preferences.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
    }

	/**
	 * Shared file for the shuffle and repeat modes, separate from the per-activity preferences
	 * used for the list state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", Context.MODE_PRIVATE);
	}

	private String trackDescription(AudioItem item) {
		return getString(R.string.listening_to, describeTrack(item));
	}

	private String describeTrack(AudioItem item) {
		// Builds "title (album, year, artist)" from the non-empty parts only, then appends the URI
		// when the item shows URLs. Example: title "Song", empty album, year "1999", artist "Band"
		// gives "Song (1999, Band)". Without a title the result is the URI, and it is empty for a
		// null item or an empty URI.
		String trackTitle = "";
		if(item != null) {

			String title = item.title;
			String album = item.album;
			String year = item.year;
			String genre = item.artist;

			if (title != null && title.length() > 0) {
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;

				String about = "";
				if(hasAlbum || hasYear || hasGenre) {
					about = title + " (";
					if (hasAlbum) {
						about += album;
						if(hasYear) {
							about += ", " + year;
						}
						if(hasGenre) {
							about += ", " + genre;
						}
					} else if (hasYear) {
						about += year;
						if(hasGenre) {
							about += ", " + genre;
						}
					} else if (hasGenre) {
						about += genre;
					}
					about += ")";
				} else {
					about = title;
				}
				if(item.showsUrl()) {
					if (about.length() > 0) {
						about += " ";
					}
					about += item.uri;
				}
				trackTitle = about;
			} else {
				String location = item.uri;
				if(location != null && location.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}
		return trackTitle;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the sound menu groups used by requestSetRingtone; a grant sets
		// the parked track as that sound. Other codes go to the base class, and the parked choice
		// is cleared in every case.
		switch (requestCode) {
		case CONTEXT_MENU_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CONTEXT_MENU_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CONTEXT_MENU_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
		}

		this.pendingRingtoneType = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Sets the buttons on the music controls.
	 *
	 * @param isPlaying
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while this screen's playlist is playing; otherwise play is shown.
		boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Set the text displayed at the top of the music controls.
	 * @param text Text to display
	 */
	private void setTrackTitle(String text) {
		// statusText is saved in the instance state and compared with the no-track string by the
		// state receiver.
		statusText = text;

		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Set the elapsed time text of the music controls.
	 * @param text Text to display
	 */
	private void setTimeText(String text) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Play a track in the list by
	 * 1. Starting the audio service with an intent.
	 * 2. Binding to the audio service so it can get function calls
	 *
	 * The binding will call back to updatePlaybackUi()
	 *
	 * @param position Download and play this track
	 */
	private void playTrack(int position) {

		if(playlist != null) {
			// The local current index moves even when nothing can be played yet.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		// Playing needs an item at that position and a connected service.
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached view lets updatePlaybackUi write the new title, which it does
			// only when no view is cached.
			trackTitleView = null;
			// When not bound, the play intent is reused for binding and the connection callback
			// updates the controls.
			if (!serviceBound) {
				// Get updates from service: onServiceConnected(ComponentName, IBinder)
				serviceBinding = true;
				bindService(intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Shows the current track, elapsed time and play state of the service.
	 */
	private void updatePlaybackUi() {
		// Does nothing unless the service holds this playlist. The old progress callback is
		// removed before the new one is posted, so only one one-second chain runs.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Returns true if the currently loaded playlist is the same as the one playing by the service.
	 * @return True if the same, false if not.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current track
	 * when the service plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// A service without a playlist simply receives the new one.
			Playlist playlistServer = audioService.getPlaylist();
			if (playlistServer != null) {
				Playlist.prepare();
				// When the service holds another instance of the same playlist, the current track
				// carries over: the service's index if its item still matches the playing item,
				// else the playing item looked up in the new list by item and then by URI.
				// Example: service index -1 with the playing item at 7 in the new list sets index
				// 7. A different playlist in the service is left untouched.
				if (!playlistServer.equals(playlist)) {
					if (!playlistServer.isSamePlaylist(newPlaylist)) {
						return;
					}
					int current = playlistServer.getCurrentIndex();
					if (current == -1 || !AudioItem.areSame(playlistServer.getItem(current), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							current = newPlaylist.indexOf(currentItem);
							if (current == -1) {
								current = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							current = -1;
						}
					}
					if (newPlaylist.isValidIndex(current)) {
						newPlaylist.setCurrentIndex(current);
					}
				}
				// Copies the service's playback state so the new list carries the player's state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only when the cache service is bound, a file name is given and that entry's file exists
	 * on disk.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getEntryPath(fileName)).exists();
	}

	private void startTimeBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void stopTimeBlink() {
		// The time view is made visible again so stopping cannot leave it hidden mid-blink.
		if (blinkTask != null && timeCurrentView != null) {
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void savePlaylist() {

		Intent intent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1620106669_c91ddbec97.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1620106669_c91ddbec97_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// Hand over the current playlist so that the saved file has the latest changes
		Shoutcastradio_1620106669_c91ddbec97_PlaylistManager.setCurrentPlaylist(playlist);

		// The static hand-over comes before the service start, so the playlist the manager saves
		// is this one.
		startService(intent);
	}

	/**
	 * Expands the complete list of audio from the web server.
	 * Should not be called unless this is an expandable playlist (instead of a simple list).
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1620106669_c91ddbec97.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1620106669_c91ddbec97_PlaylistManager.class);

		// The manager gets an empty playlist with this screen's id and modes, plus the resource
		// arrays to expand from; SAVE_AFTER_EXPANDING asks it to save, and the PLAYLIST_EXPANDED
		// broadcast later replaces the playlist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = ACTIVITY_NAME + "/radio_playlist_33";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Playlist tentativePlaylist = builder.build();
		Shoutcastradio_1620106669_c91ddbec97_PlaylistManager.setCurrentPlaylist(tentativePlaylist);

		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1620106669_c91ddbec97_track_files);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1620106669_c91ddbec97_track_titles);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1620106669_c91ddbec97_track_descriptions);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1620106669_c91ddbec97_track_types);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The animation is stopped by the PLAYLIST_EXPANDED broadcast, by an ERROR_EXPANDING
		// status or by onStop.
		startRefreshProgress();
	}

	/**
	 * Starts the refresh animation, or remembers to start it once the menu item exists.
	 */
	private void startRefreshProgress() {
		// Without the menu item yet, the request is remembered for onCreateOptionsMenu.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clear the rotating icon here.
	 */
	private void stopRefreshProgress() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private boolean hasTelephony() {
		TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
		return (phone == null ||
				(phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Checks if this application can modify ringtone, alarm, and notification sound.
	 * Before M the permission is granted at install time, so this returns true.
	 * @return True if this app can write the system settings
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

    private void refreshPlaylistAdapter() {
		// Creates the adapter on first use, otherwise swaps in the new playlist, then restores the
		// saved scroll.
		if (recyclerView == null) {
			return;
		} else if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_shoutcastradio_1620106669_c91ddbec97));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		// Start a pending auto play once the playlist is available
		if(playlist != null && audioService != null) {
			// A pending auto-play or start-from-beginning fires only when the service is stopped,
			// or paused on another playlist, so playback of this list is not restarted. Example:
			// autoPlayTrack 2 with the service paused on this same list plays nothing, yet the
			// request is still cleared.
			if(autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startFromBeginning = false;
			} else if (startFromBeginning) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
				startFromBeginning = false;
			}
		}
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Shoutcastradio_1620106669_c91ddbec97.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced: true when the service has no playlist
				// or holds the same one as the previous list, and it decides the hand-over below.
				boolean newPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Shuffle is read before the replacement, so it comes from the previous playlist,
				// else the service, else SEQUENTIAL; repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1620106669_c91ddbec97_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

					// The sync runs first so the current track carries over, then the list is
					// shown and saved.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					savePlaylist();

					if (newPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startTimeBlink();
					}
				}
            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1620106669_c91ddbec97.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Nothing usable was loaded, so expand the playlist
				expandPlaylist();
            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1620106669_c91ddbec97.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as a load, but no save here, since the expand request already
				// asked the manager to save; the refresh animation ends either way.
				boolean newPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1620106669_c91ddbec97_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (newPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

				}
				stopRefreshProgress();

            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1620106669_c91ddbec97.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1620106669_c91ddbec97.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a name outside PlaylistStatus; only ERROR_EXPANDING has
					// an effect, ending the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
            }
		}
	}

	/**
	 * Background pass that brings each track's cache entry in line with the files on disk, network
	 * availability and the player's state. It returns true when any entry changed, and
	 * onPostExecute then redraws the rows unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Shoutcastradio_1620106669_c91ddbec97 activity;

		@Override
		protected void onPostExecute(Boolean success) {
			if(!isCancelled()) {
				if (success && activity.recyclerView != null) {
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

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			// Needs a playlist and a bound cache service; otherwise it returns false.
			if(activity.playlist != null &&  activity.audioCacheService != null) {
				boolean enableCache = DeviceStatus.isStorageAvailable();
				boolean enableQueue = DeviceStatus.isNetworkAvailable();
				if (activity.audioService != null) {
					boolean isServerList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					CacheItem cacheItem;
					// Outside the service's list, current is an empty item, so no row counts as
					// the playing one.
					AudioItem current = isServerList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					AudioItem item;
					int count = activity.playlist.size();
					for (int index = 0; index < count; index++) {
						// Checked for every item so that cancel from onStop ends the loop early.
						if (isCancelled()) {
							break;
						}
						item = activity.playlist.getItem(index);
						if(item != null) {
							String uri = item.uri;
							boolean currentItem = item.isSameAs(current);
							if (activity.audioCacheService.hasEntry(uri)) {
								cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached flag with no file, or with storage unavailable, is
								// cleared. A DOWNLOADED entry gets the flag when its file exists,
								// and drops back to NONE otherwise.
								if (cacheItem.cached) {
									if (!(enableCache && activity.hasCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setEntryFlag(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(enableCache && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setEntryFlag(uri, true);
									} else {
										activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState toggle = cacheItem.state;
								// Queued items start downloading when the network is up; entries
								// marked PLAYING or STREAMING that are not the service's current
								// track become STOPPED.
								if(enableQueue && toggle == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if(toggle == CacheItem.CacheState.PLAYING || toggle == CacheItem.CacheState.STREAMING) {
									if (!isServerList || !currentItem) {
										activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The service's current track is marked STREAMING or PLAYING while
							// playing, and PAUSED while paused.
							if(isServerList && currentItem) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setEntryStatus(uri, activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run.
					CacheItem cacheItem;
					int count = activity.playlist.size();
					for (int index = 0; index < count; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri)) {
								cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(enableCache && activity.hasCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setEntryFlag(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(enableCache && activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setEntryFlag(uri, true);
									} else {
										activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			} else if(activity.playlist != null ) {
				AudioCacheService service = activity.audioCacheService;
			}
			return result;
		}
	}


    private void applyToolbarColor(int customColor) {
		// -1 means derive: the toolbar theme's text color becomes iconColor, and with no toolbar
		// theme iconColor is left unchanged. Any other value is used directly.
		if (customColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				customColor = ThemeUtils.getTextColor(toolbarContext);
				iconColor = customColor;
			}
		} else {
			iconColor = customColor;
		}

		// The default
		accentColor = iconColor;

		// If there is a toolbar theme, try to make neutral colors better match the toolbar color
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		// accentColor becomes the theme's secondary text color computed from iconColor, or stays
		// equal to iconColor without a theme.
		if (toolbarTheme != 0) {
			Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			accentColor = ThemeUtils.getSecondaryTextColor(toolbarContext, iconColor);
		}

 		// The play, pause and stop icons are tinted with SRC_IN, which keeps each shape and
 		// replaces its color; the track title and time take the same color.
 		ImageView imageView = (ImageView) findViewById(R.id.play);
 		if(imageView != null) {
 			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
 		}
 		imageView = (ImageView) findViewById(R.id.pause);
 		if(imageView != null) {
 			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
 		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
 		imageView = (ImageView) findViewById(R.id.stop);
 		if(imageView != null) {
 			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
 		}
    }

    /**
     * Called when the toolbar colors are known.
     * @param toolbarColor the toolbar color, or -1 if there is none
     * @param swatchColor the color for the music controls
     */
     @Override
     protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
		// -1 leaves the controls' background alone. The swatch color is applied in every case, and
		// a swatch of -1 falls back to the theme text color.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(swatchColor);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so the controls follow only this
			// screen's list.
			boolean isSameList = isPlayingThisPlaylist();
			if (!isSameList) {
				return;
			}
			if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
				intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(value);
				switch (playbackState) {
				// Preparing shows the now-playing text and the pause button and resets progress to
				// 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				// Stopped clears the title unless it already reads the no-track string.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
                    adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
				// Blank text shows the no-track string; while stopped, any other text is blanked
				// unless the title already reads no-track. Example: stopped with title "Tune" and
				// new text "Next" shows an empty title.
				boolean blank = (message == null || message.length() == 0);
				if (blank) {
					message = getString(R.string.no_track);
				} else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
				setTrackTitle(message);
			} else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * Texts of the track info dialog, written by showTrackInfo, saved in onSaveInstanceState and
	 * restored in onCreate so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Item whose info is being looked up; set when a lookup starts and cleared when it ends or is
	 * cancelled.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog prgDialog = null;
		switch (id) {
        // Dialog 2 keeps the inflated info layout in trackInfoView for onPrepareDialog; closing or
        // cancelling it clears showingTrackInfo.
        case 2:
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		dialog = new android.support.v7.app.AlertDialog.Builder(this)
	        		.setTitle(R.string.track_info_dialog_title)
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
        	break;
        // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the lookup and
        // removes the dialog so it is built fresh the next time.
        case 3:
		    prgDialog = new ProgressDialog(this);
		    dialog = prgDialog;
		    prgDialog.setMessage(getString(R.string.getting_track_info));
		    prgDialog.setIndeterminate(true);
		    prgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
		    });
        	break;
        default:
        	dialog = super.onCreateDialog(id);
        	break;
		}
		return dialog;
	}



	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stream status, description) shows its heading, line
		// and text only when its text is non-empty, and hides all three otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView gridView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (gridView != null) {
						gridView.setText(trackInfoArtist);
						gridView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (gridView != null) {
						gridView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				gridView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (gridView != null) {
						gridView.setText(trackInfoAlbum);
						gridView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (gridView != null) {
						gridView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				gridView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (gridView != null) {
						gridView.setText(trackInfoYear);
						gridView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (gridView != null) {
						gridView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				gridView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (gridView != null) {
						gridView.setText(trackInfoShoutcast);
						gridView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (gridView != null) {
						gridView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				final TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved offset is applied in a posted runnable, after the new text has
						// been laid out.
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Dialog 3 starts a lookup every time it is shown.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// If there is a new URL
					if (isNewLastBadHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new ShoutcastInfoListener(this, item));

						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					Shoutcastradio_1620106669_c91ddbec97_TrackInfoLoadedCallback metadataListener = new Shoutcastradio_1620106669_c91ddbec97_TrackInfoLoadedCallback(this, item);

					// Assets are opened inside the playlist folder when one is set: folder "radio"
					// and uri "a.mp3" open "radio/a.mp3". A failure to open clears the lookup and
					// posts the fallback display.
					if(item.isAsset()) {
						MetadataLoader metaDataTask = new MetadataLoader(metadataListener);
						this.trackInfoTask = metaDataTask;
						try {
							String[] params;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								params = new String[] { playlist.folder + "/" + item.uri };
							} else {
								params = new String[] { item.uri };
							}
							metaDataTask.execute(getAssets().openFd(params[0]));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if(handler != null) {
								handler.post(new Shoutcastradio_1620106669_c91ddbec97_ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						// Other items have their metadata read from their URI by a stream task.
						StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(metadataListener);
						this.trackInfoTask = streamTrackInfoTask;
						streamTrackInfoTask.execute(item.uri);
					}
				}
			} else {
				// With no item to look up, the error runnable is posted.
				if (handler != null) {
					handler.post(new Shoutcastradio_1620106669_c91ddbec97_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	void onShoutcastInfoReceived(AudioItem item, ShoutcastInfo info) {
		// showTrackInfo posts its work to the handler, so this may be called off the main thread.
		showTrackInfo(item, info);
	}

	// Clears the finished lookup, as showTrackInfo does.
	void cancelTrackInfoTimeout() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	// New texts start at the top of the dialog.
	void updateTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	// Drops the dialog built for the last track, so that showDialog builds it anew.
	void updateControls() {
		removeDialog(2);
	}

	/**
	 * Determines if the given URL differs from the one last marked as bad.
	 */
	private boolean isNewLastBadHtml(String value) {
		// Null gives false; otherwise true when value differs from lastBadHtml, including when no
		// bad URL is stored yet.
		boolean result = false;
		if (value != null) {
			result = !value.equals(lastBadHtml);
		}
		return result;
	}

}
