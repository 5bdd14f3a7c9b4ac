/*
 * Runs a radio/track list screen: it shows a playlist in a RecyclerView with play, pause and stop
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded files. The playlist is either built directly from resource arrays or, when
 * expandable, loaded and expanded by the PlaylistManager service, which answers with local
 * broadcasts that replace the shared playlist field and push it to the audio service. AudioService
 * broadcasts then keep the title, elapsed time and play/pause buttons in step, but only while the
 * service plays this same playlist. Services are bound and receivers registered in onStart and
 * released in onStop, so every callback must tolerate a null audioService or a missing view. Track
 * info lookups, ringtone permission round trips and cache reconciliation each keep their pending
 * state in fields that survive until a result or cancel clears them.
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
 * The activity is its own row click, context menu and button click listener; PlaylistAdapter calls
 * back into onItemClick and onItemContextMenu, and the controls panel buttons call onClick.
 */
public class Shoutcastradio_1619695815_2b0ad1803b 
	extends MivorioActivity 
	implements View.OnClickListener,
								PlaylistAdapter.ContextMenuListener,
                PlaylistAdapter.ItemClickListener {

  /**
   * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
   * showDialog with the progress id is what starts a track info lookup.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches on it to resume a
   * pending ringtone request.
   */
  private static final int WRITE_SETTINGS_PERMISSION_ACTIVITY_REQUEST = 50;

  /**
   * Each code names both the runtime permission request and the kind of sound to set, so
   * requestRingtoneSet and onRequestPermissionsResult can switch on one value; the three must stay
   * distinct.
   */
  private static final int RINGTONE_PERMISSION_REQUEST = 1;
  private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
  private static final int ALARM_PERMISSION_REQUEST = 3;

  /**
   * Context menu group ids select the action, while each item's id carries the track position;
   * onContextItemSelected also handles groups 11 to 19, so new groups must not reuse those values.
   */
  private static final int AUDIO_CONTEXT_MENU_RINGTONE_GROUP = 1;
  private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP = 2;
  private static final int AUDIO_CONTEXT_MENU_ALARM_GROUP = 3;
  private static final int AUDIO_CONTEXT_MENU_SHARE_GROUP = 4;
  private static final int AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP = 6;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
	/**
	 * -1 until onCreate resolves the app name resource used when sharing the app name.
	 */
	int themeId = -1;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private static boolean isFirstRun = true;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether the refresh item stays in the options menu; set when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;
  private Playlist playlist;

  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerMode playerMode = PlayerMode.STREAM;
  private Toast toast = null;
  private LocalBroadcastManager broadcastManager;
  private int swatchColor;
  /**
   * Colors are ARGB; these mostly opaque white defaults hold until applyThemeColors replaces them.
   */
  private int accentColor = 0xdfffffff;
  private int accentTextColor = 0xdfffffff;
  private String statusText;
  /**
   * When set, the first track is started as soon as both the playlist and the service are
   * available; onServiceConnected and refreshList consume and clear it.
   */
  private boolean autoPlayPending;
	private boolean retainedInstance;
	private boolean playlistExpandable;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Gates the share entry in the row context menu; the three flags above gate the ringtone,
	 * notification and alarm entries in the same way.
	 */
	private boolean shareAllowed = true;
	private CacheSyncTask cacheSyncTask;
	private CacheCallbacks cacheDialog;

  /**
   * Created during field initialisation on the thread that constructs the activity, so runnables
   * posted to it run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
   * onServiceConnected or refreshList first finds both playlist and service plays it and resets it
   * to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Root of the inflated track info dialog; onSaveInstanceState reads its scroll view offset and
   * onPrepareDialog fills its text views.
   */
  View trackInfoView;
  int trackInfoScrollY;
  /**
   * True while the track info dialog is open; cleared by its OK button or cancel, and saved so the
   * dialog contents can be restored after recreation.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up and the task doing it; both are cleared when showTrackInfo
   * runs, on cancel, on an asset open failure and in onDestroy.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * Volatile so a value written from a lookup callback on another thread is seen by isNewHtml on
   * the UI thread; saved and restored with the instance state.
   */
  volatile String lastBadHtml;

  private AudioService audioService;
  /**
   * Decides in onCreateOptionsMenu whether the toolbar share action is kept or removed.
   */
  private boolean shareAllowedFlag = true;

  /**
   * Binding callback for AudioService: it keeps the service reference, refreshes the controls and
   * then reconciles playlists, because the service may still hold a playlist from an earlier
   * visit.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      // The binder holds the service through a reference whose get may yield null, which the null
      // checks below allow for.
      audioService = (AudioService) serviceBinder.serviceReference.get();
      serviceBound = true;
      syncPlayerUi();
      // A paused service playing this playlist makes the elapsed time blink, matching what the
      // Paused broadcast would do.
      if ((audioService != null) && isPlayingCurrent()) {
        if (audioService.getPlaybackState()
            == AudioService.PlaybackState.Paused) {
          startBlinking();
        }
      }
      // The service may already hold a handle to the same playlist
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist that matches ours is adopted, so the activity and service
        // share one object and its current index; an empty or missing one is replaced by ours; a
        // different non-empty one is left alone.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            PlaylistAdapter playlistAdapter = (adapter != null) ? (PlaylistAdapter)adapter : null;
            // The adapter must see the adopted instance too, otherwise the rows would show the
            // stale copy's current track.
            if (playlistAdapter != null) playlistAdapter.setPlaylist(servicePlaylist);
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // An explicit track from the intent takes precedence over the generic start-at-first-track
        // request.
        if (autoPlayTrack >= 0) {
        	playTrackAt(autoPlayTrack);
        	autoPlayTrack = -1;
        	autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }          
      }
    }
    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is reset; audioService keeps its last reference, which is why later code
      // still checks isPlayingCurrent.
      serviceBound = false;
    }
  };

  private boolean serviceBound;
  private boolean serviceBinding;

  /**
   * Binding callback for AudioCacheService: it points the service at the shared cache file, merges
   * this screen's own cache file into it, and only then starts CacheSyncTask so the sync sees the
   * merged entries.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAdditionalCache("Shoutcastradio_1619695815_2b0ad1803b_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      // The task reads playlist and services through this field, so it must be set before execute.
      cacheSyncTask.activity = Shoutcastradio_1619695815_2b0ad1803b.this;
      cacheSyncTask.execute();
    }
    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // Disconnection leaves audioCacheService set; callers check cacheBound or fall back to
      // starting the service with an intent.
      cacheDialog = null;
    }
  };
  private boolean cacheBound;
  private AudioCacheService audioCacheService;

  // Toggles the elapsed time view on each tick while playback is paused.
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    // Starts false, so the first tick hides the time and the second shows it again, giving a
    // one-tick-on, one-tick-off blink.
    boolean timeVisible;
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Builds the share text for an item: title, then a bracketed artist, album and year where
   * present, then the URL when the item shows it; with no title the URL alone is used, and a null
   * item yields the format applied to an empty string.
   */
  private String buildListeningText(AudioItem item) {
    String title = "";
    if (item != null) {
      if ((item.title != null) && (item.title.length() > 0)) {
        String origTitle = item.title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        title = origTitle;
        // Example: title "Jazz", artist "Ann", no album, year "1999" gives "Jazz (Ann, 1999)";
        // with only an album "Blue" it gives "Jazz (Blue)", and with none of the three no brackets
        // are added.
        if (hasArtist || hasAlbum || hasYear) {
          title = title + " (";
          if (hasArtist) {
            title = title + artist;
            if (hasAlbum) title = title + ", " + album;
            if (hasYear) title = title + ", " + year;
          }
          else if (hasAlbum) {
            title = title + album;
            if (hasYear) title = title + ", " + year;
          }
          else if (hasYear) {
            title = title + year;
          }
          title = title + ")";
        }
        // A space separates the URL from any text already built, so "Jazz (Ann)" becomes "Jazz
        // (Ann) " followed by the URI.
        if (item.showsUrl()) {
          if (title.length() > 0) title += " ";
          title = title + item.uri;
        }
      }
      else if ((item.uri != null) && (item.uri.length() > 0)) {
        title = item.uri;
      }
    }
    return getString(R.string.listening_to, title);
  }

  /**
   * Progress loop: it reads the service position, updates the seek bar if one was found and the
   * elapsed time, and reposts itself after 1000 ms only while the service reports playing, so it
   * ends by itself on pause or stop.
   */
  private Runnable progressTask = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        int currentPosition;
        if (seekBar != null) {
          currentPosition = audioService.getPosition();
          // A position of -1 is shown as 0:00 rather than formatted.
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setTimeText(TimeFormatter.format(currentPosition));
          }
          else {
            seekBar.setProgress(currentPosition);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressTask, 1000);
          }
        }
        else {
          currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            setTimeText(TimeFormatter.format(currentPosition));
          }
          else setTimeText("0:00");
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressTask, 1000);
          }
        }
      }
    }
  };

  /**
   * Remember which kind of sound and which track were requested across a permission dialog or the
   * settings screen; -1 means nothing pending, and every outcome resets both.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;

  private static String getAnalyticsEvent() {
    // Lower-casing "Radio" and appending the suffix gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Shoutcastradio_1619695815_2b0ad1803b_activity_title);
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
    // Delegates to the shared checker with the "material" key; the result decides whether the
    // parent activity counts as reachable.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
	protected void onToolbarSwatchReady(int titleBackgroundColor, int titleColor) {
    // A background of -1 means no swatch was extracted, so the controls panel keeps its layout
    // color; the title color still goes to applyThemeColors, where -1 means resolve it from the
    // theme.
    if (titleBackgroundColor != -1) {
      swatchColor = titleBackgroundColor;
      LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
      if (panel != null) panel.setBackgroundColor(swatchColor);
    }
    applyThemeColors(titleColor);
	}

  // -1 means: take the color from the toolbar theme.
  private void applyThemeColors(int color) {
    // With -1 and no toolbar theme attribute, accentColor keeps whatever value it held before,
    // initially the white default.
    if (color == -1) {
      int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
        accentColor = color;
      }
    }
    else accentColor = color;
    // The secondary text color is derived from the theme and the accent; without a theme it simply
    // equals the accent.
    accentTextColor = accentColor;
    int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      accentTextColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    // SRC_IN keeps each icon's shape but replaces its pixels with the accent color.
    if (play != null) play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) title.setTextColor(accentColor);
    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) time.setTextColor(accentColor);
    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, which may be the same
   * object, then stores the enum name under PLAYLIST_MODE where getShuffleMode reads it back.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) playlist.shuffleMode = mode;
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously so the stored mode is in place before any immediate
        // getShuffleMode call.
        editor.commit();
      }
    }
    // Menu callers pass null and the indicator button passes text, so only button presses show a
    // toast.
    if (toastText != null) {
      if (toastText.length() > 0) showToast(toastText);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    // The service gets the mode through its setter while the local playlist field is written
    // directly; the name is stored under REPEAT_MODE.
    if (audioService != null) audioService.setRepeatMode(mode);
    if (playlist != null) playlist.repeatMode = mode;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null) {
      if (toastText.length() > 0) showToast(toastText);
    }
  }

  /**
   * One Toast is reused so rapid changes replace the visible text instead of queueing a series of
   * toasts.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void showPermissionDialog(String message,
                                    final DialogInterface.OnClickListener listener,
                                    final DialogInterface.OnCancelListener cancelListener) {

    // Both buttons share one listener, which tells them apart by the which argument; the cancel
    // listener covers dismissal by back or outside touch.
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  private boolean canWriteSettings() {
    // Before Android M, WRITE_SETTINGS is granted at install time, so only M and later need the
    // runtime check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    else return true;
  }

  /**
   * Records the pending request, then asks the user to open the system write-settings screen;
   * onActivityResult resumes with requestRingtoneSet once the permission is present.
   */
  private void requestWriteSettings(int writeRequest, int trackIndex) {
    pendingPermissionRequest = writeRequest;
    pendingTrackIndex = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
              break;

            case DialogInterface.BUTTON_POSITIVE:
              // Send the user to the system settings screen to grant the permission
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package URI opens the settings page for this app; it must match the installed
              // package name.
              intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
              startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_ACTIVITY_REQUEST);
              break;

            default:
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
      });
  }
  
  private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // PHONE_TYPE_NONE means no phone radio, so a ringtone cannot be used; a missing
    // TelephonyManager is treated as a phone.
    return (tm != null) ? (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true;
  }

  /**
   * Checks storage permission before setting a sound: without it, either a rationale dialog or a
   * direct system request follows, using the ringtone kind as the request code; with it, the sound
   * is set at once and the pending values are cleared.
   */
  private void requestRingtoneSet(int requestCode, int trackIndex) {
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
                  break;

                case DialogInterface.BUTTON_POSITIVE:
                  // Request the permission from the system.
                  ActivityCompat.requestPermissions(Shoutcastradio_1619695815_2b0ad1803b.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionRequest);
                  break;

                default:
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
            }
          });
      }
      else {
        // No rationale is needed, so the system permission dialog is shown directly; the answer
        // arrives in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      }
    }
    else {
      switch (requestCode) {
				case RINGTONE_PERMISSION_REQUEST: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case NOTIFICATION_PERMISSION_REQUEST: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
        case ALARM_PERMISSION_REQUEST: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
        default: break;
      }
      // Set back to defaults
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Validates in order, with a long toast and return on each failure: storage mounted, playlist
   * present, index valid, not a live stream, and a phone radio when a ringtone is asked for; then
   * SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
            return;
          }
          // Notification and alarm sounds are still allowed on devices without telephony; only the
          // ringtone type is refused.
          if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this,
      getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
      Toast.LENGTH_LONG).show();
  }

  /**
   * Maps the three RingtoneManager types to display names; TYPE_ALARM gives alarm_sound,
   * TYPE_NOTIFICATION gives notification_sound, and any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int nameRes;
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          nameRes = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          nameRes = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
    }
    else {
      nameRes = R.string.alarm_sound;
    }
    return getString(nameRes);
  }

  /**
   * Rebuilds the playlist from resources through PlaylistManager: an empty playlist with the same
   * name and modes as the one built in onCreate is registered with the manager, then an EXPAND
   * request naming the four resource arrays and the JSON file is started; the answer comes back as
   * a PLAYLIST_EXPANDED broadcast.
   */
  private void createPlaylist() {
    Intent indexIntent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1619695815_2b0ad1803b.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Shoutcastradio_1619695815_2b0ad1803b_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Shoutcastradio_1619695815_2b0ad1803b/radio_playlist_28";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
    Playlist emptyPlaylist = builder.build();

		// Registered through the manager's static setter before the service is started, so the
		// EXPAND request finds it.
		Shoutcastradio_1619695815_2b0ad1803b_PlaylistManager.setLoadedPlaylist(emptyPlaylist);
    indexIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1619695815_2b0ad1803b_track_files);
    indexIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1619695815_2b0ad1803b_track_titles);
    indexIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1619695815_2b0ad1803b_track_descriptions);
    indexIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1619695815_2b0ad1803b_track_types);
    indexIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Shoutcastradio_1619695815_2b0ad1803b_playlist.json");
    // With saving requested here, PLAYLIST_EXPANDED handling in the receiver does not start its
    // own save.
    indexIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(indexIntent);
    // Shows the spinner, or remembers to show it once the menu exists; it is hidden on
    // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
    showRefreshAction();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Shoutcastradio_1619695815_2b0ad1803b_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 equals View.NO_ID, so the inflated root keeps the id given in its own layout.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) stub.setVisibility(View.GONE);
    }

    // The controls come from the inflated stub layout, so each lookup may fail and every listener
    // assignment is guarded.
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1) themeId = AppInfo.getAppNameResId(this);

    boolean trackInfoPending;
    // A saved pending item counts as a track info request in progress even if the dialog itself
    // was not showing.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) trackInfoPending = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);
      progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else trackInfoPending = false;

    Intent intent = getIntent();
    if (intent != null) {
      // Read only on a fresh start, so recreation after rotation does not replay the auto-play
      // request.
      if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play of the first track is not requested here; only an explicit AutoPlayTrack index can
    // start playback.
    autoPlayPending = false;

    // If the manager is not already working, an expandable playlist is loaded from its saved JSON
    // file and the result arrives by broadcast, while a plain playlist is built synchronously from
    // the resource arrays; if the manager is busy, its coming broadcast will deliver the playlist.
    if (!Shoutcastradio_1619695815_2b0ad1803b_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Shoutcastradio_1619695815_2b0ad1803b_track_types,
        R.array.Shoutcastradio_1619695815_2b0ad1803b_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // A saved playlist is reused for a day unless track info is being restored
        long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
        Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1619695815_2b0ad1803b.PlaylistManager.action.LOAD",
          null, this, Shoutcastradio_1619695815_2b0ad1803b_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
          "Shoutcastradio_1619695815_2b0ad1803b_playlist.json");
        loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
      }
      else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1619695815_2b0ad1803b/radio_playlist_28";
        Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
          R.array.Shoutcastradio_1619695815_2b0ad1803b_track_files,
          R.array.Shoutcastradio_1619695815_2b0ad1803b_track_titles,
          R.array.Shoutcastradio_1619695815_2b0ad1803b_track_descriptions,
          R.array.Shoutcastradio_1619695815_2b0ad1803b_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();
        // The list is shown at once for the synchronous case; the broadcast path calls refreshList
        // when the playlist arrives.
        refreshList();
      }
    }
    else {
      // On recreation the expandable and refresh flags come from the saved bundle instead of being
      // recomputed.
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(this,
          R.array.Shoutcastradio_1619695815_2b0ad1803b_track_types,
          R.array.Shoutcastradio_1619695815_2b0ad1803b_track_files);
      }
      // A running expansion keeps its spinner visible across recreation.
      if (Shoutcastradio_1619695815_2b0ad1803b_PlaylistManager.isExpanding(this)) showRefreshAction();
    }

    // Hardware volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) displayRotation = display.getRotation();
    // Colors are first resolved from the theme; onToolbarSwatchReady may later replace them with
    // swatch colors.
    applyThemeColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
	public boolean onCreateOptionsMenu(Menu inflatedMenu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, inflatedMenu);

		if (shareAllowedFlag) {
			MenuItem item = inflatedMenu.findItem(R.id.share);
			if (item != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share is kept in the toolbar rather than
				// the overflow menu.
				item.setShowAsAction(2);
			}
			if (item != null) {
				item.setShowAsAction(2);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			inflatedMenu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is shown now.
		if (needRefresh) {
			refreshMenuItem = inflatedMenu.findItem(R.id.refresh);
			if (progressRunning) showRefreshAction();
		}
		else {
			refreshMenuItem = null;
			inflatedMenu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, inflatedMenu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Items that return handled stay here; the rest, including both shuffle items which set the mode
   * but leave handled false, are also passed to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before the playlist is replaced, so refreshList can return
        // to it afterwards.
        saveScroll();
        createPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        else handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        else handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        else handled = false;
        break;
      case R.id.share: {
        String text = "";
        // The service's now-playing text is preferred; the no_track placeholder is skipped so
        // "listening to" is never paired with it, and the current item's URL is appended when it
        // shows one.
        if ((audioService != null) && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0)
              && !nowPlaying.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem current = audioService.getCurrentItem();
          if ((current != null) && current.showsUrl()) {
            if (text.length() > 0) text = text + " ";
            text = text + current.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          text = buildListeningText(playlist.getCurrentItem());
        }
        // An empty text falls back to sharing the app name.
        String shareText = (text.length() == 0)
          ? getString(R.string.listening_to, AppInfo.getAppName(this, themeId))
          : text;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          // Stop goes to the service as a started action, so it takes effect even if the binding
          // is lost right after.
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlayerMode(this);
    // serviceBinding blocks a second bind while one is still in flight; both flags are reset in
    // onStop.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START",
        null, this, AudioService.class);
      // Player type 3 is the same value written to audioService.playerType throughout this class.
      intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers use LocalBroadcastManager, so only broadcasts from this process arrive; each is
    // registered once here and unregistered in onStop.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.Shoutcastradio_1619695815_2b0ad1803b.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619695815_2b0ad1803b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619695815_2b0ad1803b.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619695815_2b0ad1803b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619695815_2b0ad1803b.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    // If the service has not connected yet this returns without changes; onServiceConnected
    // repeats it.
    syncPlayerUi();
  }

  @Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving it.
		if (playlistExpandable && (!Shoutcastradio_1619695815_2b0ad1803b_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}

    // Cancelling lets the sync loop stop at its next isCancelled check and suppresses the list
    // redraw.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(serviceConnection);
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

    if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The blink timer and the progress loop are both halted, and cached views are dropped so the
    // next start looks them up again.
    if (blinkTask != null) blinkTask.stop();
    if (currentTimeView != null) currentTimeView.removeCallbacks(progressTask);
    trackTitleView = null;
    seekBar = null;
		// Also clears progressRunning, so a spinner hidden here is not replayed by
		// onCreateOptionsMenu.
		hideRefreshAction();
	}
	
  @Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
  }

	private void updatePlayButtons(boolean asPlaying) {
    // Pause is shown only when asked to and the service plays this playlist; in every other case
    // play is shown, so exactly one of the two is visible.
    boolean actuallyPlaying = asPlaying && isPlayingCurrent();

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (actuallyPlaying) {
				playButton.setVisibility(View.GONE);
      }
			else {
				playButton.setVisibility(View.VISIBLE);
      }
		}

    if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton	!= null) {
			if (actuallyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
      }
			else {
				pauseButton.setVisibility(View.GONE);
      }
		}
	}
  
  /**
   * Keys must match those read in onCreate; the scroll offset is captured only while the info
   * dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
	}

  @Override
	public void onBackPressed() {
    super.onBackPressed();
	}
	
	/** Called when the activity is destroyed. */
  @Override
	public void onDestroy() {
		// The lookup task is cancelled with interruption allowed and the references dropped as the
		// activity goes away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The settings screen does not report the grant in resultCode, so canWriteSettings is checked
    // again; both pending values must be set before the ringtone request is resumed.
    if (requestCode == WRITE_SETTINGS_PERMISSION_ACTIVITY_REQUEST) {
      if (canWriteSettings()) {
        if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
          // Resuming goes through requestRingtoneSet, which may now ask for storage permission as
          // a second step.
          requestRingtoneSet(pendingPermissionRequest, pendingTrackIndex);
        }
      }
      else {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code chooses the kind of sound and the track comes from the pending index
		// stored earlier.
		switch (requestCode) {
      case RINGTONE_PERMISSION_REQUEST: {
        // An empty grantResults array means the request was interrupted, so it is treated like a
        // denial.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case NOTIFICATION_PERMISSION_REQUEST: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case ALARM_PERMISSION_REQUEST: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    // Pending values are reset after every result, including codes handed to the superclass.
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
	}

  @Override
  public void onPause() {
    super.onPause();
		// The list position is saved on every pause, so it survives leaving the screen.
		saveScroll();
    retainedInstance = false;
	}
	
  @Override
	protected void onRestart()
	{
		super.onRestart();
		// Ads are refreshed on return only for expandable playlists.
		if (playlistExpandable) AdManager.refresh();
	}
	
  @Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks an instance that is being kept through a configuration change; onPause resets it.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
  @Override
	public void onResume()
	{
		super.onResume();
	}

  /**
   * Overrides without calling super, so user-leave handling in the superclass does not run for
   * this screen.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;
		playTrackAt(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local current index, then, if the adapter has an item there and the service is
	 * known, hands the playlist to the service and starts its play action for that index; without
	 * a service only the local index changes.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) playlist.setCurrentIndex(position);

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    PlaylistAdapter playlistAdapter = (adapter != null) ? (PlaylistAdapter)adapter : null;
    AudioItem item = (playlistAdapter != null) ? (AudioItem)playlistAdapter.getItem(position) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
        startService(playIntent);

        // Dropping the title view makes syncPlayerUi look it up again and refresh the title for
        // the new track.
        trackTitleView = null;
        
        // If the binding was lost, the play intent is reused to bind again, and onServiceConnected
        // will sync the UI.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else syncPlayerUi();
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (v == null) return;
    if (v.getId() == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				// Play resumes at the playlist's current index, or at 0 when there is no playlist.
				playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (v.getId() == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (v.getId() == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (v.getId() == R.id.prev) {

			// isPlayingCurrent already requires a non-null service, so the service calls below are
			// guarded; otherwise only the local selection moves and the rows are redrawn.
			if (isPlayingCurrent()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					int errorMessage = R.string.error_no_playlist;
					Toast.makeText(Shoutcastradio_1619695815_2b0ad1803b.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (v.getId() == R.id.next) {

			if (isPlayingCurrent()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(nextIntent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					int errorMessage = R.string.error_no_playlist;
					Toast.makeText(Shoutcastradio_1619695815_2b0ad1803b.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (v.getId() == R.id.indicator_shuffle) {
			// Toggles between the two modes based on the stored mode, so the choice survives
			// recreation.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (v.getId() == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step
			// with a toast.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

  @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
      case TRACK_INFO_DIALOG: {
        // The view is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState
        // can read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(
          R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
          })
          .create();
        break;
      }
      case TRACK_INFO_PROGRESS_DIALOG: {
        ProgressDialog pDialog = new ProgressDialog(this);
        dialog = pDialog;
        pDialog.setMessage(getString(R.string.getting_track_info));
        pDialog.setIndeterminate(true);
        // Cancelling aborts the lookup and removes the dialog so the next showDialog builds a
        // fresh one instead of reusing this one; with no task running, cancel only dismisses it.
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(TRACK_INFO_PROGRESS_DIALOG);
            }
          }});
        break;
      }
      default: dialog = super.onCreateDialog(id);
    }
    return dialog;
 }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Each optional section, artist, album, year, stream details and description, is shown with
    // its heading and divider only when its text is non-empty.
    if ((id == TRACK_INFO_DIALOG) && showingTrackInfo &&
        (trackInfoView != null)) {
      TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (text != null) text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
        ? trackInfoTitle
        : getString(R.string.track_has_no_title));

      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      text = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (text != null) {
          text.setText(trackInfoArtist);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (text != null) text.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      text = (TextView) trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (text != null) {
          text.setText(trackInfoAlbum);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (text != null) text.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      text = (TextView) trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (text != null) {
          text.setText(trackInfoYear);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (text != null) text.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (text != null) {
          text.setText(trackInfoShoutcast);
          text.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (text != null) text.setVisibility(View.GONE);
      }

      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      text = (TextView) trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
        if (heading != null) heading.setVisibility(View.VISIBLE);
        if (line != null) line.setVisibility(View.VISIBLE);
        if (text != null) {
          text.setText(trackInfoDescription);
          text.setVisibility(View.VISIBLE);

          // The scroll is posted so it runs after layout; scrolling before the content is measured
          // would have no effect.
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
      }
      else {
        if (heading != null) heading.setVisibility(View.GONE);
        if (line != null) line.setVisibility(View.GONE);
        if (text != null) text.setVisibility(View.GONE);
      }
    }
    else if (id == TRACK_INFO_PROGRESS_DIALOG) {
      // A lookup starts here, when the progress dialog is prepared, using the item stored by the
      // context menu action.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A live stream whose URI equals lastBadHtml skips the network request and shows the
          // stream's own info at once with empty details.
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1619695815_2b0ad1803bStreamInfoListener(this, item));
            pendingTask = task;
            task.execute(new String[] {item.uri});
          }
          else showTrackInfo(item, ShoutcastInfo.empty());
        }
        else {
          pendingItem = item;
          Shoutcastradio_1619695815_2b0ad1803bTrackInfoListener callback = new Shoutcastradio_1619695815_2b0ad1803bTrackInfoListener(this, item);

          // Asset tracks are read through an AssetFileDescriptor; any other URI goes to
          // StreamTrackInfoTask.
          if (item.isAsset()) {
            MetadataLoader task = new MetadataLoader(callback);
            pendingTask = task;
            try {
              String path = item.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              // Example: folder "radio" and URI "a.mp3" open "radio/a.mp3"; a null or empty folder
              // opens "a.mp3".
              String track = ((folder != null) && !"".equals(folder))
                ? (folder + "/" + path)
                : path;
              task.execute(new AssetFileDescriptor[] {getAssets().openFd(track)});
            }
            catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              // On an open failure the pending state is cleared first, then the fallback is posted
              // to run on the UI thread.
              if (handler != null) handler.post(new Shoutcastradio_1619695815_2b0ad1803bTrackInfoFallbackRunnable(this, item));
            }
          }
          else {
            StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
            pendingTask = task;
            task.execute(new String[] {item.uri});
          }
        }
      }
      else {
        // Give the UI a chance to settle first, otherwise the dialog
        // may vanish as soon as it is launched.
        if (handler != null) handler.post(new Shoutcastradio_1619695815_2b0ad1803bTrackInfoErrorRunnable(this));
      }
    }
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, so row views and
   * scroll state are kept; then restores the saved position and consumes any auto-play request.
   */
  private void refreshList() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
        R.layout.audio_list_row_shoutcastradio_1619695815_2b0ad1803b));
    }
    else {
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      PlaylistAdapter playlistAdapter = (adapter != null) ? (PlaylistAdapter) adapter : null;
      if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
    }
    restoreScroll();
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a track already playing or paused from this list is not restarted; the request is
        // cleared either way.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(autoPlayTrack);
        }
      	autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }
        autoPlayPending = false;
      }
    }
 	}

  @Override
  public void onItemContextMenu(ContextMenu menu, int position) {
    // Each entry uses the action as its group and the track position as its item id, which is how
    // onContextItemSelected finds the track.
    if ((playlist != null) && (playlist.isValidIndex(position))) {
      AudioItem selected = playlist.getItem(position);
      if (selected != null) {
        menu.setHeaderTitle(selected.title);
        menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP, position, 0,
        R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also requires a phone radio, the same rule setRingtone enforces.
			if (ringtoneAllowed && hasTelephony())
        menu.add(AUDIO_CONTEXT_MENU_RINGTONE_GROUP, position, 0,
			    R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
        menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP, position, 0,
				  R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
        menu.add(AUDIO_CONTEXT_MENU_ALARM_GROUP, position, 0,
				  R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
        menu.add(AUDIO_CONTEXT_MENU_SHARE_GROUP, position, 0,
				  R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track position set in onItemContextMenu; -1 is passed on to the
    // superclass.
    int position = item.getItemId();
    if (position != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        case AUDIO_CONTEXT_MENU_RINGTONE_GROUP: {
					if (ringtoneAllowed) {
						// When settings can already be written the flow goes straight to the
						// storage permission step; otherwise the settings screen is opened first.
						if (canWriteSettings())
							requestRingtoneSet(RINGTONE_PERMISSION_REQUEST, position);
						else
							requestWriteSettings(RINGTONE_PERMISSION_REQUEST, position);
					}
					break;
				}
				case AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP: {
					if (notificationAllowed) {
						if (canWriteSettings())
							requestRingtoneSet(NOTIFICATION_PERMISSION_REQUEST, position);
						else
							requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, position);
					}
					break;
				}
        case AUDIO_CONTEXT_MENU_ALARM_GROUP: {
					if (alarmAllowed) {
						if (canWriteSettings())
							requestRingtoneSet(ALARM_PERMISSION_REQUEST, position);
						else
							requestWriteSettings(ALARM_PERMISSION_REQUEST, position);
					}
					break;
				}
        case AUDIO_CONTEXT_MENU_SHARE_GROUP: {
					if (shareAllowed) {
            Intent shareIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(position);
							if (track != null) {
								String text = buildListeningText(track);
								// Falls back to sharing the app name when the description text is
								// empty.
								if (text.length() == 0) {
                  text = getString(R.string.listening_to,
										AppInfo.getAppName(this, themeId));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							}
							else {
								int errorMessage = R.string.error_could_not_get_selected_item;
                Toast.makeText(Shoutcastradio_1619695815_2b0ad1803b.this, errorMessage, Toast.LENGTH_LONG).show();
              }
						}
						else {
							int errorMessage = R.string.error_no_playlist;
              Toast.makeText(Shoutcastradio_1619695815_2b0ad1803b.this, errorMessage, Toast.LENGTH_LONG).show();
            }
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
        case AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP: {
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              // Storing the item and showing the progress dialog is what starts the lookup, in
              // onPrepareDialog.
              pendingItem = track;
              showDialog(TRACK_INFO_PROGRESS_DIALOG);
            }
          }
          break;
        }
        case 11: {  // download file, then play
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
              // A fresh request code keeps this PendingIntent from being matched with, and
              // overwriting, one created for another download.
              int requestCode = IdGenerator.next();
              Playlist currentPlaylist = playlist;
              String trackTitle = track.title;

              Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY",
                null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
              if (currentPlaylist != null) playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", currentPlaylist.id);
              playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                Shoutcastradio_1619695815_2b0ad1803b_PlaylistManager.getActionPrefix());
              if ((trackTitle != null) && !trackTitle.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", trackTitle);
              }
              Intent loadIntent = Shoutcastradio_1619695815_2b0ad1803b_PlaylistManager.createLoadIntent(this,
                "Shoutcastradio_1619695815_2b0ad1803b_playlist.json");
              // The service also receives a PendingIntent that reloads the saved playlist file,
              // alongside the playlist id and manager action prefix.
              playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (playPending != null) {
                // The bound cache service is used when present; otherwise the same URI and
                // PendingIntent travel as extras to a started DOWNLOAD action.
                if (audioCacheService != null)
                  audioCacheService.startDownload(track.uri, false, true, playPending);
                else {
                  Intent cacheIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", track.uri);
                  cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", playPending);
                  startService(cacheIntent);
                }
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
              }
              else {
                int errorMessage = R.string.error_unable_to_start_audio_service;
                Toast.makeText(Shoutcastradio_1619695815_2b0ad1803b.this,
                  errorMessage, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        case 12: {  // download file only
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if ((track != null) && track.isDownloadable() && !(track.type.isLiveStream())) {
              if (audioCacheService != null)
                audioCacheService.downloadFile(track.uri);
              else {
                Intent cacheIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", track.uri);
                cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;
        }
        case 13: {  // pause download
          if (playlist != null && audioCacheService != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) audioCacheService.cancelDownload(track.uri);
          }
          break;
        }
        case 14:
        case 15: {  // file or stream -- play
          playTrackAt(position);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          break;
        }
        case 16: {  // file or stream -- pause
          if (audioService != null) {
            if (playlist != null) {
              // Pause and stop act only when the row is the current track of the playlist the
              // service is playing.
              boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position);
              if (currentTrack) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass());
                startService(pauseIntent);
              }
            }
          }
          break;
        }
        case 17: {  // file or stream -- stop
          if (audioService != null) {
            if (playlist != null) {
              boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(position);
              if (currentTrack) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
                startService(stopIntent);
              }
            }
          }
          break;
        }
        case 18: {  // remove cached file, stopping playback first if it is the current track
          if ((audioService != null) && (playlist != null)) {
            boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position);
            boolean changed = false;
            if (currentTrack) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.stopPlayback();
              // The entry for the track's URI is given size 0 whether or not it is the current
              // track; the current one is stopped first.
              if (audioCacheService != null) audioCacheService.setEntrySize(playlist.getUri(position), 0);
              changed = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setEntrySize(playlist.getUri(position), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
          break;
        }
        case 19: {  // delete cache file
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              if (audioCacheService != null) audioCacheService.deleteCache(track.uri);
              else {
                Intent cacheIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", track.uri);
                startService(cacheIntent);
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
    else return super.onContextItemSelected(item);
  }

  /**
   * May be called from a lookup callback, so pending state is cleared at once and all dialog work
   * is posted to the UI thread; the progress dialog is removed before the info dialog is shown.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(Shoutcastradio_1619695815_2b0ad1803b.TRACK_INFO_PROGRESS_DIALOG);
        String infoString = "";
        // Compared by reference with the value ShoutcastInfo.empty() returns; anything else adds
        // stream details.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
          String separator = System.getProperty("line.separator");
          int songTitleLength = info.getSongTitle().length();
          // When a song title is present it follows the item title after a blank line, e.g.
          // "Station", newline, newline, "Song".
          trackInfoTitle = (songTitleLength > 0)
            ? (item.title + separator + separator + info.getSongTitle()) : item.title;

          // A status of 0 reads as offline and any other value as online.
          String onOffline = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
          String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
          String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
          String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
          String bitRate = getString(R.string.metadata_bitrate, info.bitrate);

          infoString = onOffline + separator +
            currentListeners + separator +
            peakListeners + separator +
            maxListeners + separator +
            bitRate;
        }
        else trackInfoTitle = item.title;
        trackInfoShoutcast = infoString;
        // Artist, album and year are blanked, so the dialog shows only the title, stream details
        // and description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(TRACK_INFO_DIALOG);
        isNewHtml(item.uri);
      }
    });
  }

  private boolean isNewHtml(String html) {
    // A null lastBadHtml makes every non-null URI count as new.
    return ((html != null) && !html.equals(lastBadHtml));
  }

  private boolean cacheFileExists(String fileName) {
    // Requires the cache service and a non-empty name, then checks that the file exists at the
    // service's path for that entry.
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
      && new File(audioCacheService.getEntryPath(fileName)).exists();
  }

  // Hands the freshly loaded playlist to the service, keeping the current track position.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // If the service holds no playlist the new one is installed directly; otherwise the current
    // track position is carried over before installing it.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.prepare();
        // When the service holds our own object nothing needs remapping; otherwise a service
        // playlist unrelated to the new one is left untouched.
        if (!current.equals(playlist)) {
          if (!current.isSamePlaylist(newPlaylist)) return;
          int index = current.getCurrentIndex();
          // The service's index is kept when it still points at the playing item; otherwise the
          // item is searched in the new list, first by item and then by URI, e.g. index -1 with
          // the item at 5 in the new list sets index 5.
          if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else index = -1;
          }
          if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
        }
        // The service's playback state is copied so the new list shows the right state on its
        // current row.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  void syncPlayerUi() {
    // Does nothing unless the service plays this playlist; the title is only refreshed when the
    // title view has not been looked up since the last reset.
    if ((audioService != null) && isPlayingCurrent()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
        int position = audioService.getPosition();
        setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && (currentTimeView != null)) {
          // Existing callbacks are removed first so only one one-second progress loop runs.
          currentTimeView.removeCallbacks(progressTask);
          currentTimeView.postDelayed(progressTask, 1000L);
        }
      }
      else setTimeText("0:00");
      updatePlayButtons(audioService.isPlaying());
    }
  }

  private void startBlinking() {
    if (blinkTask != null) blinkTask.start();
  }

  private void stopBlinking() {
    // Forces the time visible again so it does not stay hidden if the blink stopped on an off
    // tick.
    if ((blinkTask != null) && (currentTimeView != null)) {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress() {
    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setTimeText("0:00");
  }

  private void savePlaylist() {
    Intent saveIntent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1619695815_2b0ad1803b.PlaylistManager.action.SAVE",
      null, this, Shoutcastradio_1619695815_2b0ad1803b_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
      "Shoutcastradio_1619695815_2b0ad1803b_playlist.json");

		// Registered with the manager before SAVE is started, so the request saves the current
		// playlist object.
		Shoutcastradio_1619695815_2b0ad1803b_PlaylistManager.setLoadedPlaylist(playlist);    
    startService(saveIntent);
  }

  private void showRefreshAction() {
		boolean noAction = false;
		if (refreshMenuItem != null) {
			// Expanding the refresh item's action view shows the in-progress indicator.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else noAction = true;

		// Remember the request in case the menu item does not exist yet.
		progressRunning = noAction;
  }

  private void hideRefreshAction() {
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressRunning = false;
  }

  private boolean isPlayingCurrent() {
    // True whenever the service's playlist matches ours, whether it is playing, paused or stopped.
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void setTimeText(String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(text);
  }

	private void setTrackTitle(String title) {
    // Stored in statusText so the title can be restored from the saved state and compared with the
    // no_track placeholder.
    statusText = title;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(title);
	}

	void restoreScroll() {
    // Uses this activity's private preferences, a different file from the one getPrefs opens; a
    // missing value scrolls to the top.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null)
        layoutManager.scrollToPosition(position); // position is 0-based
		}
	}

	void saveScroll() {
		if (layoutManager != null) {
			int position;
			position = layoutManager
				.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, including an empty list, so 0 is stored instead;
			// the playback state and current index are stored next to it.
			position = (position != -1) ? position : 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, position);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

  private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		// A stored name wins; valueOf throws IllegalArgumentException for a name that matches no
		// ShuffleMode.
		if (saved != null) mode = Playlist.ShuffleMode.valueOf(saved);
		// Without a stored mode, the local playlist, then the service, then SEQUENTIAL decide.
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
  	return mode;
  }

	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	private SharedPreferences getPrefs() {
    // A named file holding the shuffle and repeat modes, shared with any code that opens the same
    // name.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
  }

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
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
   * Applies PlaylistManager results: a loaded or expanded playlist replaces the field, NOT_LOADED
   * triggers an expansion from resources, and an ERROR with status ERROR_EXPANDING hides the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619695815_2b0ad1803b.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // The service is updated only when it exists and holds no playlist or one matching ours;
        // this also keeps the setPlaylist call below from running with a null service.
        if ((audioService == null) || ((audioService.getPlaylist() != null)
            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          updateService = false;
        }
        // Loaded playlists always start with repeat off and the stored shuffle mode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Shoutcastradio_1619695815_2b0ad1803b_PlaylistManager.getLoadedPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Syncing with the service runs before refreshList so the auto-play check there compares
          // against the playlist the service now holds.
          syncServicePlaylist(playlist);
          refreshList();
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          syncPlayerUi();
          if ((audioService != null) && isPlayingCurrent()
              && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619695815_2b0ad1803b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        createPlaylist();
        return;
      }
      if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619695815_2b0ad1803b.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        if ((audioService == null) || ((audioService.getPlaylist() != null)
            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Shoutcastradio_1619695815_2b0ad1803b_PlaylistManager.getLoadedPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
        return;
      }
      if (!"com.mivorio.dev641680.app723642.Shoutcastradio_1619695815_2b0ad1803b.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)
          && "com.mivorio.dev641680.app723642.Shoutcastradio_1619695815_2b0ad1803b.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException if the status string is not a PlaylistStatus
          // name.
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
    }
  }

  /**
   * Applies AudioService broadcasts to the controls, ignoring them all unless the service plays
   * this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrent()) return;
      if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
        intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
        // Preparing and Playing show pause and stop blinking, Paused shows play and starts
        // blinking, and Stopped resets the progress and title.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayButtons(true);
            stopBlinking();
            if (seekBar != null) seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayButtons(false);
            stopBlinking();
            // A stopped player clears the title unless it already shows the no_track placeholder.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            syncPlayerUi();
            updatePlayButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change so their indicators follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        return;
      }
      if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
        // Non-empty text is blanked while the player is stopped and the title is not the
        // placeholder; empty text is replaced by the no_track placeholder.
        if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
          if ((audioService != null)
              && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
              && (statusText != null)
              && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        else {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      if (!"com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
        // Errors replace the title text; a missing message leaves the title unchanged.
        String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
        if (errorMessage != null) setTrackTitle(errorMessage);
      }
    }
  }

  // Brings the cache state of every playlist item in line with the files and the player.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set before execute; the task reads the playlist and both services through it from a
     * background thread.
     */
    Shoutcastradio_1619695815_2b0ad1803b activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
        boolean cacheEnabled = DeviceStatus.isStorageAvailable();
        boolean autoDownload = DeviceStatus.isNetworkAvailable();
        // With the player known, cache states are reconciled and also matched to playback; without
        // it only the cached flags are reconciled against files on storage.
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // For another playlist the current item is compared with AudioItem.empty() instead, and
          // the later status update still requires samePlaylist.
          AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // isCancelled is checked per item, so a cancel from onStop ends the loop early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrent = track.isSameAs(current);
              if (activity.audioCacheService.hasEntry(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  // A cached flag is cleared when storage is unavailable or the file is gone.
                  if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setEntryFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setEntryFlag(uri, true);
                  }
                  else {
                    activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued entries start downloading only with a network, and only for downloadable,
                // non-live tracks.
                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(track.uri);
                  }
                }
                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                    && (!samePlaylist || !isCurrent)) {
                  activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track gets STREAMING or PLAYING while playing, PAUSED while paused,
              // and is left as it was when stopped.
              if (samePlaylist && isCurrent) {
                AudioCacheService service;
                CacheItem.CacheState newStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.audioCacheService;
                    newStatus = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    service = activity.audioCacheService;
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                }
                else {
                  if (!activity.audioService.isPaused()) continue;
                  service = activity.audioCacheService;
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                service.setEntryStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else {
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (activity.audioCacheService.hasEntry(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) continue;
                  activity.audioCacheService.setEntryFlag(uri, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                  if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setEntryFlag(uri, true);
                  }
                  else {
                    activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      // Boxed to Boolean for onPostExecute, which redraws the list only when something changed and
      // the task was not cancelled.
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }
}
