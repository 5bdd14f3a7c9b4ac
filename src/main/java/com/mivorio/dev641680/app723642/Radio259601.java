/*
 * Shows a list of radio tracks defined in resource arrays, binds to an audio playback service and
 * an audio cache service, and controls playback by sending intents to the playback service. The
 * playlist comes either straight from the resource arrays or from a playlist manager service that
 * loads, expands and saves a JSON file and reports back through local broadcasts. Those
 * broadcasts, the playback service's state broadcasts and the two service connections all write
 * the shared playlist field and update the play/pause buttons, the title and the elapsed time.
 * onStart binds the services and registers the receivers, and onStop undoes both. Selected context
 * items open a track info dialog filled by background lookups, set a ringtone, notification or
 * alarm sound after the system-settings and storage permission steps, share text, or drive cache
 * downloads.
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
 * Implements the adapter's click and context-menu callbacks, so a row tap starts playback and a
 * long press builds the per-track menu. The activity itself is the click listener for the buttons
 * wired in onCreate.
 */
public class Radio259601 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceBound is true from onServiceConnected until a disconnect or the unbind in onStop.
	 * serviceBinding marks a bind that has already been requested, and onStart checks both flags
	 * so it does not bind twice while a connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries twice: once when
	 * onItemContextMenu adds them and again when onContextItemSelected handles them.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareActionAllowed = false;
	/**
	 * Holds Playlist.isExpandable for the track type and file arrays. It decides whether the
	 * playlist goes through the playlist manager, whether onStop saves it to file and whether
	 * onRestart refreshes ads. It is kept in the bundle across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from the notification. It is cleared by
	 * whichever of onServiceConnected and refreshPlaylistView first runs with both a playlist and
	 * a bound service, so the first-track auto-play decision is made once.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private static boolean enabled = true;
	/**
	 * pendingItem is the track whose info lookup is in progress, and pendingTask is the running
	 * lookup. Both are cleared when the info dialog is shown or the progress dialog is cancelled.
	 * pendingItem is also saved in the bundle under "GettingTrackInfo".
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	private MenuItem refreshMenuItem;
	/**
	 * refreshInProgress records that refresh progress should show while the menu item does not
	 * exist yet, so onCreateOptionsMenu shows it later. needRefreshAction keeps the refresh item
	 * in the menu at all.
	 */
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	private TextView titleView;
	private String statusText;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private static MivorioActivity.ThemeChecker activityHelper = new MivorioActivity.ThemeChecker();
	private AudioCacheService audioCacheService;
	private CacheCallbacks cacheHolder;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Holds a stream URI that isDifferentFromLast compares against, so a matching live stream gets
	 * no new Shoutcast lookup. It is kept across recreation under the bundle key "LastBad7Html",
	 * and volatile makes writes from other threads visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 means unset. onCreate fills it from AppInfo.getAppNameResId, and the share fallback text
	 * passes it to AppInfo.getAppName.
	 */
	int toolbarTheme = -1;
	/**
	 * Each of these request codes is passed to the permission APIs, stored in
	 * pendingPermissionRequest and used to choose the RingtoneManager type once permission is in
	 * place.
	 */
	private static final int SET_RINGTONE_PERMISSION = 1;
	private static final int SET_NOTIFICATION_PERMISSION = 2;
	private static final int SET_ALARM_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult recognises the return by
	 * this value.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * Ids of managed dialogs; showDialog, onCreateDialog and onPrepareDialog all switch on them.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;
	/**
	 * pendingPermissionRequest holds one of the SET_* codes and pendingPermissionType holds the
	 * playlist index of the chosen track. Both are -1 when no request is pending, and every
	 * finishing or cancelling path resets both together.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	private PlayerMode playerType = PlayerMode.STREAM;
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private int swatchColor;
	/**
	 * Tracks the blink phase: true while the elapsed time is hidden, so the next tick shows it
	 * again.
	 */
	private boolean timeHidden = false;
	/**
	 * A Handler created with no arguments binds to the looper of the thread that constructs it,
	 * here the main thread, so runnables posted to it can update views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" intent extra on a fresh launch; -1 means none.
	 * Whichever of onServiceConnected and refreshPlaylistView first has both a playlist and a
	 * service consumes it.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * State of the track info dialog. showTrackInfoDialog writes these fields, onPrepareDialog
	 * puts them into trackInfoView, and onSaveInstanceState and onCreate carry them across
	 * recreation. showingTrackInfo stays true from showing until OK or cancel.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	/**
	 * Receives the playback service. On connect it reconciles the activity's playlist with the one
	 * the service holds, and then applies any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder and its service reference is read. If that
			// reference yields null, the null checks that follow skip the playlist work.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			showsElapsedTime();
			updatePlaybackUi();
			// If the service is paused on this screen's playlist, the elapsed time resumes
			// blinking after the activity comes back.
			if (audioService != null && isPlayingOurPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the service already holds the same non-empty playlist, the activity
					// adopts the service's instance. Both then share one current index and
					// playback state, and the adapter is pointed at it too.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// If the service has no playlist or an empty one, it receives the activity's
					// playlist instead.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();
				// An explicit track index from the launch intent wins, and the return skips the
				// first-track rule below. For example, AutoPlayTrack = 3 plays index 3 whatever
				// the service was doing and clears both auto-play flags.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				// Plays the first track on a fresh launch only, as updateListAdapter does: when the
				// service is stopped, or paused on another playlist. autoPlayPending is false when the
				// activity is restored from a bundle or opened from the notification.
				if (autoPlayPending) {
					// && binds tighter than ||. A stopped service plays track 0; a paused service
					// plays it only when paused on another playlist. If the service is paused on
					// this same playlist, the paused track is left as is.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist)) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. The audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service. On connect it selects the cache files and starts a pass that
	 * reconciles the playlist's cache entries with that service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The current cache file is set before the merge call, so the merge of this screen's
			// own cache file runs with "audio_cache.dat" already selected.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAdditionalCache("Radio259601_cache.dat");
			// An AsyncTask instance can execute only once, so each connection creates a new one.
			// Its activity field must be set before execute because doInBackground reads it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio259601.this;
			cacheSyncTask.execute();
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The disconnect also drops cacheHolder along with the bound flag.
			cacheHolder = null;
			isCachingEnabled();
		}
	};

	// Blinks the elapsed time while playback is paused.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips visibility. With timeHidden false the view becomes invisible and the
			// flag turns true, and the next tick shows it again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
				timeHidden = !timeHidden;
			}
		}
	});

	/**
	 * Refreshes the position once and re-posts itself a second later only while the service
	 * reports playing, so the loop ends by itself when playback stops. updatePlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the time shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// When a seek bar exists, the loop is posted on the seek bar and this
						// branch returns before the text-only path below.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				showsElapsedTime();
				// setCurrentTimeText has looked currentTimeView up just before, so the postDelayed
				// below has a view whenever the layout contains R.id.time_current.
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(formatTime(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the "listening to" text for sharing from an item's own fields. Missing parts are
	 * skipped without leaving stray commas: title "Song", artist "A", no album and year "1999"
	 * gives "Song (A, 1999)", and album "B" alone gives "Song (B)". An item without a title falls
	 * back to its URI. A null item gives the format string applied to "".
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			String itemTitle = audioItem.title;
			String itemArtist = audioItem.artist;
			String itemAlbum = audioItem.album;
			String itemYear = audioItem.year;
			// Build "title (artist, album, year)"
			boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
			boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
			boolean hasYear = itemYear != null && itemYear.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				itemTitle += " (";
				if (hasArtist) {
					itemTitle += itemArtist;
					if (hasAlbum) {
						itemTitle += ", " + itemAlbum;
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else if (hasYear) {
						itemTitle += ", " + itemYear;
					}
				} else {
					if (hasAlbum) {
						itemTitle += itemAlbum;
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else if (hasYear) {
						itemTitle += itemYear;
					}
				}
				itemTitle += ")";
			}
			// When the item says to show its URL, the URI follows the title after one space.
			if (audioItem.showsUrl()) {
				if (itemTitle.length() > 0) {
					itemTitle += " ";
				}
				itemTitle += audioItem.uri;
			}
			nowPlayingText = itemTitle;
		} else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
			nowPlayingText = audioItem.uri;
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the pending request, then checks storage write permission. If it is granted, the
	 * ringtone is set at once. Otherwise either a rationale dialog appears before the system
	 * prompt or the system is asked directly. The system's answer arrives in
	 * onRequestPermissionsResult with this request code.
	 */
	private void requestRingtonePermission(final int requestCode, final int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int clicked) {
						switch (clicked) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field, which this method set
								// just before showing the dialog.
								ActivityCompat.requestPermissions(Radio259601.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, and any other button, drop the pending request so a
								// later result cannot act on it.
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
		} else {
			// We have the WRITE_EXTERNAL_STORAGE permission, go ahead and set the requested ringtone from the passed item
			switch (requestCode) {
				case SET_RINGTONE_PERMISSION:
					// trackIndex is a playlist position, and each request code maps to one
					// RingtoneManager type.
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_PERMISSION:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_PERMISSION:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request is finished here, so both pending values return to -1.
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Clears the lookup state and then posts the dialog work to the main-thread handler instead of
	 * running it inline. The posted work closes the progress dialog, fills the trackInfo fields
	 * and shows the info dialog.
	 */
	private void showTrackInfoDialog(AudioItem itemShowingInfo, ShoutcastInfo ssi) {
		pendingTask = null;
		pendingItem = null;
		final AudioItem item = itemShowingInfo;
		final ShoutcastInfo info = ssi;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					String shoutcast = "";
					// An info object that is the very instance ShoutcastInfo.empty() returns is
					// handled like null: only the item's title is used and there is no Shoutcast
					// block.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// A non-empty stream song title goes under the item title after a
							// blank line, built from two line separators.
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online. The listener counts and the bitrate
						// follow, one per line.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator + getString(R.string.metadata_current_listeners,
										Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
								+ lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
								+ lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
								+ lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// rows for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	/**
	 * Writes the mode into both the activity's playlist and the service's playlist object, then
	 * persists its name under "PLAYLIST_MODE" in the player preferences. A toast appears only when
	 * text is given; the menu paths pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service gets the mode through its own setter, while the activity's playlist field is set
	 * directly. The mode name is persisted under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button argument.
	 * Back or an outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Pause is shown and play hidden only while the service is playing this screen's playlist;
	 * playing another playlist counts as not playing here. Both buttons are looked up lazily and
	 * cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean ourPlaylistPlaying = isPlaying && isPlayingOurPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(ourPlaylistPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(ourPlaylistPlaying ? View.VISIBLE : View.GONE);
		}
	}

	// Seek bar display is not used by this player.
	private static boolean showsSeekBar() {
		return false;
	}

	/**
	 * Called from CacheSyncTask on a background thread. It is true only when the cache service is
	 * bound, the name is non-empty and a file exists at the path the service gives for that entry.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getEntryPath(fileName)).exists();
	}

	/**
	 * A null URL gives false. Any other URL gives true unless it equals lastBadHtml, so with
	 * lastBadHtml null every non-null URL passes.
	 */
	private boolean isDifferentFromLast(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Shows a dialog whose OK opens the system screen that grants this package the write-settings
	 * permission. onActivityResult then continues with the storage permission step using the
	 * recorded request and index.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackIndex;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int clicked) {
				switch (clicked) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds the activity's own playlist object, the new
				// playlist is handed over with its index untouched. When the service holds a
				// different playlist, the method returns without changing the service.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If the service's stored index does not point at its current item, the
					// current item is searched for in the new list, first as an item and then by
					// URI. For example, a current URI that now sits at position 5 makes 5 the new
					// current index.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
				// The new playlist takes over the service's playback state, so rows show playing
				// or paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service with no playlist yet gets the new one directly, without any index
			// matching.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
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

	// Elapsed time display is always used by this player.
	private static boolean showsElapsedTime() {
		return true;
	}

	/**
	 * A color of -1 means the text color of the toolbar theme. If that theme attribute is absent,
	 * primaryColor keeps its previous value. primaryColor then tints the play, pause and stop
	 * icons and colors the title and elapsed-time texts.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		accentColor = primaryColor;
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index with an
	 * item, not a live stream, and telephony when the type is ringtone. Only then is the item, the
	 * playlist folder and the type passed to SetRingtoneService. Each failed check shows a long
	 * toast.
	 */
	private void setRingtoneFromItem(final int which, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(which)) {
					audioItem = playlist.getItem(which);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Handle case where it's a Wifi-only tablet and someone tries to set a ringtone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view on first use; a layout without R.id.time_current makes the call do
	 * nothing.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	// Now playing text updates are always shown by this player.
	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * Moves the local current index, reads the item from the adapter, hands the playlist to the
	 * service and sends the play intent with TRACK_INDEX. Clearing titleView makes
	 * updatePlaybackUi fetch the now-playing text again. Without a bound service, the same intent
	 * is used to bind, and the UI refreshes once the connection arrives. recyclerView must already
	 * be set.
	 */
	private void playTrackAt(final int which) {
		if (playlist != null) {
			playlist.setCurrentIndex(which);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(which) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", which);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is kept for the bundle and for the Stopped check that decides whether to
		// blank the title.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	// Caching of tracks is not used by this player.
	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * PlaylistManagerReceiver applies this value, so a loaded or expanded playlist starts with
	 * repeat OFF whatever mode was chosen before.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps the three RingtoneManager types to labels. Any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelRes;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(labelRes);
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Places a playlist built without track arrays into the manager's static slot. It then asks
	 * the manager to expand that playlist from the four resource arrays and save the result to the
	 * JSON file, and shows refresh progress. The result comes back as a PLAYLIST_EXPANDED or ERROR
	 * broadcast.
	 */
	private void loadPlaylistFromResources() {
		Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio259601.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio259601_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio259601/radio_playlist_25";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio259601_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio259601_track_files);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio259601_track_titles);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio259601_track_descriptions);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio259601_track_types);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio259601_playlist.json");
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll position. After that it applies pending auto-play as onServiceConnected does. Here an
	 * explicit track plays only if the service is stopped or paused on another playlist. For
	 * example, a service paused on this playlist leaves AutoPlayTrack = 3 unplayed, but the index
	 * is still cleared.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio259601));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// With no explicit track and no pending first-launch play there is nothing to do,
				// so the method returns before clearing anything.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			// Reached from both branches, so auto-play is decided once per launch.
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPlayerPreferences() {
		// Shuffle and repeat modes are persisted in this named preferences file, separate from the
		// activity-private preferences that hold the list position.
		return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The mode is taken from the activity's playlist first, then from the service, and SEQUENTIAL
	 * is used when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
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
	 * Scrolls to the index saved under "listIndex" in the activity-private preferences; it is 0
	 * when none was saved.
	 */
	private void restoreListPosition() {
		int listIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row; -1, when no row is fully visible, becomes 0. With a
	 * playlist present it also saves the playback state name and the current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Makes the time visible again, so stopping mid-blink does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingOurPlaylist() {
		// True only when both the service and the playlist exist and the service holds the same
		// playlist by isSamePlaylist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install, so only newer
		// versions ask Settings.System.canWrite.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as able to ring. Only PHONE_TYPE_NONE, as on
		// Wi-Fi-only tablets, gives false.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh item's action view shows progress. If the menu is not built yet,
	 * refreshInProgress stays true so onCreateOptionsMenu calls this again.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		refreshInProgress = pending;
	}

	/**
	 * Collapses the progress view if the item exists and clears the pending flag in every case.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Does nothing unless the service holds this screen's playlist. The title is fetched only when
	 * titleView is null, which playTrackAt and onStop arrange. The position is shown at once, and
	 * the update loop restarts while playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingOurPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					// A copy already queued is removed first, so one update loop runs.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
	 * the save intent is sent.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.mivorio.dev641680.app723642.Radio259601.PlaylistManager.action.SAVE", null,
				this, Radio259601_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio259601_playlist.json");
		Radio259601_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row already gone, are
		// ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position, which onContextItemSelected reads back as the
	 * track index. The group id selects the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share. The ringtone entry also needs telephony.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio259601_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen, a granted permission continues with the storage
	 * step for the recorded track. If it is still denied, the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
	 * Pause and stop go straight to the service.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the local current index moves and the rows redraw, without
				// starting playback.
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode getShuffleMode
				// reports.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
				// the cycle starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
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
	 * The item id is the row position and the group id picks the action. Group 6 only records
	 * pendingItem and opens the progress dialog, and its onPrepareDialog starts the lookup.
	 * Handled groups return true; any other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int which = item.getItemId();
		if (which != -1) {
			int group = item.getGroupId();
			if (group == 6) {
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(which);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				return true;
			}
			Intent intent = null;

			switch (group) {
				case 1:
					if (ringtoneAllowed) {
						// Sound settings need two grants in order: write-settings through the
						// system screen, then storage through the permission prompt.
						if (canWriteSettings()) {
							requestRingtonePermission(SET_RINGTONE_PERMISSION, which);
						} else {
							requestWriteSettingsPermission(SET_RINGTONE_PERMISSION, which);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(SET_NOTIFICATION_PERMISSION, which);
						} else {
							requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION, which);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(SET_ALARM_PERMISSION, which);
						} else {
							requestWriteSettingsPermission(SET_ALARM_PERMISSION, which);
						}
					}
					break;
				case 4:
					if (shareAllowed) {
						String shareText = "";
						AudioItem audioItem = null;
						if (playlist != null) {
							audioItem = playlist.getItem(which);
							if (audioItem != null) {
								shareText = buildNowPlayingText(audioItem);
								// An empty share text falls back to "listening to" with the app
								// name.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, toolbarTheme));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
					break;
				case 11:
					// Download the track, then play it
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(which);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// PendingIntents that match an earlier one by intent and request code
							// reuse it, so each PendingIntent built here gets a new code from
							// IdGenerator.next.
							int requestCode = IdGenerator.next();
							Playlist pl = playlist;
							String trackTitle = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", which);
							playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
							if (pl != null) {
								playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", pl.id);
							}
							playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
									Radio259601_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", trackTitle);
							}

							Intent loadPlaylistIntent = Radio259601_PlaylistManager.createLoadIntent(this,
									"Radio259601_playlist.json");
							playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

							// Tell audio service to play this now downloaded track ...
							PendingIntent playPI = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPI != null) {
								// A bound cache service gets the download call directly; otherwise
								// the same request goes out as a DOWNLOAD intent that starts the
								// service.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, playPI);
								} else {
									final Intent cacheIntent = new Intent(
											"com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", playPI);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Download the track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(which);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Plain download without auto-play, sent by intent when the cache
							// service is not bound.
							if (audioCacheService == null) {
								intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;
				case 13:
					// Cancel the download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(which);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(which);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					// Stop
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					// Reload
					if (audioService != null && playlist != null) {
						boolean handled = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setEntrySize(playlist.getUri(which), 0);
							}
							handled = true;
						} else if (audioCacheService != null) {
							audioCacheService.setEntrySize(playlist.getUri(which), 0);
							handled = true;
						}
						if (handled) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete the cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(which);
						if (audioItem != null) {
							if (audioCacheService == null) {
								intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCache(audioItem.uri);
							}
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
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// The local broadcast manager is fetched first because onStart registers the receivers
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio259601_activity_title);

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			controls.setInflatedId(-1);
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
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
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// recyclerView is used without a null check here and in later methods, so the layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (toolbarTheme == -1) {
			toolbarTheme = AppInfo.getAppNameResId(this);
		}

		boolean showingOrPendingTrackInfo = false;
		// A recreated activity restores the dialog, title and refresh state. A pending lookup item
		// also counts as a dialog being shown for the reload decision below.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingOrPendingTrackInfo = showingTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingOrPendingTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The auto-play extra is honoured only on a fresh launch, so recreation after rotation
			// does not replay the track.
			autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = bundle == null && !fromNotification;

		// If the manager is idle, an expandable playlist is requested from the JSON file with a
		// maximum age of 24*60*60*1000 = 86,400,000 ms, or 0 while a dialog is showing. A plain
		// playlist is built from the arrays at once and shown.
		if (!Radio259601_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio259601_track_types, R.array.Radio259601_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = 24 * 60 * 60 * 1000L;
				if (showingOrPendingTrackInfo || showingTrackInfo) {
					// Don't reload even if more than a day old, if there's a dialog showing.
					maxAgeMillis = 0;
				}
				Intent startIntent = new Intent("com.mivorio.dev641680.app723642.Radio259601.PlaylistManager.action.LOAD",
						null, this, Radio259601_PlaylistManager.class);
				startIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
						"Radio259601_playlist.json");
				startIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(startIntent);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio259601/radio_playlist_25";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Radio259601_track_files,
						R.array.Radio259601_track_titles,
						R.array.Radio259601_track_descriptions,
						R.array.Radio259601_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy its result will arrive by broadcast. On a fresh start the
			// menu flags are computed here, since there is no bundle to restore them from.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio259601_track_types,
						R.array.Radio259601_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio259601_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 requests the color from the toolbar theme until onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}

	/**
	 * Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog fills
	 * them each time they show. trackInfoView is kept so onPrepareDialog and onSaveInstanceState
	 * can reach the dialog's views.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int clicked) {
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
			}
			case PROGRESS_DIALOG: {
				ProgressDialog d = new ProgressDialog(this);
				dialog = d;
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						// Cancelling the progress dialog stops a running lookup and removes the
						// dialog, so the next request builds it fresh. With no task nothing is
						// reset.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item stays in the menu only when shareActionAllowed is set, and the refresh
		// item only when needRefreshAction is set. Progress requested before the menu existed is
		// shown now.
		if (shareActionAllowed) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The menu is finished by the superclass's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// cancel(true) interrupts the lookup so its result does not reach an activity being
		// destroyed.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved first, so refreshPlaylistView can restore it after
				// the expansion broadcast.
				saveListPosition();
				loadPlaylistFromResources();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
			// The shuffle cases leave processed false, so the superclass also receives these
			// items.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			// This player has no current-track jump; it only shows a message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.share:
				String shareText = "";
				AudioItem audioItem = null;
				// The service's now-playing text is used unless it is the no_track placeholder,
				// followed by the item URI when the item shows its URL. Without a service track,
				// the playlist's current item is used, and the app name is the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					audioItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(audioItem);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, toolbarTheme));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				processed = true;
				break;
		}
		if (processed) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on pause keeps the list position and current track even if the process is later
		// killed.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the track info dialog's five sections, each shown only when its text is non-empty and
	 * hidden together with its heading and line otherwise. For the progress dialog, it starts the
	 * lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title shows the track_has_no_title string.
						String titleString = trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title);
						textView.setText(titleString);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView data = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (data != null) {
							data.setText(trackInfoArtist);
							data.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (data != null) {
							data.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					data = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (data != null) {
							data.setText(trackInfoAlbum);
							data.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (data != null) {
							data.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					data = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (data != null) {
							data.setText(trackInfoYear);
							data.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (data != null) {
							data.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					data = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (data != null) {
							data.setText(trackInfoShoutcast);
							data.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (data != null) {
							data.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					data = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (data != null) {
							data.setText(trackInfoDescription);
							data.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting the scroll lets it run after the new description is laid
								// out; scrolling earlier would be limited by the old height.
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
						if (data != null) {
							data.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case PROGRESS_DIALOG: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams get a Shoutcast lookup on their URI. Assets are read for tags
					// from their file descriptor, and other items get a stream track lookup. Each
					// lookup's listener holds the activity and the item.
					if (item.type.isLiveStream()) {
						// Only fetch Shoutcast data if this stream hasn't already failed to provide it.
						if (isDifferentFromLast(item.uri)) {
							pendingItem = item;
							StreamInfoTask task = new StreamInfoTask(new Radio259601StreamInfoListener(this, item));
							pendingTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfoDialog(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;
						Radio259601TrackInfoListener listener = new Radio259601TrackInfoListener(this, item);
						if (item.isAsset()) {
							MetadataLoader task = new MetadataLoader(listener);
							pendingTask = task;
							try {
								String fullName = item.uri;
								String folderName = playlist != null ? playlist.folder : null;
								// The asset path gets the playlist folder as a prefix: folder
								// "radio" and URI "a.mp3" open "radio/a.mp3".
								if (folderName != null && !"".equals(folderName)) {
									fullName = folderName + "/" + fullName;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
							} catch (IOException e) {
								// On failure the dialog still shows the item's own title and description,
								// so the progress dialog does not stay up.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Radio259601TrackInfoFallbackRunnable(this, item));
								}
							}
						} else {
							StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// There is no item to fetch, so the progress dialog is closed at once with a
					// message.
					if (handler != null) {
						handler.post(new Radio259601TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant sets the sound for the track index stored in pendingPermissionType; a denial does
	 * nothing. The pending values are cleared after either outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ad content is refreshed on restart only for expandable playlists.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys mirror those read in onCreate. The dialog's scroll offset is read from the live
		// view so it reopens at the same place.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player mode preference is read on each start.
		playerType = PodcastPreferences.getPlayerMode(this);

		// Binds with the START action and player type 3 unless a bind is already in progress or
		// done. UI setup continues in onServiceConnected.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start; onStop unregisters it and nulls
		// the field, so the next onStart registers it again.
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
			final IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev641680.app723642.Radio259601.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev641680.app723642.Radio259601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev641680.app723642.Radio259601.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev641680.app723642.Radio259601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev641680.app723642.Radio259601.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Does nothing until the service connects; the connection callback runs it again.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is written back to its JSON file unless the manager is already
		// saving or expanding.
		if (playlistExpandable && !Radio259601_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		// Cancelling the sync pass makes its loop stop at the next isCancelled check.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
		// The blink and the position refresh stop with the screen; onStart and the next service
		// connection start them again.
		stopBlinking();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Clearing the cached views makes the next start look them up again and makes
		// updatePlaybackUi refetch the title.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// A swatch of -1 leaves the controls' background alone. The text color always goes to
		// applyToolbarColor, where -1 again means the theme color.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Gives code outside the activity's body access to the private showTrackInfoDialog.
	 */
	static void showTrackInfoOf(Radio259601 owner, AudioItem item, ShoutcastInfo info) {
		owner.showTrackInfoDialog(item, info);
	}

	// Clears the finished lookup, as showTrackInfoDialog does.
	static void clearTrackInfoTask(Radio259601 owner) {
		owner.pendingTask = null;
		owner.pendingItem = null;
	}

	// New texts start at the top of the dialog.
	static void resetTrackInfoScroll(Radio259601 owner) {
		owner.trackInfoScrollY = 0;
	}

	// Drops the dialog built for the last track, so that showDialog builds it anew.
	static void removeTrackInfoDialog(Radio259601 owner) {
		owner.removeDialog(TRACK_INFO_DIALOG);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			// Whether the service should take the new playlist is decided before the field
			// changes: not when there is no service or it holds a different playlist. The shuffle
			// mode is read from the old playlist before it is replaced, so it carries over while
			// repeat resets to OFF.
			if ("com.mivorio.dev641680.app723642.Radio259601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio259601_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					// A playlist just loaded is saved back to the file at once.
					savePlaylistToFile();
					// updateService is true only when audioService was non-null at the check, so
					// the calls below have a service.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					showsSeekBar();
					showsElapsedTime();
					updatePlaybackUi();
					if (audioService != null && isPlayingOurPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCachingEnabled();
				}
				return;
			}
			// When the file could not be loaded, the playlist is rebuilt by expanding it from the
			// resource arrays.
			if ("com.mivorio.dev641680.app723642.Radio259601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadPlaylistFromResources();
				return;
			}
			// Same adoption as the load case but without saving, and the refresh progress ends.
			if ("com.mivorio.dev641680.app723642.Radio259601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio259601_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				hideRefreshAction();
				return;
			}
			// PLAYLIST_SAVED needs no action. For ERROR, only ERROR_EXPANDING ends the refresh
			// progress, and a status string that names no PlaylistStatus constant makes valueOf
			// throw.
			if (!"com.mivorio.dev641680.app723642.Radio259601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev641680.app723642.Radio259601.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays another playlist, so another screen's
			// playback does not change this one's controls.
			if (!isPlayingOurPlaylist()) {
				return;
			}
			if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
				intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title, the pause button and "0:00". Stopped resets
					// progress and blanks the title unless it already reads no_track. Playing
					// restarts the position loop through updatePlaybackUi. Paused starts the
					// blink. Rows redraw after every state.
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
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						showsSeekBar();
						showsElapsedTime();
						updatePlaybackUi();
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
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position comes from SEEK_POSITION and is 0 when absent.
					int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				showsElapsedTime();
				int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
				setCurrentTimeText(formatTime(position));
				return;
			}
			if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String text = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. A real text arriving while the service
				// is stopped and the title holds track text becomes "", so a stopped player does
				// not show a stale title.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// TRACK_CHANGED needs no action here; ERROR puts its message in the title line.
			if (!"com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the cached files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute. doInBackground reads this activity's fields
		 * from a worker thread.
		 */
		Radio259601 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = DeviceStatus.isStorageAvailable();
				boolean networkAvailable = DeviceStatus.isNetworkAvailable();
				if (activity.audioService != null) {
					boolean ourPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = ourPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every step, so the cancel from onStop ends
					// the pass early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setEntryFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setEntryFlag(uri, true);
									} else {
										activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!ourPlaylist || !isCurrent)) {
									activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (ourPlaylist && isCurrent) {
								CacheItem.CacheState playbackState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playbackState = CacheItem.CacheState.STREAMING;
									} else {
										playbackState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A current track that is neither playing nor paused keeps
										// the state set above, and changed is not set for it.
										continue;
									}
									playbackState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setEntryStatus(uri, playbackState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the cached flag and the DOWNLOADED state are
					// reconciled, and any entry that gets an update sets changed.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setEntryFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setEntryFlag(uri, true);
									} else {
										activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows redraw only when the pass changed something, was not cancelled and the list
			// view still exists.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
