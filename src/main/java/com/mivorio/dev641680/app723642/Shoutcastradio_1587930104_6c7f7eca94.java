/*
 * Drives a radio playlist screen. The playlist is either built directly from resource arrays or
 * loaded and expanded by the playlist manager service from a saved JSON file, then shown in a
 * RecyclerView. onStart binds an AudioService, with player type 3, and an AudioCacheService, and
 * registers local broadcast receivers for playback, ringtone and playlist manager events; onStop
 * saves, unbinds and unregisters in turn. When the cache service connects, a PrefetchTask brings
 * cache entries in line with files on disk and with the service's playback. Taps, menus and
 * context menus start playback, cache work, sharing, ringtone requests behind permission checks,
 * or a background track info lookup whose result fills a dialog.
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
 * Serves as the click listener for the control buttons and as the adapter's context menu and item
 * click callback, so rows and buttons all lead back into this activity.
 */
public class Shoutcastradio_1587930104_6c7f7eca94 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  
  private static boolean ready = true;

  /**
   * One instance shared by every copy of this activity; isParentReachable asks it about the
   * "material" theme.
   */
  private static ThemeChecker themeChecker = new ThemeChecker();
  
  
  /**
   * Stays -1 until onCreate resolves the app name resource; both share actions use it to fall back
   * to the app name when no track text is available.
   */
  int appId = -1;
  /**
   * Scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it from the
   * view, onCreate restores it, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for
   * a new item.
   */
  int scrollY;

  /**
   * Texts for the track info dialog, set by fillTrackInfo and read by onPrepareDialog; they are
   * saved and restored with the instance state so an open dialog survives rotation. A null or
   * empty value hides that section's heading, divider and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched; set before showDialog(3), saved under
   * "GettingTrackInfo", and cleared when the lookup finishes, fails or is cancelled. A restored
   * non-null value makes onCreate ask for the playlist with max age 0.
   */
  AudioItem pendingItem;
  /**
   * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;

  /**
   * URL compared by isNewUrl; a live stream whose uri equals it skips the status lookup and shows
   * empty stream info. Declared volatile, so a write from one thread is visible to reads on
   * another.
   */
  volatile String lastBadHtml;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * True when the track resources need the playlist manager to load or expand the playlist. It
   * also decides whether onStop saves the playlist file, whether onRestart refreshes ads, and
   * whether the refresh menu item is kept.
   */
  private boolean playlistExpandable;
  /**
   * Set only on a fresh start that did not come from the notification; the first place that has
   * both a playlist and a bound service plays track 0 if appropriate and clears it.
   */
  private boolean autoPlay;
  /**
   * A ringtone request waiting on a permission: the type (1 ringtone, 2 notification, 3 alarm) and
   * the track index, both -1 when nothing waits. The type also serves as the runtime permission
   * request code.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;

  /**
   * Set when a non-configuration instance is handed over and cleared again in onPause.
   */
  private boolean retained;

  /**
   * Records that the refresh animation was wanted while the menu had no refresh item yet;
   * onCreateOptionsMenu starts it once the item exists. Saved across rotation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; set for expandable playlists and saved across
   * rotation.
   */
  private boolean needRefreshAction;

  /**
   * Read from PodcastPreferences on every onStart; STREAM until then.
   */
  private PlayerMode playerMode = PlayerMode.STREAM;

  /**
   * The playlist shown by the adapter. It can be replaced by the service's own instance when both
   * describe the same playlist, after which this screen and the service share one object.
   */
  private Playlist playlist;
  /**
   * Taken from the binder on connect and set to null in onDestroy; most callers check it for null
   * before use.
   */
  private AudioService audioService;
  /**
   * Cleared on cache disconnect.
   */
  private CacheCallbacks cacheCallbacks;
  /**
   * Set when the cache service connects. Several context actions fall back to starting
   * AudioCacheService with an intent when this is null.
   */
  private AudioCacheService cacheService;

  /**
   * A single Toast reused by showToast, so repeated messages update the same toast.
   */
  private Toast toast = null;

  /**
   * Colors for the control icons and texts, both recomputed by applyToolbarColor from the toolbar
   * theme or from a given title color; accentColor is the theme's secondary text color for
   * iconColor.
   */
  private int iconColor = 0xdfffffff;
  private int accentColor = 0xdfffffff;
  /**
   * True while the track info dialog should show its texts. Saved across rotation; when set on
   * restore, onCreate asks the playlist manager for a load with max age 0.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * isBinding stops onStart from calling bindService again before the first bind has connected;
   * onStop clears both flags after unbinding.
   */
  private boolean isBound = false;
  private boolean isBinding = false;
  private boolean isCacheBound;
  private LocalBroadcastManager localBroadcastManager;

  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Switches for the context menu entries and the pinned share action; each guards both adding its
   * entry and acting on it in onContextItemSelected.
   */
  private boolean hasRingtone = false;
  private boolean hasNotification = false;
  private boolean hasAlarm = false;
  private boolean hasShare = false;
  private boolean showShareOption = false;

  /**
   * Flipped by each blinkTimer tick, so the current-time view alternates between visible and
   * invisible while playback is paused.
   */
  private boolean blinkVisible = false;
  private TextView titleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private int rotation = -1;

  /**
   * Vibrant toolbar color applied as the music controls' background in onToolbarSwatchReady.
   */
  private int swatchColor;
  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 when absent, when restoring
   * from a bundle, and after it has been used.
   */
  private int autoPlayTrack = -1;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved as
   * StatusText and restored after rotation.
   */
  private String statusText;
  /**
   * The refresh menu item, or null when the menu dropped it or was not yet created; the refresh
   * animation expands and collapses its action view.
   */
  private MenuItem refreshItem;

  /**
   * Background pass over the playlist that makes cache entries agree with disk and playback. A
   * cached entry whose file is gone, or whose storage is unavailable, loses its cached flag; a
   * DOWNLOADED entry gains the flag if its file exists or falls back to NONE. With the audio
   * service bound it also starts queued downloads when the network is up, marks the current item
   * STREAMING, PLAYING or PAUSED, and turns stale PLAYING or STREAMING marks into STOPPED. The
   * returned flag tells onPostExecute whether to redraw the list.
   */
  final class PrefetchTask extends AsyncTask {
    /**
     * Set by the cache connection before execute; doInBackground reads the activity's playlist and
     * services through it on a worker thread.
     */
    Shoutcastradio_1587930104_6c7f7eca94 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean update = false;
      if (activity.playlist == null || activity.cacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
      } else {
        // Storage availability decides whether a cache file can count as valid at all; network
        // availability decides whether queued downloads may start.
        boolean cacheable = DeviceStatus.isStorageAvailable();
        boolean keepOffline = DeviceStatus.isNetworkAvailable();
        if (activity.audioService != null) {
          // The service's current item is compared only when the service holds this same playlist;
          // otherwise AudioItem.empty() is compared instead.
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int len = activity.playlist.size();
          // isCancelled is checked on every pass, so onStop's cancel(true) ends the loop early.
          for (int i = 0; i < len && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(current);
              if (activity.cacheService.hasEntry(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // An entry flagged as cached keeps the flag only if storage is available and its
                // file still exists under the cache service's path.
                if (cacheItem.cached) {
                  boolean validFile = cacheable && activity.isCachedFile(cacheItem.fileName);
                  if (!validFile) {
                    activity.cacheService.setEntryFlag(uri, false);
                    update = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean validFile = cacheable && activity.isCachedFile(cacheItem.fileName);
                  if (validFile) {
                    activity.cacheService.setEntryFlag(uri, true);
                  } else {
                    activity.cacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                  }
                  update = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries start downloading only with the network available, and only for
                // downloadable items that are not live streams.
                if (keepOffline && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING mark on anything but the service's current item of this
                  // playlist is left over and becomes STOPPED.
                  if (!samePlaylist || !isCurrent) {
                    activity.cacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                    update = true;
                  }
                }
              }
              // The current item's state follows the service: streaming playback gives STREAMING,
              // local playback PLAYING, a pause PAUSED; a stopped service leaves the entry's state
              // as it is.
              if (samePlaylist && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setEntryStatus(uri, CacheItem.CacheState.STREAMING);
                    update = true;
                  } else {
                    activity.cacheService.setEntryStatus(uri, CacheItem.CacheState.PLAYING);
                    update = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setEntryStatus(uri, CacheItem.CacheState.PAUSED);
                  update = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the file checks run; playback states and queued
          // downloads are left untouched.
          int len = activity.playlist.size();
          for (int i = 0; i < len && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.hasEntry(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  boolean validFile = cacheable && activity.isCachedFile(cacheItem.fileName);
                  if (!validFile) {
                    activity.cacheService.setEntryFlag(uri, false);
                    update = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean validFile = cacheable && activity.isCachedFile(cacheItem.fileName);
                  if (validFile) {
                    activity.cacheService.setEntryFlag(uri, true);
                  } else {
                    activity.cacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                  }
                  update = true;
                }
              }
            }
          }
        }
      }
      return update;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground returns a boolean on every path, so this cast holds.
      boolean update = (Boolean) result;
      // The list is redrawn only for a task that was not cancelled and changed at least one entry,
      // and only once a RecyclerView exists.
      if (!isCancelled() && update && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * A new task is made on each cache connection; onStop cancels it and clears this field.
   */
  private Shoutcastradio_1587930104_6c7f7eca94.PrefetchTask prefetchTask;
  /**
   * Created with the activity, so it posts to the main thread; showTrackInfo and the track info
   * error paths post their dialog work through it.
   */
  private final Handler handler = new Handler();

  /**
   * On connect this takes the service, refreshes the controls and restarts the pause blink, then
   * reconciles playlists. An empty service receives this playlist without auto play; a service
   * already holding the same playlist lends its instance to this screen and the adapter. Any
   * launch track or pending auto play runs afterwards.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      isBound = true;
      syncPlaybackUi();
      // A paused service on this playlist gets its blinking time back, since onStop stopped the
      // blink.
      if (audioService != null && isPlaying()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }
      // Nothing here runs before onCreate's playlist exists; for an expandable playlist the
      // manager's broadcast usually supplies it later and refreshList then handles auto play.
      if (playlist != null && audioService != null) {
        Playlist audioPlaylist = audioService.getPlaylist();
        // An empty service playlist is filled with this one, with the player type set and its own
        // auto play off, so binding alone does not start playback.
        if (audioPlaylist == null || audioPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(audioPlaylist)) {
          // When the service already holds the same playlist, its instance replaces this screen's,
          // so the current index and playback state are shared with the service.
          playlist = audioPlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          adapterSetPlaylist(audioPlaylist);
        }
        // An explicit track from the launching intent takes priority over the default auto play of
        // the first track, which starts only when the service is stopped, or paused on some other
        // playlist. Both are cleared so a later reconnect does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlay = false;
        } else if (autoPlay) {
          if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
            playTrack(0);
          }
          autoPlay = false;
        }
      }
    }

    private void adapterSetPlaylist(Playlist playlist) {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Only isBound is cleared; audioService keeps its last value until the next connect or
    // onDestroy.
    public void onServiceDisconnected(ComponentName name) {
      isBound = false;
    }
  };

  /**
   * On connect the cache service is given "audio_cache.dat" as its current file and this screen's
   * own cache file to merge, and a PrefetchTask is started to reconcile the playlist with the
   * cache.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      isCacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAdditionalCache("Shoutcastradio_1587930104_6c7f7eca94_cache.dat");
      prefetchTask = new PrefetchTask();
      prefetchTask.activity = Shoutcastradio_1587930104_6c7f7eca94.this;
      prefetchTask.execute();
    }

    // cacheService itself is not cleared here; isCacheBound alone records the disconnect.
    public void onServiceDisconnected(ComponentName name) {
      isCacheBound = false;
      cacheCallbacks = null;
    }
  };

  /**
   * Each tick flips the current-time view between visible and invisible. It runs while playback is
   * paused and is stopped, with the view forced visible, on prepare, play, stop and onStop.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {

          @Override
          public void run() {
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

  /**
   * Shows the service position on the seek bar and time view, then reposts itself one second later
   * while the service still plays. A position of -1 means none is known and shows "0:00".
   */
  private Runnable progressRunnable = new Runnable() {

    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          // Reposting only while playing ends the loop on its own once playback pauses or stops;
          // onStop also removes any pending run.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTime(TimeFormatter.format(position));
          } else {
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * The saved PLAYLIST_MODE wins; without one the mode comes from the playlist, then the service,
   * and is SEQUENTIAL otherwise.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    // valueOf throws IllegalArgumentException for a saved name that is not a ShuffleMode constant.
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
   * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
   * getPreferences, which holds this activity's list position and track.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Builds the share text as "title (artist, album, year) link", skipping empty parts; for
   * example title "A", album "Rock", year "1999" and no link gives "A (Rock, 1999)". With no title
   * the uri alone is used, and with neither the listening text is filled with an empty string.
   */
  private String getListeningText(AudioItem item) {
    String text = "";
    if (item != null) {
      String titleText = item.title;
      if (titleText != null && titleText.length() > 0) {
        // Here category holds the artist and genre the album; for title "A", artist "B", no album
        // and year "1999" the text becomes "A (B, 1999)".
        String category = item.artist;
        String genre = item.album;
        String year = item.year;
        boolean hasCategory = category != null && category.length() > 0;
        boolean hasGenre = genre != null && genre.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasCategory || hasGenre || hasYear) {
          titleText = titleText + " (";
          if (hasCategory) {
            titleText = titleText + category;
            if (hasGenre) {
              titleText = titleText + ", " + genre;
            }
            if (hasYear) {
              titleText = titleText + ", " + year;
            }
          } else if (hasGenre) {
            titleText = titleText + genre;
            if (hasYear) {
              titleText = titleText + ", " + year;
            }
          } else if (hasYear) {
            titleText = titleText + year;
          }
          titleText = titleText + ")";
        }
        // When the item shows its URL, the uri follows after a space, for example "A (B, 1999) "
        // followed by the uri.
        if (item.showsUrl()) {
          if (titleText.length() > 0) {
            titleText = titleText + " ";
          }
          titleText = titleText + item.uri;
        }
        text = titleText;
      } else {
        String ttsText = item.uri;
        if (ttsText != null && ttsText.length() > 0) {
          text = item.uri;
        }
      }
    }
    // Whatever was built is passed through the listening_to format string.
    return getString(R.string.listening_to, text);
  }

  /**
   * True when the bound service holds this same playlist, whatever its playback state; the
   * receivers, the prev and next buttons and syncPlaybackUi use it to decide whether the service
   * or the local playlist is in charge.
   */
  private boolean isPlaying() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Pause replaces play only when deck is true and the service holds this playlist; in every other
   * case play shows and pause is gone. The buttons are looked up lazily and kept.
   */
  private void setPlayButtons(boolean deck) {
    boolean playing = deck && isPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * A color of -1 means none was given: the icon color then comes from the toolbar theme's text
   * color, and keeps its previous value when the theme attribute is missing. The result tints
   * play, pause and stop with SRC_IN and colors the title and time texts.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        color = iconColor;
      }
    } else {
      iconColor = color;
    }
    // The accent starts as the icon color and is replaced by the theme's secondary text color only
    // when the toolbar theme resolves.
    accentColor = iconColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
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
    ImageView imageButton = (ImageView) findViewById(R.id.stop);
    if (imageButton != null) {
      imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * statusText is updated even when the title view cannot be found, so the text is still saved for
   * rotation.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * False for null and for the URL stored in lastBadHtml; any other URL counts as new.
   */
  private boolean isNewUrl(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * The cache service maps the entry's file name to a full path; an unbound service or a null or
   * empty name gives false without touching the disk.
   */
  private boolean isCachedFile(String path) {
    return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getEntryPath(path)).exists();
  }

  /**
   * Hands a loaded playlist to the service. If the service holds a different instance of the same
   * playlist, the loaded copy takes over the playing track and the playback state. If the service
   * holds another playlist altogether, nothing changes; with no service playlist the loaded one is
   * simply set.
   */
  private void applyPlaylist(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist audioPlaylist = audioService.getPlaylist();
      if (audioPlaylist != null) {
        Playlist.prepare();
        if (!audioPlaylist.equals(this.playlist)) {
          if (!audioPlaylist.isSamePlaylist(playlist)) {
            return;
          }
          int track = audioPlaylist.getCurrentIndex();
          // The service's own index is kept only when its item matches the service's current item;
          // for example index 4 pointing at a different track triggers a search for the playing
          // item in the loaded list, first by item, then by uri.
          if (track == -1 || !AudioItem.areSame(audioPlaylist.getItem(track), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              track = playlist.indexOf(item);
              if (track == -1) {
                track = playlist.indexOfUri(item.uri);
              }
            } else {
              // With no current item the index stays -1, which fails isValidIndex and leaves the
              // loaded playlist's index untouched.
              track = -1;
            }
          }
          if (playlist.isValidIndex(track)) {
            playlist.setCurrentIndex(track);
          }
        }
        // The loaded playlist takes over the service's playback state, so rows and saveState see
        // the real state.
        playlist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
    }
  }

  /**
   * Brings title, time, progress loop and buttons in line with the service, but only while it
   * holds this playlist. The title is fetched only when titleView is null, which onStop and
   * playTrack force so that the next sync reloads it.
   */
  private void syncPlaybackUi() {
    if (audioService != null && isPlaying()) {
      if (audioService.hasTrack()) {
        if (titleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTime(TimeFormatter.format(position));
        } else {
          setCurrentTime("0:00");
        }
        // Removing before posting keeps a second pending copy of the progress loop from being
        // queued.
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressRunnable);
          currentTimeView.postDelayed(progressRunnable, 1000);
        }
      } else {
        setCurrentTime("0:00");
      }
      boolean deck = audioService.isPlaying();
      setPlayButtons(deck);
    }
  }

  /**
   * Builds the controls and list, restores dialog and title state from the bundle, sets the launch
   * track and auto play flags, and then obtains the playlist: through the playlist manager for
   * expandable resources, or directly from the resource arrays otherwise.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // Get an instance of the LocalBroadcastManager.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Shoutcastradio_1587930104_6c7f7eca94_activity_title);

    // The radio controls layout is inflated into the stub; if inflation gives nothing, the stub is
    // hidden.
    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With -1 as the inflated id, the inflated layout keeps its own id.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Buttons found here are cached in their fields, which setPlayButtons reuses.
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

    // set a LinearLayoutManager with default vertical orientation
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appId == -1) {
      appId = AppInfo.getAppNameResId(this);
    }

    boolean startedFromNotification = false;
    boolean gettingTrackInfo = false;
    // A bundle exists only after a configuration change or process death; its keys match those
    // written in onSaveInstanceState.
    if (bundle != null) {
      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingItem = bundle.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      scrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      startedFromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // The launch track and auto play apply only to a fresh start, and auto play not to one from the
    // playback notification, so rotation or returning from the notification does not restart
    // playback.
    autoPlay = bundle == null && !startedFromNotification;
    // If the manager is already loading, for example a load started before rotation, no new
    // request is sent; the flags are only recomputed on a fresh start, and the refresh animation
    // resumes if an expansion is running.
    if (!Shoutcastradio_1587930104_6c7f7eca94_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1587930104_6c7f7eca94_track_types,
            R.array.Shoutcastradio_1587930104_6c7f7eca94_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The age sent is 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 when track info is on screen
        // or being fetched.
        long maxAge = 24 * 60 * 60 * 1000L; // One day (24 hours)
        if (showingTrackInfo || gettingTrackInfo) maxAge = 0;
        Intent playlistIntent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.action.LOAD",
                null,
                this,
                Shoutcastradio_1587930104_6c7f7eca94_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1587930104_6c7f7eca94_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
      } else {
        // Non-expandable resources become a playlist right here, with shuffle from getPlaylistMode
        // and repeat off, and refreshList shows it at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1587930104_6c7f7eca94/radio_playlist_13";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Shoutcastradio_1587930104_6c7f7eca94_track_files, R.array.Shoutcastradio_1587930104_6c7f7eca94_track_titles, R.array.Shoutcastradio_1587930104_6c7f7eca94_track_descriptions, R.array.Shoutcastradio_1587930104_6c7f7eca94_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The owner class name lets the service lead back to this screen.
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    } else {
      // The expandable flag is recomputed only on a fresh start; after rotation the restored
      // values stand.
      if (bundle == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1587930104_6c7f7eca94_track_types,
              R.array.Shoutcastradio_1587930104_6c7f7eca94_track_files);
        needRefreshAction = playlistExpandable;
      }
      boolean expanding = Shoutcastradio_1587930104_6c7f7eca94_PlaylistManager.isExpanding(this);
      if (expanding) {
        startRefreshAnimation();
      }
    }
    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The display rotation is recorded once per creation.
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 tells applyToolbarColor to take its colors from the toolbar theme.
    applyToolbarColor(-1);
  }

  /**
   * The manager reads the playlist from its static current slot, so the slot is filled just before
   * the SAVE intent starts.
   */
  private void savePlaylistFile() {
    Intent playlistIntent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.action.SAVE",
            null,
            this,
            Shoutcastradio_1587930104_6c7f7eca94_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
            "Shoutcastradio_1587930104_6c7f7eca94_playlist.json");
    Shoutcastradio_1587930104_6c7f7eca94_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  /**
   * Applies the mode to the service and to this playlist and stores it as REPEAT_MODE; commit
   * writes synchronously. A null or empty toast text shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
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
   * Updates this playlist and the service's playlist, which may be the same object, and saves
   * PLAYLIST_MODE, which getPlaylistMode prefers from then on.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", shuffleMode.name());
        edit.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
   * when done. The result comes back as PLAYLIST_EXPANDED or ERROR, both of which stop the refresh
   * animation started here.
   */
  private void expandPlaylist() {
    Intent playlistIntent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1587930104_6c7f7eca94_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Shoutcastradio_1587930104_6c7f7eca94/radio_playlist_13";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    // A playlist carrying only the name and settings goes into the manager's current slot before
    // the EXPAND request is sent.
    Shoutcastradio_1587930104_6c7f7eca94_PlaylistManager.setCurrentPlaylist(builder.build());
    playlistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1587930104_6c7f7eca94_track_files);
    playlistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1587930104_6c7f7eca94_track_titles);
    playlistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1587930104_6c7f7eca94_track_descriptions);
    playlistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1587930104_6c7f7eca94_track_types);
    playlistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Shoutcastradio_1587930104_6c7f7eca94_playlist.json");
    playlistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and afterwards swaps in the current playlist, restores the
   * saved scroll position, and, with a bound service, runs a pending launch track or auto play.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
                                                  this,
                                                  this,
                                                  playlist,
                                                  R.layout.audio_list_row_shoutcastradio_1587930104_6c7f7eca94));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScroll();
    if (playlist != null && audioService != null) {
      // Unlike the connect path, a launch track here also waits for a stopped service, or one
      // paused on another playlist; it is consumed either way, so it is tried once.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlay) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlay = false;
    }
  }

  /**
   * listIndex is the first fully visible row stored by saveState; 0 when nothing was stored.
   */
  private void restoreScroll() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      final int scrollPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollPosition);
      }
    }
  }

  /**
   * Stores the list position, the playlist's playback state and its current index in this
   * activity's own preferences.
   */
  private void saveState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, for example a single row taller than the list, and is
      // stored as 0.
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", position);
          if (playlist != null) {
            edit.putString("playerState", playlist.playbackState.name());
            int trackIndex = playlist.getCurrentIndex();
            edit.putInt("currentTrack", trackIndex);
          }
          edit.commit();
        }
      }
    }

  }

  /**
   * State is saved on every pause, so restoreScroll finds it when the list is rebuilt.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveState();
    retained = false;
  }

  /**
   * With storage permission granted, the ringtone type is applied at once and the pending request
   * cleared. Otherwise the permission is requested with the type as request code, after an
   * explanation dialog when the system says a rationale should be shown, and
   * onRequestPermissionsResult finishes the request with pendingIndex.
   */
  private void requestRingtone(int type, int trackIndex) {
    pendingType = type;
    pendingIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Shoutcastradio_1587930104_6c7f7eca94.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingType);
                break;
              default:
                // Cancel in the explanation dialog drops the pending request.
                pendingType = -1;
                pendingIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {

          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      switch (type) {
        case 1:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  /**
   * Explains the need and, on OK, opens the system screen for modifying system settings for this
   * package with request code 50; onActivityResult resumes the pending ringtone request if the
   * permission is granted then.
   */
  private void requestWriteSettings(final int type, final int trackIndex) {
    pendingType = type;
    pendingIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Back or cancel clears the pending request, so a later result with code 50 finds
            // nothing to resume.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingType = -1;
            pendingIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {

      public void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingIndex = -1;
      }
    });
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Checks in this order: external storage mounted, a playlist present, a valid item, not a live
   * stream, and for the phone ringtone a device with telephony. Only then does it start
   * SetRingtoneService with the item, the playlist folder and the RingtoneManager type; each
   * failed check shows a long toast.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        // An out-of-range index yields null and ends in the could-not-get-item toast.
        AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (selectedItem != null) {
          if (selectedItem.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else if (!canUseRingtones() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", selectedItem);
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
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to their labels; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneLabel(int ringtoneType) {
    final int labelId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(labelId);
  }

  /**
   * A device whose phone type is PHONE_TYPE_NONE cannot take a phone ringtone; a missing
   * TelephonyManager counts as capable.
   */
  private boolean canUseRingtones() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Lowercases "Radio" and appends "_event", giving "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Request codes 1, 2 and 3 are the ringtone types sent by requestRingtone; a denial or an empty
   * result does nothing. Other codes go to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared whatever the result.
    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * The share item is pinned to the action bar only when showShareOption is set and is removed
   * otherwise; the refresh item stays only while needRefreshAction holds.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (showShareOption) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // A refresh requested before the menu existed is started now that the item is found.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Shuffle items set the mode but leave handled false, so the superclass also receives them;
   * repeat items count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    final int id = item.getItemId();
    switch (id) {
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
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
      // Prefers the service's now-playing text, unless it is empty or the no_track string, with
      // the item's URL added when it shows one. Without a service track it describes the
      // playlist's current item, and with nothing at all it names the app.
      case R.id.share: {
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.showsUrl()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = getListeningText(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      // Stop goes through the service's stop action as an intent rather than a direct call.
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The scroll position is saved first, so refreshList can return to it when the expanded
      // playlist arrives.
      case R.id.refresh:
        saveState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Asks the shared ThemeChecker for the "material" theme.
   */
  @Override
  protected boolean isParentReachable() {
    return themeChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Shoutcastradio_1587930104_6c7f7eca94_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Writes every value onCreate restores. The scroll offset is re-read from the view only while
   * track info shows; otherwise TrackInfoScrollY is not written and restores as 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollview = trackInfoView.findViewById(R.id.scrollview);
      if (scrollview != null) {
        scrollY = scrollview.getScrollY();
        outState.putInt("TrackInfoScrollY", scrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Marks the instance as retained before the superclass builds the object to keep.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Ads refresh on restart only for an expandable playlist.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
    }
  }

  // ##########################
  // ##### Utility Methods #####
  // ##########################
  private void startRefreshAnimation() {
    boolean progressHandled = false;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    } else {
      progressHandled = true;
    }
    startProgressWhenReady = progressHandled;
  }

  /**
   * Collapses the action view when present and drops any remembered request.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Binds the audio service with a START action and player type 3, binds the cache service, and
   * registers the three receivers with the local broadcast manager, each only if not already done.
   * It ends by syncing the controls with whatever service is already known.
   */
  @Override
  public void onStart() {
    super.onStart();
    // The player mode is read on every start, so a preference change takes effect after returning
    // to this screen.
    playerMode = PodcastPreferences.getPlayerMode(this);
    if (!isBound) {
      if (!isBinding) {
        isBinding = true;
        Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START",
                null,
                this,
                AudioService.class);
        intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
    // Each successful bind triggers cacheConnection, which starts a new PrefetchTask.
    if (!isCacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // A null receiver field means not registered; onStop nulls each one after unregistering, so a
    // later start registers it again.
    if (audioReceiver == null) {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
    syncPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the prefetch,
   * unbinds both services and unregisters every receiver.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Shoutcastradio_1587930104_6c7f7eca94_PlaylistManager.isSaving(this)) {
        savePlaylistFile();
      }
    }
    if (prefetchTask != null) {
      prefetchTask.cancel(true);
      prefetchTask = null;
    }
    if (isBound) {
      unbindService(audioConnection);
      isBound = false;
      isBinding = false;
    }
    if (isCacheBound) {
      unbindService(cacheConnection);
      isCacheBound = false;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The blink and the progress updates stop here; onServiceConnected starts them again.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressRunnable);
    }
    // Dropping the cached views makes the next sync and receivers look them up again.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Cancels a running track info lookup and drops the service reference before the superclass
   * tears the activity down.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Play gives the service this playlist and the current index, 0 without a playlist; pause and
   * stop go through service intents. Prev and next act on the service when it holds this playlist,
   * otherwise they only move the local index and redraw. The shuffle indicator toggles, and the
   * repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
   */
  @Override
  public void onClick(View view) {
    if (view == null) return;
    int viewId = view.getId();
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(),
                null,
                this,
                audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(),
                null,
                this,
                audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.prev) {
      // Without this playlist in the service, the local playlist only moves its index and the rows
      // are redrawn; no playback starts.
      if (isPlaying()) {
        final Intent intent = new Intent(audioService.getPreviousAction(),
                null,
                this,
                audioService.getClass());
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
      if (isPlaying()) {
        final Intent intent = new Intent(audioService.getNextAction(),
                null,
                this,
                audioService.getClass());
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
      // The toggle reads the effective mode, so a saved PLAYLIST_MODE wins over the playlist's own
      // field.
      Playlist.ShuffleMode shuffle = getPlaylistMode();
      if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      final Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeat) {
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
   * A vibrant color of -1 means none was found, so the controls keep their background; the title
   * text color, which may also be -1, goes to applyToolbarColor.
   */
  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int titleTextColor) {
    if (vibrantColor != -1) {
      swatchColor = vibrantColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(swatchColor);
      }
    }
    applyToolbarColor(titleTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Receives the service's state, position, text, track and error broadcasts and applies them to
   * the controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Extract data included in the Intent
      String action = intent.getAction();
      // Ignore updates unless the service is on this playlist.
      if (!isPlaying()) {
        return;
      }
      if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
        intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
        // valueOf throws when the state extra is null or names no PlaybackState constant.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            setPlayButtons(false);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // On stop the title is cleared, unless it already shows the no_track text.
            if (statusText != null &&
                  !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            syncPlaybackUi();
            setPlayButtons(true);
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            setPlayButtons(false);
            // The blink starts only on pause; every other state stops it with the time visible.
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }
        // After any state change the rows are redrawn so each row can show its new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra defaults to 0 and updates the seek bar only when one has been found.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text shows no_track; a text arriving while the service is stopped clears the
        // title instead, unless it already shows no_track.
        String text = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
        // An error message replaces the track title; a broadcast without one is ignored.
        String message = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's success and error broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Extract data included in the Intent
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
   * Handles the playlist manager's results. LOADED and EXPANDED take the manager's current
   * playlist, apply repeat OFF and the effective shuffle mode, reconcile it with the service
   * through applyPlaylist, and redraw. LOADED also saves the file and resyncs the controls, and
   * NOT_LOADED falls back to expanding from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Extract data included in the Intent
      String action = intent.getAction();
      if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced, so it compares with the old one: the service
        // adopts the new playlist when it had none or held the old one.
        boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist gotPlaylist = Shoutcastradio_1587930104_6c7f7eca94_PlaylistManager.getCurrentPlaylist();
        if (gotPlaylist != null) {
          playlist = gotPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(playlist);
          refreshList();
          savePlaylistFile();
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          syncPlaybackUi();
          if (audioService != null) {
            if (isPlaying()) {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                  blinkTimer.start();
                }
              }
            }
          }
        }
      } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist gotPlaylist = Shoutcastradio_1587930104_6c7f7eca94_PlaylistManager.getCurrentPlaylist();
        if (gotPlaylist != null) {
          playlist = gotPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(playlist);
          refreshList();
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.broadcast.ERROR".equals(action)) {
        // This local hides the statusText field; only ERROR_EXPANDING is acted on, and valueOf
        // throws for a status name it does not know.
        String statusText = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
        if (statusText != null) {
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

  /**
   * Group ids encode the action and item ids the row position: 6 track info, 1 ringtone, 2
   * notification, 3 alarm, 4 share. onContextItemSelected decodes them.
   */
  @Override
  public void onItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The phone ringtone entry also needs a device with telephony.
      if (hasRingtone && canUseRingtones()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (hasNotification) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (hasAlarm) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (hasShare) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Decodes the group as the action and the item id as the row index; an item id of -1 goes
   * straight to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int trackIndex = itemId;
    int groupId = item.getGroupId();
    // Groups: 6 track info, 1 to 3 ringtone types, 4 share, 11 download then play, 12 download, 13
    // cancel download, 19 delete cached file, 18 stop and reset the entry size, 14 and 15 play, 17
    // stop, 16 pause.
    switch (groupId) {
      case 6:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            pendingItem = selectedItem;
            // Showing dialog 3 makes onPrepareDialog start the lookup for pendingItem.
            showDialog(3);
          }
        }
      return true;
      case 1:
        // Ringtone types need the write-settings permission first; once it is granted,
        // requestRingtone checks storage permission.
        if (hasRingtone) {
          if (canWriteSettings()) {
            requestRingtone(1, trackIndex);
          } else {
            requestWriteSettings(1, trackIndex);
          }
        }
        return true;
      case 2:
        if (hasNotification) {
          if (canWriteSettings()) {
            requestRingtone(2, trackIndex);
          } else {
            requestWriteSettings(2, trackIndex);
          }
        }
        return true;
      case 3:
        if (hasAlarm) {
          if (canWriteSettings()) {
            requestRingtone(3, trackIndex);
          } else {
            requestWriteSettings(3, trackIndex);
          }
        }
        return true;
      case 4:
        if (hasShare) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
              String shareText = getListeningText(selectedItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
      return true;
      case 11:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            // Each PendingIntent gets its own IdGenerator request code, so the play and load
            // intents stay distinct and do not replace each other.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = selectedItem.title;
            Intent playbackIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY",
                    null,
                    this,
                    AudioService.class);
            playbackIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", itemId);
            playbackIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playbackIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playbackIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                    Shoutcastradio_1587930104_6c7f7eca94_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playbackIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
            }
            // A PendingIntent that starts the manager's load of the playlist file travels inside
            // the play intent.
            Intent loadIntent = Shoutcastradio_1587930104_6c7f7eca94_PlaylistManager.createLoadIntent(this,
                    "Shoutcastradio_1587930104_6c7f7eca94_playlist.json");
            playbackIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            // The play action goes to the cache service either through startDownload or as the
            // DOWNLOAD intent's AUTOPLAY_INTENT extra.
            PendingIntent playbackAction = PendingIntent.getService(this, requestCode, playbackIntent, 0);
            if (playbackAction != null) {
              if (cacheService != null) {
                cacheService.startDownload(selectedItem.uri, false, true, playbackAction);
              } else {
                final Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", selectedItem.uri);
                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", playbackAction);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        return true;
      case 12:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
            final Intent intent;
            // Without a bound cache service the download is requested through a service intent
            // with AUTOPLAY false.
            if (cacheService == null) {
              intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", selectedItem.uri);
              intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              cacheService.downloadFile(selectedItem.uri);
            }
          }
        }
        return true;
      case 13:
        // Cancelling a download needs the bound cache service; otherwise nothing happens.
        if (playlist != null && cacheService != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            cacheService.cancelDownload(selectedItem.uri);
          }
        }
        return true;
      case 19:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            final Intent intent;
            if (cacheService == null) {
              intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", selectedItem.uri);
              startService(intent);
            } else {
              cacheService.deleteCache(selectedItem.uri);
            }
          }
        }
        return true;
      case 18:
        // The current track of this playlist is stopped first; the entry size is reset to 0 when
        // the cache service is bound, and the list is redrawn when the track was current or a
        // reset was made.
        if (audioService != null && playlist != null) {
          boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean isCurrent = playing && playlist.isCurrentIndex(trackIndex);
          if (isCurrent) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
          }
          boolean refreshList = false;
          if (isCurrent) {
            if (cacheService != null) {
              cacheService.setEntrySize(playlist.getUri(trackIndex), 0);
            }
            refreshList = true;
          } else {
            if (cacheService != null) {
              cacheService.setEntrySize(playlist.getUri(trackIndex), 0);
              refreshList = true;
            }
          }
          if (refreshList) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case 14:
      case 15:
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 17:
        // Stop and pause act only on the service's current track of this playlist; for any other
        // row they do nothing.
        if (audioService != null && playlist != null) {
          boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean isCurrent = playing && playlist.isCurrentIndex(trackIndex);
          if (isCurrent) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(intent);
          }
        }
        return true;
      case 16:
        if (audioService != null && playlist != null) {
          boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean isCurrent = playing && playlist.isCurrentIndex(trackIndex);
          if (isCurrent) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(intent);
          }
        }
        return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Sets the index on the playlist, then, only if the adapter has an item at that index and the
   * service exists, gives the service the playlist, starts its play action, and clears titleView
   * so the next sync fetches the new title.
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
      Intent intent = new Intent(audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());
      intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      titleView = null;
      // When not bound, the play intent itself is used to bind, and onServiceConnected syncs the
      // controls later.
      if (!isBound) {
        isBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        syncPlaybackUi();
      }
    }
  }

  /**
   * Before API 23 the write-settings permission is granted at install time, so the answer is true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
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
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        // The result code is not consulted; canWriteSettings is asked again, and a still-missing
        // permission drops the pending request.
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingIndex != -1) {
            requestRingtone(pendingType, pendingIndex);
          }
        } else {
          pendingType = -1;
          pendingIndex = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument;
   * dismissing with back goes to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener);
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Dialog 2 is the track info view, built here and filled in onPrepareDialog; dialog 3 is an
   * indeterminate progress dialog whose cancel also cancels the running lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its texts and scroll view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        builder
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
                });
        AlertDialog alert = builder.create();
        return alert;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Dialog 2 shows its texts only while showingTrackInfo is set: each of artist, album, year,
   * stream status and description hides its heading, divider and text when empty, and the saved
   * scroll offset is posted so it applies after layout. Preparing dialog 3 starts the lookup for
   * pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        if (!showingTrackInfo || trackInfoView == null) {
          return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(R.string.track_has_no_title);
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        String text = trackInfoArtist;
        if (text != null && text.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        String albumStr = trackInfoAlbum;
        if (albumStr != null && albumStr.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        String yearStr = trackInfoYear;
        if (yearStr != null && yearStr.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        String shoutcastStr = trackInfoShoutcast;
        if (shoutcastStr != null && shoutcastStr.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        String descriptionStr = trackInfoDescription;
        if (descriptionStr != null && descriptionStr.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new texts are laid out; scrolling now
            // would use the old height.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {

                @Override
                public void run() {
                  scrollView.scrollTo(0, scrollY);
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
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
      break;
      case 3: {
        final AudioItem track = pendingItem;
        if (track != null) {
          // Live streams get a stream status lookup unless their uri is the one in lastBadHtml, in
          // which case the dialog shows empty stream info at once.
          if (track.type.isLiveStream()) {
            // Skip the stream status lookup for a URL that failed before.
            if (isNewUrl(track.uri)) {
              pendingItem = track;
              StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1587930104_6c7f7eca94_StreamListener(this, track));
              trackInfoTask = task;
              task.execute(new String[]{track.uri});
            } else {
              showTrackInfo(track, ShoutcastInfo.empty());
            }
          } else {
            pendingItem = track;
            Shoutcastradio_1587930104_6c7f7eca94_TrackInfoListener callBacks = new Shoutcastradio_1587930104_6c7f7eca94_TrackInfoListener(this, track);
            // Remote items are read by a StreamTrackInfoTask; assets are opened from the APK and
            // read by a MetadataLoader.
            if (!track.isAsset()) {
              StreamTrackInfoTask task = new StreamTrackInfoTask(callBacks);
              trackInfoTask = task;
              task.execute(new String[]{track.uri});
            } else {
              MetadataLoader task = new MetadataLoader(callBacks);
              trackInfoTask = task;
              try {
                AssetFileDescriptor afd;
                String fname = track.uri;
                String folder = playlist != null ? playlist.folder : null;
                // For folder "music" and uri "a.mp3" the asset "music/a.mp3" is opened; a null or
                // empty folder opens the uri alone.
                String name = folder != null && !"".equals(folder) ? folder + "/" + fname : fname;
                afd = getAssets().openFd(name);
                task.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingItem = null;
                // The dialog still shows the item's own title and description.
                if (handler != null) {
                  handler.post(new Shoutcastradio_1587930104_6c7f7eca94_ResetRunnable(this, track));
                }
              }
            }
          }
        } else { // pendingItem is null
          // With nothing to look up, an error runnable is posted instead of starting a task.
          if (handler != null) {
            handler.post(new Shoutcastradio_1587930104_6c7f7eca94_ErrorRunnable(this));
          }
        }
      }
      break;
    }
  }

  /**
   * Clears the lookup state at once, then on the main thread replaces the progress dialog with the
   * filled track info dialog, scrolled to the top.
   */
  private void showTrackInfo(final AudioItem item,
                             final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          removeDialog(3);
          fillTrackInfo(item, info);
          scrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewUrl(item.uri);
        }
      });
    }
  }

  /**
   * Lets the lookup listeners hand their result to this activity.
   */
  static void showTrackInfoOf(Shoutcastradio_1587930104_6c7f7eca94 owner, AudioItem item, ShoutcastInfo info) {
    owner.showTrackInfo(item, info);
  }

  // Clears the finished lookup, as showTrackInfo does.
  static void clearTrackInfoTask(Shoutcastradio_1587930104_6c7f7eca94 owner) {
    owner.trackInfoTask = null;
    owner.pendingItem = null;
  }

  // New texts start at the top of the dialog.
  static void resetTrackInfoScroll(Shoutcastradio_1587930104_6c7f7eca94 owner) {
    owner.scrollY = 0;
  }

  // Drops the dialog built for the last track, so that showDialog builds it anew.
  static void removeTrackInfoDialog(Shoutcastradio_1587930104_6c7f7eca94 owner) {
    owner.removeDialog(2);
  }

  /**
   * With real stream info the title gets the current song after a blank line, and the stream text
   * lists online or offline, current and unique listeners, peak, maximum and bitrate, one per
   * line. Without it only the item title is used and the stream text is empty. Artist, album and
   * year are cleared every time, and the description comes from the item.
   */
  private void fillTrackInfo(AudioItem track, final ShoutcastInfo info) {
    String shoutcastText;
    // Compared by identity with the shared empty instance, which isNewUrl's skip path passes in.
    if (info != null && info != ShoutcastInfo.empty()) {
      String newLine = System.getProperty("line.separator");
      String title = track.title;
      String artist = info.getSongTitle();
      boolean hasArtist = artist.length() > 0;
      if (hasArtist) {
        title += newLine + newLine + info.getSongTitle();
      }
      trackInfoTitle = title;
      // A status of 0 reads as offline and any other value as online.
      shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online
            : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = track.title;
      shoutcastText = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoShoutcast = shoutcastText;
    trackInfoDescription = track.description;
  }

}
