/*
 * Runs a radio playlist screen. The playlist comes from resource arrays, either built directly in
 * onCreate or through the playlist manager service, which hands it back with a static setter or
 * getter and a local broadcast. The activity binds to AudioService for playback and to
 * AudioCacheService for downloads. It sends commands as start intents and redraws its controls
 * from the service's local broadcasts, but only while the service is playing this same playlist. A
 * background task lines up cache entries with files on disk and with the service's playback state.
 * Bindings and receivers are set up in onStart and torn down in onStop, and a track-info dialog is
 * filled by asynchronous lookups.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the play, pause and stop buttons, and it is the
 * item-click and context-menu listener for the PlaylistAdapter it creates in refreshPlaylistView.
 * Every path that starts, pauses or stops playback goes through startService intents built from
 * the service's action getters, so playback keeps running after this screen unbinds.
 */
public class Shoutcastradio_1619718611_aea99b3318
	extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{

	///////////////////////////////////////////////////////////////////////////////////////////
	// Data

	private static boolean autoStartEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" theme.
	 */
	private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

	/**
	 * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
	 * removeDialog. The "getting info" spinner is shown first, starts the lookup in
	 * onPrepareDialog, and is removed in showTrackInfo before the info dialog opens.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Null until a playlist is built in onCreate or arrives from the manager broadcast.
	 * onServiceConnected may swap it for the service's own instance when both describe the same
	 * playlist.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with R.string.no_track when playback stops.
	 */
	private String statusText;
	/**
	 * A value of -1 means nothing is pending. Otherwise these hold the context-menu request (1
	 * ringtone, 2 notification, 3 alarm) and the row index across the permission dialog, the
	 * system settings screen and the permission callback.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/** Toast used to show short status messages. */
	private Toast statusToast = null;

	/** Primary theme color */
	private int primaryThemeColor = -536870913;

	/** Secondary theme color */
	private int secondaryThemeColor = -536870913;

	/**
	 * A value of -1 means not yet filled. onCreate fills it from AppInfo.getAppNameResId, and the
	 * share actions pass it to AppInfo.getAppName as the fallback share text.
	 */
	int accentColor = -1;

	/** Background color of the activity controls */
	private int toolbarColor;

	/** Flag indicating if the audio service is bound, or not. */
	private boolean serviceBound = false;

	/** Flag indicating if a bind to the audio service is requested. */
	private boolean bindRequested = false;

	/** Flag to indicate if the cache service is bound. */
	private boolean cacheBound;


	/** If setting ringtones is supported  */
	private boolean ringtoneAllowed = false;
	/** If setting notification sounds is supported  */
	private boolean notificationAllowed = false;
	/** If setting alarm sounds is supported  */
	private boolean alarmAllowed = false;
	/** If sharing is supported  */
	private boolean shareAllowed = true;
	/** If share action is shown in the toolbar  */
	private boolean shareActionVisible = true;

	/** Blink state of the current time view. */
	private boolean titleBlinkVisible = false;

	/**
	 * Non-null only between onStart and onStop. The null checks in onStart keep each receiver from
	 * being registered twice with the local broadcast manager.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, the
	 * main thread. Track-info work posted through it therefore runs on the UI thread, whichever
	 * thread the lookup callbacks come from.
	 */
	private final Handler uiHandler = new Handler();

	/** Display rotation when the activity was created. */
	private int displayRotation = -1;

	/** Timer for controlling the ui blink state. */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		// Each tick flips the elapsed-time view and then the flag. The flag starts false, so the
		// first tick hides the time, the second shows it, and so on. Callers of blinkHelper.stop()
		// set the view VISIBLE themselves, so blinking never leaves it hidden.
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (titleBlinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/** Interface that allows access to the cache service APIs */
	private CacheCallbacks cacheHelper;

	/** Interface to the local broadcast manager. */
	private LocalBroadcastManager localBroadcastManager;

	/** Flag indicating if the activity is being retained. */
	private boolean retained;

	/** Flag indicating whether the playlist is expandable. */
	private boolean playlistExpandable;

	/** Flag indicating whether the first track should be played once ready. */
	private boolean needsRefresh;

	/** Track that is queued to be played once the audio service is bound. */
	private int autoPlayIndex = -1;

	/** Layout used to show playlist tracks in a recycler view. */
	protected LinearLayoutManager layoutManager;

	/** RecyclerView holding the playlist tracks. */
	protected RecyclerView recyclerView;

	/** Menu item that triggers the refresh operation. */
	private MenuItem refreshMenuItem;

	/** Flag indicating whether to restart the progress spinner when the refresh action is ready. */
	private boolean progressStarted;

	/** Flag indicating whether the refresh action is shown. */
	private boolean needRefreshAction;

	/** Flag indicating whether the user is viewing the current track info. */
	boolean showingTrackInfo;

	/** Title to use in the track info dialog. */
	String trackInfoTitle;

	/** Artist info to show in the track info dialog. */
	String trackInfoArtist;

	/** Album info to show in the track info dialog. */
	String trackInfoAlbum;

	/** Year info to show in the track info dialog. */
	String trackInfoYear;

	/** Shoutcast stream info to show in the track info dialog (available for streams only) */
	String trackInfoShoutcast;

	/** Description info to show in the track info dialog */
	String trackInfoDescription;

	/** Y position for the track info on the dialog scrollview. */
	int trackInfoScrollY;

	/** Track info dialog view. */
	private View trackInfoView;

	/** Item that is being retrieved when the details dialog is displayed. */
	AudioItem pendingTrackItem;

	/** AsyncTask to load track info. */
	TrackInfoTask trackInfoTask;

	/** Marker for the last stream URI that gave bad info. */
	volatile String lastBadHtml;

	/**
	 * Taken from the binder's weak-style reference in onServiceConnected and set to null only in
	 * onDestroy. Between onStop and the next connection it can still point at the earlier service.
	 */
	private AudioService audioService;

	/**
	 * Set when the cache service connects. Context-menu actions fall back to start intents for
	 * AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;

	/** SeekBar showing position of the current track during playback. */
	private SeekBar seekBar;

	/** Playback time view showing the elapsed time of the current track. */
	private TextView timeCurrentView;

	/** Track title view during playback. */
	private TextView trackTitleView;

	/** Button to start playback. */
	private ImageButton playButton;

	/** Button to pause playback. */
	private ImageButton pauseButton;

	/** Button to stop playback. */
	private ImageButton stopButton;

	/**
	 * Synchronizes the cache states of the playlist items.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute(), as cacheConnection does; doInBackground reads the playlist
		 * and both services through it.
		 */
		Shoutcastradio_1619718611_aea99b3318 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Walks every playlist item and returns whether any cache entry was changed. With a bound
		 * audio service it also starts queued downloads and writes playback states; without one it
		 * only checks whether downloaded files still exist.
		 */
		@Override
		protected final Object doInBackground(Object[] objects)
		{
			boolean dataChanged = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Storage and network status are sampled once per run, so a change during the loop
				// is picked up on the next run.
				final boolean useDownloadedFiles = DeviceStatus.isStorageAvailable();
				final boolean automaticDownloadEnabled = DeviceStatus.isNetworkAvailable();

				if (activity.audioService != null)
				{
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item. Every later use of isCurrentTrack is also gated on
					// isPlayingThisPlaylist.
					final boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem =
						isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						// Checked per item so that the cancel(true) in onStop ends a long loop
						// early.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String uri = item.uri;
						final boolean isCurrentTrack = item.isSameAs(currentItem);

						// Only items that already have a cache entry are checked for file state.
						// Items without one can still get a playback state below.
						if (activity.audioCacheService.hasEntry(uri))
						{
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// An entry flagged as cached loses the flag when storage is
							// unavailable, no file name is recorded, or the file is gone from the
							// cache folder.
							if (cacheItem.cached)
							{
								final boolean downloadedFileIsAvailable =
									useDownloadedFiles &&
									(activity.audioCacheService != null) &&
									(cacheItem.fileName != null) &&
									(cacheItem.fileName.length() > 0) &&
									new File(activity.audioCacheService.getEntryPath(cacheItem.fileName)).exists();
								if (!downloadedFileIsAvailable)
								{
									activity.audioCacheService.setEntryFlag(uri, false);
									dataChanged |= true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								final boolean downloadedFileIsAvailable =
									useDownloadedFiles &&
										(activity.audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										new File(activity.audioCacheService.getEntryPath(cacheItem.fileName)).exists();

								if (!downloadedFileIsAvailable)
								{
									activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
								}
								else
								{
									activity.audioCacheService.setEntryFlag(uri, true);
								}

								dataChanged |= true;
							}

							final CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading only while the network is up, and
							// only for cacheable items that are not live streams.
							if (automaticDownloadEnabled && (state == CacheItem.CacheState.QUEUED))
							{
								if (item.isCacheable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
							{
								if (!isPlayingThisPlaylist || !isCurrentTrack)
								{
									activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
									dataChanged |= true;
								}
							}
						}

						// The current track's entry is overwritten from the service: STREAMING or
						// PLAYING while playing, PAUSED while paused. Any other service state
						// skips the write through continue, which is safe because this is the last
						// step of the loop body.
						if (isPlayingThisPlaylist && isCurrentTrack)
						{
							final AudioCacheService cache = activity.audioCacheService;
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying())
							{
								state =
									activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else if (activity.audioService.isPaused())
							{
								state = CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}
							cache.setEntryStatus(uri, state);
							dataChanged |= true;
						}
					}
				}
				else
				{
					// Without the audio service no playback state is known, so this loop repeats
					// only the two file-availability checks, with no downloads and no state
					// writes.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String uri = item.uri;

						if (activity.audioCacheService.hasEntry(uri))
						{
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached)
							{
								final boolean downloadedFileIsAvailable =
									useDownloadedFiles &&
									(activity.audioCacheService != null) &&
									(cacheItem.fileName != null) &&
									(cacheItem.fileName.length() > 0) &&
									new File(activity.audioCacheService.getEntryPath(cacheItem.fileName)).exists();
								if (!downloadedFileIsAvailable)
								{
									activity.audioCacheService.setEntryFlag(uri, false);
									dataChanged |= true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								final boolean downloadedFileIsAvailable =
									useDownloadedFiles &&
										(activity.audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										new File(activity.audioCacheService.getEntryPath(cacheItem.fileName)).exists();

								if (!downloadedFileIsAvailable)
								{
									activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
								}
								else
								{
									activity.audioCacheService.setEntryFlag(uri, true);
								}

								dataChanged |= true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
			}

			return dataChanged ? true : false;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The cast cannot fail on null, because doInBackground returns a Boolean on its single
			// path.
			boolean dataChanged = (Boolean) result;

			if (!isCancelled())
			{
				// The whole adapter is redrawn, because the task does not record which rows
				// changed.
				if (dataChanged && (activity.recyclerView != null))
				{
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/** AsyncTask instance here used to synchronize the cache attributes. */
	private CacheSyncTask cacheTask;

	/**
	 * Refreshes the elapsed time and repeats every 1000 ms while the service is playing. It
	 * reposts itself on the seek bar when one exists, otherwise on the time view, and stops
	 * rescheduling once playback is no longer playing. A position of -1 is shown as "0:00".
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
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/** Connection object to use when binding to the audio service. */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs in a fixed order: refresh the display, resume blinking if paused, reconcile
		// playlists, then start any queued track. The autoplay must come last because playTrackAt
		// hands this.playlist to the service.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Only works for an in-process service that returns a ServiceBinder; serviceReference may
			// yield null, which the checks below handle.
			ServiceBinder binder = (ServiceBinder) service;
			// The service is read through the binder's reference, which may yield null. Each later
			// use checks audioService for null.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateProgressDisplay();

			if ((audioService != null) && isPlayingThisPlaylist())
			{
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused)
				{
					// The playing item has been paused; blink the time until playback resumes

					if (blinkHelper != null)
					{
						blinkHelper.start();
					}
				}
			}

			// Three cases. If the service has no tracks, it gets this playlist without autoplay.
			// If it holds the same playlist, this activity adopts the service's instance, with its
			// current index and state, and gives it to the adapter. A different playlist is left
			// playing untouched.
			if ((playlist != null) && (audioService != null))
			{
				final Playlist otherPlaylist = audioService.getPlaylist();
				if ((otherPlaylist == null) || (otherPlaylist.size() == 0))
				{
					// The audio service has no playlist yet: assign ours without starting playback.

					audioService.setPlaylist(playlist);
					// Sets playerType to 3, the same value used at every place in this class that
					// hands the service a playlist or sends it a player type.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(otherPlaylist))
				{
					playlist = otherPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					{
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(otherPlaylist);
						}
					}
				}

				// An index passed in the launch intent wins over needsRefresh, which would start
				// track 0. Both are cleared so the request runs once per creation.
				if (autoPlayIndex >= 0)
				{
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					needsRefresh = false;
				}
				else if (needsRefresh)
				{
					playTrackAt(0);
					needsRefresh = false;
				}
			}
		}

		// Only the flag is cleared. audioService keeps its last reference and bindRequested stays
		// set, so onStart does not bind again until onStop resets it.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The cache file names are set as soon as the service connects; mergeAdditionalCache folds
			// this screen's cache file into the current one.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// setCurrentFile runs before the merge so this screen's cache file is folded into the
			// shared one. The sync task starts only after both calls, so it sees the merged
			// entries.
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAdditionalCache("Shoutcastradio_1619718611_aea99b3318_cache.dat");
			// A fresh task is made for each connection, because an AsyncTask can run only once.
			// onStop cancels and drops it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Shoutcastradio_1619718611_aea99b3318.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag and cacheHelper are cleared; audioCacheService keeps its reference.
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Registered in onStart on the local broadcast manager, so only broadcasts sent inside this
	 * app reach it.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is dropped while the service plays another playlist (or none), so
			// another screen's playback never drives these controls.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
				intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or holds a name that is not a
				// PlaybackState.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
				switch (newState)
				{
					case Playing:
						{
							// updateProgressDisplay restarts the one-second ticker, and stopping
							// the blinker with a forced VISIBLE undoes a tick that may have hidden
							// the time.
							updateProgressDisplay();
							updatePlayPauseButtons(true);

							// The playing item has been resumed; make sure the time is not blinking

							if ((blinkHelper != null) && (timeCurrentView != null))
							{
								blinkHelper.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						}

					// A new track is being prepared, so the title is refreshed from the service,
					// progress returns to zero, and the pause button shows.
					case Preparing:
						{
							if (audioService != null)
							{
								String trackTitle = audioService.getNowPlayingText();
								setTrackTitle(trackTitle);
							}

							updatePlayPauseButtons(true);

							if ((blinkHelper != null) && (timeCurrentView != null))
							{
								blinkHelper.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");

							break;
						}

					case Paused:
						{
							updatePlayPauseButtons(false);

							// Make the time blink until playback resumes

							if (blinkHelper != null)
							{
								blinkHelper.start();
							}
							break;
						}

					// The seek bar is looked up again because onStop clears the field.
					case Stopped:
						{
							// Reset the track progress and show the 'play' button

							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setTimeText("0:00");

							updatePlayPauseButtons(false);

							// Cancel the blinking and make sure the time is visible

							if ((blinkHelper != null) && (timeCurrentView != null))
							{
								blinkHelper.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							// The title is cleared unless it already shows the no-track text. For
							// example, "Jazz FM" becomes "", while the no-track text stays.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}
				}

				// After any state change the list redraws so each row can reflect the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra defaults to 0 and shows "0:00".
					int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string. A non-empty text is
				// replaced by "" when the service is stopped and the title shows something other
				// than the no-track string, which matches the Stopped handling above.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						 (statusText != null) && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action))
			{
				// A non-null error message replaces the title; a null message leaves the title
				// unchanged.
				String message = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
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
	 * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * getPreferences(MODE_PRIVATE), which stores the list position in saveListPosition.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sources in order: the loaded playlist, then the service, then the stored PLAYLIST_MODE,
	 * defaulting to SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
			}
		}

		return playlistMode;
	}

	/**
	 * The playlist manager builds the playlist from resource arrays. The builder's result is
	 * handed over through setCurrentPlaylist before the service starts, so the manager can find it
	 * when the intent arrives.
	 */
	private void expandPlaylist()
	{
		// The builder gets no tracks here. The manager fills it from the resource arrays named in
		// the extras below, finds it through the static setCurrentPlaylist, saves it to the JSON
		// file, and answers with PLAYLIST_EXPANDED or ERROR.
		Intent intent =
			new Intent(
				"com.mivorio.dev641680.app723642.Shoutcastradio_1619718611_aea99b3318.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Shoutcastradio_1619718611_aea99b3318_PlaylistManager.class);

		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same id and settings as the synchronous build in onCreate, so both paths produce the
		// same playlist identity.
		builder.id = "Shoutcastradio_1619718611_aea99b3318/radio_playlist_43";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		final Playlist pendingPlaylist = builder.build();
		Shoutcastradio_1619718611_aea99b3318_PlaylistManager.setCurrentPlaylist(pendingPlaylist);

		intent.putExtra(
			"com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1619718611_aea99b3318_track_files);
		intent.putExtra(
			"com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1619718611_aea99b3318_track_titles);
		intent.putExtra(
			"com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1619718611_aea99b3318_track_descriptions);
		intent.putExtra(
			"com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1619718611_aea99b3318_track_types);

		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Shoutcastradio_1619718611_aea99b3318_playlist.json");
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Shows the refresh spinner. If the options menu does not exist yet, progressStarted makes
		// onCreateOptionsMenu expand it later.
		expandRefreshAction();
	}

	/**
	 * Applies the mode to the service and the local playlist, stores it with a synchronous commit,
	 * then toasts. Menu selections pass a null message, so they change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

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

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The mode is written onto both the local playlist and the service's playlist object, which
	 * may be the same instance after onServiceConnected adopts it. It is then stored under
	 * PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		if (audioService != null)
		{
			// This local shadows the playlist field and refers to the service's playlist.
			final Playlist playlist = audioService.getPlaylist();
			if (playlist != null)
			{
				playlist.shuffleMode = shuffleMode;
			}
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The view is found once and cached. The call does nothing if the layout has no time view.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so saved state and the Stopped check
	 * still see the latest text. Clearing trackTitleView elsewhere forces a new lookup here.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * One Toast instance is reused and its text replaced, so quick messages update a single toast.
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible. A playing state is overridden to "not
	 * playing" when the service plays another playlist, so this screen then shows its play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingThisPlaylist();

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
	 * Returns "radio_event".
	 */
	private static String buildEventName()
	{
		return ("Radio").toLowerCase() + "_event";
	}

	/**
	 * Stores the pending request first so it survives the trip to the system write-settings
	 * screen. OK opens that screen for this package with request code 50, which onActivityResult
	 * handles. Cancel, any other button or dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
			message,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
								startActivityForResult(intent, 50);
								break;
							}

						case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}

						default:
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the check passes; from 23
	 * on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean result = false;
		if (Build.VERSION.SDK_INT >= 23)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * Returns true when the telephony service is unavailable or reports any phone type other than
	 * PHONE_TYPE_NONE. Only devices with a telephony manager reporting no phone radio are refused
	 * a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
		return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone needs telephony. Each failure shows a long toast.
	 * On success the item, folder and type go to SetRingtoneService, whose result comes back to
	 * SetRingtoneReceiver.
	 */
	private void setAudioAs(int index, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist == null)
			{
				Toast.makeText(Shoutcastradio_1619718611_aea99b3318.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			else
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast
							.makeText(
								Shoutcastradio_1619718611_aea99b3318.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast
							.makeText(
								Shoutcastradio_1619718611_aea99b3318.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
					}
					else
					{
						Intent serviceIntent = new Intent(Shoutcastradio_1619718611_aea99b3318.this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
		}
		else
		{
			Toast.makeText(Shoutcastradio_1619718611_aea99b3318.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist's current index even when the service is not connected. The item is read
	 * through the adapter, so nothing is played before refreshPlaylistView has created it.
	 * Playback itself is started by a start intent carrying TRACK_INDEX.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Shoutcastradio_1619718611_aea99b3318.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes updateProgressDisplay fetch the new now-playing
			// text instead of keeping the old title.
			trackTitleView = null;

			// Reached only when the service reference exists but the connection flag is down, as
			// after onServiceDisconnected. The play intent is reused for the bind.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateProgressDisplay();
			}
		}
	}

	/**
	 * Builds the title plus any of artist, album and year in parentheses, then appends the URI
	 * when the item shows its URL. For example, title "Song", artist "A", year "1999" gives "Song
	 * (A, 1999)". With no title, the URI alone is used, or "". The result is always formatted
	 * through R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String playingText = "";
		if (item != null)
		{
			String playingTitle = item.title;
			if ((playingTitle != null) && (playingTitle.length() > 0))
			{
				final String artistName = item.artist;
				final String albumName = item.album;
				final String albumYear = item.year;
				final boolean hasArtist = (artistName != null) && (artistName.length() > 0);
				final boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
				final boolean hasYear = (albumYear != null) && (albumYear.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					playingTitle += " (";
					if (hasArtist)
					{
						playingTitle += artistName;
						if (hasAlbum)
						{
							playingTitle += ", " + albumName;
						}

						if (hasYear)
						{
							playingTitle += ", " + albumYear;
						}
					}
					else if (hasAlbum)
					{
						playingTitle += albumName;
						if (hasYear)
						{
							playingTitle += ", " + albumYear;
						}
					}
					else if (hasYear)
					{
						playingTitle += albumYear;
					}
					playingTitle += ")";
				}

				if (item.showsUrl())
				{
					if (playingTitle.length() > 0)
					{
						playingTitle += " ";
					}

					playingTitle += item.uri;
				}

				playingText = playingTitle;
			}
			else
			{
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					playingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, playingText);
	}

	/**
	 * Only the three RingtoneManager types used by setAudioAs are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int typeId = R.string.ringtone;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				{
					typeId = R.string.ringtone;
					break;
				}

			case RingtoneManager.TYPE_NOTIFICATION:
				{
					typeId = R.string.notification_sound;
					break;
				}

			case RingtoneManager.TYPE_ALARM:
				{
					typeId = R.string.alarm_sound;
					break;
				}

			default:
				{
					throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
				}
		}

		return getString(typeId);
	}

	/**
	 * The request code (1 ringtone, 2 notification, 3 alarm) also serves as the permission request
	 * code, so onRequestPermissionsResult can map a grant back to the ringtone type. If the
	 * permission is already held, the item is set at once and the pending values are cleared.
	 * Otherwise a rationale dialog or a direct request follows.
	 */
	private void requestStoragePermissionAndSet(final int requestCode, final int index)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		final int permissionCheck = ContextCompat.checkSelfPermission(
			Shoutcastradio_1619718611_aea99b3318.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
				case 1:
					{
						setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
						break;
					}

				case 2:
					{
						setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
						break;
					}

				case 3:
					{
						setAudioAs(index, RingtoneManager.TYPE_ALARM);
						break;
					}
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(
			Shoutcastradio_1619718611_aea99b3318.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			String message = getString(R.string.file_save_permission_request);
			showPermissionDialog(
				message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								{
									// Uses the stored pendingRequestCode, not the parameter,
									// because the dialog can answer after other requests have
									// replaced it.
									ActivityCompat.requestPermissions(
										Shoutcastradio_1619718611_aea99b3318.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;
								}

							case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}

							default:
								{
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
		}
		else
		{
			ActivityCompat.requestPermissions(
				Shoutcastradio_1619718611_aea99b3318.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument. Back or
	 * an outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(
		String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Shoutcastradio_1619718611_aea99b3318.this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);

		builder.create().show();
	}

	/**
	 * The activity counts as driving playback only when the service is bound, a playlist is loaded
	 * and both playlists satisfy isSamePlaylist; button state, broadcast handling and progress updates all
	 * depend on this check.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Creates the adapter once, with this activity as context, click listener and context-menu
	 * listener. Later calls only swap in the current playlist. The saved scroll position is then
	 * restored, and a queued autoplay request is applied once the service and playlist are both
	 * present.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
				Shoutcastradio_1619718611_aea99b3318.this, Shoutcastradio_1619718611_aea99b3318.this, Shoutcastradio_1619718611_aea99b3318.this, playlist,
				R.layout.audio_list_row_shoutcastradio_1619718611_aea99b3318);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Example: with autoPlayIndex 4 and the service paused on another playlist, track 4 plays.
		// If the service is playing anything, nothing starts, but the request is still dropped.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayIndex >= 0)
			{
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				final boolean isSame = playlist.isSamePlaylist(audioServicePlaylist);
				// A queued track starts only if the service is stopped, or paused on a different
				// playlist; either way the request is then dropped.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrackAt(autoPlayIndex);
				}

				autoPlayIndex = -1;
			}
			else if (needsRefresh)
			{
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				final boolean isSame = playlist.isSamePlaylist(audioServicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrackAt(0);
				}
			}
			else
			{
				// With nothing queued, the early return leaves needsRefresh untouched.
				return;
			}

			needsRefresh = false;
		}
	}

	/**
	 * Used when the manager is already busy. It only shows the spinner during an expansion; the
	 * playlist itself arrives through PlaylistManagerReceiver.
	 */
	private void loadPlaylist()
	{
		if (Shoutcastradio_1619718611_aea99b3318_PlaylistManager.isExpanding(this))
		{
			expandRefreshAction();
		}
	}

	/**
	 * Reads the activity-private preferences; with nothing saved the list scrolls to row 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt(PREFS_KEY_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row (NO_POSITION becomes 0), the playlist's playback state
	 * name and its current index, all with a synchronous commit.
	 */
	private void saveListPosition()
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
					editor.putInt(PREFS_KEY_LIST_INDEX, index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void expandRefreshAction()
	{
		// If the menu item does not exist yet, progressStarted stays true so onCreateOptionsMenu
		// expands the spinner when it builds the menu.
		boolean restart = true;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			restart = false;
		}

		progressStarted = restart;
	}

	/**
	 * Collapse the spinner during refresh action.
	 */
	private void collapseRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Clearing the flag stops a later onCreateOptionsMenu from expanding the spinner again.
		progressStarted = false;
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);

		// Track the item click

		final String eventName = buildEventName();
		final String eventContext = getActivityTitleForAnalytics();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchBgColor, int swatchTitleColor)
	{
		// A background of -1 means the swatch has no color, so the control panel keeps its current
		// background. The title color is applied either way, with -1 falling back to the theme.
		if (swatchBgColor != -1)
		{
			toolbarColor = swatchBgColor;
			LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
			if (controlPanel != null)
			{
				controlPanel.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(swatchTitleColor);
	}

	/**
	 * For color -1 the primary color is the toolbar theme's text color; if the theme attribute
	 * resolves to 0, the previous primary value is kept. The secondary color is derived from the
	 * primary through the same theme. Play, pause and stop are tinted with SRC_IN, and the title
	 * and time texts are colored.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			primaryThemeColor = color;
		}
		secondaryThemeColor = primaryThemeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryThemeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryThemeColor);
		}

		// Update the play/pause/stop icons and text colors

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackView = (TextView) findViewById(R.id.track_title);
		if (trackView != null)
		{
			trackView.setTextColor(primaryThemeColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(primaryThemeColor);
		}

		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
		{
			view.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The local broadcast manager must be set here, because onStart registers receivers on it.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Shoutcastradio_1619718611_aea99b3318_activity_title);

		// The stub is swapped for the radio_controls layout before the buttons are looked up,
		// since the buttons live in that layout. NO_ID keeps whatever id the inflated root
		// declares.
		ViewStub view = (ViewStub) findViewById(R.id.music_controls);
		if (view != null)
		{
			view.setLayoutResource(R.layout.radio_controls);
			view.setInflatedId(View.NO_ID);
			if (view.inflate() == null)
			{
				view.setVisibility(View.GONE);
			}
		}

		// Configure the control buttons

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

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Set up the media list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		setupRecyclerView(recyclerView);

		if (accentColor == -1)
		{
			accentColor = AppInfo.getAppNameResId(this);
		}

		// Set when the info dialog was open or a lookup was pending before recreation. In that
		// case the manager load gets a maximum age of 0 instead of one day.
		boolean restoringTrackInfo = false;

		// Deal with a saved activity state
		if (savedInstanceState != null)
		{
			restoringTrackInfo =
				savedInstanceState.getBoolean(PREFS_KEY_SHOWING_TRACK_INFO);
			// pendingTrackItem comes back as a Parcelable, so a lookup that was running when the
			// screen was torn down can be resumed.
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(PREFS_KEY_LAST_BAD_7_HTML);

			pendingTrackItem =
				(AudioItem) savedInstanceState.getParcelable(PREFS_KEY_GETTING_TRACK_INFO_STATUS);
			if (pendingTrackItem != null)
			{
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(PREFS_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(PREFS_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(PREFS_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(PREFS_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(PREFS_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(PREFS_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(PREFS_KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText =
				savedInstanceState.getString(PREFS_KEY_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressStarted = savedInstanceState.getBoolean(PREFS_KEY_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(PREFS_KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PREFS_KEY_PLAYLIST_EXPANDABLE);
		}

		final Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track was requested; otherwise the track is played once both the service
			// and the playlist are ready. A recreated screen does not request it again.
			if (savedInstanceState == null)
			{
				autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			}
			intent.getBooleanExtra("fromNotification", false);
		}

		// Starts false, so autoplay in refreshPlaylistView and onServiceConnected happens only
		// when autoPlayIndex was supplied.
		needsRefresh = false;

		// While the manager is not loading, a playlist built from resource arrays that contain
		// tracks is loaded through the manager service, or else built here synchronously.
		if (!Shoutcastradio_1619718611_aea99b3318_PlaylistManager.isLoading(this))
		{
			// An expandable playlist is loaded by the manager service. This screen then shows the
			// refresh action and waits for PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			playlistExpandable =
				Playlist.isExpandable(
					this, R.array.Shoutcastradio_1619718611_aea99b3318_track_types, R.array.Shoutcastradio_1619718611_aea99b3318_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. This is computed in int
				// arithmetic, well below the int limit, then widened to long.
				long maxAgeMsecs = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || restoringTrackInfo)
				{
					maxAgeMsecs = 0;
				}

				final Intent serviceIntent =
					new Intent(
						"com.mivorio.dev641680.app723642.Shoutcastradio_1619718611_aea99b3318.PlaylistManager.action.LOAD", null, Shoutcastradio_1619718611_aea99b3318.this,
						Shoutcastradio_1619718611_aea99b3318_PlaylistManager.class);
				serviceIntent.putExtra(
					"com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Shoutcastradio_1619718611_aea99b3318_playlist.json");
				serviceIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
				startService(serviceIntent);
			}
			else
			{
				// The synchronous path builds the whole playlist from the four resource arrays and
				// shows it at once, with no manager round-trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Shoutcastradio_1619718611_aea99b3318/radio_playlist_43";
				builder = builder.fromResources(
					this, R.array.Shoutcastradio_1619718611_aea99b3318_track_files, R.array.Shoutcastradio_1619718611_aea99b3318_track_titles,
					R.array.Shoutcastradio_1619718611_aea99b3318_track_descriptions, R.array.Shoutcastradio_1619718611_aea99b3318_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start the expandable flag is recomputed. On recreation the saved flags
			// are kept, and no new load is started while the manager is still busy.
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable(
						this, R.array.Shoutcastradio_1619718611_aea99b3318_track_types, R.array.Shoutcastradio_1619718611_aea99b3318_track_files);
				needRefreshAction = playlistExpandable;
			}

			loadPlaylist();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad for this activity.

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The ad is loaded into contentAdLayout; onDelayedAdLoad repeats the same call.
		AdManager.loadContentAd(this, adLayout);

		// Save the display rotation

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Apply the default toolbar theme colors

		applyToolbarColor(-1);
	}

	private void setupRecyclerView(RecyclerView recyclerView)
	{
		// Fixed size tells the RecyclerView that adapter changes do not alter its own size. The
		// layout manager is kept for saving and restoring the scroll position.
		recyclerView.setHasFixedSize(true);

		layoutManager =
			new LinearLayoutManager(Shoutcastradio_1619718611_aea99b3318.this);

		recyclerView.setLayoutManager(layoutManager);
	}

	/**
	 * Returns false for a null tag or one equal to lastBadHtml. For example, with lastBadHtml
	 * "abc", the tag "abc" gives false and "abd" gives true.
	 */
	private boolean isDifferentFromLastBad(String tag)
	{
		if ((tag == null) || tag.equals(lastBadHtml))
		{
			return false;
		}

		return true;
	}

	/**
	 * Static entry point that takes the owning activity explicitly and forwards to the instance
	 * method.
	 */
	static void showTrackInfo(Shoutcastradio_1619718611_aea99b3318 owner, AudioItem item, ShoutcastInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	// Clears the finished lookup, as showTrackInfo does.
	static void cancelTrackInfoTask(Shoutcastradio_1619718611_aea99b3318 owner)
	{
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
	}

	// New texts start at the top of the dialog.
	static void refreshTrackInfoView(Shoutcastradio_1619718611_aea99b3318 owner)
	{
		owner.trackInfoScrollY = 0;
	}

	// Drops the dialog built for the last track, so that showDialog builds it anew.
	static void dismissTrackInfoViews(Shoutcastradio_1619718611_aea99b3318 owner)
	{
		owner.removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * The task fields are cleared on the calling thread at once. The dialog work is posted to the
	 * UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						String lineSeparator = System.getProperty("line.separator");

						// A null info, or the very object returned by ShoutcastInfo.empty()
						// (compared by reference), shows only the item title and leaves the stream
						// section empty.
						if ((trackInfo == null) || (trackInfo == ShoutcastInfo.empty()))
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						else
						{
							trackInfoTitle = item.title;
							// A non-empty song title is appended after a blank line, giving
							// "Station", an empty line, then "Song".
							if (trackInfo.getSongTitle().length() > 0)
							{
								trackInfoTitle += lineSeparator + lineSeparator + trackInfo.getSongTitle();
							}

							// Builds the stream block with one entry per line: online or offline
							// (status non-zero means online), current and unique listeners, peak,
							// maximum and bitrate.
							trackInfoShoutcast =
								getString(
									(trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
								lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
						}

						// Artist, album and year are blanked, so onPrepareDialog hides those
						// sections for stream info. Scrolling restarts at the top.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);

						isDifferentFromLastBad(item.uri);
					}
				});
		}
	}

	/**
	 * The row position becomes the menu item id and the action becomes the group id (6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share). onContextItemSelected reads both back. With the
	 * flags' initial values only the info and share entries are added.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				String title = item.title;
				menu.setHeaderTitle(title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the playlist row and the group id selects the action. An id of -1 or an
	 * unknown group goes to the base class, and every recognized group returns true even when its
	 * checks skip the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemIndex = menuItem.getItemId();
		if (itemIndex != -1)
		{
			AudioItem audioItem;
			Intent intent;

			int groupId = menuItem.getGroupId();
			switch (groupId)
			{
				case 6:
					{
						// Track info

						if (playlist != null)
						{
							audioItem = playlist.getItem(itemIndex);
							if (audioItem != null)
							{
								pendingTrackItem = audioItem;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
						break;
					}

				case 1:
					{
						// Write-settings access is checked first. Without it, the settings screen
						// comes first, and onActivityResult continues to the storage permission
						// step.
						if (ringtoneAllowed)
						{
							if (canWriteSettings())
							{
								requestStoragePermissionAndSet(1, itemIndex);
							}
							else
							{
								requestWriteSettingsPermission(1, itemIndex);
							}
						}
						break;
					}

				case 2:
					{
						if (notificationAllowed)
						{
							if (canWriteSettings())
							{
								requestStoragePermissionAndSet(2, itemIndex);
							}
							else
							{
								requestWriteSettingsPermission(2, itemIndex);
							}
						}
						break;
					}

				case 3:
					{
						if (alarmAllowed)
						{
							if (canWriteSettings())
							{
								requestStoragePermissionAndSet(3, itemIndex);
							}
							else
							{
								requestWriteSettingsPermission(3, itemIndex);
							}
						}
						break;
					}

				case 4:
					{
						// Shares the item's now-playing text as plain text. A missing item or
						// playlist shows an error toast instead.
						if (shareAllowed)
						{
							intent = null;
							if (playlist != null)
							{
								AudioItem item = playlist.getItem(itemIndex);
								if (item != null)
								{
									String emailText = buildNowPlayingText(item);
									if (emailText.length() == 0)
									{
										emailText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, emailText);
								}
								else
								{
									Toast
										.makeText(
											Shoutcastradio_1619718611_aea99b3318.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
								}
							}
							else
							{
								Toast.makeText(Shoutcastradio_1619718611_aea99b3318.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (intent != null)
							{
								startActivity(intent);
							}
						}
						break;
					}

				case 11:
					{
						// Download the item and play it once the download is finished

						if (playlist != null)
						{
							audioItem = playlist.getItem(itemIndex);
							if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
							{
								// Each PendingIntent gets a new request code from IdGenerator.
								// Otherwise a matching earlier PendingIntent with the same code
								// would be reused instead of a new one.
								final int requestCode = IdGenerator.next();

								final Playlist pendingPlaylist = playlist;

								// Build the player intent with the required extras

								String pendingTitle = audioItem.title;
								Intent playIntent =
									new Intent(
										"com.mivorio.dev641680.app723642.audio.action.PLAY", null,
										Shoutcastradio_1619718611_aea99b3318.this,
										AudioService.class);
								playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", itemIndex);

								playIntent.putExtra(
									"com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
								if (pendingPlaylist != null)
								{
									playIntent.putExtra(
										"com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", pendingPlaylist.id);
								}

								playIntent.putExtra(
									"com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
									Shoutcastradio_1619718611_aea99b3318_PlaylistManager.getActionPrefix());

								if ((pendingTitle != null) && !pendingTitle.isEmpty())
								{
									playIntent.putExtra(
										"com.mivorio.dev641680.app723642.extra.TITLE", pendingTitle);
								}

								final Intent loadIntent =
									Shoutcastradio_1619718611_aea99b3318_PlaylistManager.buildLoadIntent(this, "Shoutcastradio_1619718611_aea99b3318_playlist.json");
								playIntent.putExtra(
									"com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

								// Pending intent that starts the player once the download is finished

								PendingIntent playPendingIntent =
									PendingIntent.getService(
										this, requestCode, playIntent, 0);
								if (playPendingIntent != null)
								{
									// With the cache service bound, the download is started
									// directly. Otherwise the same request goes as a DOWNLOAD
									// start intent with the autoplay extras.
									if (audioCacheService != null)
									{
										audioCacheService.startDownload(
											audioItem.uri, false, true, playPendingIntent);
									}
									else
									{
										intent =
											new Intent(
												"com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										intent.putExtra(
											"com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
										intent.putExtra(
											"com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT",
											playPendingIntent);
										startService(intent);
									}

									// Track the download + play action

									final String eventName = buildEventName();
									final String eventContext = getActivityTitleForAnalytics();
								}
								else
								{
									Toast
										.makeText(
											this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
								}
							}
						}
						break;
					}

				case 12:
					{
						// Download the item

						if (playlist != null)
						{
							audioItem = playlist.getItem(itemIndex);
							if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
							{
								// Plain download with no autoplay, sent by intent when the cache
								// service is not bound.
								if (audioCacheService == null)
								{
									intent =
										new Intent(
											"com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra(
										"com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
									startService(intent);
								}
								else
								{
									audioCacheService.downloadFile(audioItem.uri);
								}
							}
						}
						break;
					}

				case 13:
					{
						// Cancel the download

						if ((playlist != null) && (audioCacheService != null))
						{
							audioItem = playlist.getItem(itemIndex);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					}

				case 14:
				case 15:
					{
						playTrackAt(itemIndex);

						final String eventName = buildEventName();
						final String eventContext = getActivityTitleForAnalytics();
						break;
					}

				case 16:
					{
						// Pause the item

						if ((audioService != null) && (playlist != null) &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent =
								new Intent(
									audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
						break;
					}

				case 17:
					{
						// Stop the item

						if ((audioService != null) && (playlist != null) &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent =
								new Intent(
									audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;
					}

				case 18:
					{
						// Clear the cached size of the item

						boolean needsRefresh = false;

						if ((audioService != null) && (playlist != null))
						{
							// If the row is the track now playing, playback stops before the
							// cached size is reset to 0. Any other row only has its size reset,
							// and only while the cache service is bound.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (audioCacheService != null)
								{
									audioCacheService.setEntrySize(playlist.getUri(itemIndex), 0);
								}
								needsRefresh = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setEntrySize(playlist.getUri(itemIndex), 0);
								needsRefresh = true;
							}

							if (needsRefresh)
							{
								final RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					}

				case 19:
					{
						// Delete the downloaded item

						if (playlist != null)
						{
							audioItem = playlist.getItem(itemIndex);
							if (audioItem != null)
							{
								// Deletion goes through a DELETE start intent when the cache
								// service is not bound.
								if (audioCacheService == null)
								{
									intent =
										new Intent(
											"com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra(
										"com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
									startService(intent);
								}
								else
								{
									audioCacheService.deleteCache(audioItem.uri);
								}
							}
						}
						break;
					}

				default:
					{
						return super.onContextItemSelected(menuItem);
					}
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Managed dialogs are created once per id and then reused until removeDialog. The progress
	 * dialog is indeterminate, and cancelling it stops the running lookup and removes the dialog
	 * so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;

					progressDialog.setMessage(
						getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
					break;
				}

			case DIALOG_TRACK_INFO:
				{
					LayoutInflater layoutInflater = LayoutInflater.from(this);
					// The inflated view is kept in trackInfoView, which onPrepareDialog fills and
					// onSaveInstanceState reads the scroll offset from.
					trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
					dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// OK and cancel both clear showingTrackInfo, so the dialog is
									// not marked open in saved state afterwards.
									showingTrackInfo = false;
								}
							})
						.setOnCancelListener(
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							}).create();
					break;
				}

			default:
				{
					dialog = super.onCreateDialog(id);
					break;
				}
		}
		return dialog;
	}

	/**
	 * Runs before each show of a managed dialog. For the info dialog it fills the stored texts and
	 * hides each section whose text is empty. For the progress dialog it starts the lookup that
	 * matches the pending item's type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty title falls back to R.string.track_has_no_title.
						String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							? trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(title);
					}

					// Set the artist info (hide the section if empty)

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					// Set the album info (hide the section if empty)

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					// Set the year info (hide the section if empty)

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					// Set the shoutcast info (hide the section if empty)

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					// Set the description info (hide the section if empty)

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted because the new text is not laid out yet;
							// scrolling now would be limited by the old content height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingTrackItem;
				if (item != null)
				{
					// Live streams whose URI differs from lastBadHtml are queried by
					// StreamInfoTask. A URI equal to lastBadHtml skips the network and shows the
					// dialog with empty stream info.
					if (item.type.isLiveStream())
					{
						if (isDifferentFromLastBad(item.uri))
						{
							pendingTrackItem = item;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new Shoutcastradio_1619718611_aea99b3318StreamInfoListener(this, item));
							// Each task is stored in trackInfoTask so the progress dialog's cancel
							// and onDestroy can stop it.
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingTrackItem = item;

						Shoutcastradio_1619718611_aea99b3318TrackInfoListener listener = new Shoutcastradio_1619718611_aea99b3318TrackInfoListener(this, item);

						// Assets are read through an AssetFileDescriptor by MetadataLoader; any
						// other source is passed to StreamTrackInfoTask as a URI string.
						if (item.isAsset())
						{
							MetadataLoader task = new MetadataLoader(listener);
							trackInfoTask = task;

							String path = item.uri;

							// The playlist folder is prefixed when it is non-empty. For example,
							// folder "radio" and URI "a.mp3" open "radio/a.mp3"; a null or empty
							// folder opens "a.mp3".
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder))
							{
								path = folder + "/" + path;
							}

							try
							{
								AssetFileDescriptor descriptor = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[] { descriptor });
							}
							catch (IOException exception)
							{
								// Failure to open the asset shows the item's own title and description.
								exception.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								if (uiHandler != null)
								{
									uiHandler.post(new Shoutcastradio_1619718611_aea99b3318TrackInfoFallbackRunnable(this, item));
								}
							}
						}
						else
						{
							StreamTrackInfoTask streamTrackTask = new StreamTrackInfoTask(listener);
							trackInfoTask = streamTrackTask;
							streamTrackTask.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// No pending item: report the error.

					if (uiHandler != null)
					{
						// Reached when the progress dialog is shown with no pending item; the
						// error runnable is posted to the UI thread.
						uiHandler.post(new Shoutcastradio_1619718611_aea99b3318TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Analytics uses the same title string as the toolbar.
		return getString(R.string.Shoutcastradio_1619718611_aea99b3318_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Binds to AudioService with the START action and player type 3. bindRequested blocks a second
	 * bind while the first connection is pending. The cache service is bound, the three receivers
	 * are registered on the local broadcast manager, and the display is refreshed.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);
		if (!serviceBound)
		{
			if (!bindRequested)
			{
				bindRequested = true;
				Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter =
				new IntentFilter(
					"com.mivorio.dev641680.app723642.Shoutcastradio_1619718611_aea99b3318.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619718611_aea99b3318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619718611_aea99b3318.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619718611_aea99b3318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
				"com.mivorio.dev641680.app723642.Shoutcastradio_1619718611_aea99b3318.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		// The service reference survives onStop, so this can refresh from the previous connection
		// before the new one arrives.
		updateProgressDisplay();

	}

	/**
	 * Acts only while the service plays this playlist. The title is fetched from the service only
	 * after the cached title view was cleared. The ticker is restarted only while playing, and the
	 * buttons are updated in every case.
	 */
	private void updateProgressDisplay()
	{
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}

				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						// Removing before posting keeps at most one pending copy of the ticker on
						// the time view.
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * When stopping, stop the cache sync task and disconnect from the audio service.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Shoutcastradio_1619718611_aea99b3318_PlaylistManager.isSaving(this))
			{
				savePlaylistToFile();
			}
		}

		// Stop the cache sync task if it's running
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (blinkHelper != null)
		{
			blinkHelper.stop();
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressRunnable);
		}

		trackTitleView = null;
		seekBar = null;

		collapseRefreshAction();
	}

	/**
	 * The playlist is handed over through the static setCurrentPlaylist before the SAVE intent is
	 * sent, the same hand-off that expandPlaylist uses.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1619718611_aea99b3318.PlaylistManager.action.SAVE", null, Shoutcastradio_1619718611_aea99b3318.this, Shoutcastradio_1619718611_aea99b3318_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Shoutcastradio_1619718611_aea99b3318_playlist.json");
		Shoutcastradio_1619718611_aea99b3318_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the pending lookup item, dialog texts and flags restored by onCreate. The scroll
	 * offset is read from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingTrackItem != null)
		{
			state.putParcelable(PREFS_KEY_GETTING_TRACK_INFO_STATUS, pendingTrackItem);
		}

		state.putString(PREFS_KEY_LAST_BAD_7_HTML, lastBadHtml);
		state.putBoolean(PREFS_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(PREFS_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		state.putString(PREFS_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(PREFS_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(PREFS_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(PREFS_KEY_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(PREFS_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(PREFS_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		state.putBoolean(PREFS_KEY_START_PROGRESS, progressStarted);
		state.putBoolean(PREFS_KEY_NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(PREFS_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

		state.putString(PREFS_KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Bundle keys read back in onCreate. PREFS_KEY_LIST_INDEX is instead a key in the
	 * activity-private preferences. Changing any value loses state saved under the old key.
	 */
	private static final String PREFS_KEY_GETTING_TRACK_INFO_STATUS = "GettingTrackInfo";
	private static final String PREFS_KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String PREFS_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String PREFS_KEY_LIST_INDEX = "listIndex";
	private static final String PREFS_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String PREFS_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String PREFS_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String PREFS_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String PREFS_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String PREFS_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String PREFS_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String PREFS_KEY_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String PREFS_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PREFS_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String PREFS_KEY_STATUS_TEXT = "StatusText";

	/**
	 * Hands the given playlist to the audio service, keeping the current track when the
	 * service already plays the same playlist.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// If the service has no playlist, the new one is simply handed over. Callers set the
		// playlist field to newPlaylist first, so the equals check passes whenever the service
		// already holds that object. In that case only the playback state is copied.
		if ((audioService != null) && (newPlaylist != null))
		{
			final Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.prepare();

				if (!audioServicePlaylist.equals(playlist))
				{
					// A different playlist is left playing, and the method returns without giving
					// the service this playlist.
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// If the service playlist's current index no longer points at the service's
					// current item, the item is searched for in the new playlist, first by item
					// and then by URI. Example: the service is at index 3, but its current item
					// sits at 5 in the new list, so 5 is used.
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					if ((currentIndex == -1) ||
							!AudioItem.areSame(
									audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						final AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves the new playlist's own current
					// index as it was.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * LOADED and EXPANDED both take the manager's playlist, force repeat OFF and keep the current
	 * shuffle mode. They then sync it with the service and redraw. NOT_LOADED falls back to
	 * expanding from resources, and an expansion error collapses the spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619718611_aea99b3318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service with
				// the previous playlist. The service then gets the new one only if it had none or
				// was playing the previous one.
				final boolean isPlaylistEqual =
						(audioService != null) && ((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode pendingRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode pendingShuffleMode = getShuffleMode();

				final Playlist pendingPlaylist = Shoutcastradio_1619718611_aea99b3318_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null)
				{
					playlist = pendingPlaylist;
					playlist.repeatMode = pendingRepeatMode;
					playlist.shuffleMode = pendingShuffleMode;

					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					// Loaded playlists are saved again; expanded ones are not, since
					// expandPlaylist already asks the manager to save after expanding.
					savePlaylistToFile();

					if (isPlaylistEqual)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateProgressDisplay();


					// Restarts the blinker if this playlist's track is paused.
					if ((audioService != null) && isPlayingThisPlaylist())
					{
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused)
						{
							// The playing item has been paused; blink the time until playback resumes

							if (blinkHelper != null)
							{
								blinkHelper.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619718611_aea99b3318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619718611_aea99b3318.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean isPlaylistEqual =
						(audioService != null) && ((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode pendingRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode pendingShuffleMode = getShuffleMode();

				final Playlist pendingPlaylist = Shoutcastradio_1619718611_aea99b3318_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null)
				{
					playlist = pendingPlaylist;
					playlist.repeatMode = pendingRepeatMode;
					playlist.shuffleMode = pendingShuffleMode;

					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					if (isPlaylistEqual)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is collapsed even when no playlist was handed over.
				collapseRefreshAction();
			}
			else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619718611_aea99b3318.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619718611_aea99b3318.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// PlaylistStatus.valueOf throws on a STATUS name that is not a PlaylistStatus.
					// Only ERROR_EXPANDING changes the screen.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							{
								collapseRefreshAction();
								break;
							}
					}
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
			final String action = intent.getAction();
			if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * The share action is pinned to the toolbar or removed. The refresh action is kept only for
	 * expandable playlists, and it is expanded at once if a refresh began before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				setShareActionIcon(item);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted)
			{
				expandRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Protected, so a subclass can change the share icon; it also forces the action into the
	 * toolbar.
	 */
	protected void setShareActionIcon(MenuItem item)
	{
		if (item != null)
		{
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.ic_share_black_24dp);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
				{
					// The scroll position is saved before expanding, so refreshPlaylistView
					// restores it when PLAYLIST_EXPANDED arrives.
					saveListPosition();
					expandPlaylist();

					// Track the expand playlist

					final String eventName = buildEventName();
					final String eventContext = getActivityTitleForAnalytics();
					handled = true;
					break;
				}

			case R.id.goto_current_track:
				{
					Toast.makeText(Shoutcastradio_1619718611_aea99b3318.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
					break;
				}

			case R.id.shuffle_mode_on:
				{
					// The shuffle items leave handled false, so the base class also receives them.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					break;
				}

			case R.id.shuffle_mode_off:
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					break;
				}

			case R.id.repeat_mode_off:
				{
					// The repeat items are handled only when a playlist exists; otherwise they
					// fall through to the base class.
					if (playlist != null)
					{
						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, null);
						handled = true;
					}
					break;
				}

			case R.id.repeat_mode_all:
				{
					if (playlist != null)
					{
						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, null);
						handled = true;
					}
					break;
				}

			case R.id.repeat_mode_single:
				{
					if (playlist != null)
					{
						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, null);
						handled = true;
					}
					break;
				}

			case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
				}

			case R.id.share:
				{
					String emailText = "";
					// When the service has a track, its now-playing text is used unless it is the
					// no-track text, and the URL is appended when the item shows it. Otherwise the
					// local current item is described. An empty result falls back to the app name.
					if ((audioService != null) && audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();
						if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track)))
						{
							emailText = getString(R.string.listening_to, title);
						}

						AudioItem currentItem = audioService.getCurrentItem();
						if ((currentItem != null) && currentItem.showsUrl())
						{
							if (emailText.length() > 0)
							{
								emailText += " ";
							}
							emailText += currentItem.uri;
						}
					}
					else
					{
						if ((playlist != null) && (playlist.getCurrentIndex() != -1))
						{
							AudioItem currentItem = playlist.getCurrentItem();
							emailText = buildNowPlayingText(currentItem);
						}
					}

					if (emailText.length() == 0)
					{
						emailText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, emailText);
					startActivity(intent);
					handled = true;
					break;
				}

			default:
				{
					break;
				}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause()
	{
		// The scroll position is saved each time the screen leaves the foreground, so onCreate and
		// refreshPlaylistView can restore it.
		super.onPause();
		saveListPosition();

		retained = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// True only from a configuration-change retention until the next onPause clears it.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled so its result does not reach a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable)
		{
			AdManager.refresh();
		}
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case 50:
				// Request code 50 comes from requestWriteSettingsPermission. canWriteSettings is
				// checked again instead of resultCode. If access was granted and a request is
				// pending, it moves on to the storage permission step; otherwise the pending
				// values are cleared.
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
					{
						requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from requestStoragePermissionAndSet. An empty grantResults array, as
		// for an interrupted request, counts as denial.
		switch (requestCode)
		{
			case 1:
				{
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
						setAudioAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}

			case 2:
				{
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
						setAudioAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}

			case 3:
				{
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
						setAudioAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				}

			default:
				{
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					break;
				}
		}

		// The pending values are cleared after every result, which is why setAudioAs reads
		// pendingItemIndex before this point.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		switch (view.getId())
		{
			case R.id.play:
				{
					// Hands this playlist to the service and plays its current index, or index 0
					// when no playlist exists.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
						playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
						startService(playIntent);

						final String eventName = buildEventName();
						final String eventContext = getActivityTitleForAnalytics();
					}
					break;
				}

			case R.id.pause:
				{
					if (audioService != null)
					{
						{
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}

			case R.id.stop:
				{
					if (audioService != null)
					{
						{
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}

			case R.id.prev:
				{
					// While this playlist is playing, the service moves to the previous track.
					// Otherwise only the local current index moves and the list redraws.
					if (isPlayingThisPlaylist())
					{
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevIntent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Shoutcastradio_1619718611_aea99b3318.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

			case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Shoutcastradio_1619718611_aea99b3318.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

			case R.id.indicator_shuffle:
				{
					// Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

			case R.id.indicator_repeat:
				{
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
					// playlist's mode or else the stored REPEAT_MODE (default OFF).
					Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode
						: Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
					switch (repeatMode)
					{
						case OFF:
							{
								setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
								break;
							}

						case ONE_TRACK:
							{
								setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
								break;
							}

						case ALL_TRACKS:
							{
								setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
								break;
							}
					}
					break;
				}
		}
	}
}
