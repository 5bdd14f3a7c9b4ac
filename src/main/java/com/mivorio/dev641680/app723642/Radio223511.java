/*
 * Runs the screen that lists a set of audio tracks and radio streams, plays them through a bound
 * AudioService, and keeps the play, pause, title and time controls in step with the service. The
 * track list is built straight from resource arrays, or, when a track needs expanding, by
 * Radio223511_PlaylistManager. The manager answers with local broadcasts, and
 * PlaylistManagerReceiver turns them into a new playlist that it also hands to the service.
 * onStart binds AudioService and AudioCacheService and registers three receivers, and onStop
 * saves, unbinds and unregisters them. Broadcasts, the one-second progressUpdater and the blink
 * timer change the controls only while this screen's playlist is the one the service holds. A
 * per-row context menu sets system sounds through a chain of permission callbacks, shares text,
 * opens a track info dialog filled by background lookups, and drives cache downloads.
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
 * Presents a list of audio tracks
 */
public class Radio223511 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {

	/**
	 * Turns the audio service's local broadcasts into control updates. Each broadcast is ignored
	 * unless this screen's playlist is the one the service holds, so playback started from another
	 * list leaves these views alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The check comes before the action is read, so error and position broadcasts are
			// dropped too while the service plays another list.
			if (!isCurrentPlaylistActive()) {
				return;
			}

			if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
				intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is null or is not a PlaybackState name,
				// so the sender must always put a valid name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is starting. The title comes from the service, the pause button
					// is shown, blinking stops, and the time is reset to 0:00 before the first
					// position arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// On stop the time resets. The title is blanked unless it already shows the
					// no-track string, so that text stays visible.
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					// updateNowPlayingUi also restarts the one-second progressUpdater when the
					// service reports it is playing.
					case Playing:
						updateNowPlayingUi();
						updatePlayButtons(true);
						stopTimeBlink();
						break;
					// While paused, the play button comes back and the time text blinks through
					// blinkTask until a later state stops it.
					case Paused:
						updatePlayButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}

				// Rows show per-track playback state, so the whole list is redrawn after any state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches format the same SEEK_POSITION value, 0 when the extra is absent.
				// Without a seek bar, only the time text changes.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String positionText = TimeFormatter.format(seekPosition);
					setCurrentTimeText(positionText);
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
					String positionText = TimeFormatter.format(seekPosition);
					setCurrentTimeText(positionText);
				}
			} else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string. While the service is
				// stopped, the new text is shown only if the title currently reads no-track;
				// otherwise the title is blanked, as in the Stopped case.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitleText(nowPlaying);

			} else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; an error broadcast without a message leaves
				// the title as it was.
				String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}


	/**
	 * Applies the results of Radio223511_PlaylistManager. The new list is read from the manager's
	 * static getCurrentPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev641680.app723642.Radio223511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old one. The service is pointed at the new list later only if it held nothing or
				// held this screen's list.
				final boolean updateAudioService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded list always gets repeat OFF. Shuffle keeps the current mode, which
				// getShuffleMode still reads from the old playlist at this point.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist returnedPlaylist = Radio223511_PlaylistManager.getCurrentPlaylist();
				if (returnedPlaylist != null) {
					playlist = returnedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs after the field is set to the new list, so inside syncServicePlaylist
					// the field and the argument are the same object.
					syncServicePlaylist(playlist);

					// Creates the adapter on first use or swaps in the new list, scrolls back to
					// the saved row, and may start a pending autoplay.
					refreshTrackList();

					// Writes the freshly loaded list back to the JSON file through the manager's
					// static current playlist.
					savePlaylistToManager();

					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// Restores the blinking time when the screen comes back to a track from this
					// list that is paused.
					if (audioService != null && isCurrentPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.mivorio.dev641680.app723642.Radio223511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list available, the manager is asked to expand the resource
				// arrays. The refresh animation this starts is ended by the PLAYLIST_EXPANDED and
				// ERROR_EXPANDING branches.
				loadPlaylistFromManager();
			} else if ("com.mivorio.dev641680.app723642.Radio223511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Takes the same steps as PLAYLIST_LOADED, except that the list is not saved here
				// and the now-playing controls are not refreshed. The expand request already
				// carries SAVE_AFTER_EXPANDING.
				final boolean updateAudioService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist returnedPlaylist = Radio223511_PlaylistManager.getCurrentPlaylist();
				if (returnedPlaylist != null) {
					playlist = returnedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshTrackList();

					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when the manager returned no playlist, so the refresh item does not
				// stay expanded after an empty result.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev641680.app723642.Radio223511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev641680.app723642.Radio223511.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on an unknown status name. Of the statuses, only
					// ERROR_EXPANDING has an effect: it ends the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	// Hands the loaded playlist to the audio service, keeping the service's current track if it plays the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// equals compares with the field playlist, which the receivers have already set to
				// newPlaylist. This branch runs when the service holds a different Playlist
				// object.
				if (!servicePlaylist.equals(playlist)) {
					// A service list that is not the same playlist is left alone, and the service
					// keeps it.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it points at the item the service is
					// playing. Otherwise that item is looked up in the new list, first by indexOf
					// and then by URI. For example, an index of -1 with the current item found at
					// row 2 gives serviceIndex 2.
					if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							serviceIndex = newPlaylist.indexOf(item);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					// An index that is still -1 or out of range leaves the new list's current row
					// as it was.
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// Copying the service's state lets saveScrollPosition store whether this list was
				// playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Joins title, then artist, album and year in parentheses, then the URI when showsUrl is true.
	 * An item with no title yields just its URI. The result is wrapped in the listening_to string,
	 * so a null item still yields that string with an empty argument. For example, title "Song",
	 * artist "Band", no album and year "1999" give "Song (Band, 1999)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				nowPlaying = item.title;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				if (showArtist || showAlbum || showYear) {
					nowPlaying += " (";
					if (showArtist) {
						nowPlaying += artist;
						if (showAlbum) {
							nowPlaying += ", " + album;
						}
						if (showYear) {
							nowPlaying += ", " + year;
						}
					} else if (showAlbum) {
						nowPlaying += album;
						if (showYear) {
							nowPlaying += ", " + year;
						}
					} else if (showYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				// The URI is appended only to titled items, because untitled items already show
				// the URI alone.
				if (item.showsUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		String text = getString(R.string.listening_to, nowPlaying);
		return text;
	}


	/**
	 * Maps the sound codes used by setSystemSound (1, 2 and 4) to display names. Menu type 3 is
	 * turned into 4 before reaching here, and any other value throws.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}


	/**
	 * Content view of dialog 2. It is kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll offset.
	 */
	View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. It is saved with the instance state and reapplied after
	 * the description text is set.
	 */
	int trackInfoScrollY;
	private static boolean sFirstLaunch = true;

