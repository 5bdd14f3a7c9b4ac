/*
 * Runs a radio playlist screen. It builds a playlist from resource arrays, or gets one loaded or
 * expanded by the playlist manager service, shows it in a RecyclerView, and sends play, pause,
 * stop, next, previous and per-track commands to a bound AudioService as start-service intents. A
 * second bound AudioCacheService holds per-track cache entries, and CacheSyncTask brings their
 * flags and states in line with files on disk and with the player. Local broadcasts from the audio
 * service and the playlist manager update the title, elapsed time, play/pause buttons and list.
 * onStart registers them and binds both services, and onStop undoes all of it. Track info lookups
 * start behind a progress dialog and fill shared fields that the info dialog then displays.
 */
package com.mivorio.dev641680.app723642;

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
 * @noinspection CanBeFinal, unused, Convert2Lambda
 */
public class Shoutcastradio_1619726277_66c5bce622 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Walks every playlist item that has a cache entry, off the UI thread, and makes its cached
	 * flag and state match the disk and the audio service. It returns whether anything changed, so
	 * onPostExecute redraws the list only when needed. The creator must set activity before
	 * execute, as cacheServiceConnection does. The loop checks isCancelled on each item, so
	 * cancelling in onStop ends it early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			// Stays false when no entry needed a change, which keeps onPostExecute from redrawing
			// the list for nothing.
			boolean statusChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When storage is unavailable, every file check below counts as missing. Flagged
				// entries then lose their flag and downloaded ones go back to NONE.
				boolean useEviction = DeviceStatus.isStorageAvailable();
				// Queued downloads start only while the network is available. Otherwise they stay
				// QUEUED until a later sync.
				boolean useAutoDownload = DeviceStatus.isNetworkAvailable();
				if (activity.audioService != null) {
					// The service's current item is used only when the service plays this same
					// playlist. Otherwise the item from AudioItem.empty() is the comparison target
					// for isCurrent.
					boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem
							.empty();
					boolean isCurrent;
					boolean isCached;
					int i = 0;
					for (int count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						// A null slot is skipped without touching any cache entry.
						if (item == null) {
							continue;
						}
						String itemUri = item.uri;
						isCurrent = item.isSameAs(currentTrack);
						if (activity.audioCacheService.hasEntry(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
							// An entry flagged as cached whose file is gone, or whose storage is
							// unavailable, has its flag cleared.
							if (cacheItem.cached) {
								isCached = useEviction && activity.cacheFileExists(cacheItem.fileName);
								if (!isCached) {
									activity.audioCacheService.setEntryFlag(itemUri, false);
									statusChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								isCached = useEviction && activity.cacheFileExists(cacheItem.fileName);
								if (isCached) {
									activity.audioCacheService.setEntryFlag(itemUri, true);
								} else {
									activity.audioCacheService.setEntryStatus(itemUri, CacheItem.CacheState.NONE);
								}
								statusChanged = true;
							}
							CacheItem.CacheState cacheStatus = cacheItem.state;
							// Only cacheable items that are not live streams are downloaded from
							// the queue. A queued live stream keeps its QUEUED state.
							if (useAutoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
								// Start queued downloads
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if (cacheStatus == CacheItem.CacheState.PLAYING ||
									cacheStatus == CacheItem.CacheState.STREAMING) {
								// Rows still marked PLAYING or STREAMING that are no longer the
								// service's current track of this playlist are set to STOPPED, so
								// at most the current row shows an active state.
								if (!playlistIsCurrent || !isCurrent) {
									activity.audioCacheService.setEntryStatus(itemUri,
											CacheItem.CacheState.STOPPED);
									statusChanged = true;
								}
							}
						}
						// This runs even for items without a cache entry. While the service plays,
						// the current track is STREAMING or PLAYING depending on isStreaming, and
						// while paused it is PAUSED. A stopped service leaves its state as it was.
						if (playlistIsCurrent && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setEntryStatus(
											itemUri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setEntryStatus(
											itemUri, CacheItem.CacheState.PLAYING);
								}
								statusChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setEntryStatus(
										itemUri, CacheItem.CacheState.PAUSED);
								statusChanged = true;
							}
						}
					}
				} else {
					// Without a bound audio service, only the file checks run. No playback states
					// are set and no queued downloads are started.
					boolean isCached;
					int i = 0;
					for (int count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUri = item.uri;
						if (activity.audioCacheService.hasEntry(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
							if (cacheItem.cached) {
								isCached = useEviction && activity.cacheFileExists(cacheItem.fileName);
								if (isCached) {
									// A flagged entry whose file still exists needs no change, so
									// the rest of this iteration is skipped.
									continue;
								}
								activity.audioCacheService.setEntryFlag(itemUri, false);
								statusChanged = true;
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								isCached = useEviction && activity.cacheFileExists(cacheItem.fileName);
								if (isCached) {
									activity.audioCacheService.setEntryFlag(itemUri, true);
								} else {
									activity.audioCacheService.setEntryStatus(itemUri, CacheItem.CacheState.NONE);
								}
								statusChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService pendingService = activity.audioCacheService;
			}
			return statusChanged;
		}

		/**
		 * Runs on the UI thread after doInBackground. A cancelled task or an unchanged cache
		 * leaves the list alone. Otherwise the whole adapter is notified, because the changed rows
		 * are not tracked.
		 */
		@Override
		protected void onPostExecute(Boolean statusChanged) {
			if (!isCancelled() && statusChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Points back to the owning activity for every field and method the task reads. It must be
		 * assigned before execute, or doInBackground fails on its first access.
		 */
		Shoutcastradio_1619726277_66c5bce622 activity;
	}

	/**
	 * Created and started each time the cache service connects, then cancelled and cleared in
	 * onStop.
	 */
	private Shoutcastradio_1619726277_66c5bce622.CacheSyncTask cacheSyncTask;

	/**
	 * Builds the share text for one item: the title, then any of artist, album and year in
	 * brackets separated by commas, then the uri when showsUrl is true. An item with no title uses
	 * its uri alone. The result is formatted into R.string.listening_to. A null item, or one with
	 * neither title nor uri, formats an empty string into that template.
	 */
	private String getListeningToText(AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			String itemText = item.title;
			if (itemText != null && itemText.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
				// With only an album "B" it gives "Song (B)". Without artist, album or year, no
				// brackets are added.
				if (hasArtist || hasAlbum || hasYear) {
					itemText += " (";
					if (hasArtist) {
						itemText += artist;
						if (hasAlbum) {
							itemText += ", " + album;
						}
						if (hasYear) {
							itemText += ", " + year;
						}
					} else if (hasAlbum) {
						itemText += album;
						if (hasYear) {
							itemText += ", " + year;
						}
					} else if (hasYear) {
						itemText += year;
					}
					itemText += ")";
				}
				// When the item plays from a web address, the item uri is appended after a space.
				if (item.showsUrl()) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += item.uri;
				}
				listeningTo = itemText;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}
		listeningTo = getString(R.string.listening_to, listeningTo);
		return listeningTo;
	}

	/**
	 * Sets a track as ringtone, notification sound or alarm, asking for storage write permission
	 * first if needed. Request codes 1, 2 and 3 match the context menu groups and the cases in
	 * onRequestPermissionsResult. The item position is kept in pendingRingtoneType so that it
	 * survives the permission round trip. If permission is already granted, it acts at once.
	 * Otherwise it shows a rationale dialog or asks the system directly.
	 */
	private void requestRingtoneAfterPermission(int requestCode, int itemPosition) {
		pendingPermissionCode = requestCode;
		pendingRingtoneType = itemPosition;
		int permission = ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE");
		// Permission already held, so the ringtone is set now. A request code other than 1, 2 or 3
		// does nothing here.
		if (permission == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			case 1:
				setRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			// The stored request is cleared once handled, so a later onActivityResult or
			// permission result cannot replay it.
			pendingPermissionCode = -1;
			pendingRingtoneType = -1;
		} else {
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE");
			// When the system says a rationale should be shown, OK asks again with the stored
			// code, and Cancel or dismissing drops the stored request.
			if (shouldShowRationale) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener retryRequest = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionCode = -1;
							pendingRingtoneType = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Shoutcastradio_1619726277_66c5bce622.this,
									new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
									pendingPermissionCode);
							break;
						default:
							pendingPermissionCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showPermissionDialog(message, retryRequest, cancelListener);
			} else {
				// No rationale is needed, so the system prompt appears at once. Its answer comes
				// back to onRequestPermissionsResult with the same request code.
				ActivityCompat.requestPermissions(this,
						new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		}
	}

	/**
	 * Shows the finished lookup for item. Clearing trackInfoTask and pendingInfoItem first means
	 * onSaveInstanceState no longer saves the lookup as running. The dialog work is posted to
	 * uiHandler, which was created with the activity and so runs on its thread. There it removes
	 * progress dialog 3, fills the info fields, resets the scroll and shows info dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog discards the managed progress dialog, so the next showDialog(3)
					// builds a new one through onCreateDialog.
					removeDialog(3);
					setShoutcastTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Static bridge that lets the lookup listener classes reach the private showTrackInfo of a
	 * given activity.
	 */
	static void invokeShowTrackInfo(Shoutcastradio_1619726277_66c5bce622 owner, AudioItem item, ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	// Clears the finished lookup, as showTrackInfo does.
	static void invokeResetTrackInfo(Shoutcastradio_1619726277_66c5bce622 owner) {
		owner.trackInfoTask = null;
		owner.pendingInfoItem = null;
	}

	// New texts start at the top of the dialog.
	static void invokeUpdateTrackInfoViews(Shoutcastradio_1619726277_66c5bce622 owner) {
		owner.trackInfoScrollY = 0;
	}

	// Drops the dialog built for the last track, so that showDialog builds it anew.
	static void invokeRefreshTrackInfoDialog(Shoutcastradio_1619726277_66c5bce622 owner) {
		owner.removeDialog(2);
	}

	/**
	 * Fills the info fields for a stream. With null info, or the object returned by
	 * ShoutcastInfo.empty() (compared by reference), only the item title and description are set.
	 * Otherwise the song title follows the item title after two line separators. The stream
	 * section lists status, current and unique listeners, peak, maximum and bitrate, one per line.
	 * Artist, album and year are emptied, so onPrepareDialog hides those sections.
	 */
	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
		String description;
		if (info == null || info == ShoutcastInfo.empty()) {
			trackInfoTitle = item.title;
			description = "";
		} else {
			description = "";
			String eol = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + eol + eol +
						info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Any non-zero status counts as online, and zero counts as offline.
			description += getString(info.status != 0 ? R.string.metadata_status_online :
					R.string.metadata_status_offline);
			description += eol;
			description += getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners);
			description += eol;
			description += getString(R.string.metadata_peak_listeners, info.peakListeners);
			description += eol;
			description += getString(R.string.metadata_max_listeners, info.maxListeners);
			description += eol;
			description += getString(R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoShoutcast = description;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Fills the info fields from the item alone and shows info dialog 2 directly. Unlike
	 * showTrackInfo, it does not post to uiHandler or remove progress dialog 3, so it must be
	 * called on the UI thread.
	 */
	private void showBasicTrackInfo(AudioItem item) {
		trackInfoTitle = item.title;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = item.description;
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(2);
	}

	/**
	 * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
	 * be the same object. It saves the mode name under PLAYLIST_MODE with a synchronous commit and
	 * shows the message only when it is non-empty. The menu handlers pass null to skip the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Like setShuffleMode, but the service gets the mode through setRepeatMode and the name is
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service and carries over the service's current
	 * track and playback state. If the service's playlist is not the activity's current one and
	 * not the same playlist as the new one, it returns without handing anything over. With no
	 * service playlist, the new one is handed over as it is.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is reused only when its item there is the
					// service's current item. Otherwise the new playlist is searched for that
					// item, first by item and then by uri. Example: the service plays a track
					// whose uri is at position 5 of the new list, so index 5 becomes current. With
					// no current item the index stays -1.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
							audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentTrack = newPlaylist.indexOf(serviceItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index of -1, or one outside the new playlist, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. The
	 * cancel listener covers back and taps outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
																		DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Shows pause instead of play only when the caller reports playing and the service is playing
	 * this playlist. Either button is looked up lazily and skipped if the layout lacks it.
	 */
	private void updatePlayPauseButtons(boolean playButtonPressed) {
		boolean usingPlayer = playButtonPressed && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (usingPlayer) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (usingPlayer) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resolves the entry's file name through the cache service and checks that the file exists. An
	 * unbound service or a null or empty name gives false. CacheSyncTask calls it off the UI
	 * thread.
	 */
	private boolean cacheFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getEntryPath(path)).exists();
	}

	/**
	 * True for a non-null uri other than the one stored in lastBadHtml. A null uri gives false,
	 * which sends a live stream straight to the basic info display in onPrepareDialog.
	 */
	private boolean hasNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Explains why settings access is needed and stores the pending request. OK opens the system
	 * write-settings screen for this package with request code 50, the code onActivityResult
	 * checks before resuming through requestRingtoneAfterPermission. Cancel, the negative button
	 * and dismissing all drop the stored request.
	 */
	private void requestWriteSettingsThenSetRingtone(int requestCode, int itemPosition) {
		pendingPermissionCode = requestCode;
		pendingRingtoneType = itemPosition;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener settingsRequest = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionCode = -1;
					pendingRingtoneType = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent request = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					request.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
					startActivityForResult(request, 50);
					break;
				default:
					pendingPermissionCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelDialog = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showPermissionDialog(message, settingsRequest, cancelDialog);
	}

	/**
	 * Reuses a single Toast, created on first use, and updates its text for each message. Null or
	 * empty messages are ignored.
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
	 * Works out the toolbar foreground color and tints the radio controls with it. A value of -1
	 * means no color was supplied. The text color of the toolbar theme is used then, or the
	 * previous toolbarSecondaryColor if there is no such theme. toolbarColor is derived from the
	 * same theme when present. The play, pause and stop icons, the title and the elapsed time all
	 * get toolbarSecondaryColor.
	 */
	private void applyToolbarColors(int themeSecondaryColor) {
		int secondaryColor;
		if (themeSecondaryColor != -1) {
			secondaryColor = themeSecondaryColor;
		} else {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			} else {
				secondaryColor = toolbarSecondaryColor;
			}
		}
		toolbarSecondaryColor = secondaryColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			toolbarColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId),
					secondaryColor);
		} else {
			toolbarColor = secondaryColor;
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackText = (TextView) findViewById(R.id.track_title);
		if (trackText != null) {
			trackText.setTextColor(toolbarSecondaryColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(toolbarSecondaryColor);
		}
		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(toolbarSecondaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream, and telephony is present for the ringtone type. The first
	 * failed check shows its own long toast. If all pass, SetRingtoneService gets the item, the
	 * playlist folder and the type, and reports back through the broadcasts SetRingtoneReceiver
	 * listens for. A position of -1 from a cleared request fails the index check and shows the
	 * selected-item error.
	 */
	private void setRingtone(int itemPosition, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
			if (item != null) {
				Intent intent;
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG)
							.show();
				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The view is looked up on first use and the text is dropped if the layout lacks it.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Makes trackIndex current, takes the item from the adapter, hands the playlist to the service
	 * with autoplay off, and sends the play action with TRACK_INDEX. If the service is not bound
	 * yet, the same intent is used to bind, and updateNowPlayingState runs when the connection
	 * arrives. Otherwise it runs now. If the adapter has no item at that index, nothing is sent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// updateNowPlayingState writes the title only while this view reference is null, so
			// clearing it makes the title refresh for the new track.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingState();
			}
		}
	}

	/**
	 * statusText is kept even when the view is missing, because onSaveInstanceState stores it and
	 * onCreate restores it into the title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display labels. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeStringId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			typeStringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeStringId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeStringId = R.string.ringtone;
			break;
		default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeStringId);
	}

	/**
	 * Lower-cases the type word and appends a suffix, so the result is "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Gives the playlist manager a playlist built with this screen's name, modes and owner class
	 * but no resources, then asks it to expand the four track arrays and save the result to this
	 * screen's JSON file. The refresh animation runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1619726277_66c5bce622.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Shoutcastradio_1619726277_66c5bce622_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Shoutcastradio_1619726277_66c5bce622/radio_playlist_32";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Shoutcastradio_1619726277_66c5bce622_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
				R.array.Shoutcastradio_1619726277_66c5bce622_track_files);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Shoutcastradio_1619726277_66c5bce622_track_titles);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Shoutcastradio_1619726277_66c5bce622_track_descriptions);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Shoutcastradio_1619726277_66c5bce622_track_types);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1619726277_66c5bce622_playlist.json");
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first call, with this activity as context and both listeners, and
	 * after that only swaps its playlist. It then restores the saved scroll row. The auto-play
	 * that follows happens once: an explicit autoPlayTrack comes first and is reset to -1,
	 * otherwise track 0 is played if autoPlayFirst is set. Without a bound service, both flags are
	 * left for the service connection to handle.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_shoutcastradio_1619726277_66c5bce622));
		} else {
			PlaylistAdapter adapter= (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts if the service is stopped, or is
				// paused on a different playlist. A paused track of this playlist is never taken
				// over.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * A named preferences file. Any component opening the same name sees the shuffle and repeat
	 * modes saved here.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the playlist's mode, else the service's, else SEQUENTIAL.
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
	 * Reads the row stored by saveScrollPosition from this activity's own preferences, starting at
	 * row 0 if none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int topPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topPosition);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
	 * playlist's playback state and current index. Nothing is saved before the layout manager
	 * exists.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1) {
				topIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);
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
	 * The gate for broadcasts and transport commands: true only when the service is bound, a
	 * playlist exists, and the service's playlist is the same playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists only from API 23, so older releases are treated as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before the options menu exists, the start is only recorded in progressStartPending.
	 * onCreateOptionsMenu runs it later, and onSaveInstanceState keeps the flag across recreation.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is fetched only when
	 * trackTitleView is null, as after onStop or playTrack. A position of -1 shows "0:00". While
	 * playing, any pending positionUpdater is removed before one is posted after 1000 ms, so only
	 * one update chain runs.
	 */
	private void updateNowPlayingState() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String elapsedTime = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeText(elapsedTime);
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(positionUpdater);
					timeCurrentView.postDelayed(positionUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist reaches the manager through the static setCurrentPlaylist, so it must be set
	 * before the SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1619726277_66c5bce622.PlaylistManager.action.SAVE",
				null, this, Shoutcastradio_1619726277_66c5bce622_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1619726277_66c5bce622_playlist.json");
		Shoutcastradio_1619726277_66c5bce622_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String activityTitle = getString(R.string.Shoutcastradio_1619726277_66c5bce622_activity_title);
		return activityTitle;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String activityType = "Radio";
		return activityType;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		boolean handleCustomWindowColor = false;
		return handleCustomWindowColor;
	}

	@Override
	protected boolean isToolbarEnabled() {
		boolean isToolbarEnabled = true;
		return isToolbarEnabled;
	}

	@Override
	protected boolean isDetailActivity() {
		boolean isDetailActivity = false;
		return isDetailActivity;
	}

	/**
	 * Delegates to the shared static ThemeChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Encodes the action in the group id and the row position in the item id.
	 * onContextItemSelected reads both back. Track info is offered only for a non-null item, and
	 * the ringtone entry also needs telephony. An invalid position adds no entries.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Code 50 returns from the write-settings screen. If access was granted and a request is
	 * stored, it is replayed, which moves on to the storage-permission step. If access was denied,
	 * the request is dropped. Every result is also passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingRingtoneType != -1) {
					requestRingtoneAfterPermission(pendingPermissionCode, pendingRingtoneType);
				}
			} else {
				pendingPermissionCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport bar. Play hands the playlist to the service and plays its current
	 * index, or 0 without a playlist. Pause and stop just send the service action.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex()
							: 0);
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
				// When the service plays this playlist, it moves the track itself. Otherwise only
				// the local current index moves and the list is redrawn, without starting
				// playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle switches between SEQUENTIAL and SHUFFLE, based on the mode
				// getShuffleMode reports.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
				// it counts as OFF, so the first tap asks for ONE_TRACK, which reaches the service
				// and preferences.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	 * Dispatches context menu actions. The item id is the row position, and -1 goes to super. The
	 * group picks the action: 6 info, 11 download with autoplay, 12 download, 13 cancel download,
	 * 19 delete cache, 14 and 15 play, 16 pause, 17 stop, 18 stop and reset size, 1 to 3 ringtone
	 * types, 4 share. Any of these groups returns true, even when its guards let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int itemGroup = item.getGroupId();
		Intent intent = null;
		switch (itemGroup) {
		case 6:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					// onPrepareDialog for dialog 3 reads pendingInfoItem to start the lookup, so
					// it must be set before showDialog.
					pendingInfoItem = selectedItem;
					showDialog(3);
				}
			}
			break;
		case 11:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// The play and load PendingIntents get separate ids from IdGenerator, so the
					// system keeps them as two distinct PendingIntents rather than matching one to
					// the other.
					int downloadRequestId = IdGenerator.next();
					Playlist servicePlaylist = playlist;

					boolean doNotify = false;

					String title = audioItem.title;
					// The play intent names this playlist's id, the manager prefix, the item title
					// when non-empty, and a PendingIntent that loads the playlist file. The cache
					// service receives it as the intent to fire for autoplay.
					Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
					if (servicePlaylist != null) {
						playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", servicePlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
							Shoutcastradio_1619726277_66c5bce622_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
					}

					Intent loadIntent = Shoutcastradio_1619726277_66c5bce622_PlaylistManager
							.newLoadIntent(this, "Shoutcastradio_1619726277_66c5bce622_playlist.json");
					playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestId,
							playIntent, 0);
					if (pendingIntent != null) {
						// A bound cache service starts the download directly. Otherwise the
						// service is started with a DOWNLOAD intent carrying the uri, autoplay on,
						// and the same PendingIntent.
						if (audioCacheService != null) {
							// Start a new download
							audioCacheService.startDownload(audioItem.uri, doNotify, true,
									pendingIntent);
						} else {
							intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Same eligibility as group 11, but without autoplay and without a play intent.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						// Update existing item
						audioCacheService.downloadFile(audioItem.uri);
					} else {
						// Start the service and add the item
						intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		// Cancelling needs a bound cache service. Without one this group does nothing.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Deletes the cached file, directly when bound or through a DELETE intent that starts the
		// cache service.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						// Delete existing item
						audioCacheService.deleteCache(audioItem.uri);
					} else {
						// Start the service and delete the item
						intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		case 14:
		case 15:
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the row is the service's current track of this playlist,
		// and autoplay is turned off first.
		case 16:
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// For the playing row, playback is stopped before its cache entry size is set to 0. For
		// any other row, only the size is reset, and only when the cache service is bound. The
		// list is redrawn only if something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean stateChanged = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						// Resets the cache entry size to 0 after playback is cleared.
						audioCacheService.setEntrySize(playlist.getUri(index), 0);
					}
					stateChanged = true;
				} else if (audioCacheService != null) {
					audioCacheService.setEntrySize(playlist.getUri(index), 0);
					stateChanged = true;
				}
				if (stateChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// The flow for ringtone types: system settings write access first, then storage
		// permission, then setRingtone. The same codes 1, 2 and 3 go through every step.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtoneAfterPermission(1, index);
				} else {
					requestWriteSettingsThenSetRingtone(1, index);
				}
			}
			break;
		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestRingtoneAfterPermission(2, index);
				} else {
					requestWriteSettingsThenSetRingtone(2, index);
				}
			}
			break;
		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestRingtoneAfterPermission(3, index);
				} else {
					requestWriteSettingsThenSetRingtone(3, index);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				// intent is still null here, so after this block a non-null intent means the share
				// text was built. Otherwise bodyTextId names the error to show.
				int bodyTextId = 0;
				String shareText = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						shareText = getListeningToText(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									AppInfo.getAppName(this, appNameRes));
						}
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", shareText);
					} else {
						bodyTextId = R.string.error_could_not_get_selected_item;
					}
				} else {
					bodyTextId = R.string.error_no_playlist;
				}
				if (intent != null) {
					startActivity(intent);
				} else  if (bodyTextId != 0) {
					Toast.makeText(this, bodyTextId, Toast.LENGTH_LONG).show();
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the screen, restores saved state, picks how the playlist is obtained, loads the
	 * content ad and records the display rotation. The control bar must be inflated into its stub
	 * before the play, pause and stop buttons are looked up.
	 */
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1619726277_66c5bce622_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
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
		// The layout must contain R.id.recycler, because the list is set up without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppNameResId(this);
		}

		boolean cancelPending = false;
		if (savedInstance != null) {
			showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstance.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
			// A lookup that was still running when the state was saved marks the playlist load as
			// needing fresh data.
			cancelPending = pendingInfoItem != null;
			trackInfoTitle = savedInstance.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstance.getString("TrackInfoArtist");
			trackInfoYear = savedInstance.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstance.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);
			statusText = savedInstance.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstance.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			if (savedInstance == null) {
				// Read only on a fresh start, so recreating the activity does not start the same
				// track again.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Track 0 auto-plays only on a fresh start not opened from a notification, and only once,
		// as refreshPlaylistView and the service connection clear the flag.
		autoPlayFirst = savedInstance == null && !fromNotification;

		// While the manager is not loading, expandable resources are loaded via the manager, or
		// else the playlist is built directly from the resource arrays.
		if (!Shoutcastradio_1619726277_66c5bce622_PlaylistManager.isLoading(this)) {
			boolean canExpandPlaylist = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1619726277_66c5bce622_track_types, R.array.Shoutcastradio_1619726277_66c5bce622_track_files);
			playlistExpandable = canExpandPlaylist;
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is 24 hours. Zero is sent instead while the info dialog is showing
				// or a lookup was pending, and the manager receives it as MAX_AGE_MILLISECS.
				long maxAge = !showingTrackInfo && !cancelPending ? 86400000L : 0L;
				Intent loadIntent = new Intent(
						"com.mivorio.dev641680.app723642.Shoutcastradio_1619726277_66c5bce622.PlaylistManager.action.LOAD",
						null, this, Shoutcastradio_1619726277_66c5bce622_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
						"Shoutcastradio_1619726277_66c5bce622_playlist.json");
				loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				// A playlist that needs no expansion is built synchronously from the four resource
				// arrays and displayed at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Shoutcastradio_1619726277_66c5bce622/radio_playlist_32";
				builder = builder.fromResources(this,
						R.array.Shoutcastradio_1619726277_66c5bce622_track_files,
						R.array.Shoutcastradio_1619726277_66c5bce622_track_titles,
						R.array.Shoutcastradio_1619726277_66c5bce622_track_descriptions,
						R.array.Shoutcastradio_1619726277_66c5bce622_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already loading, so the playlist will come through a broadcast. The
			// flags are recomputed only on a fresh start, and restored values are kept otherwise.
			if (savedInstance == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Shoutcastradio_1619726277_66c5bce622_track_types, R.array.Shoutcastradio_1619726277_66c5bce622_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Shoutcastradio_1619726277_66c5bce622_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take its colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 3 is the indeterminate progress dialog for a lookup. Cancelling it cancels the
	 * running task and removes the dialog, so the next lookup gets a new one. Dialog 2 is the
	 * track info dialog. Its inflated view is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and OK or cancel clear showingTrackInfo so it is not reopened after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogType) {
		Dialog dialog = null;
		switch (dialogType) {
		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		default:
			dialog = super.onCreateDialog(dialogType);
			break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog, so each showing of dialog 3 starts a new lookup for
	 * pendingInfoItem and each showing of dialog 2 refreshes its views. A null item posts the
	 * error runnable. A live stream gets a StreamInfoTask unless its uri equals lastBadHtml, in
	 * which case basic info is shown at once. Assets are read through MetadataLoader, and other
	 * items through StreamTrackInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int dialogType, Dialog dialog) {
		super.onPrepareDialog(dialogType, dialog);

		switch (dialogType) {
		case 3:
			AudioItem item = pendingInfoItem;
			if (item == null) {
				if (uiHandler != null) {
					uiHandler.post(new Shoutcastradio_1619726277_66c5bce622TrackInfoErrorRunnable(this));
				}
			} else if (item.type.isLiveStream()) {
				if (hasNewBadHtml(item.uri)) {
					pendingInfoItem = item;
					StreamInfoTask infoTask = new StreamInfoTask(new Shoutcastradio_1619726277_66c5bce622StreamInfoListener(this, item));
					trackInfoTask = infoTask;
					infoTask.execute(item.uri);
				} else {
					showTrackInfo(item, ShoutcastInfo.empty());
				}
			} else {
				pendingInfoItem = item;
				Shoutcastradio_1619726277_66c5bce622TrackInfoListener trackInfoListener = new Shoutcastradio_1619726277_66c5bce622TrackInfoListener(this, item);
				if (item.isAsset()) {
					MetadataLoader metadataTask = new MetadataLoader(trackInfoListener);
					trackInfoTask = metadataTask;
					try {
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The path is relative to the assets. Example: folder "music" and uri
						// "a.mp3" open "music/a.mp3". A null or empty folder opens "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						AssetFileDescriptor afd = getAssets().openFd(path);
						metadataTask.execute(afd);
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Shoutcastradio_1619726277_66c5bce622TrackInfoFallbackRunnable(this, item));
						}
					}
				} else {
					StreamTrackInfoTask streamTask = new StreamTrackInfoTask(trackInfoListener);
					trackInfoTask = streamTask;
					streamTask.execute(item.uri);
				}
			}
			break;
		case 2:
			// The views are filled only while the dialog is meant to be showing. Each section
			// below hides its heading, rule and text together when its field is null or empty.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistSeparator != null) {
							artistSeparator.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistSeparator != null) {
							artistSeparator.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumSeparator = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumSeparator != null) {
							albumSeparator.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumSeparator != null) {
							albumSeparator.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearSeparator = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearSeparator != null) {
							yearSeparator.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearSeparator != null) {
							yearSeparator.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastSeparator != null) {
							shoutcastSeparator.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastSeparator != null) {
							shoutcastSeparator.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionSeparator != null) {
							descriptionSeparator.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved offset is applied after the new text has
								// been laid out.
								scrollView.post(new Runnable() {

									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionSeparator != null) {
							descriptionSeparator.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Keeps the share item only when shareInActionBar is set, then as an always-shown icon. The
	 * refresh item exists only when needRefreshAction is set. A refresh start deferred by
	 * startRefreshAnimation runs once the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInActionBar) {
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
			if (progressStartPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Loads the content ad into the same layout that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	/**
	 * Cancels any running lookup so it cannot post into a destroyed activity. Unbinding from the
	 * service already happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items left unhandled here, including the shuffle items, fall through to
		// super.onOptionsItemSelected.
		boolean handled = false;
		switch (item.getItemId()) {
		// The repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		// The scroll row is saved first, so refreshPlaylistView returns to the same row after
		// expansion.
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Prefers the service's now playing text unless it is the no_track string, and appends the
		// current uri when showsUrl is true. Without a track in the service, the local current
		// item is used. An empty result falls back to the app name.
		case R.id.share:
			String now_playing = "";
			if (audioService != null && audioService.hasTrack()) {
				String currentTitle = audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0 &&
						!currentTitle.equals(getString(R.string.no_track))) {
					now_playing = getString(R.string.listening_to, currentTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showsUrl()) {
					if (now_playing.length() > 0) {
						now_playing += " ";
					}
					now_playing += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				now_playing = getListeningToText(playlist.getCurrentItem());
			}
			if (now_playing.length() == 0) {
				now_playing = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameRes));
			}
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", now_playing);
			startActivity(intent);
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the list position on every pause and clears the flag set in
	 * onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		configChanging = false;
	}

	/**
	 * Codes 1 to 3 map to ringtone, notification and alarm. If the first permission was granted,
	 * the stored item position is used. The stored request is cleared afterwards whatever the code
	 * or result, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {

		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The ad is refreshed on restart only for playlists that the manager expands.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstance) {
		super.onRestoreInstanceState(savedInstance);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change. onPause clears
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those read in onCreate. The pending item is saved only while a lookup runs.
	 * The scroll offset is read from the live dialog only while it shows, so otherwise no offset
	 * is saved and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START action unless already bound or binding, and binds the
	 * cache service unless bound. Each receiver is registered only when its field is null, so a
	 * repeated onStart cannot register it twice. updateNowPlayingState does nothing until the
	 * service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();
		sourceType = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.Shoutcastradio_1619726277_66c5bce622.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619726277_66c5bce622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619726277_66c5bce622.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619726277_66c5bce622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619726277_66c5bce622.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateNowPlayingState();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saving is skipped while the manager is saving or expanding, so a save in progress is not
		// overlapped.
		if (playlistExpandable && !Shoutcastradio_1619726277_66c5bce622_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// The sync task is cancelled before the cache service is unbound, so its loop stops
		// checking at the next item.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(positionUpdater);
		}
		// Cached views are dropped so the next start looks them up again and updateNowPlayingState
		// rewrites the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 leaves the control bar background unchanged. The title color goes to
	 * applyToolbarColors, where -1 means the theme color is used.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private static boolean flagEnabled = true;
	private static MivorioActivity.ThemeChecker parentReachability = new MivorioActivity.ThemeChecker();
	/**
	 * True when the resource arrays have to be expanded by the playlist manager. It decides
	 * whether onStop saves the playlist and whether onRestart refreshes the ad.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean configChanging;
	private CacheCallbacks pendingRequest;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when the menu has no
	 * refresh action.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressStartPending;
	private boolean needRefreshAction;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * -1 means no ringtone request is waiting. The type field holds the row position, not a
	 * RingtoneManager type.
	 */
	private int pendingPermissionCode = -1;
	private int pendingRingtoneType = -1;

	private Playlist playlist;
	private PlayerMode sourceType = PlayerMode.STREAM;
	private String statusText;
	private Toast toast = null;
	private int toolbarSwatchColor;
	private int toolbarColor = -536870913;
	private int toolbarSecondaryColor = -536870913;

	private AudioService audioService;
	/**
	 * serviceBinding is set when a bind is started, and serviceBound when the connection arrives.
	 * Together they stop onStart and playTrack from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Each flag gates one context menu entry and its handler in onContextItemSelected.
	 * shareInActionBar controls the options menu share item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareInActionBar = false;
	private boolean timeVisible = false;

	/**
	 * Created with the activity on its thread, so posted runnables reach the dialogs on that
	 * thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * These fields are package-visible so the lookup listener and runnable classes can read and
	 * reset them. onSaveInstanceState keeps all of them except the view and the task.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	AudioItem pendingInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so a write from another thread is seen by the UI thread reading it.
	 */
	volatile String lastBadHtml;
	private int lastRotation = -1;
	/**
	 * -1 means no explicit track was requested. A request is consumed once by refreshPlaylistView
	 * or the service connection.
	 */
	private int autoPlayTrack = -1;
	/**
	 * -1 until onCreate resolves the app name resource used in share fallbacks.
	 */
	int appNameRes = -1;

	/**
	 * Takes the service from the binder's reference and updates the controls. The time starts
	 * blinking if this playlist is paused. If the service has no playlist or an empty one, it gets
	 * this one. If it holds the same playlist, the activity and adapter adopt the service's
	 * instance so both work on one object. Auto-play then follows the same takeover rule as
	 * refreshPlaylistView.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateNowPlayingState();
			if (audioService != null && isPlayingPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// As in refreshPlaylistView, auto-play only takes over a stopped service or one
				// paused on a different playlist.
				boolean canTakeOver = audioService.isStopped() || audioService.isPaused()
						&& !playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (canTakeOver) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (canTakeOver) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			// Only the bound flag is cleared. The audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Points the cache service at the shared cache file, merges this screen's own cache file, and
	 * starts a new CacheSyncTask to reconcile entries. A reconnect starts a new sync, and onStop
	 * cancels the running one.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAdditionalCache("Shoutcastradio_1619726277_66c5bce622_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Shoutcastradio_1619726277_66c5bce622.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			cacheServiceBound = false;
			pendingRequest = null;
		}
	};
	/**
	 * Each tick flips the elapsed time between visible and invisible to mark a paused track. It is
	 * started on Paused and stopped by Stopped, Preparing, Playing and onStop, and each stop
	 * resets the time to visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and elapsed time from the service position, with -1 shown as "0:00". It
	 * reposts itself after 1000 ms while the service is playing, on the seek bar when it exists
	 * and on the time view otherwise. The seek bar is looked up only by the Stopped broadcast.
	 */
	private Runnable positionUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			String timeString;
			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					timeString = TimeFormatter.format(seekPosition);
					setTimeText(timeString);
				} else {
					seekBar.setProgress(seekPosition);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000L);
				}
			} else {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					timeString = TimeFormatter.format(seekPosition);
					setTimeText(timeString);
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(positionUpdater, 1000L);
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates the
	 * controls and redraws the list. POSITION_CHANGED sets the seek bar and time.
	 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			int position = 0;
			String errorMessage;
			if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
				position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
				// valueOf needs the exact name of a PlaybackState constant. Any other string
				// throws IllegalArgumentException, and a null one throws NullPointerException.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkHelper != null && timeCurrentView != null) {
						blinkHelper.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// On stop, the title is cleared unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkHelper != null && timeCurrentView != null) {
						blinkHelper.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;
				case Playing:
					updateNowPlayingState();
					updatePlayPauseButtons(true);
					if (blinkHelper != null && timeCurrentView != null) {
						blinkHelper.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeString = TimeFormatter.format(position);
					setTimeText(timeString);
				} else {
					position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
					String timeString = TimeFormatter.format(position);
					setTimeText(timeString);
				}
			} else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
				// An empty or null text shows no_track. While the service is stopped, a non-empty
				// text is blanked unless the title already reads no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
				errorMessage = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist, reset repeat to OFF, keep the
	 * shuffle mode, sync it to the service and redraw the list. LOADED also saves the playlist and
	 * refreshes the controls. EXPANDED ends the refresh animation. NOT_LOADED starts an expansion.
	 * Of the error statuses, only ERROR_EXPANDING stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619726277_66c5bce622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// old playlist. A service with no playlist also counts, and then receives the new
				// one.
				boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the playlist is replaced, so the previous playlist's shuffle mode
				// carries over to the loaded one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Shoutcastradio_1619726277_66c5bce622_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingState();
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619726277_66c5bce622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619726277_66c5bce622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Shoutcastradio_1619726277_66c5bce622_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619726277_66c5bce622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619726277_66c5bce622.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Like the playback state, the status must be an exact constant name, or
					// valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
