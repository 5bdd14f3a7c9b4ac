/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback, caching, track-info lookups
 * and ringtone requests for it. Playback goes through a bound AudioService and cache state through
 * a bound AudioCacheService; loading, expanding and saving the list go by intent to
 * Radio203434_PlaylistManager. Results come back as local broadcasts, which the inner receivers
 * turn into updates of the title, time text, play/pause buttons and list rows. Services and
 * receivers are attached in onStart and released in onStop. The playlist field is shared state: it
 * is pushed to the service before playing, and it is swapped for the service's own instance when
 * both describe the same list. Track info runs from a context-menu choice through progress dialog
 * 3 and a background task to onLoaded, which fills the fields shown in dialog 2.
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
 * The activity is its own click listener for the play, pause and stop buttons, and its own
 * row-click and context-menu listener for PlaylistAdapter. Row taps and long presses on the list
 * therefore land in onItemClick and onItemContextMenu below.
 */
public class Radio203434 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Turns the audio service's broadcasts into changes to this screen's controls. It is
     * registered on the local broadcast manager in onStart and removed in onStop, so it only runs
     * while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist is also false while audioService or playlist is still null.
            // Broadcasts that arrive before the service connects, or before a playlist is loaded,
            // are dropped without touching any view.
            if (!isPlayingCurrentPlaylist()) {
                // not playing our playlist
                return;
            }

            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the STATE extra names no
                // PlaybackState constant, and NullPointerException when the extra is missing.
                // Every STATE_CHANGED broadcast therefore has to carry a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Playing:
                        isSeekBarShown();
                        isTimeShown();
                        // In the Playing state, updatePlaybackUi refreshes the time and the
                        // play/pause pair and starts progressUpdater. The blink is then stopped
                        // and the time is forced visible, because the timer may have stopped on a
                        // tick that hid the text.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Preparing means a track is about to start. The title is taken from the
                    // service, and the seek bar and time text are reset to zero, so the previous
                    // track's position is not left on screen while the new one loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // A pause keeps the last position on screen and starts the blink timer, which
                    // toggles the time text between visible and invisible until playback resumes
                    // or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so after a restart it is looked up again
                        // before it is reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked after a stop, but only when it holds something
                        // other than the no_track string. That message stays on screen, while a
                        // stale song title is removed.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change every row is rebound, so rows that reflect the playlist's
                // playback state redraw with the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Both branches take the position from SEEK_POSITION, defaulting to 0, and
                    // format it with formatTime. Without a seek bar, only the time text is
                    // updated.
                    int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    isTimeShown();
                    int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingShown();
                String text = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While the service is stopped and the
                // title already shows real text, the new text is replaced by an empty string. For
                // example, title "Song A", state Stopped and an incoming text of "Song A" leave
                // the title blank.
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
                // A service error message replaces the track title. A broadcast without a message
                // leaves the current title as it is.
                String message = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop together with the other receivers.
     */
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
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests that this
     * activity sends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field is replaced, so it compares the
                // service's list with the old one. A service that holds no playlist also counts as
                // playing ours, so the new list is handed over in that case as well.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list always starts with repeat OFF. Shuffle comes from
                // getPlaylistShuffleMode, which still reads the old playlist here, so the user's
                // shuffle choice survives a reload.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
                // The manager hands the loaded list over through getCurrentPlaylist instead of in
                // the intent. A null list leaves the screen unchanged.
                Playlist changedPlaylist = Radio203434_PlaylistManager.getCurrentPlaylist();
                if (changedPlaylist != null) {
                    playlist = changedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // syncServicePlaylist keeps the service's current track selected in the new
                    // list, so a reload does not move the highlight away from what is playing.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is written back to its file. The EXPANDED branch below does
                    // not save, because loadPlaylistFromManager already asks the manager to
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarShown();
                    isTimeShown();
                    updatePlaybackUi();
                    // updatePlaybackUi does not start the blink, so a list that arrives while the
                    // service is paused on it restarts the timer here.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that the LOAD request produced no list, the list is
                // built again by expanding it from the resource arrays. That reply arrives later
                // as PLAYLIST_EXPANDED.
                loadPlaylistFromManager();
            } else if ("com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
                Playlist changedPlaylist = Radio203434_PlaylistManager.getCurrentPlaylist();
                if (changedPlaylist != null) {
                    playlist = changedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // The refresh progress started by loadPlaylistFromManager is hidden whether or not
                // the manager returned a list.
                hideRefreshProgress();
            } else if ("com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException on a status name that PlaylistStatus
                    // does not define. Only ERROR_EXPANDING hides the progress indicator; other
                    // error statuses leave it as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    /**
     * Brings the cache service's entries in line with the files on disk and with what the playback
     * service is doing, off the main thread. The result is a Boolean saying whether the rows need
     * redrawing. The activity field must be set before execute, as the cache connection does,
     * because doInBackground reads every value through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio203434 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;
            // Nothing is checked until both the playlist and the cache service exist. Otherwise
            // needRefresh stays false and no redraw follows.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = DeviceStatus.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays a different list, AudioItem.empty() is compared with
                    // each row in place of the service's current item.
                    AudioItem playingItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    // isCancelled is checked for each item, so the cancel(true) in onStop ends the
                    // loop between items instead of after the whole list.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean isPlaying = item.isSameAs(playingItem);
                            if (activity.audioCacheService.hasEntry(fileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
                                // An entry flagged as cached keeps the flag only while caching is
                                // enabled and its file exists. A DOWNLOADED entry gets the flag if
                                // its file is there, and is reset to NONE if not. For example,
                                // cached=true with its file deleted gives setEntryFlag(uri, false)
                                // and needRefresh=true.
                                if (cacheItem.cached) {
                                    if (!((cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)))) {
                                        activity.audioCacheService.setEntryFlag(fileUri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setEntryFlag(fileUri, true);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                CacheItem.CacheState currentStatus = cacheItem.state;
                                // A QUEUED entry starts downloading only while the network is
                                // available, and only for a downloadable item that is not a live
                                // stream. A PLAYING or STREAMING entry for any item the service is
                                // not playing from this list is set to STOPPED.
                                if (autoDownload && currentStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) { // check for audio file
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (currentStatus == CacheItem.CacheState.PLAYING ||
                                        currentStatus == CacheItem.CacheState.STREAMING) {
                                    if (!playingThis || !isPlaying) {
                                        activity.audioCacheService.setEntryStatus(fileUri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // This runs whether or not the item had a cache entry. The service's
                            // current item gets STREAMING or PLAYING while it plays and PAUSED
                            // while paused; in any other state its entry is left alone.
                            if (playingThis && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setEntryStatus(fileUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(fileUri, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setEntryStatus(fileUri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the cached and DOWNLOADED checks run. The
                    // queued-download and playing-state updates need the service and are skipped.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            if (activity.audioCacheService.hasEntry(fileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
                                if (cacheItem.cached) {
                                    if ((cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // we want it to be cached
                                    } else {
                                        activity.audioCacheService.setEntryFlag(fileUri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // we want it to be cached
                                        activity.audioCacheService.setEntryFlag(fileUri, true);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return needRefresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns an autoboxed boolean, so this cast holds. No redraw happens
            // when the task was cancelled, when nothing changed, or when the list view is gone.
            Boolean needRefresh = (Boolean) result;
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    int appNameRes = -1;
    /**
     * A ringtone request is held here while the user visits the write-settings screen or answers
     * the storage permission prompt. The code is 1 for ringtone, 2 for notification sound and 3
     * for alarm. Both fields are -1 when no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;

    /**
     * A URI for which needsTrackInfo returns false, so no new info lookup starts for it. volatile
     * makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched, together with the task doing it. Both are cleared when
     * the result arrives or the progress dialog is cancelled, and the item is saved in instance
     * state so a rotation can pick the lookup up again.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The texts and scroll offset shown by track-info dialog 2. onLoaded fills them,
     * onPrepareDialog reads them, and they are saved and restored across configuration changes.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * needRefreshAction decides whether the refresh menu item is kept. playlistExpandable says the
     * list comes from the manager instead of straight from resources, which also drives saving in
     * onStop and the ad refresh in onRestart.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    private static boolean sFirstRunPending = true;
    private static MivorioActivity.ThemeChecker parentReachabilityChecker = new MivorioActivity.ThemeChecker();
    private boolean retainingInstance;

    /**
     * The list shown on screen. When the service already holds the same list, this field is
     * pointed at the service's instance, so the index and state are shared with playback.
     */
    private Playlist playlist;
    private CacheCallbacks infoLoader;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Refresh progress asked for before the options menu exists sets startProgressWhenReady.
     * onCreateOptionsMenu then starts it once refreshMenuItem is found.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private String statusText;
    private Toast toast = null;
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * serviceBound is set once the connection arrives. serviceBindRequested blocks a second
     * bindService call while the first bind is still pending; both are reset in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;

    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    private boolean textBlinkVisible = false;
    private final Handler handler = new Handler();
    private int toolbarSwatchColor;
    private int rotation = -1;
    /**
     * Set in onCreate from the launching intent. Both are used once, by the service connection or
     * by refreshPlaylistView, whichever has both the list and the service first, and are then
     * cleared.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayOnStart;
    private SeekBar seekBar;

    // cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Radio203434_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The activity reference must be in place before execute, because doInBackground reads
            // every value through it.
            cacheSyncTask.activity = Radio203434.this;
            cacheSyncTask.execute();
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // infoLoader is dropped along with the binding. audioCacheService itself is not reset
            // here.
            cacheBound = false;
            infoLoader = null;
            isCacheEnabled();
        }
    };

    // playback service connection
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            isTimeShown();
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with an empty or null playlist takes this screen's list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service has no playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // change internal playlist to match service's
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                    isCacheEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isCacheEnabled();
                // Auto-play runs once: a track index from the launching intent wins over plain
                // auto-play, which starts at track 0 when the service is stopped or paused on
                // another playlist. Both flags are then cleared so a rebind does not start
                // playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each tick flips textBlinkVisible and shows or hides the time text with it, so while the
     * timer runs the time alternates between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    @Override
    public final void onItemClick(int pos) {
        // A negative position, such as an unbound row, is ignored. Any other position starts that
        // track through playTrack.
        if (pos < 0) { return; }
        playTrack(pos);
        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * While the service plays, the position is polled once a second and the runnable posts itself
     * again; it stops as soon as isPlaying is false. A position of -1 shows "0:00". Without a seek
     * bar, setTimeText runs first and looks up currentTimeView, which the repost then uses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    isTimeShown();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(formatTime(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemContextMenu(ContextMenu menu, int pos) {
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(pos);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && isPhoneDevice()) {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when track info is fetched. The work is posted to the main thread, because it touches
     * dialogs and it may be called from a task.
     */
    // The stream's Shoutcast info arrived (named for the listener that hands it on).
    void showTrackInfo(final AudioItem item, final ShoutcastInfo si) {
        onLoaded(item, si);
    }

    // Clears the finished lookup, as onLoaded does.
    void clearPlayerInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    // New texts start at the top of the dialog.
    void clearUnknownDescription() {
        trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    void setTrackInfoPressEnabled() {
        removeDialog(2);
    }

    /**
     * The task fields are cleared at once, on the calling thread. Dialog work is posted because
     * the caller may be a task. The empty info is compared by reference against
     * ShoutcastInfo.empty().
     */
    final void onLoaded(final AudioItem item, final ShoutcastInfo si) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (si != null && si != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");

                        // A song title reported by the stream is added below the station title
                        // after a blank line. For example, "Jazz Radio" and "Blue Tune" become
                        // "Jazz Radio", a blank line and then "Blue Tune".
                        if (si.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + si.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status line reads online for any nonzero status. The listener counts
                        // and bitrate from the server follow it, one per line.
                        trackInfoShoutcast = getString(si.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, si.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, si.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, si.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for a stream result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showDialog(2) builds the dialog on first use through onCreateDialog, and
                    // onPrepareDialog copies these fields into it every time it is shown.
                    showingTrackInfo = true;
                    showDialog(2);
                    needsTrackInfo(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;
        int id = menuItem.getItemId();
        // The scroll position is saved first so the list can return to it after the reloaded list
        // arrives and refreshPlaylistView restores it.
        if (id == R.id.refresh) {
            saveListPosition();
            loadPlaylistFromManager();
            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
            result = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                // Stopping goes through a service intent with the service's own stop action, not a
                // direct call on the bound instance.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat choices only count as handled when a playlist exists. Otherwise the item
            // falls through to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.share) {
            // The share text comes from the service's now-playing text when it has a track,
            // followed by the item's URI when showsUrl allows it. Otherwise the playlist's current
            // item is formatted by buildNowPlayingText. For example, "Song A" with a shown URL
            // gives listening_to("Song A") plus a space and the URI.
            String playerText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    playerText = getString(R.string.listening_to, title);
                }

                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.showsUrl()) {
                    // add URL to share
                    if (playerText.length() > 0) {
                        playerText += " ";
                    }
                    playerText += item.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item = playlist.getCurrentItem();
                playerText = buildNowPlayingText(item);
            }

            // An empty result falls back to the app name, so the share sheet never opens with an
            // empty text.
            if (playerText.length() == 0) {
                // set text to just the app name
                playerText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
            }

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, playerText);
            startActivity(i);
            result = true;
        }
        return result || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id holds the row position and the group id the action. An id of -1 belongs
        // to another menu and goes to the superclass.
        int pos = menuItem.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6:
                // Info is fetched in onPrepareDialog for dialog 3, which reads
                // pendingTrackInfoItem, so the item is stored before the dialog is shown.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(pos);
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 1:
                // Setting a ringtone, notification or alarm sound first needs the right to change
                // system settings. Without it the request is parked and the user is sent to grant
                // it; onActivityResult resumes it later.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(1, pos);
                    } else {
                        requestWriteSettings(1, pos);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, pos);
                    } else {
                        requestWriteSettings(2, pos);
                    }
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, pos);
                    } else {
                        requestWriteSettings(3, pos);
                    }
                }
                break;
            case 4: {
                String playerText;
                // The share text for a chosen row is built like the menu share, from
                // buildNowPlayingText with the app name as fallback.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            playerText = buildNowPlayingText(item);
                            if (playerText.length() == 0) {
                                // set text to just the app name
                                playerText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }

                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, playerText);
                            startActivity(i);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(pos);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) { // check for audio file
                        // A fresh id for each PendingIntent keeps it from being matched with an
                        // earlier one, since PendingIntent matching ignores extras.
                        // Download-then-play works only for downloadable items that are not live
                        // streams.
                        int playId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX", Radio203434_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that reloads the saved playlist
                        // file, so the service can get the list back without this activity.
                        Intent reloadIntent = Radio203434_PlaylistManager.buildLoadIntent(this, "Radio203434_playlist.json");
                        PendingIntent reloadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT", reloadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, playId, playIntent, 0);

                        // With the cache service bound, the download is started directly.
                        // Otherwise an intent starts the service with AUTOPLAY set, so the play
                        // PendingIntent fires once the file is downloaded.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            buildAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    // This is a plain download: the bound service is called directly if present,
                    // otherwise it is started with AUTOPLAY false.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(pos);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 18:
                // When the row is the service's current track, playback is stopped with auto-play
                // off before the entry's size is zeroed. For any other row only the size is reset,
                // and only if the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos);

                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setEntrySize(playlist.getUri(pos), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntrySize(playlist.getUri(pos), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 16:
                // Pause and stop only act when the row is the current track of the list the
                // service holds. A press on any other row does nothing.
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos);

                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos);

                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        // Deleting the cached file works without a binding by starting the cache
                        // service with a DELETE intent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section has a heading, a divider line and a text, and is hidden as a whole
                // when its text is empty, so missing artist, album, year, server or description
                // leave no empty headings.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(R.string.track_has_no_title);
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView text = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.album_heading);
                        View line = trackInfoView.findViewById(R.id.album_line);
                        TextView text = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.year_heading);
                        View line = trackInfoView.findViewById(R.id.year_line);
                        TextView text = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView text = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View heading = trackInfoView.findViewById(R.id.description_heading);
                        View line = trackInfoView.findViewById(R.id.description_line);
                        TextView text = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);

                                final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                                if (sv != null) {
                                    // The scroll is posted because the new description has not
                                    // been laid out yet, and scrollTo on the unmeasured view would
                                    // not reach the saved offset.
                                    sv.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;

                    // Live streams ask the stream server for info unless the URI is the one
                    // recorded in lastBadHtml. In that case the dialog opens at once with empty
                    // server info.
                    if (item.type.isLiveStream()) {
                        // get stream info
                        if (needsTrackInfo(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoListener listener = new StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            onLoaded(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoLoadCallback listener = new TrackInfoLoadCallback(this, item);
                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(listener);
                            trackInfoTask = task;
                            try {
                                // Asset files are opened relative to the playlist folder. For
                                // example, folder "radio" and file "a.mp3" give "radio/a.mp3",
                                // while a null or empty folder leaves the name as it is.
                                String fileName = item.uri;

                                // determine the asset path based on the playlist folder
                                String basePath = playlist != null ? playlist.folder : null;
                                // make sure the base path is valid before messing with it
                                if (basePath != null && !"".equals(basePath)) {
                                    // append the base directory to the file name
                                    fileName = basePath + "/" + fileName;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed. The catch then clears the lookup and posts
                                // ShowTrackInfoRunnable for the item.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio203434TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    private final static String buildAnalyticsEventName() {
        // Lower-casing "Radio" and appending the suffix gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean needsTrackInfo(final String infoUri) {
        // A null URI, or the one stored in lastBadHtml, needs no lookup. Any other URI does.
        return infoUri != null && !infoUri.equals(lastBadHtml);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request codes are the ringtone codes 1, 2 and 3 passed to requestPermissions, so a
        // grant goes straight to setAsRingtone with the parked row. Afterwards the pending request
        // is cleared whatever the answer was.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
            case 3:
                // indeterminate progress bar
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running task and removes the dialog,
                        // so the next showDialog(3) builds a new one and calls onPrepareDialog
                        // again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
    public void onDestroy() {
        // The lookup is cancelled so its result does not reach a destroyed activity. The service
        // reference is dropped without unbinding, because onStop has already unbound it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only screens whose list is expandable refresh the ad when the activity comes back from
        // the stopped state.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        // The playback service is bound with a START intent that names player type 3; the
        // serviceBindRequested check keeps an unanswered bind from being repeated. The receivers
        // are created only when missing, so a second onStart without onStop does not register them
        // twice.
        super.onStart();

        streamMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }


    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Radio203434_PlaylistManager.isSaving(this)) {
            // save the playlist
            savePlaylist();
        }
        // The cache sync is cancelled and both services are unbound before the receivers go, so no
        // broadcast or task result reaches views that are about to be dropped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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

        // These cached view references are dropped; setTrackTitle and the Stopped handler look
        // them up again when next needed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        //save list position
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is allowed the share action always shows in the toolbar with its icon;
        // otherwise it is removed from the menu.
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

        // The refresh item is kept only for refreshable lists. Progress deferred by
        // showRefreshProgress is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int txtColor) {
        // A background of -1 means no swatch color, and the controls keep their background. The
        // text color goes to applyThemeColors, where -1 means take it from the toolbar theme.
        if (bgColor != -1) {
            toolbarSwatchColor = bgColor;
            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(txtColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio203434_activity_title);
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
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private final boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a list is loaded, and the service's list is the
        // same list as this screen's.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private final boolean canWriteSettings() {
        boolean hasPerm;
        // From API 23 writing system settings needs a separate grant; older releases grant it with
        // the install.
        if (Build.VERSION.SDK_INT >= 23) {
            hasPerm = Settings.System.canWrite(this);
        } else {
            hasPerm = true;
        }
        return hasPerm;
    }

    private final boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone, so the ringtone option is only hidden
        // when the device reports PHONE_TYPE_NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static final boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isCachedFilePresent(String path) {
        // The entry's file name is resolved to a path by the cache service. A missing service or
        // an empty name counts as absent.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getEntryPath(path)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Fixed flags for this screen: no seek bar, time and now-playing shown, caching off. Calls
     * such as setAutoPlay(isCacheEnabled()) therefore pass false.
     */
    private static boolean isSeekBarShown() {
        return false;
    }

    private static boolean isTimeShown() {
        return true;
    }

    private static boolean isNowPlayingShown() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    // hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // If the service's old list is a different playlist altogether, the method returns
            // before handing anything over. For the same list in a new instance, the service's
            // current item is searched in the new list, first by item and then by URI. For
            // example, when the old index 2 no longer matches but the playing item sits at index
            // 4, the new list is set to 4. The playback state is copied in both remaining cases.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldTrackIndex = oldPlaylist.getCurrentIndex();
                    if (oldTrackIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldTrackIndex = newPlaylist.indexOf(currentItem);
                            // also try finding by uri
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The adapter is built once with this activity as both listeners; later lists are swapped
        // in with setPlaylist, which keeps the adapter.
        if (adapter == null) {
            // set the adapter
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    Radio203434.this,
                    Radio203434.this,
                    playlist,
                    R.layout.audio_list_row_radio203434));
        } else {
            // change the adapter's playlist
            PlaylistAdapter lvAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (lvAdapter != null) {
                lvAdapter.setPlaylist(playlist);
            }
        }

        // Auto-play waits until both the list and the service exist. An intent track index plays
        // only when the service is stopped, or paused on another list. Both auto-play flags are
        // cleared afterwards so the choice runs once.
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrackIndex >= 0) {
            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayOnStart) {
            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                playTrack(0);
            }
        }
        autoPlayOnStart = false;
    }

    // shared preferences used by the audio activities
    private SharedPreferences getPrefs() {
        // Holds the PLAYLIST_MODE and REPEAT_MODE keys written by setShuffleMode and
        // setRepeatMode.
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        // Shuffle comes from this screen's list, then from the service, and otherwise defaults to
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffle = null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences, not getPrefs. An index that was never saved scrolls
        // to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1, returned when no row is fully visible, is stored as 0. The playback state and
            // current index are saved alongside it, and commit writes synchronously before the
            // pause goes on.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylistFromManager() {
        Intent expandIntent = new Intent("com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio203434_PlaylistManager.class);
        // An empty list with the screen's name, shuffle and owner is placed in the manager before
        // EXPAND starts. The manager fills it from the four resource arrays and answers with
        // PLAYLIST_EXPANDED, after which it saves the list itself.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio203434/radio_playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio203434_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Radio203434_track_files);
        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio203434_track_titles);
        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio203434_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio203434_track_types);
        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203434_playlist.json");
        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    private void savePlaylist() {
        // The list is passed to the manager through setCurrentPlaylist, not in the intent, so it
        // has to be set before the service handles SAVE.
        Intent saveIntent = new Intent("com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.action.SAVE", null, this, Radio203434_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203434_playlist.json");
        Radio203434_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this screen's list to the service first, so the service plays the
                // list shown. It starts at the highlighted index, which may be -1 when no track is
                // current.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playerIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
                    playerIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                    startService(playerIntent);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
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
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the highlighted row moves and nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // move the highlight
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // move the highlight
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE. The repeat
                // indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each change
                // shows a toast.
                Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeat, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void playTrack(int index) {
        // The item is taken from the adapter, so nothing plays before the adapter exists or when
        // the index gives no item. The list is handed to the service with auto-play off before the
        // play intent is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
            startService(playerIntent);
            // Clearing trackTitleView makes the next updatePlaybackUi fetch the title from the
            // service. If the service is not bound yet, the play intent is also used to bind, and
            // the controls are refreshed on connect.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playerIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // Runs only while the service plays this list. The title is fetched only when
        // trackTitleView is null; a position of -1 shows "0:00"; the one-second poller starts only
        // while playing.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void showRefreshProgress() {
        // Without a menu item the request is recorded and onCreateOptionsMenu starts the progress
        // once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private String buildNowPlayingText(AudioItem currentItem) {
        // Builds title, then artist, album and year in brackets, then the URI if the item allows
        // it, inside listening_to. For example, title "Song", artist "A" and year "1999" give
        // "Song (A, 1999)". A missing title falls back to the URI with no extras, and a null item
        // gives listening_to with an empty string.
        String label = "";
        String artist = null;
        String album = null;
        String year = null;

        if (currentItem != null) {
            label = currentItem.title;
            if (label == null || label.length() <= 0) {
                label = currentItem.uri;
                if (label != null && label.length() > 0) {
                    label = currentItem.uri;
                } else {
                    label = "";
                }
            } else {
                artist = currentItem.artist;
                album = currentItem.album;
                year = currentItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    label = label + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
                        label = label + year;
                    }
                    label = label + ")";
                }

                if (currentItem.showsUrl()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += currentItem.uri;
                }
            }
        }
        label = getString(R.string.listening_to, label);

        return label;
    }

    private void applyThemeColors(int textColor) {
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

        int color = textColor;
        // -1 means take the text color from the toolbar theme. If that theme is missing,
        // themeColor keeps its previous value. The accent derives from the theme's secondary text
        // color, and the controls and texts are tinted with themeColor.
        if (color == -1) {
            // no color given - take it from the toolbar theme
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        // get the accent color
        themeAccentColor = themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themeAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(themeColor, mode);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(themeColor, mode);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        iv = findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(themeColor, mode);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // make sure the media service is playing our list
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText keeps the last title even when the view cannot be found. It is saved in
        // instance state and compared against no_track by the receiver.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void requestWriteSettings(final int ringtoneCode, final int index) {
        // The request is parked before the dialog opens. OK sends the user to this package's
        // write-settings screen with code 50; cancel or back clears it.
        pendingRequestCode = ringtoneCode;
        pendingTrackIndex = index;

        // show permissions request dialog
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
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

    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestSetRingtone(int ringtoneCode, int index) {
        // Without storage permission the system prompt is used, preceded by an explanation dialog
        // when Android asks for one. The ringtone code is the permission request code, so
        // onRequestPermissionsResult maps it back to the type. With the permission, the sound is
        // set at once and the parked request cleared.
        pendingRequestCode = ringtoneCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(Radio203434.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio203434.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // show permissions request dialog
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio203434.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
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
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneCode);
            }
        } else {
            // permission granted - proceed!
            switch (ringtoneCode) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private String ringtoneTypeName(int type) {
        // Gives the readable name used in error toasts. Any type other than ringtone, notification
        // or alarm throws IllegalArgumentException.
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setAsRingtone(int index, int type) {
        // Checks stop at the first failure, each with its own toast: external storage, playlist,
        // valid row, not a live stream, and a phone for ringtones. The service gets the item, its
        // folder and the type, and reports back by broadcast.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", type);
        startService(ringtoneIntent);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid toggles replace its text instead of queuing new
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // The mode goes to both this list and the service's list, which may be a different object,
        // and is saved under PLAYLIST_MODE. The toast parameter hides the field of the same name.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String toast) {
        // The service takes the repeat mode through its setter, while this list's field is set
        // directly; the mode is saved under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio203434_activity_title);

        // inflate custom controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View customControls = stub.inflate();
            if (customControls == null) {
                // just hide the container
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout manager is kept in a field because saveListPosition and restoreListPosition
        // read and set the scroll position through it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Track-info state is restored so dialog 2 and its scroll come back after rotation. A
        // pending lookup item also counts as restoring track info, which sets maxAge to 0 below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A track index from the launching intent is used only on a fresh launch. Plain
            // auto-play also needs a launch that did not come from the notification.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading or expanding, an expandable list is loaded from
        // its saved file. Otherwise the list is built from the resources right away.
        boolean reloadIfLoaded = !Radio203434_PlaylistManager.isLoading(this);
        if (reloadIfLoaded) {
            // check whether the playlist has expandable items
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio203434_track_types, R.array.Radio203434_track_files);

            if (playlistExpandable) {
                // indicates the playlist can be refreshed
                needRefreshAction = true;
                // load the last playlist used within the last day
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.action.LOAD", null, this, Radio203434_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203434_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A list that cannot expand is built directly from the four resource arrays with
                // the current shuffle mode and repeat OFF, and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio203434/radio_playlist_4";
                builder = builder.fromResources(this, R.array.Radio203434_track_files, R.array.Radio203434_track_titles,
                        R.array.Radio203434_track_descriptions, R.array.Radio203434_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading, so the flags come from the saved state if there is
            // one and are worked out again only on a fresh launch.
            if (savedInstanceState == null) {
                // check whether the playlist has expandable items
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio203434_track_types, R.array.Radio203434_track_files);
                // indicates the playlist can be refreshed
                needRefreshAction = playlistExpandable;
            }
            if (Radio203434_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

}