	/**
	 * Texts shown by the info dialog. They are saved in the bundle so a recreated screen can fill
	 * the dialog again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched, saved as GettingTrackInfo. If it is present when the
	 * screen is restored, onCreate requests the playlist with a max age of zero.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup, kept so that cancelling the progress dialog and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL whose stream info last failed to load. isTrackChanged compares against it, and it is
	 * saved as LastBad7Html. volatile makes a write from another thread visible to the main
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 should show. The OK and cancel listeners clear it, and onPrepareDialog
	 * fills the view only while it is set.
	 */
	boolean showingTrackInfo;


	/**
	 * Builds the lowercase event name "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	// Clears the finished lookup, as showTrackInfo does.
	void dismissTrackInfoProgress() {
		infoTask = null;
		pendingItem = null;
	}

	// New texts start at the top of the dialog.
	void updateTrackInfoText() {
		trackInfoScrollY = 0;
	}

	// Drops the dialog built for the last track, so that showDialog builds it anew.
	void resetTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Posts its work to handler, which was created with the activity on the main thread, so the
	 * dialog calls always run there whoever calls this method.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Closes progress dialog 3 before info dialog 2 opens.
					removeDialog(3);
					// info is compared by reference with ShoutcastInfo.empty(), so only that exact
					// instance counts as having no info. A song title is put under the item title
					// after a blank line.
					if (info != null && info != ShoutcastInfo.empty()) {
						String separator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder builder = new StringBuilder();
						// A status of 0 shows offline and any other value shows online. Each
						// statistic fills its own resource string, one per line, with no separator
						// after the bitrate line.
						builder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator);
						builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator);
						builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator);
						builder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator);
						builder.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = builder.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream lookups give no artist, album or year, so onPrepareDialog hides those
					// rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog reuses the dialog built by onCreateDialog but calls
					// onPrepareDialog each time, which fills the view from the fields set just
					// above.
					showDialog(2);
					isTrackChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Back or a
	 * touch outside the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener yesNoListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, yesNoListener)
				.setNegativeButton(android.R.string.cancel, yesNoListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Tint for the bottom controls, replaced by applyThemeColor. The start value is white with
	 * alpha 0xdf, about 87 percent opaque.
	 */
	private int primaryColor = 0xdfffffff;

