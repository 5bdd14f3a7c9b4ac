/*
 * Activity screen that lists a radio playlist in a RecyclerView, drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService, and mirrors their state in a small
 * player bar. The playlist is built at once from four resource arrays, or, when
 * Playlist.isExpandable says so, it is loaded or expanded by Radio228634_PlaylistManager, whose
 * results arrive as local broadcasts; the playlist receiver then lines the new list up with the
 * one the service holds. Both services and the three receivers are attached in onStart and
 * detached in onStop. Track info runs through managed dialogs: a context-menu choice records
 * pendingItem and shows a progress dialog, onPrepareDialog starts a background lookup, and
 * showTrackInfo fills the fields and shows the info dialog. Setting a track as ringtone,
 * notification or alarm sound passes through the system write-settings screen and then the storage
 * permission before SetRingtoneService is started.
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

public class Radio228634 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId only while it is still
	 * -1, and the share fallbacks pass it to AppInfo.getAppName.
	 */
	int themeId = -1;
	
	// Permission request codes
	private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_SET_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_SET_ALARM_PERMISSION = 3;
	/**
	 * Passed to startActivityForResult for the system write-settings screen and checked in
	 * onActivityResult; the codes 1 to 3 instead double as the group id handed to
	 * requestPermissions and switched on in onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	// Pending set-as-ringtone/sound request, kept while a permission is requested
	private int pendingPermissionGroup = -1;
	/**
	 * Both fields at -1 mean nothing is pending; onActivityResult resumes a request only when both
	 * are set, and every grant, denial or cancel path resets both to -1.
	 */
	private int pendingPermissionItem = -1;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode streamType = PlayerMode.STREAM;
    private Toast statusToast = null;
    private int toolbarColor;
    /**
     * Both start at the same value and are overwritten by applyToolbarColor, which onCreate calls
     * and onToolbarSwatchReady calls again.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private AudioService audioService;
    /**
     * serviceBound turns true only in the connection callback, while serviceBinding marks a
     * bindService call already issued; onStart binds only when both are false, which keeps a
     * second bind from being sent while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
	/**
	 * Each of these four flags gates both the context-menu entry added in onItemContextMenu and
	 * the handler for that group in onContextItemSelected, so the two places must agree.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * When true, onCreateOptionsMenu forces the share item onto the toolbar with an icon; when
	 * false the item is removed from the menu.
	 */
	private boolean shareAsAction = false;
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
	// Dialog management
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	// Track info dialog
	private View trackInfoView;
	/**
	 * Read back from the dialog's scroll view in onSaveInstanceState and reapplied after the
	 * description is set; showTrackInfo resets it to 0 for new info.
	 */
	int trackInfoScrollY = 0;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * onPrepareDialog fills the info dialog only while this is true; the OK button and cancel both
	 * clear it, and it is saved with the instance state.
	 */
	boolean showingTrackInfo = false;
	/**
	 * The lookup currently running; the progress dialog's cancel and onDestroy both cancel it with
	 * interruption.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched; it is saved as a parcelable, and on recreation a
	 * non-null value sets hasTrackInfo in onCreate.
	 */
	AudioItem pendingItem;
	/**
	 * Volatile, so a value written on another thread is seen by the UI thread; isStatusChanged
	 * compares item URIs against it.
	 */
	volatile String lastBadHtml;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Created afresh on each cache-service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
    /**
     * True after a fresh launch that did not come from a notification; it is consumed by whichever
     * runs first with both a playlist and a service, the audio connection callback or
     * refreshPlaylistView.
     */
    private boolean autoPlayPending;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, read only when there is no saved state;
	 * -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set from Playlist.isExpandable; when true the list goes through the playlist manager, onStop
	 * saves it, and onRestart refreshes ads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;
	/**
	 * Stays null until onCreateOptionsMenu runs with needRefreshAction set; showRefreshAction and
	 * hideRefreshAction skip the menu item while it is null.
	 */
	private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before refreshItem existed, so
     * onCreateOptionsMenu can replay it; it is also saved with the instance state.
     */
    private boolean startProgressOnReady;
	/**
	 * Decides whether the refresh item stays in the options menu; true for expandable playlists.
	 */
	private boolean needRefreshAction;

	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved and
	 * restored, and compared with the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallbacks playlistLoader;
	private static boolean firstRun = true;
	/**
	 * The cache service is bound in onStart and unbound in onStop. On connection it switches to the
	 * shared cache file, merges this screen's own cache file into it and syncs the list with it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAdditionalCache("Radio228634_cache.dat");
			// A new task is made per connection and given the activity before execute, because
			// doInBackground reads the activity's playlist and services through that field.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio228634.this;
			cacheSyncTask.execute();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

    private ServiceConnection playlistConnection = new ServiceConnection() {
		// Runs each time the audio service connects: refreshes the player bar, restarts blinking
		// when the service is paused on this list, reconciles the two playlists and then handles
		// any pending auto play.
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlayerUi();

			// The nested ifs act as one condition: blinking starts only when the service exists,
			// holds this playlist and is paused.
			if (audioService != null)
			if (isPlayingCurrentPlaylist())
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			if (blinkTimer != null)
				blinkTimer.start();

			// Hand the playlist to the service if it has none, or adopt the service's copy if it is the same list
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service without a list, or with an empty one, receives this screen's list; if
				// the service already holds the same list, its object is adopted instead so the
				// screen and playback share one current index and state, and the adapter is
				// pointed at it. A different list in the service is left alone.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}

				// An explicit auto-play index is played whatever the service is doing, and both
				// flags are cleared so refreshPlaylistView does not repeat it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Track 0 starts only if the service is stopped, or paused on another list;
					// for example, a service playing any list, or paused on this same list, is
					// left as it is.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

        public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
    };

    /**
     * Turns playback broadcasts into player-bar updates; every broadcast is ignored unless the
     * bound service currently holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist())
				return;
			
			if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
				PlaylistAdapter adapter;
				intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
				
				// The state extra must be the name of a PlaybackState constant, since valueOf maps
				// it back to the enum.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing: show the service's title, show the pause button, stop blinking
					// with the time visible and reset the seek bar and time to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
														
						updatePlayButtons(true);
						// Blinking is stopped only when both the timer and the time view exist;
						// the view is forced visible afterwards because the timer may have left it
						// hidden.
						if (blinkTimer != null)
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setTimeText("0:00");
						break;
					case Stopped:
						// onStop clears the seekBar field, so it is looked up again here before
						// being reset.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null)
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						// Clear the track name, unless it already shows "no track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Playing refreshes the whole bar from the service, which also restarts the
					// one-second progress updater.
					case Playing:
						updatePlayerUi();
						updatePlayButtons(true);
						if (blinkTimer != null)
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused keeps the play button and makes the elapsed time blink.
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}
				
				// Rows are redrawn after every state change so the playing row's look follows the
				// service.
				adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
			if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else
			if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track string; otherwise, if the service is
				// stopped and the title is not already no_track, the title is blanked. For
				// example, stopped with "Song A" showing gives "", while stopped with no_track
				// showing keeps the incoming text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
	    			nowPlayingText = getString(R.string.no_track);
	    		} else
				if (audioService != null)
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				
				setTrackTitle(nowPlayingText);
			} else
			if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
	    	} else
			if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
    			// A missing error message leaves the current title unchanged.
    			String message = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
    			
    			if (message != null)
					setTrackTitle(message);
	    	}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        // No action is taken for these broadcasts
	        if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else
			if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action)) {
	        }
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			
		}
    }

    /**
     * Applies playlist-manager results: a loaded or expanded list replaces the screen's list and
     * is aligned with the service, a failed load falls back to expanding, and an expand error ends
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if ("com.mivorio.dev641680.app723642.Radio228634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so the comparison is against the list
                // shown before this broadcast.
                boolean notifyService = audioService != null
                		&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is forced to OFF on every loaded list, while shuffle is taken from the
                // list shown before this broadcast, or the service, or SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                // The manager keeps the result in a static slot; null means there is nothing to
                // apply, and the broadcast is then ignored.
                Playlist newPlaylist = Radio228634_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current index and playback state over to the new list
                    // when the service holds the same list, before the adapter is pointed at it.
                    syncServicePlaylist(playlist);

	        		refreshPlaylistView();

					// Save updated playlist
					savePlaylistToFile();

					// The service receives the new list only if it had none or held the list shown
					// before this broadcast.
					if (notifyService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlayerUi();

					if (audioService != null)
					if (isPlayingCurrentPlaylist())
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					if (blinkTimer != null)
						blinkTimer.start();
	        	}
	        } else
	        if ("com.mivorio.dev641680.app723642.Radio228634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// Nothing could be loaded from the saved file, so the list is rebuilt from the
	        	// resource arrays.
	        	startPlaylistExpand();
			} else
			if ("com.mivorio.dev641680.app723642.Radio228634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean notifyService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist newPlaylist = Radio228634_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (notifyService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else 
			if ("com.mivorio.dev641680.app723642.Radio228634.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        	// Nothing to do
	        } else
			if ("com.mivorio.dev641680.app723642.Radio228634.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is a PlaylistStatus constant name; only ERROR_EXPANDING ends
				// the refresh progress, and any other status changes nothing.
				String errorText = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
				if (errorText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorText);
					switch (status) {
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

	// Saved instance state keys
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_ON_READY = "StartProgressWhenActionReady";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_STATUS_TEXT = "StatusText";

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * One checker shared by every instance of this screen.
	 */
	private static ThemeChecker parentChecker = new ThemeChecker();

	@Override
	protected boolean isParentReachable() {
	    return parentChecker.isReachable(this, "material");
    }

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio228634_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	// Is this a detail activity?
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The settings screen's result code is not used; write access is checked again directly, and
	 * if granted the pending request moves on to the storage permission step, otherwise it is
	 * dropped.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			// Handle if granted or denied
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)
					setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
	}

    @Override
    public void onClick(View view) {
    	Intent intent;
    	
    	if (view == null)
    		return;
    	
    	switch (view.getId()) {
    		case R.id.play:
    			// Play hands the screen's list to the service each time, then starts the play
    			// action at the list's current index, or 0 when there is no list.
    			if (audioService != null) {
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 3;

					// Just begin playing the same track
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    				intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
    				startService(intent);
    				buildEventName();
    				getActivityTitleForAnalytics();
    			}
    			break;
    		case R.id.pause:
    			if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    				startService(intent);
    			}
    			break;
    		case R.id.stop:
    			if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(intent);
    			}
    			break;
    		case R.id.prev:
    			// With the service holding this list, previous goes to the service; otherwise only
    			// the highlight moves in the local list.
    			if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
    				startService(intent);
    			} else {
    				// Just highlight the prev track, since the playlist isn't in the audio service
    				if (playlist != null) {
    					playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
    				} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
    			break;
    		case R.id.next:
		        if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Just highlight the next track, since the playlist isn't in the audio service
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
    			break;
    		// Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a
    		// toast naming the new state.
    		case R.id.indicator_shuffle:
    			if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			} else {
    				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
    			break;
    		case R.id.indicator_repeat:
    			// Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist the mode counts as OFF,
    			// so a tap sets ONE_TRACK on the service and in preferences.
    			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    			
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
    			break;
    	}
    }

	@Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The item id carries the playlist index and the group id picks the action, matching how
    	// onItemContextMenu adds entries; id -1 goes to the superclass.
    	int index = item.getItemId();

    	if (index == -1)
    		return super.onContextItemSelected(item);

    	Intent shareIntent;
    	Intent parentIntent;
    	PendingIntent intent;
    	AudioItem audioItem;

    	switch (item.getGroupId()) {
    		case 1:	// Ringtone
				// Write access to system settings comes first; once it is held,
				// setRingtoneWithPermission checks the storage permission next.
				if (ringtoneAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_SET_RINGTONE_PERMISSION, index);
					else
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE_PERMISSION, index);
				}
    			break;
    		case 2:	// Notification sound
				if (notificationAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_PERMISSION, index);
					else
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_PERMISSION, index);
				}
    			break;
    		case 3:	// Alarm sound
				if (alarmAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_SET_ALARM_PERMISSION, index);
					else
						requestWriteSettingsPermission(REQUEST_SET_ALARM_PERMISSION, index);
				}
    			break;
    		case 4:	// Share
				// The share text comes from buildNowPlayingText for the chosen row, falling back
				// to a listening-to line with the app name.
				if (shareAllowed) {
					shareIntent = null;

					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
						startActivity(shareIntent);
				}
    			break;
    		case 6: // Track info
    			// Only records the item and shows the progress dialog; the lookup itself starts in
    			// onPrepareDialog for that dialog.
    			if (playlist != null) {
    				audioItem = playlist.getItem(index);
    				if (audioItem != null) {
    					pendingItem = audioItem;
    					showDialog(DIALOG_GETTING_TRACK_INFO);
    				}
    			}
    			break;
    		case 11: // Download and start playback when done
    			if (playlist == null)
    				break;

    			audioItem = playlist.getItem(index);
    			if (audioItem == null)
    				break;
				if (!audioItem.isDownloadable())
					break;
    			if (audioItem.type.isLiveStream())
    				break;

    			// A fresh request code keeps PendingIntent from handing back an existing matching
    			// intent that still carries older extras.
    			int requestCode = IdGenerator.next();
    			Playlist plist = playlist;
				String title = audioItem.title;
				// The play intent fired when the download ends names the track index, player type,
				// playlist id, manager action prefix and title, and also carries a pending intent
				// for the manager to load Radio228634_playlist.json.
				parentIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
				parentIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
				parentIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
				if (plist != null)
					parentIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", plist.id);
				parentIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX", Radio228634_PlaylistManager.getActionPrefix());
				if (title != null && ! title.isEmpty())
					parentIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
				Intent loadIntent = Radio228634_PlaylistManager.buildLoadIntent(this, "Radio228634_playlist.json");
				parentIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

				// With a bound cache service the download starts directly; otherwise the cache
				// service is started with the download action, the autoplay flag and the same
				// pending intent.
				intent = PendingIntent.getService(this, requestCode, parentIntent, 0);
				if (intent != null) {
					if (cacheService != null) {
						cacheService.startDownload(audioItem.uri, false, true, intent);
					} else {
						shareIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						shareIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
						shareIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
						shareIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", intent);
						startService(shareIntent);
					}
					buildEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;
    		case 12:// Download
    			// A plain download takes the same guards as case 11: a playlist, an item, a
    			// downloadable item, and not a live stream.
    			if (playlist == null)
    				break;

    			audioItem = playlist.getItem(index);
    			if (audioItem == null)
    				break;
				if (!audioItem.isDownloadable())
					break;
    			if (audioItem.type.isLiveStream())
    				break;

    			if (cacheService != null) {
    				cacheService.downloadFile(audioItem.uri);
				} else {
					shareIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					shareIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
					shareIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
					startService(shareIntent);
				}
    			break;
    		case 13: // Cancel download
    			// Cancelling needs a bound cache service; without one nothing is sent.
    			if (playlist != null) {
    				if (cacheService != null) {
    					audioItem = playlist.getItem(index);
    					if (audioItem != null)
    						cacheService.cancelDownload(audioItem.uri);
    				}    
    			}
    			break;
    		case 14: // Play
    		case 15:
    			// Groups 14 and 15 both start playback at the chosen index.
    			playTrack(index);
    			buildEventName();
    			getActivityTitleForAnalytics();
    			break;
    		case 16: // Pause
    			// Pause and stop act only when the service holds this list and the chosen row is
    			// its current track; any other row is ignored.
    			if (audioService == null || playlist == null)
    				break;
    			boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
    			if (!(currentList && playlist.isCurrentIndex(index)))
    				break;

    			audioService.playerType = 3;
				audioService.setAutoPlay(false);

				shareIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(shareIntent);
    			break;
    		case 17: // Stop
    			if (audioService == null || playlist == null)
    				break;
    			currentList = playlist.isSamePlaylist(audioService.getPlaylist());
    			if (!(currentList && playlist.isCurrentIndex(index)))
    				break;

    			audioService.playerType = 3;
				audioService.setAutoPlay(false);

				shareIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(shareIntent);
    			break;
    		case 18: // Restart
    			if (audioService == null || playlist == null)
    				break;
    			currentList = playlist.isSamePlaylist(audioService.getPlaylist());
    			boolean updateList = false;

				if (currentList && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// Restart stops the service's playback and sets the cache entry size to
					// 0, so the track is fetched again from the start.
					audioService.stopPlayback();

					if (cacheService != null)
						cacheService.setEntrySize(playlist.getUri(index), 0);
					updateList = true;
				} else {
					// A row that is not playing only has its cache entry size reset, which needs a
					// bound cache service.
					if (cacheService != null) {
						cacheService.setEntrySize(playlist.getUri(index), 0);
						updateList = true;
					}
				}
    			
    			// Rows are redrawn only when a cache entry was reset.
    			if (updateList) {
        			RecyclerView.Adapter cacheAdapter = playlistView.getAdapter();
    				if (cacheAdapter != null)
    					cacheAdapter.notifyDataSetChanged();
    			}
    			break;
    		case 19: // Delete cached file
    			if (playlist == null)
    				break;

    			audioItem = playlist.getItem(index);
    			if (audioItem == null)
    				break;               		

    			// Deleting works through the bound service or, failing that, by starting the cache
    			// service with the delete action.
    			if (cacheService != null) {
    				cacheService.deleteCache(audioItem.uri);
				} else {
					shareIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					shareIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
					startService(shareIntent);
				}
    			break;
    		default:
    			return super.onContextItemSelected(item);
    	}

    	// Every handled group reports the item as consumed, including cases that broke out early
    	// on a guard.
    	return true;
    }      

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the views, restores saved state, works out auto play and starts loading or
		// building the playlist.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio228634_activity_title);

		// The stub is replaced by the radio_controls layout; with View.NO_ID the inflated root
		// keeps the id from its own layout instead of taking a new one.
		ViewStub playerControlsStub = ((ViewStub) findViewById(R.id.music_controls));
		if (playerControlsStub != null) {
			playerControlsStub.setLayoutResource(R.layout.radio_controls);
			playerControlsStub.setInflatedId(View.NO_ID);
			View controlsView = playerControlsStub.inflate();
			if (controlsView == null)
				playerControlsStub.setVisibility(View.GONE);
		}

		// Each button is looked up only while its field is null; updatePlayButtons repeats the
		// same lazy lookup.
		if (playButton == null)
			playButton = ((ImageButton) findViewById(R.id.play));
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = ((ImageButton) findViewById(R.id.stop));
		if (stopButton != null)
			stopButton.setOnClickListener(this);

        // The layout must contain the recycler view, since it is used here without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
      	playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

		if (themeId == -1)
			themeId = AppInfo.getAppNameResId(this);
		
		boolean hasTrackInfo = false;
		
		// Restores the dialog, title and refresh-progress state; a non-null pendingItem marks a
		// lookup that was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingItem != null)
				hasTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressOnReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_ON_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		boolean hasNotification = false;

		if (intent != null) {
			// The auto-play index is read only on a fresh creation, so a rotation does not start
			// the track again; a launch from a notification turns off the pending auto play.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			hasNotification = intent.getBooleanExtra("fromNotification", false);
		}

		if ((savedInstanceState == null) && !hasNotification)
			autoPlayPending = true;
		else
			autoPlayPending = false;

		// A load is already running, so its result will come through the receiver; the flags are
		// computed only on a fresh creation because otherwise they were restored, and the refresh
		// progress is shown if the manager is expanding.
		if (Radio228634_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio228634_track_types, R.array.Radio228634_track_files);
			if (Radio228634_PlaylistManager.isExpanding(this))
				showRefreshAction();
		} else {
			// The assignment inside the condition stores the expandable result; an expandable list
			// is requested from the manager, which reports back by broadcast.
			if (playlistExpandable = Playlist.isExpandable(this, R.array.Radio228634_track_types, R.array.Radio228634_track_files)) {
				needRefreshAction = true;
				long maxAgeMillis;

				// With a track-info dialog showing or pending, the age limit is 0; otherwise it is
				// 86,400,000 ms.
				if (showingTrackInfo || hasTrackInfo)
					maxAgeMillis = 0;
				else
					maxAgeMillis = 24 * 60 * 60 * 1000; // Allow a cached list up to a day old
				
				intent = new Intent("com.mivorio.dev641680.app723642.Radio228634.PlaylistManager.action.LOAD", null, this, Radio228634_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio228634_playlist.json");
				intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(intent);
			} else {
				// A list that needs no expanding is built straight from the four resource arrays
				// and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio228634/radio_playlist_8";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
							R.array.Radio228634_track_files,
							R.array.Radio228634_track_titles,
							R.array.Radio228634_track_descriptions,
							R.array.Radio228634_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name becomes the list id that isSamePlaylist comparisons can match
				// against.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}

		// The hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// Apply the theme's default colors
		applyToolbarColor(0xffffffff);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				// OK and cancel both clear showingTrackInfo, so a recreated activity does not show
				// the dialog again.
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton) {
		                        	showingTrackInfo = false;
		                        }
		                    }
		                )
		                .setOnCancelListener(new DialogInterface.OnCancelListener() {
		            			public void onCancel(DialogInterface dialog) {
		            				showingTrackInfo = false;
	                            }
                        })
		                .create();
			break;
				case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the lookup and removes the dialog so the next
				// request builds it anew; without a running task, cancel only closes it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
			break;
			default:
				dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The share and refresh items are removed or kept according to the flags, and a queued
        // refresh-progress request is replayed once the refresh item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

    	if (shareAsAction) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	       	if (shareItem != null) {
    	       		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
    	       	}
    		}
    	} else
   			menu.removeItem(R.id.share);
    	
    	// refreshItem is kept only while a refresh is needed; otherwise the field is nulled so the
    	// progress helpers skip it.
    	if (needRefreshAction) {
        	refreshItem = menu.findItem(R.id.refresh);
        	if (startProgressOnReady)
				showRefreshAction();
        } else {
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
	public void onDestroy() {
		// Stops the blink, removes any pending progress update and cancels a lookup; the services
		// were already unbound in onStop, and only the service reference is dropped here.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
    	pendingItem = null;
		audioService = null;
	    super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		boolean handled = false;
		
	    switch (item.getItemId()) {
	    	// Always shows the no_current_track toast.
	    	case R.id.goto_current_track:
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		handled = true;
	    		break;
	    	case R.id.stop:
    			if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(intent);
    			}
    			handled = true;
    			break;
		    case R.id.refresh:
				// The scroll position and playback state are saved before the list is rebuilt.
				savePlaylistState();
				startPlaylistExpand();
				
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
		        // Create the text message with a string
		        String text = "";
				// With the service holding a track, the text is a listening-to line with its
				// now-playing text, skipped when that text is empty or equals no_track, followed
				// by the item URL when the item shows it.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track)))
							text = getString(R.string.listening_to, title);
					}

					// Add the item's URL when it should be shown
					AudioItem current = audioService.getCurrentItem();

					if (current != null) {
						if (current.showsUrl()) {
							if (text.length() > 0)
								text += " ";
							text += current.uri;
						}
					}
				} else {
					// Without a track in the service, the screen's current row is used, if there
					// is one.
					if (playlist != null && playlist.getCurrentIndex() != -1)
						text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
    			break;
    		case R.id.shuffle_mode_on:
    			// The shuffle items leave handled false, so the superclass also sees them at the
    			// end.
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    			break;
    		case R.id.shuffle_mode_off:
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    			break;
		    case R.id.repeat_mode_single:
		        if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
		    case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
		    default:
	            // Unknown items go straight to the superclass.
	            return(super.onOptionsItemSelected(item));
	    }
    	
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indices from the adapter are ignored.
		if (index < 0)
			return;

     	playTrack(index);
     	buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int index) {
		AudioItem audioItem;

		// Adds entries only for a valid index, with the index as the item id and the action as the
		// group id; the ringtone entry also needs a telephony-capable device.
		if (playlist != null && playlist.isValidIndex(index)) {
			audioItem = playlist.getItem(index);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed) {
				if (isPhoneCapable())
					menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onPause() {
		// Saves the scroll position and playback state on every pause.
		super.onPause();

		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs on each showDialog; the info dialog is filled from the trackInfo fields, and the
		// progress dialog starts the lookup for pendingItem.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;
					View view;

					// An empty title shows the track_has_no_title text; each of the other four
					// fields shows its heading, line and text only when non-empty and hides all
					// three otherwise.
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						textView.setText(((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle));

					view = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is queued with post instead of being applied directly, so
							// it runs after the new description has gone through layout.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
								    public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams are queried with StreamInfoTask unless their URI equals lastBadHtml, in
			// which case empty info is shown at once; other items read metadata from an asset or
			// from the stream.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isStatusChanged(item.uri)) {
						pendingItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio228634StreamInfoListener(this, item));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingItem = item;
				Radio228634TrackInfoListener listener = new Radio228634TrackInfoListener(this, item);
				// Asset items are opened through the asset manager; if the file cannot be opened,
				// the task state is cleared and a fallback runnable is posted.
				if (item.isAsset()) {
					MetadataLoader metadataLoader = new MetadataLoader(listener);
					trackInfoTask = metadataLoader;
					try {
						// Asset tracks are stored under the playlist's folder, if it has one
						String url = item.uri;
						// The path is the playlist folder joined with the item URL, or the bare URL
						// when there is no folder or the playlist is still loading. For example,
						// folder "music" and URL "a.mp3" give "music/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Radio228634TrackInfoFallbackRunnable(this, item));
						}
						return;
					}
				}
				// Non-asset, non-live items read their metadata from the URI.
				StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(listener);
				trackInfoTask = streamTrackInfoTask;
				streamTrackInfoTask.execute(new String[]{item.uri});
				return;
			}

			// Without a pending item an error runnable is posted instead.
			if (uiHandler != null) {
				uiHandler.post(new Radio228634TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int group, String permissions[], int[] results) {
		// The group is the request code given to requestPermissions; the item index comes from the
		// pending fields, and an empty result array, as from an interrupted request, sets nothing.
		switch (group) {
			case REQUEST_SET_RINGTONE_PERMISSION:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_PERMISSION:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_PERMISSION:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(group, permissions, results);
				break;
		}

		// The pending request is cleared after every result, including codes handled by the
		// superclass.
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable)
			AdManager.refresh();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is written only when non-null; the scroll offset is read from the live
		// dialog and written only while it is showing, so otherwise the restore uses the default
		// 0.
		if (pendingItem != null)
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}		
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_ON_READY, startProgressOnReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player mode is read again on each start so a change made elsewhere takes effect.
		streamType = PodcastPreferences.getPlayerMode(this);

		// BIND_AUTO_CREATE creates the service if it is not running; the connection callback then
		// sets serviceBound.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			Intent audioService;
			audioService = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
			audioService.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
			bindService(audioService, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start whenever it is not connected.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, keeping registrations paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.Radio228634.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev641680.app723642.Radio228634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev641680.app723642.Radio228634.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev641680.app723642.Radio228634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev641680.app723642.Radio228634.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// audioService keeps its reference across onStop, so after a restart this refreshes the
		// bar from it before the new connection arrives; on a first start it does nothing.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving.
		if (playlistExpandable) {
			if (!Radio228634_PlaylistManager.isSaving(this))
				savePlaylistToFile();
		}
		
		// The sync task is cancelled before the cache service it reads is unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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

		// These view references are dropped so they are looked up again next time; updatePlayerUi
		// also rewrites the title whenever trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textPrimaryColour) {
		// -1 means no swatch; otherwise the player controls take the toolbar colour, and the text
		// colour is applied in both cases.
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null)
				playerLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(textPrimaryColour);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Static access points that let other classes reach this activity's private track-info
	 * members.
	 */
	static void showTrackInfoOf(Radio228634 owner, AudioItem item, ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	// Clears the finished lookup, as showTrackInfo does.
	static void clearTrackInfoTask(Radio228634 owner) {
		owner.trackInfoTask = null;
		owner.pendingItem = null;
	}

	// New texts start at the top of the dialog.
	static void resetTrackInfoScroll(Radio228634 owner) {
		owner.trackInfoScrollY = 0;
	}

	// Drops the dialog built for the last track, so that showDialog builds it anew.
	static void removeTrackInfoDialog(Radio228634 owner) {
		owner.removeDialog(DIALOG_TRACK_INFO);
	}
	
	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds "Title (Artist, Album, Year)" from the parts that are present and appends the URL
		// when the item shows it. For example, title "Night", no artist, album "Live", year "1999"
		// gives "Night (Live, 1999)"; a missing title uses the bare URL instead. The result is
		// always wrapped in the listening_to string.
		String title = "";

		if (audioItem != null) {
			title = audioItem.title;
			if (title == null || title.length() == 0) {
				title = "";
				String text = audioItem.uri;

				if (text != null && text.length() > 0)
					title = audioItem.uri;
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", ";
							title += album;
						}
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasYear) {
						title += year;
					}

					title = title + ")";
				}

				if (audioItem.showsUrl()) {
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}
			}
		}

		return (getString(R.string.listening_to, title));
	}

	private static String buildEventName() {
		// Produces "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

    private void setRingtoneWithPermission(int permissionGroup, int index) {
		// The request is recorded first because the permission answer arrives later in
		// onRequestPermissionsResult, which reads the item index from these fields.
		pendingPermissionGroup = permissionGroup;
		pendingPermissionItem = index;

		// Without storage permission, a rationale dialog is shown if the platform asks for one,
		// otherwise the permission is requested directly; with it, the sound is set at once and
		// the pending request cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the recorded group as the request code, so the
										// answer comes back to the matching case in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Radio228634.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionGroup = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionGroup);
			}
		} else {
			switch (permissionGroup) {
				case REQUEST_SET_RINGTONE_PERMISSION:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_PERMISSION:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_PERMISSION:
					setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clears the lookup state first, then does all dialog work on uiHandler's thread, removing
		// the spinner before showing the result.
		trackInfoTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String listenStats = "";
					// Server details are used only when info is not the shared empty instance,
					// compared by identity; the server's song title goes under the track title
					// after two line breaks, and five lines of status, listener counts and bitrate
					// are built.
					if (info != null && info != ShoutcastInfo.empty()) {
						String crlf =  System.getProperty("line.separator");
						String serverName = info.getSongTitle();
						trackInfoTitle = item.title;
						if (serverName.length() > 0)
							trackInfoTitle += (crlf + crlf + serverName);

						listenStats = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
								getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else
						trackInfoTitle = item.title;

					// Artist, album and year are always blanked here, so only the title, server
					// stats and the item's description can show.
					trackInfoShoutcast = listenStats;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isStatusChanged(item.uri);
				}
			});
		}
	}
				
	// Show the given status text, if any, as a toast
    private void showToast(String status) {
    	if (status != null && status.length() > 0) {
    		// One toast is reused, so a new message replaces the text of the same toast.
    		if (statusToast == null)
    			statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		if (statusToast != null) {
    			statusToast.setText(status);
    			statusToast.show();
    		}
    	}
    }
      
    // True if the text differs from the last bad response received
	private boolean isStatusChanged(String newStatus) {
		// Null is never treated as changed.
		if (newStatus != null && !newStatus.equals(lastBadHtml))
			return true;
		else
			return false;
    }

	private boolean cacheFileExists(String fileName) {
		// False without a bound cache service or with an empty name; otherwise it checks the path
		// the service gives for that entry.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getEntryPath(fileName)).exists();
	}
    	
	private void showPermissionDialog(final String rationale, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}
	
	private boolean canWriteSettings() {
		boolean permission = true;

		// Before Android M, writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			permission = Settings.System.canWrite(this);

		return permission;
	}

	private void requestWriteSettingsPermission(final int permissionGroup, final int index) {
    	// The pending request is recorded before the dialog; OK opens the system write-settings
    	// screen for this package, and its result returns through onActivityResult with
    	// REQUEST_WRITE_SETTINGS_PERMISSION.
    	pendingPermissionGroup = permissionGroup;
    	pendingPermissionItem = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent;
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.mivorio.dev641680.app723642"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		});
	}

    private void setAsRingtoneOrSound(int index, int type) {
    	// Checks run in order, each ending with a toast: external storage mounted, a playlist, a
    	// valid index with an item, not a live stream, and for a ringtone a telephony-capable
    	// device.
    	if (!isExternalStorageMounted()) {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    		return;
    	}

    	if (playlist == null) {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}

    	AudioItem item = null;

    	if (playlist.isValidIndex(index))
    		item = playlist.getItem(index);
    	
    	if (item == null) {
    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	if (item.type.isLiveStream()) {
    		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// A ringtone can't be set on a device without telephony
		if (!isPhoneCapable()) {
			if (type == RingtoneManager.TYPE_RINGTONE) {
	    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    		return;
			}
    	}
    	
		// The service gets the item, the playlist folder and the RingtoneManager type.
		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
		serviceIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", type);
		startService(serviceIntent);
    }

	private String getSoundTypeName(int type) {
    	int typeName;
    	
    	switch (type) {
    		case RingtoneManager.TYPE_RINGTONE: // Ringtone
    			typeName = R.string.ringtone;
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION: // Notification sound
    			typeName = R.string.notification_sound;
    			break;
    		case RingtoneManager.TYPE_ALARM: // Alarm sound
    			typeName = R.string.alarm_sound;
    			break;
    		default:
    			// Only the three RingtoneManager types used in this class are accepted.
    			throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	
    	return(getString(typeName));
	}

    private void playTrack(int trackIndex) {
		// The index is moved on the local list even when no play request follows.
		Playlist playlist = this.playlist;
    	if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
    	
		// The item is taken from the adapter; no adapter, no item or no service ends here.
		PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
		AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(trackIndex);
		if (item == null)
    		return;
		if (audioService == null)
    		return;

		audioService.setPlaylist(this.playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		// This play intent carries only the track index; the service already has the list and
		// player type.
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
		startService(intent);

		// Nulling the title view makes updatePlayerUi rewrite the title from the service.
		trackTitleView = null;

    	// Without a connection, the same play intent is used to bind; with one, the bar is
    	// refreshed at once.
    	if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
    	} else {
    		updatePlayerUi();
    	}
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode is set on the service and on the list, then stored under REPEAT_MODE; commit
		// writes it synchronously.
		if (audioService != null)
			audioService.setRepeatMode(mode);
    	if (playlist != null)
    		playlist.repeatMode = mode;
    	
    	SharedPreferences settings = getPrefs();
    	if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
    	}

		if (message != null && message.length() > 0)
			showToast(message);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;
        // The service's list object is updated too, since it can be a different object from the
        // screen's list.
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
            serviceList.shuffleMode = mode;

        SharedPreferences settings = getPrefs();
    	if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
    	}

		if (message != null && message.length() > 0)
			showToast(message);
    }
    
    private SharedPreferences getPrefs() {
    	// The preferences file name is shared with any code that uses the same name, unlike
    	// getPreferences, which is private to this activity.
    	return (getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE));
    }
    
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
		// Priority: the screen's list, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
    	
		return shuffleMode;
    }

	private void updatePlayButtons(boolean playing) {
		// Exactly one of play and pause is shown; pause only while playing and while the service
		// holds this list.
		boolean show = false;

		if (playing) {
			if (isPlayingCurrentPlaylist())
				show = true;
		}

		if (playButton == null)
			playButton = ((ImageButton) findViewById(R.id.play));
		if (playButton != null) {
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		if (pauseButton != null) {
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isPhoneCapable() {
		boolean capable = true;
	    // A device with no TelephonyManager counts as capable; only PHONE_TYPE_NONE makes it
	    // incapable.
	    TelephonyManager telephony = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

	    if (telephony != null)
	    if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
	    	capable = false;
	    
	    return(capable);
	}

	private static boolean isExternalStorageMounted() {
	    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void refreshPlaylistView() {
		if (playlistView == null)
			return;

		// The adapter is created once and later just given the new list; the saved scroll position
		// is reapplied either way.
		if (playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio228634);

			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		// Auto play is handled only with both a list and a service; otherwise the flags stay for
		// the connection callback.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				// Same rule as the connection callback: track 0 starts only when the service is
				// stopped, or paused on another list.
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
					playTrack(0);
			} else {
				// With nothing pending, this returns before the flag is cleared.
				return;
			}

			// autoPlayTrack was already cleared above, so after this both requests are spent even
			// when no track was started, for example when the service was playing.
			autoPlayPending = false;
		}
	}

	// Brings a freshly loaded playlist in line with the one the audio service is playing
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist currentList = audioService.getPlaylist();

			if (currentList != null) {
				Playlist.prepare();

				// Index matching runs only when the service's list is a different object from the
				// new one. If the service plays an unrelated list, the method returns here and
				// neither the new list's index nor the service's list is changed.
				if (currentList != newList) {
					if (!currentList.isSamePlaylist(newList))
						return;

					// The service list's own index is kept if its item matches the service's
					// current item; otherwise that item is looked up in the new list, first as an
					// item and then by URI. For example, service index 4 holding X while the
					// service plays Y, with Y at 6 in the new list, gives 6.
					int replayIndex = currentList.getCurrentIndex();

					if (replayIndex == -1 || !AudioItem.areSame(currentList.getItem(replayIndex), audioService.getCurrentItem())) {
						// Look up the service's current track in the new list
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							replayIndex = newList.indexOf(currentItem);
							if (replayIndex == -1)
								replayIndex = newList.indexOfUri(currentItem.uri);
						} else {
							replayIndex = -1;
						}
					}

					// An index that is not valid in the new list leaves its current index
					// unchanged.
					if (newList.isValidIndex(replayIndex))
						newList.setCurrentIndex(replayIndex);
				}

				// The new list takes on the service's playback state so the rows draw it
				// correctly.
				newList.playbackState = audioService.getPlaybackState();
			}

			// The service also receives the new list when it had no list at all.
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	private void startPlaylistExpand() {
		// An empty-built list with this class as owner is placed in the manager first, then the
		// manager is asked to expand the four resource arrays into it and save the result to the
		// playlist file.
		Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio228634.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio228634_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio228634/radio_playlist_8";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio228634_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Radio228634_track_files);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio228634_track_titles);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio228634_track_descriptions);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio228634_track_types);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio228634_playlist.json");
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives, or
		// onStop hides it.
		showRefreshAction();
	}

	private void restoreScrollPosition() {
		// Reads listIndex from this activity's private preferences, 0 when it has not been saved.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (playlistLayoutManager != null)
				playlistLayoutManager.scrollToPosition(listIndex);
		}
	}

	private void savePlaylistState() {
    	if (playlistLayoutManager != null) {
			// The first fully visible row is stored; NO_POSITION, as for an empty list, becomes 0.
			int pos = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
				pos = 0;
    	
	    	SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    	if (settings != null) {
	        	SharedPreferences.Editor editor = settings.edit();
	        	if (editor != null) {
	        		editor.putInt("listIndex", pos);

	        		// The playback state name and current index are stored only when a list
	        		// exists.
	        		if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
	        		
	        		editor.commit();
	        	}
	    	}
    	}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service's list is the same as this screen's list, whether playing,
		// paused or stopped.
		boolean result = false;

		if (audioService != null && playlist != null)
			result = playlist.isSamePlaylist(audioService.getPlaylist());

		return (result);
	}

	private void savePlaylistToFile() {
		// The manager saves the list found in its static slot, so the slot is filled before the
		// service is started.
		Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio228634.PlaylistManager.action.SAVE", null, Radio228634.this, Radio228634_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio228634_playlist.json");
		Radio228634_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayerUi() {
		// Only updates the bar when the service holds this list; a position of -1 shows "0:00".
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing before posting keeps only one progress update queued, the next one
					// a second later.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String text) {
    	// statusText is set even when the view is missing, so the saved state still carries it.
    	statusText = text;
    	
    	if (trackTitleView == null)
    		trackTitleView = ((TextView) findViewById(R.id.track_title));
    	if (trackTitleView != null)
    		trackTitleView.setText(text);
	}

	private void setTimeText(String text) {
    	if (currentTimeView == null)
    		currentTimeView = ((TextView) findViewById(R.id.time_current));
		if (currentTimeView != null)
    		currentTimeView.setText(text);
	}

	// Shows the refresh progress now, or once the menu item exists
	private void showRefreshAction() {
		boolean pending;

		// Without the menu item, the request is kept in startProgressOnReady for
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressOnReady = pending;
	}

	private void hideRefreshAction() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		// Hiding also drops any request still waiting for the menu.
		startProgressOnReady = false;
	}

	/**
	 * Each tick flips the time view between visible and invisible; the Preparing, Stopped and
	 * Playing branches stop it and force the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
       
	private boolean blinkVisible = false;

    /**
     * Refreshes the seek bar and time from the service, and reposts itself a second later while
     * the service is playing, on the seek bar when present or else on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
    	public void run() {
        	if (audioService == null)
        		return;

        	if (seekBar != null) {
    			int seekPosition = audioService.getPosition();
        		if (seekPosition != -1) {
        			seekBar.setProgress(seekPosition);
        			setTimeText(TimeFormatter.format(seekPosition));
            	} else {
        			seekBar.setProgress(seekPosition);        			
        			setTimeText("0:00");
            	}

        		if (audioService.isPlaying())
            		seekBar.postDelayed(progressUpdater, 1000);
        	} else {
    			int seekPosition = audioService.getPosition();
        		if (seekPosition != -1) {
        			setTimeText(TimeFormatter.format(seekPosition));
            	} else {
        			setTimeText("0:00");
            	}

        		if (audioService.isPlaying())
    		        currentTimeView.postDelayed(progressUpdater, 1000);
    		}
        }
	};
    /**
     * Created while the activity is constructed, so it posts to that thread's looper.
     */
    private final Handler uiHandler = new Handler();

	/**
	 * Set from the display's rotation in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	private void applyToolbarColor(int textPrimaryColour) {
    	// Default to the toolbar theme's text colour
    	if (textPrimaryColour == 0xffffffff) {
    		// 0xffffffff acts as a marker for using the text colour of the toolbar theme; any
    		// other value is used as given.
    		int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    		if (toolbarId != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
		} else {
			primaryColor = textPrimaryColour;
		}
		// The secondary colour starts equal to the primary and is replaced with the toolbar
		// theme's secondary text colour when that theme exists.
		secondaryColor = primaryColor;
		
		// Only the primary colour is applied below, to the play, pause and stop icons and to the
		// title and time text.
		int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarId != 0)
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarId), primaryColor);
		
		// Buttons
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		// Track name
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(primaryColor);

    	// Current time
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setTextColor(primaryColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	// Brings the cache entries' states in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since the background work reads the playlist and both
		 * services through it.
		 */
		Radio228634 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;

			// Needs a list and a bound cache service; the first branch also reconciles playback
			// states using the audio service, and the second only checks files.
			if (playlist != null && activity.cacheService != null) {
				boolean storageReadable = DeviceStatus.isStorageAvailable();
				boolean networkAvailable = DeviceStatus.isNetworkAvailable();

				if (activity.audioService != null) {
					// Outside the service's list, an empty item stands in as the current item so
					// no row matches it.
					boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (activity.cacheService.hasEntry(url)) {
								CacheItem entry = activity.cacheService.getCacheItem(url);
								if (entry.cached) {
									// A cached entry whose file is missing or unreadable loses its
									// flag; a DOWNLOADED entry without the flag gets it back if
									// the file exists, or else drops to NONE.
									if (!(storageReadable && activity.cacheFileExists(entry.fileName))) {
										activity.cacheService.setEntryFlag(url, false);
										changed = true;
									}
								} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && activity.cacheFileExists(entry.fileName))
										activity.cacheService.setEntryFlag(url, true);
									else
										activity.cacheService.setEntryStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}

								// A QUEUED entry is downloaded again when the network is up; a
								// PLAYING or STREAMING entry that is not the service's current
								// item is set to STOPPED.
								CacheItem.CacheState status = entry.state;
								if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.cacheService.downloadFile(audioItem.uri);
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isCurrentList || !isCurrentItem)) {
									activity.cacheService.setEntryStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the service; when it is neither playing nor paused its status is
							// left unchanged.
							if (isCurrentList && isCurrentItem) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										newStatus = CacheItem.CacheState.STREAMING;
									else
										newStatus = CacheItem.CacheState.PLAYING;
								} else {
									if (!activity.audioService.isPaused())
										continue;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setEntryStatus(url, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the cached flag is brought in line with the
					// files, the same way as in the first branch.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.hasEntry(url)) {
								CacheItem entry = activity.cacheService.getCacheItem(url);
								if (entry.cached) {
									if (storageReadable && activity.cacheFileExists(entry.fileName))
										continue;
									activity.cacheService.setEntryFlag(url, false);
								} else {
									if (entry.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageReadable && activity.cacheFileExists(entry.fileName))
										activity.cacheService.setEntryFlag(url, true);
									else
										activity.cacheService.setEntryStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			// Boxed as Boolean because the task is a raw AsyncTask.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Runs on the UI thread; rows are redrawn only when something changed and the task was
			// not cancelled.
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
