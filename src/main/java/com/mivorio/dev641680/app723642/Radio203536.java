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

public class Radio203536 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean sUnused = true;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Builds the event name by lower-casing the type string, so the result is "radio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio203536_activity_title);
	}

	/**
	 * The class names come from the activity_000_classes string array resource, not from code.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds the share text for one item, wrapped in the listening_to format string. With a title,
	 * the artist, album and year that are present follow in parentheses, comma separated: title
	 * "Song", artist "A", year "1999" and no album give "Song (A, 1999)". If showsUrl() is true,
	 * the URI follows after a space. Without a title only the URI is used. A null item, or one
	 * with neither title nor URI, still goes through the format string with empty text.
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				// Null and empty strings both count as missing.
				boolean haveArtist = ((item.artist != null) && (item.artist.length() > 0));
				boolean haveAlbum = ((item.album != null) && (item.album.length() > 0));
				boolean haveYear = ((item.year != null) && (item.year.length() > 0));

				text = item.title;

				// Parentheses are added only when at least one of the three extra fields is
				// present, so a bare title stays "Song".
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";

					if (haveArtist)
					{
						text += item.artist;

						if (haveAlbum)
						{
							text += ", " + item.album;
						}
						if (haveYear)
						{
							text += ", " + item.year;
						}
					}
					else
					{
						if (haveAlbum)
						{
							text += item.album;
							if (haveYear)
							{
								text += ", " + item.year;
							}
						}
						else if (haveYear)
						{
							text += item.year;
						}
					}

					text += ")";
				}

				if (item.showsUrl())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += item.uri;
				}
			}
			else
			{
				// Untitled items fall back to the URI alone; artist, album and year are ignored
				// here even when set.
				if ((item.uri != null) && (item.uri.length() > 0))
				{
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * -1 means no request is pending. The code is 1, 2 or 3 for ringtone, notification or alarm
	 * sound. The companion field holds the long-pressed playlist position, which arrives as the
	 * menu item id. Both values survive the asynchronous permission steps and are cleared once the
	 * chain ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * Second step of the ringtone chain, reached once writing system settings is allowed. The
	 * pending pair is stored first because the runtime permission result arrives later in
	 * onRequestPermissionsResult, which reads pendingRingtoneType. If storage write permission is
	 * missing, a rationale dialog or a direct request is shown and the method returns; otherwise
	 * the track is set at once and the pair is cleared.
	 */
	private void requestRingtonePermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		// Ask for storage permission first.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case  DialogInterface.BUTTON_POSITIVE:
								// Reads the field rather than the parameter because the click
								// arrives later; this code is the one onRequestPermissionsResult
								// switches on.
								ActivityCompat.requestPermissions(Radio203536.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Give up
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Give up
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				// The request code doubles as the ringtone kind, 1, 2 or 3, so the result callback
				// knows which RingtoneManager type to apply.
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}

		// Permission is already held, so the chain finishes here: code 1 maps to TYPE_RINGTONE, 2
		// to TYPE_NOTIFICATION and 3 to TYPE_ALARM, and any other code does nothing.
		switch (pendingRequestCode)
		{
			case 1:
				setTrackAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Cleared after every direct run so that a later permission result cannot reuse a finished
		// request.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action) ||
				"com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do for either result.
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
	 * playlist, reset repeat to OFF, take the shuffle mode from preferences, sync the list into
	 * the audio service and rebind the rows. LOADED also saves the list, and EXPANDED stops the
	 * refresh spinner. NOT_LOADED falls back to expanding from resources, and an ERROR with status
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev641680.app723642.Radio203536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it compares the service with the old
				// list; it is also true when the service has no list yet.
				boolean playlistMatchesService = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSamePlaylist(playlist))));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				// The manager hands the list over through a static slot rather than the intent;
				// null leaves the current list and view untouched.
				Playlist newPlaylist = Radio203536_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// Writes the newly loaded list back through the manager's SAVE action, which
					// reads it from the same static slot.
					savePlaylist();

					if (playlistMatchesService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Stop blinking when this playlist is paused in the service.
					if ((audioService != null) && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null)
						{
							titleBlinker.stop();
						}
					}
				}
			}
			else if ("com.mivorio.dev641680.app723642.Radio203536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing was loaded, so the list is rebuilt from the resource arrays through the
				// EXPAND action; the answer comes back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.mivorio.dev641680.app723642.Radio203536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistMatchesService = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSamePlaylist(playlist))));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist newPlaylist =  Radio203536_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (playlistMatchesService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when the manager's slot is empty, so the spinner does not stay on
				// after an expansion ends.
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev641680.app723642.Radio203536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev641680.app723642.Radio203536.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra holds an enum constant name. An unknown name makes valueOf
				// throw IllegalArgumentException, while a missing extra is ignored.
				String code = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
				if (code != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(code);
					switch(status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the audio service while keeping the service's position and state. With
	 * no service list, it is handed over directly. If the service holds the same object, only the
	 * playback state is copied. If it holds an equivalent list as another object, the current
	 * index is carried over; if it holds a different list, the method returns early. Example: when
	 * index 3 of the service list holds the service's current item, index 3 is set on newPlaylist;
	 * otherwise the item is searched in newPlaylist, say found at 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();

				// Entered only when the service holds another object than newPlaylist. The index
				// hunt below applies only when the service is on an equivalent list.
				if (serviceList != newPlaylist)
				{
					if (!serviceList.isSamePlaylist(newPlaylist))
					{
						// Returning here leaves another screen's list playing; the setPlaylist
						// call below is skipped.
						return;
					}

					int newIndex = serviceList.getCurrentIndex();
					// The service list's own index is trusted only while it still points at the
					// service's current item; otherwise the item is searched by identity and then
					// by URI.
					if ((newIndex == -1) || !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							newIndex = newPlaylist.indexOf(item);
							if (newIndex == -1)
							{
								newIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							newIndex = -1;
						}
					}

					// A result of -1, or one out of range, leaves newPlaylist's own current index
					// as it was.
					if (newPlaylist.isValidIndex(newIndex))
					{
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				// Copied in both the same-object and the equivalent-list cases, so the rows show
				// the service's playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reacts to the audio service's broadcasts, but only while isPlayingThisPlaylist holds;
	 * broadcasts about another list are dropped whole, errors included.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {

				if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action))
				{
					String stateText = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
					intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
					// A missing or unknown state name makes valueOf throw.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
					switch (state) {
						case Stopped:
							// The seek bar is looked up lazily here because onStop clears the
							// cached reference.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (titleBlinker != null && currentTimeView != null)
							{
								// The elapsed-time view is made visible as blinking starts, so a
								// view that an earlier blink left hidden is shown again.
								titleBlinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// On stop the title is blanked, except when it already reads the
							// no-track text, which is kept.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (titleBlinker != null && currentTimeView != null)
							{
								titleBlinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// While preparing, the service's now-playing text replaces the title, and
						// the time restarts at 0:00 before any position arrives.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							if (titleBlinker != null && currentTimeView != null)
							{
								titleBlinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Paused:
							// Pausing stops the blinker, which leaves the elapsed-time view in
							// whatever visibility the last toggle set.
							updatePlayPauseButtons(false);
							if (titleBlinker != null)
							{
								titleBlinker.stop();
							}
							break;
						default:
							break;
					}
					// Every state change redraws all rows so that per-row playback indicators
					// follow the service; recyclerView is set in onCreate and is used here without
					// a check.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null) {
						// The position extra goes straight to both the seek bar and TimeFormatter,
						// so it uses the same units as AudioService.getPosition; a missing extra
						// reads as 0.
						int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}

				}
				else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
					// Empty or missing text shows the no-track string instead of a blank title.
					if ((text == null) || (text.length() == 0))
					{
						text = getString(R.string.no_track);
					}
					else
					{
						// While the service is stopped, incoming text is blanked so that a stale
						// title does not reappear, unless the title currently shows the no-track
						// string.
						if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
					setTrackTitle(text);
				}
				else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action))
				{
					// Error text is shown in the title line; a missing message leaves the title as
					// it is.
					String message = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Only the latest task is kept: onStop cancels it, and each cache-service connection starts a
	 * new one.
	 */
	private PlaylistCacheTask preloadTask;

	/**
	 * Background pass that reconciles the cache service's entries with the files on disk and with
	 * what the audio service is playing. When anything changed, it redraws the rows on the UI
	 * thread. The radio field must be set before execute, since every step reads the activity
	 * through it. With no playlist or no cache service, the pass does nothing and returns false.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio203536 radio;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean dataChanged = false;
			if ((radio.playlist != null) && (radio.audioCacheService != null))
			{
				// Both checks are read once per pass. Without storage, every cached flag counts as
				// stale; without network, queued items stay queued.
				boolean keepCached = DeviceStatus.isStorageAvailable();
				boolean downloadAutomatically = DeviceStatus.isNetworkAvailable();

				if (radio.audioService != null)
				{
					// When the service plays another list, AudioItem.empty() stands in for the
					// current item. The later checks also require forThisPlaylist, so a row counts
					// as current only while the service plays this list.
					boolean forThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem currentItem = forThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = radio.playlist.size();
					for (int i = 0;  i < itemCount;  ++i)
					{
						// Cancellation is checked before each item, so the cancel in onStop ends
						// the pass within one item.
						if (isCancelled())
						{
							break;
						}

						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							// Two disk repairs happen here. An entry flagged cached loses the flag
							// when its file is gone or storage is unavailable. An entry in
							// DOWNLOADED state without the flag gets the flag when the file
							// exists, and otherwise drops back to NONE.
							if (radio.audioCacheService.hasEntry(url))
							{
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
								if (cacheItem.cached)
								{
									if (!(keepCached && radio.hasCachedFile(cacheItem.fileName)))
									{
										radio.audioCacheService.setEntryFlag(url, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepCached && radio.hasCachedFile(cacheItem.fileName))
									{
										radio.audioCacheService.setEntryFlag(url, true);
									}
									else {
										radio.audioCacheService.setEntryStatus(url, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}

								// Read from the CacheItem fetched before the updates above.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading only when the network is
								// available, and only for downloadable items that are not live
								// streams.
								if (downloadAutomatically && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										radio.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) ||
										 (cacheState == CacheItem.CacheState.STREAMING)) && (!forThisPlaylist || !isCurrent))
								{
									// A PLAYING or STREAMING mark on an entry that is not the
									// service's current item of this list is reset to STOPPED.
									radio.audioCacheService.setEntryStatus(url, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}

							// The current item's entry mirrors the service: STREAMING or PLAYING
							// while playing, and PAUSED when paused. In any other state the item
							// is skipped without marking a change.
							if (forThisPlaylist && isCurrent)
							{
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
									{
										radio.audioCacheService.setEntryStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										radio.audioCacheService.setEntryStatus(url, CacheItem.CacheState.PLAYING);
									}
								}
								else if (radio.audioService.isPaused())
								{
									radio.audioCacheService.setEntryStatus(url, CacheItem.CacheState.PAUSED);
								}
								else
								{
									continue;
								}

								dataChanged = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the disk repairs run; playback marks are left
					// as they are.
					int itemCount = radio.playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled())
						{
							break;
						}

						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							if (radio.audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
								if (cacheItem.cached)
								{
									if (keepCached && radio.hasCachedFile(cacheItem.fileName))
									{
										// A cached entry whose file still exists needs nothing, so
										// it is skipped without marking a change.
										continue;
									}
									radio.audioCacheService.setEntryFlag(url, false);
								}
								else
								{
									// Only entries in DOWNLOADED state without the flag are
									// repaired here; all others are skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (keepCached && radio.hasCachedFile(cacheItem.fileName))
									{
										radio.audioCacheService.setEntryFlag(url, true);
									}
									else {
										radio.audioCacheService.setEntryStatus(url, CacheItem.CacheState.NONE);
									}
								}
								dataChanged = true;
							}
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
				if (radio.audioCacheService == null)
				{

				}
			}

			return dataChanged;
		}

		@Override
		protected void onPostExecute(Boolean dataChanged)
		{
			// A cancelled pass changes no views.
			if (!isCancelled())
			{
				if (dataChanged)
				{
					if (radio.recyclerView != null)
					{
						RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the path the service
	 * resolves for it exists on disk; the background task calls this.
	 */
	private boolean hasCachedFile(String path)
	{
		return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getEntryPath(path)).exists();
	}

	/**
	 * Created during construction on the main thread, so runnables that background callbacks post
	 * here run on the UI thread.
	 */
	private final Handler handler = new Handler();


	/**
	 * Captured in onCreate from the default display; it stays -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. It is consumed by whichever of the service connection or refreshPlaylistView
	 * first sees both the playlist and the service.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * Builds the controls and the list, restores saved fields, decides on auto-play and obtains
	 * the playlist. It either asks the manager to LOAD a saved copy, builds the list from
	 * resources, or waits for the broadcast of a load already running. Service binding happens
	 * later in onStart, so the playlist may arrive before or after the service; both paths meet in
	 * refreshPlaylistView and onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio203536_activity_title);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			musicControls.setInflatedId(-1);
			if (musicControls.inflate() == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up after the stub is inflated, so views from radio_controls can
		// be found.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// recyclerView must exist, because later code dereferences it without checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// accentColor is later passed to AppInfo.getAppName when share text needs a fallback.
		if (accentColor == -1)
		{
			accentColor = AppInfo.getAppNameResId(this);
		}

		boolean showingInfo = false;
		boolean gettingTrackInfo = false;

		// These keys must match those written in onSaveInstanceState; a saved lookup item also
		// marks a track-info fetch as still in progress.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once, before the service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Only a fresh start reads AutoPlayTrack, so a rotation does not restart the requested
			// track.
			pendingAutoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of the first track is wanted only on a fresh start that did not come from the
		// notification.
		autoPlayOnStart = (savedInstanceState == null)  && !fromNotification;

		// When no load is running, an expandable playlist is requested from the manager, and its
		// reply reaches PlaylistManagerReceiver. A fixed playlist is built here from the four
		// resource arrays and shown at once.
		if (!Radio203536_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio203536_track_types, R.array.Radio203536_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; the value drops to 0 while a
				// track-info dialog is shown or being fetched.
				long maxAge = (!showingTrackInfo && !(showingInfo || gettingTrackInfo)) ? 86400000L : 0L;
				Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Radio203536.PlaylistManager.action.LOAD", null, this, Radio203536_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203536_playlist.json");
				loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio203536/radio_playlist_34";
				builder = builder.fromResources(this, R.array.Radio203536_track_files, R.array.Radio203536_track_titles, R.array.Radio203536_track_descriptions, R.array.Radio203536_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// A load is already running. On a fresh start the expandable flag is computed again,
			// while a restore keeps the saved flags; the playlist arrives by broadcast.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio203536_track_types, R.array.Radio203536_track_files);
			}

			// Restarts the spinner if the manager is still expanding, since the saved spinner flag
			// is false once the menu item was expanded.
			if (Radio203536_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager wm  = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take the text color from the toolbar theme until
		// onToolbarSwatchReady supplies a color.
		applyToolbarColor(-1);
	}

	int accentColor = -1;

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * serviceBound is set only on connection. bindRequested stops a second bindService call while
	 * a bind is still waiting. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * On connection the screen first refreshes from the service, then reconciles the lists. An
	 * empty service receives this playlist without auto-play. A service already playing an
	 * equivalent list becomes the owner of the list object, which the activity and the adapter
	 * then share. After that, a pending AutoPlayTrack or the first-track auto-play is started.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder and the service is taken from its
			// serviceReference; a null result leaves audioService null, and the checks that follow
			// handle that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// Stop blinking when this playlist is paused in the service.
			if ((audioService != null) && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (titleBlinker != null)
				{
					titleBlinker.stop();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's object keeps index and state changes made by the
						// service visible here without copying.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Here the pending track is played even if the service is busy with another list.
				// refreshPlaylistView, by contrast, first checks that the service is idle.
				if (pendingAutoPlayTrack >= 0)
				{
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else
				{
					if (autoPlayOnStart)
					{
						boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
						// First-track auto-play happens only when the service is stopped, or
						// paused on some other list; a paused copy of this list is left for the
						// user to resume.
						if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService))
						{
							playTrackAt(0);
						}
						autoPlayOnStart = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference, so the null checks
			// elsewhere still pass.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheCallbacks pendingTask;
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache file is set before the merge, and both run before the reconciling task
			// starts.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAdditionalCache("Radio203536_cache.dat");
			// Each connection starts a fresh task and overwrites the reference to any earlier one.
			preloadTask = new PlaylistCacheTask();
			preloadTask.radio = Radio203536.this;
			preloadTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the context menu,
	 * and the matching handlers check them again.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * Chooses in onCreateOptionsMenu between showing share as an always-visible action and
	 * removing it.
	 */
	private boolean shareInToolbar = false;

	/**
	 * needRefreshAction keeps the refresh menu item. playlistExpandable marks a list managed
	 * through the manager's LOAD, EXPAND and SAVE actions. autoPlayOnStart asks for the first
	 * track once the service and the list are both ready.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private Playlist playlist;

	private TextView currentTimeView;

	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private int toolbarColor;
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Mirrors the title text even when the view is not found, so onSaveInstanceState can restore
	 * it.
	 */
	private String statusText;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean refreshSpinning;

	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
	 * showingTrackInfo is true from showTrackInfo until the dialog's OK or cancel.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * Texts shown in the track-info dialog, saved and restored across recreation; a null or empty
	 * value hides that section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item being looked up and its running task; both are cleared when showTrackInfo receives
	 * the result or when the progress dialog is cancelled.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Compared by isNewHtml: a live stream whose URI equals it skips StreamInfoTask and shows the
	 * item's own info. volatile makes a write from another thread visible to the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Attaches or refreshes the adapter with the current playlist and scrolls back to the saved
	 * row. If the service is bound, it then runs any pending auto-play. It is called when onCreate
	 * builds the playlist and each time the manager delivers one.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			// This activity serves as both the context-menu listener and the item-click listener
			// of the adapter.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio203536));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		// Auto-play the requested track if the service is idle.
		if ((playlist != null) && (audioService != null))
		{
			// A pending track is played only if the service is stopped or paused on another list,
			// but it is consumed either way, as is the first-track request.
			if (pendingAutoPlayTrack >= 0)
			{
				boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService))
				{
					playTrackAt(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else
			{
				if (autoPlayOnStart)
				{
					boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService))
					{
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
		}
	}


	// used with AlertDialog
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids of the managed dialogs; showDialog, removeDialog, onCreateDialog and onPrepareDialog all
	 * use them.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Builds each of the two managed dialogs once per id; their content and work are set in
	 * onPrepareDialog, which runs on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				// Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear the flag, so a recreated activity does
								// not fill the dialog again.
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

			case GETTING_TRACK_INFO_DIALOG:
				dialog = new ProgressDialog(this);
				ProgressDialog pd = (ProgressDialog)dialog;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// When a lookup is running, cancelling the progress dialog cancels that
						// lookup and drops the dialog, so the next request builds a fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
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

	/**
	 * For the info dialog, this fills each section from the saved fields. For the progress dialog,
	 * it starts the lookup for gettingTrackInfoItem, so each showDialog with that id launches one
	 * lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// Content is filled only while showingTrackInfo is set and the view exists.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						// An empty title is replaced by the track_has_no_title string instead of
						// being hidden.
						String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
								trackInfoTitle :
								getString(R.string.track_has_no_title);
						tv.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// The same pattern repeats for artist, album, year, stream data and
					// description: heading, separator line and text are shown together when the
					// value is non-empty, and hidden together otherwise.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null)
							{
								// Posted so that the saved offset is applied after the new text
								// has been laid out.
								scroll.post(new Runnable()
								{
									@Override
									public void run() { scroll.scrollTo(0, trackInfoScrollY); }
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case GETTING_TRACK_INFO_DIALOG:
			{
				AudioItem item = gettingTrackInfoItem;
				if (item != null)
				{
					// Live streams are looked up with StreamInfoTask and a RadioTrackListener,
					// unless their URI matches lastBadHtml; then the dialog is filled from the
					// item with empty stream data.
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							gettingTrackInfoItem = item;
							RadioTrackListener listener = new RadioTrackListener(this, item);
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] {item.uri});
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						gettingTrackInfoItem = item;
						RadioTrackInfoCallback callback = new RadioTrackInfoCallback(this, item);
						// Assets are opened from the app package with the playlist's folder
						// prefixed: folder "audio" and URI "a.mp3" open "audio/a.mp3".
						if (item.isAsset())
						{
							MetadataLoader metadataLoader = new MetadataLoader(callback);
							trackInfoTask = metadataLoader;
							try
							{
								String fileName = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if ((folder != null) && !"".equals(folder))
								{
									fileName = folder + "/" + fileName;
								}
								AssetFileDescriptor descriptor = getAssets().openFd(fileName);
								metadataLoader.execute(new AssetFileDescriptor[] {descriptor});
							}
							catch (IOException ex)
							{
								// If the asset cannot be opened, the lookup state is cleared and a
								// RadioShowDialogTask for the item is posted instead of run
								// inline.
								ex.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new RadioShowDialogTask(this, item));
								}
							}
						}
						else
						{
							// Other items are looked up from their URI with StreamTrackInfoTask.
							StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(callback);
							trackInfoTask = streamTrackInfoTask;
							streamTrackInfoTask.execute(new String[] {item.uri});
						}
					}
				}
				else
				{
					// There is no item to look up, so RadioTrackInfoErrorTask is posted instead.
					if (handler != null)
					{
						handler.post(new RadioTrackInfoErrorTask(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * Dispatches the control buttons. Play, pause and stop go to the service as actions through
	 * startService, and only while a service reference is held. Previous and next go to the
	 * service when it plays this list; otherwise they move only this list's cursor and redraw. The
	 * shuffle and repeat indicators cycle modes through setPlaylistMode and setRepeatMode.
	 */
	@Override
	public void onClick(View v) {
		if ((v != null))
		{
			int i = v.getId();
			if (i ==R.id.play)
			{
				if (audioService != null)
				{
					// The service gets this list before the play action, so play starts from this
					// playlist's current index even if another list was loaded. Player type 3 is
					// the value every service call in this activity uses.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the index falls back to 0.
					playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (i ==R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (i ==R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (i == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					// This list is not playing, so the cursor moves locally and the next play
					// starts there.
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
			}
			else if (i == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
			}
			else if (i == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffle = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(shuffle, message);
				}
				else
				{
					shuffle = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(shuffle, message);
				}
			}
			else if (i == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it starts
				// from OFF, so ONE_TRACK is applied. message is declared in the first case and
				// reused by the later ones, since a switch body is a single scope.
				Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeat)
				{
					case OFF:
						repeat = Playlist.RepeatMode.ONE_TRACK;
						String message = getString(R.string.repeating_current_song);
						setRepeatMode(repeat, message);
						break;
					case ONE_TRACK:
						repeat = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(repeat, message);
						break;
					case ALL_TRACKS:
						repeat = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(repeat, message);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onStart() {
		// Binds both services and registers the three local receivers, each only if not already
		// done. It then refreshes the controls from the service if a reference is still held from
		// an earlier connection.
		super.onStart();

		playerType = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				// The service is bound, not started, here; the START action and the player type
				// ride on the bind intent.
				Intent startIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// A receiver is registered only while its field is null; onStop unregisters it and nulls
		// the field, so each start registers it once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.Radio203536.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev641680.app723642.Radio203536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev641680.app723642.Radio203536.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev641680.app723642.Radio203536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev641680.app723642.Radio203536.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Refreshes title, time and buttons from the service, but only while it plays this list. The
	 * title is fetched only when the cached title view was dropped by onStop or playTrackAt, so a
	 * running title is not rewritten on every call.
	 */
	private void updatePlaybackUi()
	{
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					String trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}

				int currentPosition = audioService.getPosition();
				// A position of -1 is shown as 0:00.
				String currentTimeText = (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00";
				setCurrentTimeText(currentTimeText);

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// Removing before posting keeps a single pending tick when this runs
						// repeatedly; the tick repeats once a second.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * False when either the service or the playlist is missing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isPlayingThisPlaylist = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlayingThisPlaylist;
	}

	/**
	 * Once-a-second tick that copies the service's position into the seek bar and the time text.
	 * It reposts itself only while the service is playing, on whichever of the seek bar or the
	 * time view it updated.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						String currentTimeText = TimeFormatter.format(currentPosition);
						setCurrentTimeText(currentTimeText);
					}
					else
					{
						// A position of -1 is passed to the seek bar as is, with 0:00 shown.
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						String currentTimeText = TimeFormatter.format(currentPosition);
						setCurrentTimeText(currentTimeText);
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick toggles the elapsed-time view between visible and invisible; the flag is read only
	 * when a tick runs, after all fields are set.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	private boolean titleBlinkVisible = false;


	@Override
	public void onStop()
	{
		// Saves an expandable playlist unless a save is already running, cancels the cache task,
		// unbinds both services, unregisters the receivers and drops cached views. audioService
		// keeps its reference, which updatePlaybackUi in the next onStart may use before the new
		// connection arrives.
		super.onStop();

		if (playlistExpandable)
		{
			boolean saveNeeded = !Radio203536_PlaylistManager.isSaving(this);
			if (saveNeeded)
			{
				savePlaylist();
			}
		}

		if (preloadTask != null) {
			preloadTask.cancel(true);
			preloadTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			// Reset so that the next onStart issues a new bind.
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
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

		// Dropping these forces fresh lookups; a null title view also makes updatePlaybackUi fetch
		// the title again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * refreshSpinning so that onCreateOptionsMenu can start it. After expanding, the flag is
	 * false, so saved state records no pending request.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * Collapses the action view when the menu exists and clears any pending spinner request in
	 * every case.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stores the scroll position and playback state each time the screen leaves the
		// foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Content ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable)
		{
			AdManager.refresh();
		}
	}

	@Override
	public void onDestroy()
	{
		// Stops the blinker and the progress ticks, cancels a running track-info lookup and drops
		// the service reference before the base teardown.
		if (titleBlinker != null)
		{
			titleBlinker.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes the keys that onCreate reads back. The track-info scroll offset is taken from the
		// live dialog view only while the dialog is showing; otherwise the key is omitted and
		// onCreate reads 0.
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		// The key spelling must match the one onCreate reads.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// refreshSpinning is saved under this key and read back as the pending spinner request.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Supplies the audio_main layout when the base activity sets the content.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Reloads the content ad into the same container that onCreate filled.
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the radio options menu, then keeps or removes share and refresh according to
		// the flags, and replays a spinner request made before the menu existed; the base overload
		// gets fromMain as false.
		MenuInflater inflater = getMenuInflater();

		final boolean fromMain = false;

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareInToolbar)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The refresh item is cached so the spinner methods can expand and collapse it; when
			// the item is removed the field is null, and those methods only record requests.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, fromMain);
	}

	@Override public boolean onPrepareOptionsMenu (Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the cases it handles fully. The shuffle cases, and the repeat cases
		// without a playlist, leave handled false, so the base activity also sees the item.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.share:
				{
					String message = "";
					// The share text comes from the service's now-playing text, plus the current
					// item's URL when it shows one. Without a service track, it describes this
					// list's current item. As a last resort it names the app.
					if (audioService != null && audioService.hasTrack())
					{
						String trackTitle = audioService.getNowPlayingText();
						// The no-track placeholder is not shared as a title.
						if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						{
							message = getString(R.string.listening_to, trackTitle);
						}

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.showsUrl())
						{
							if (message.length() > 0)
							{
								message += " ";
							}
							message += currentItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						message = describeItem(playlist.getCurrentItem());
					}

					if (message.length() == 0)
					{
						message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
					startActivity(intent);

					handled = true;
				}
				break;
			case R.id.goto_current_track: {
				// This menu entry only reports that there is no current track.
				int textId = R.string.no_current_track;
				Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffle, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffle, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				{
					// The scroll position is saved before expanding, so the rebuilt list reopens
					// at the same row.
					saveListState();
					expandPlaylist();
					getAnalyticsEvent();
					getActivityTitleForAnalytics();

					handled = true;
					break;
				}
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Context items carry the track position as item id and the action as group id. Groups 1
		// to 3 set a ringtone, notification or alarm sound; 4 shares; 6 opens track info; 11
		// downloads and then plays; 12 downloads; 13 cancels a download; 14 and 15 play; 16
		// pauses; 17 stops; 18 resets a cache entry; 19 deletes it. Unknown groups and an id of -1
		// go to the base class; every other group returns true even when nothing was done.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		Intent intent = null;
		boolean refresh = false;

		switch (groupId)
		{
			case 1:
				if (ringtoneEnabled)
				{
					// Without permission to write system settings, the system settings screen
					// opens first, and onActivityResult resumes the chain with the same code and
					// position.
					if (canWriteSettings())
					{
						requestRingtonePermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 4:
				if (shareEnabled)
				{
					if (this.playlist != null)
					{
						AudioItem shareItem = this.playlist.getItem(index);
						if (shareItem != null)
						{
							// describeItem wraps its text in a format string, so this fallback
							// applies only if that string comes out empty.
							String message = describeItem(shareItem);
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							int textId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						int textId = R.string.error_no_playlist;
						Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (this.playlist != null)
				{
					AudioItem infoItem = this.playlist.getItem(index);
					if (infoItem != null)
					{
						// The lookup is started by onPrepareDialog of the progress dialog, which
						// reads this field.
						gettingTrackInfoItem = infoItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;

			case 11:
			{
				if (this.playlist != null)
				{
					AudioItem selectedItem = this.playlist.getItem(index);
					if (selectedItem != null)
					{
						if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
						{
							// Fresh request codes keep the two PendingIntents apart from each
							// other and from earlier downloads, because PendingIntents with equal
							// intents and equal codes are shared.
							int downloadCompleteRequestCode = IdGenerator.next();
							Playlist localPlaylist = this.playlist;
							String title = selectedItem.title;

							// Wrapped below as the pending intent handed to the download, this
							// asks AudioService to play the index. It also carries the playlist
							// id, the manager prefix, the title and a pending LOAD intent for the
							// saved playlist.
							Intent playServiceIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
							playServiceIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
							playServiceIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);

							if (localPlaylist != null)
							{
								playServiceIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", localPlaylist.id);
							}

							String managerPrefix = Radio203536_PlaylistManager.getPrefix();
							playServiceIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);

							if ((title != null) && (!title.isEmpty()))
							{
								playServiceIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
							}

							Intent loadIntent = Radio203536_PlaylistManager.createLoadIntent(this, "Radio203536_playlist.json");
							playServiceIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent downloadCompleteIntent = PendingIntent.getService(this, downloadCompleteRequestCode, playServiceIntent, 0);
							if (downloadCompleteIntent != null)
							{
								// A bound cache service is called directly; otherwise the DOWNLOAD
								// action is started with the same auto-play intent in its extras.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(selectedItem.uri, false, true, downloadCompleteIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", downloadCompleteIntent);

									startService(downloadIntent);
								}

								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
							else
							{
								int textId = R.string.error_unable_to_start_audio_service;
								Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}

			case 12:
			{
				if (this.playlist != null)
				{
					AudioItem selectedItem = this.playlist.getItem(index);
					if (selectedItem != null)
					{
						if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
						{
							// Download only: without a bound cache service, the DOWNLOAD action is
							// started with AUTOPLAY false.
							if (audioCacheService == null)
							{
								Intent downloadIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);

								startService(downloadIntent);
							}
							else
							{
								audioCacheService.downloadFile(selectedItem.uri);
							}
						}
					}
				}
				break;
			}

			case 13:
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if ((this.playlist != null) && (audioCacheService != null))
				{
					AudioItem cancelItem = this.playlist.getItem(index);
					if (cancelItem != null)
					{
						audioCacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			}

			case 14:
			case 15:
				playTrackAt(index);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case 16:
			{
				// Pause and stop apply only when this list is the service's list and the row is
				// its current track.
				if ((audioService != null) && (this.playlist != null) &&
						this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case 17:
			{
				if ((audioService != null) && (this.playlist != null) &&
						this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case 18:
			{
				if ((audioService != null) && (this.playlist != null))
				{
					// For the current track, playback is stopped before the entry's size is set to
					// 0; other rows only get the size reset, and only with a bound cache service.
					boolean playlistMatches =
							this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(index);
					if (playlistMatches)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.stopPlayback();

						if (audioCacheService != null)
						{
							String url = this.playlist.getUri(index);
							audioCacheService.setEntrySize(url, 0);
						}
						refresh = true;
					}
					else if (audioCacheService != null)
					{
						String url = this.playlist.getUri(index);
						audioCacheService.setEntrySize(url, 0);
						refresh = true;
					}

					if (refresh)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
				if (this.playlist != null)
				{
					AudioItem selectedItem = this.playlist.getItem(index);
					if (selectedItem != null)
					{
						// Without a bound cache service the delete goes through the DELETE action
						// instead of a direct call.
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
						else
						{
							audioCacheService.deleteCache(selectedItem.uri);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * The SAVE action reads the list from the manager's static slot, which is filled here, not
	 * from the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio203536.PlaylistManager.action.SAVE", null, this, Radio203536_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203536_playlist.json");

		Radio203536_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Puts a playlist with this screen's name, id and modes, built without resources, into the
	 * manager's slot. It also passes the four resource array ids, so the EXPAND action can fill
	 * the list and save it afterward. The spinner starts at once and stops on PLAYLIST_EXPANDED or
	 * on an ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio203536.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio203536_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio203536/radio_playlist_34";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio203536_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",        R.array.Radio203536_track_files);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",       R.array.Radio203536_track_titles);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio203536_track_descriptions);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Radio203536_track_types);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203536_playlist.json");
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * First step of the ringtone chain when this app may not write system settings. After
	 * confirmation it opens the system's write-settings screen for this package with request code
	 * 50; declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case  DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Give up
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Give up
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes back from the write-settings screen. If writing is now allowed, the
		// chain moves on to the storage permission step with the stored pair; otherwise the pair
		// is dropped.
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					{
						requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
					}
				}
				else
				{
					// Give up
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Finishes the storage step: when the permission is granted, codes 1, 2 and 3 set the
		// stored position as ringtone, notification or alarm sound. Other codes go to the base
		// class. The pending pair is cleared in every case.
		switch (requestCode)
		{
			case 1:
				// An empty result array, as from an interrupted request, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by which.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void setTrackAsRingtone(int position, int type)
	{
		// Checks, in order, external storage, the playlist, a valid position and that the item is
		// not a live stream. A ringtone also needs a phone radio; notification and alarm sounds do
		// not. SetRingtoneService does the work, with the item, the playlist folder and the
		// RingtoneManager type.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (hasCellular() || (type != RingtoneManager.TYPE_RINGTONE))
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
			}
			else
			{
				int textId = R.string.error_could_not_get_selected_item;
				Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			int textId = R.string.error_no_playlist;
			Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private String getRingtoneTypeName(int type)
	{
		// Maps the three RingtoneManager types to their display names; any other type throws, and
		// callers here pass only those three.
		int textId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(textId);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when a configuration change retains the instance; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean retainingInstance;

	// PlaylistAdapter listener methods

	@Override
	public void onItemContextMenu(final ContextMenu menu, final int position) {

		// Adds the context entries for one row: item id is the position, group id is the action
		// that onContextItemSelected switches on. Track info is offered only for a present item,
		// and the ringtone entry also needs a phone radio. Nothing is added for an invalid
		// position or a missing playlist.
		if (this.playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasCellular())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Applies the mode to this list and to the service's list, which may be a different
		// object. It then stores the mode under PLAYLIST_MODE, where getPlaylistMode and later
		// loads read it. A null or empty message skips the toast, as the menu paths pass.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		// This local shadows the field, so the next assignment changes the service's list, not
		// this screen's.
		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		// Store preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is stored before the next load reads
				// it.
				editor.commit();
			}
		}

		if (message != null)
		{
			if (message.length() > 0)
			{
				showToast(message);
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		// Applies the repeat mode to the service and to this list, then stores it under
		// REPEAT_MODE.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}

		// Store preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (message != null)
		{
			if (message.length() > 0)
			{
				showToast(message);
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Sources are tried in order: the stored preference, then this playlist, then the service,
		// then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String stored = prefs.getString("PLAYLIST_MODE", null);
			if (stored != null)
			{
				mode = Playlist.ShuffleMode.valueOf(stored);
			}
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private void saveListState()
	{
		// Stores the first fully visible row, or row 0 when none is fully visible, plus the
		// playlist's playback state and current index. They go into this activity's own
		// preferences, separate from the file getPrefs opens.
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) position = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);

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

	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to row 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void setTrackTitle(String trackTitle)
	{
		// statusText is updated even when the view is missing, so saved state still holds the
		// latest title.
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only when the service is playing this list; otherwise play shows,
		// so the two buttons swap.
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

	private boolean canWriteSettings() {
		boolean can;

		// Before API 23, writing system settings needs no runtime grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			can = Settings.System.canWrite(this);
		}
		else
		{
			can = true;
		}

		return can;
	}

	private boolean hasCellular() {
		boolean cell = false;

		// A device counts as having a phone radio unless its phone type is PHONE_TYPE_NONE; a
		// missing TelephonyManager also counts as having one.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			int type = manager.getPhoneType();
			cell = (type != TelephonyManager.PHONE_TYPE_NONE);
		}
		else
		{
			cell = true;
		}

		return cell;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
		// -1 means no primary swatch color and leaves the control bar background as it is; the
		// secondary color becomes the accent either way.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout openToolbar = (LinearLayout) findViewById(R.id.music_controls);
			if (openToolbar != null)
			{
				openToolbar.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(secondaryColor);
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void applyToolbarColor(int accentColor)
	{
		// With -1, the primary color comes from the toolbar theme's text color if that theme
		// exists, and otherwise keeps its previous value. The secondary color is derived from the
		// primary through the theme. The primary color then tints the play, pause and stop icons
		// and colors the title and the time.
		if (accentColor == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = accentColor;
			}
		}
		else
		{
			this.primaryColor = accentColor;
		}

		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(primaryColor);
		}

		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(primaryColor);
		}

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null)
		{
			stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Clears the pending fetch right away. The dialog work is posted to the handler, which was
	 * created with the activity on its thread.
	 */
	// Clears the finished lookup, as showTrackInfo does.
	void dismissTrackInfoProgress() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	// New texts start at the top of the dialog.
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	// Drops the dialog built for the last track, so that showDialog builds it anew.
	void resetTrackInfoState() {
		removeDialog(TRACK_INFO_DIALOG);
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clears the lookup state on the calling thread and posts the dialog work to the UI
		// handler. With stream data, the title gets the current song after a blank line, and a
		// five-line summary of status, listeners, peak, maximum and bitrate is built; without it,
		// only the item's title is used. Artist, album and year are cleared, and the description
		// comes from the item.
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run() {
					Radio203536.this.removeDialog(GETTING_TRACK_INFO_DIALOG);

					// Compared by reference with ShoutcastInfo.empty(), so only that exact object
					// counts as no data.
					if ((info != null) && (info != ShoutcastInfo.empty()))
					{
						String newLine = System.getProperty("line.separator");

						// Title "Station" and song "Tune" give "Station", two line breaks, then
						// "Tune"; an empty song leaves "Station".
						Radio203536.this.trackInfoTitle = (info.getSongTitle().length() > 0) ?
								item.title + newLine + newLine + info.getSongTitle() :
								item.title;

						Radio203536.this.trackInfoShoutcast =
								Radio203536.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								Radio203536.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
								Radio203536.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								Radio203536.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								Radio203536.this.getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						Radio203536.this.trackInfoTitle = item.title;
						Radio203536.this.trackInfoShoutcast = "";
					}

					Radio203536.this.trackInfoArtist = "";
					Radio203536.this.trackInfoAlbum = "";
					Radio203536.this.trackInfoYear = "";

					Radio203536.this.trackInfoDescription = item.description;

					// The new text opens at the top.
					Radio203536.this.trackInfoScrollY = 0;

					Radio203536.this.showingTrackInfo = true;
					Radio203536.this.showDialog(TRACK_INFO_DIALOG);

					Radio203536.this.isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String html)
	{
		// True for any non-null URI that differs from lastBadHtml, including when lastBadHtml is
		// null.
		return (html != null && !html.equals(lastBadHtml));
	}

	private SharedPreferences getPrefs() {
		// Mode 0 is MODE_PRIVATE; the file name is fixed, so all code opening this name shares the
		// stored modes.
		return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", 0);
	}

	private void playTrackAt(int index) {
		// Marks the index current, then asks the service to play it if the adapter has an item
		// there. The service gets this list first, and the cached title view is dropped so the
		// title is fetched again. An unbound service is bound with the same intent; otherwise the
		// controls refresh at once. Without a service only the cursor moves.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
			startService(playIntent);

			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static ThemeChecker with the "material" key.
		MivorioActivity.ThemeChecker checker = parentChecker;
		boolean reachable = checker.isReachable(this, "material");
		return reachable;
	}

	private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
}
