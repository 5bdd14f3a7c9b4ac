/*
 * Runs a screen that lists a radio playlist, plays it through a bound AudioService and keeps the
 * list's cache states in step with a bound AudioCacheService. onCreate either builds the playlist
 * at once from bundled resource arrays or, when the playlist can be expanded, asks the playlist
 * manager service to load it; the result then arrives as a local broadcast. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes each of these steps.
 * Playback state, position and now-playing text from the service reach the controls through
 * AudioServiceReceiver. Context menu actions set system sounds (after the write-settings and
 * storage permission steps), share text, or start and cancel downloads. Track info is fetched
 * asynchronously behind a wait dialog, and its text survives recreation through the saved instance
 * state.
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
 * Acts as both the context menu listener and the item click listener of the PlaylistAdapter it
 * creates in updateTrackList, and as the click listener for the play, pause and stop buttons.
 */
public class Radio203362 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
  /**
   * Cache file whose entries are merged into the cache service each time cacheConnection connects.
   */
  public static final String CACHE_FILE = "Radio203362_cache.dat";
  /**
   * File name the playlist manager uses for this screen's playlist on load, expand and save.
   */
  public static final String PLAYLIST_FILENAME = "Radio203362_playlist.json";
  /**
   * Id given to every playlist built here, and sent as the playlist id extra in the delayed play
   * intent for download-then-play.
   */
  public static final String PLAYLIST_ID = "Radio203362/radio_playlist_36";
  /**
   * Key in getPrefs for the shuffle mode, stored as the enum constant's name by setShuffleMode and
   * read back with valueOf when a loaded playlist arrives, so a stored value must match a
   * ShuffleMode name.
   */
  final static String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
  /**
   * Key in getPrefs for the repeat mode, written by setRepeatMode as the enum name and parsed with
   * RepeatMode.valueOf in PlaylistManagerReceiver.
   */
  final static String PREFS_REPEAT_MODE = "REPEAT_MODE";
  /**
   * Analytics type of this screen; getEventName lowercases it and appends "_event", which gives
   * "radio_event".
   */
  final static String TYPE = "Radio";

  private static boolean initialized = true;
  /**
   * Static, so every instance of this screen asks the same checker in isParentReachable.
   */
  private static MivorioActivity.ThemeChecker parentNavigator = new MivorioActivity.ThemeChecker();

  /**
   * Resolved once in onCreate while still -1; it picks the app name for the fallback share text.
   */
  int appId = -1;
  private int swatchColor;
  private String statusText;

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * Track index from the launch intent's auto-play extra, or -1 for none; it is consumed once,
   * either in updateTrackList or when the playback service connects, and then reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * True only on a fresh start that did not come from a notification; the first of updateTrackList
   * or the service connection that can act on it clears it.
   */
  private boolean autoPlayOnStart;
  /**
   * Guards against binding the cache service a second time while a binding from onStart is still
   * active.
   */
  private boolean cacheServiceBound;
  /**
   * Set when the activity is kept across a configuration change and cleared again in onPause.
   */
  private boolean configChanging;
  /**
   * Whether the track resources describe a playlist that the manager must expand; this decides
   * whether onStop saves the playlist and onRestart refreshes ads.
   */
  private boolean playlistExpandable;
  /**
   * Keeps the refresh action in the options menu; it is saved in the instance state so that the
   * menu looks the same after recreation.
   */
  private boolean refreshNeeded;
  /**
   * Records that refresh progress was asked for before the menu item existed; onCreateOptionsMenu
   * starts the progress once the item is found.
   */
  private boolean startProgressPending;
  /**
   * The activity's playlist; on service connect it may be replaced by the service's copy of the
   * same playlist, and by the manager's playlist after a load or an expand.
   */
  private Playlist playlist;
  private CacheCallbacks cacheRequest;

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager lbm;
  /**
   * Background reconciliation of cache entries, started on each cache service connection and
   * cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  private MenuItem refreshItem;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private View trackInfoView;

  /**
   * Ringtone action code 1, 2 or 3 that waits on a permission answer, or -1 when no request is
   * pending.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist index that goes with pendingRequestCode; both are reset together once the request
   * resolves.
   */
  private int pendingItemIndex = -1;
  /**
   * Read again from the podcast preferences in every onStart.
   */
  private PlayerMode streamMode = PlayerMode.STREAM;
  private Toast toast = null;
  /**
   * Starting tint; applyThemeColor replaces it during onCreate before the controls are tinted.
   */
  private int accentColor = -536870913;
  private int accentColorDark = -536870913;
  /**
   * Together with playbackBinding, this keeps onStart and playTrackAt from calling bindService
   * again while a binding exists or is under way.
   */
  private boolean playbackBound = false;
  private boolean playbackBinding = false;
  /**
   * Each of these can* flags gates its context menu entry both when the menu is built and again
   * when the entry is selected.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotification = false;
  private boolean canSetAlarm = false;
  private boolean canShare = false;
  private boolean shareInMenu = false;
  /**
   * Phase of the paused-time blink; each blinkController tick shows or hides the time view by this
   * flag and then flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted here, such as
   * showTrackInfo's, run on the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation captured at the end of onCreate.
   */
  private int lastRotation = -1;

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView's -1 for no position, are ignored instead of being
    // sent to the player.
    if (position < 0) return;
    // Playback starts on the tapped row; the getEventName and getActivityTitleForAnalytics calls
    // that follow only compute values.
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onItemContextMenu(ContextMenu ctxMenu, int position) {
    // only create a context menu for a valid track position
    if (playlist == null || !playlist.isValidIndex(position)) return;
    // The menu item id carries the track position, and each group id picks the action that
    // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      ctxMenu.setHeaderTitle(item.title);
      ctxMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      ctxMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // A ringtone is only offered on devices with a phone type, which matches the check repeated in
    // setAsSystemSound.
    if (canSetRingtone && isCellularDevice()) {
      ctxMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (canSetNotification) {
      ctxMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if(canSetAlarm) {
      ctxMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (canShare) {
      ctxMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Builds "title (artist, album, year)" and leaves out empty parts and the brackets when all
   * three are empty; for example, title "Song", artist empty, album "Live", year "1999" gives
   * "Song (Live, 1999)". The uri follows after a space when the item shows its URL. A track
   * without a title falls back to its uri, and the whole text is then wrapped in the listening_to
   * format string.
   */
  private String getNowPlayingText(AudioItem item) {
    String nowPlayingText = "";
    // construct now playing text
    if (item != null) {
      // default now playing text is the track title
      String title = item.title;
      if (title != null && title.length() > 0) {
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        nowPlayingText = title;
        if (artist != null && artist.length() > 0) hasArtist = true;
        if (album != null && album.length() > 0) hasAlbum = true;
        if (year != null && year.length() > 0) hasYear = true;
        // At least one detail is present, so the brackets are needed; the nested checks only place
        // ", " between parts that exist.
        if (hasArtist || hasAlbum || hasYear) {
          nowPlayingText += " (";
          if (hasArtist) {
            nowPlayingText += artist;
            if (hasAlbum) {
              nowPlayingText += ", " + album;
            }
            if (hasYear) {
              nowPlayingText += ", " + year;
            }
          } else if (hasAlbum) {
            nowPlayingText += album;
            if (hasYear) {
              nowPlayingText += ", " + year;
            }
          } else if (hasYear) {
            nowPlayingText += year;
          }
          nowPlayingText += ")";
        }
        // The URL goes after the bracketed details, so a titled stream reads "Song (Artist)
        // <uri>".
        if (item.showsUrl()) {
          if (nowPlayingText.length() > 0) nowPlayingText += " ";
          nowPlayingText += item.uri;
        }
      } else {
        // use the track's uri when it has no title
        String fromUri = item.uri;
        if (fromUri != null && fromUri.length() > 0) {
          nowPlayingText = item.uri;
        }
      }
    }
    // Every path goes through this format, so even a null item or a blank uri gives the
    // listening_to text with an empty argument.
    nowPlayingText = getString(R.string.listening_to, nowPlayingText);
    return nowPlayingText;
  }

  /**
   * Second permission step for setting a system sound, reached once writing system settings is
   * allowed. Without storage permission it either explains the request in a confirm dialog first
   * or asks straight away; the answer comes to onRequestPermissionsResult under the same request
   * code. With permission already granted, it maps code 1, 2 or 3 to the RingtoneManager type and
   * acts at once.
   */
  private void setRingtoneWithPermission(final int requestCode, final int itemIndex) {
    // need to save request code and item index for onRequestPermissionsResult
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // True after the user has denied once without choosing never-ask, so the reason is shown
      // before the system prompt.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // explain why we need to have permission
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestCode is read here, not the parameter, so the prompt uses whatever
                // request is pending when OK is tapped.
                ActivityCompat.requestPermissions(Radio203362.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                // request should now be resolved
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
      } else {
        // No rationale is needed, so the system prompt goes out directly and its result is handled
        // by code in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    } else {
      // permission is already granted
      switch (requestCode) {
        case 1:
          setAsSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      // Acting at once resolves the request, so no stale code or index is left for a later
      // permission callback.
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /** Shows the track info dialog for an audio item.
   *
   * @param item the audio item
   * @param shoutcast the shoutcast server information
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      Runnable showTrackRunnable = new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_WAIT_TRACK_INFO);
          String shoutcastMetadata = "";
          // The comparison is by reference against the shared empty instance, so only a real
          // server result adds the status lines.
          if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
            final String sep = System.getProperty("line.separator");
            StringBuilder sb = new StringBuilder();
            // add track title from server
            if (shoutcast.getSongTitle().length() > 0) {
              // The server's current song goes below the station title after a blank line, using
              // the platform line separator.
              trackTitle = item.title + sep + sep + shoutcast.getSongTitle();
            } else {
              trackTitle = item.title;
            }
            // Status, listener counts, peak, maximum and bitrate each take one line of the server
            // block, in this order.
            sb.append(getString(shoutcast.status != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline));
            sb.append(sep);
            sb.append(getString(R.string.metadata_current_listeners,
                shoutcast.currentListeners, shoutcast.uniqueListeners));
            sb.append(sep);
            sb.append(getString(R.string.metadata_peak_listeners, shoutcast.peakListeners));
            sb.append(sep);
            sb.append(getString(R.string.metadata_max_listeners, shoutcast.maxListeners));
            sb.append(sep);
            sb.append(getString(R.string.metadata_bitrate, shoutcast.bitrate));
            shoutcastMetadata = sb.toString();
          } else {
            trackTitle = item.title;
          }
          trackShoutcast = shoutcastMetadata;
          // These fields are cleared so that onPrepareDialog hides the artist, album and year rows
          // for radio items.
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          // A new result opens scrolled to the top; only a saved scroll position from recreation
          // differs.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadUrl(item.uri);
        }
      };
      handler.post(showTrackRunnable);
    }
  }

  /**
   * The mode goes to both the activity's playlist and the service's playlist, which may be a
   * different object, and is then stored by enum name in getPrefs so that a later load restores
   * it. commit writes synchronously before the toast shows.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) playlist.shuffleMode = mode;
    Playlist servicePlaylist = null;
    if (audioService != null) servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
    // save the mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * The service is told through its own setter, while the activity's playlist field is set
   * directly; the name is then saved under PREFS_REPEAT_MODE for the next load.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) audioService.setRepeatMode(mode);
    if (playlist != null) playlist.repeatMode = mode;
    // save the mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * One listener serves both buttons, so callers switch on the button id; the cancel listener
   * covers the back key and taps outside, where no button fires.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Exactly one of play and pause is visible; play shows whenever the service is idle or holds a
   * different playlist, so another screen's playback never shows pause here.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean playOnly = false;
    // show play only if not playing this playlist
    if (!playing || !isPlaylistPlaying()) playOnly = true;
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (playOnly) {
        playButton.setVisibility(View.VISIBLE);
      } else {
        playButton.setVisibility(View.GONE);
      }
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playOnly) {
        pauseButton.setVisibility(View.GONE);
      } else {
        pauseButton.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * True for any non-null url that differs from the last one recorded as bad; while lastBadUrl is
   * null, every non-null url counts as new.
   */
  private boolean isNewBadUrl(String url) {
    return (url != null && !url.equals(lastBadUrl));
  }

  /** asks for permission to modify system settings
   *
   * @param requestCode the type of system sound requested (1, 2 or 3)
   * @param itemIndex the audio file playlist index
   */
  private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
    // save request and index for onActivityResult
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;
    // explain why we need to write to settings and allow user to continue or cancel
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // ask user to turn on Modify System Settings for this app
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI opens the settings page for this app only instead of the list of
                // all apps.
                intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                // Code 50 is the value onActivityResult matches; the pending code and index stay
                // set for that callback.
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
  }

  /**
   * One Toast object is reused, so a rapid second message replaces the text on screen instead of
   * queueing another toast.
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
   * Passing -1 means no palette color: the accent is then taken from the toolbar theme's text
   * color, and it keeps its previous value if the theme attribute does not resolve. The dark
   * accent starts equal to the accent and is replaced by the theme's secondary text color when the
   * theme resolves. The play, pause and stop icons are tinted and the title and time texts are
   * colored with the accent.
   */
  private void applyThemeColor(int themeColor) {
    if (themeColor == -1) {
      int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        accentColor = themeColor;
      }
    } else {
      accentColor = themeColor;
    }
    // The dark variant falls back to the accent itself when the toolbar theme cannot be resolved
    // below.
    accentColorDark = accentColor;
    int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      accentColorDark = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), accentColor);
    }

    // Buttons
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    // Text
    TextView track_title = (TextView) findViewById(R.id.track_title);
    if (track_title != null) {
      track_title.setTextColor(accentColor);
    }

    // This view is the elapsed time text, colored like the title.
    TextView description = (TextView) findViewById(R.id.time_current);
    if (description != null) {
      description.setTextColor(accentColor);
    }

    // Buttons
    ImageView stopIcon = (ImageView) findViewById(R.id.stop);
    if (stopIcon != null) {
      stopIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

  }

  /** Sets the selected item as a system sound.
   *
   * Ringtones can only be set on devices with telephony.
   *
   * @param itemIndex the audio file playlist index
   * @param soundType the ringtone type (RingtoneManager.TYPE_RINGTONE, -NOTIFICATION, -ALARM)
   */
  private void setAsSystemSound(int itemIndex, int soundType) {
    if (isExternalStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        if(playlist.isValidIndex(itemIndex)) {
          item = playlist.getItem(itemIndex);
        }
        if (item != null) {
          // A live stream has no fixed file to copy, so any sound type is refused for it.
          if (item.type.isLiveStream()) {
            String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          } else if (!isCellularDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
            // The playlist folder goes with the item so that the service can locate the track's
            // file relative to it.
            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // The sound type name is only looked up for the message; getSoundTypeName throws for types
      // other than the three RingtoneManager ones.
      String msg = getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(soundType));
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The view is found once and cached; onStop does not clear this cache, unlike the title and seek
   * bar.
   */
  private void setTimeText(String elapsedString) {
    if(timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) timeCurrentView.setText(elapsedString);
  }

  /**
   * Marks the track as current, hands this playlist to the service, and starts the service's play
   * action with the index. The item comes from the adapter, so an index the adapter cannot resolve
   * does nothing. If playback is not bound yet, it binds and the connection callback refreshes the
   * controls; otherwise it refreshes them at once.
   */
  private void playTrackAt(int which) {
    if (playlist != null) {
      // The current index is set before the service gets the playlist, so the service sees the
      // chosen track as current.
      playlist.setCurrentIndex(which);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) item = (AudioItem) adapter.getItem(which);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      // Auto-play is switched off on the service here because this start is explicit.
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", which);
      startService(intent);
      // Clearing the cached title view makes updateNowPlayingUi write the new track's title, since
      // it only sets the title while this field is null.
      trackTitleView = null;
      // playbackBinding is raised before bindService so that onStart does not bind a second time
      // while the connection is pending.
      if (!playbackBound) {
        playbackBinding = true;
        bindService(intent, playbackConnection, BIND_AUTO_CREATE);
      } else {
        updateNowPlayingUi();
      }
    }
  }

  /**
   * The title is also kept in statusText, which is saved in the instance state and restored in
   * onCreate, and which the Stopped handling compares against the no_track text.
   */
  private void setTrackTitle(String title) {
    statusText = title;  // save title for now playing state
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) trackTitleView.setText(title);
  }

  /**
   * Maps the three RingtoneManager types to their display names; any other value throws
   * IllegalArgumentException, so callers pass only these three.
   */
  private String getSoundTypeName(int soundType) {
    int desc;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        desc = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        desc = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        desc = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(desc);
  }

  private static String getEventName() {
    return TYPE.toLowerCase() + "_event";
  }

  /**
   * Default repeat mode, used both as the preference fallback and for every expanded playlist.
   */
  private static Playlist.RepeatMode getRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /** Syncs the audio service with a newly loaded playlist, keeping its current track. */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service already holds the activity's own playlist, the index search is skipped
        // and only the playback state is copied.
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // A missing index or a mismatch between the service's playlist and its current item
          // means the stored index cannot be trusted.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the service's state lets the list rows show the live playback state for the new
        // playlist.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * The manager receives an empty playlist shell through its static setter, with id, source, modes
   * and owner set, and builds the tracks from the four resource arrays named in the intent.
   * SAVE_AFTER_EXPANDING asks it to store the result under PLAYLIST_FILENAME. The result comes
   * back as the PLAYLIST_EXPANDED broadcast, which hides the refresh progress started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio203362.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio203362_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = PLAYLIST_ID;
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlayOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    // The shell is set before startService so that it is in place when the manager handles the
    // expand action.
    Radio203362_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio203362_track_files);
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio203362_track_titles);
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio203362_track_descriptions);
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio203362_track_types);
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Reads the row saved by saveListState from this activity's private preferences, defaulting to
   * the top row, 0.
   */
  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
   * playback state name and current track when a playlist exists. Nothing is written before the
   * layout manager exists.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(0);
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
   * The time view is forced visible because the blink may have stopped while it was hidden.
   */
  private void stopBlinking() {
    if (blinkController != null && timeCurrentView != null) {
      blinkController.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinkController != null) {
      blinkController.start();
    }
  }

  /**
   * Used on the Stopped state: the seek bar goes to 0 and the time text reads "0:00".
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /** Checks that the cached file with this name exists on storage. */
  private boolean isCachedFile(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getEntryPath(fileName)).exists();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio203362_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return TYPE;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activities come from the string array resource activity_000_classes.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker with the theme name "material".
    return parentNavigator.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 is the Modify System Settings screen opened by requestWriteSettingsPermission.
   * With the grant in place, the saved request continues to the storage permission step; without
   * it the pending request is dropped. Other codes, and this one too, still reach the superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // result of the Modify System Settings screen
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Both saved values must be present, because the settings screen can return after the
        // pending request was already cleared.
        if (pendingRequestCode != -1 && pendingItemIndex != -1) {
          setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Routes the control buttons. Play sends the current index, or 0 without a playlist, with player
   * type 3. Prev and next go to the service only while it holds this playlist; otherwise they move
   * the local selection and redraw the list. Shuffle toggles between sequential and shuffle, and
   * repeat steps OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
   */
  @Override
  public void onClick(View view) {
    if (view == null) return;
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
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
      if (isPlaylistPlaying()) {
        // isPlaylistPlaying already checked audioService, so the service reference is non-null
        // here.
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
      if (isPlaylistPlaying()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
      if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // A missing playlist or mode counts as OFF, so the first tap turns on repeat for the current
      // track.
      Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
          ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
   * The item id is the track index and the group id the action, as set in onItemContextMenu; an
   * item id of -1 and unknown groups go to the superclass. Groups 1 to 3 check the settings grant
   * first and then take the storage permission path. Group 6 stores the item and opens the wait
   * dialog, whose onPrepareDialog starts the lookup. Every handled group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId != 6) {
      AudioItem audioItem;
      switch (groupId) {
        case 1:  // ringtone
          if (canSetRingtone) {
            // With settings writable, the flow goes straight to the storage step; otherwise the
            // settings screen comes first and onActivityResult resumes it.
            if (canWriteSettings()) {
              setRingtoneWithPermission(1, trackIndex);
            } else {
              requestWriteSettingsPermission(1, trackIndex);
            }
          }
          break;
        case 2:  // notification sound
          if (canSetNotification) {
            if(canWriteSettings()) {
              setRingtoneWithPermission(2, trackIndex);
            } else {
              requestWriteSettingsPermission(2, trackIndex);
            }
          }
          break;
        case 3:  // alarm sound
          if(canSetAlarm) {
            if(canWriteSettings()) {
              setRingtoneWithPermission(3, trackIndex);
            } else {
              requestWriteSettingsPermission(3, trackIndex);
            }
          }
          break;
        case 4:  // share
          if(canShare) {
            Intent intent = null;
            if (playlist != null) {
              audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                String nowPlayingText = getNowPlayingText(audioItem);
                // getNowPlayingText always applies the listening_to format, so this app-name
                // fallback only takes over if that formatted text is empty.
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
        case 11: // download, then play when the download finishes
          if (playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            // Only cacheable, non-live items can be downloaded; other rows ignore the request
            // silently.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              // Separate request codes from IdGenerator keep each PendingIntent distinct, since
              // PendingIntent matching ignores extras and two downloads would otherwise share one
              // play intent.
              int id = IdGenerator.next();
              Playlist mgrPlaylist = playlist;
              String title = audioItem.title;
              Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null,
                  this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
              if(mgrPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", mgrPlaylist.id);
              }
              playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio203362_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
              }
              // The load intent travels inside the play intent as its own PendingIntent, so the
              // playlist can be loaded again from PLAYLIST_FILENAME when the delayed play fires.
              Intent loadIntent = Radio203362_PlaylistManager.createLoadIntent(this,
                  PLAYLIST_FILENAME);
              playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              // the cache service starts playback with this intent once the download is done
              PendingIntent result = PendingIntent.getService(this, id, playIntent, 0);
              if (result != null) {
                // A bound cache service is called directly; otherwise the same request goes as a
                // DOWNLOAD intent, with the autoplay flag and play intent as extras.
                if (audioCacheService != null) {
                  audioCacheService.startDownload(audioItem.uri,
                      false,
                      true,
                      result);
                } else {
                  Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", result);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this,
                    R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case 12: // download
          if(playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              // Without a binding the download is started through the service intent with autoplay
              // false; with one it is a direct call.
              if(audioCacheService == null) {
                Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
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
        case 13: // cancel download
          if (playlist != null && audioCacheService != null) {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14:
        case 15:  // start playing
          playTrackAt(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 16:  // pause playing
          // Pause and stop only act when the service holds this playlist and the chosen row is its
          // current track, so commands from other rows do nothing.
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass()));
          }
          break;
        case 17:  // stop playing
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null,
                this, audioService.getClass()));
          }
          break;
        case 18: // clear the cache entry, releasing the player if it is on this track
          if (audioService != null && playlist != null) {
            boolean updateList = false;
            // A track the player is on is stopped first, then its cache entry size is set to 0;
            // another track only needs the size reset, which requires the cache service.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.stopPlayback();
              if (audioCacheService != null) {
                audioCacheService.setEntrySize(playlist.getUri(trackIndex), 0);
              }
              updateList = true;
            } else if (audioCacheService != null) {
              audioCacheService.setEntrySize(playlist.getUri(trackIndex), 0);
              updateList = true;
            }
            if (updateList) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
          break;
        case 19: // delete cached content
          if(playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              // As for downloads, the DELETE intent is the fallback when the cache service is not
              // bound.
              if(audioCacheService == null) {
                Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null,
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
    } else if (playlist != null) {  // show track info
      // Track info needs no permission; the lookup and the dialog text are driven by pendingItem
      // from onPrepareDialog.
      AudioItem selectedItem = playlist.getItem(trackIndex);
      if (selectedItem != null) {
        pendingItem = selectedItem;
        showDialog(DIALOG_WAIT_TRACK_INFO);
      }
    }
    return true;
  }

  /**
   * Inflates the radio controls into the stub, wires the buttons and the list, and restores track
   * info and menu state from a saved bundle. A fresh launch reads the auto-play track, and
   * auto-play is armed only when the launch is fresh and not from a notification. The playlist is
   * then built: from the resource arrays, by a load request to the manager, or not at all when a
   * manager load is already running and its broadcast will deliver it. Last, the content ad is
   * loaded, the rotation recorded and the theme color applied.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    lbm = LocalBroadcastManager.getInstance(this);

    // use title and layout
    setToolbarTitle(R.string.Radio203362_activity_title);

    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout rather than taking
      // one from the stub.
      stub.setInflatedId(-1); // see stub.inflate() result below
      View inflated = stub.inflate();
      if(inflated == null) {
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
    // The rows do not change the RecyclerView's own size, which lets it skip a layout pass when
    // the adapter changes.
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appId == -1) {
      appId = AppInfo.getAppNameResId(this);
    }

    // Becomes true when a lookup was in flight at save time; the playlist load below then uses a
    // max age of 0.
    boolean displayingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(
          INSTATE_SHOWING_TRACK_INFO);
      lastBadUrl = savedInstanceState.getString(INSTATE_LAST_BAD_HTML);
      pendingItem = (AudioItem) savedInstanceState.getParcelable(INSTATE_GETTING_TRACK_INFO);
      if (pendingItem != null) displayingTrackInfo = true;
      trackTitle = savedInstanceState.getString(INSTATE_TRACK_INFO_TITLE);
      trackAlbum = savedInstanceState.getString(INSTATE_TRACK_INFO_ALBUM);
      trackArtist = savedInstanceState.getString(INSTATE_TRACK_INFO_ARTIST);
      trackYear = savedInstanceState.getString(INSTATE_TRACK_INFO_YEAR);
      trackShoutcast = savedInstanceState.getString(INSTATE_TRACK_INFO_SHOUTCAST);
      trackDescription = savedInstanceState.getString(INSTATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(
          INSTATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(INSTATE_STATUS_TEXT);
      // The saved title is shown at once, before any service connection restores it.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // other state
      startProgressPending = savedInstanceState.getBoolean(INSTATE_START_PROGRESS);
      refreshNeeded = savedInstanceState.getBoolean(INSTATE_NEED_REFRESH);
      playlistExpandable = savedInstanceState.getBoolean(INSTATE_PLAYLIST_EXPANDABLE);
    }

    // check flags passed as extras
    Intent intent = getIntent();
    boolean fromNotification = false;
    if(intent != null) {
      // Read only on a fresh start, so a rotation does not replay the requested track.
      if (savedInstanceState == null) {
        autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
      }
      fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }
    // auto-play only on initial start
    autoPlayOnStart = (savedInstanceState == null && !fromNotification) ? true : false;

    // A load already in progress will broadcast its result to PlaylistManagerReceiver, so no new
    // request is started.
    boolean loading = Radio203362_PlaylistManager.isLoading(this);
    if (!loading) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio203362_track_types,
          R.array.Radio203362_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms, sent to the manager as the max-age
        // extra.
        long maxAge = 24 * 60 * 60 * 1000L; // one day
        // start load of playlist from local app storage
        if (showingTrackInfo || displayingTrackInfo) {
          // A track info dialog that is open or pending sends a max age of 0 instead of one day.
          maxAge = 0;
        }
        Intent load = new Intent("com.mivorio.dev641680.app723642.Radio203362.PlaylistManager.action.LOAD", null,
            this, Radio203362_PlaylistManager.class);
        load.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        load.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
      } else {
        // build the playlist from the bundled track arrays
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        Playlist.PlaylistBuilder loaded = builder.fromResources(this,
            R.array.Radio203362_track_files,
            R.array.Radio203362_track_titles,
            R.array.Radio203362_track_descriptions,
            R.array.Radio203362_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getPlayOrder();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.ownerClassName = getClass().getName();
        playlist = loaded.build();
        updateTrackList();
      }
    } else {
      // only on a fresh start
      if (savedInstanceState == null) {
        // Only a fresh start recomputes these flags; after recreation the saved values from the
        // bundle stand.
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio203362_track_types,
            R.array.Radio203362_track_files);
        refreshNeeded = playlistExpandable;
      }
      // check for expanding playlist
      if (Radio203362_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // load ads, if necessary
    LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentLayout);
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // apply theme color (we don't have the swatch yet)
    applyThemeColor(-1);
  }

  /**
   * Managed dialogs are built once and cached until removeDialog; onPrepareDialog fills them
   * before each show. The track info view is kept in trackInfoView because onPrepareDialog and
   * onSaveInstanceState read from it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null);
        result = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                // Clearing the flag on OK and on cancel keeps the dialog from being shown again
                // after recreation.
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
      case DIALOG_WAIT_TRACK_INFO:
        ProgressDialog pDialog = new ProgressDialog(this);
        result = pDialog;
        pDialog.setMessage(getString(R.string.getting_track_info));
        pDialog.setIndeterminate(true);
        // Cancelling the wait dialog stops the lookup and removes the dialog, so the next request
        // builds a fresh one.
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // cancel the task
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_WAIT_TRACK_INFO);
            }
          }
        });
        break;
      default:
        result = super.onCreateDialog(id);
    }
    return result;
  }

  /**
   * The share action is shown in the action bar only when shareInMenu is set and is removed
   * otherwise. The refresh item is kept only while refreshNeeded; its reference is stored for the
   * progress helpers, and any progress requested before the menu existed is started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareInMenu) {
      // show the share action in the action bar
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
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressPending) {
        showRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The three-argument superclass overload receives the inflater and the menu after this screen
    // has changed them.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentLayout);
  }

  /**
   * The lookup is cancelled and the service reference dropped so that no late result or call
   * reaches the destroyed activity.
   */
  @Override
  public void onDestroy() {
    // make sure async task is cancelled
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Repeat items need a playlist and then count as handled. Shuffle items set the mode but leave
   * handled false, so the superclass also sees them. Refresh saves the list position and starts an
   * expand. Share builds its text from the service's now-playing text and uri when the service has
   * a track, otherwise from the playlist's current item, and as a last resort from the app name.
   * For example, a service text "Song" for a stream that shows its URL gives the listening_to text
   * for "Song" followed by a space and the uri.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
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
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.share:
        String nowPlayingText = "";
        if (audioService != null && audioService.hasTrack()) {  // is service active?
          String title = audioService.getNowPlayingText();
          String noTrack = getString(R.string.no_track);
          // The service's placeholder no_track text is not worth sharing, so it is treated as no
          // title.
          if (title != null && title.length() > 0 && !title.equals(noTrack)) {
            nowPlayingText = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.showsUrl()) {
              if (nowPlayingText.length() > 0) nowPlayingText += " ";
              nowPlayingText += currentItem.uri;
            }
          }
        } else if (playlist != null) {
          int currentTrack = playlist.getCurrentIndex();
          if (currentTrack != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            nowPlayingText = getNowPlayingText(currentItem);
          }
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()));
        }
        handled = true;
        break;
    }
    // Unhandled items go on to the superclass.
    return handled ? handled : super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // save list position to activity preferences
    saveListState();
    configChanging = false;
  }

  /**
   * The track info case fills the title, with a placeholder when it is empty, and shows the
   * artist, album, year, server and description rows only for non-empty fields. The wait case
   * starts one lookup for pendingItem: stream info for a live stream not marked bad, the asset's
   * metadata for a bundled asset, or the stream track info otherwise. Every outcome ends in a
   * posted runnable that removes the wait dialog.
   */
  @Override
  protected void onPrepareDialog(final int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    String textValue;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // The text fields belong to a finished lookup; without the flag or the inflated view there
        // is nothing to show.
        if (!showingTrackInfo || trackInfoView == null) return;
        TextView view;
        View line, heading;
        view = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (view != null) {
          if (trackTitle == null || trackTitle.length() == 0) {
            textValue = getString(R.string.track_has_no_title);
          } else {
            textValue = trackTitle;
          }
          view.setText(textValue);
        }
        heading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        view = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (view != null) {
            view.setText(trackArtist);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (view != null) view.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        view = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (view != null) {
            view.setText(trackAlbum);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (view != null) view.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        view = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (view != null) {
            view.setText(trackYear);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (view != null) view.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (view != null) {
            view.setText(trackShoutcast);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (view != null) view.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        view = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (view != null) {
            view.setText(trackDescription);
            view.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out; scrolling
              // earlier would be clamped to the old content height.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (view != null) view.setVisibility(View.GONE);
        }
        break;
      case DIALOG_WAIT_TRACK_INFO:
        if (pendingItem != null) {
          final AudioItem item = pendingItem;
          if (item.type.isLiveStream()) {
            // only query a stream that did not fail last time
            if (isNewBadUrl(item.uri)) {
              pendingItem = item;
              // The listener gets this activity and the item, so the result can come back to
              // showTrackInfo.
              StreamInfoTask task = new StreamInfoTask(new TrackFetchListener(this, item));
              trackInfoTask = task;
              task.execute(new String[] { item.uri });
            } else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          } else {
            pendingItem = item;
            Radio203362TrackInfoLoadedCallback completed = new Radio203362TrackInfoLoadedCallback(this, item);
            if (item.isAsset()) {
              MetadataLoader task = new MetadataLoader(completed);
              trackInfoTask = task;
              try {
                String fromUri = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // The asset path joins folder and uri with "/", for example folder "tracks" and
                // uri "a.mp3" give "tracks/a.mp3"; a null or empty folder uses the uri alone.
                String path = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;
                // openFd throws IOException for a missing asset or one that cannot be opened as a
                // descriptor, such as a compressed entry.
                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingItem = null;
                // post error result
                if (handler != null) {
                  // The posted runnable lets the failure reach the UI on the handler, which
                  // removes the wait dialog.
                  handler.post(new Radio203362TrackInfoRunnable(this, item));
                }
              }
            } else {
              StreamTrackInfoTask task = new StreamTrackInfoTask(completed);
              trackInfoTask = task;
              task.execute(new String[] { item.uri });
            }
          }
        } else {
          // post error result
          if (handler != null) {
            // A wait dialog shown without an item, for example after recreation with nothing
            // saved, reports an error instead of hanging.
            handler.post(new Radio203362TrackInfoErrorRunnable(this));
          }
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu (Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 are the storage permission requests from setRingtoneWithPermission, and the track
   * index comes from the pending field because the callback carries none. An empty result array,
   * which a cancelled prompt produces, counts as a denial.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1: // ringtone
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2: // notification
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3: // alarm
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        // fall back to super for other requests
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // the request is resolved whether it was granted or denied
    pendingRequestCode = -1;
    pendingItemIndex = -1;

  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists refresh the ads when the activity comes back into view.
    if (playlistExpandable) {
      AdManager.refresh();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // restore the default UI state
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The flag marks that the activity is being recreated for a configuration change.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the in-flight lookup item, the last bad url, the dialog flag and text, the live scroll
   * position of the dialog, the menu flags and the status text; onCreate reads the same keys back.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null) {
      savedInstanceState.putParcelable(INSTATE_GETTING_TRACK_INFO, pendingItem);
    }
    savedInstanceState.putString(INSTATE_LAST_BAD_HTML, lastBadUrl);
    savedInstanceState.putBoolean(INSTATE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // The scroll is read from the live view, since trackInfoScrollY itself only changes when a
        // new result arrives.
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(INSTATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    savedInstanceState.putString(INSTATE_TRACK_INFO_TITLE, trackTitle);
    savedInstanceState.putString(INSTATE_TRACK_INFO_ALBUM, trackAlbum);
    savedInstanceState.putString(INSTATE_TRACK_INFO_ARTIST, trackArtist);
    savedInstanceState.putString(INSTATE_TRACK_INFO_YEAR, trackYear);
    savedInstanceState.putString(INSTATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
    savedInstanceState.putString(INSTATE_TRACK_INFO_DESCRIPTION, trackDescription);
    savedInstanceState.putBoolean(INSTATE_START_PROGRESS, startProgressPending);
    savedInstanceState.putBoolean(INSTATE_NEED_REFRESH, refreshNeeded);
    savedInstanceState.putBoolean(INSTATE_PLAYLIST_EXPANDABLE, playlistExpandable);
    savedInstanceState.putString(INSTATE_STATUS_TEXT, statusText);
  }

  /**
   * Binds the playback service with a START action and player type 3, and binds the cache service,
   * unless a binding already exists or is under way. Each receiver is registered only when its
   * field is null, and onStop clears the fields after unregistering, so start and stop stay
   * paired. The controls are then refreshed, which only acts if the service is already connected.
   */
  @Override
  public void onStart() {
    super.onStart();
    streamMode = PodcastPreferences.getPlayerMode(this);
    // bind to playback service
    if(playbackBound == false && playbackBinding == false) {
      playbackBinding = true;
      Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
      bindService(intent, playbackConnection, BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    // register broadcast receiver for changes from the audio service
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        lbm.registerReceiver(audioReceiver, intentFilter);
      }
    }

    // register broadcast receiver for set ringtone service
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        lbm.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    // register broadcast receiver for PlaylistManager
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev641680.app723642.Radio203362.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.Radio203362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.Radio203362.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.Radio203362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.Radio203362.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        lbm.registerReceiver(playlistReceiver, intentFilter);
      }
    }
    updateNowPlayingUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
   * unbinds both services, unregisters the three receivers and stops the blink and time loops. The
   * cached title view and seek bar are cleared so that they are looked up again on the next start.
   */
  @Override
  public void onStop() {
    super.onStop();
    // save any changes to playlist unless the manager is already saving
    if (playlistExpandable && !Radio203362_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if(cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Both playback flags are reset so that the next onStart binds again.
    if(playbackBound) {
      unbindService(playbackConnection);
      playbackBound = false;
      playbackBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (audioReceiver != null) {
      lbm.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      lbm.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      lbm.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The blink and the time update stop with the screen; the next service connection starts
    // them again.
    stopBlinking();
    if (timeCurrentView != null) {
      // Callbacks are removed from the time view, which is where updateNowPlayingUi posts the
      // update loop.
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    trackTitleView = null;
    seekBar = null;
    // stop refresh animation
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int darkColor) {
    // The palette color tints the controls bar background and is kept in swatchColor.
    if (color != -1) {  // -1 is used when there are no colors from palette
      swatchColor = color;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(swatchColor);
      }
    }
    // always apply theme color since it could be different
    applyThemeColor(darkColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /** sets the content view for this activity
   */
  @Override
  protected void setContentView() {
    // audio_main must contain the music_controls stub, the recycler view and the ad layout that
    // onCreate looks up.
    setContentView(R.layout.audio_main);
  }

  private final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
  private final static String EXTRA_FROM_NOTIFICATION = "fromNotification";
  /**
   * Ids for the managed dialogs in onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_WAIT_TRACK_INFO = 3;
  /**
   * Item whose info is being looked up; it is saved as a parcelable so that a rotation restarts
   * the lookup.
   */
  AudioItem pendingItem;
  /**
   * True while the track info dialog should be shown; onPrepareDialog fills nothing while it is
   * false.
   */
  boolean showingTrackInfo;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  /**
   * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
   */
  private static final String INSTATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String INSTATE_LAST_BAD_HTML = "LastBad7Html";
  private static final String INSTATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String INSTATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String INSTATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String INSTATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String INSTATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String INSTATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String INSTATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String INSTATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String INSTATE_START_PROGRESS = "StartProgressWhenActionReady";
  private static final String INSTATE_NEED_REFRESH = "NeedRefreshAction";
  private static final String INSTATE_STATUS_TEXT = "StatusText";
  String trackShoutcast;
  String trackDescription;
  int trackInfoScrollY; // scroll positioned while showing track info
  /**
   * The running lookup; it is cancelled from the wait dialog's cancel listener and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Stream url that isNewBadUrl compares against; it is saved under INSTATE_LAST_BAD_HTML.
   */
  volatile String lastBadUrl;
  static final String INSTATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  /**
   * The service instance is taken from the binder's reference. When the service already holds the
   * same non-empty playlist, the activity adopts the service's copy and points the adapter at it;
   * otherwise the service is given this activity's playlist. Auto-play is then decided once: a
   * requested track, or track 0 on a fresh start, only plays when the player is stopped or paused
   * on another playlist. For example, with autoPlayTrack 2 and the service paused on this same
   * list, nothing plays and the request is still cleared.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceReference.get();
      // playbackBinding stays true after connecting; onStop resets both flags when it unbinds.
      playbackBound = true;
      updateNowPlayingUi();
      // for paused audio restore the blinking time
      if(audioService != null && isPlaylistPlaying()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // use the service's copy of the same playlist
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Adopting the service's object lets index changes made by the player show in the list
            // without copying.
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        } else {  // give the service this activity's playlist
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // Auto-play starts only if the player is stopped, or paused on a different playlist, as
        // in updateTrackList.
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
        if (autoPlayTrack >= 0) {
          if (mayPlay) {
            playTrackAt(autoPlayTrack);
          }
          // The request is cleared even when playback was not allowed, so it is never retried
          // later.
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          // start playing at the first track when activity starts
          if (mayPlay) {
            playTrackAt(0);
          }
          autoPlayOnStart = false;
        }
      }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      playbackBound = false;
    }

  };

  /**
   * On connect, the cache service's current file is set and this screen's CACHE_FILE entries are
   * merged in, and then a CacheSyncTask reconciles the playlist's entries in the background.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAdditionalCache(CACHE_FILE);
      cacheSyncTask = new CacheSyncTask();
      // The task reads the activity through this field, which must be set before execute.
      cacheSyncTask.radio = Radio203362.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheRequest = null;
    }
  };

  /**
   * Each tick flips the time view between visible and invisible, which makes paused time blink;
   * stopBlinking leaves it visible.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Shows the service position on the seek bar, when it exists, and on the time text, with -1
   * shown as "0:00". It reposts itself every 1000 ms only while the service is playing, so the
   * loop ends by itself on pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      int position;
      if(audioService != null) {
        if(seekBar != null) {
          position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          // check again in one second
          if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        } else {
          position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          // check again in one second
          if(audioService.isPlaying()) {
            // Without a seek bar, the loop reposts on the time view, whose callbacks onStop
            // removes.
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * The first call creates the adapter with this activity as both the context menu and the click
   * listener; later calls swap in the current playlist. The list position is restored each time.
   * With a service connected, a requested track or track 0 on a fresh start plays only when the
   * player is stopped or paused on another playlist, and the request is then cleared.
   */
  private void updateTrackList() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      // pass this activity as the ContextMenuListener and ItemClickListener
      recyclerView.setAdapter(new PlaylistAdapter(this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_radio203362));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    // try to restore previous list position
    restoreListScroll();
    // if we have a playlist and audio service then handle the changes
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        // check if the player already uses this playlist
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Returning here leaves autoPlayOnStart as it is; it stays false when already false.
        if (!autoPlayOnStart) return;
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        // start playing the first track when the activity starts
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrackAt(0);
        }
      }
      autoPlayOnStart = false;
    }
  }

  private SharedPreferences getPrefs() {
    // A named, app-private preferences file for the modes, separate from the activity preferences
    // that hold the list position.
    return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads the mode from the current playlist, then the audio service, and falls back to
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlayOrder() {
    // A mode that is null on the playlist is returned as null, since the checks below stop at the
    // first source that exists.
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      // get the mode from current playlist or from current audio service or from default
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

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * A loaded playlist gets the repeat and shuffle modes stored in getPrefs, is synced with the
   * service, shown, saved again and pushed to the service. A not-loaded answer starts an expand.
   * An expanded playlist uses the default repeat mode and the current play order. An error whose
   * status is ERROR_EXPANDING stops the refresh progress, and a saved notice needs nothing.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev641680.app723642.Radio203362.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action);
      // the service only takes the new playlist if it has none or the same one
      boolean updateService = true;
      if (loaded) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
            prefs.getString(PREFS_REPEAT_MODE, getRepeatMode().name()));
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(
            prefs.getString(PREFS_PLAYLIST_MODE, getPlayOrder().name()));
        // The manager passes the playlist through its static getter, not in the broadcast intent.
        Playlist loadedPlaylist = Radio203362_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateTrackList();
          savePlaylist();
          if (updateService) {
            // updateService is false whenever audioService is null, so this call only runs with a
            // connected service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlayingUi();
          if (audioService != null && isPlaylistPlaying()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev641680.app723642.Radio203362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // Nothing loadable was stored, so the playlist is rebuilt from the resource arrays, and
        // that answer comes back as PLAYLIST_EXPANDED.
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev641680.app723642.Radio203362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        // Stored preferences are not read for an expanded playlist; it takes OFF and the current
        // play order.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlayOrder();
        Playlist expandedPlaylist = Radio203362_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateTrackList();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshProgress();
        return;
      }
      if (!"com.mivorio.dev641680.app723642.Radio203362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev641680.app723642.Radio203362.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws for a status string that is not a PlaylistStatus name.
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // cache broadcasts need no handling here
    }
  }

  /**
   * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED maps
   * Preparing, Stopped, Playing and Paused to the title, buttons, blink and progress, then redraws
   * the list; an unknown state name makes valueOf throw. Position changes update the seek bar and
   * the time, now-playing text changes go to the title, and error messages replace the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // ignore changes to other playlists
      if (!isPlaylistPlaying()) return;
      if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
        intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState playbackState =
            AudioService.PlaybackState.valueOf(stateString);
        switch(playbackState) {
          case Preparing:
            // Preparing shows the new title and the pause button early and resets the progress to
            // zero before playback starts.
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if(seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // The title is cleared on stop unless it already shows the no_track placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // The now-playing refresh also restarts the one-second time loop.
            updateNowPlayingUi();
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
      } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
        if(seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
        // A missing or empty text is shown as the no_track placeholder.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          // if the player is stopped then clear the text
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if (!"com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
        String msg = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  /** Brings the cache entries of the playlist in line with the cached files and the player. */
  final class CacheSyncTask extends AsyncTask {
    Radio203362 radio;

    @Override
    protected void onCancelled() {

    }

    @Override
    protected Object doInBackground(Object[] params) {
      boolean updatedList = false;
      Playlist mgrPlaylist = radio.playlist;
      if(mgrPlaylist != null && radio.audioCacheService != null) {
        // Both conditions are read once per pass, so a change in storage or network during the
        // loop is only seen on the next sync.
        boolean autoCache = DeviceStatus.isStorageAvailable();
        boolean cacheWhileStreaming = DeviceStatus.isNetworkAvailable();
        if(radio.audioService != null) {
          boolean playerInSync = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
          // When the player holds another playlist, items are compared with AudioItem.empty()
          // instead of the player's current item.
          AudioItem current = playerInSync ? radio.audioService.getCurrentItem() : AudioItem.empty();
          int nEntries = radio.playlist.size();
          // The loop checks cancellation on each entry, so the cancel in onStop ends it between
          // items.
          for (int j = 0; j < nEntries && !isCancelled(); j++) {
            AudioItem item = radio.playlist.getItem(j);
            if (item == null) continue;
            String url = item.uri;
            boolean isCurrent = item.isSameAs(current);
            if (radio.audioCacheService.hasEntry(url)) {
              CacheItem entry = radio.audioCacheService.getCacheItem(url);
              if (entry.cached) {
                // Example: an entry flagged cached whose file was removed fails isCachedFile, so
                // its flag is cleared and the list is marked for a redraw.
                if (!(autoCache && radio.isCachedFile(entry.fileName))) {
                  radio.audioCacheService.setEntryFlag(url, false);
                  updatedList = true;
                }
              } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                // only set flag if the file actually exists
                if (autoCache && radio.isCachedFile(entry.fileName)) {
                  radio.audioCacheService.setEntryFlag(url, true);
                } else {
                  radio.audioCacheService.setEntryStatus(url, CacheItem.CacheState.NONE);
                }
                updatedList = true;
              }
              // The state comes from the entry read above, before any change this pass made to it.
              CacheItem.CacheState cacheStatus = entry.state;
              if (cacheWhileStreaming && cacheStatus == CacheItem.CacheState.QUEUED) {
                if (item.isCacheable() && !item.type.isLiveStream()) {
                  radio.audioCacheService.downloadFile(item.uri);
                }
              } else if ((cacheStatus == CacheItem.CacheState.PLAYING ||
                  cacheStatus == CacheItem.CacheState.STREAMING) && (!playerInSync || !isCurrent)) {
                radio.audioCacheService.setEntryStatus(url, CacheItem.CacheState.STOPPED);
                updatedList = true;
              }
            }
            // The current item's state comes from the player: STREAMING or PLAYING while it plays,
            // PAUSED when it is paused, and unchanged otherwise.
            if (playerInSync && isCurrent) {
              if (radio.audioService.isPlaying()) {
                if (radio.audioService.isStreaming()) {
                  radio.audioCacheService.setEntryStatus(url, CacheItem.CacheState.STREAMING);
                } else {
                  radio.audioCacheService.setEntryStatus(url, CacheItem.CacheState.PLAYING);
                }
                updatedList = true;
              } else if (radio.audioService.isPaused()) {
                radio.audioCacheService.setEntryStatus(url, CacheItem.CacheState.PAUSED);
                updatedList = true;
              }
            }
          }
        } else {
          // if there is no player then make sure entry flags and states are correct
          int nEntries = radio.playlist.size();
          for (int j = 0; j < nEntries && !isCancelled(); j++) {
            AudioItem item = radio.playlist.getItem(j);
            if (item == null) continue;
            String url = item.uri;
            if (radio.audioCacheService.hasEntry(url)) {
              CacheItem entry = radio.audioCacheService.getCacheItem(url);
              // Without a player, only the cached flag and the DOWNLOADED state are checked;
              // entries already correct are skipped so they do not mark the list changed.
              if (entry.cached) {
                if (autoCache && radio.isCachedFile(entry.fileName)) {
                  continue;
                }
                radio.audioCacheService.setEntryFlag(url, false);
              } else {
                if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                // only set flag if the file exists
                if (autoCache && radio.isCachedFile(entry.fileName)) {
                  radio.audioCacheService.setEntryFlag(url, true);
                } else {
                  radio.audioCacheService.setEntryStatus(url, CacheItem.CacheState.NONE);
                }
              }
              updatedList = true;
            }
          }
        }
      } else if(radio.playlist != null) {
        AudioCacheService cacheService = radio.audioCacheService;
      }
      return updatedList;
    }

    @Override
    protected void onPostExecute(Object result) {
      // doInBackground always returns a Boolean, so this cast holds; a cancelled task does not
      // redraw.
      Boolean updated = (Boolean) result;
      if(!isCancelled() && updated && radio.recyclerView != null) {
        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * True whenever the service holds this playlist, whether it is playing, paused or stopped.
   */
  private boolean isPlaylistPlaying() {
    return (audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  private boolean canWriteSettings() {
    // Before API 23 the settings permission is granted at install, so no runtime check is needed.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /** Checks if the device has telephony, assumes true if no TelephonyManager
   *
   * @return true if the device has a phone type
   */
  private boolean isCellularDevice() {
    boolean cellular = true;
    TelephonyManager telephonyManager = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      // Devices with PHONE_TYPE_NONE, such as Wi-Fi-only tablets, count as non-cellular and lose
      // the ringtone option.
      cellular = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return cellular;
  }

  /** check if the external storage is currently available
   *
   * @return a boolean status of the external storage mounted
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void showRefreshProgress() {
    // without a refresh item yet, show the progress once the menu is created
    if (refreshItem != null) {
      // The refresh item's action view is expanded to show the progress, and any pending request
      // is cleared.
      MenuItemCompat.expandActionView(refreshItem);
      startProgressPending = false;
    } else {
      startProgressPending = true;
    }
  }

  /**
   * Clearing the pending flag keeps a menu built later from starting progress for an expand that
   * has already finished.
   */
  private void hideRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressPending = false;
  }


  /**
   * Acts only when the service holds this playlist. The title is written only while the title view
   * is not cached, which playTrackAt and onStop force by clearing it. The time shows the service
   * position or "0:00", the one-second loop starts when playing, and the play and pause buttons
   * follow the playing state.
   */
  private void updateNowPlayingUi() {
    if(audioService != null && isPlaylistPlaying()) {
      if(audioService.hasTrack()) {
        // set track title for all players
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        // start time update runnable if playing
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            // A copy already queued is removed first, so one update loop runs.
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setTimeText("0:00");
      }
      boolean playing = audioService.isPlaying();
      // set the correct play/pause buttons based on playback state
      updatePlayPauseButtons(playing);
    }
  }

  /**
   * The playlist is handed over through the manager's static setter before startService, which
   * matches how expandPlaylist passes its shell.
   */
  private void savePlaylist() {
    Intent save = new Intent("com.mivorio.dev641680.app723642.Radio203362.PlaylistManager.action.SAVE", null,
        this, Radio203362_PlaylistManager.class);
    save.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // hand the playlist to the manager
    Radio203362_PlaylistManager.setCurrentPlaylist(playlist);
    startService(save);
  }

  // Clears the finished lookup, as showTrackInfo does.
  void clearTrackFields() {
    trackInfoTask = null;
    pendingItem = null;
  }

  // New texts start at the top of the dialog.
  void refreshTrackViews() {
    trackInfoScrollY = 0;
  }

  // Drops the dialog built for the last track, so that showDialog builds it anew.
  void dismissTrackInfoDialog() {
    removeDialog(DIALOG_TRACK_INFO);
  }

}
