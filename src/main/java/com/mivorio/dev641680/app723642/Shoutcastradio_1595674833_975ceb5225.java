/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the play and pause buttons, the time label, the seek bar and the track title in step
 * with local broadcasts from that service. The playlist is either built in place from resource
 * arrays or obtained from a separate playlist manager service, which loads, expands and saves it
 * and hands it back through a shared static playlist slot plus PLAYLIST_* broadcasts. Each time
 * the AudioCacheService connects, a background CacheSyncTask reconciles its entries with the
 * playlist items. onStart binds both services and registers three local receivers, and onStop
 * undoes that work, so the service fields may be stale or null when handlers run. Context menu
 * entries open a track info dialog, share a track, manage cached copies, or set a track as
 * ringtone, notification or alarm sound once the required permissions are granted.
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
 * Acts as the click listener for the player control buttons and as the adapter's listener for row
 * clicks and row context menus, so every user action on the list or the controls comes back into
 * this class.
 */
public class Shoutcastradio_1595674833_975ceb5225 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener {

  /////////////////////
  // Analytics methods
  private static final String AA_TYPE_TEXT = "Radio";

  /////////////////////
  // Shared preferences
  final static class SettingsKeys {
    /**
     * Preference key under which setShuffleMode stores the shuffle mode's enum name in the audio
     * preferences file.
     */
    final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Preference key under which setRepeatMode stores the repeat mode's enum name;
     * getDefaultRepeatMode never reads it back.
     */
    final static String REPEAT_MODE = "REPEAT_MODE";
  }

  /////////////////////
  // Context menu groups
  private static final int AUDIO_RINGTONE_GROUP_ID = 1;
  /**
   * Group ids tell onContextItemSelected which action a context menu entry stands for, while the
   * entry's item id carries the playlist position, so the pair identifies both the action and the
   * row.
   */
  private static final int AUDIO_NOTIFICATION_GROUP_ID = 2;
  private static final int AUDIO_ALARM_GROUP_ID = 3;
  private static final int AUDIO_SHARE_GROUP_ID = 4;
  private static final int AUDIO_INFO_GROUP_ID = 6;
  private static final int AUDIO_CACHE_DOWNLOAD_GROUP_ID = 11;
  private static final int AUDIO_CACHE_SAVE_GROUP_ID = 12;
  private static final int AUDIO_CACHE_SYNC_GROUP_ID = 13;
  private static final int AUDIO_PLAY_GROUP_ID = 14;
  private static final int AUDIO_LISTEN_GROUP_ID = 15;
  private static final int AUDIO_PLAY_PAUSE_GROUP_ID = 16;
  private static final int AUDIO_PLAY_STOP_GROUP_ID = 17;
  private static final int AUDIO_PLAY_REMOVE_GROUP_ID = 18;
  private static final int AUDIO_CACHE_DELETE_GROUP_ID = 19;

  /////////////////////
  // Request codes
  private static final int SET_RINGTONE_DATA = 1;
  /**
   * The ringtone, notification and alarm codes are also used as runtime permission request codes,
   * so onRequestPermissionsResult can map each one back to its RingtoneManager type.
   */
  private static final int SET_NOTIFICATION_DATA = 2;
  private static final int SET_ALARM_DATA = 3;
  /**
   * Activity result code for the system write-settings screen; onActivityResult uses it to retry
   * the parked ringtone request once the user returns.
   */
  private static final int SET_WRITE_SETTINGS_DATA = 50;

  // Player type passed to the audio service
  private static final int PLAYER_TYPE_STREAM = 3;

  /**
   * Name of the stored playlist file, passed in every LOAD, SAVE and EXPAND intent to the playlist
   * manager and in the reload intent attached to cached downloads.
   */
  private static final String PLAYLIST_FILENAME = "Shoutcastradio_1595674833_975ceb5225_playlist.json";

  /////////////////////////////////
  // Local broadcast receiver class
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Maps each audio service broadcast onto the controls: state changes toggle play and pause and
     * the blinking time label, position updates move the seek bar and time text, and now-playing
     * and error texts replace the title.
     */
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is dropped unless the service is playing this activity's playlist, so the
      // state of another playlist never changes these controls.
      if (!isPlayingPlaylist()) return;

      if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
        intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
        // valueOf throws IllegalArgumentException for a state name that PlaybackState lacks, and
        // NullPointerException if the STATE extra is missing.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch (state) {
          // A track that is preparing shows the pause button, fetches the now-playing text from
          // the service, and resets the seek bar and the time label to zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            // Stops the blinking and forces the label visible, because the timer may have left it
            // hidden halfway through a cycle.
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            break;

          case Playing:
            // updatePlaybackState restarts the one-second progress loop, which had stopped
            // rescheduling itself while the service was not playing.
            updatePlaybackState();
            updatePlayButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          case Paused: {
            updatePlayButtons(false);
            // A paused track blinks its time label: each timer tick runs the blink runnable, which
            // flips the label's visibility.
            if (blinkTimer != null) blinkTimer.start();
            break;
          }

