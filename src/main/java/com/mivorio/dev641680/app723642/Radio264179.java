/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView and drives a bound AudioService
 * for playback and a bound AudioCacheService for downloaded copies. onCreate either builds the
 * playlist from resource arrays or asks Radio264179_PlaylistManager to load or expand it, and the
 * manager's answer comes back as a local broadcast that PlaylistManagerReceiver turns into the
 * shared playlist field. onStart binds both services and registers the three receivers, and onStop
 * undoes all of it, so the service fields and receivers are only live between those two calls.
 * Service broadcasts update the title, time, seek bar and play/pause buttons, and only for the
 * playlist this screen shows. Context menu choices run ringtone writes through a chain of
 * permission prompts that keeps its request in pendingRequestCode and pendingTrackIndex, and they
 * also drive downloads and the track info dialogs.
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
 * The adapter calls back into onItemClick and onItemContextMenu, and the play, pause, stop, prev,
 * next, shuffle and repeat views all share onClick, which tells them apart by view id.
 */
public class Radio264179 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * The value -1 means not yet set; onCreate replaces it with the app name resource id, and the
	 * share actions use that id for their fallback "listening to" text.
	 */
	int stationId = -1;
	// Arbitrary constant to identify results when asking for permission to write ringtone
	private static final int PERMISSIONS_REQUEST_WRITE_RINGTONE = 1;
	// Arbitrary constant to identify results when asking for permission to write notification sound
	private static final int PERMISSIONS_REQUEST_WRITE_NOTIFICATION = 2;
	// Arbitrary constant to identify results when asking for permission to write alarm sound
	private static final int PERMISSIONS_REQUEST_WRITE_ALARM = 3;
	// Activity result code for WRITE_SETTINGS permission
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Player type passed to the audio service for the in-app player
    private final static int PLAYER_TYPE_IN_APP = 3;

    /**
     * These ids go through showDialog, onCreateDialog and onPrepareDialog, so each dialog is built
     * once and refreshed before every showing until removeDialog drops it.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * These hold one ringtone request while the permission prompts are open, and -1 means none.
     * Every path that ends or cancels the request resets both together, so they never point at
     * different requests.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * onStart reloads this from PodcastPreferences each time the screen becomes visible.
     */
    private PlayerMode streamType = PlayerMode.STREAM;
    /**
     * The receivers are non-null only between onStart and onStop. The null checks in onStart keep
     * a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * The playlist on screen. PlaylistManagerReceiver replaces it, and onServiceConnected swaps in
     * the service's own instance when both describe the same playlist, so later index changes are
     * shared with the service.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * bindRequested is set before bindService returns, so onStart and playTrack do not bind again
     * while a connection is still pending. serviceBound only becomes true in onServiceConnected,
     * and onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
	private boolean cacheBound;
    /**
     * The context menu adds the ringtone, notification, alarm and share entries only while the
     * matching flag is true, and onContextItemSelected checks the flag again before it acts.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;
    /**
     * The blink runnable flips this on each tick, so the time text alternates between shown and
     * hidden.
     */
    private boolean blinkVisible = false;

    /**
     * The last text passed to setTitleText, kept even when the title view is missing. It is saved
     * in the instance state, and the receivers compare it with the no_track string to decide
     * whether a stopped player clears the title.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * These three flags are written to the instance state and restored in onCreate, so the refresh
     * menu item and its progress spinner survive recreation.
     */
    private boolean playlistExpandable;
    private boolean progressWhenReady;
    private boolean needRefresh;
    /**
     * This is true only on a fresh start that did not come from a notification. It is cleared once
     * an autoplay check has run with a bound service.
     */
    private boolean autoPlayOnStart;
    private boolean retainedConfig;
    /**
     * The track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start.
     * Whichever of refreshList or onServiceConnected first runs with both a playlist and a service
     * uses it, then sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Created anew for each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheCallbacks progressUpdater;

    /**
     * The refresh menu item whose action view serves as the progress indicator. It is null until
     * the menu is built, and also when the refresh entry was removed.
     */
    private MenuItem refreshItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;

    /**
     * Created with the activity on its thread, so runnables posted here from lookup callbacks run
     * where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    private int toolbarColor;

    // Variables related to track info dialog
    View trackInfoView;
    /**
     * The track info fields are saved in onSaveInstanceState, so an open info dialog and its
     * scroll offset come back after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask infoTask;
    /**
     * The uri compared by isDifferentFromLastHtml. When a live stream's uri equals it, no stream
     * lookup starts. Being volatile, a write from another thread is seen at once; it is saved
     * under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info lookup is running. It is saved as a parcelable, and onCreate treats a
     * restored value as a lookup that was in progress.
     */
    AudioItem pendingItem;

    private static boolean initialized = true;
    /**
     * One checker shared by every instance of this class; isParentReachable asks it about the
     * material parent.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playback service's local broadcasts. Every action is dropped unless the
     * service's playlist is the one this screen shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts from service's current playlist if it isn't the same as
                // the one this activity is displaying
                return;
            }
            // The STATE extra must be the name of a PlaybackState constant: Enum.valueOf throws
            // for any other string and for null.
            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // A new track is starting, so the title takes the service's now playing text and
                // the seek bar and time go back to zero. Passing true shows the pause button,
                // since this playlist was matched above.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // On stop the title is cleared unless it already shows the no_track text. For
                // example, a title that reads a station name becomes empty, but one that reads
                // no_track stays.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                // updatePlayerUi restarts the once-a-second progress updates, and stopBlinking
                // keeps the time text steady after a pause.
                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // A paused player shows the play button and makes the time text blink until
                // playback resumes or stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Update state text in visible list items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }
                setTitleText(message);
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives Radio264179_PlaylistManager's results. The playlist itself is not in the intent; it
     * is read back from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Radio264179.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field changes. It is true when the
                // service has no playlist or still holds the old version of this one, and in that
                // case the service is moved onto the newly loaded list below.
                boolean playing = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Make sure default playlist mode matches last used
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist pl = Radio264179_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters. syncPlaylist copies the service's current track and state
                    // into the new list first, then the list is redrawn, and only then is the
                    // adjusted list saved back through the manager.
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_IN_APP;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev641680.app723642.Radio264179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the list is expanded from the resource arrays.
                // The result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev641680.app723642.Radio264179.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This runs like PLAYLIST_LOADED but does not save, because expandPlaylist already
                // asks the manager to save after expanding. It also ends the refresh progress.
                boolean playing = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Make sure default playlist mode matches last used
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist pl = Radio264179_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_IN_APP;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev641680.app723642.Radio264179.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev641680.app723642.Radio264179.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only an expansion error is
                // acted on, by hiding the refresh progress so the spinner does not stay up.
                String status = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Brings cache entries into line with the files on disk and with what the service is playing,
     * on a background thread. The activity field must be set before execute. The result is a
     * Boolean that tells onPostExecute whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    	Radio264179 activity;
		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;
			// Without both a playlist and a cache service the task returns false, so nothing is
			// redrawn.
			if (activity.playlist == null || activity.cacheService == null) {
				// We don't have both a playlist and a cache service so don't do anything
				return changed;
			}

			// Storage and network are checked once per run and used for every track, so a change
			// during the loop is not seen until the next run.
			boolean storageAvailable = DeviceStatus.isStorageAvailable();
			boolean networkAvailable = DeviceStatus.isNetworkAvailable();

			if (activity.audioService != null) {
		    	// The current-track checks below only count when the service is on this very
		    	// playlist. Otherwise every item is compared with AudioItem.empty().
		    	boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				// The loop checks isCancelled before each item, so cancelling in onStop ends it
				// after the current track.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) continue;
					String path = audioItem.uri;
					boolean isCurrentTrack = audioItem.isSameAs(currentItem);
					if (activity.cacheService.hasEntry(path)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(path);
						// An entry marked cached whose file is gone, or whose storage is
						// unmounted, loses its cached flag.
						if (cacheItem.cached) {
							// When storage is unavailable, storageAvailable is false and every cached
							// flag is cleared even if the file still exists.
							boolean fileExists = storageAvailable && activity.cacheFileExists(cacheItem.fileName);
							if (!fileExists) {
								activity.cacheService.setEntryFlag(path, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = storageAvailable && activity.cacheFileExists(cacheItem.fileName);
							if (fileExists) {
								activity.cacheService.setEntryFlag(path, true);
							}
							else {
								activity.cacheService.setEntryStatus(path, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						CacheItem.CacheState itemState = cacheItem.state;
						// Queued entries start downloading only while the network is up, and only
						// for items that show a URL and are not live streams.
						if (networkAvailable && itemState == CacheItem.CacheState.QUEUED) {
							if (audioItem.showsUrl()) {
								if (!audioItem.type.isLiveStream()) {
									activity.cacheService.downloadFile(audioItem.uri);
								}
							}
						}
						else {
							// An entry still showing PLAYING or STREAMING for a track the service
							// is not on is set to STOPPED. For example, if the service moved from
							// track 2 to track 3, track 2's entry becomes STOPPED.
							if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
								if (!playing || !isCurrentTrack) {
									activity.cacheService.setEntryStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
					}
					// This sits outside the hasEntry check, so the current track's state is
					// written whether or not it had a cache entry. Streaming playback is recorded
					// as STREAMING and local playback as PLAYING.
					if (playing && isCurrentTrack) {
						if (activity.audioService.isPlaying()) {
							activity.cacheService.setEntryStatus(path, activity.audioService.isStreaming() ?
								CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							changed = true;
						}
						else if (activity.audioService.isPaused()) {
							activity.cacheService.setEntryStatus(path, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			else {
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) continue;
					String path = audioItem.uri;
					if (activity.cacheService.hasEntry(path)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(path);
						if (cacheItem.cached) {
							boolean fileExists = storageAvailable && activity.cacheFileExists(cacheItem.fileName);
							if (!fileExists) {
								activity.cacheService.setEntryFlag(path, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = storageAvailable && activity.cacheFileExists(cacheItem.fileName);
							if (fileExists) {
								activity.cacheService.setEntryFlag(path, true);
							}
							else {
								activity.cacheService.setEntryStatus(path, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute(Object result) {
			// The redraw is skipped if the task was cancelled, if nothing changed, or if the list
			// view is gone.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
    }

    /**
     * Returns false for a missing service or an empty or null name before touching the file
     * system. Otherwise it checks the path the cache service builds for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getEntryPath(fileName)).exists();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, then scrolls to the
     * saved position. After that, if a service is bound, it runs the one-time autoplay.
     */
    private void refreshList() {
    	if (recyclerView == null) return;
    	if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio264179));
    	} else {
    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
    		}
    	}

		restoreListPosition();

		if (playlist != null && audioService != null) {
	        // An explicit autoplay index comes first. It only plays when the service is stopped,
	        // or is paused on another playlist. For example, with autoPlayTrack 4 and the service
	        // paused on this playlist, nothing plays, yet the index is still cleared.
	        if (autoPlayTrack >= 0) {
	        	boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
	            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
	                playTrack(autoPlayTrack);
	            }
	            autoPlayTrack = -1;
	        }
	        else {
	            // Returning here skips clearing autoPlayOnStart, which is already false anyway.
	            if (!autoPlayOnStart) {
	                return;
	            }
	            boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
	            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
	            	playTrack(0);
	            }
	        }
            // This is reached only with both a playlist and a service. Without a bound service
            // both flags survive, and onServiceConnected applies them later.
            autoPlayOnStart = false;
        }
    }

    /**
     * Each tick shows the time text if the flag is set and hides it otherwise, then flips the
     * flag. Starting from false, the first tick hides the text.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service's position and shows it, then reposts itself one second later for as long
     * as the service is playing. That keeps the seek bar and time moving without any broadcast.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none, so the time shows 0:00. The
                    // seek bar is still given -1, as the code passes it through.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                    	seekBar.setProgress(seekPosition);
                    	setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    // This branch runs when there is no seek bar, and it reposts through timeView.
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs the hand-off between this screen and the playback service. It adopts or supplies a
     * playlist, refreshes the controls and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. If get() yields null, audioService
            // stays null, and the checks below skip all service work.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Update UI from new audio service
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            AudioService audioActivity = Radio264179.this.audioService;
            if (playlist != null && audioActivity != null) {
                Playlist curPlaylist = audioActivity.getPlaylist();
                // An empty or missing service playlist is replaced by this screen's, with autoplay
                // off. If the service holds the same playlist, this screen adopts the service's
                // instance and points the adapter at it, so both share one current index.
                if (curPlaylist == null || curPlaylist.size() == 0) {
                    // Playlists that are null or empty are replaced by this activity's playlist
                    audioActivity.setPlaylist(playlist);
                    audioActivity.playerType = PLAYER_TYPE_IN_APP;
                    audioActivity.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(curPlaylist)) {
                	playlist = curPlaylist;
                    audioActivity.playerType = PLAYER_TYPE_IN_APP;
                    audioActivity.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                    	adapter.setPlaylist(curPlaylist);
                    }
                }
                // This is the same rule refreshList uses: play only when the service is stopped,
                // or paused on another playlist. An explicit index comes before the
                // play-from-start flag, and both are spent whether or not a track started.
                boolean playlistMatch = playlist.isSamePlaylist(audioActivity.getPlaylist());
                boolean mayAutoPlay = audioActivity.isStopped() || (audioActivity.isPaused() && !playlistMatch);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                	autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

	/**
	 * On connecting, the cache service is pointed at the shared cache file and merged with this
	 * screen's own cache file. Then a sync task runs once to line up the row states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
	        cacheBound = true;
	        cacheService.setCurrentFile("audio_cache.dat");
	        cacheService.mergeAdditionalCache("Radio264179_cache.dat");
	        cacheTask = new CacheSyncTask();
	        cacheTask.activity = Radio264179.this;
	        cacheTask.execute();
	    }
	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	        cacheBound = false;
	        progressUpdater = null;
	    }
	};

    /**
     * Gives the display name for the message toasts. Any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Lowercasing "Radio" gives "radio", so this returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true when there is no TelephonyManager at all. It returns false only when the device
     * reports PHONE_TYPE_NONE, and that blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23; before that the permission is granted at
     * install, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
     * telephony for the ringtone type. Only then is the copy handed to SetRingtoneService. An
     * out-of-range index leaves the item null and shows the could-not-get-item toast.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem ringtoneItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    ringtoneItem = playlist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (ringtoneItem != null) {
                if (ringtoneItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // Copy the file to external storage in background service and set it as ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pause button shows only when playback is under way and the service is on this playlist;
     * otherwise the play button shows. For example, if another screen's playlist is playing, this
     * screen still shows play. The buttons are looked up again once a stale reference is cleared.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean matchingPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (matchingPlaylist) {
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
            if (matchingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registers an empty playlist with the manager's name, source, modes and owner before starting
     * the service. The manager fills it from the four resource arrays, saves it to the JSON file
     * and broadcasts PLAYLIST_EXPANDED. The refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio264179.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264179_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio264179/radio_playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio264179_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264179_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264179_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264179_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264179_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                "Radio264179_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The manager saves its static current playlist, so this playlist is set there before the SAVE
     * intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio264179.PlaylistManager.action.SAVE", null,
                this, Radio264179_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                "Radio264179_playlist.json");
        Radio264179_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Brings the given playlist in line with the service's playlist and hands it to the service
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare();
                // If the service already holds this screen's playlist, no index needs copying. If
                // it holds a different playlist, the method returns here, and the service keeps
                // its own list.
                if (!svcPlaylist.equals(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while its item matches the service's
                    // current item. Otherwise the current item is looked up in the new list by
                    // item, then by uri. For example, a track now at row 5 of the new list sets
                    // index 5.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new list takes the service's playback state, so its rows show the right
                // state as soon as they are drawn.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_IN_APP;
        }
    }

    /**
     * Fills the dialog fields from the item and any stream metadata. With metadata the title
     * becomes the item title, a blank line, then the song, for example "Station", a blank line,
     * "Song". The listener and bitrate lines become the stream section. A status of 0 is shown as
     * offline.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastInfo;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            shoutcastInfo = getString(info.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSep +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    lineSep +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    lineSep +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    lineSep +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always empty here, so onPrepareDialog hides those three
        // sections for this dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called off the main thread, so the dialog work is posted to the handler. The progress
     * dialog is removed before the info dialog opens, and the lookup fields are cleared at once so
     * a later save does not restore a finished lookup.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The playlist cursor moves before the adapter is asked for the item. Nothing is sent unless
     * that item and the service both exist. The play intent carries TRACK_INDEX, and binding
     * happens only if no connection exists yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        // We need a valid track to have some chance at playing
        if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.playerType = PLAYER_TYPE_IN_APP;
        	audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes updatePlayerUi treat the title as stale and look up the
            // view again when it sets the now playing text.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Does nothing unless the service is on this playlist. The title is only written when
     * titleView is null, which happens after playTrack or onStop clear it, so the current title is
     * not overwritten on every call.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                // Progress updates start only while playing, and progressRunnable keeps reposting
                // them from there.
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still saves
     * the latest text.
     */
    private void setTitleText(String message) {
    	statusText = message;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    private void setTimeText(String message) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(message);
        }
    }

    /**
     * Without a time view the timer is left running, since there is nothing to make visible again.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Used on stop. The seek bar is looked up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The mode of this playlist, else of the service's playlist, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A mode of 0 is Context.MODE_PRIVATE. The modes below are written under this shared file
     * name, which does not depend on this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", 0);
    }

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
     * The repeat mode goes to the service, then this playlist, then storage. The commit writes it
     * at once rather than in the background, and a toast shows only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save playlist repeat mode for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes on both this screen's list and the service's list, which may be the same
     * object, and is then stored for later. The service itself is not told about the change.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = playlistMode;
        }
        // Save playlist mode for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264179_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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

    /**
     * Asks the shared checker whether the parent screen can be reached under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A wanted color of -1 means the color is taken from the toolbar theme's text color. If the
     * theme attribute is missing, the previous themeColor is kept. The accent becomes the theme's
     * secondary text color when a toolbar theme exists, and the controls are tinted with
     * themeColor.
     */
    private void applyToolbarTheme(int wantedColor) {
    	int swatch = wantedColor;
    	if (swatch == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				swatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColor = swatch;
			}
    	}
    	else {
    		themeColor = wantedColor;
    	}
    	accentColor = themeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}

    	// Set colors of play/pause/stop buttons
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
	protected void onToolbarSwatchReady(int swatch, int defaultColor) {
    	if (swatch != -1) {
	    	toolbarColor = swatch;
	    	LinearLayout parent = (LinearLayout)findViewById(R.id.music_controls);
	    	if (parent != null) {
	    		parent.setBackgroundColor(toolbarColor);
	    	}
    	}
    	applyToolbarTheme(defaultColor);
	}

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        	setContentView(R.layout.audio_main);
    }

    // Clears the finished lookup, as showTrackInfo does.
    static void clearTrackInfoState(Radio264179 radio) {
        radio.infoTask = null;
        radio.pendingItem = null;
    }

    // New texts start at the top of the dialog.
    static void updateTrackInfoViews(Radio264179 radio) {
        radio.trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    static void prepareTrackInfoDialog(Radio264179 radio) {
        radio.removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Runs when the system write-settings screen closes. If the permission is now held, the
     * pending request goes on to the storage permission check; otherwise it is dropped. All
     * results still reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Permission granted, set the ringtone
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionThenSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Permission denied, stop pending ringtone
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request type doubles as the permission request code, so onRequestPermissionsResult can
     * tell which sound to set. Storing the pending values first lets the dialog and result
     * callbacks finish or cancel the same request.
     */
    private void checkPermissionThenSetRingtone(int type, final int trackIndex) {
    	pendingRequestCode = type;
    	pendingTrackIndex = trackIndex;
        // WRITE_EXTERNAL_STORAGE is a dangerous permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Send message to user to let them know the permission is required
            	showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                	ActivityCompat.requestPermissions(Radio264179.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel any pending ringtone request
                        	    	pendingRequestCode = -1;
                        	    	pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel any pending ringtone request
                    	    	pendingRequestCode = -1;
                    	    	pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // ask for permission without a rationale
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
        	// Do it now
        	switch (type) {
        	case PERMISSIONS_REQUEST_WRITE_RINGTONE:
				startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case PERMISSIONS_REQUEST_WRITE_NOTIFICATION:
				startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case PERMISSIONS_REQUEST_WRITE_ALARM:
				startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
        		break;
        	}
	    	// Reset the pending settings
	    	pendingRequestCode = -1;
	    	pendingTrackIndex = -1;
        }
    }

    /**
     * The pending values are reset after every request code, including ones handed to the
     * superclass. An empty result array means the prompt was dismissed, and nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
        case PERMISSIONS_REQUEST_WRITE_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSIONS_REQUEST_WRITE_NOTIFICATION:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSIONS_REQUEST_WRITE_ALARM:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            // Other request codes pass to superclass
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    	// Reset the pending settings
    	pendingRequestCode = -1;
    	pendingTrackIndex = -1;
    }

    /**
     * WRITE_SETTINGS cannot be requested through a runtime prompt, so after confirmation the
     * system settings screen for this package opens. Its result comes back to onActivityResult
     * under WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsThenSetRingtone(int type, final int trackIndex) {
    	// Make sure these get cleared when sub-activity finishes
    	pendingRequestCode = type;
    	pendingTrackIndex = trackIndex;
    	// WRITE_SETTINGS is a special permission so it's done a little differently
    	showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel any pending ringtone request
            	    		pendingRequestCode = -1;
            	    		pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel any pending ringtone request
	    				pendingRequestCode = -1;
	    				pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers a dialog dismissed without either button.
     */
    private void showConfirmDialog(String confirmMessage,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(confirmMessage)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first because every receiver is registered through this manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264179_activity_title);

        // The controls layout replaces the stub. An inflated id of -1, which is View.NO_ID, leaves
        // the new root with the id from its own layout. If inflation returns null, the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.radio_controls);
        	stub.setInflatedId(-1);
        	if (stub.inflate() == null) {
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
        if (stopButton == null) {
             stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
             stopButton.setOnClickListener(this);
        }

        // Later methods use recyclerView without null checks, so the layout must contain this
        // view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = AppInfo.getAppNameResId(this);
		}
        boolean gettingTrackInfo;
        // A restored pendingItem means a lookup was running when the activity went away, so
        // gettingTrackInfo is set even if the dialog was not yet showing.
        if (savedInstanceState != null) {
            // Restore serialized state
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
            	setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        boolean startListFocused = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay values are read only on a fresh start, so a rotation does not start
            // playback again. A launch from a notification turns off playing from the start.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startListFocused = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !startListFocused;

        // If a load is not already running, an expandable playlist is loaded from its saved JSON
        // through the manager, which answers by broadcast. Any other playlist is built here from
        // the resource arrays and shown at once.
        if (!Radio264179_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264179_track_types,
                    R.array.Radio264179_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reload immediately while the track info dialog is being restored, otherwise allow one day of age
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Radio264179.PlaylistManager.action.LOAD", null, this, Radio264179_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio264179_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else {
                // The playlist isn't expandable, so build it from the embedded resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio264179/radio_playlist_3";
                builder = builder.fromResources(this,
                        R.array.Radio264179_track_files,
                        R.array.Radio264179_track_titles,
                        R.array.Radio264179_track_descriptions,
                        R.array.Radio264179_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264179_track_types,
                        R.array.Radio264179_track_files);
            	needRefresh = playlistExpandable;
            }
            // If we're expanding a playlist, show refresh progress over refresh menu item
            if (Radio264179_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 takes the control colors from the toolbar theme until onToolbarSwatchReady
        // gives a real color.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback fields are written each time the screen leaves the
        // front, so refreshList can restore them.
        saveListPosition();
        retainedConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change. onPause sets it
        // back to false.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads from the activity's own preferences, not the shared file. A missing value scrolls to
     * the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row. If no row is fully visible, -1 becomes 0. The playlist's
     * state name and current index are saved alongside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * A null path counts as not different. Otherwise any uri other than lastBadHtml counts as
     * different, and lastBadHtml may itself be null.
     */
    private boolean isDifferentFromLastHtml(final String httpPath) {
        return httpPath != null && !httpPath.equals(lastBadHtml);
    }

    /**
     * If the menu is not built yet, the request is kept in progressWhenReady, and
     * onCreateOptionsMenu shows it once the refresh item exists.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
        	MenuItemCompat.expandActionView(refreshItem);
        	progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
        	MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * True only when both the service and a playlist exist and the service holds the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while it is showing.
        // Otherwise the saved instance state has no offset, and onCreate restores 0.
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bindings are made only when not already bound or pending. The START intent tells the
        // service which player type this screen is.
        streamType = PodcastPreferences.getPlayerMode(this);

        // Bind to the music player
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", PLAYER_TYPE_IN_APP);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

    	// The same five playback actions that AudioServiceReceiver handles are registered here,
    	// and all three receivers stay registered until onStop.
    	if (audioReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
    		filter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
    		filter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
    		filter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
        		broadcastManager.registerReceiver(audioReceiver, filter);
            }
    	}

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.Radio264179.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio264179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio264179.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio264179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio264179.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Check playback state on activity start
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
    	if (playlistExpandable) {
    		AdManager.refresh();
    	}
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on the way out, unless the manager is already saving
        // one.
        if (playlistExpandable && !Radio264179_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding does not stop a service that was also started with startService, so playback
        // goes on after the screen closes. Both flags reset so the next onStart binds again.
        if (serviceBound) {
        	// Don't stop the service when we get unbound
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // The cached views are dropped so the next lookup finds them again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callback does not show a dialog for an activity
        // being destroyed. The service reference is dropped before the superclass call.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
    	audioService = null;
    	super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share entry stays, shown as an action with its icon, only when shareInMenu is set;
        // otherwise it is removed from the menu.
        if (shareInMenu) {
        	MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (shareItem != null) {
	                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}
	        }
        } else {
        	menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for playlists that need refreshing. If progress was asked
        // for before the menu existed, it is applied now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
        	refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices leave consumed false, so the superclass also sees them. Repeat choices
        // count as handled only when a playlist exists.
        boolean consumed = false;
        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        	break;
        // The list position is saved first, so refreshList can scroll back to it once the expanded
        // list arrives.
        case R.id.refresh:
        	// Update playlist
        	saveListPosition();
        	expandPlaylist();
        	getAnalyticsEventName();
        	getActivityTitleForAnalytics();
            consumed = true;
        	break;
        // A playing track gives "listening to" plus its title, followed by its uri if it shows
        // URLs. Otherwise the playlist's current item is used. With neither, the text names the
        // app, for example "listening to" plus the app name.
        case R.id.share: {
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.showsUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT,  message);
            startActivity(intent);
            consumed = true;
        	break;
        }
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        	break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	            consumed = true;
        	}
        	break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		consumed = true;
        	}
        	break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        		consumed = true;
        	}
        	break;
		case R.id.stop:
	        if (audioService != null) {
	            Intent cmdIntent = new Intent(audioService.getStopAction(), null,
		            this, audioService.getClass());
	            startService(cmdIntent);
	        }
	        consumed = true;
			break;
        default:
            break;
        }
		return consumed || super.onOptionsItemSelected(item);
	}

    /**
     * The menu item id holds the track index and the group id holds the action, as set in
     * onItemContextMenu. Groups 11 to 19 are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
        // Showing the progress dialog is what starts the lookup, since onPrepareDialog reads
        // pendingItem.
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            break;
        // Write-settings permission comes first, then storage permission; each of groups 1 to 3
        // goes down the same chain with its own request type.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    checkPermissionThenSetRingtone(PERMISSIONS_REQUEST_WRITE_RINGTONE, trackIndex);
                }
                else {
                    requestWriteSettingsThenSetRingtone(PERMISSIONS_REQUEST_WRITE_RINGTONE, trackIndex);
                }
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    checkPermissionThenSetRingtone(PERMISSIONS_REQUEST_WRITE_NOTIFICATION, trackIndex);
                }
                else {
                    requestWriteSettingsThenSetRingtone(PERMISSIONS_REQUEST_WRITE_NOTIFICATION, trackIndex);
                }
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    checkPermissionThenSetRingtone(PERMISSIONS_REQUEST_WRITE_ALARM, trackIndex);
                }
                else {
                    requestWriteSettingsThenSetRingtone(PERMISSIONS_REQUEST_WRITE_ALARM, trackIndex);
                }
            }
            break;
        case 4:
            if (shareAllowed) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String message = buildNowPlayingText(audioItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        // Downloads a track and plays it once the download finishes. The play intent names the
        // track, playlist and player type, and carries a PendingIntent that can reload this
        // playlist from JSON. Each PendingIntent gets its own request code from IdGenerator, so it
        // is not merged with an earlier one built from an equal intent.
        case 11:
            if (playlist != null) {
            	AudioItem curItem = playlist.getItem(trackIndex);
            	// Live streams can't be downloaded
            	if (curItem != null && curItem.showsUrl() && !curItem.type.isLiveStream()) {
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = curItem.title;
	                Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null,
	                    this, AudioService.class);
	                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
	                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", PLAYER_TYPE_IN_APP);
	                if (currentPlaylist != null) {
	                    playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", currentPlaylist.id);
	                }
	                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
	                    Radio264179_PlaylistManager.getActionPrefix());
	                if (trackTitle != null && !trackTitle.isEmpty()) {
	                    playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", trackTitle);
	                }
	                Intent loadIntent = Radio264179_PlaylistManager.createLoadIntent(this, "Radio264179_playlist.json");
	                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
	                		IdGenerator.next(), loadIntent, 0));
	                // Started once the download completes
	                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
	                		playIntent, 0);
					if (pendingIntent != null) {
			            // With no bound cache service, the same download and autoplay request is
			            // sent as a DOWNLOAD intent instead.
			            if (cacheService != null) {
	                		cacheService.startDownload(curItem.uri, false, true, pendingIntent);
			            }
			            else {
			                Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
			                        getApplicationContext(), AudioCacheService.class);
			                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", curItem.uri);
			                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
			                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", pendingIntent);
	                		startService(intent);
			            }
			            getAnalyticsEventName();
			            getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
            	}
            }
            break;
        // Downloads only, with autoplay off, again falling back to an intent when the cache
        // service is not bound.
        case 12:
            if (playlist != null) {
            	AudioItem curItem = playlist.getItem(trackIndex);
            	// Live streams can't be downloaded
            	if (curItem != null && curItem.showsUrl() && !curItem.type.isLiveStream()) {
		            if (cacheService != null) {
                		cacheService.downloadFile(curItem.uri);
		            }
		            else {
		                Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
		                        getApplicationContext(), AudioCacheService.class);
		                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", curItem.uri);
		                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                		startService(intent);
		            }
            	}
            }
            break;
        // A cancel needs the bound cache service; there is no intent fallback.
        case 13:
            if (playlist != null && cacheService != null) {
            	AudioItem curItem = playlist.getItem(trackIndex);
            	if (curItem != null) {
            		cacheService.cancelDownload(curItem.uri);
            	}
            }
            break;
        case 14:
        case 15:
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop are sent only when this row is the service's current track on the same
        // playlist; any other row is ignored.
        case 16:
            // Only target the service if it's already playing this track
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = PLAYER_TYPE_IN_APP;
                audioService.setAutoPlay(false);
                Intent cmdIntent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(cmdIntent);
            }
            break;
        case 17:
            // Only target the service if it's already playing this track
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
	            audioService.playerType = PLAYER_TYPE_IN_APP;
	            audioService.setAutoPlay(false);
	            Intent cmdIntent = new Intent(audioService.getStopAction(), null,
	              this, audioService.getClass());
	            startService(cmdIntent);
            }
            break;
        // If the service is on this track, it stops first, then the cached flag is cleared.
        // Otherwise only the flag is cleared. The list is redrawn if anything changed.
        case 18:
            if (audioService != null && playlist != null) {
                // Only target the service if it's already playing this track
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex);
                boolean changed = false;
                if (playing) {
	                audioService.playerType = PLAYER_TYPE_IN_APP;
	                audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
                		cacheService.setEntryFlag(playlist.getUri(trackIndex), false);
                    }
	                changed = true;
                }
                else if (cacheService != null) {
                	cacheService.setEntryFlag(playlist.getUri(trackIndex), false);
                	changed = true;
                }
                // Make sure UI represents new state
                if (changed) {
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
                }
            }
            break;
        // Deletes the cached copy through the service if bound, or else through a DELETE intent.
        case 19:
            if (playlist != null) {
            	AudioItem curItem = playlist.getItem(trackIndex);
            	if (curItem != null) {
            		if (cacheService != null) {
                		cacheService.deleteCache(curItem.uri);
		            }
		            else {
		                Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null,
		                        getApplicationContext(), AudioCacheService.class);
		                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", curItem.uri);
                		startService(intent);
		            }
            	}
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when its checks meant nothing happened.
        return true;
	}

    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            switch (buttonId) {
            // The service gets this screen's playlist and is told to play its current index, or 0
            // when there is no playlist.
            case R.id.play:
                if (audioService != null) {
    				audioService.setPlaylist(playlist);
    				audioService.playerType = PLAYER_TYPE_IN_APP;
	                Intent cmdIntent = new Intent(audioService.getPlayAction(), null,
	                    this, audioService.getClass());
	                if (playlist != null) {
	                	cmdIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX",
	                			playlist.getCurrentIndex());
	                }
	                else {
	                	cmdIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", 0);
	                }
	                cmdIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", PLAYER_TYPE_IN_APP);
	                startService(cmdIntent);
		            getAnalyticsEventName();
		            getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
	                Intent cmdIntent = new Intent(audioService.getPauseAction(), null,
	                    this, audioService.getClass());
	                startService(cmdIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
	                Intent cmdIntent = new Intent(audioService.getStopAction(), null,
	                    this, audioService.getClass());
	                startService(cmdIntent);
                }
                break;
            // If the service is on this playlist, it moves tracks itself. Otherwise only the local
            // cursor moves, and the list is redrawn to show it, with no playback.
            case R.id.prev:
	            if (isPlayingThisPlaylist()) {
	                // Service is linked to this player and is playing so change its track
	                Intent cmdIntent = new Intent(audioService.getPreviousAction(), null,
	                		this, audioService.getClass());
	                startService(cmdIntent);
	            }
	            else if (playlist != null) {
	                playlist.previous();
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
	            }
	            else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
                break;
            case R.id.next:
	            if (isPlayingThisPlaylist()) {
	                // Service is linked to this player and is playing so change its track
	                Intent cmdIntent = new Intent(audioService.getNextAction(), null,
	                		this, audioService.getClass());
	                startService(cmdIntent);
	            }
	            else if (playlist != null) {
	                playlist.next(Playlist.AdvanceReason.MANUAL);
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
	            }
	            else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
                break;
            // Toggles between sequential and shuffle, with a toast naming the new mode.
            case R.id.indicator_shuffle:
                if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist the
            // cycle starts from OFF.
            case R.id.indicator_repeat:
                Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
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
                break;
            }
        }
    }

    /**
     * Each entry is added with the action as group id and the row index as item id;
     * onContextItemSelected reads both back. An invalid index adds nothing. The ringtone entry
     * also needs telephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
       	 	if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
       	 	else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
       	    if (ringtoneAllowed && hasTelephony()) {
       	        menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
       	    }
            if (notificationAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
	       	}
            if (shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A negative row index is ignored.
     */
    @Override
    public final void onItemClick(int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        playTrack(rowIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share text. The title is followed by the artist, album and year that exist, in
     * parentheses, then by the uri for items that show URLs. For example, title "Song", artist "A"
     * and year "1999" give "Song (A, 1999)". With no title, the uri alone is used. The result is
     * always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            if (audioItem.title == null || audioItem.title.length() == 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    title = audioItem.uri;
                }
            }
            else {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                title = audioItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += audioItem.artist;
                        if (hasAlbum) {
                            title += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            title += ", " + audioItem.year;
                        }
                    }
                    else if (hasAlbum) {
                        title += audioItem.album;
                        if (hasYear) {
                            title += ", " + audioItem.year;
                        }
                    }
                    else if (hasYear) {
                        title += audioItem.year;
                    }
                    title += ")";
                }
                if (audioItem.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag, so it is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog, so the next
                        // showing builds it again and starts a new lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
        switch(id) {
            case TRACK_INFO_DIALOG:
                // Runs before each showing. It is skipped when the dialog is being shown without
                // current track info.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the no-title string, so the title line is never blank.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                {
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, rule and text are shown together when its value is
                    // non-empty and hidden together otherwise. The year, stream and description
                    // blocks below follow the same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                        	descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                        	descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                        	descriptionText.setText(trackInfoDescription);
                        	descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out.
                            // Scrolling at once could fall short of the saved offset. It only
                            // happens when there is a description.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                            	scrollView.post(new Runnable() {
                            		public void run() {
                            			scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                            	});
                            }
                        }
                    }
                    else {
                        if (descriptionHeader != null) {
                        	descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                        	descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                        	descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
	            // Each showing of the progress dialog starts the lookup for pendingItem; with no
	            // item the dialog is removed at once, with a message.
	            final AudioItem item = pendingItem;
	            if (item != null) {
	            	// A live stream gets a stream metadata lookup, unless its uri equals
	            	// lastBadHtml. In that case the dialog opens straight away with empty stream
	            	// info.
	            	if (item.type.isLiveStream()) {
	                	if (isDifferentFromLastHtml(item.uri)) {
		                    // Start a shoutcast task
		                    pendingItem = item;
		                    StreamInfoTask streamTask = new StreamInfoTask(new Radio264179TrackInfoDownloadListener(this, item));
		                    infoTask = streamTask;
		                    streamTask.execute(new String[]{item.uri});
	                	}
	                	else {
                            showTrackInfo(item, ShoutcastInfo.empty());
	                	}
	            	}
	            	else {
		                // A bundled asset is read through its file descriptor, under the playlist
		                // folder when one is set. For example, folder "music" and uri "a.mp3" open
		                // "music/a.mp3", while an empty folder opens "a.mp3". Any other item is
		                // fetched by uri.
		                pendingItem = item;
		                TrackInfoResultCallback callbacks = new TrackInfoResultCallback(this, item);
		                if (item.isAsset()) {
		                    MetadataLoader assetTask = new MetadataLoader(callbacks);
		                    infoTask = assetTask;
		                    try {
		                        String filename = item.uri;
		                        String prefixFolder = playlist != null ? playlist.folder : null;
		                        String path = prefixFolder != null && !"".equals(prefixFolder)
		                                ? prefixFolder + "/" + filename : filename;
		                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
		                    } catch (IOException e) {
		                        // When the asset cannot be opened, the lookup is dropped and the
		                        // dialog shows the item's own title and description.
		                        e.printStackTrace();
		                        infoTask = null;
		                        pendingItem = null;
		                        if (handler != null) {
		                            handler.post(new Radio264179ShowTrackInfoRunnable(this, item));
		                        }
		                    }
		                }
		                else {
		                    StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(callbacks);
		                    infoTask = remoteTask;
		                    remoteTask.execute(new String[]{item.uri});
		                }
	            	}
	            }
	            else {
	                // With no pending item, an error runnable is posted instead of starting a
	                // lookup.
	                if (handler != null) {
	                    handler.post(new Radio264179TrackInfoErrorRunnable(this));
                    }
	            }
	            break;
        }
    }

}
