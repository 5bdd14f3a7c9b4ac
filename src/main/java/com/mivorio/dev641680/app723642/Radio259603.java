/*
 * Shows a fixed radio playlist in a list and drives playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloaded copies of the tracks. onCreate either asks
 * Radio259603_PlaylistManager to load a saved playlist or builds one from resource arrays; the
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts then hand the result to syncPlaylist, setupList
 * and the service. onStart binds both services and registers three local receivers, and onStop
 * saves the playlist, unbinds and unregisters them. currentPlaylist, audioService and the one-shot
 * autoPlayTrack and playOnStart flags are shared by these paths, and whichever path first sees
 * both a playlist and a service consumes the flags.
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

public class Radio259603 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * reader here.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();
    /**
     * Last text written through setTitleText; it is saved in instance state and compared with the
     * no_track string to decide whether a stop or a now-playing update should blank the title.
     */
    private String statusText;
    /**
     * Carries every broadcast this activity listens to; fetched once in onCreate, so onStart and
     * onStop must run after it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist currentPlaylist;
    private CacheCallbacks cacheCallbacks;
    private CacheSyncTask cacheSyncTask;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; it is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int appColor = -1;
    /**
     * These three codes serve twice: as the permission request code and as the pending type that
     * requestAndSetRingtone and onRequestPermissionsResult map to a RingtoneManager sound type.
     */
    private final static int SET_RINGTONE_PERMISSION_CODE = 1;
    private final static int SET_NOTIFICATION_SOUND_PERMISSION_CODE = 2;
    private final static int SET_ALARM_SOUND_PERMISSION_CODE = 3;
    /**
     * The sound request waiting on a storage permission or the write-settings screen; -1 in either
     * field means none. Every denial, cancel and completed request sets both back to -1.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;


    /**
     * True only on a fresh launch that did not come from a notification; it makes playTrack(0) run
     * once the playlist and the service are both present, and is then cleared.
     */
    private boolean playOnStart;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it wins over playOnStart
     * and is reset to -1 after its first use so a reconnect does not restart playback.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track info dialog is shown; set in showTrackInfo, cleared by the dialog's OK
     * button or cancel, and kept across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog, read from the live view in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running track info lookup; onDestroy and the progress dialog's cancel stop it with
     * cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI passed to differsFromLastBadHtml; volatile so a write from another thread is seen by the
     * thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being looked up; a non-null value restored in onCreate makes the playlist
     * load use a max age of 0.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when the activity is being retained across a configuration change and reset on every
     * pause.
     */
    private boolean retaining;
    /**
     * A refresh spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for an expandable playlist.
     */
    private boolean needRefresh;
    /**
     * Whether the resource arrays describe a playlist that the manager must expand; it decides
     * whether onStop saves the playlist and onRestart refreshes ads.
     */
    private boolean playlistExpandable;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    private boolean cacheBound;
    /**
     * Reused by showMessage so a new message replaces the text of the one on screen instead of
     * queueing a second toast.
     */
    private Toast toast = null;

    /**
     * Last swatch colour from onToolbarSwatchReady, applied to the music controls background.
     */
    private int toolbarSwatch;

    /**
     * Control tint and its secondary shade; both keep these defaults until applyToolbarColor
     * resolves a colour.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * serviceBound is true while connected; serviceBinding marks a bind request in flight so
     * onStart and playTrack do not bind twice. onStop clears both only when a connection exists.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the sound and share entries of the context menu; each is checked both when the
     * menu is built and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the menu.
     */
    private boolean showShareAction = false;

    /**
     * Receives the AudioService binding; on connect it reconciles the service's playlist with the
     * one this activity shows and consumes the auto-play flags.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder only carries a reference to the service; the null checks below cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation so the controls reflect whatever the service
            // is already doing.
            updateNowPlaying();
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            // Keep service playlist in sync with the currently expanded playlist
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like none: this activity's playlist takes
                // its place without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist assigned or the playlist is empty - set one up
                    audioService.setPlaylist(currentPlaylist);
                    // Player type 3 is written everywhere this activity hands a playlist or
                    // command to the service.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance keeps the current index and playback state
                    // the service maintains visible in the list.
                    currentPlaylist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(servicePlaylist);
                }

                // An explicit auto-play track from the launching intent wins over playOnStart;
                // both flags are cleared so a later reconnect does not restart playback. Either
                // plays only on an empty service, or on this playlist while stopped.
                boolean mayPlay = servicePlaylist == null || servicePlaylist.size() == 0
                        || currentPlaylist.isSamePlaylist(servicePlaylist) && audioService.isStopped();
                // Example: launched with AutoPlayTrack 2 while the service is empty, mayPlay is
                // true, so playTrack(2) runs and both flags clear; with the service playing
                // another playlist, mayPlay is false and the flags still clear.
                if (autoPlayTrack >= 0) {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnStart = false;
                }
                else if (playOnStart && mayPlay) {
                    playTrack(0);
                }

                // Cleared even when mayPlay was false, so the request is not replayed by setupList
                // or a later reconnect.
                playOnStart = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is dropped; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding and starts a CacheSyncTask to reconcile cache entries
     * with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The main cache file is selected before the activity's own file is merged into it, so
            // the sync task that follows sees both sets of entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Radio259603_cache.dat");
            // A new task per connection; onStop cancels it and drops the reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio259603.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Drops the callbacks tied to the lost connection.
            cacheCallbacks = null;
        }
    };

    /**
     * Turns AudioService broadcasts into UI updates; every action is ignored unless the service
     * holds this activity's playlist, so another playlist's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive())
                return;

            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {

                    // A track being prepared starts from zero: the seek bar and the time text
                    // reset and any paused blink stops.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused keeps the position but makes the time text blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stopped player blanks the title unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                }

                // Rows are redrawn after every state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value feeds the seek bar and the formatted time; a missing
                // extra reads as 0.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; a stopped service that already shows
                // some other text gets a blank title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title; the previous text stays otherwise.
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
     * Reacts to the playlist manager: a loaded or expanded playlist becomes currentPlaylist, a
     * missing saved file triggers an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so the service playlist is compared
                // with the playlist shown until now; null counts as ready.
                boolean readyToPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // Repeat is forced off, while getShuffleMode still reads the old playlist, so the
                // shuffle setting carries over into the new one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps its result in a static slot; a null there leaves the current
                // list untouched.
                Playlist expandedPlaylist = Radio259603_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Copies the service's position into the new playlist, shows it, then writes
                    // it back to the saved file, in that order.
                    syncPlaylist(currentPlaylist);
                    setupList();
                    savePlaylistToFile();
                    if (readyToPlay) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be read, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED but without saving here, since expandPlaylist
                // asked the manager to save after expanding; the spinner stops even when no
                // playlist came back.
                boolean readyToPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio259603_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    setupList();
                    if (readyToPlay) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Each tick shows or hides the time text and flips blinkVisible, producing the paused blink;
     * stopBlink makes the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;

            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity; the track info paths use it to run dialog
     * work on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once per 1000 ms while it plays, reposting itself on the seek bar
     * or, lacking one, on the time view; the chain ends on the first run where the service is not
     * playing.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Back from the system write-settings screen: if permission is now granted the pending sound
     * request is retried through the storage permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case ACTION_REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingItemIndex != -1) {
                        requestAndSetRingtone(pendingType, pendingItemIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Remembers the request, then asks the user to grant write-settings; OK opens the system
     * screen for this package and the result returns to onActivityResult, while any other button
     * or a cancel drops the request.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                        startActivityForResult(intent, ACTION_REQUEST_MANAGE_WRITE_SETTINGS);
                        break;

                    default:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener,
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * The same listener serves OK and Cancel; it tells them apart by the button id it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Seeds the manager's static slot with an item-less playlist that carries the id, modes and
     * owner, then sends the resource array ids so the manager service fills in the tracks. The
     * outcome arrives as PLAYLIST_EXPANDED or ERROR, and the spinner starts now.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio259603_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio259603/radio_playlist_38";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = Radio259603.this.getClass().getName();
        Radio259603_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Radio259603_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio259603_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio259603_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio259603_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio259603_playlist.json");
        // Asks the manager to save the expanded playlist, which is why PLAYLIST_EXPANDED does not
        // save it again.
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Writes currentPlaylist to the playlist file through the manager service.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.action.SAVE", null,
                this, Radio259603_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio259603_playlist.json");

        // The playlist goes into the manager's static slot before the service starts, because the
        // service only receives a file name.
        Radio259603_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Creates the list adapter on first use and afterwards only swaps its playlist, restores the
     * saved scroll row, and consumes the auto-play flags if the service is already connected;
     * otherwise onServiceConnected consumes them.
     */
    private void setupList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // Initial setup
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_radio259603);

            recyclerView.setAdapter(playlistAdapter);
        }
        else {
            // Update existing adapter with new playlist
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(currentPlaylist);
        }

        restoreScrollPosition();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // samePlaylist is true when the service already holds this same
                // playlist. A paused service is then resumed by the user rather than restarted
                // here.
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on another playlist, so playTrack runs; paused on
                // this same playlist it is left for the user to resume; stopped it always plays.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (playOnStart) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }

            // Cleared only when a service was available; without one the flag waits for
            // onServiceConnected.
            playOnStart = false;
        }
    }

    /**
     * Moves the playlist to index, hands the playlist to the service and sends a play intent for
     * that index. Nothing reaches the service when the adapter has no item at index or the service
     * is not connected.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(index);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
            startService(playIntent);

            // updateNowPlaying writes the title only while trackTitleView is null, so clearing it
            // makes the new track's text appear.
            trackTitleView = null;
            // Not yet connected: bind with the play intent and let onServiceConnected update the
            // controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    /**
     * A negative index is ignored; other indices play directly.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);

        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's id is the row index, so onContextItemSelected can find the track; the group
     * id picks the action and must match the constants there.
     */
    @Override
    public void onItemContextMenu(ContextMenu contextMenu, int index) {

        // An invalid index or a missing playlist shows no menu at all.
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(index)) {
            return;
        }

        final int GROUP_RINGTONE = 1;
        final int GROUP_NOTIFICATION = 2;
        final int GROUP_ALARM = 3;
        final int GROUP_SHARE = 4;
        final int GROUP_INFO = 6;

        AudioItem item = currentPlaylist.getItem(index);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);

            // Track info is offered only when the row has an item; the header falls back to a
            // generic title otherwise.
            contextMenu.add(GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones also need the device to have a phone radio.
        if (ringtoneEnabled && isPhoneCapable())
            contextMenu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            contextMenu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            contextMenu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            contextMenu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);

    }

    /**
     * Below API 23 no separate grant exists, so writing settings always counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Sets a sound once storage permission is held. Without it, either a rationale dialog or a
     * direct request follows, both using type as the request code so onRequestPermissionsResult
     * can pick the sound type; with it, setAsSound runs at once and the pending fields clear.
     */
    private void requestAndSetRingtone(final int type, final int itemIndex) {

        pendingType = type;
        pendingItemIndex = itemIndex;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pendingType field as the request code; it still holds
                                // type unless another request replaced it while the dialog was
                                // open.
                                ActivityCompat.requestPermissions(Radio259603.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // A type outside the three codes sets nothing but still clears the pending request.
            switch (type) {
                case SET_RINGTONE_PERMISSION_CODE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_SOUND_PERMISSION_CODE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_SOUND_PERMISSION_CODE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Runs the action picked from a row's context menu; the item id is the row index and the group
     * id selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int GROUP_RINGTONE = 1;
        final int GROUP_NOTIFICATION = 2;
        final int GROUP_ALARM = 3;
        final int GROUP_SHARE = 4;
        final int GROUP_INFO = 6;
        final int GROUP_DOWNLOAD_AND_PLAY = 11;
        final int GROUP_DOWNLOAD = 12;
        final int GROUP_CANCEL_DOWNLOAD = 13;
        final int GROUP_PLAY = 14;
        final int GROUP_PLAY_ALT = 15;
        final int GROUP_PAUSE = 16;
        final int GROUP_STOP = 17;
        final int GROUP_CLEAR_CACHE = 18;
        final int GROUP_DELETE = 19;

        final int index = item.getItemId();
        // Items without a row index belong to the base class.
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {

            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // lookup for it.
            case GROUP_INFO:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case GROUP_DOWNLOAD_AND_PLAY:
                // Only downloadable, non-live items can be fetched. A play intent for the row is
                // wrapped in a PendingIntent that the cache service receives with the download
                // request.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per download keeps PendingIntents for different
                        // rows from being matched to one another, since Android treats pending
                        // intents with equal request code and equal intent as the same one.
                        int code = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX", Radio259603_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);

                        // The play intent also carries a pending intent that starts the manager's
                        // load of the saved playlist file.
                        Intent loadIntent = Radio259603_PlaylistManager.createLoadIntent(this, "Radio259603_playlist.json");
                        intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplay = PendingIntent.getService(this, code, intent, 0);
                        if (autoplay != null) {
                            // A connected cache service is called directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with the same extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplay);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", autoplay);
                                startService(downloadIntent);
                            }

                            String label = getEventName();
                            String activity = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_DOWNLOAD:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same split as download-and-play: an intent when the cache service is not
                        // connected, a direct call when it is.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a connected cache service; nothing happens otherwise.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case GROUP_PLAY:
            case GROUP_PLAY_ALT:
                playTrack(index);

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                break;

            case GROUP_PAUSE:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds.
                if (audioService != null &&
                        currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case GROUP_STOP:
                if (audioService != null &&
                        currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // A row that is playing is stopped before its cache entry size is set to 0; other rows
            // only need a connected cache service. The list is redrawn when either path ran.
            case GROUP_CLEAR_CACHE:
                boolean deleted = false;
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setEntrySize(currentPlaylist.getUri(index), 0);
                        deleted = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setEntrySize(currentPlaylist.getUri(index), 0);
                        deleted = true;
                    }

                    if (deleted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the row's cached copy, through a DELETE intent when the cache service is not
            // connected.
            case GROUP_DELETE:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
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

            // Write-settings permission is checked first; only then does requestAndSetRingtone
            // check storage permission. Notification and alarm sounds follow the same two steps.
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(SET_RINGTONE_PERMISSION_CODE, index);
                    } else {
                        requestWriteSettings(SET_RINGTONE_PERMISSION_CODE, index);
                    }
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(SET_NOTIFICATION_SOUND_PERMISSION_CODE, index);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION_SOUND_PERMISSION_CODE, index);
                    }
                }
                break;

            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(SET_ALARM_SOUND_PERMISSION_CODE, index);
                    } else {
                        requestWriteSettings(SET_ALARM_SOUND_PERMISSION_CODE, index);
                    }
                }
                break;

            // Shares the row's now-playing text as plain text, falling back to a listening-to text
            // naming the app, or shows an error when the playlist or item is missing.
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_CODE: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_SOUND_PERMISSION_CODE: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_SOUND_PERMISSION_CODE: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones only, a phone radio; the first failure shows a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(index))
                    audioItem = currentPlaylist.getItem(index);
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (isPhoneCapable() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Radio259603.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With no TelephonyManager the device is treated as phone-capable; otherwise only
     * PHONE_TYPE_NONE counts as incapable.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            phoneCapable = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return phoneCapable;
    }

    /**
     * Names a sound type for user messages; any type but the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The spinner lives in the refresh item's action view; before the menu exists the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Also clears the deferred request so a later menu creation does not start the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio259603_activity_title);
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

    /**
     * The pause button shows only while playing this activity's own playlist, the play button
     * otherwise; both are looked up lazily because the control layout is inflated from a stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPause = isPlaying && isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * True only when both are present and the service holds the same playlist as the one shown
     * here; nearly all UI updates from the service depend on this.
     */
    private boolean isPlaylistActive() {
        boolean active =
                audioService != null &&
                        currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        return active;
    }

    /**
     * True when a cache service is connected and a file exists at the path it gives for the key;
     * null, empty or an unconnected service give false.
     */
    private boolean isCachedFile(String fromUri) {
        if (audioCacheService != null) {
            if (fromUri != null && !fromUri.isEmpty()) {
                File cachedFile = new File(audioCacheService.getEntryPath(fromUri));
                return cachedFile.exists();
            }
        }

        return false;
    }

    /** true when the URI is not the last one that returned bad HTML */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Request code for the write-settings screen; it is kept apart from the 1 to 3 sound codes.
     */
    private final static int ACTION_REQUEST_MANAGE_WRITE_SETTINGS = 50;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showTrackInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio259603_activity_title);

        // The inflated controls keep the id from their own layout because the inflated id is set
        // to NO_ID.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            View root = controlStub.inflate();
            if (root == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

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

        // Must exist before setupList, which returns early without a list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1)
            appColor = AppInfo.getAppNameResId(this);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A lookup that was under way at save time marks showTrackInfo, which sets the load's
            // max age to 0 below.
            if (trackInfoItem != null)
                showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean(STATE_START_REFRESH);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A recreated activity ignores the launch extra so a rotation does not replay the
            // auto-play.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from a notification gives false; a fresh launch from elsewhere
        // gives true; any recreation gives false.
        playOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is already busy no new load starts; its broadcast will deliver the
        // playlist.
        boolean expanding = Radio259603_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio259603_track_types,
                    R.array.Radio259603_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, sent as MAX_AGE_MILLISECS; it is 0
                // when a track info dialog was shown or being prepared.
                long loadMaxAge = showingTrackInfo || showTrackInfo ? 0 : 24 * 60 * 60 * 1000;

                Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.action.LOAD", null, this,
                        Radio259603_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                        "Radio259603_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", loadMaxAge);
                startService(loadIntent);
            } else {
                // A playlist that needs no expansion is built at once from the resource arrays
                // with the same id string that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio259603/radio_playlist_38";
                builder = builder.fromResources(this,
                        R.array.Radio259603_track_files,
                        R.array.Radio259603_track_titles,
                        R.array.Radio259603_track_descriptions,
                        R.array.Radio259603_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = Radio259603.this.getClass().getName();
                currentPlaylist = builder.build();

                setupList();
            }
        } else {
            // With the manager busy, a fresh launch recomputes both flags, while a recreation
            // keeps the saved values.
            if (savedInstanceState == null) {
                needRefresh = Playlist.isExpandable(this,
                        R.array.Radio259603_track_types,
                        R.array.Radio259603_track_files);
                playlistExpandable = needRefresh;
            }
            // The spinner is shown only for an expansion, not for a plain load.
            if (Radio259603_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarColor take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload receives the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any track info lookup so it cannot report into a destroyed activity, and drops the
     * service reference that onServiceDisconnected keeps.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (currentPlaylist != null)
                shuffleMode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Shared preference file where the shuffle and repeat modes are kept.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to both the shown playlist and the service's playlist, which can be
     * separate objects, then stores its name under PLAYLIST_MODE with a blocking commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        // Persist the new shuffle mode
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showMessage(message);
    }

    /**
     * Repeat mode goes to the service through its setter and to the shown playlist directly, then
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        // Persist the new repeat mode
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showMessage(message);
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showMessage(String message) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.refresh:
                // The scroll row is saved first, because setupList restores it from preferences
                // when the expanded playlist arrives.
                saveListState();
                expandPlaylist();

                String label = getEventName();
                String activity = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String nowPlayingText = "";
                // With a loaded track the text is the service's now-playing title inside the
                // listening-to string, followed by a space and the URI when the item shows its
                // URL; the no-track title counts as none.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // Without a service track the playlist's current item is described, provided
                    // an index is set.
                    nowPlayingText = getNowPlayingText(currentPlaylist.getCurrentItem());
                }

                // Both sources empty: the text names the app instead.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.goto_current_track:
                // Only shows a message; it never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    // only handles buttons in the player buttons layout - menu items are handled in onOptionsItemSelected
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                // Without a playlist the play request names index 0.
                int index = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio259603.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio259603.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio259603.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.next) {
            // Another playlist is playing, so only the local selection moves and the rows are
            // redrawn; the service is left alone.
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio259603.this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves from the playlist's current mode to the next one.
            Playlist.RepeatMode curRepeat = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            // Example: OFF becomes ONE_TRACK, then ALL_TRACKS, then OFF again, each with its own
            // message.
            switch (curRepeat) {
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
     * Saves the track info state and the refresh flags that onCreate restores; the dialog's scroll
     * offset is read from the live view only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);

        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_REFRESH, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's playback state name
     * and current index, in this activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
                firstIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstIndex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the row that setupList restores current.
        saveListState();

        retaining = false;
    }

    /**
     * Starts the blink that marks a paused track.
     */
    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlink() {
        // Stopping also forces the time text visible so it does not stay hidden in the off phase.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds both services unless already bound or binding, registers the three receivers if onStop
     * removed them, and refreshes the controls from the current service state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The service is bound with a START action and player type 3.
            Intent broadcastIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
            broadcastIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            bindService(broadcastIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not connected; cacheBound is set only by its
        // connection callback.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters them and nulls the fields so
        // each start registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateNowPlaying();
    }

    /**
     * Hands updatePlaylist to the service, carrying over the service's position when the service
     * holds the same playlist in another object; a different playlist in the service is left
     * untouched.
     */
    private void syncPlaylist(Playlist updatePlaylist) {
        if (audioService != null && updatePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not equal currentPlaylist, the current index
                // must be found again in updatePlaylist.
                if (!servicePlaylist.equals(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(updatePlaylist))
                        return;

                    int foundCurrent = servicePlaylist.getCurrentIndex();
                    // Example: the service playlist's index 4 holds item B but the service plays
                    // item A, so A is searched in updatePlaylist by item and then by URI, and the
                    // index found, say 6, is applied.
                    if (foundCurrent == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(foundCurrent), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            foundCurrent = updatePlaylist.indexOf(item);
                            if (foundCurrent == -1) {
                                foundCurrent = updatePlaylist.indexOfUri(item.uri);
                            }
                        } else
                            foundCurrent = -1;
                    }

                    // An index of -1 or outside the list leaves updatePlaylist's own current index
                    // unchanged.
                    if (updatePlaylist.isValidIndex(foundCurrent))
                        updatePlaylist.setCurrentIndex(foundCurrent);
                }

                // The new playlist reports the service's playback state.
                updatePlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which then takes this one.
            audioService.setPlaylist(updatePlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the listening-to text for an item. Example: title T, album A, no artist, year Y gives
     * T (A, Y), and the URI follows after a space when the item shows its URL. An empty title
     * falls back to the URI alone, and a null item gives an empty name, still wrapped in the
     * listening-to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            if (audioItem.title == null || audioItem.title.length() == 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                nowPlayingText = audioItem.title;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist)
                            nowPlayingText += ", " + artist;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.showsUrl()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    private void setTitleText(String titleText) {
        // Stores the text even when the title view is not found, so it can be saved and restored.
        statusText = titleText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /**
     * The seek bar is looked up lazily because onStop drops the reference.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Only acts when the service holds this playlist. The title is written only when
     * trackTitleView is null, the time shows the service position or 0:00, polling starts while
     * playing, and the buttons follow the playing state.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistActive()) {

            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTitleText(title);
                }

                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                // Polling depends on the time view; progressRunnable keeps itself going from here.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Ads refresh only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
            AdManager.refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio259603_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only while connected; a bind still in flight is left as it is.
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

        // Cleared so updateNowPlaying rewrites the title after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapsing the spinner here keeps it from showing when the activity returns.
        stopRefreshProgress();
    }

    /**
     * Dialog ids for showDialog, followed by the keys for saved instance state.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    private final static String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String STATE_START_REFRESH = "StartProgressWhenActionReady";
    private final static String STATE_NEED_REFRESH = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_STATUS_TEXT = "StatusText";
    /**
     * Intent extra naming the track to play when the activity is launched.
     */
    private final static String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * For the track info dialog each field fills its text and shows its heading, rule and text, or
     * hides all three when the field is empty. For the progress dialog it starts the lookup that
     * suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));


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

                            // The scroll is posted so it runs after the new text has been laid
                            // out.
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
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // Live streams get station info from StreamInfoTask, unless their URI equals
                    // lastBadHtml, in which case the dialog opens at once with empty station info.
                    if (audioItem.type.isLiveStream()) {
                        if (differsFromLastBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            StreamInfoTask task = new StreamInfoTask(new Radio259603StreamInfoListener(this, audioItem));
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                        break;
                    }

                    trackInfoItem = audioItem;
                    Radio259603TrackInfoListener listener = new Radio259603TrackInfoListener(this, audioItem);

                    // Assets are read through a file descriptor by MetadataLoader; other items go
                    // to StreamTrackInfoTask by URI.
                    if (audioItem.isAsset()) {
                        MetadataLoader task = new MetadataLoader(listener);
                        trackInfoTask = task;
                        try {
                            String assetFile = audioItem.uri;
                            // The asset path is built from the playlist's folder, if the playlist is
                            // loaded.
                            String playlistFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // Example: folder f and uri a.mp3 give f/a.mp3; a null or empty folder
                            // leaves the uri as it is.
                            if (playlistFolder != null && !"".equals(playlistFolder))
                                assetFile = playlistFolder + "/" + assetFile;
                            AssetFileDescriptor fd = getAssets().openFd(assetFile);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened the lookup state clears and a
                            // fallback runnable is posted for this item.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio259603TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                } else {
                    // No item to look up: an error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Radio259603TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Builds the track info dialog around a freshly inflated view kept in trackInfoView for
     * onPrepareDialog, and an indeterminate progress dialog for the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog closed so it is not reopened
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
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the lookup and removes the dialog so the
                        // next showDialog builds it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Lets the listener classes outside this class open the dialog through the private
     * showTrackInfo.
     */
    static void showTrackInfoDialog(Radio259603 radio, AudioItem item, ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    // Clears the finished lookup, as showTrackInfo does.
    static void clearTrackInfo(Radio259603 radio) {
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
    }

    // New texts start at the top of the dialog.
    static void refreshTrackInfoViews(Radio259603 radio) {
        radio.trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    static void prepareTrackInfoDialog(Radio259603 radio) {
        radio.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Clears the lookup state at once, then on the handler's thread removes the progress dialog,
     * fills the fields, resets the scroll and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    applyTrackInfo(audioItem, shoutcastInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and, when real station info is given, from it too.
     * Artist, album and year are always emptied, so onPrepareDialog hides those rows.
     */
    private void applyTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        // The shared empty instance counts as no station info.
        boolean getShoutcast = shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty();

        if (getShoutcast) {
            // The platform line separator; two in a row put a blank line between the item title
            // and the song title.
            String track = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + track + track + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // A status of 0 shows as offline, any other value as online.
            boolean isOnline = shoutcastInfo.status != 0;
            int onlineStringId = isOnline ?
                    R.string.metadata_status_online : R.string.metadata_status_offline;

            trackInfoShoutcast =
                    getString(onlineStringId) + track +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                            track +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + track +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + track +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the text colour is applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarSwatch);
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // -1 takes the text color from the toolbar theme
    private void applyToolbarColor(int textColor) {

        // When the theme gives no toolbar style, themeColor keeps its previous value, which starts
        // as the default set on the field.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = textColor;
            }
        } else {
            themeColor = textColor;
        }

        // The accent defaults to the main colour and becomes the theme's secondary text colour
        // when the theme resolves.
        accentColor = themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), themeColor);

        // Looked up afresh on each call instead of using the cached button fields, so it works
        // before those are set.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(themeColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(themeColor);
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Walks the shown playlist in the background and brings each cache entry in line with the
     * files on storage and with what the service is playing; it reports whether any entry changed
     * so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Set before execute; the task reads the activity's playlist and services through it.
         */
        Radio259603 radio;

        @Override
        protected Boolean doInBackground(Object... tasks) {
            boolean changed = false;
            // Without a playlist or a connected cache service nothing is checked and the result is
            // false.
            if (radio.currentPlaylist != null && radio.audioCacheService != null) {
                boolean cacheEnabled = DeviceStatus.isStorageAvailable();
                boolean cacheSaveAll = DeviceStatus.isNetworkAvailable();

                if (radio.audioService != null) {
                    boolean isCurrentPlaylist = radio.currentPlaylist.isSamePlaylist(radio.audioService.getPlaylist());
                    // Outside the service's playlist the empty item stands in, so no row counts as
                    // current.
                    AudioItem currentItem = isCurrentPlaylist ?
                            radio.audioService.getCurrentItem() : AudioItem.empty();

                    int length = radio.currentPlaylist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem audioItem = radio.currentPlaylist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String fromUri = audioItem.uri;

                        // Make sure the CacheItem's CacheState is correct
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        // Items without a cache entry skip the reconciliation and go straight to
                        // the current-item check below.
                        boolean isCached = radio.audioCacheService.hasEntry(fromUri);
                        if (isCached) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);
                            // An entry flagged as cached loses the flag when storage is
                            // unavailable or its file is gone.
                            if (cacheItem.cached) {
                                if (!cacheEnabled || !radio.isCachedFile(cacheItem.fileName)) {
                                    radio.audioCacheService.setEntryFlag(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!cacheEnabled || !radio.isCachedFile(cacheItem.fileName)) {
                                    radio.audioCacheService.setEntryStatus(fromUri, CacheItem.CacheState.NONE);
                                } else {
                                    radio.audioCacheService.setEntryFlag(fromUri, true);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads start only while the network is available.
                            if (cacheSaveAll && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    radio.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // An entry still marked playing or streaming is reset to STOPPED
                                // unless it is the item the service is on.
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    radio.audioCacheService.setEntryStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item takes the service's live state; for any state other
                        // than playing or paused the item is skipped.
                        if (isCurrentPlaylist && isCurrentItem) {
                            CacheItem.CacheState cacheState;
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming())
                                    cacheState = CacheItem.CacheState.STREAMING;
                                else
                                    cacheState = CacheItem.CacheState.PLAYING;
                            } else if (radio.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                // Ignore other playback states
                                continue;
                            }

                            radio.audioCacheService.setEntryStatus(fromUri, cacheState);

                            changed = true;
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no playback states are
                    // touched.
                    int length = radio.currentPlaylist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem audioItem = radio.currentPlaylist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String fromUri = audioItem.uri;

                        boolean isCached = radio.audioCacheService.hasEntry(fromUri);
                        if (isCached) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.cached) {
                                if (!cacheEnabled || !radio.isCachedFile(cacheItem.fileName)) {
                                    radio.audioCacheService.setEntryFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!cacheEnabled || !radio.isCachedFile(cacheItem.fileName)) {
                                    radio.audioCacheService.setEntryStatus(fromUri, CacheItem.CacheState.NONE);
                                } else {
                                    radio.audioCacheService.setEntryFlag(fromUri, true);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (radio.currentPlaylist != null) {
                    AudioCacheService service = radio.audioCacheService;
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A task cancelled by onStop does not touch the list.
            if (isCancelled())
                return;

            if (changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }

    }
}