          case Stopped:
            // onStop drops the seek bar reference, so the view is looked up again here before it
            // is reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayButtons(false);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is cleared only when it holds something other than the no-track
            // placeholder, so the placeholder survives a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          default:
            break;
        }
        // Every row is redrawn, so the rows can show the new playback state of the current track.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra is used as the seek bar progress and formatted for the label; a
          // missing extra counts as 0.
          int seekPositionSecs = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPositionSecs);
          setTimeText(TimeFormatter.format(seekPositionSecs));
        } else {
          int seekPositionSecs = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPositionSecs));
        }

      } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
        // A missing or empty text falls back to the no-track placeholder string.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          // While the service is stopped and the title shows something other than the placeholder,
          // a new non-empty text blanks the title instead of being shown.
          if (audioService != null &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
                nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);

      } else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
        // Only a message that is present replaces the title; an error broadcast without one leaves
        // the current title in place.
        String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /////////////////////////////////////////
  // Local hidden broadcast receiver class
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
    }
  }

  /////////////////////////////////////////
  // Local hidden broadcast receiver class
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Takes results from the playlist manager: a loaded or expanded list replaces the in-memory
     * one and is handed to the audio service, a failed load starts an expansion, and an expansion
     * error stops the refresh animation.
     */
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isPlayingPlaylist;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;

      // PLAYLIST_LOADED: the stored playlist replaces the in-memory one, repeat is reset to OFF
      // and shuffle keeps the current mode.
      if ("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Save playback state now
        isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        // Both modes are read before the playlist field is reassigned, because getShuffleMode
        // takes its value from the current playlist when there is one.
        repeatMode = getDefaultRepeatMode();
        shuffleMode = getShuffleMode();

        // Request playlist from playlist manager
        Playlist tempList = Shoutcastradio_1595674833_975ceb5225_PlaylistManager.getSharedPlaylist();
        // The playing flag computed above is also true when the service has no playlist at all, so
        // a fresh service is given the loaded list; a null shared playlist leaves everything as it
        // was.
        if (tempList != null) {
          playlist = tempList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist copies the service's current index and playback state into the new
          // list before the service receives it.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // The loaded list is written back at once: savePlaylistToFile places it in the shared
          // slot and then sends SAVE to the manager.
          savePlaylistToFile();
          // audioService is non-null inside this branch, because the flag can only be true when
          // the service existed.
          if (isPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
          }
          updatePlaybackState();

          // Restarts blinking for a paused track, as onServiceConnected does, since the new list
          // may now match the one the service is playing.
          if (audioService != null && isPlayingPlaylist() &&
            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) blinkTimer.start();
          }
        }

      } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // A stored list that could not be loaded is replaced by a fresh expansion built from the
        // resource arrays.
        openPlaylistManager();

      } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Save playback state now
        isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        // As for PLAYLIST_LOADED, both modes are captured before the playlist field changes.
        repeatMode = getDefaultRepeatMode();
        shuffleMode = getShuffleMode();

        // Expanding is complete, get the playlist manager's playlist
        Playlist tempList = Shoutcastradio_1595674833_975ceb5225_PlaylistManager.getSharedPlaylist();
        if (tempList != null) {
          playlist = tempList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();

          // Unlike PLAYLIST_LOADED, no save is sent here; the EXPAND intent already asked the
          // manager to save after expanding.
          if (isPlayingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
          }
        }

        // Runs whether or not a list came back, so the spinner does not stay on after an expansion
        // completes.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {

      } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        // This local statusText shadows the activity field of the same name inside this branch;
        // the title is not touched.
        String statusText = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // valueOf throws for a status name missing from PlaylistStatus; only ERROR_EXPANDING has
          // any effect.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

  /////////////////////////////////
  // Local broadcast receiver class
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  // Synchronizes the audio cache entries with the playlist items
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute, because doInBackground reads the playlist and both service
     * fields through this reference immediately.
     */
    Shoutcastradio_1595674833_975ceb5225 activity;

    @Override protected void onCancelled() {
    }

    /**
     * Walks every playlist item on a background thread and reconciles its cache entry: pinned
     * entries lose the pin when the file is gone, downloaded entries are pinned or reset, queued
     * ones are retried, and stale playing states are stopped. Returns Boolean true when any entry
     * changed, which onPostExecute uses to decide whether to redraw the list.
     */
    @Override protected Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // Files are checked only when cache cleanup is enabled; when it is off, validFile is
        // always false, so every pinned entry loses its pin and every downloaded entry is reset to
        // NONE.
        boolean syncCacheCleanup = CacheSettings.isEnabled();
        // Queued downloads are retried only while the device reports an available network.
        boolean syncCacheOnLoad = DeviceStatus.isNetworkAvailable();
        AudioItem playingItem;

        if (activity.audioService != null) {
          // Audio service connection active, so we can query current track
          boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(
              activity.audioService.getPlaylist());
          // When the service is playing another list, rows are compared against AudioItem.empty(),
          // and the current-track block further down is skipped because it also requires
          // isPlayingPlaylist.
          if (isPlayingPlaylist) {
            playingItem = activity.audioService.getCurrentItem();
          } else {
            playingItem = AudioItem.empty();
          }
          int trackCount = activity.playlist.size();
          // isCancelled is checked before each item, so the cancel(true) issued in onStop ends the
          // walk early.
          for (int i = 0; i < trackCount; i++) {
            if (isCancelled()) break;
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              // Check if this item has a cache entry
              String cacheUri = item.uri;
              boolean isCurrentItem = item.isSameAs(playingItem);
              if (activity.audioCacheService.hasEntry(cacheUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUri);
                // Example: a pinned entry with cleanup on and its file present stays pinned and
                // changes nothing; with the file missing its flag is cleared and changed becomes
                // true.
                if (cacheItem.cached) {
                  // Item is pinned, make sure it's pinned to a valid file
                  boolean validFile = syncCacheCleanup &&
                      activity.cacheFileExists(cacheItem.fileName);
                  if (!validFile) {
                    activity.audioCacheService.setEntryFlag(cacheUri, false);
                    changed = true;
                  }

                } else // Non-pinned item
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // See if file is present, and remove or update cache item
                  boolean validFile = syncCacheCleanup &&
                      activity.cacheFileExists(cacheItem.fileName);
                  if (validFile) {
                    activity.audioCacheService.setEntryFlag(cacheUri, true);
                  } else {
                    activity.audioCacheService.setEntryStatus(
                        cacheUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                // Requeue queued items and stop items that are no longer playing
                CacheItem.CacheState state = cacheItem.state;
                // Example: a QUEUED, cacheable, on-demand item with a network available is passed
                // to downloadFile again; a live stream is never requeued.
                if (syncCacheOnLoad && state == CacheItem.CacheState.QUEUED) {
                  // Try to re-download the item
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }

                } else
                if (state == CacheItem.CacheState.PLAYING ||
                    state == CacheItem.CacheState.STREAMING) {
                  // PLAYING or STREAMING is left only on the current track of the list the service
                  // is playing; any other row in those states is set to STOPPED.
                  if (!isPlayingPlaylist || !isCurrentItem) {
                    activity.audioCacheService.setEntryStatus(
                        cacheUri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // Set the state of the current track
              if (isPlayingPlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setEntryStatus(cacheUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setEntryStatus(cacheUri, CacheItem.CacheState.PLAYING);
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setEntryStatus(cacheUri, CacheItem.CacheState.PAUSED);
                } else {
                  // A current track that is neither playing nor paused keeps its entry as is, and
                  // continue skips setting the changed flag.
                  continue;
                }

                changed = true;
              }
            }
          }

        } else {
          // No audio service available, so only check the cached files
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount; i++) {
            if (isCancelled()) break;
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              // Check if this item has a cache entry
              String cacheUri = item.uri;
              if (activity.audioCacheService.hasEntry(cacheUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUri);
                if (cacheItem.cached) {
                  // Item is pinned, make sure it's pinned to a valid file
                  boolean validFile = syncCacheCleanup &&
                      activity.cacheFileExists(cacheItem.fileName);
                  if (!validFile) {
                    activity.audioCacheService.setEntryFlag(cacheUri, false);
                    changed = true;
                  }
                } else // Non-pinned item
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // See if file is present, and remove or update cache item
                  boolean validFile = syncCacheCleanup &&
                      activity.cacheFileExists(cacheItem.fileName);
                  if (validFile) {
                    activity.audioCacheService.setEntryFlag(cacheUri, true);
                  } else {
                    activity.audioCacheService.setEntryStatus(cacheUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      // Stays false when there was no playlist or no cache service, or when nothing changed before
      // the walk finished or was cancelled.
      return changed;
    }

    @Override protected void onPostExecute(Object result) {
      // Unboxes the Boolean produced by doInBackground; a cancelled task or an unchanged cache
      // skips the redraw.
      boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  ////////////////////
  // Member variables
  // theme checker
  private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
  // startup flag
  private static boolean startupPending = true;
  // menu
  private MenuItem refreshMenuItem;
  // whether the refresh animation starts once the menu item is ready
  private boolean refreshAnimating;
  // whether the refresh action is shown
  private boolean refreshNeeded;
  // whether the playlist can be expanded
  private boolean playlistExpandable;
  // whether to start playing at launch
  private boolean autoPlayOnLaunch;
  // whether the activity is retaining its instance for a configuration change
  private boolean retainingInstance;
  // color applied to the player controls
  private int toolbarColor = -536870913;
  // text color derived from the toolbar theme
  private int textColor = -536870913;
  // swatch color for the controls background
  private int swatchColor;
  // accent color
  int accentColor = -1;
  // Ringtone settings
  private int pendingRequestCode = -1;
  /**
   * pendingRequestCode and pendingTrackIndex park a ringtone request while the user is asked for a
   * permission; -1 in either means none. Both are set together and reset together once the request
   * completes or is declined.
   */
  private int pendingTrackIndex = -1;
  // Context and options menu features
  private boolean shareEnabled = true;
  /**
   * onCreateOptionsMenu reads this to decide whether the share item stays in the toolbar at all
   * times or is removed.
   */
  private boolean shareInMenu = true;
  /**
   * The ringtone, notification and alarm entries appear in the context menu only when their flag
   * is on, and onContextItemSelected checks the same flag again before acting.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  // Player mode from the preferences
  private PlayerMode playerType = PlayerMode.STREAM;
  // Playback service connection
  private AudioService audioService;
  /**
   * On connect, reads the service from the binder, shows its state, then either gives it this
   * playlist or adopts the service's copy of the same playlist, and finally starts any pending
   * auto-play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder baseBinder) {
      audioService = (AudioService) ((ServiceBinder) baseBinder).serviceReference.get();
      serviceBound = true;
      updatePlaybackState();

      boolean playingPlaylist = (audioService != null && isPlayingPlaylist());
      if (playingPlaylist && audioService.getPlaybackState() ==
          AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) blinkTimer.start();
      }

      // Share the playlist with the audio service
      if (playlist != null && audioService != null) {
        Playlist currentList = audioService.getPlaylist();
        // A service whose list is missing or empty is given this playlist, with auto-play turned
        // off.
        if (currentList == null || currentList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE_STREAM;
          audioService.setAutoPlay(false);
        } else {
          // Adopt the service's copy of the same playlist
          if (playlist.isSamePlaylist(currentList)) {
            // Adopting the service's copy makes the activity, the adapter and the service share
            // one list object, so the index and state the service keeps are what the rows display.
            playlist = currentList;
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(currentList);
            }
          }
        }

        // Auto-play may start only when the service is stopped, or paused on a different playlist,
        // so a paused track of this list is not restarted.
        boolean mayStart = audioService.isStopped() || (audioService.isPaused() &&
            !playlist.isSamePlaylist(audioService.getPlaylist()));
        // A track named by the launching intent wins over launch auto-play; both flags are cleared
        // even when playback was not allowed to start, so a later reconnect does not try again.
        if (autoPlayTrack >= 0) {
          if (mayStart) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnLaunch = false;
        } else if (autoPlayOnLaunch) {
          // Auto-play first track in playlist
          if (mayStart) playTrack(0);
          autoPlayOnLaunch = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };
  /**
   * bindRequested blocks a second bindService call made between onStart and the connection
   * callback; onStop clears both flags after unbinding.
   */
  private boolean serviceBound;
  private boolean bindRequested;
  // Audio cache service connection
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder baseBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) baseBinder).serviceReference.get();
      cacheBound = true;
      // Selects the main cache file, then merges this activity's own cache file into it, before
      // the sync task reads any entries.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAdditionalCache("Shoutcastradio_1595674833_975ceb5225_cache.dat");
      // A new sync task is created on each connect; onStop cancels the one that is running.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Shoutcastradio_1595674833_975ceb5225.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      pendingCacheTask = null;
    }
  };
  // Broadcast receivers
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  // Broadcast manager
  private LocalBroadcastManager broadcastManager;
  // GUI elements
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Scroll offset and texts of the track info dialog; onSaveInstanceState keeps them across
   * recreation and onPrepareDialog fills the dialog from them.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  // Whether the time label is visible in the blink cycle
  private boolean blinkVisible = false;
  /**
   * Created while the activity is being constructed, so runnables posted through it run on the UI
   * thread.
   */
  private final Handler handler = new Handler();
  // Timer to blink the current time label
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick applies the pending visibility and then flips blinkVisible, so the label
      // alternates between visible and hidden.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  // Runnable to update current position display
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      // Polls the service position and reschedules itself every 1000 ms only while the service is
      // playing, so a pause or stop ends the loop without an explicit cancel.
      if (audioService != null) {
        if (seekBar != null) {
          // Get the playback position
          int trackPosition = audioService.getPosition();
          // A position of -1 means the service has none, and the label then shows 0:00.
          if (trackPosition != -1) {
            seekBar.setProgress(trackPosition);
            setTimeText(TimeFormatter.format(trackPosition));
          } else {
            seekBar.setProgress(trackPosition);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          // Get the playback position
          int trackPosition = audioService.getPosition();
          if (trackPosition != -1) {
            setTimeText(TimeFormatter.format(trackPosition));
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // When seekBar is null, the loop is posted on currentTimeView instead, which must
            // therefore be non-null on this path.
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };
  // Playlist to play
  private Playlist playlist;
  // Track to auto-play, from the launching intent
  private int autoPlayTrack = -1;
  // Pending cache callbacks
  private CacheCallbacks pendingCacheTask;
  // Seek bar
  private SeekBar seekBar;
  // Text views
  private TextView currentTimeView;
  private TextView trackTitleView;
  // Player control views
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  // Tracks the last status text set in the title text view
  private String statusText;
  // Display rotation at creation
  private int displayRotation = -1;
  // Dialog ids
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Ids for the showDialog mechanism: showing the progress dialog starts the lookup in
   * onPrepareDialog, and the info dialog later shows the result.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  // Track that we are showing track info
  boolean trackInfoShowing;

  //////////////////////////////
  // Pending track info requests
  AudioItem pendingTrackItem;
  /**
   * The lookup that is running, cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * isDifferentHtml compares a live stream's uri with this value, and when they are equal the
   * stream lookup is skipped; it is kept across recreation under the LastBad7Html key.
   */
  volatile String lastBadHtml;

  // Status toast
  private Toast statusToast = null;

  /**
   * Service interface code
   */
  private void setTimeText(String timeText) {
    // The label is looked up lazily, so the first call after the layout is inflated finds it;
    // without a time_current view in the layout nothing happens.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * The text is stored in statusText even when the title view is missing, so the saved state and
   * the stop handling see the latest title.
   */
  private void setTrackTitle(String nowPlayingText) {
    statusText = nowPlayingText;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(nowPlayingText);
    }
  }

  /**
   * True only with a service, a playlist, and a service list that isSamePlaylist matches; the
   * broadcast handlers and the prev and next buttons depend on it.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  // Resets the scroll position on the list view
  private void restoreScrollPosition() {
    // Reads the row index saved by saveScrollPosition from this activity's own preferences, or 0
    // if nothing was saved.
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      int listIndex = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  // Saves the audio playlist scroll position and player state
  private void saveScrollPosition() {
    // Save scroll position
    if (layoutManager != null) {
      // Only a fully visible row counts; when none is fully visible, the list returns to the top
      // next time.
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == RecyclerView.NO_POSITION) {
        firstVisibleItem = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItem);
          if (playlist != null) {
            // The playlist's playback state and current index are stored alongside the scroll
            // index, under playerState and currentTrack.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes to disk before returning, unlike apply.
          editor.commit();
        }
      }
    }
  }

  /**
   * Activity interface code
   */
  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * A swatch of -1 leaves the controls background as it is; the toolbar color is applied in either
   * case.
   */
  @Override protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.swatchColor);
      }
    }
    applyToolbarColors(toolbarColor);
  }

  private void applyToolbarColors(int toolbarColor) {
    // A value of -1 means the color comes from the toolbar theme's text color; if the theme
    // attribute is missing, the field keeps its previous value.
    if (toolbarColor == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0) {
        toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.toolbarColor = toolbarColor;
      }
    } else {
      this.toolbarColor = toolbarColor;
    }
    // textColor starts as the toolbar color and is replaced by the theme's secondary text color
    // when a toolbar theme exists; the views below are tinted with the toolbar color only.
    textColor = this.toolbarColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0) {
      textColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
          this.toolbarColor);
    }
    // SRC_IN mode makes only the icon's shape take the color, leaving the transparent parts
    // transparent.
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(this.toolbarColor);
    }
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(this.toolbarColor);
    }
    ImageView stopIcon = (ImageView) findViewById(R.id.stop);
    if (stopIcon != null) {
      stopIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Shoutcastradio_1595674833_975ceb5225_activity_title);
  }

  @Override protected String getActivityTypeForAnalytics() {
    return AA_TYPE_TEXT;
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Parent navigation depends on the theme checker's answer for the material theme.
   */
  @Override protected boolean isParentReachable() {
    return themeChecker.isReachable(this, "material");
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Inflates the radio controls, wires the buttons and the list, restores dialog and title state,
   * then either builds the playlist from resources or asks the playlist manager for it; binding
   * the services is left to onStart.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Get the broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Set title
    setToolbarTitle(R.string.Shoutcastradio_1595674833_975ceb5225_activity_title);

    // Inflate the radio controls
    ViewStub radioStub = (ViewStub) findViewById(R.id.music_controls);
    if (radioStub != null) {
      // With NO_ID the inflated root keeps the id declared in its own layout file instead of
      // taking a new one.
      radioStub.setLayoutResource(R.layout.radio_controls);
      radioStub.setInflatedId(View.NO_ID);
      View inflatedView = radioStub.inflate();
      if (inflatedView == null) {
        radioStub.setVisibility(View.GONE);
      }
    }

    // Set up listeners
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
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // From here on accentColor holds the value AppInfo.getAppNameResId returns, and the share
    // handlers pass it to AppInfo.getAppName.
    if (accentColor == -1) {
      accentColor = AppInfo.getAppNameResId(this);
    }

    boolean gettingTrackInfo = false;

    if (savedInstanceState != null) {
      // Restores what onSaveInstanceState wrote; a saved pending item shows that a lookup was
      // running, which shortens the playlist max age below.
      trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
          "GettingTrackInfo");
      if (pendingTrackItem != null) {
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
        // Shows the saved title at once, before any service connection supplies a new one.
        setTrackTitle(statusText);
      }

      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Get selected track, if any
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // The intent's track is read only on first creation, so recreating the activity, for example
      // after a rotation, does not replay it.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Launch auto-play applies only to a fresh start that did not come from the notification.
    autoPlayOnLaunch = savedInstanceState == null && !fromNotification;

    // Load or build the playlist unless the playlist manager is already loading it
    if (!Shoutcastradio_1595674833_975ceb5225_PlaylistManager.isLoading(this)) {
      // Reaching here means the manager is not already loading, so this instance either starts a
      // LOAD or builds the list itself; an expandable list takes the manager route.
      playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1595674833_975ceb5225_track_types,
          R.array.Shoutcastradio_1595674833_975ceb5225_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;

        // Re-expand this list after 24 hours
        long maxAgeMillis = 24 * 60 * 60 * 1000L/*ms*/;
        // The default max age is 24 × 60 × 60 × 1000 = 86,400,000 ms; a showing or pending info
        // dialog overrides it with 0.
        if (trackInfoShowing || gettingTrackInfo) {
          // Start loading the list now
          maxAgeMillis = 0;
        }

        Intent playlistIntent = new Intent(
            "com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.action.LOAD",
            null, this, Shoutcastradio_1595674833_975ceb5225_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        // The list arrives later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, so playlist stays
        // null until then.
        startService(playlistIntent);
      } else {
        // Load the playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This folder is later put in front of asset uris when metadata is read, and is passed to
        // the ringtone service.
        builder.folder = "Shoutcastradio_1595674833_975ceb5225/radio_playlist_44";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
            R.array.Shoutcastradio_1595674833_975ceb5225_track_files,
            R.array.Shoutcastradio_1595674833_975ceb5225_track_titles,
            R.array.Shoutcastradio_1595674833_975ceb5225_track_descriptions,
            R.array.Shoutcastradio_1595674833_975ceb5225_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name as id is the same for every instance of this activity, so lists it builds
        // at different times carry one id.
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // Only on first creation; after recreation both flags come from the saved bundle instead.
      if (savedInstanceState == null) {
        // Show the refresh action if the playlist can be expanded
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
            R.array.Shoutcastradio_1595674833_975ceb5225_track_types,
            R.array.Shoutcastradio_1595674833_975ceb5225_track_files);
      }
      // Shows the spinner again for an expansion started before this instance existed.
      if (Shoutcastradio_1595674833_975ceb5225_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Add ad view
    AdManager.loadContentAd(this, (LinearLayout) findViewById(
        R.id.contentAdLayout));

    // Remember the display rotation
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Apply interface colors
    applyToolbarColors(-1);
  }

  /**
   * Returns OFF regardless of the REPEAT_MODE preference that setRepeatMode writes.
   */
  private static Playlist.RepeatMode getDefaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Takes the playlist's mode first, then the service's, and SEQUENTIAL when neither exists; the
   * saved PLAYLIST_MODE preference is not read.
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

  /*
   * Sets the shuffle mode, displays a message if provided
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
    // The mode is set on the activity's list and on the service's list, which may be different
    // objects, and its name is then saved.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    Playlist activePlaylist = null;
    if (audioService != null) {
      activePlaylist = audioService.getPlaylist();
    }
    if (activePlaylist != null) {
      activePlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(SettingsKeys.PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    // A null or empty text changes the mode silently, as the options menu does.
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * The service is told through its own setRepeatMode call instead of a field on its playlist,
   * unlike setShuffleMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(SettingsKeys.REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  // Shows a text toast, reusing the previous one if any
  private void showToast(String text) {
    // One Toast is reused, so quick repeated changes replace the text instead of queuing several
    // toasts.
    if (text != null && text.length() > 0) {
      if (statusToast == null) {
        statusToast = Toast.makeText(Shoutcastradio_1595674833_975ceb5225.this,
            "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(text);
        statusToast.show();
      }
    }
  }

  private SharedPreferences getAudioPreferences() {
    // A fixed, name-based preferences file, separate from the per-activity getPreferences file
    // used for the scroll position.
    return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE);
  }

  // Refreshes the audio list view
  private void refreshPlaylistView() {
    // Creates the adapter on first use and otherwise swaps in the current list; then restores the
    // scroll position and, with a bound service, starts any pending auto-play under the same
    // stopped-or-paused-elsewhere rule as onServiceConnected.
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_shoutcastradio_1595674833_975ceb5225));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();

    // Play track?
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !match)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayOnLaunch) {
        boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !match)) {
          playTrack(0);
        }
      } else {
        // This branch is reached only when autoPlayOnLaunch is already false, so returning early
        // skips nothing.
        return;
      }
      // Cleared even when playback was not allowed to start, so auto-play is tried at most once.
      autoPlayOnLaunch = false;
    }
  }

  /*
   * Starts or stops the refresh action animation
   */
  private void startRefreshAnimation() {
    // Before the menu exists, refreshAnimating remembers the request and onCreateOptionsMenu
    // replays it; the flag is also saved across recreation.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimating = false;
    } else {
      refreshAnimating = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }

  // Shares the service's playlist state with the given playlist and hands it to the service
  private void syncServicePlaylist(Playlist newList) {
    // Does nothing without a service or without a new list; otherwise it always ends by handing
    // newList to the service.
    if (audioService != null && newList != null) {
      Playlist currentList = audioService.getPlaylist();
      if (currentList != null) {
        // prepare is called before the comparisons below and has no matching call in this
        // method.
        Playlist.prepare();
        // When the service's list equals the activity's list, index matching is skipped and only
        // the playback state is copied.
        if (!currentList.equals(playlist)) {
          // A service playing some other playlist is left alone and is not given newList.
          if (!currentList.isSamePlaylist(newList)) {
            return;
          }
          // Find the current track in the new playlist
          int currentTrackIndex = currentList.getCurrentIndex();
          // When the service's index no longer points at its current item, that item is searched
          // in newList, first as an item and then by uri; found at 5, for example, newList's index
          // becomes 5. When the index does point at it, the same number is used in newList.
          if (currentTrackIndex == -1 || !AudioItem.areSame(
              currentList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
            AudioItem currentAudioItem = audioService.getCurrentItem();
            if (currentAudioItem != null) {
              currentTrackIndex = newList.indexOf(currentAudioItem);
              if (currentTrackIndex == -1) {
                currentTrackIndex = newList.indexOfUri(currentAudioItem.uri);
              }
            } else {
              currentTrackIndex = -1;
            }
          }
          // An index of -1 or one outside newList leaves newList's own current index unchanged.
          if (newList.isValidIndex(currentTrackIndex)) {
            newList.setCurrentIndex(currentTrackIndex);
          }
        }
        // The new list takes the service's state, so the rows show the same playing or paused
        // state as before the swap.
        newList.playbackState = audioService.getPlaybackState();
      }
      // Now replace the audio service playlist
      audioService.setPlaylist(newList);
      audioService.playerType = PLAYER_TYPE_STREAM;
    }
  }

  /**
   * Playlist code
   *
   * Saves the playlist through the playlist manager
   */
  private void savePlaylistToFile() {
    // The shared slot is filled before startService, so the manager finds the list when it handles
    // SAVE.
    Intent playlistIntent = new Intent(
        "com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.action.SAVE",
        null, this, Shoutcastradio_1595674833_975ceb5225_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
    Shoutcastradio_1595674833_975ceb5225_PlaylistManager.setSharedPlaylist(playlist);
    startService(playlistIntent);
  }

  // Asks the playlist manager to expand the playlist
  private void openPlaylistManager() {
    // Seeds the manager with a list built only from this activity's folder, id and modes, then
    // asks it to expand from the resource arrays and save the result; PLAYLIST_EXPANDED brings the
    // list back.
    Intent intent = new Intent(
        "com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Shoutcastradio_1595674833_975ceb5225_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Shoutcastradio_1595674833_975ceb5225/radio_playlist_44";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Shoutcastradio_1595674833_975ceb5225_PlaylistManager.setSharedPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
        R.array.Shoutcastradio_1595674833_975ceb5225_track_files);
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Shoutcastradio_1595674833_975ceb5225_track_titles);
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Shoutcastradio_1595674833_975ceb5225_track_descriptions);
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Shoutcastradio_1595674833_975ceb5225_track_types);
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Saved instance methods
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    // The dialog's scroll offset is read from the live view only while it is showing; otherwise no
    // offset is saved and onCreate reads 0.
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo",
          pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
    if (trackInfoShowing && trackInfoView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady",
        refreshAnimating);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * ClickListener code
   */
  @Override public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) return;
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /*
   * Returns the analytics event name for this activity type
   */
  private static String getAnalyticsEventName() {
    // Example: "Radio" becomes "radio_event".
    return AA_TYPE_TEXT.toLowerCase() + "_event";
  }

  /**
   * ContextMenuListener code
   */
  @Override public final void onItemContextMenu(ContextMenu menu, int position) {
    // Entries are added only for a valid position; each entry's item id is that position, which
    // onContextItemSelected reads back.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(AUDIO_INFO_GROUP_ID, position, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(AUDIO_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(AUDIO_NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(AUDIO_ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(AUDIO_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override public boolean onContextItemSelected(MenuItem item) {
    // Item ids are playlist positions; -1 is passed to the base class unhandled.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    boolean result = true;
    switch (groupId) {
      case AUDIO_PLAY_GROUP_ID:
      case AUDIO_LISTEN_GROUP_ID: {
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }

      case AUDIO_RINGTONE_GROUP_ID: {
        if (ringtoneEnabled) {
          // Setting a sound first needs the system write-settings right; without it the request is
          // parked and the settings screen is offered.
          if (canWriteSettings()) {
            requestSetRingtone(SET_RINGTONE_DATA, position);
          } else {
            requestWriteSettings(SET_RINGTONE_DATA, position);
          }
        }
        break;
      }

      case AUDIO_NOTIFICATION_GROUP_ID: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestSetRingtone(SET_NOTIFICATION_DATA, position);
          } else {
            requestWriteSettings(SET_NOTIFICATION_DATA, position);
          }
        }
        break;
      }

      case AUDIO_ALARM_GROUP_ID: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestSetRingtone(SET_ALARM_DATA, position);
          } else {
            requestWriteSettings(SET_ALARM_DATA, position);
          }
        }
        break;
      }

      case AUDIO_INFO_GROUP_ID: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // Showing the progress dialog runs onPrepareDialog, which starts the lookup for
            // pendingTrackItem.
            pendingTrackItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      }

      case AUDIO_CACHE_SYNC_GROUP_ID: {
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // The sync entry cancels a running download of that item's uri.
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }

      case AUDIO_CACHE_DOWNLOAD_GROUP_ID: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          // Only cacheable, non-live items are downloaded; the download carries a PendingIntent
          // that plays this position through the audio service, and that intent in turn carries
          // one that reloads the playlist.
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Separate request codes from IdGenerator keep the two PendingIntents from matching
            // each other or earlier ones.
            final int newId = IdGenerator.next();
            final Playlist tmpPlst = playlist;
            final String trackTitle = audioItem.title;
            Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null,
                this, AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            if (tmpPlst != null) {
              intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", tmpPlst.id);
            }
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                Shoutcastradio_1595674833_975ceb5225_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              intent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", trackTitle);
            }

            // Intent to reload the playlist
            Intent manageIntent = Shoutcastradio_1595674833_975ceb5225_PlaylistManager.buildLoadIntent(
                Shoutcastradio_1595674833_975ceb5225.this, PLAYLIST_FILENAME);
            PendingIntent pendingManager = PendingIntent.getService(
                Shoutcastradio_1595674833_975ceb5225.this, IdGenerator.next(), manageIntent, 0);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                pendingManager);

            // Get back the intent as a pending intent
            PendingIntent pendingIntent = PendingIntent.getService(Shoutcastradio_1595674833_975ceb5225.this,
                newId, intent, 0);
            // With the cache service bound the download starts directly; otherwise an intent
            // starts the service with the same uri, autoplay flag and play intent.
            if (pendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(
                    audioItem.uri, false, true, pendingIntent);

              } else {
                Intent cacheIntent = new Intent(
                    "com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", pendingIntent);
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
      }

      case AUDIO_CACHE_SAVE_GROUP_ID: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null &&
              audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Without a bound cache service, start it with an intent
            if (audioCacheService == null) {
              Intent cacheIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
              startService(cacheIntent);
            } else {
              audioCacheService.downloadFile(audioItem.uri);
            }
          }
        }
        break;
      }

      case AUDIO_CACHE_DELETE_GROUP_ID: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService == null) {
              Intent cacheIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
              startService(cacheIntent);
            } else {
              audioCacheService.deleteCache(audioItem.uri);
            }
          }
        }
        break;
      }

      case AUDIO_PLAY_PAUSE_GROUP_ID: {
        if (audioService != null && playlist != null) {
          // Pause, stop and remove act only on the current row of the list the service is playing;
          // for any other row enable is false.
          boolean enable = playlist.isSamePlaylist(audioService.getPlaylist()) ?
              playlist.isCurrentIndex(position) : false;
          if (enable) {
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(playIntent);
          }
        }
        break;
      }

      case AUDIO_PLAY_STOP_GROUP_ID: {
        if (audioService != null && playlist != null) {
          boolean enable = playlist.isSamePlaylist(audioService.getPlaylist()) ?
              playlist.isCurrentIndex(position) : false;
          if (enable) {
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(playIntent);
          }
        }
        break;
      }

      case AUDIO_PLAY_REMOVE_GROUP_ID: {
        if (audioService != null && playlist != null) {
          boolean changed = false;
          boolean enable = playlist.isSamePlaylist(audioService.getPlaylist()) ?
              playlist.isCurrentIndex(position) : false;
          if (enable) {
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              // The row's cache entry size is set to 0; in the current-row case playback is
              // stopped first.
              audioCacheService.setEntrySize(playlist.getUri(position), 0);
            }
            changed = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setEntrySize(playlist.getUri(position), 0);
              changed = true;
            }
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }

      case AUDIO_SHARE_GROUP_ID: {
        if (shareEnabled) {
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // The text combines the item's title, artist, album and year, plus its uri when the
              // item shows one.
              String nowPlaying = buildNowPlayingText(audioItem);
              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(
                    Shoutcastradio_1595674833_975ceb5225.this, accentColor));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT,
                  nowPlaying);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;
      }

      default: {
        result = super.onContextItemSelected(item);
      }
    }
    return result;
  }

  // Whether the given cache file is present
  private boolean cacheFileExists(String fileName) {
    // Needs a bound cache service and a non-empty file name; the service turns the name into a
    // path before the file is checked.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getEntryPath(fileName)).exists();
  }

  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
    // false.
    if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Playlist menu actions
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Set whether to display share action button
    if (shareInMenu) {
      // Add share action
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // Remove share action
      menu.removeItem(R.id.share);
    }

    // refreshMenuItem is held only while refresh is shown, which the start and stop animation
    // methods rely on; a request made before the menu existed is replayed here.
    if (refreshNeeded) {
      // Keep the refresh option
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }

    } else {
      // Remove the refresh option
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    boolean result = super.onPrepareOptionsMenu(menu);
    return result;
  }

  @Override public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.refresh:
        // The scroll position is saved before the list is replaced, so refreshPlaylistView can
        // restore it afterwards.
        saveScrollPosition();
        openPlaylistManager();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        // Without a playlist the repeat choices do nothing and fall through to the base class.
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

      case R.id.share: {
        StringBuilder sbuild = new StringBuilder();
        // With a track in the service, the text is the now-playing text plus the uri when the item
        // shows one; otherwise it comes from the playlist's current item. Example: "Song" and a
        // uri-showing item give listening_to("Song"), a space, then the uri.
        if (audioService != null && audioService.hasTrack()) {
          String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 && !trackName.equals(
              getString(R.string.no_track))) {
            sbuild.append(getString(R.string.listening_to, trackName));
          }
          AudioItem extraAudioItem = audioService.getCurrentItem();
          if (extraAudioItem != null && extraAudioItem.showsUrl()) {
            if (sbuild.length() > 0) sbuild.append(" ");
            sbuild.append(extraAudioItem.uri);
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          String nowPlaying = buildNowPlayingText(currentItem);
          sbuild.append(nowPlaying);
        }
        String nowPlaying = sbuild.toString();
        // An empty text falls back to listening_to with the app name.
        if (nowPlaying.length() == 0) nowPlaying = getString(
            R.string.listening_to, AppInfo.getAppName(this, accentColor));
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT , nowPlaying);
        startActivity(sendIntent);
        result = true;
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
      }

      // Only answers with a toast; the list is not scrolled.
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      }
    }
    return result || super.onOptionsItemSelected(item);
  }

  /**
   * Lifecycle methods
   */
  @Override public void onStart() {
    super.onStart();

    // Read the player mode
    playerType = PodcastPreferences.getPlayerMode(this);

    // Link the UI to the audio service
    if (!serviceBound && !bindRequested) {
      // Set before bindService, so a repeated onStart before the callback does not bind a second
      // time.
      bindRequested = true;

      Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this,
          AudioService.class);
      playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
      // BIND_AUTO_CREATE creates the service if it is not running; the START action and player
      // type reach it through the bind intent.
      bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Add local broadcast receiver
    if (audioReceiver == null) {
      // Receivers go through the LocalBroadcastManager, so only broadcasts sent through it within
      // this process arrive.
      IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
    }

    // Add local broadcast receiver
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    // Add local playlist manager broadcast receiver
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // audioService may still hold its reference from before onStop, so the controls are refreshed
    // now, before the new connection arrives.
    updatePlaybackState();
  }

  @Override public void onResume() {
    super.onResume();
  }

  @Override public void onPause() {
    super.onPause();
    saveScrollPosition();

    retainingInstance = false;
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override protected void onUserLeaveHint() {
  }

  @Override protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
    }
  }

  @Override public void onStop() {
    super.onStop();

    // Save the playlist unless the playlist manager is busy with it
    if (playlistExpandable &&
        !Shoutcastradio_1595674833_975ceb5225_PlaylistManager.isSaving(this)) {
      // The save is skipped while the manager is already saving.
      savePlaylistToFile();
    }
    if (cacheSyncTask != null) {
      // Cancelling with interruption lets the walk's isCancelled checks stop it early.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Disconnect the UI from the audio service
    if (serviceBound) {
      // Both flags are cleared, so the next onStart binds again.
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }

    // Remove local broadcast receiver
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    // Remove local broadcast receiver
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Remove local broadcast receiver
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Stop the blink and the progress loop; onStart and the service connection start them again
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
      // Removes progress callbacks posted on the time label, ending that copy of the loop.
      currentTimeView.removeCallbacks(progressRunnable);
    }

    // Release cached views
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;

    super.onDestroy();
  }

  /*
   * Toolbar button listener
   */
  @Override public void onClick(View view) {
    if (view == null) return;

    int itemId = view.getId();

    if (itemId == R.id.play) {
      if (audioService != null) {
        // Play hands the service this list together with its current index, or 0 when there is no
        // playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_STREAM;
        Intent playIntent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        int selectedTrack = playlist != null ? playlist.getCurrentIndex() : 0;
        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", selectedTrack);
        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE",
            PLAYER_TYPE_STREAM);
        startService(playIntent);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }

    } else if (itemId == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (itemId == R.id.stop) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }

    } else if (itemId == R.id.prev) {
      // Prev and next go through the service only when it plays this list; otherwise only the
      // list's own cursor moves and the rows are redrawn.
      if (isPlayingPlaylist()) {
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(prevIntent);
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

    } else if (itemId == R.id.next) {
      if (isPlayingPlaylist()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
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
    } else if (itemId == R.id.indicator_repeat) {
      // The repeat mode cycles from the playlist's current mode: OFF, ONE_TRACK, ALL_TRACKS.
      switch (playlist != null ? playlist.repeatMode : getDefaultRepeatMode()) {
        // With no playlist the cycle starts from getDefaultRepeatMode, so the first tap selects
        // ONE_TRACK.
        case OFF: {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS: {
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
        default:
          break;
      }
    } else if (itemId == R.id.indicator_shuffle) {
      // Shuffle toggles from the current mode.
      if (getShuffleMode() ==
          Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    }
  }

  // Updates playback state
  private void updatePlaybackState() {
    // Acts only for this activity's list: shows the position, restarts the progress loop while
    // playing, and sets the buttons. The title is taken from the service only when the title view
    // reference was cleared, as playTrack and onStop do.
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int trackPosition = audioService.getPosition();
        setTimeText(trackPosition != -1 ? TimeFormatter.format(trackPosition) :
            "0:00");
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            // Starts the one-second progress loop, replacing one that is already running.
            currentTimeView.removeCallbacks(progressRunnable);
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }

  // Updates play and pause button visibility
  private void updatePlayButtons(boolean anyPlaying) {
    // Pause shows only while this activity's list is playing, and play in every other case; for
    // example, the service playing another list leaves play visible and pause gone.
    boolean playMusic = anyPlaying && isPlayingPlaylist();
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (playMusic) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playMusic) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Plays the specified track in the current playlist
  private void playTrack(int trackIndex) {
    // Moves the list's cursor, then reads the item through the adapter; a position with no item
    // stops here.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ?
        (AudioItem) adapter.getItem(trackIndex) : null;
    if (audioItem != null) {
      // Start playback service
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_STREAM;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);

        // Reset track title so it knows to pull the data from the playback service later
        trackTitleView = null;

        // If not bound, binds with the play intent so the state appears when the connection
        // arrives; otherwise the controls update now.
        if (!serviceBound) {
          bindRequested = true;
          bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackState();
        }
      }
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case SET_WRITE_SETTINGS_DATA: {
        if (canWriteSettings()) {
          // Retries the parked ringtone request when the user returns with the right granted; if
          // it was refused, the parked request is cleared.
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            requestSetRingtone(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  @SuppressWarnings("deprecation")
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
        // can reach its children.
        trackInfoView = inflater.inflate(R.layout.audio_track_info,
            null);

        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                trackInfoShowing = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                trackInfoShowing = false;
              }
            })
            .create();

      case DIALOG_GETTING_TRACK_INFO:
        dialog = new ProgressDialog(this);
        ((ProgressDialog) dialog).setMessage(
            getString(R.string.getting_track_info));
        ((ProgressDialog) dialog).setIndeterminate(true);
        ((ProgressDialog) dialog).setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Cancelling the spinner cancels the lookup and removes the dialog, so the next
                // request creates and prepares it anew; without a running task nothing happens.
                if (Shoutcastradio_1595674833_975ceb5225.this.trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }
            });
        break;

      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void onPrepareDialog(int id, final Dialog dialog) {
    // Fills the info dialog from the trackInfo fields; for the progress dialog it starts the
    // lookup that later calls showTrackInfo.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each section (artist, album, year, stream info, description) shows its heading, rule and
        // text only for non-empty text, and hides all three otherwise.
        if (trackInfoShowing && trackInfoView != null) {
          TextView trackTitleTextView = (TextView)
              trackInfoView.findViewById(R.id.title_text);
          if (trackTitleTextView != null) {
            trackTitleTextView.setText(trackInfoTitle != null &&
                trackInfoTitle.length() > 0 ?
                trackInfoTitle :
                getString(R.string.track_has_no_title));
          }

          View headerView = trackInfoView.findViewById(R.id.artist_heading);
          View ruleView = trackInfoView.findViewById(R.id.artist_line);
          TextView trackInfoTextView = (TextView)
              trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (ruleView != null) {
              ruleView.setVisibility(View.VISIBLE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoArtist);
              trackInfoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (ruleView != null) {
              ruleView.setVisibility(View.GONE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setVisibility(View.GONE);
            }
          }

          headerView = trackInfoView.findViewById(R.id.album_heading);
          ruleView = trackInfoView.findViewById(R.id.album_line);
          trackInfoTextView = (TextView)
              trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (ruleView != null) {
              ruleView.setVisibility(View.VISIBLE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoAlbum);
              trackInfoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (ruleView != null) {
              ruleView.setVisibility(View.GONE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setVisibility(View.GONE);
            }
          }

          headerView = trackInfoView.findViewById(R.id.year_heading);
          ruleView = trackInfoView.findViewById(R.id.year_line);
          trackInfoTextView = (TextView)
              trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (ruleView != null) {
              ruleView.setVisibility(View.VISIBLE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoYear);
              trackInfoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (ruleView != null) {
              ruleView.setVisibility(View.GONE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setVisibility(View.GONE);
            }
          }

          headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
          ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
          trackInfoTextView = (TextView)
              trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (ruleView != null) {
              ruleView.setVisibility(View.VISIBLE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoShoutcast);
              trackInfoTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (ruleView != null) {
              ruleView.setVisibility(View.GONE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setVisibility(View.GONE);
            }
          }

          headerView = trackInfoView.findViewById(R.id.description_heading);
          ruleView = trackInfoView.findViewById(R.id.description_line);
          trackInfoTextView = (TextView)
              trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (ruleView != null) {
              ruleView.setVisibility(View.VISIBLE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setText(trackInfoDescription);
              trackInfoTextView.setVisibility(View.VISIBLE);
              // post defers the scroll until the view has been laid out with the new text.
              final ScrollView scrollView = (ScrollView)
                  trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable(){
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (ruleView != null) {
              ruleView.setVisibility(View.GONE);
            }
            if (trackInfoTextView != null) {
              trackInfoTextView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem trackItem = pendingTrackItem;
        if (trackItem != null) {
          // Live streams use a stream info lookup; a uri equal to lastBadHtml skips it and shows
          // the dialog without stream data.
          if (trackItem.type.isLiveStream()) {
            if (!isDifferentHtml(trackItem.uri)) {
              showTrackInfo(trackItem, ShoutcastInfo.empty());
              break;
            }
            pendingTrackItem = trackItem;
            StreamInfoTask streamInfoTask = new StreamInfoTask(new Shoutcastradio_1595674833_975ceb5225StreamInfoListener(this, trackItem));
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(trackItem.uri);
          } else {
            pendingTrackItem = trackItem;
            Shoutcastradio_1595674833_975ceb5225TrackInfoListener listener = new Shoutcastradio_1595674833_975ceb5225TrackInfoListener(this, trackItem);
            // Asset tracks read metadata from the packaged file, with the playlist folder, if any,
            // in front; for example folder "a/b" and uri "x.mp3" open "a/b/x.mp3".
            if (trackItem.isAsset()) {
              MetadataLoader loader = new MetadataLoader(listener);
              trackInfoTask = loader;
              try {
                String trackPath = trackItem.uri;
                String assetFolder = this.playlist != null ? this.playlist.folder : null;
                if (assetFolder != null && !"".equals(assetFolder)) {
                  trackPath = assetFolder + "/" + trackItem.uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(trackPath);
                loader.execute(afd);
              } catch (IOException e) {
                // If the asset cannot be opened, the request is cleared and a fallback runnable is
                // posted instead.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) handler.post(new Shoutcastradio_1595674833_975ceb5225TrackInfoFallbackRunnable(this, trackItem));
              }
            } else {
              StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(listener);
              this.trackInfoTask = streamTrackInfoTask;
              streamTrackInfoTask.execute(trackItem.uri);
            }
          }
        } else {
          // With no pending item, for example after the request was cancelled, the progress dialog
          // is removed with a message.
          if (handler != null) handler.post(new Shoutcastradio_1595674833_975ceb5225TrackInfoErrorRunnable(this));
        }
        break;
      }
    }
  }

  private boolean isDifferentHtml(String html) {
    // Returns false for a null uri or for one equal to lastBadHtml.
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Checks external storage, the item, whether it is a live stream, and phone support for
   * ringtones, then starts SetRingtoneService with the item, folder and type; each failure shows a
   * toast instead.
   */
  private void setAsRingtoneOfType(int trackIndex, int ringtoneType) {
    // External storage is needed to set a ringtone
    if (isStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          // Live streams cannot be set; the toast names the requested sound type.
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(
                    ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // Alert the user that this option is incompatible with this device
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            setRingtoneIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService(setRingtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(
              ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Throws for any type other than the three RingtoneManager types handled here.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);

      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);

      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String permissions[], final int[] grantResults) {
    switch (requestCode) {
      case SET_RINGTONE_DATA:
        // Only the first result is checked, since each request asks for just the storage
        // permission.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case SET_NOTIFICATION_DATA:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case SET_ALARM_DATA:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The parked request is cleared after every result, granted or not.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  private boolean canWriteSettings() {
    // Before API 23 no special right is needed, so this returns true.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  private void requestWriteSettings(int requestCode, int trackIndex) {
    // Parked so that onActivityResult can retry once the user returns from the settings screen.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package uri opens the write-settings page for this app directly.
                intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                startActivityForResult(intent, SET_WRITE_SETTINGS_DATA);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private void requestSetRingtone(int requestCode, int trackIndex) {
    // Parks the request, then either asks for the storage permission, with an explanation first
    // when the system suggests one, or sets the sound right away.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // Explain why the permission is needed
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The parked code is used as the permission request code, so the result
                    // arrives under the same case in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(
                        Shoutcastradio_1595674833_975ceb5225.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });

      } else {
        // Just request the permission now
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Permission already held: the sound is set now and the parked request is cleared.
      switch (requestCode) {
        case SET_RINGTONE_DATA:
          setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case SET_NOTIFICATION_DATA:
          setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case SET_ALARM_DATA:
          setAsRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener buttonListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // Positive and negative buttons share one listener, which tells them apart by the which
    // argument.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonListener)
        .setNegativeButton(android.R.string.cancel, buttonListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  // Shows the track info dialog, with stream metadata when available
  private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info) {
    // Clears the lookup state at once, then builds the texts and swaps the dialogs on the UI
    // thread through the handler.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        // ShoutcastInfo.empty() is compared by identity and means no stream data is available.
        if (info != null && info != ShoutcastInfo.empty()) {
          String ls = System.getProperty("line.separator");
          // Example: title "Station" and song "Tune" give "Station", a blank line, then "Tune".
          if (info.getSongTitle().length() > 0) {
            trackInfoTitle = new StringBuilder().append(trackItem.title)
                .append(ls)
                .append(ls)
                .append(info.getSongTitle()).toString();
          } else {
            trackInfoTitle = trackItem.title;
          }
          StringBuilder sbuild = new StringBuilder();
          // A non-zero status reads as online; listener counts, peak, maximum and bitrate are
          // formatted through string resources.
          sbuild.append(getString(info.status != 0 ? R.string.metadata_status_online :
              R.string.metadata_status_offline)).append(ls)
              .append(getString(R.string.metadata_current_listeners,
                  info.currentListeners, info.uniqueListeners)).append(ls)
              .append(getString(R.string.metadata_peak_listeners,
                  info.peakListeners)).append(ls)
              .append(getString(R.string.metadata_max_listeners,
                  info.maxListeners)).append(ls)
              .append(getString(R.string.metadata_bitrate,
                  info.bitrate));
          trackInfoShoutcast = sbuild.toString();

          // Stream items have no artist, album or year, so those sections are hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackItem.description;

        } else {
          trackInfoTitle = trackItem.title;
          trackInfoShoutcast = "";
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackItem.description;
        }
        trackInfoScrollY = 0;
        trackInfoShowing = true;
        showDialog(DIALOG_TRACK_INFO);
        isDifferentHtml(trackItem.uri);
      }
    });
  }

  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)", followed by a space
   * and the uri when the item shows one. Without a title only the uri is used, and the result goes
   * through listening_to.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean addSpace = false;
        boolean haveParentheticalText = false;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        // Build album metadata
        if (haveArtist || haveAlbum || haveYear) {
          haveParentheticalText = true;
          title += " (";
        }
        if (haveArtist) {
          title += artist;
          if (haveAlbum) {
            title += ", " + album;
          }
          if (haveYear) {
            title += ", " + year;
          }
        } else {
          if (haveAlbum) {
            title += album;
            if (haveYear) {
              title += ", " + year;
            }
          } else {
            if (haveYear) {
              title += year;
            }
          }
        }
        if (haveParentheticalText) {
          // Place enclosing parenthesis
          title += ")";
        }
        // Append the shareable address
        if (item.showsUrl()) {
          if (title.length() > 0) {
            addSpace = true;
          }

          if (addSpace) {
            title += " ";
          }
          title += item.uri;
        }
        nowPlaying = title;
      } else {
        // With neither title nor uri, nowPlaying stays empty before formatting.
        if (item.uri != null && item.uri.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Static entry points let code outside this class drive the activity's private track-info state.
   */
  static void showTrackInfoOf(Shoutcastradio_1595674833_975ceb5225 owner, AudioItem item, ShoutcastInfo info) {
    owner.showTrackInfo(item, info);
  }

  // Clears the finished lookup, as showTrackInfo does.
  static void clearTrackInfoTask(Shoutcastradio_1595674833_975ceb5225 owner) {
    owner.trackInfoTask = null;
    owner.pendingTrackItem = null;
  }

  // New texts start at the top of the dialog.
  static void resetTrackInfoScroll(Shoutcastradio_1595674833_975ceb5225 owner) {
    owner.trackInfoScrollY = 0;
  }

  // Drops the dialog built for the last track, so that showDialog builds it anew.
  static void removeTrackInfoDialog(Shoutcastradio_1595674833_975ceb5225 owner) {
    // Drops the dialog built for the last track, so the next showDialog creates and prepares it
    // anew.
    owner.removeDialog(DIALOG_TRACK_INFO);
  }
}
