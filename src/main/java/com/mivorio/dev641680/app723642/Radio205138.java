/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a second bound AudioCacheService that tracks downloaded copies of tracks. onCreate either builds
 * the list straight from resource arrays or asks Radio205138_PlaylistManager to load or expand a
 * saved JSON copy. The result comes back as a local broadcast, which swaps the list in, syncs it
 * with the service and redraws the adapter. onStart binds both services and registers the three
 * receivers, and onStop undoes all of it. Service broadcasts keep the buttons, title and time text
 * current. Context menu entries set ringtones after a chain of permission steps, share text, fetch
 * track info into dialogs, or manage cached downloads.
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

public class Radio205138 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

  /**
   * App name resource id, resolved in onCreate only while it is still -1; the share actions use it
   * to build their fallback text.
   */
  int themeId = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
   * recreation and compared with the no_track string to decide whether a stop should blank the
   * title.
   */
  private String statusText;

  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar seekBar;

  private Playlist playlist;

  private static boolean active = true;

  /**
   * True only on a fresh launch that did not come from the notification. It is used once, by the
   * service connection or refreshList, to start track 0 when the service is idle or paused on
   * another list, and then cleared.
   */
  private boolean autoPlayPending;

  private Toast toast = null;

  private int accentColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  private int swatchColor;

  /**
   * Track index taken from the AutoPlayTrack extra on a fresh start; -1 means none. It is played
   * once and reset, and it takes priority over autoPlayPending.
   */
  private int autoPlayTrack = -1;

  /**
   * Whether the options menu keeps its refresh item; set whenever the playlist is expandable.
   */
  private boolean refreshNeeded;

  /**
   * Whether the resource arrays describe a list that the playlist manager must expand. It decides
   * between the load path and the direct build, and whether onStop saves the list.
   */
  private boolean playlistExpandable;

  /**
   * Records that a refresh animation was asked for before the menu item existed, so
   * onCreateOptionsMenu can start it later; also saved across recreation.
   */
  private boolean progressPending;

  private MenuItem refreshItem;

  private boolean retainingInstance;

  /**
   * The trackInfo fields below hold the texts of the track info dialog (id 2). Keeping them in
   * fields lets onPrepareDialog fill the view, and lets onSaveInstanceState carry them through a
   * configuration change.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  private CacheCallbacks infoLoader;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up; non-null means a lookup is in progress. It is saved as a
   * parcelable, and on restore it also lifts the playlist age limit in onCreate.
   */
  AudioItem pendingItem;
  /**
   * Running lookup task. It is cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask metadataTask;
  /**
   * Uri compared by isNewHtml. A live stream whose uri equals it skips the network lookup and
   * shows empty station info. It is volatile, so a write from another thread is seen by the UI
   * thread.
   */
  volatile String lastBadHtml;
  private CacheSyncTask cacheTask;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and track index held while the permission
   * dialogs or the system settings screen are open; -1 in either field means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  private boolean blinkVisible = false;
  /**
   * Created while the activity is instantiated on the main thread, so runnables posted here run on
   * the UI thread even when a background callback posts them.
   */
  private final Handler handler = new Handler();

  private int displayRotation = -1;
  private PlayerMode playerType = PlayerMode.STREAM;

  /**
   * Shared by every instance; isParentReachable asks it whether the "material" parent can be
   * reached.
   */
  private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
  private AudioService audioService;
  /**
   * serviceBinding blocks a second bindService call while one is already in flight. onStop clears
   * it together with serviceBound after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Feature switches for the context menu. Each starts false, and both onItemContextMenu and
   * onContextItemSelected check them before offering or running an action.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  private boolean showShareAction = false;

  /**
   * Gets the AudioService from the binder's serviceReference, then reconciles the service's
   * playlist with this activity's list and runs any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
        IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      // The flag is set before updatePlaybackState so that playTrack, which is reached further
      // down, sees the service as bound and does not bind a second time.
      serviceBound = true;
      updatePlaybackState();
      PlaylistAdapter adapter;
      // If the service is paused on this list, the time display stops blinking and stays as it is.
      if (audioService != null && isPlaylistActive()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinkTask != null) {
            blinkTask.stop();
          }
        }
      }
      // The service receives this list only when it has no list or an empty one. When it already
      // holds an equivalent list, its instance is adopted, so that index and state changes made
      // through the service are seen here.
      if (playlist != null && audioService != null) {
        boolean needTrack = false;
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist == null) {
          needTrack = true;
        }
        else if (currentPlaylist.size() == 0) {
          needTrack = true;
        }
        if (needTrack) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else {
          // A different, non-equivalent service list is left alone, so the service keeps playing
          // the other activity's list.
          if (playlist.isSamePlaylist(currentPlaylist)) {
            playlist = currentPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The adapter is pointed at the service's instance so rows show that list's current
            // index and state.
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(currentPlaylist);
            }
          }
        }

        // An explicit track from the launch intent plays without any state check and returns
        // early, so autoPlayPending is cleared here as well.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }

        // Track 0 starts only if the service is stopped, or paused on a different list. For
        // example, a service paused on this same list keeps its position and nothing restarts.
        if (autoPlayPending) {
          if (audioService.isStopped()
              || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }

  };

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return themeChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * When the cache service connects, it is pointed at the shared cache file, the entries saved for
   * this activity are merged in, and then a CacheSyncTask is started. The task reads
   * activity.cacheService, so the service must be set up first.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
        IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAdditionalCache("Radio205138_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Radio205138.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // The infoLoader reference is dropped together with the binding.
      cacheBound = false;
      infoLoader = null;
    }

  };

  // Toggles the visibility of the time display
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable()  {

    @Override
    public final void run() {
      // currentTimeView stays null until setTimeText or updatePlaybackState looks it up.
      // blinkVisible holds the state of the next tick, so successive runs alternate VISIBLE and
      // INVISIBLE.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Builds share text as title, then artist, album and year in brackets, joined by ", ". Example:
   * title "Song", artist "Band", album "Live" and no year gives "Song (Band, Live)". When showsUrl
   * is true, the uri follows after a space. Without a title only the uri is used; with neither,
   * the text is empty, and the result is always wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String textToShare = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveArtist || haveAlbum || haveYear) {
          title += " (";
          if (haveArtist) {
            title += artist;
            if (haveAlbum) {
              title += ", " + album;
            }
            if (haveYear) {
              title += ", " + year;
            }
          }
          else if (haveAlbum) {
            title += album;
            if (haveYear) {
              title += ", " + year;
            }
          }
          else if (haveYear) {
            title += year;
          }
          title += ")";
        }
        if (audioItem.showsUrl()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += audioItem.uri;
        }
        textToShare = title;
      }
      else {
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          textToShare = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, textToShare);
  }

  /**
   * Second permission step for setting a sound. It records the request, makes sure
   * WRITE_EXTERNAL_STORAGE is granted, and then calls setAsRingtone for code 1, 2 or 3. Any other
   * code does nothing. When a request has to be made, the rest of the work continues in
   * onRequestPermissionsResult, using the same request code.
   */
  private void setSoundWithPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Shows an explanation first when the platform reports that the user denied the request
      // before.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show the permission request
        final String requestMessage = getString(R.string.file_save_permission_request);
        showPermissionDialog(requestMessage, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int i) {
            // showPermissionDialog attaches this one listener to both buttons, so the button id
            // tells OK from Cancel; anything other than OK drops the pending request.
            switch (i) {
              case DialogInterface.BUTTON_POSITIVE: {
                // Uses the field instead of the parameter; the field holds the same value, because
                // it was set when this method was entered.
                ActivityCompat.requestPermissions(Radio205138.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;
              }
              default: {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
        return;
      }
    }

    // We have permission, do the thing!
    switch (requestCode) {
      case 1:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
    }
    // Clear the pending request
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Delivers a finished lookup. The task markers are cleared right away, and the dialog work is
   * posted to the main-thread handler, so callers on other threads can call this too.
   */
  private void applyTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // Closes the progress dialog (id 3) before the result dialog (id 2) opens.
          removeDialog(3);
          String shoutcastString = "";
          // ShoutcastInfo.empty() is compared by identity as the "no station data" marker, and
          // that case shows only the track title.
          if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineEnding = System.getProperty("line.separator");
            String shoutcastName = shoutcastInfo.getSongTitle();
            if (shoutcastName.length() > 0) {
              // When the station reports a song, it goes under the track title after a blank line,
              // e.g. "Radio One", empty line, "Current Song".
              trackInfoTitle = item.title + lineEnding + lineEnding + shoutcastName;
            }
            else {
              trackInfoTitle = item.title;
            }
            // Station details are joined line by line: online/offline status, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcastString =
                getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineEnding
                    + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners) + lineEnding
                    + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineEnding
                    + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineEnding
                    + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

          }
          else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcastString;
          // Artist, album and year are always blank on this path, so their sections are hidden in
          // onPrepareDialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // The scroll position resets so that new text opens at the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Builds an alert with the message; the same click listener serves OK and Cancel, and
   * cancelListener handles the back key or a touch outside.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Shows pause instead of play only when start is true and the service is on this list. If the
   * service is playing another activity's list, play stays visible here. Buttons are looked up
   * lazily and skipped if the layout lacks them.
   */
  private void updateControlButtons(boolean start) {
    boolean startPlayback = start && isPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (startPlayback) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (startPlayback) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Checks whether a cached file for the given name exists on disk
  boolean isCacheFilePresent(String fileName) {
    // False whenever the cache service is not bound, so CacheSyncTask treats the file as missing.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getEntryPath(fileName)).exists();
  }

  /**
   * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * First permission step for setting a sound on devices that need WRITE_SETTINGS. On OK it opens
   * the system screen for this package with request code 50, and onActivityResult then continues
   * with setSoundWithPermission.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    final String requestMessage = getString(R.string.write_settings_permission_request);
    showPermissionDialog(requestMessage, new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
            startActivityForResult(intent, 50);
            break;
          }
          default: {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialogInterface) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Hands a newly loaded playlist to the service, carrying over the service's current track and state
  private void syncServicePlaylist(Playlist sourcePlaylist) {
    // With no service or no new list nothing happens. A service without a list simply gets the new
    // one.
    if (audioService != null && sourcePlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // A service list that is the same object needs no index mapping; only its state is copied
        // below.
        if (servicePlaylist != sourcePlaylist) {
          // A service playing an unrelated list is left untouched, so it keeps its own list.
          if (!servicePlaylist.isSamePlaylist(sourcePlaylist)) {
            return;
          }
          // The service's stored index is trusted only if the item there is still the one playing.
          // Otherwise the playing item is looked up in the new list, first by equality and then by
          // uri. Example: if the playing item now sits at row 4 of the reloaded list, 4 becomes
          // the current index.
          int serviceIndex = servicePlaylist.getCurrentIndex();
          if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
              audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              serviceIndex = sourcePlaylist.indexOf(item);
              if (serviceIndex == -1) {
                serviceIndex = sourcePlaylist.indexOfUri(item.uri);
              }
            }
            else {
              serviceIndex = -1;
            }
          }
          // An index that was not found, -1, fails this check, and the new list keeps its own
          // current index.
          if (sourcePlaylist.isValidIndex(serviceIndex)) {
            sourcePlaylist.setCurrentIndex(serviceIndex);
          }
        }
        // The state is copied whenever the service holds this list or an equivalent one, so the
        // new list reflects what the service reports.
        sourcePlaylist.playbackState = audioService.getPlaybackState();
      }
      // Reached only when the service had no list, or an equivalent one, because the unrelated
      // case returned earlier.
      audioService.setPlaylist(sourcePlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * One Toast instance is reused and its text replaced, so rapid messages update one toast instead
   * of queueing many.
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
   * The view is looked up on first use and kept; onStop does not clear this reference.
   */
  private void setTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * With -1, the accent colour comes from the text colour of the toolbar theme; if that theme
   * attribute is missing, the previous accentColor stays. Any other value becomes the accent
   * directly.
   */
  private void applyThemeColor(int toolbarColor) {

    if (toolbarColor == -1) {
      int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
        toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
        accentColor = toolbarColor;
      }
    }
    else {
      accentColor = toolbarColor;
    }
    secondaryColor = accentColor;
    int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeAttr != 0) {
      // The secondary colour is derived from the same themed context, starting from the accent.
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), accentColor);
    }

    // Icons are tinted with SRC_IN, so only their shape keeps and every pixel takes the accent
    // colour.
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(accentColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(accentColor);
    }
    ImageView stopButton = (ImageView) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
   * valid, that the item is not a live stream, and, for a ringtone, that the device has telephony.
   * Each failure shows a long toast. On success the item, its folder and the type go to
   * SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
   */
  private void setAsRingtone(int index, int ringtoneType) {
    if (!isExternalStorageMounted()) {
      String errorMessage = getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType));
      int duration = Toast.LENGTH_LONG;
      Toast toast = Toast.makeText(this, errorMessage, duration);
      toast.show();
      return;
    }
    if (playlist != null) {
      AudioItem audioItem = null;
      if (playlist.isValidIndex(index)) {
        audioItem = playlist.getItem(index);
      }
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          String errorMessage = getString(R.string.unable_to_set_live_stream,
              getRingtoneTypeName(ringtoneType));
          int duration = Toast.LENGTH_LONG;
          Toast toast = Toast.makeText(this, errorMessage, duration);
          toast.show();
          return;
        }
        else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
          int duration = Toast.LENGTH_LONG;
          Toast toast = Toast.makeText(this, errorMessage, duration);
          toast.show();
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      }
      else {
        String errorMessage = getString(R.string.error_could_not_get_selected_item);
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(this, errorMessage, duration);
        toast.show();
      }
    }
    else {
      String errorMessage = getString(R.string.error_no_playlist);
      int duration = Toast.LENGTH_LONG;
      Toast toast = Toast.makeText(this, errorMessage, duration);
      toast.show();
    }
  }

  /**
   * Sets the playlist index first, then takes the item from the adapter; if the adapter or the
   * item is missing, nothing plays. Without a service reference, only the index changes.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item == null) {
      return;
    }
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      // The play intent carries the index, so the service starts exactly this row of the list it
      // was just given.
      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
      startService(intent);

      // instant feedback!
      trackTitleView = null;

      // If the service is not bound yet, it is bound using this same intent, and
      // onServiceConnected refreshes the UI once the connection is up.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      } else {
        updatePlaybackState();
      }
    }

  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * statusText is updated even when no title view exists, so the text can still be saved and
   * compared later.
   */
  private void setTrackTitle(String newTitle) {
    statusText = newTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(newTitle);
    }
  }

  /**
   * Only the three RingtoneManager types are mapped; every caller in this class passes one of
   * them, and any other value throws.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
    return getString(resId);
  }

  /**
   * Always returns "radio_event".
   */
  private static String getEventName() {
    String eventName = "Radio";
    return eventName.toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio205138_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Asks the playlist manager to rebuild the list from the four resource arrays and save it to
   * Radio205138_playlist.json. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
   * ERROR_EXPANDING, and both stop the refresh animation started here.
   */
  private void expandPlaylist() {
    // These will be the original resources containing the raw list
    final int FILES_RES_ID = R.array.Radio205138_track_files;
    final int TITLES_RES_ID = R.array.Radio205138_track_titles;
    final int DESCRIPTIONS_RES_ID = R.array.Radio205138_track_descriptions;
    final int TYPES_RES_ID = R.array.Radio205138_track_types;

    Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio205138.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio205138_PlaylistManager.class);
    // This will be our current data to fall back to if the list expansion fails
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.name = "Radio205138/radio_playlist_45";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = getPlaylistMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.ownerClassName = getClass().getName();
    // This builder gets no resource arrays, only name, source, modes and owner, before it is
    // published to the manager.
    Radio205138_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", FILES_RES_ID);
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_RES_ID);
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", TYPES_RES_ID);
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio205138_playlist.json");
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use, otherwise swaps in the current list. It then restores the
   * scroll position and runs any pending auto-play, because a list that arrives after the service
   * connected would otherwise never start.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
          playlist, R.layout.audio_list_row_radio205138));
    }
    else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    if (playlist != null && audioService != null) {
      // Unlike the service connection, an explicit track plays here only if the service is
      // stopped, or paused on another list. A service already playing keeps its track, and the
      // request is still used up.
      if (autoPlayTrack >= 0) {
        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        // With nothing pending, the method returns here; autoPlayPending is already false on that
        // path.
        if (!autoPlayPending) {
          return;
        }
        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Holds PLAYLIST_MODE and REPEAT_MODE under one fixed name, so every activity that opens this
   * name reads the same modes.
   */
  private SharedPreferences getAudioPrefs() {
    return getSharedPreferences(
        "com.mivorio.dev641680.app723642.AudioActivity",
        android.content.Context.MODE_PRIVATE);
  }

  /**
   * Takes the shuffle mode from this activity's list, otherwise from the service, and otherwise
   * uses SEQUENTIAL. Example: before any list loads but with the service bound, the service's mode
   * is used.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void restoreListPosition() {
    // Reads the row stored by saveListPosition; 0 is used when nothing was saved yet.
    SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
    if (pref != null) {
      int curIndex = pref.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(curIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible, together with the
   * list's playback state name and current index. commit writes synchronously, so the values are
   * on disk before pausing goes on.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int curIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (curIndex == RecyclerView.NO_POSITION) {
        curIndex = 0;
      }
      SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
      if (pref != null) {
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
          editor.putInt("listIndex", curIndex);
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
   * Sets the mode on this list and on the service's list, which may be the same object, stores it,
   * and shows the message if it is not empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same as setShuffleMode, except that the service receives the mode through its own setter
   * rather than through its list.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * True only when the service is known and holds a list equivalent to this one; most UI updates
   * and broadcasts are ignored otherwise.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // From API 23, changing system sounds needs the WRITE_SETTINGS grant; older versions always
    // allow it.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Assumes telephony when the manager is unavailable, and reports none only when the phone type
   * is PHONE_TYPE_NONE.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = true;
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null) {
      if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        hasTelephony = false;
      }
    }
    return hasTelephony;
  }

  private static boolean isExternalStorageMounted() {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expanding the refresh item's action view shows the progress; if the menu has not been built
   * yet, the request is kept in progressPending.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      progressPending = false;
    }
    else {
      progressPending = true;
    }
  }

  /**
   * The pending flag is cleared even without a menu item, so a later menu build does not start a
   * spinner nobody stops.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressPending = false;
  }

  /**
   * Acts only while the service is on this list. The title is set only when the view reference is
   * null, which happens on first use or after playTrack. A position of -1 shows "0:00". While
   * playing, any queued progressUpdater is removed before a new one is queued one second out, so
   * only one update loop runs.
   */
  private void updatePlaybackState() {
    if (audioService != null && isPlaylistActive()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int curpos = audioService.getPosition();
        setTimeText(curpos != -1 ? TimeFormatter.format(curpos) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setTimeText("0:00");
      }

      updateControlButtons(audioService.isPlaying());
    }
  }

  /**
   * Polls the service position once a second and stops queueing itself when the service is no
   * longer playing. It updates the seek bar when one was found, otherwise only the time text; a
   * position of -1 sets the bar to -1 and the text to "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int curpos = audioService.getPosition();
          if (curpos != -1) {
            seekBar.setProgress(curpos);
            setTimeText(TimeFormatter.format(curpos));
          }
          else {
            seekBar.setProgress(curpos);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          int curpos = audioService.getPosition();
          if (curpos != -1) {
            setTimeText(TimeFormatter.format(curpos));
          }
          else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * The intent carries only the file name; the list itself reaches the manager through
   * setCurrentPlaylist, which must be called before the save starts.
   */
  private void savePlaylistState() {
    Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio205138.PlaylistManager.action.SAVE", null,
        this, Radio205138_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio205138_playlist.json");
    Radio205138_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onItemClick(int index) {
    // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
   * item id holds the row, and onContextItemSelected reads both back. The ringtone entry also
   * needs telephony.
   */
  @Override
  public final void onItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && hasTelephony()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Entry point for the lookup listener classes, which receive this activity as owner and hand
   * their result over to the private applyTrackInfo.
   */
  static void showTrackInfoOf(Radio205138 owner, AudioItem item, ShoutcastInfo info) {
    owner.applyTrackInfo(item, info);
  }

  // Clears the finished lookup, as applyTrackInfo does.
  static void clearTrackInfoTask(Radio205138 owner) {
    owner.metadataTask = null;
    owner.pendingItem = null;
  }

  // New texts start at the top of the dialog.
  static void resetTrackInfoScroll(Radio205138 owner) {
    owner.trackInfoScrollY = 0;
  }

  // Drops the dialog built for the last track, so that showDialog builds it anew.
  static void removeTrackInfoDialog(Radio205138 owner) {
    owner.removeDialog(2);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio205138_activity_title);
    boolean trackInfoPending = false;
    // The controls stub is filled with the radio layout; if inflation gives no view, the stub is
    // hidden.
    ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlStub != null) {
      musicControlStub.setLayoutResource(R.layout.radio_controls);
      musicControlStub.setInflatedId(-1);  // clear the View ID of the inflated layout
      View view = musicControlStub.inflate();
      if (view == null) {
        musicControlStub.setVisibility(View.GONE);
      }
    }
    // Play, pause and stop all report to onClick in this activity, which tells them apart by view
    // id.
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
    // The recycler and its layout manager must exist before refreshList or playTrack, both of
    // which use them without a null check here.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1) {
      themeId = AppInfo.getAppNameResId(this);
    }
    // On recreation, the track info state, title text and menu flags come back from the bundle; a
    // restored pendingItem marks an unfinished lookup.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        trackInfoPending = true;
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
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // The launch extra is read only on a fresh start, so a rotation does not replay the track.
      autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = (savedInstanceState == null) && !fromNotification;

    // If the manager is not already loading, an expandable list is requested with LOAD and the
    // rest waits for the broadcast, while a plain list is built from resources at once. If a load
    // is in progress, only the flags are recomputed, and the spinner resumes when an expansion is
    // running.
    if (!Radio205138_PlaylistManager.isLoading(this)) {
      final int TYPES_RES_ID = R.array.Radio205138_track_types;
      final int FILES_RES_ID = R.array.Radio205138_track_files;

      playlistExpandable = Playlist.isExpandable(this, TYPES_RES_ID, FILES_RES_ID);
      if (playlistExpandable) {
        refreshNeeded = true;

        // No age limit while the track info is being shown or fetched
        long maxAge = showingTrackInfo ? 0 : trackInfoPending ? 0 : 24 * 3600 * 1000;

        // The limit of 24 * 3600 * 1000 is 86,400,000 ms, which is one day.
        Intent service = new Intent("com.mivorio.dev641680.app723642.Radio205138.PlaylistManager.action.LOAD",
            null, this, Radio205138_PlaylistManager.class);
        service.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio205138_playlist.json");
        service.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(service);
      }
      else {
        // This path needs no manager: the list comes straight from the four arrays and is shown
        // right away.
        Playlist.PlaylistBuilder pathBuilder = new Playlist.PlaylistBuilder(this);
        pathBuilder.name = "Radio205138/radio_playlist_45";
        Playlist.PlaylistBuilder playlistBuilder = pathBuilder.fromResources(this,
            R.array.Radio205138_track_files, R.array.Radio205138_track_titles,
            R.array.Radio205138_track_descriptions, R.array.Radio205138_track_types);
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        playlist = playlistBuilder.build();
        refreshList();
      }
    }
    else {
      if (savedInstanceState == null) {
        final int TYPES_RES_ID = R.array.Radio205138_track_types;
        final int FILES_RES_ID = R.array.Radio205138_track_files;

        playlistExpandable = Playlist.isExpandable(this, TYPES_RES_ID, FILES_RES_ID);
        refreshNeeded = playlistExpandable;
      }
      if (Radio205138_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);

    // The rotation at creation is recorded here.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyThemeColor take the colour from the toolbar theme until a swatch arrives.
    applyThemeColor(-1);
  }

  /**
   * A light colour of -1 leaves the control bar background as it is; the dark colour goes on to
   * applyThemeColor, where -1 again means the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int lightColor, int darkColor) {
    if (lightColor != -1) {
      swatchColor = lightColor;
      LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsView != null) {
        musicControlsView.setBackgroundColor(swatchColor);
      }
    }
    applyThemeColor(darkColor);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  /**
   * The item id holds the row, and -1 goes to super. The group id picks the action. Groups 1 to 3
   * first ensure the WRITE_SETTINGS grant and then the storage permission. Groups 11 to 19 cover
   * download, cache and playback actions for the row.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch (groupId) {
      case 6: {
        // Track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            // The progress dialog starts the lookup for this item in onPrepareDialog, so
            // pendingItem has to be set before showDialog.
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        break;
      }
      case 1: {
        if (ringtoneEnabled) {
          if (!canWriteSettings()) {
            // The settings screen comes first; onActivityResult continues with the storage step
            // when it returns.
            requestWriteSettingsPermission(1, index);
            break;
          }
          setSoundWithPermission(1, index);
        }
        break;
      }
      case 2: {
        if (notificationEnabled) {
          if (!canWriteSettings()) {
            requestWriteSettingsPermission(2, index);
            break;
          }
          setSoundWithPermission(2, index);
        }
        break;
      }
      case 3: {
        if (alarmEnabled) {
          if (!canWriteSettings()) {
            requestWriteSettingsPermission(3, index);
            break;
          }
          setSoundWithPermission(3, index);
        }
        break;
      }
      case 4: {
        if (shareEnabled) {
          Intent shareIntent = null;

          String description;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              // buildNowPlayingText wraps even an empty text in listening_to.
              String audioText = buildNowPlayingText(audioItem);
              if (audioText.length() == 0) {
                String appTitle = AppInfo.getAppName(this, themeId);
                audioText = getString(R.string.listening_to, appTitle);
              }
              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, audioText);
            }
            else {
              description = getString(R.string.error_could_not_get_selected_item);
              int duration = Toast.LENGTH_LONG;
              Toast toast = Toast.makeText(this, description, duration);
              toast.show();
            }
          }
          else {
            description = getString(R.string.error_no_playlist);
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(this, description, duration);
            toast.show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      }
      // Download, then play. A PLAY intent for this row is wrapped in a PendingIntent and given to
      // the cache service, directly when it is bound, or otherwise through a DOWNLOAD intent with
      // AUTOPLAY set. The PLAY intent also carries a PendingIntent that reloads the saved
      // playlist.
      case 11: {
        // Download and play the cached file
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from IdGenerator, so the two service
            // intents are registered separately.
            int requestId = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String trackTitle = audioItem.title;
            Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                Radio205138_PlaylistManager.getActionPrefix());

            if (trackTitle != null && !trackTitle.isEmpty()) {
              intent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", trackTitle);
            }
            Intent loadIntent = Radio205138_PlaylistManager.createLoadIntent(this, "Radio205138_playlist.json");
            PendingIntent tempPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                loadIntent, 0);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT", tempPendingIntent);
            tempPendingIntent = PendingIntent.getService(this, requestId,
                intent, 0);
            if (tempPendingIntent != null) {
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, true, tempPendingIntent);
              }
              else {
                intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", tempPendingIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: {
        // Download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Without a bound cache service, the download goes through a DOWNLOAD intent with
            // AUTOPLAY false.
            if (cacheService == null) {
              Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
              startService(intent);
            }
            else {
              cacheService.downloadFile(audioItem.uri);
            }
          }
        }
        break;
      }
      case 13: {
        // Cancel download
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      case 14:
      case 15: {
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case 16:
      case 17: {
        // Pause or stop the current track
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent;
          if (groupId == 16) {
            intent = new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());
          }
          else {
            intent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
          }
          startService(intent);
        }
        break;
      }
      // Stops playback if this row is playing, and sets the cached size of its uri to 0. Without a
      // cache service the size reset is skipped. The list is redrawn only if something changed.
      case 18: {
        boolean listUpdated = false;
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (cacheService != null) {
              cacheService.setEntrySize(playlist.getUri(index), 0);
            }
            listUpdated = true;
          }
          else if (cacheService != null) {
            cacheService.setEntrySize(playlist.getUri(index), 0);
            listUpdated = true;
          }
          if (listUpdated) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: {
        // Delete the cached file
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            // Without a bound cache service, deletion goes through a DELETE intent.
            if (cacheService == null) {
              Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
            else {
              cacheService.deleteCache(audioItem.uri);
            }
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }
    return true;
  }

  @Override
  public void onDestroy() {
    // Stops the blink timer, the progress loop and any lookup. Unbinding already happened in
    // onStop, so only the service reference is dropped here.
    if (blinkTask != null) {
      blinkTask.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }

    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is always shown as an action when enabled, and removed otherwise.
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable lists. Once it exists, a spinner that was asked
    // for earlier starts now.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshAnimation();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Repeat items need a loaded list. Share builds text from the service's now-playing text,
   * otherwise from the list's current item, otherwise from the app name. Refresh saves the scroll
   * position before starting the expansion.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    switch (item.getItemId()) {
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.shuffle_mode_off: {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
      case R.id.share: {
        String textToShare = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          // The no_track placeholder is never shared as a title, but the item's uri can still be
          // added below.
          if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
            textToShare = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.showsUrl()) {
            if (textToShare.length() > 0) {
              textToShare += " ";
            }
            textToShare += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          textToShare = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (textToShare.length() == 0) {
          String appTitle = AppInfo.getAppName(this, themeId);
          textToShare = getString(R.string.listening_to, appTitle);
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.refresh: {
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Dialogs are created once per id and reused until removeDialog: id 2 shows track info, id 3 is
   * the progress dialog shown while a lookup runs.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // Clearing the flag lets onSaveInstanceState and onPrepareDialog know the dialog
                // is closed.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });
        dialog = builder.create();
        break;
      }
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the running lookup and drops the dialog, so
            // that the next lookup builds a fresh one.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Each of the five sections hides its heading, divider line and text when its value is
        // empty; only the title falls back to track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View view = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          view = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          view = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          view = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          view = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posting the scroll waits until the text is laid out, so the saved offset can be
                // reached.
                scrollView.post(new Runnable()  {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

        }
        break;
      }
      // Starts the lookup for pendingItem. A live stream uses StreamInfoTask, unless its uri
      // matches lastBadHtml; in that case empty station info is shown at once. Assets are read
      // from a file descriptor, and other items use StreamTrackInfoTask. Results return through
      // the listener classes.
      case 3: {
        if (pendingItem != null) {
          final AudioItem item = pendingItem;
          if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
              pendingItem = item;
              StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio205138StreamInfoListener(this, item));
              metadataTask = streamInfoTask;
              streamInfoTask.execute(new String[]{item.uri});
            }
            else {
              applyTrackInfo(item, ShoutcastInfo.empty());
            }
          }
          else {
            pendingItem = item;
            Radio205138TrackInfoListener callbacks = new Radio205138TrackInfoListener(this, item);

            if (item.isAsset()) {
              MetadataLoader metadataLoader = new MetadataLoader(callbacks);
              metadataTask = metadataLoader;
              try {
                String assetName = item.uri;
                String audioFolder = playlist != null ? playlist.folder : null;
                // Assets are opened relative to the playlist folder. Example: folder "radio" and
                // uri "a.mp3" open "radio/a.mp3".
                if (audioFolder != null && !"".equals(audioFolder)) {
                  assetName = audioFolder + "/" + assetName;
                }
                AssetFileDescriptor fileDescriptor = getAssets().openFd(assetName);
                metadataLoader.execute(new AssetFileDescriptor[]{fileDescriptor});
              } catch (IOException e) {
                e.printStackTrace();
                metadataTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Radio205138TrackInfoFallbackRunnable(this, item));
                }
              }

            }
            else {
              StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(callbacks);
              metadataTask = streamTrackInfoTask;
              streamTrackInfoTask.execute(new String[]{item.uri});
            }
          }
        }
        else if (handler != null) {
          handler.post(new Radio205138TrackInfoErrorRunnable(this));
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll row and playback state are written on every pause, so a new instance can restore
    // them.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The live scroll offset is stored only while the dialog is open; otherwise onCreate reads the
    // default 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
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
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Codes 1 to 3 match the requests made in setSoundWithPermission. The pending request is cleared
   * in every case, including denial and codes passed on to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Clear the pending request
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The flag is set here and reset in onPause.
    retainingInstance = true;
    Object retainObject = super.onRetainCustomNonConfigurationInstance();
    return retainObject;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Ads are refreshed on restart only for expandable lists.
    if (playlistExpandable) {
      AdManager.refresh();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the code used when opening the write-settings screen. If the grant is now present, the
    // storage permission step follows; without it, the pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onStart() {
    super.onStart();

    // The player mode is read from preferences on each start.
    playerType = PodcastPreferences.getPlayerMode(this);
    // Launch or bind service
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    // Each receiver is registered only while its field is null, and onStop nulls it after
    // unregistering, so repeated starts never register twice.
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
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.Radio205138.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.Radio205138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.Radio205138.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.Radio205138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev641680.app723642.Radio205138.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Uses whatever service reference is held; before the first connection it is null and nothing
    // happens.
    updatePlaybackState();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int groupId = v.getId();
      if (groupId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          // Play resumes at the list's current index, or at 0 when there is no list.
          intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (groupId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
      }
      else if (groupId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
      }
      else if (groupId == R.id.prev) {
        // While the service plays this list, previous and next go to the service. Otherwise only
        // the local index moves and the rows are redrawn.
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass());
          startService(intent);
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
      }
      else if (groupId == R.id.next) {
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(intent);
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
      }
      else if (groupId == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getPlaylistMode reports.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (groupId == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode counts as OFF.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default: {
            break;
          }
        }
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    boolean saving = Radio205138_PlaylistManager.isSaving(this);
    // An expandable list is saved unless the manager is already saving.
    if (playlistExpandable && !saving) {
      savePlaylistState();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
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

    // View references are dropped so they are looked up again on the next start.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }

  /**
   * Turns service broadcasts into UI updates, but only while the service holds this list. Every
   * other broadcast is ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
        intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or names no PlaybackState constant.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing already counts as playing for the buttons, and resets the time to "0:00".
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateControlButtons(true);
            if (blinkTask != null && currentTimeView != null) {
              blinkTask.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updateControlButtons(false);
            if (blinkTask != null && currentTimeView != null) {
              blinkTask.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // On stop the title is blanked, unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Playing: {
            updatePlaybackState();
            updateControlButtons(true);
            if (blinkTask != null && currentTimeView != null) {
              blinkTask.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          }
          case Paused: {
            updateControlButtons(false);
            if (blinkTask != null) {
              blinkTask.stop();
            }
            break;
          }
          default: {
            break;
          }
        }

        // Rows are redrawn after every state change so the current row shows the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra counts as 0.
          int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else {
          int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String newTitle = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. While stopped, a real title is replaced by an empty
        // string unless the no_track text is already showing.
        if (newTitle == null || newTitle.length() == 0) {
          newTitle = getString(R.string.no_track);
        }
        else {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              newTitle = "";
            }
          }
        }
        setTrackTitle(newTitle);
      }
      else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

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


  /**
   * Handles manager results. A loaded or expanded list replaces this one and is synced with the
   * service. A list that failed to load is expanded from resources, and an expansion error stops
   * the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev641680.app723642.Radio205138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This is computed before the list is replaced, so it compares the service's list with the
        // old one.
        boolean currentList = audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // The shuffle mode is read before the swap, so it still comes from the old list, the
        // service, or the SEQUENTIAL default.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio205138_PlaylistManager.getCurrentPlaylist();
        // We have successfully loaded a new playlist, possibly from the cache
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          // A list that came from loading is written back through savePlaylistState right away;
          // the expanded branch below skips this step.
          savePlaylistState();
          if (currentList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackState();
          if (audioService != null && isPlaylistActive()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTask != null) {
                blinkTask.stop();
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev641680.app723642.Radio205138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }

      else if ("com.mivorio.dev641680.app723642.Radio205138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean currentList = audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio205138_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          if (currentList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      }

      else if ("com.mivorio.dev641680.app723642.Radio205138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }

      else if ("com.mivorio.dev641680.app723642.Radio205138.PlaylistManager.broadcast.ERROR".equals(action)) {
        String errorStatus = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
        if (errorStatus != null) {
          // valueOf throws if the status names no PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
          switch(status) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
            default: {
              break;
            }
          }
        }
      }

    }

  }

  // Brings the cache entries of the playlist in line with the files on disk and the player state
  final class CacheSyncTask extends AsyncTask {
    Radio205138 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean saveCache = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // If storage is unavailable, every cached file counts as missing. Network availability
        // decides whether queued downloads start.
        boolean cachePersists = DeviceStatus.isStorageAvailable();
        boolean autoDownload = DeviceStatus.isNetworkAvailable();
        if (activity.audioService != null) {
          boolean currentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, currentList is false, so no row here is marked as
          // playing or paused below.
          AudioItem currentItem = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              boolean selected = audioItem.isSameAs(currentItem);
              if (activity.cacheService.hasEntry(url)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                // A cached entry whose file is gone loses its flag. A DOWNLOADED entry is flagged
                // cached if its file exists, or reset to NONE if not.
                if (cacheItem.cached) {
                  boolean fileExists = cachePersists && activity.isCacheFilePresent(cacheItem.fileName);
                  if (!fileExists) {
                    activity.cacheService.setEntryFlag(url, false);
                    saveCache = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = cachePersists && activity.isCacheFilePresent(cacheItem.fileName);

                  if (fileExists) {
                    activity.cacheService.setEntryFlag(url, true);
                  }
                  else {
                    activity.cacheService.setEntryStatus(url, CacheItem.CacheState.NONE);
                  }
                  saveCache = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.cacheService.downloadFile(audioItem.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!currentList || !selected)) {
                  activity.cacheService.setEntryStatus(url, CacheItem.CacheState.STOPPED);
                  saveCache = true;
                }
              }

              // The current row takes the live player state: STREAMING or PLAYING while playing,
              // PAUSED while paused.
              if (currentList && selected) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setEntryStatus(url, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.cacheService.setEntryStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  saveCache = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setEntryStatus(url, CacheItem.CacheState.PAUSED);
                  saveCache = true;
                }
              }
            }
          }
        }
        else {
          // Without an audio service, only files are checked against the flags; rows that need no
          // change skip the saveCache flag through continue.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              if (activity.cacheService.hasEntry(url)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.cached) {
                  boolean fileExists = cachePersists && activity.isCacheFilePresent(cacheItem.fileName);
                  if (!fileExists) {
                    activity.cacheService.setEntryFlag(url, false);
                  }
                  else {
                    continue;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = cachePersists && activity.isCacheFilePresent(cacheItem.fileName);

                  if (fileExists) {
                    activity.cacheService.setEntryFlag(url, true);
                  }
                  else {
                    activity.cacheService.setEntryStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                else {
                  continue;
                }
                saveCache = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }
      return saveCache;
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean saveCache = (Boolean) result;
      // A cancelled task changes nothing on screen, even if entries were updated.
      if (!isCancelled() && saveCache && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }


}
