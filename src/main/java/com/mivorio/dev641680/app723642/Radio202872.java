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
 * The activity itself is the click listener for the play, pause and stop buttons and receives the
 * adapter's item-click and context-menu callbacks; refreshList passes this activity into the
 * PlaylistAdapter it creates, which is how those callbacks reach onItemClick and
 * onItemContextMenu.
 */
public class Radio202872 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean playbackEnabled = true;

    /**
     * Checks whether the parent activity can be reached.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    /**
     * Request code for invoking the onActivityResult method after the
     * user has been sent to the write settings screen.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * These request codes name the three targets of the set-as actions. They are also passed as
     * permission request codes to ActivityCompat.requestPermissions, so onRequestPermissionsResult
     * switches on the same three values to pick the RingtoneManager type. They differ from
     * REQUEST_CODE_WRITE_SETTINGS (50), which only onActivityResult handles.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Managed dialog ids. DIALOG_TRACK_INFO2 is the indeterminate progress dialog whose
     * onPrepareDialog starts the info lookup. DIALOG_TRACK_INFO is the result dialog that
     * showTrackInfo opens once the lookup finishes.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO2 = 3;

    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId. The share paths pass it to
     * AppInfo.getAppName to build the fallback text when no track text is available.
     */
    int audioThemeId = -1;

    /**
     * Timer used for blinking the progress time when playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each run flips the time text between shown and hidden, so while paused the time blinks
        // at whatever rate BlinkTimer runs this. The phase can end on either state, which is why
        // stopBlinking forces the view back to VISIBLE after stopping the timer.
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The phase is flipped after it is applied, so the first run after titleBlinkOn
                // starts false hides the text.
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * The layout manager is also read by saveListPosition and restoreListPosition, which store and
     * restore the first fully visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list the adapter shows. It stays null while the playlist manager is loading or
     * expanding, which is why most handlers check it. It can be replaced by the service's own
     * instance in onServiceConnected, or by the manager's shared playlist when PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED arrives.
     */
    private Playlist playlist;

    /**
     * Cached swatch color used as the background of the music controls.
     */
    private int swatchColor;

    /**
     * The text of the track's title or status such as "No track".
     */
    private String statusText;

    /**
     * Reference to the view used to show the status or the title
     * of the current track.
     */
    private TextView trackTitleView;

    /**
     * Reference to the view used to show the position or time
     * of the current track.
     */
    private TextView timeCurrentView;

    private CacheCallbacks cacheLoader;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy.
     * onServiceDisconnected only clears serviceBound and leaves this reference as it was.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop; a null reference therefore also means it is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * A new task is created on every cache service connection and is cancelled and dropped in
     * onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Reference to the view used to show the track position within the
     * current track when playing.
     */
    private SeekBar seekBar;

    /**
     * Play button, shown while not playing.
     */
    private ImageButton playButton;

    /**
     * Pause button, shown while playing.
     */
    private ImageButton pauseButton;

    /**
     * Stop button.
     */
    private ImageButton stopButton;

    /**
     * serviceBound is set by the connection callbacks. bindRequested keeps onStart from calling
     * bindService a second time while a bind is still pending. onStop clears both after unbinding,
     * so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Pending permission request code.
     */
    private int permissionRequestCode = -1;

    /**
     * Index of the pending track to set as ringtone, notification sound,
     * or alarm tone once the user has granted the needed permission.
     */
    private int pendingItemIndex = -1;

    /**
     * True only on a fresh launch that did not come from a notification. It is consumed, whether
     * or not a track actually starts, by onServiceConnected or refreshList, whichever first has
     * both a playlist and a service.
     */
    private boolean initialLoad;
    private boolean retainingInstance;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInActionBar = false;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the shown
     * one instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Color applied to the control icons and texts by applyToolbarColors. These starting values
     * remain only when no color is passed and no toolbar theme resolves.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * Current blink phase used by the blinker runnable.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper; the track
     * info paths use it to run dialog work from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * True when the list is built by the playlist manager service rather than directly from the
     * resource arrays. It decides whether the playlist is saved in onStop, whether ads refresh in
     * onRestart, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Holds the refresh menu item only while the options menu keeps it; null before the menu
     * exists or when refresh was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation request made before the menu item existed; onCreateOptionsMenu
     * starts the animation when it sees this flag. It is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable.
     */
    private boolean refreshNeeded;

    private int displayRotation = -1;
    /**
     * True while the track info dialog is meant to be up. The dialog's OK and cancel handlers
     * clear it, onSaveInstanceState stores it, and onCreate uses it to load the cached list with
     * no age limit.
     */
    boolean showingTrackInfo;

    /**
     * View of the track info dialog.
     */
    private View trackInfoView;

    /**
     * Scroll position for track info dialog, in case
     * of configuration change.
     */
    int trackInfoScrollY;

    /**
     * Title shown in the track info dialog.
     */
    String trackInfoTitle;

    /**
     * Album shown in the track info dialog.
     */
    String trackInfoAlbum;

    /**
     * Artist shown in the track info dialog.
     */
    String trackInfoArtist;

    /**
     * Year shown in the track info dialog.
     */
    String trackInfoYear;

    /**
     * Shoutcast info shown in the track info dialog.
     */
    String trackInfoShoutcast;

    /**
     * Description shown in the track info dialog.
     */
    String trackInfoDescription;

    /**
     * Reference to the pending item for the async show track info task.
     * Used to populate dialog in case of activity restore during
     * async track info retrieval.
     */
    AudioItem pendingItem;

    /**
     * Task currently retrieving track info.
     */
    TrackInfoTask pendingTask;

    /**
     * Stream URI whose stream info is not looked up again.
     */
    volatile String lastBadHtml;

    /**
     * Handles service connection for changes in connection state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceReference; its get() result is cast to
            // AudioService and may be null, which every later use here checks.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // Marked bound before updatePlaybackUi, so the UI refresh and a later playTrack see
            // the connection as made.
            serviceBound = true;

            // In case service wasn't bound when starting app
            updatePlaybackUi();

            // onStop stops the blink, so a reconnection to a service paused on this list starts it
            // again.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // Use the service's playlist if it is the same one,
                // otherwise hand our playlist to the service.
                Playlist sharedPlaylist = audioService.getPlaylist();
                // When the service holds no list or an empty one, it takes this screen's list, and
                // auto-play is switched off so handing over the list does not by itself start
                // playback.
                if (sharedPlaylist == null || sharedPlaylist.size() == 0){
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(sharedPlaylist)) {
                    // When the service already holds the same playlist, the activity and the
                    // adapter switch to the service's own object, so the current index and
                    // playback state the service changes are read from one shared instance. If the
                    // service holds a different non-empty list, nothing is handed over here.
                    playlist = sharedPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(sharedPlaylist);
                    }
                }
                // An auto-play index from the launch intent takes precedence over the first-launch
                // play of track 0. Both are consumed once, so a rebind does not replay. As in
                // refreshList, a track starts only when the service is stopped, or paused on
                // another list.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: with the service paused on another screen's list, mayPlay is true and
                // the requested track starts; paused on this same list, mayPlay is false, so
                // reconnecting never overrides the user's pause.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialLoad = false;
                } else if (initialLoad) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so the null checks
            // elsewhere do not notice this disconnection.
            serviceBound = false;
        }
    };

    /**
     * Index of the track to auto play when service becomes bound.
     * Only set during onCreate and only used until auto played.
     */
    private int autoPlayTrack = -1;
    /**
     * cacheBound mirrors the cache connection the same way serviceBound does for the player;
     * audioCacheService is null until that connection is made.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Handles service connection for changes in connection state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Same binder pattern as the player connection: the service object comes from
            // serviceReference.get().
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first and this screen's own cache file is merged
            // into it; the sync task is started only after both calls return.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Radio202872_cache.dat");
            // A fresh task is needed because an AsyncTask runs once. Its activity field is set
            // before execute, since doInBackground reads the playlist and both services through
            // it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio202872.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The binding is gone, so the cache flag is cleared here; onStart binds again when the
            // activity next starts.
            cacheLoader = null;
        }
    };

    /**
     * Handles updating the seekbar position over time.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position, writes it to the seek bar when there is one and to the time
        // text, then reposts itself 1000 ms later only while the service is playing. The loop
        // therefore ends by itself on pause or stop, and updatePlaybackUi restarts it.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the time then reads 0:00
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        // TimeFormatter turns the service position into the text shown beside the
                        // seek bar.
                        String s = TimeFormatter.format(position);
                        setTimeText(s);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Don't continue the progress view if we aren't playing
                    if (audioService.isPlaying()) {
                        // The loop is posted on the seek bar's handler in this branch.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the loop posts on
                    // timeCurrentView, which setTimeText looks up when it was null.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String s = TimeFormatter.format(position);
                        setTimeText(s);
                    } else {
                        setTimeText("0:00");
                    }

                    // Don't continue the progress view if we aren't playing
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Gets a string describing the given track.
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds the text from the item's fields. Example: title "Jazz", no album, artist "Band",
        // year "1999" gives "Jazz (Band, 1999)"; with showsUrl() true the uri is appended after a
        // space. The result is then formatted with R.string.listening_to.
        String result = "";
        if (item != null) {
            String title = item.title;
            // With no title the uri alone is used, and album, artist and year are ignored; with
            // neither, the result stays empty.
            if (title == null || title.length() <= 0) {
                String description = item.uri;
                if (description != null && description.length() > 0) {
                    result = item.uri;
                }
            } else {
                result = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of album, artist or year is
                // present. The parts join in that order with ", " and absent parts are skipped, so
                // a lone year gives "Title (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            result += artist;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                }
                // This uri append happens only in the titled branch, so an untitled item never
                // shows its uri twice.
                if (item.showsUrl()) {
                    if (result.length() > 0)
                        result += " ";
                    result += item.uri;
                }
            }
        }

        // Even an empty result is passed through the format string.
        return getString(R.string.listening_to, result);
    }

    /**
     * Handles a click on a track of the list by playing it.
     */
    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored instead of being
        // passed to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    /**
     * Handles request to create context menu.
     *
     * Sets dynamic context menu based on the type of track clicked on.
     */
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Without a playlist or with an invalid position no items are added at all.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // The header shows the track title, and the info entry (group 6) is offered
                    // only for a real item.
                    menu.setHeaderTitle(item.title);

                    // Every entry carries the row position as its item id and the action as its
                    // group id; onContextItemSelected reads both back, so these group numbers must
                    // match its cases.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a device that reports a phone type other than
                // PHONE_TYPE_NONE.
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
    }

    /**
     * Gets the string that identifies the activity for the analytics service.
     *
     * @return The string that identifies the activity for the analytics service.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns the activity title string, the same resource that onCreate sets as the toolbar
        // title.
        return getString(R.string.Radio202872_activity_title);
    }

    @Override
    /**
     * Retrieves the type of activity used for analytics.
     *
     * @return The type for the activity used for analytics.
     */
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    /**
     * Retrieves whether or not we should let the subclasses
     * override the MivorioActivity's interpretation of the
     * INFO_ACTIVITY extra and set the foreColor.
     *
     * @return True if we have permission to set the foreColor
     *         from the INFO_ACTIVITY extra.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    /**
     * Gets array of strings representing the activities that can be
     * used as a parent.
     */
    public String[] getParentClassNamesArray() {
        // The parent class names come from the string array resource activity_000_classes.
        String[] array = getResources().getStringArray(R.array.activity_000_classes);
        return array;
    }

    @Override
    /**
     * This is not a detail activity.
     * @return Always false.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Verifies whether the parent activity for this item can be reached.
     * @return True if we should display the up navigation button in the ActionBar/Toolbar.
     */
    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so every instance of this screen shares the same checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    /**
     * Determines whether the activity uses a toolbar.
     *
     * @return Always true.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles callback for activity invoked to obtain a result.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param data An Intent, which can return result data to the caller (various
     *             data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the system write-settings screen, the grant is checked again with
        // canWriteSettings instead of being taken from resultCode.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1) {
                        if (pendingItemIndex != -1) {
                            // With write access granted, the saved code and row continue into the
                            // external storage step.
                            setAsWithPermission(permissionRequestCode, pendingItemIndex);
                        }
                    }
                } else {
                    // User decided not to grant permission so forget
                    // the index of the saved playlist item and the
                    // requested permission code.
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }

        // The base class sees every result, including the write-settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    /**
     * Handles button clicks of play, pause, stop, previous, next,
     * shuffle and repeat.
     */
    public void onClick(View v) {

        // All controls are matched by view id, so a null view is dropped before getId is called.
        if (v == null) return;
        int id = v.getId();
        // Play hands the current playlist to the service and asks it to start the playlist's
        // current index, or track 0 when there is no playlist. The intent uses the service's own
        // play action and class, so the click needs a bound service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // The intent targets audioService.getClass(), so whichever service class is bound
                // receives the command.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track = 0;
                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", track);
                // The player type in the extra matches the playerType value set on the service
                // just above.
                intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop are only sent while a service is connected; otherwise the click is
            // ignored.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it moves to the previous track itself. Otherwise
            // only the local current index moves and the rows are redrawn, so the next Play starts
            // from the chosen track.
            if (isPlayingThisPlaylist()) {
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
        } else if (id == R.id.next) {
            // Same split as previous: the service advances when it plays this list; otherwise the
            // local index advances with the MANUAL reason.
            if (isPlayingThisPlaylist()) {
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
            // mode counts as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    @Override
    /**
     * Handles context menu actions.
     */
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position added in onItemContextMenu. -1 marks an item that did
        // not come from that menu and goes to the base class.
        int adapterPosition = item.getItemId();
        if (adapterPosition == -1)
          return super.onContextItemSelected(item);

        // The group id selects the action; unknown groups also go to the base class in the default
        // case.
        int group = item.getGroupId();
        switch (group) {
            // Deleting a cached file calls the bound cache service directly, or otherwise sends a
            // DELETE intent so the service is started for the job.
            case 19: {
                // Delete the cached file of the track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(adapterPosition);
                    if (selectedItem != null) {
                        Intent intent;
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            case 11: {
                // Stream the track while caching it
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(adapterPosition);
                    // Only downloadable items that are not live streams can be cached while
                    // streaming; other rows do nothing here.
                    if (selectedItem != null && selectedItem.isDownloadable() && selectedItem.type.isLiveStream() == false) {
                        // Prepare the play intent
                        final int trackIndex = adapterPosition;
                        // PendingIntent matches by request code plus the intent's action, data,
                        // type, class and categories, not by extras. A fresh request code for each
                        // pending intent keeps the extras of one from overwriting another's.
                        final int requestCode = IdGenerator.next();
                        final Playlist thisPlaylist = playlist;
                        final String title = selectedItem.title;
                        // The play intent names AudioService.class and a literal action instead of
                        // the bound service's getPlayAction, so it can be built even while
                        // audioService is null.
                        Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                        if (thisPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        // The play intent carries what is needed to reload this playlist later:
                        // its id, the manager's action prefix, and a pending load intent for the
                        // saved JSON file.
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX", Radio202872_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
                        }

                        // Prepare the load intent
                        Intent loadIntent = Radio202872_PlaylistManager.createLoadIntent(this, "Radio202872_playlist.json");
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Flags 0 mean an existing matching pending intent is reused as it is; the
                        // unique request code above keeps this one separate.
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // Cache the item while streaming
                            final String fromUri = selectedItem.uri;
                            if (audioCacheService != null) {
                                // The pending play intent goes with the download request, either
                                // straight to the bound cache service or as the AUTOPLAY_INTENT
                                // extra of a DOWNLOAD intent when the service is not bound.
                                audioCacheService.startDownload(fromUri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", fromUri);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // Shown when the play pending intent could not be created; nothing is
                            // downloaded then.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Queue the track for download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(adapterPosition);
                    // Queuing follows the same downloadable, non-live rule, and it sends no
                    // auto-play intent.
                    if (selectedItem != null && selectedItem.isDownloadable() && selectedItem.type.isLiveStream() == false) {
                        if (audioCacheService == null) {
                            boolean autoPlay = false;
                            Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", autoPlay);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback, so the
                // action does nothing while it is unbound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(adapterPosition);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Setting a sound takes two permission steps: write settings first, through a confirm
            // dialog and the system screen, then external storage inside setAsWithPermission.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings() == false) {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, adapterPosition);
                    } else {
                        // We have permission to write settings, but we won't know
                        // whether we have access to external storage until called.
                        setAsWithPermission(REQUEST_RINGTONE, adapterPosition);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings() == false) {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, adapterPosition);
                    } else {
                        // We have permission to write settings, but we won't know
                        // whether we have access to external storage until called.
                        setAsWithPermission(REQUEST_NOTIFICATION_SOUND, adapterPosition);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings() == false) {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, adapterPosition);
                    } else {
                        // We have permission to write settings, but we won't know
                        // whether we have access to external storage until called.
                        setAsWithPermission(REQUEST_ALARM_SOUND, adapterPosition);
                    }
                }
                break;
            }
            // Both groups simply play the selected row.
            case 14:
            case 15: {
                playTrack(adapterPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause only applies when the selected row is the current track of the list the
            // service is playing; other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop follows the same rule as pause: only the row currently played from this
                // list reacts.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Sets the row's cache entry size to 0, stopping playback first when that row is the
            // one playing from this list. The rows are redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean reloadList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(adapterPosition);
                            // The size reset needs the cache service; without it only the playback
                            // stop happens, and the list is still redrawn.
                            audioCacheService.setEntrySize(uri, 0);
                        }
                        reloadList = true;
                    } else {
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(adapterPosition);
                            audioCacheService.setEntrySize(uri, 0);
                            reloadList = true;
                        }
                    }
                    if (reloadList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Shares a plain-text line about the selected track, falling back to the app name when
            // the built text is empty.
            case 4: {
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(adapterPosition);
                        if (selectedItem != null) {
                            String text = getNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                String appName = AppInfo.getAppName(this, audioThemeId);
                                text = getString(R.string.listening_to, appName);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            // pendingItem must be set before showDialog, because onPrepareDialog for
            // DIALOG_TRACK_INFO2 reads it to start the lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(adapterPosition);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO2);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its conditions made it do nothing.
        return true;
    }

    @Override
    /**
     * Handles initial setup of audio activity and
     * restoring previous state.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The toolbar title uses the same string resource as getActivityTitleForAnalytics.
        setToolbarTitle(R.string.Radio202872_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is filled with the radio control layout; if inflation yields no view the
            // stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            // Must set the id before inflating, as the view remembers
            // this id instead of the id set for the placeholder.
            stub.setInflatedId(ViewStub.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop are optional in the layout; each one found sends its clicks to
        // onClick.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is required here, as it is used without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled once; a value already set is kept.
        if (audioThemeId == -1) {
            audioThemeId = AppInfo.getAppNameResId(this);
        }

        boolean isAutoPlay = false;
        // On recreation the dialog and lookup state, the status text and the refresh flags come
        // back under the keys written by onSaveInstanceState.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // isAutoPlay becomes true when the info dialog was up or a lookup was pending; its
            // only use is to load the cached list with no age limit below.
            isAutoPlay = showingTrackInfo;
            // This key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                isAutoPlay = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again at once, before any service reports its state.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        String thisFileName = "Radio202872_playlist.json";
        Intent intent = getIntent();
        boolean isLaunchedFromNotification = false;
        if (intent != null) {
            // The launch extra is read only on a fresh create, so a recreated activity does not
            // replay it.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            isLaunchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: first launch from the launcher gives true; a launch from the notification or
        // any recreation gives false, so neither starts track 0.
        initialLoad = (savedInstanceState == null && isLaunchedFromNotification == false);

        // When the manager is idle the list is either requested from it or built here; when it is
        // busy its result arrives later by broadcast.
        if (Radio202872_PlaylistManager.isLoadingOrExpanding(this) == false) {
            int resTypeArrayId = R.array.Radio202872_track_types;
            int resFileArrayId = R.array.Radio202872_track_files;
            // Whether the list is expandable depends on the track type and track file resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, resTypeArrayId, resFileArrayId);
            if (playlistExpandable) {
                // An expandable list keeps the refresh menu item.
                refreshNeeded = true;

                // Prepare the intent to load the cached station list
                long expandDelay = 86400000L;
                // Example: a plain launch passes 86,400,000 ms, so a cached list up to 24 hours
                // old is accepted; with the info dialog open or a lookup pending the maximum age
                // is 0.
                if (showingTrackInfo || isAutoPlay) {
                    expandDelay = 0;
                }
                // The LOAD request names the JSON file and the maximum age. PLAYLIST_LOADED
                // installs the result; PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
                intent = new Intent("com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.action.LOAD", null, this, Radio202872_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", thisFileName);
                intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", expandDelay);
                startService(intent);
            } else {
                // Build the playlist directly from the resource arrays.
                final int resDataId = R.array.Radio202872_track_files;
                final int resTitleId = R.array.Radio202872_track_titles;
                final int resDescriptionId = R.array.Radio202872_track_descriptions;
                final int resTrackTypeId = R.array.Radio202872_track_types;
                final String tag = "Radio202872/radio_playlist_19";
                // The list gets the same name that expandPlaylist gives its shared playlist, with
                // automatic source and this class as owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = tag;
                builder = builder.fromResources(this, resDataId, resTitleId, resDescriptionId, resTrackTypeId);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // At this point no playlist or service exists yet, so getPlaylistMode returns
                // SEQUENTIAL.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // A list built from resources is shown at once; refreshList also performs the
                // initial play when a service is already known.
                refreshList();
            }
        } else {
            // The playlist manager is busy; the result arrives by broadcast.
            if (savedInstanceState == null) {
                // Only a fresh create recomputes these; a recreated activity keeps the values
                // restored from the bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio202872_track_types,
                    R.array.Radio202872_track_files);
            }
            // While the manager is expanding, the refresh animation is shown or remembered until
            // the menu exists.
            if (Radio202872_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the control stream so we can use the volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad goes into contentAdLayout; onDelayedAdLoad loads it again later.
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the icon color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    /**
     * Creates dialogs used by activity.
     *
     * @param id The id of the dialog to create.
     * @return The dialog created.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // The info dialog's view is kept in trackInfoView, so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final Dialog dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closing the dialog with OK or by cancelling clears the flag, so its
                            // state is no longer saved as showing.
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
                return dlg;
            }

            // The progress dialog shown while track info is fetched; onPrepareDialog starts the
            // fetch each time it is shown.
            case DIALOG_TRACK_INFO2: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If user cancels while we are still getting the
                        // data, we need to stop.
                        if (pendingTask != null) {
                            // Cancelling the dialog cancels the running task and forgets the item;
                            // removeDialog drops the managed dialog so the next request builds it
                            // again.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO2);
                        }
                    }
                });
                break;
            }
            default:
                // Other ids are left to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    /**
     * Handles creating and initializing options menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareInActionBar the share item is always shown as an action with its icon;
        // otherwise it is removed from the menu.
        if (shareInActionBar) {
            MenuItem menuItemShare = menu.findItem(R.id.share);
            if (menuItemShare != null) {
                menuItemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItemShare != null) {
                    menuItemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible, and an animation requested
        // before the menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without refresh the item is removed and the reference dropped, so
            // startRefreshAnimation only records the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class's delayed load, the content ad is loaded into the same layout as in
        // onCreate.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    /**
     * Handles activity cleanup during final destruction.
     */
    public void onDestroy() {
        // cancel(true) asks the running info task to stop and may interrupt its thread; the
        // references are dropped with the activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    /**
     * Handles the menu item selection.
     *
     * @param item The menu item selected.
     *
     * @return True if handled here, otherwise the result of the super class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items are marked handled only when a playlist exists. The shuffle items change
        // the mode but leave itemHandled false, so the base class also receives them.
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    itemHandled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    itemHandled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    itemHandled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.refresh: {
                itemHandled = true;
                // The scroll position is saved first, so the refreshList that follows
                // PLAYLIST_EXPANDED restores the same place.
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case R.id.stop: {
                itemHandled = true;
                // Stop needs a connected service and otherwise does nothing, though the item still
                // counts as handled.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track: {
                itemHandled = true;
                // This item always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                itemHandled = true;
                String text = "";

                // The service's now-playing text is used unless it equals the no_track string, and
                // the item's uri is appended when showsUrl() is true. Example: "Jazz" and a uri
                // give the listening_to text for "Jazz", a space, then the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrackText = getString(R.string.no_track);
                        if (title.equals(noTrackText) == false) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem mediaItem = audioService.getCurrentItem();
                    if (mediaItem != null) {
                        if (mediaItem.showsUrl()) {
                            String urlText = mediaItem.uri;
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += urlText;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                // When nothing produced text, the app name is shared through the same format
                // string.
                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, audioThemeId);
                    text = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                break;
            }
        }
        if (itemHandled == false) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    /**
     * Handles the call to pause the activity. Saves the list position.
     */
    public void onPause() {
        super.onPause();

        // The first fully visible row, playback state and current index are stored each time the
        // activity pauses.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    /**
     * Intercepts preparation of dialog to set fields.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The fields are filled only while the dialog is meant to be showing and its view
                // has been inflated.
                if (showingTrackInfo == false) break;
                if (trackInfoView == null) break;

                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String title = trackInfoTitle;
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    text.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows heading, divider and text when its value is non-empty and
                // hides all three otherwise. setTrackInfo always writes empty artist, album and
                // year, so those rows are hidden with the values it sets.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The ShoutcastInfo section is non-empty only when setTrackInfo received stream
                // info.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out the new text.
                        // trackInfoScrollY is the value saved before recreation, or 0 after
                        // showTrackInfo.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO2: {
                // Without a pending item there is nothing to look up, so an error runnable is
                // posted through the handler.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Radio202872TrackInfoErrorRunnable(this));
                    }
                    break;
                }
                AudioItem item = pendingItem;
                // Live streams fetch stream info only when their uri differs from lastBadHtml; for
                // that uri the info is shown at once with ShoutcastInfo.empty() and no request.
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio202872TrackInfoDownloadListener(this, item));
                        // pendingTask is kept so cancelling the progress dialog or onDestroy can
                        // cancel it.
                        pendingTask = task;
                        String[] paramArray = new String[1];
                        paramArray[0] = item.uri;
                        task.execute(paramArray);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    final AudioItem audioItem = item;
                    final Radio202872TrackInfoLoadedCallback callback = new Radio202872TrackInfoLoadedCallback(this, item);
                    // Assets are read through a file descriptor. Example: folder "music" and uri
                    // "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        MetadataLoader task = new MetadataLoader(callback);
                        pendingTask = task;
                        try {
                            String resName = audioItem.uri;
                            String parentFolder = playlist != null ? playlist.folder : null;
                            boolean inFolder = (parentFolder != null && "".equals(parentFolder) == false);
                            if (inFolder) {
                                resName = parentFolder + "/" + resName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(resName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and a
                            // reset runnable is posted for the item.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoResetRunnable(this, audioItem));
                            }
                        }

                    } else {
                        // Other items are looked up by uri with StreamTrackInfoTask, reporting to
                        // the same callback as the asset case.
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                        pendingTask = task;
                        String[] paramArray = new String[1];
                        paramArray[0] = item.uri;
                        task.execute(paramArray);
                    }
                }
                break;
            }
            default:
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    int itemIndex = pendingItemIndex;
                    setAsRingtoneType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    int itemIndex = pendingItemIndex;
                    setAsRingtoneType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    int itemIndex = pendingItemIndex;
                    setAsRingtoneType(itemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Other codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending code and row are cleared after every result, granted or not, including the
        // codes passed to the base class.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for an expandable playlist.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    /**
     * Handles the call to restore the instance state.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    /**
     * Handles the call to retain the instance when recreating the activity.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    /**
     * Handles the call to save the instance state.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is stored only while a lookup is in progress, so a recreated activity still
        // knows which item the progress dialog is for.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate reads 0.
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    /**
     * Handles the start of the activity.
     */
    public void onStart() {
        super.onStart();

        // Load the audio preferences
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Binding happens once per start; bindRequested covers the gap before onServiceConnected
        // sets serviceBound.
        if (!serviceBound && !bindRequested) {
            // Bind to the audio service
            bindRequested = true;
            // The bind intent carries the START action and the same player type extra as the play
            // intents.
            Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound with a plain intent; its connection starts the cache sync
            // task.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so they only receive broadcasts
        // sent inside this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // The ringtone service's success and error broadcasts are received here.
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // These five actions are the playlist manager results that PlaylistManagerReceiver
            // handles.
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // In case service wasn't bound when starting app
        updatePlaybackUi();
    }

    @Override
    /**
     * Handles stopping the activity. Cleans up receivers, tasks
     * and the service binding.
     */
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (Radio202872_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        // A sync still running is cancelled; onPostExecute is then skipped, so it cannot redraw
        // rows after the stop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and dropped in the same order they were registered.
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

        // The blink and the position refresh stop with the screen; the next service connection
        // starts them again.
        stopBlinking();
        // Only callbacks posted on timeCurrentView are removed here.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // The cached views are dropped so setTrackTitle and resetProgress look them up again. A
        // null trackTitleView also lets updatePlaybackUi reload the title.
        trackTitleView = null;
        seekBar = null;

        // The animation also records that no refresh is pending.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    /**
     * Handles updating the layout based on swatch processor data.
     *
     * @param swatchRgb Color used as the background of the music
     * controls, or -1 if none.
     * @param colorOfIcons Color applied to the playback controls.
     */
    protected void onToolbarSwatchReady(int swatchRgb, int colorOfIcons) {

        // -1 means no swatch; the controls keep their background and only the icon colors are
        // updated.
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        // The colors passed here replace the theme colors that onCreate applied.
        applyToolbarColors(colorOfIcons);
    }

    @Override
    /**
     * Sets the layout for the activity.
     */
    protected void setContentView() {
        // Uses the shared audio_main layout; onCreate fills its music_controls stub with the radio
        // controls.
        setContentView(R.layout.audio_main);
    }

    /**
     * Absorbs broadcast for updating new audio cache entries.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Handles receipt of broadcast.
         */
        @Override
        public void onReceive(Context context, Intent i) {
        }
    }

    /**
     * Handles receipts of broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts are ignored unless the service is playing this playlist, so playback
            // started from another screen leaves these controls alone.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the name of an AudioService.PlaybackState constant and is
                // turned back into the enum.
                String stateName = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Stopped resets progress, shows Play, stops the blink and blanks the title,
                    // unless the title already shows the no_track text.
                    case Stopped: {
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text and the Pause button, and
                    // zeroes the progress before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Playing runs updatePlaybackUi, which also restarts the one-second progress
                    // loop.
                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    }
                    // Paused shows Play and starts the time blink.
                    case Paused: {

                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    }
                }

                // Every state change redraws the rows so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates set the seek bar when present, and always the time text.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String s = TimeFormatter.format(currentPosition);
                    setTimeText(s);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);

                    String timeString = TimeFormatter.format(position);
                    setTimeText(timeString);
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty now-playing text shows no_track. While the service is stopped, any other
                // text is blanked unless the title already shows no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // If the player stopped and a status other than "No track"
                    // is shown, clear the text.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString((R.string.no_track));
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles receipts of broadcasts from the SetRingtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs the cache check off the main thread, reading the playlist and both services through the
     * activity field. It returns whether any entry changed so onPostExecute knows whether to
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio202872 activity;

        @Override
        /**
         * Synchronizes the cache states of the playlist's tracks with
         * the cached files and the AudioService.
         */
        protected Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage and network availability are read once for the whole pass.
                final boolean cachingEnabled = DeviceStatus.isStorageAvailable();
                final boolean queuingEnabled = DeviceStatus.isNetworkAvailable();
                if (activity.audioService != null) {
                    final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item comes from the service only when it plays this list;
                    // otherwise AudioItem.empty() is compared against each row.
                    final AudioItem currentItem = (playingThisPlaylist)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {

                        // Cancellation is checked before each item, so onStop stops the loop at
                        // the next row.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        final boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasEntry(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // An entry flagged as cached whose file is missing, or whose storage
                            // is unavailable, loses the flag.
                            if (cacheItem.cached) {
                                boolean exists = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setEntryFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setEntryFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With network available, a QUEUED entry for a downloadable, non-live
                            // item has its download requested again.
                            if (queuingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playingThisPlaylist) {
                                    activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                } else if (!isCurrentTrack) {
                                    activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track is marked STREAMING or PLAYING while playing, or
                        // PAUSED. Example: a paused current row becomes PAUSED; a stopped one is
                        // skipped by continue and does not count as changed.
                        if (playingThisPlaylist) {
                            if (isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No service is playing our stream, so there is no
                    // current track to check.
                    final int count = activity.playlist.size();
                    // Without a player service only the cached flag and the file existence are
                    // reconciled, using the same rules as above.
                    for (int i = 0; i < count; i++) {

                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.hasEntry(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean exists = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (exists) {
                                    // A cached entry whose file exists needs no change and is
                                    // skipped.
                                    continue;
                                }
                                activity.audioCacheService.setEntryFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    // Uncached entries that are not DOWNLOADED are left alone.
                                    continue;
                                }
                                boolean exists = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setEntryFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The flag is boxed as the task result that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (boolean) ((Boolean) result).booleanValue();
            // Rows are redrawn only for a finished, uncancelled pass that changed something.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles receipts of broadcasts from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service's list is absent or equal to the current one is decided
                // before `playlist` is replaced, since the check compares against the old list.
                boolean replacePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        replacePlaylist = true;
                    }
                }

                // A loaded list always starts with repeat OFF and takes the shuffle mode of the
                // list it replaces.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands its result through a static shared slot; nothing is installed
                // when the slot is empty.
                Playlist sharedPlayList = Radio202872_PlaylistManager.getSharedPlaylist();
                if (sharedPlayList != null) {
                    playlist = sharedPlayList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and state are carried into the new list before
                    // it is shown.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // After loading, the list is saved back through the manager.
                    savePlaylist();

                    // The service takes the new list only when it had none or was playing the same
                    // one.
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls are refreshed against the new list, and a paused service on it
                    // resumes the blink.
                    updatePlaybackUi();

                    // Keep blinking if paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A cached list that could not be loaded is rebuilt from the resources by
                // expanding.
                expandPlaylist();
            } else if ("com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the load path, but skips the save, since expandPlaylist asked
                // the manager to save afterwards, and it ends the refresh animation.
                boolean replacePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        replacePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist sharedPlayList = Radio202872_PlaylistManager.getSharedPlaylist();
                if (sharedPlayList != null) {
                    playlist = sharedPlayList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the animation; other statuses are ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (statusString != null) {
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

    /**
     * Carries the service's current track over to the given reloaded
     * playlist and hands that playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both receivers set `playlist` to newPlaylist before calling this, so the equality test
        // below compares the service's list with the new one. If the service holds a different
        // playlist, it returns early and the service keeps its list.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The current index is taken from the service's old list when that index still
                    // points at the service's current item. Otherwise the item is searched in the
                    // new list, first as an item and then by uri. Example: an old index of -1 with
                    // a current item at position 4 of the new list makes 4 current.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Only an index valid in the new list is applied; -1 leaves its current index
                    // as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state, then is handed to the
                // service with the same player type used elsewhere.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Determines whether the cached file with the given name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // False without the cache service or with a null or empty name; otherwise true when the
        // path the service builds for that name exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getEntryPath(fileName)).exists();
    }

    private boolean isPlayingThisPlaylist() {
        // The test nearly every UI update depends on: a service and a playlist exist, and the
        // service holds the same playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops blinking the time text and shows it.
     */
    private void stopBlinking() {
        // Stopping needs the time view so it can be forced visible after the last blink phase.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the time text.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Resets the seekbar and the time text.
     */
    private void resetProgress() {
        // The seek bar is looked up again when onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Determines whether we have permission to write settings.
     * @return True if we have permission to write settings.
     */
    private boolean canWriteSettings() {
        // Below API 23 (M) writing system settings needs no runtime grant, so this returns true.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Determines whether the device supports phone calls.
     * Used to determine if ringtone should be added as an option.
     *
     * @return Whether the device supports phone calls.
     */
    private boolean hasTelephony() {
        // Counts as telephony unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
        // manager also counts as telephony.
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Determines whether external storage is mounted.
     * @return Whether we can access the ExternalStorage device.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Turns on the refresh animation, or remembers to do so once
     * the refresh menu item is ready.
     */
    private void startRefreshAnimation() {
        // With the refresh item available the animation starts and the request is cleared;
        // otherwise it is recorded for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Turns off the refresh animation.
     */
    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a recorded request is dropped.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the user to grant the permission to write settings.
     * @param requestCode Code indicating the setting to set (ringtone,
     *                    notification, or alarm).
     * @param item Index of the selected audio item.
     */
    private void requestWriteSettingsPermission(int requestCode, int item) {
        // Save the index of the track to set
        // so when granted, we have it.
        permissionRequestCode = requestCode;
        // The pending row is kept for onActivityResult, which continues the action once the system
        // screen returns.
        pendingItemIndex = item;
        String message = getString(R.string.write_settings_permission_request);
        // showConfirmDialog wires this one listener to both buttons, so it switches on which
        // button was pressed.
        DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int result) {
                switch (result) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The system write-settings screen is opened for this app's package; its
                        // return arrives in onActivityResult as REQUEST_CODE_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev641680.app723642"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // User decided not to grant permission so forget
                        // the index of the saved playlist item and the
                        // requested permission code.
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        // Dismissing the dialog without a button forgets the request as well.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // User decided not to grant permission so forget
                // the index of the saved playlist item and the
                // requested permission code.
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, positiveButtonClickListener, cancelListener);
    }

    /**
     * Asks for access to external storage if needed and, once granted,
     * sets the track as ringtone, notification sound, or alarm sound.
     * @param requestCode Code indicating the setting to set (ringtone,
     *                    notification, or alarm).
     * @param i Index of the audio item.
     */
    private void setAsWithPermission(int requestCode, int i) {
        // The code and row are stored first, because the dialog listeners and
        // onRequestPermissionsResult read them later.
        permissionRequestCode = requestCode;
        pendingItemIndex = i;

        // Without the storage grant there are two paths: when the platform asks for a rationale, a
        // confirm dialog precedes the request; otherwise the request is sent at once. Both end in
        // onRequestPermissionsResult with the same code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // onRequestPermissionsResult will get called afterwards.
                                ActivityCompat.requestPermissions(Radio202872.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // User decided not to grant permission so forget
                                // the index of the saved playlist item and the
                                // requested permission code.
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // User decided not to grant permission so forget
                        // the index of the saved playlist item and the
                        // requested permission code.
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, onClickListener, cancelListener);
                return;
            }
            // onRequestPermissionsResult will get called afterwards.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return;
        }

        // With storage already granted the sound is set at once, and the pending state is cleared
        // afterwards.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setAsRingtoneType(i, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                setAsRingtoneType(i, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                setAsRingtoneType(i, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Sets the track as ringtone, notification sound, or alarm sound
     * through the SetRingtoneService.
     *
     * @param i Index of the audio item.
     * @param type The RingtoneManager type to set.
     */
    private void setAsRingtoneType(int i, int type) {

        // Requires mounted external storage, a playlist and a valid row. Live streams are refused,
        // and the ringtone type also needs telephony; notification and alarm types do not.
        boolean isExternalStorageMounted = isExternalStorageMounted();
        if (isExternalStorageMounted) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(i)) ? playlist.getItem(i) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The ringtone service receives the item, the playlist folder and the
                        // RingtoneManager type; it reports back with the broadcasts registered in
                        // onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used to set the status text or to display the current title.
     *
     * @param status The current title or status.
     */
    private void setTrackTitle(String status) {

        // The text is stored even when no view exists, so onSaveInstanceState keeps it.
        statusText = status;

        // The view is looked up lazily, because onStop and playTrack clear the reference.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Sets the text for the time the track is currently at.
     *
     * @param text The string representation of the time of the track.
     */
    private void setTimeText(String text) {

        // Looked up lazily like the title view, so the progress loop and receivers can write
        // before any other lookup.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Handles the playing of a requested track.
     *
     * @param index The audio item to start playing.
     */
    private void playTrack(int index) {
        // The current index is set even when nothing can be played, so a later Play starts from
        // this row.
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (playlistAdapter != null)
                ? (AudioItem) playlistAdapter.getItem(index)
                : null;
        // Playback needs both an item the adapter can return and a service object.
        if (audioItem != null  && audioService != null) {

            // The whole list goes to the service and the row travels as TRACK_INDEX.
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the view makes updatePlaybackUi load the new track's title, since it sets
            // the title only when trackTitleView is null.
            trackTitleView = null;

            // When not bound, the same play intent is used to bind, and the UI refresh waits for
            // onServiceConnected.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Gets the name of the ringtone type specified.
     *
     * @param type The tone type to get the name of.
     * @return The name of the ringtone type specified.
     */
    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to their labels and throws for any other value; the
        // callers pass only these three.
        int name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(name);
    }

    /**
     * Gets the static analytics event name for the audio activity.
     *
     * @return The content analytics label.
     */
    private static String getAnalyticsEventName() {
        // Example: "Radio" lowercased gives "radio_event".
        String appType = "Radio";
        return appType.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {

        // Uses the same list name as onCreate, and the empty shared list carries the current
        // shuffle mode and repeat OFF.
        final String newTag = "Radio202872/radio_playlist_19";

        // Create the intent to handle the expansion.
        Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio202872_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = newTag;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The empty list is put in the shared slot before the EXPAND intent is sent.
        Radio202872_PlaylistManager.setSharedPlaylist(builder.build());

        // The resource ids give the manager the files, titles, descriptions and track types to
        // expand from. The result is saved to the JSON file afterwards and announced with
        // PLAYLIST_EXPANDED.
        loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Radio202872_track_files);
        loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio202872_track_titles);
        loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio202872_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio202872_track_types);
        loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio202872_playlist.json");
        loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        startRefreshAnimation();
    }

    /**
     * Updates the audio track list with the current playlist.
     */
    private void refreshList() {
        // The first call creates the adapter and later calls swap its list. The initial play logic
        // repeats onServiceConnected's, because either the playlist or the service may arrive
        // first and each side runs it only when the other already exists.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio202872);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The saved scroll position is applied after every list change.
            restoreListPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialLoad = false;
                } else if (initialLoad) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        SharedPreferences result;

        // Shuffle and repeat modes are stored in this named preferences file.
        result = getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE);

        return result;
    }

    /**
     * The mode comes from the local list, then from the service, then defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * The mode is set on the local list and on the service's list, which may be the same object,
     * then committed synchronously. A toast appears only for a non-empty status, so the menu
     * paths, which pass null, stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String status) {

        // Save playlist mode to both the list and the service.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode and to the local list as a field, then is
     * committed to the same preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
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

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * The first fully visible row is stored, with NO_POSITION saved as 0. The playback state name
     * and current index of the list are stored with it in this activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * Only the row index is restored, defaulting to 0 when nothing was saved.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Example: with lastBadHtml "a", uri "a" gives false and "b" gives true; a null uri gives
     * false.
     */
    private boolean hasNewBadHtml(String uri) {
        boolean isNew = (uri != null);
        if (isNew) {
            isNew = !uri.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * The SAVE intent carries only the file name; the list itself is passed through the manager's
     * shared slot, which is set before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.action.SAVE", null, this, Radio202872_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
            "Radio202872_playlist.json");

        Radio202872_PlaylistManager.setSharedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * -1 asks for the toolbar theme's text color; when no toolbar theme resolves, the previous
     * toolbarColor stays.
     */
    private void applyToolbarColors(int colorOfIcons) {
        if (colorOfIcons == -1) {
            int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                colorOfIcons = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                toolbarColor = colorOfIcons;
            }
        } else {
            toolbarColor = colorOfIcons;
        }

        toolbarAccentColor = toolbarColor;

        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            // The accent is derived from the theme's secondary text color with toolbarColor as the
            // second argument; without a theme it equals toolbarColor.
            toolbarAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), toolbarColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their shapes take the color;
        // the title and time text get it as text color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlaybackUi() {
        // Show the status of the playing track if we are connected to the service
        // and the service is playing our playlist.
        if (audioService != null && isPlayingThisPlaylist() == true) {
            // The UI is updated only when the service plays this list. With a track, the time and,
            // while playing, the progress loop are refreshed; otherwise the time reads 0:00.
            if (audioService.hasTrack()) {
                // The title is written only when the view reference was cleared, for example by
                // onStop or playTrack.
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                String timeString;
                if (position != -1) {
                    timeString = TimeFormatter.format(position);
                } else {
                    timeString = "0:00";
                }
                setTimeText(timeString);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // A copy already queued is removed first, so one refresh loop runs.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Fills the track info fields from the item and the stream info.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // With stream info that is not ShoutcastInfo.empty(), the song title follows the item
        // title after two line separators, and the status and listener counts fill the
        // ShoutcastInfo text. A nonzero status uses the online text.
        String shoutcastInfo;
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + info.getSongTitle()
                    : item.title;
            shoutcastInfo = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always cleared here, so the info dialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        // The pending state is cleared on the calling thread, while the dialog work is posted to
        // the handler.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, the fields are filled and the scroll reset,
                    // and the info dialog is shown from the handler's thread.
                    removeDialog(DIALOG_TRACK_INFO2);

                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean trackingPlaylistActive = isPlayingThisPlaylist();

        // A playing service counts only while it plays this list. Example: true while another
        // screen plays gives false, so Play shows and Pause hides.
        isPlaying = isPlaying == true && trackingPlaylistActive == true;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button value; cancelling goes
     * to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(Radio202872.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text and then reused for later messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Clears the finished lookup, as showTrackInfo does.
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    // New texts start at the top of the dialog.
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    void prepareTrackInfo() {
        // The next showDialog(DIALOG_TRACK_INFO) runs onCreateDialog again, which inflates a fresh
        // trackInfoView.
        removeDialog(DIALOG_TRACK_INFO);
    }
}