	/**
	 * Shows exactly one of play and pause: pause when the flag is true and this list is in the
	 * service, play otherwise. Each button is looked up again if its field is null.
	 */
	private void updatePlayButtons(boolean firstButtonsInSequence) {
		final boolean play = firstButtonsInSequence && isCurrentPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);

		}
		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True unless the URL is the one whose stream info last failed to load
	private boolean isTrackChanged(String url) {
		if (url == null) {
			return false;
		}

		// A null lastBadHtml makes every non-null URL count as changed.
		boolean isPendingLoad = !url.equals(lastBadHtml);
		return isPendingLoad;
	}

	/**
	 * Checks the file at the path that audioCacheService.getEntryPath returns. An unbound cache
	 * service or an empty name gives false.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getEntryPath(path)).exists();
	}

	/**
	 * Stores the request and asks the user to open the system screen for modifying settings.
	 * Request code 50 comes back to onActivityResult. pendingPermissionRequest holds the sound
	 * type and pendingPermissionType the row index.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionType = index;
		String writeSettingsPermissionRequest = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
				writeSettingsPermissionRequest,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The settings screen is opened for this app's own package.
								intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
								startActivityForResult(intent, 50);
								break;
							}
							default:
								// Any answer other than OK clears both pending values, so
								// onActivityResult has nothing to resume.
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				}
		);
	}

	/**
	 * One Toast is reused, so quick mode changes replace the shown text instead of queueing new
	 * toasts. Empty text is ignored.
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

	/**
	 * Looks the time view up on first use and again after it was cleared. The text is dropped if
	 * the layout has no such view.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Checks, in this order, external storage, playlist, a valid row, that the item is not a live
	 * stream, and telephony for ringtones. It shows a toast and stops at the first failure;
	 * otherwise it starts SetRingtoneService with the item, the playlist folder and the type code.
	 */
	private void setSystemSound(int index, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)
			);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// Only type 1 needs telephony; notification and alarm sounds go ahead on devices without a
		// phone.
		if ((!hasTelephony()) && ringtoneType == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
		serviceIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(serviceIntent);
	}

	/**
	 * Before API 23 writing settings needs no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Takes menu type 1, 2 or 3 and a row. Without storage permission it requests it with the type
	 * as the request code, first showing a rationale dialog when the system suggests one, and
	 * onRequestPermissionsResult finishes the job. With permission the sound is set at once.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int index) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionType = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String fileSaveRequest = getString(R.string.file_save_permission_request);
				showConfirmDialog(
						fileSaveRequest,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored type is the request code, so
										// onRequestPermissionsResult can tell the three sound
										// types apart.
										ActivityCompat.requestPermissions(Radio223511.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest
										);
										break;
									default:
										pendingPermissionRequest = -1;
										pendingPermissionType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType
				);
			}
		} else {
			// Menu type 3 is passed on as 4, the alarm code that getSoundTypeName accepts.
			switch (ringtoneType) {
				case 1:
					setSystemSound(index, 1);
					break;
				case 2:
					setSystemSound(index, 2);
					break;
				case 3:
					setSystemSound(index, 4);
					break;
				default:
					break;
			}
			// Cleared after a direct set, so a later permission result cannot repeat it.
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * A null TelephonyManager counts as having telephony; otherwise any phone type except
	 * PHONE_TYPE_NONE does.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	/**
	 * statusText mirrors the shown title, so the receivers can compare it with the no-track string
	 * and onSaveInstanceState can keep it.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * True only for MEDIA_MOUNTED, so read-only storage also fails the check.
	 */
	private static boolean isExternalStorageMounted() {
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return isMounted;
	}

	/**
	 * serviceBound is set by audioConnection. serviceBindRequested keeps onStart from binding a
	 * second time while a bind is pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean retainingInstance;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * These flags gate the ringtone, notification, alarm and share entries. onItemContextMenu adds
	 * an entry, and onContextItemSelected acts on it, only when its flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item is pinned or removed.
	 */
	private boolean shareActionEnabled = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Toast toast = null;

	/**
	 * The list this screen shows. After onServiceConnected adopts the service's matching list, it
	 * is the same object the service holds.
	 */
	private Playlist playlist;

	/**
	 * True when some track needs the playlist manager. Only then does onRestart refresh ads and
	 * onStop save the list.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayPending asks for row 0 on a fresh launch, and autoPlayTrack, from the AutoPlayTrack
	 * extra, asks for a given row. Both are consumed once the list and the service are both
	 * available.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * refreshItem is the toolbar refresh entry. startProgressWhenReady keeps a requested animation
	 * until the menu exists, and needRefreshAction decides whether the entry is kept.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Gives the manager a playlist built from only an id and the modes, then asks it to expand the
	 * four resource arrays and save the result to the JSON file. The toolbar shows progress until
	 * the expand result arrives.
	 */
	private void loadPlaylistFromManager() {
		Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio223511.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio223511_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio223511/radio_playlist_39";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The class name replaces the id assigned a few lines up, so the class name is the id that
		// takes effect.
		builder.id = getClass().getName();
		Radio223511_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Radio223511_track_files);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio223511_track_titles);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio223511_track_descriptions);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio223511_track_types);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio223511_playlist.json");
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The manager reads the list from its static current playlist, so the list is set before the
	 * service is started.
	 */
	private void savePlaylistToManager() {
		Intent intentToSave = new Intent("com.mivorio.dev641680.app723642.Radio223511.PlaylistManager.action.SAVE", null, this, Radio223511_PlaylistManager.class);
		intentToSave.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio223511_playlist.json");
		Radio223511_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intentToSave);
	}

	/**
	 * Set from the binders in audioConnection and cacheConnection. They are null until the first
	 * connection.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cache check started on each cache connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Reconciles cache entries with files on disk and with current playback, away from the main
	 * thread, and asks for a list redraw when an entry changed. It reads the owner's fields
	 * directly.
	 */
	private class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Radio223511 owner;

		public CacheSyncTask(Radio223511 radio223511) {
			owner = radio223511;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			// Becomes true whenever an entry's flag or state is written; starting a queued load
			// alone does not set it.
			boolean needsRefresh = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// When shouldKeep is false, every cached file counts as missing, so flagged
				// entries lose their flag. When shouldAutoDownload is false, queued items are not
				// started.
				boolean shouldKeep = DeviceStatus.isStorageAvailable();
				boolean shouldAutoDownload = DeviceStatus.isNetworkAvailable();
				if (owner.audioService != null) {
					boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When this list is not in the service, AudioItem.empty() is used as the
					// current item.
					AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isSameAsCurrent = item.isSameAs(currentItem);
							if (owner.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								boolean isAssociatedItemDownloaded = cacheItem.state == CacheItem.CacheState.DOWNLOADED;
								// A cached entry whose file is gone loses its cached flag. A
								// downloaded entry without the flag gets it if its file exists and
								// is reset to NONE if not.
								if (cacheItem.cached) {
									boolean fileExists = shouldKeep && owner.isCachedFileAvailable(cacheItem.fileName);

									if (!fileExists) {
										owner.audioCacheService.setEntryFlag(uri, false);
										needsRefresh = true;
									}
								} else if (isAssociatedItemDownloaded) {
									boolean fileExists = shouldKeep && owner.isCachedFileAvailable(cacheItem.fileName);

									if (fileExists) {
										owner.audioCacheService.setEntryFlag(uri, true);
									} else {
										owner.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
									}
									needsRefresh = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only with a network and only for
								// downloadable items that are not live. Rows still marked playing
								// or streaming that are not the current item go back to STOPPED.
								if (shouldAutoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.startLoad(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isSameAsCurrent)) {
									owner.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
									needsRefresh = true;
								}
							}

							// The current row follows the service: STREAMING or PLAYING while
							// playing, PAUSED while paused. A stopped service leaves the row's
							// state unchanged.
							if (isCurrentPlaylist && isSameAsCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.PLAYING);
									}
									needsRefresh = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run, and playback states are
					// left alone.
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean fileExists = shouldKeep && owner.isCachedFileAvailable(cacheItem.fileName);

									if (!fileExists) {
										owner.audioCacheService.setEntryFlag(uri, false);
										needsRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = shouldKeep && owner.isCachedFileAvailable(cacheItem.fileName);
									if (fileExists) {
										owner.audioCacheService.setEntryFlag(uri, true);
									} else {
										owner.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
									}
									needsRefresh = true;
								}
							}
						}
					}
				}
			}
			return needsRefresh;
		}

		@Override
		protected final void onPostExecute(Boolean needsRefresh) {
			// A cancelled task's result is not applied, and the redraw happens only when something
			// changed.
			if (!isCancelled() && needsRefresh && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Views are looked up lazily. onStop clears trackTitleView and seekBar, playTrackAt clears
	 * trackTitleView so updateNowPlayingUi sets the title again, and seekBar is found only by
	 * resetProgress.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private String statusText;
	/**
	 * Resource id of the app name used in share text. onCreate sets it while it is still -1.
	 */
	int channelId = -1;
	/**
	 * Sound type and row kept across the permission dialogs and result callbacks. A value of -1 in
	 * both means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	/**
	 * Swatch color painted on the bottom controls bar.
	 */
	private int toolbarColor;

	private int accentColor = 0xdfffffff;

	/**
	 * On connect, takes the service from the binder and refreshes the controls, then reconciles
	 * lists. An empty service list gets this screen's list; a matching one replaces this screen's
	 * copy, so both share one object; a different one keeps playing. Any pending autoplay runs
	 * last.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			// The reference can give null, which the checks below allow for.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateNowPlayingUi();

			if (audioService != null && isCurrentPlaylistActive()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startTimeBlink();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.playerType = 3;

					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// An explicit AutoPlayTrack row plays whatever the service is doing. Plain
				// autoplay starts row 0 only when the service is stopped, or paused on another
				// list.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	@Override
	public void onItemClick(int index) {
		if (index < 0) { return; }

		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * True only when the service and the playlist both exist and isSamePlaylist matches the
	 * service's list.
	 */
	private boolean isCurrentPlaylistActive() {
		boolean isCurrentOnService = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return isCurrentOnService;
	}

	/**
	 * Points the cache at its main file, merges this screen's cache file into it, then runs a
	 * CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAdditionalCache("Radio223511_cache.dat");
			cacheTask = new CacheSyncTask(Radio223511.this);
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			progressHandler = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible. titleBlinkOn holds the next
	 * visibility, and stopTimeBlink makes the view visible again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity on the main thread. showTrackInfo and the info lookup fallbacks
	 * post to it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Writes the service position to the seek bar and time text, and reposts itself every 1000 ms
	 * while the service plays. A position of -1 shows 0:00. The chain ends once playback stops,
	 * and updateNowPlayingUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int playSeconds = audioService.getPosition();
					if (playSeconds != -1) {
						seekBar.setProgress(playSeconds);
						String positionText = TimeFormatter.format(playSeconds);
						setCurrentTimeText(positionText);
					} else {
						seekBar.setProgress(playSeconds);
						String positionText = "0:00";
						setCurrentTimeText(positionText);
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int playSeconds = audioService.getPosition();
					if (playSeconds != -1) {
						String positionText = TimeFormatter.format(playSeconds);
						setCurrentTimeText(positionText);
					} else {
						String positionText = "0:00";
						setCurrentTimeText(positionText);
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	private CacheCallbacks progressHandler;

	/**
	 * Forces the time view visible after stopping, since a tick may have left it hidden.
	 */
	private void stopTimeBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Also finds the seek bar when its field is null, the only place it is looked up.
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
	 * Moves the list's current row first, even if nothing plays. If the adapter has an item there
	 * and the service exists, the list goes to the service and the play action starts with the row
	 * as TRACK_INDEX.
	 */
	private void playTrackAt(int newIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(newIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(newIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", newIndex);
				startService(intent);

				// Clearing the view field makes the next updateNowPlayingUi set the title from the
				// service.
				trackTitleView = null;

				// When the binding is gone, the play intent is reused to bind again. Otherwise the
				// controls refresh now.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}


	/**
	 * Each entry uses the row as its item id and the action as its group id, which
	 * onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
	 * invalid row gets no entries.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone also needs telephony, the same rule setSystemSound applies.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Prefers this screen's playlist mode, then the service's, and otherwise uses SEQUENTIAL.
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

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Does nothing unless this list is in the service. With a track, it sets the title only if the
	 * title view was cleared and shows the position. While playing, it removes pending
	 * progressUpdater runs before posting one, so only one chain runs.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isCurrentPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitleText(audioService.getNowPlayingText());
				}
				int playSeconds = audioService.getPosition();
				String time = playSeconds != -1 ? TimeFormatter.format(playSeconds) : "0:00";
				setCurrentTimeText(time);

				boolean isPlaying = audioService.isPlaying();
				if (isPlaying && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				String time = "0:00";
				setCurrentTimeText(time);
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then restores
	 * the saved row and, once the service exists, consumes any pending autoplay.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) { return; }

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio223511));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist == null || audioService == null) { return; }

		if (autoPlayTrack >= 0) {
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean isSame = playlist.isSamePlaylist(servicePlaylist);
			// Unlike onServiceConnected, an AutoPlayTrack row plays here only when the service is
			// stopped or paused on another list. The request is dropped either way.
			if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			if (!autoPlayPending) { return; }

			Playlist servicePlaylist = audioService.getPlaylist();
			boolean isSame = playlist.isSamePlaylist(servicePlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
				playTrackAt(0);
			}
		}
		autoPlayPending = false;
	}

	/**
	 * Scrolls to the row saved by saveScrollPosition in this activity's private preferences, or
	 * row 0 if none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, 0 when none is fully visible, plus the playlist state and
	 * current row. commit writes synchronously.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Shared file for the repeat and shuffle modes, separate from the per-activity preferences
	 * that hold the scroll row.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Before the menu exists, the request is kept in startProgressWhenReady and
	 * onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio223511_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return sHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		int resId = R.array.activity_000_classes;
		return getResources().getStringArray(resId);
	}

	private static ThemeChecker sHelper = new ThemeChecker();


	private int rotation = -1;




	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A swatch of -1 leaves the bar's color as it is, but the text tint is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int primary) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomBar != null) {
				bottomBar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(primary);
	}

	/**
	 * A primary of -1 means the text color of the toolbar theme is used; if that theme does not
	 * resolve, the old primaryColor stays. accentColor is then derived from primaryColor through
	 * the same theme, and primaryColor tints play, pause, stop and the two texts.
	 */
	private void applyThemeColor(int primary) {
		if (primary == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.primaryColor = primary;
			}
		} else {
			this.primaryColor = primary;
		}
		this.accentColor = this.primaryColor;

		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}

		ImageView thumbnail = (ImageView) findViewById(R.id.play);
		if (thumbnail != null) {
			thumbnail.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		thumbnail = (ImageView) findViewById(R.id.pause);
		if (thumbnail != null) {
			thumbnail.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		thumbnail = (ImageView) findViewById(R.id.stop);
		if (thumbnail != null) {
			thumbnail.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons and the list, restores dialog
	 * and title state, and decides autoplay. Then it builds the playlist from resources directly,
	 * or through the playlist manager when a track needs expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio223511_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's.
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

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not change the view's own
		// size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (channelId == -1) {
			channelId = AppInfo.getAppNameResId(this);
		}

		boolean networkReset = false;
		// Only a recreated screen restores these values. A pending info item means a lookup was
		// cut off, which later shortens the playlist max age to zero.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				networkReset = true;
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
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean startedFromNotification = false;
		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			// AutoPlayTrack is read only on a fresh start, so recreation does not replay it. A
			// start from the notification never autoplays row 0.
			autoPlayTrack = savedInstanceState == null ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			startedFromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !startedFromNotification;

		// While the manager is already working, no list is built here; only the refresh flags and
		// animation are set.
		boolean isLoading = Radio223511_PlaylistManager.isLoading(this);
		if (!isLoading) {
			boolean hasExpandableTrack = Playlist.isExpandable(this, R.array.Radio223511_track_types, R.array.Radio223511_track_files);
			playlistExpandable = hasExpandableTrack;
			if (hasExpandableTrack) {
				needRefreshAction = true;

				// The saved list may be up to one day old (86,400,000 ms is 24 × 60 × 60 × 1000).
				// When the screen returns with the info dialog open or a lookup pending, max age 0
				// is passed instead.
				long playlistExpiryTime = !showingTrackInfo && !networkReset ? 86400000L : 0L;

				Intent intentToLoad = new Intent("com.mivorio.dev641680.app723642.Radio223511.PlaylistManager.action.LOAD", null, this, Radio223511_PlaylistManager.class);
				intentToLoad.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio223511_playlist.json");
				intentToLoad.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistExpiryTime);
				startService(intentToLoad);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio223511/radio_playlist_39";
				// A list that needs no expanding is built from the files, titles, descriptions and
				// types arrays and shown at once.
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Radio223511_track_files,
						R.array.Radio223511_track_titles,
						R.array.Radio223511_track_descriptions,
						R.array.Radio223511_track_types
				);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshTrackList();
			}
		} else {
			// On recreation these flags came from the bundle, so they are recomputed only on a
			// fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio223511_track_types, R.array.Radio223511_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio223511_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}


		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is an
	 * indeterminate progress dialog: cancelling it stops the running lookup and removes the
	 * dialog, so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Removes the share and refresh items when their flags are off. Keeping refreshItem lets
	 * startRefreshAnimation expand it, and a request made before the menu existed is replayed
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
			// This item only shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.refresh:
				// Saves the scroll row first, so refreshTrackList can return to it after the
				// reload.
				saveScrollPosition();
				loadPlaylistFromManager();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.share:
				// The share text prefers the service's now-playing text plus URL, then this list's
				// current item, then a line naming the app.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying +=  currentItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, channelId));
				}


				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				processed = true;
				break;
			// The shuffle items leave processed false, so the superclass also sees them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
				break;
			default:
				break;
		}
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving here keeps the list position even if the activity is destroyed while in the
		// background.
		saveScrollPosition();

		retainingInstance = false;
	}

	/**
	 * The info dialog's scroll offset is read from the live view only while the dialog is shown;
	 * otherwise no offset is saved and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stops the blink and progress loops and cancels any info lookup before the activity goes.
	 * audioService is dropped so nothing reaches the service afterwards.
	 */
	@Override
	public void onDestroy() {
		if (blinkTask != null) {
			blinkTask.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Ads are refreshed on restart only for screens whose list is expandable.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Runs before each showing of a dialog. For 2 it fills the info view, hiding the heading,
	 * divider and text of each empty field; for 3 it starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Nothing is filled while showingTrackInfo is false.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty title shows the no-title string instead of a blank row.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleTextView.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout has measured the new text;
						// ScrollView clamps scrollTo to the content height it knows.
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = pendingItem;
			if (item != null) {
				// A live stream fetches stream info unless this URL failed last time, in which
				// case the dialog opens at once without it.
				if (item.type.isLiveStream()) {
					if (isTrackChanged(item.uri)) {
						pendingItem = item;
						StreamInfoTask task = new StreamInfoTask(new Radio223511StreamInfoListener(this, item));
						infoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					Radio223511TrackInfoListener callback = new Radio223511TrackInfoListener(this, item);
					// Asset items are read from the app's assets, under the playlist folder when
					// one is set. For example, folder "radio" and URI "a.mp3" open "radio/a.mp3".
					if (item.isAsset()) {
						MetadataLoader loader = new MetadataLoader(callback);
						infoTask = loader;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path =  folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							loader.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ioex) {
							// If the asset cannot be opened, the lookup state is cleared and the
							// fallback runnable is posted.
							ioex.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio223511TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						// Other items are read from their URI by a stream task.
						StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, an error runnable is posted instead.
				if (handler != null) {
					handler.post(new Radio223511TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Code 50 returns from the write-settings screen. If the grant now holds and a request is
	 * pending, the ringtone flow restarts with the stored type and row; otherwise the pending
	 * values are dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
						setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionType);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the menu type 1, 2 or 3. A grant sets the stored row's sound, mapping 3
	 * to code 4, and an empty result array does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionType, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionType, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared in every case, including codes passed to the superclass.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player mode is read from preferences again on each start.
		streamQuality = PodcastPreferences.getPlayerMode(this);

		// Bind to the audio service once
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start while it is not connected, and its connection
		// runs a fresh cache check.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Create receivers
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}


		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.Radio223511.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.Radio223511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.Radio223511.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.Radio223511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.Radio223511.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Brings the controls up to date if the service is already bound; otherwise
		// audioConnection does this when it connects.
		updateNowPlayingUi();

	}

	/**
	 * Saves an expandable list unless a save is already running, cancels the cache check, unbinds
	 * both services and unregisters the receivers, so no broadcast reaches the hidden screen.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio223511_PlaylistManager.isSaving(this)) {
			savePlaylistToManager();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			// serviceBindRequested is cleared too, so the next onStart binds again.
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Cancel receivers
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

		// Clearing these views makes them be looked up again when the screen returns.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}


	private PlayerMode streamQuality = PlayerMode.STREAM;


	@Override
	public void onClick(View v) {
		if (v == null) { return; }

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play always hands this screen's list to the service first, so it takes over from
				// another list. Playback resumes at the list's current row, or row 0 with no list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When another list is in the service, previous and next only move this list's current
			// row and redraw it, leaving playback alone.
			if (isCurrentPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Switches between SEQUENTIAL and SHUFFLE and confirms with a toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist, the mode counts
			// as OFF, so the first tap picks ONE_TRACK.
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
		}
	}

	/**
	 * Applies the mode to the service and to this list, stores it as REPEAT_MODE in the shared
	 * preferences, and shows the message if one is given. The options menu passes null to stay
	 * silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Unlike repeat, shuffle is written onto the service's playlist object rather than through a
	 * service call, then stored as PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The item id is the row and the group id the action. Groups 1 to 3 set sounds, asking for the
	 * write-settings grant first when it is missing; 4 shares; 6 opens the info lookup; the
	 * remaining groups drive downloads, the cache and playback of a row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An id of -1 marks an item not built with a row, which goes to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		boolean handled = true;

		switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String nowPlaying = buildNowPlayingText(selectedItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, channelId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						// showDialog(3) triggers onPrepareDialog, which starts the lookup for
						// pendingItem.
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A new request code for each download keeps each play PendingIntent
						// separate. With equal intents and codes, Android reuses one PendingIntent
						// and its extras.
						int pendingIntentId = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						Intent intentToPlayUri = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
						intentToPlayUri.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
						intentToPlayUri.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							intentToPlayUri.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intentToPlayUri.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX", Radio223511_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intentToPlayUri.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
						}
						// The play request also carries a PendingIntent that loads the saved
						// playlist file.
						Intent playlistLoadIntent = Radio223511_PlaylistManager.createLoadIntent(this, "Radio223511_playlist.json");
						intentToPlayUri.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						PendingIntent loadIntent = PendingIntent.getService(this, pendingIntentId, intentToPlayUri, 0);
						if (loadIntent != null) {
							// With the cache service bound, the download starts directly.
							// Otherwise a DOWNLOAD intent starts the service with the same
							// autoplay request.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, loadIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", loadIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						Intent intent;
						// Downloads without autoplay. A bound cache service is called directly,
						// and the break skips startService.
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
						} else {
							audioCacheService.startLoad(audioItem.uri);
							break;
						}
						startService(intent);
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; while it is unbound, this entry does
				// nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Deleting goes through a DELETE intent when the cache service is not
						// bound.
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrackAt(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop apply only to the row that is current in the service's copy of
				// this list.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean causedRefresh = false;
					// Sets the row's cache size to 0. If the row is the one playing, playback
					// stops first. The list is redrawn only when something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setEntrySize(playlist.getUri(index), 0);
						}
						causedRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setEntrySize(playlist.getUri(index), 0);
						causedRefresh = true;
					}

					if (causedRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				handled = false;
				break;
		}

		if (handled) {
			return true;
		}

		return super.onContextItemSelected(item);
	}

}
