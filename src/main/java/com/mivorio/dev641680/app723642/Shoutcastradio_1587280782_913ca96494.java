/*
 * Drives a radio playlist screen: it lists stations in a RecyclerView, offers play, pause and stop
 * controls, and hands playback to a bound AudioService while a bound AudioCacheService tracks
 * cached files. onCreate either builds the playlist straight from resource arrays or asks the
 * playlist manager service to load or expand one. Those results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps the playlist in and pushes it to the audio service. onStart
 * binds both services and registers the receivers, and onStop releases them, so service references
 * and broadcast updates are live only between those two calls. Playback state returns through
 * AudioServiceReceiver, which refreshes the title, elapsed time, seek bar and buttons, while
 * context menu choices lead to ringtone setting behind permission steps, sharing, track info
 * dialogs and cache actions.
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
 * The activity is itself the click listener for the control buttons and the item and context-menu
 * listener handed to PlaylistAdapter in updateList, so taps on rows arrive in onItemClick and long
 * presses in onItemContextMenu.
 */
public class Shoutcastradio_1587280782_913ca96494 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Ids for the managed dialogs: showDialog with DIALOG_GETTING_TRACK_INFO makes onPrepareDialog
     * start a lookup, and the finished lookup opens DIALOG_TRACK_INFO_RESULT through
     * showTrackInfo.
     */
    private static final int DIALOG_TRACK_INFO_RESULT = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Stays -1 until onCreate resolves it with AppInfo.getAppNameResId; it feeds
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int appKey = -1;
    /**
     * Codes 1 to 4 double as context menu group ids, so onItemContextMenu and
     * onContextItemSelected agree on them; codes 1 to 3 are also passed as the storage permission
     * request code, which lets onRequestPermissionsResult pick the RingtoneManager type from the
     * code alone. Group 4 carries the share item.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_MODIFY_AUDIO_SETTINGS = 4;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * theme.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    private static boolean enabled = true;
    /**
     * The action and the track position waiting on a permission dialog or the write-settings
     * screen; -1 in either means nothing is pending. pendingRingtoneType holds the playlist
     * position passed in by onContextItemSelected, not a RingtoneManager type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Mirror of the text last given to setTitleText; it is saved in onSaveInstanceState and
     * compared against the no_track string to tell whether a real title is showing.
     */
    private String statusText;
    /**
     * Root of the inflated track info layout; onCreateDialog creates it and onPrepareDialog fills
     * its sections.
     */
    private View trackInfoView;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    private Playlist playlist;
    /**
     * Both colours are replaced by applyToolbarTheme once the theme or toolbar swatch is known.
     */
    private int tintColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBinding marks a bind already
     * requested, so onStart does not bind twice while a connection is still pending. onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private CacheCallbacks cacheCallbacks;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These flags gate both the context menu items added in onItemContextMenu and the matching
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Alternated by the blinkTimer runnable; it decides whether the next tick shows or hides the
     * elapsed time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it, where dialog
     * and view work is done.
     */
    private final Handler handler = new Handler();
    private TextView currentTimeView;
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; it is consumed by
     * whichever of updateList and onServiceConnected first finds both the playlist and the service
     * ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Set on a fresh launch not coming from the notification; asks for track 0 to start once,
     * under the same readiness rule as autoPlayTrack.
     */
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    /**
     * The binder's serviceReference.get() can yield null, so every use of audioService below is
     * guarded; the UI refresh runs first so the controls match the service before any playlist
     * hand-off or auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            // A service already paused on this playlist resumes the blinking time display that
            // onStop switched off.
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            // if the service doesn't already have this playlist, pass it
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding no playlist, or an empty one, is given this activity's list
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // adopt the service's copy of the playlist
                    playlist = servicePlaylist;
                    // From here the activity and the service share one Playlist object, so index
                    // and state changes made by the service show in the rows after the adapter is
                    // pointed at it.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter is null until updateList has run, which for a loaded or expanded
                    // playlist waits on a manager broadcast.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play runs once. An explicit track from the launch intent wins over playing
                // the first track, which starts only if the service is stopped, or paused on
                // another playlist. Both flags are cleared so a rebind does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    // playTrack does nothing unless the adapter returns an item for this index,
                    // yet the request is still cleared.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Example: service stopped gives playTrack(0); service paused on this same
                    // playlist leaves the pause alone; paused on another playlist starts track 0
                    // here.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset, so the next onStart binds again; the audioService field
            // itself is cleared in onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;

            // Once bound, the cache service is pointed at the shared cache file and merges this
            // activity's own cache file into it; only then does CacheSyncTask reconcile entries
            // against the playlist.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Shoutcastradio_1587280782_913ca96494_cache.dat");
            // The task keeps a reference to the activity and reads its fields from a background
            // thread; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1587280782_913ca96494.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
     * sound. Without the grant it either explains first, when the platform says a rationale is
     * due, or asks at once; the answer arrives in onRequestPermissionsResult under the same code.
     * With the grant it acts now: REQUEST_NOTIFICATION_SOUND for position 5 becomes setTrackAs(5,
     * TYPE_NOTIFICATION), after which the pending pair is cleared.
     */
    private void requestSetRingtone(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier refusal, so the user
            // sees the reason before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingRequestCode was just set from requestCode, so the
                                        // request carries the same code the direct branch would
                                        // use.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1587280782_913ca96494.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Refusing, or any button other than OK, drops the pending
                                        // request so a later grant does nothing stale.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing with back or an outside touch clears the pending
                                // request the same way.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Any other code leaves no action here, but the pending pair is still cleared below.
            switch (requestCode) {
                case REQUEST_RINGTONE: {
                    setTrackAs(type, RingtoneManager.TYPE_RINGTONE);

                } break;

                case REQUEST_NOTIFICATION_SOUND: {
                    setTrackAs(type, RingtoneManager.TYPE_NOTIFICATION);

                } break;

                case REQUEST_ALARM_SOUND: {
                    setTrackAs(type, RingtoneManager.TYPE_ALARM);

                } break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Every broadcast is ignored while the service is on another playlist, so this screen never
     * mirrors playback started elsewhere.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist())
                return;

            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                // The extra names a PlaybackState constant, which valueOf turns back into the
                // enum.
                String playerState = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    case Playing:{
                        // Playing refreshes title and time and restarts progress polling through
                        // updatePlaybackUi, then shows the pause button.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        // if blinking, stop it
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                    } break;

                    case Stopped:{
                        // The seek bar is looked up again here because onStop drops the reference.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText(("0:00"));

                        updatePlayPauseButtons(false);

                        // if blinking, stop it
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A title other than the no_track text is cleared once playback stops,
                        // leaving the title line empty.
                        boolean isActive = (statusText != null
                                && !statusText.equals(getString(R.string.no_track)));
                        if (isActive) {
                            setTitleText("");
                        }

                    } break;

                    case Paused:{
                        // Paused keeps the elapsed time but makes it blink until playback resumes
                        // or stops.
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                    } break;

                    case Preparing:{
                        // Preparing shows the now-playing text and the pause button at once and
                        // resets the position to zero before the new track reports progress.
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // if blinking, stop it
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText(("0:00"));

                    } break;
                }
                // Update the recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows draw their state from playback, so every state change redraws the whole
                // list.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is formatted by TimeFormatter; the time
                // text updates even when no seek bar is on screen.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText((TimeFormatter.format(position)));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    setCurrentTimeText((TimeFormatter.format(position)));
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String trackTitle = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string; a real text received while
                // the service is stopped is blanked if a title is already showing, matching what
                // the Stopped case does.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();

                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        boolean isActive = (statusText != null
                                && !statusText.equals(getString(R.string.no_track)));
                        if (isActive)
                            trackTitle = "";

                    }
                }
                setTitleText(trackTitle);
            } else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {


            } else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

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

    /**
     * Receives results from the playlist manager service; the actions it listens for are
     * registered in onStart.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: true when the service has no playlist or holds one that
                // matches the current local list, meaning the service should follow the
                // replacement.
                boolean serviceWasPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat mode is reset to OFF for every loaded list, while the shuffle mode comes
                // from currentShuffleMode, which still sees the old local playlist at this point.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The manager hands the playlist over through a static getter rather than in the
                // intent.
                Playlist newList = Shoutcastradio_1587280782_913ca96494_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service is synced first so the new list carries the
                    // service's current track and state, then the rows are rebuilt, then the list
                    // is written back through savePlaylist.
                    syncServicePlaylist(playlist);

                    updateList();

                    savePlaylist();

                    if (serviceWasPlaying) {
                        // sync the service's playlist to the local playlist, which should now be the same
                        audioService.setPlaylist(playlist);
                        // Every hand-off here sets playerType to the same value 3 that the rest of
                        // this activity uses.
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null) {
                        // A service paused on this list resumes the blinking time display.
                        if (isServicePlayingPlaylist() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so the list is rebuilt from the resource arrays
                // through the manager, which answers later with PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, minus the save: expandPlaylist already asks the
                // manager to save after expanding.
                boolean serviceWasPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newList = Shoutcastradio_1587280782_913ca96494_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    if (serviceWasPlaying) {
                        // sync the service's playlist to the local playlist, which should now be the same
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh indicator stops whether or not a playlist came back.
                stopRefreshProgress();

            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field; the extra names a PlaylistStatus
                // constant and only ERROR_EXPANDING ends the refresh indicator.
                String statusText = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }

                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call runs setContentView, so the views looked up below exist from here
        // on.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1587280782_913ca96494_activity_title);

        // The stub becomes the radio controls strip; with NO_ID the inflated root keeps the id
        // from its own layout instead of taking one from the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up after inflation and wired only where the layout has them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // setHasFixedSize is allowed because adapter changes here redraw rows without resizing the
        // RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appKey == -1) {
            appKey = AppInfo.getAppNameResId(this);
        }

        // A lookup is treated as pending when the result dialog was showing or an item was still
        // being looked up, which later forces a fresh load of the saved playlist.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown again at once so the screen does not flash empty while the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // These three flags rebuild the refresh menu state; onCreateOptionsMenu reads them
            // once the menu exists.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent launchIntent = getIntent();
        boolean fromNotification;
        if (launchIntent != null) {
            // The launch track is honoured only on a fresh start; after recreation the extra is
            // ignored and -1 means none.
            autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // The launch track and the first track auto-play only on a fresh launch. A recreation or a
        // tap on the playback notification must not restart playback.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the manager is not loading or expanding, an expandable list (one whose tracks must
        // be resolved) is loaded from the saved JSON; otherwise it is built directly from the
        // resource arrays.
        if (!Shoutcastradio_1587280782_913ca96494_PlaylistManager.isLoading(this)) {
            // isExpandable is asked from the track types and files arrays, and an expandable list
            // also turns on the refresh menu item.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1587280782_913ca96494_track_types,
                    R.array.Shoutcastradio_1587280782_913ca96494_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // reload a saved playlist only if it is less than a day old, unless track info is pending
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.action.LOAD",
                        null, this, Shoutcastradio_1587280782_913ca96494_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                        "Shoutcastradio_1587280782_913ca96494_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
                // PlaylistManagerReceiver.
                startService(loadIntent);
            } else {
                // The non-expandable list is built synchronously from the four resource arrays;
                // its id is the same one expandPlaylist assigns.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Shoutcastradio_1587280782_913ca96494/radio_playlist_20";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Shoutcastradio_1587280782_913ca96494_track_files,
                        R.array.Shoutcastradio_1587280782_913ca96494_track_titles,
                        R.array.Shoutcastradio_1587280782_913ca96494_track_descriptions,
                        R.array.Shoutcastradio_1587280782_913ca96494_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                updateList();
            }
        } else {
            // On recreation the restored flags stand; only a fresh launch recomputes them while
            // the manager is still busy.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1587280782_913ca96494_track_types,
                        R.array.Shoutcastradio_1587280782_913ca96494_track_files);
            }
            // startRefreshProgress only records the request when the menu is not built yet, and
            // onCreateOptionsMenu applies it later.
            if (Shoutcastradio_1587280782_913ca96494_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream rather than the ringer while this screen is in
        // front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no toolbar text colour is known yet, so applyToolbarTheme reads it from the
        // toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are exactly those read back in onCreate.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset can only be read from the live dialog view, so it is refreshed only
        // while the dialog is showing; otherwise the last stored value is saved.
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Writes to the activity's own preferences file; commit writes synchronously, so the values
     * are on disk before onPause returns.
     */
    private void saveListState() {
        if (layoutManager == null)
            return;

        // These updates only remember the first visible item
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 comes back when no row is completely visible, for example with an empty list, and is
        // stored as 0.
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // remember the list position
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // remember the playlist state
                    editor.putString("playerState", playlist.playbackState.name());
                    // The player state is stored as the enum name and the index as the playlist's
                    // current index, which may be -1.
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Scrolls to the row stored by saveListState, or to 0 when nothing was stored; updateList
     * calls it after each adapter change.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The saved PLAYLIST_MODE preference wins; without one the mode comes from the local playlist,
     * then the service, and is SEQUENTIAL otherwise.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        // setShuffleMode stores the mode as the constant's name, so valueOf reverses it.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * One preferences file, named by PREFS_KEY, holds the shuffle and repeat choices.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    }

    /**
     * The mode is applied to both the local playlist and the service's, which can be separate
     * objects, then persisted under PLAYLIST_MODE; a null or empty toastText shows nothing, which
     * the menu handlers rely on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
            }
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int item) {
        if (playlist == null || !playlist.isValidIndex(item))
            return;
        AudioItem audioItem = playlist.getItem(item);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_MEDIA_INFO, item, Menu.NONE, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // A ringtone entry is offered only on devices with a phone radio, as reported by
        // hasTelephony.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(REQUEST_RINGTONE, item, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(REQUEST_NOTIFICATION_SOUND, item, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(REQUEST_ALARM_SOUND, item, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(REQUEST_MODIFY_AUDIO_SETTINGS, item, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Preferences file name used by getAppPreferences.
     */
    static final String PREFS_KEY = "com.mivorio.dev641680.app723642.AudioActivity";
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1587280782_913ca96494_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }



	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {

            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textColor);
	}
    /**
     * With -1, the text colour comes from the toolbar theme; when no toolbar theme is set,
     * tintColor keeps its previous value. The tint uses SRC_IN, which paints each icon in the tint
     * colour while keeping its own transparency.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }

        // accentColor starts from the tint and is replaced by the theme's secondary text colour
        // when a toolbar theme exists.
        accentColor = tintColor;
        {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), tintColor);
            }
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The granted codes resume with the stored track position; an empty result array, which
        // comes back when the request is interrupted, or a refusal does nothing. The pending pair
        // is cleared after every result, including codes handed to the superclass.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;


            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;


            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * no ringtone on a device without a phone radio; each failure shows a toast and stops. Only
     * then does SetRingtoneService receive the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setTrackAs(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index)){
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // getTypeLabel puts the readable type, such as the alarm sound string, into
                    // the message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Shoutcastradio_1587280782_913ca96494.this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else  if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Shoutcastradio_1587280782_913ca96494.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Shoutcastradio_1587280782_913ca96494.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Shoutcastradio_1587280782_913ca96494.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Shoutcastradio_1587280782_913ca96494.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text survives into
     * onSaveInstanceState.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The playlist's current index is set first, then the item is taken from the adapter; without
     * an adapter item or a service nothing plays. The service gets the current playlist before the
     * play action so the index refers to this list.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // tell the playlist to give it as the next track if it gets used by the audio service
            playlist.setCurrentIndex(index);}

        AudioItem audioItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {

            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {

            // make sure the service has the up-to-date playlist before playing a track
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Shoutcastradio_1587280782_913ca96494.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes the next updatePlaybackUi rewrite the title, since it only
            // sets the title when no view is cached.
            titleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI later.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getTypeLabel(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position and playlist state are stored on every pause, so they survive even if the
        // process is killed afterwards.
        saveListState();
        
        retaining = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable == true) {
            AdManager.refresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player mode is read again on each start.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // serviceBinding blocks a second bind while an earlier one from playTrack or onStart is
        // still connecting.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null,
                    Shoutcastradio_1587280782_913ca96494.this, AudioService.class);
            // The START intent binds with PLAYER_TYPE 3, and BIND_AUTO_CREATE creates the service
            // if it is not running.
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters and nulls them, so each start
        // registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            // LocalBroadcastManager delivers only broadcasts sent within this process.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Catches up the controls in case the service is already bound and playing.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written to its JSON file on every stop unless the manager is
        // already saving one.
        if (playlistExpandable && !Shoutcastradio_1587280782_913ca96494_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling stops the background reconciliation loop at its next isCancelled check and
        // makes onPostExecute skip the adapter refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding comes before the receivers are removed; the service keeps running if it was
        // started with startService.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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

        // The blink and the progress updates stop here; onServiceConnected starts them again.
        if (blinkTimer != null && currentTimeView != null) {
            // The time text is left visible so the screen is not caught in the hidden half of a
            // blink.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Removes any queued progress tick posted on the time view.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);

        // Cached views are dropped so the next start looks them up again, which also lets
        // updatePlaybackUi rewrite the title.
        titleView = null;

        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so it cannot post into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a configuration change; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item stays only when showShareAction is set; it is then forced onto the
        // toolbar with its own icon.
        if (showShareAction) {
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

        // The refresh item is kept only for expandable playlists; a progress request recorded
        // before the menu existed is applied now that the item is available.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else  {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This overload belongs to the superclass.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Applies the repeat mode to the service and the local playlist and stores it under
     * REPEAT_MODE; as with shuffle, an empty toastText shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh stores the list position before rebuilding the playlist from the
                // resource arrays.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            case R.id.share:
                String textToSend = "";

                // With a service track, the text is the listening_to string around the now-playing
                // text (skipped when it is the no_track string), followed by the stream URI when
                // the item shows its URL. Without one, the playlist's current item is described by
                // buildTrackText.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        textToSend = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.showsUrl()) {
                        // append the stream URL to the shared text
                        if (textToSend.length() > 0)
                            textToSend += " ";
                        textToSend += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    textToSend = buildTrackText(audioItem);
                }
                // An empty text falls back to listening to the app itself.
                if (textToSend.length() == 0) {
                    textToSend = getString(R.string.listening_to, AppInfo.getAppName(this, appKey));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                startActivity(sendIntent);
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items set handled to false, so the superclass also receives them
                // after the mode is stored.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items are handled here only when a playlist exists; otherwise the
                // superclass gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items, and the shuffle items, reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /* Used for refresh progress */
    private MenuItem refreshItem;
    /**
     * progressPending records a request to show progress made before the refresh item existed;
     * refreshNeeded decides whether the menu keeps a refresh item at all.
     */
    private boolean progressPending;
    private boolean refreshNeeded;

    /**
     * Expands the refresh item's action view when the menu is built; otherwise the request waits
     * in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even when there is no item, so a cancelled refresh does not
     * expand the view later.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();

        // Play hands the playlist to the service and plays its current index, or index 0 without a
        // playlist.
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
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // Prev and next go to the service while it holds this playlist; otherwise only the
            // local index moves and the rows redraw.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // The shuffle indicator toggles between the two modes and confirms with a toast.
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves from the current repeat mode to the next one.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, ALL_TRACKS returns to
            // OFF; with no playlist the cycle starts from OFF.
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
            }
        }
    }

    /**
     * Reconciles cache entries for every playlist item with the files on disk and with the
     * service's playback, off the main thread. activity must be assigned before execute. The task
     * returns a Boolean telling whether any entry changed, and onPostExecute redraws the list only
     * then and only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1587280782_913ca96494 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean listUpdated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage availability gates keeping cached files; network availability gates
                // starting queued downloads.
                boolean cleanupCache = DeviceStatus.isStorageAvailable();
                boolean prefetchCache = DeviceStatus.isNetworkAvailable();
				if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, a placeholder item is compared
                    // instead, so isCurrentItem is decided against that placeholder.
                    AudioItem currentItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    /* See if the item's state has changed.
					 */
                    int count = activity.playlist.size();
                    // Cancellation is checked before each item so onStop can end a long pass
                    // early.
                    for (int i=0; i < count; ++i) {
						if (isCancelled())
							break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileName = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            // Only URIs the cache service knows are touched; other items skip
                            // straight to the current-item check below.
                            if (activity.audioCacheService.hasEntry(fileName)) {
								CacheItem entry = activity.audioCacheService.getCacheItem(fileName);

                                // A flagged entry keeps its flag only while storage is available and its
                                // file still exists; otherwise the flag is cleared.
                                if (entry.cached) {
                                    // clear the flag unless the cached file still exists
                                    if (!(cleanupCache && activity.cachedFileExists(entry.fileName))) {
                                        activity.audioCacheService.setEntryFlag(fileName, false);
                                        listUpdated = true;
                                    }

								} else {
                                    // A downloaded entry is flagged when storage is available and its
                                    // file exists, and is reset to NONE when the file is gone.
                                    if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Example: a DOWNLOADED entry with storage available and
                                        // its file present gets its flag set; if the file is gone
                                        // it is reset to NONE. Both count as a change.
                                        if (cleanupCache && activity.cachedFileExists(entry.fileName)) {
                                            activity.audioCacheService.setEntryFlag(fileName, true);
                                        } else {
                                            activity.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.NONE);
                                        }
                                        listUpdated = true;
                                    }
								}
								// The state is read from the entry fetched at the top of this
								// item.
								CacheItem.CacheState initialState = entry.state;
								if (prefetchCache &&
										initialState == CacheItem.CacheState.QUEUED) {
                                    // A queued entry starts downloading only when the network is
                                    // up and the item is downloadable and not a live stream.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
								} else if ((initialState == CacheItem.CacheState.PLAYING ||
										initialState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    // It's not the current item any more. Reset it
                                    activity.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.STOPPED);
                                    // Playback states left on an entry that is no longer current
                                    // are reset to STOPPED.
                                    listUpdated = true;
								}
							}
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // entry as it is.
                            if (isSamePlaylist && isCurrentItem) {
                                AudioService audioService = activity.audioService;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.STREAMING);
                                        listUpdated = true;
                                    } else {
                                        activity.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.PLAYING);
                                        listUpdated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.PAUSED);
                                    listUpdated = true;
                                }
                            }
						}
					}
				} else {
                    /* No audio service. Perform cache file cleanup only.
					 */
                    int count = activity.playlist.size();
                    // Without a service the pass only reconciles flags with files; continue skips
                    // items that need no change, so listUpdated turns true only on a real update.
                    for (int i=0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;

                            if (activity.audioCacheService.hasEntry(fileName)) {
                                CacheItem entry = activity.audioCacheService.getCacheItem(fileName);
                                if (entry.cached) {
                                    if (cleanupCache && activity.cachedFileExists(entry.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setEntryFlag(fileName, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cleanupCache && activity.cachedFileExists(entry.fileName)) {
                                        activity.audioCacheService.setEntryFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                listUpdated = true;
                            }
                        }
                    }
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return listUpdated;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds.
			boolean listUpdated = (Boolean)result;
			if (!isCancelled()) {
				if (listUpdated) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

    @Override
    public void onItemClick(int view) {
        // Negative positions are ignored; any other is played through playTrack.
        if (view < 0)
            return;
        playTrack(view);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // toggles the elapsed time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * The view is looked up lazily and kept, so calls made before the controls exist are silently
     * skipped.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Polls the service once a second while it plays, re-posting itself on the seek bar or else on
     * the time view; once playback stops the chain ends until updatePlaybackUi posts it again. A
     * position of -1 shows 0:00, and the seek bar's setProgress clamps -1 to its minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText(("0:00"));
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            } else {
                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText(("0:00"));
                }

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * True while the result dialog is meant to be visible; the dialog's OK and cancel handlers
     * reset it, and onCreate restores it.
     */
    boolean showingTrackInfo;

    /**
     * Texts for the result dialog, saved and restored so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item waiting for a lookup; non-null means one is pending, and it is parcelled into the
     * saved state so the lookup restarts after recreation.
     */
    AudioItem trackInfoItem;

    /**
     * Lookup currently running; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared against item URIs by differsFromLastBad and carried across recreation; volatile so
     * a write from another thread is seen by the main thread.
     */
    volatile String lastBad7Html;
    private boolean playlistExpandable;

    int trackInfoScrollY;

    /**
     * Clears the lookup state at once, then posts the dialog work to the handler, since callers
     * may not be on the main thread. The title is the item title, plus two line separators and the
     * song title when one is known; for "Radio" and "Song" on a system with newline separators it
     * reads "Radio\n\nSong". Artist, album and year are blanked so onPrepareDialog hides those
     * sections.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String lineSep = System.getProperty("line.separator");

                    // A null info, or the shared empty instance compared by reference, leaves only
                    // the item's own title and no station block.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    } else {
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSep + lineSep + info.getSongTitle();
                        }

                        StringBuilder sb = new StringBuilder();
                        // Station block: online when status is non-zero, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Scroll starts at the top for new content, and showingTrackInfo must be true
                    // before showDialog because onPrepareDialog fills the view only then.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_RESULT);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Entry point for the lookup listeners, which hold the activity but cannot reach the private
     * method.
     */
    static void showTrackInfoOf(Shoutcastradio_1587280782_913ca96494 owner, AudioItem item, ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    // Clears the finished lookup, as showTrackInfo does.
    static void clearTrackInfoTask(Shoutcastradio_1587280782_913ca96494 owner) {
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
    }

    // New texts start at the top of the dialog.
    static void resetTrackInfoScroll(Shoutcastradio_1587280782_913ca96494 owner) {
        owner.trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    static void removeTrackInfoDialog(Shoutcastradio_1587280782_913ca96494 owner) {
        owner.removeDialog(DIALOG_TRACK_INFO_RESULT);
    }

    /**
     * True for any non-null text other than lastBad7Html; with lastBad7Html null, every non-null
     * text counts as different.
     */
    private boolean differsFromLastBad(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and forgets the item, so
                        // no result dialog follows.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            case DIALOG_TRACK_INFO_RESULT:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog supplies its own container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel mark the dialog closed, so it is not reopened
                                // after recreation.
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
                return dialog;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, which is why the lookup starts here rather than in
        // onCreateDialog.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_RESULT:
                // Each section is shown only when its text is non-empty and hidden together with
                // its heading and divider otherwise; missing views are skipped.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll the scrollview after the layout is finished
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The saved offset is applied after layout, because scrolling before
                            // the text is measured would be clamped to zero.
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
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Live streams fetch station info unless the URI equals lastBad7Html, in which
                // case the dialog opens at once with empty info. Assets read their own metadata
                // from a file descriptor, and any other item is read from its URI.
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        if (differsFromLastBad(trackInfoItem.uri)) {
                            final AudioItem item = trackInfoItem;
                            trackInfoItem = item;

                            StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1587280782_913ca96494_StreamListener(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem item = trackInfoItem;
                        trackInfoItem = item;
                        Shoutcastradio_1587280782_913ca96494_TrackInfoListener listener = new Shoutcastradio_1587280782_913ca96494_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(listener);
                            trackInfoTask = task;

                            try {
                                String fileName = item.uri;
                                // Asset names are relative to the playlist folder; for folder
                                // "music" and uri "a.mp3" the asset opened is "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws IOException for a missing asset and also for one
                                // stored compressed in the package.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The dialog still shows the item's own title and description.
                                if (handler != null) {
                                    handler.post(new Shoutcastradio_1587280782_913ca96494_ResetRunnable(this, item));
                                }
                            }
                        } else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item there is nothing to look up; the posted runnable handles that
                    // case on the handler.
                    if (handler != null)
                        handler.post(new Shoutcastradio_1587280782_913ca96494_ErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Group id of the track info item, distinct from the request codes 1 to 4 used as the other
     * groups.
     */
    private static final int CONTEXT_MENU_MEDIA_INFO = 6;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 means no position was recorded, and the superclass
        // then handles the item.
        int position = item.getItemId();
        if (position == -1) {
            // long click was cancelled
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        Intent intent;
        switch (item.getGroupId()) {
            case REQUEST_RINGTONE:
                // Ringtone, notification and alarm requests first need the system write-settings
                // permission; without it the user is sent to the settings screen and
                // onActivityResult resumes with the stored position.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(REQUEST_RINGTONE, position);

                    } else {
                        requestWriteSettings(REQUEST_RINGTONE, position);
                    }
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(REQUEST_NOTIFICATION_SOUND, position);

                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case REQUEST_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(REQUEST_ALARM_SOUND, position);

                    } else {
                        requestWriteSettings(REQUEST_ALARM_SOUND, position);
                    }
                }
                break;

            case REQUEST_MODIFY_AUDIO_SETTINGS:
                if (shareAllowed) {
                    intent = null;

                    // Sharing one row builds its text with buildTrackText and falls back to the
                    // app name when that is empty.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackText = buildTrackText(audioItem);
                            if (trackText.length() == 0)
                                trackText = getString(R.string.listening_to, AppInfo.getAppName(this, appKey));

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            intent = sendIntent;
                        } else {
                            Toast.makeText(Shoutcastradio_1587280782_913ca96494.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Shoutcastradio_1587280782_913ca96494.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the item and shows the progress dialog, whose onPrepareDialog starts the
            // lookup.
            case CONTEXT_MENU_MEDIA_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Downloads the item, then plays it by firing a prepared play request when the
            // download ends.
            case 11:
                // download the item, then play it
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because PendingIntents
                        // that differ only in extras would otherwise be treated as the same one
                        // and replace each other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        // The playlist id, manager action prefix and a load request for the saved
                        // JSON travel with the play request so the service can restore this
                        // playlist when it acts on it.
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1587280782_913ca96494_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1587280782_913ca96494_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1587280782_913ca96494_playlist.json");
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // an intent starts the service with the URI and the auto-play request.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // download the item
                if (playlist != null) {
                    // Downloading without play applies only to downloadable items that are not
                    // live streams; the cache service is reached by binding or, when not bound, by
                    // an intent.
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // cancel the download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Both play and continue simply play the row through playTrack.
            case 14:
            case 15:
                // play or continue
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track; other rows are left alone.
                    boolean serviceIsSame = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (serviceIsSame && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null,
                                Shoutcastradio_1587280782_913ca96494.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // stop
                if (audioService != null && playlist != null) {
                    boolean serviceIsSame = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (serviceIsSame && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null,
                                Shoutcastradio_1587280782_913ca96494.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                // clear the cached entry, stopping the item first if it is playing
                if (audioService != null && playlist != null) {
                    // If the row is the current track on this playlist, playback stops before its
                    // cache entry size is set to 0; any other row only has its size reset, which
                    // needs the cache service. The list redraws only when something was reset.
                    boolean deleted = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setEntrySize(playlist.getUri(position), 0);
                        }
                        deleted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntrySize(playlist.getUri(position), 0);
                        deleted = true;
                    }
                    if (deleted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
					}
				}
				break;

            case 19:
                // delete the cached file
                if (playlist != null) {
                    // Deleting the cached file goes to the bound service when there is one and
                    // otherwise starts it with a DELETE intent.
                    audioItem = playlist.getItem(position);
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
				// Group ids not handled here return the superclass's answer; every handled group
				// returns true even when its checks skipped the action.
				return super.onContextItemSelected(item);
        }
        return true;
	}

    /**
     * One Toast is reused, so rapid messages replace the shown text instead of queuing behind each
     * other.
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
     * Example: title "T" with artist "A" and year "Y" gives "T (A, Y)"; with only album "B" it
     * gives "T (B)"; with none of the three just "T". The URI is appended after a space when the
     * item shows its URL, and an item without a title uses its URI alone. The result is always
     * wrapped in the listening_to string.
     */
    private String buildTrackText(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackText = title;
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear)
                            trackText += ", " + year;

                    } else if (hasAlbum) {
                        trackText += album;
                        if (hasYear)
                            trackText += ", " + year;
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                } else {
                    trackText = title;
                }
                if (audioItem.showsUrl()) {
                    if (trackText.length() > 0)
                        trackText += " ";
                    trackText += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    trackText = audioItem.uri;

            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * False without a bound cache service or with an empty path; otherwise the entry's path from
     * the cache service is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getEntryPath(path)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. A service
     * playlist that differs from the local field but matches newPlaylist lends its current index:
     * if that index no longer points at the service's current item, the item is searched in
     * newPlaylist, first by item and then by URI. Example: the service says index 3, its item at 3
     * no longer matches, and the current item sits at 5 in the new list, so index 5 is selected.
     * Callers assign the field before calling, so the field and newPlaylist are the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.equals(playlist)) {
                // A service playlist that does not match is left alone and the service keeps it.
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;
                // keep the service's current track selected in the new playlist
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(currentIndex))
                    newPlaylist.setCurrentIndex(currentIndex);
            }
            // The playback state follows the service whenever it holds a playlist, matching or
            // not.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Creates the adapter once, later only swaps its playlist, then restores the scroll position.
     * Auto-play runs here only when both the playlist and the service are ready; otherwise
     * onServiceConnected does it.
     */
    private void updateList() {
        if (recyclerView == null)
            return;

        // Set a new adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    Shoutcastradio_1587280782_913ca96494.this,
                    playlist, R.layout.audio_list_row_shoutcastradio_1587280782_913ca96494));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

            // Auto-play starts when the service is stopped, or when it is paused on another
            // playlist; a pause on this playlist is left alone.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameAsService)) {
                // autoPlayTrack is cleared whether or not it played, so it never fires twice.
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;

        } else if (autoPlayFirst) {
            boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameAsService)) {
                playTrack(0);
            }
        } else {
            // Without any auto-play request there is nothing more to do.
            return;
        }
        autoPlayFirst = false;
    }

    /**
     * True whenever the service holds a playlist matching the local one, in any playback state,
     * not only while playing.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Acts only while the service holds this playlist. The title is written only when no title
     * view is cached, the time shows the service position or 0:00, and while playing the progress
     * chain is restarted.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isServicePlayingPlaylist())
            return;
        if (audioService.hasTrack()) {
            if (titleView == null) {
                setTitleText(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String timeString;
            if (position != -1) {
                timeString = TimeFormatter.format(position);
            } else {
                timeString = "0:00";
            }
            setCurrentTimeText((timeString));

            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Removing queued ticks first keeps a single polling chain running even when
                    // this is called repeatedly.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setCurrentTimeText(("0:00"));
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && isServicePlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (!isPlayingPlaylist) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (!isPlayingPlaylist) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is assumed to have a phone; PHONE_TYPE_NONE marks
        // one without a phone radio.
        if (telephonyManager == null)
            return true;
        int phoneType = telephonyManager.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 the write-settings permission is fixed at install, so writing counts as
        // allowed; from 23 on it is a user toggle read through Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * The second parameter is the track position, stored as pendingRingtoneType. OK opens the
     * system screen for this package, and onActivityResult picks up from there.
     */
    private void requestWriteSettings(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The grant is read back with canWriteSettings rather than from resultCode; with it,
            // the stored request goes on to the storage permission step, and without it the
            // request is dropped.
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                        requestSetRingtone(pendingRequestCode, pendingRingtoneType);

                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument;
     * cancelListener covers dismissals without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Shoutcastradio_1587280782_913ca96494.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    private static boolean isExternalStorageMounted() {
        // Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(Shoutcastradio_1587280782_913ca96494.this, "material");
    }

    /**
     * The playlist goes to the manager through a static setter, since the intent carries only the
     * file name, so the setter must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.action.SAVE", null, this,
                Shoutcastradio_1587280782_913ca96494_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1587280782_913ca96494_playlist.json");

        Shoutcastradio_1587280782_913ca96494_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hands the manager a playlist carrying this list's id, source, modes and owner, plus the
     * resource ids of the track arrays it fills in from. The manager saves the result and answers
     * with PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, either of which ends the refresh
     * indicator started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Shoutcastradio_1587280782_913ca96494_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Shoutcastradio_1587280782_913ca96494/radio_playlist_20";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1587280782_913ca96494_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1587280782_913ca96494_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1587280782_913ca96494_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1587280782_913ca96494_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1587280782_913ca96494_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
			"Shoutcastradio_1587280782_913ca96494_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }
}
