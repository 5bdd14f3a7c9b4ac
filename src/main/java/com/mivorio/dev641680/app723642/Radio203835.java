/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with a bound AudioCacheService tracking downloaded copies of tracks. onCreate either asks
 * Radio203835_PlaylistManager to load or expand the playlist from a JSON file, or builds it
 * directly from resource arrays; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, which is then handed to the audio service.
 * onStart binds both services and registers three receivers, and onStop releases each of them, so
 * the receiver and binding fields must stay paired across those two callbacks. Playback state
 * reaches the screen through AudioServiceReceiver broadcasts and a once-per-second position poll,
 * which update the play and pause buttons, the title, the time text and a blinking time view while
 * paused. Track details are fetched by background tasks that start when the managed progress
 * dialog is prepared, and are then shown in a second managed dialog.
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
 * The same instance is passed to PlaylistAdapter as both its item-click and context-menu listener,
 * and to the control buttons as their click listener, so all user input on the list and the player
 * bar arrives in onItemClick, onItemContextMenu, onContextItemSelected and onClick below.
 */
public class Radio203835 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    // CONSTANTS

    private static final int PLAYLIST_REFRESH_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Context-menu group ids choose the action in onContextItemSelected, while each menu entry's
     * item id carries the playlist position it refers to; a new entry must keep that split or the
     * position lookup reads the wrong value.
     */
    private static final int MENU_GROUP_ID_SHOW_TRACK_INFO      = 6;

    /**
     * Groups 1 to 3 are added by onItemContextMenu only when the matching ringtoneAllowed,
     * notificationAllowed or alarmAllowed flag is true, and the ringtone entry also needs
     * hasPhoneService.
     */
    private static final int MENU_GROUP_ID_SET_AS_RINGTONE      = 1;
    private static final int MENU_GROUP_ID_SET_AS_NOTIFICATION  = 2;
    private static final int MENU_GROUP_ID_SET_AS_ALARM         = 3;

    private static final int MENU_GROUP_ID_SHARE                = 4;

    /**
     * Groups 11 to 19 select download, queue, delete, play, pause, stop and reset handling in
     * onContextItemSelected; like the others, they read the playlist position from the menu item
     * id.
     */
    private static final int MENU_GROUP_ID_DOWNLOAD_AND_PLAY    = 11;
    private static final int MENU_GROUP_ID_QUEUE                = 12;
    private static final int MENU_GROUP_ID_DELETE               = 13;
    private static final int MENU_GROUP_ID_PLAY                 = 14;
    private static final int MENU_GROUP_ID_PLAY_CACHED          = 15;
    private static final int MENU_GROUP_ID_PAUSE                = 16;
    private static final int MENU_GROUP_ID_STOP                 = 17;
    private static final int MENU_GROUP_ID_RESET                = 18;
    private static final int MENU_GROUP_ID_DELETE_DOWNLOADED    = 19;

    /**
     * These codes serve as the type argument of setRingtoneWithPermission and as the request code
     * given to requestPermissions, so onRequestPermissionsResult can map each one back to a
     * RingtoneManager sound type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE            = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND  = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND         = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and retries
     * the stored ringtone request when the user has granted the setting.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS        = 50;

    /**
     * Ids for the managed dialogs: id 2 shows the filled-in track details, and id 3 shows an
     * indeterminate progress dialog whose onPrepareDialog starts the background lookup.
     */
    private static final int DIALOG_ID_TRACK_INFO               = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO       = 3;

    /**
     * Assigned to audioService.playerType and sent as the PLAYER_TYPE extra each time this
     * activity hands its playlist to the service or binds to it.
     */
    private static final int PLAYER_TYPE_STREAM                 = 3;

    /**
     * Serves as the analytics activity type and as the base of getAnalyticsEventName, which
     * lower-cases it and appends "_event", giving "radio_event".
     */
    private static final String SCREEN_NAME = "Radio";

    // STATIC FIELDS

    private static boolean sFirstRun = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    // INSTANCE FIELDS

    int stationId = -1;
    /**
     * Set by onToolbarSwatchReady only when it receives a color other than -1, and painted as the
     * background of the music controls layout.
     */
    private int swatchColor;

    /**
     * Last text shown as the track title, kept even when the title view is missing; it is saved in
     * instance state, re-applied in onCreate, and compared with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;

    /**
     * When false, onCreateOptionsMenu removes the share item; when true it pins the item to the
     * action bar with the share icon.
     */
    private boolean showShareAction = false;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a non-null field means the receiver is currently
     * registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Permission request info
    private int permissionRequestType = -1;
    /**
     * Pending ringtone request: permissionRequestType holds one of the PERMISSION_REQUEST codes
     * and ringtoneType holds the playlist position of the track (setRingtoneWithPermission stores
     * its position argument there); -1 in both means nothing is pending, and every dialog path
     * that gives up resets both.
     */
    private int ringtoneType = -1;

    // Player mode for this activity
    private PlayerMode playerMode = PlayerMode.STREAM;

    // The toast
    private Toast toast = null;

    // The music service
    private AudioService audioService;

    /**
     * Initial colors for the player controls; applyThemeColors replaces them when an accent color
     * is passed in or a toolbar theme resolves.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * bindPending keeps onStart from issuing a second bindService while one is still outstanding;
     * serviceBound becomes true only in onServiceConnected, and onStop clears both so the next
     * onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    // Context menu options
    private boolean ringtoneAllowed = false;
    /**
     * Each flag gates both adding its entry in onItemContextMenu and acting on that entry in
     * onContextItemSelected, so an entry cannot run unless its flag is also true at selection
     * time.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    /**
     * Flipped on every blink tick, so the time view alternates between visible and invisible; two
     * ticks make one full blink.
     */
    private boolean titleBlinkOn = false;

    // Handler for posting runnable
    private final Handler handler = new Handler();

    // The display rotation at creation
    private int displayRotation = -1;

    /**
     * Track position from the "AutoPlayTrack" extra on a fresh creation, -1 when absent; whichever
     * of onServiceConnected and refreshPlaylistView first has both a playlist and the service
     * plays it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * blinkTimer runs while the current playlist is paused and is stopped on every other state;
     * progressUpdater reposts itself every 1000 ms only while the service reports playing, so the
     * poll chain ends by itself on pause or stop.
     */
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;

    // Service connections
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service; the checks below treat the resulting
            // audioService as possibly null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Brings the controls in line with the service's state at once instead of waiting for
            // its next broadcast.
            updateNowPlayingUi();

            // A paused session of this playlist gets the blinking time view back, since the Paused
            // broadcast that would start it may have been sent before binding.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases: the service holds the same non-empty playlist, so the activity adopts
            // the service's instance with its current index and state; the service holds none or
            // an empty one, so it takes the activity's; or it holds a different non-empty
            // playlist, and nothing is exchanged.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Activity picks up service
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);

                        // Copy the playlist to the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter is null until refreshPlaylistView has run, and that happens
                        // only once a playlist exists.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service picks up activity (or anything if service playlist
                    // is empty and activity playlist is not)
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins; otherwise autoPlayOnStart
                // plays track 0, but only when the service is stopped or paused on another
                // playlist, so a paused session of this playlist is not restarted. Both flags are
                // cleared so this happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference and the code below still
            // reads it.
            serviceBound = false;
        }
    };

    /**
     * Cache service state: cacheBound becomes true only in onServiceConnected, and onStart binds
     * again whenever it is false.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheCallbacks cacheCallbacks;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // CacheSyncTask reads cache entries, so it starts only after the general cache file is
            // set and the activity's own cache file is merged into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Radio203835_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task is an inner class but reads the activity through this field, so the field
            // must be set before execute or doInBackground fails on a null activity.
            cacheTask.activity = Radio203835.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };

    // The currently playing or paused playlist
    private Playlist playlist;

    // The audio file RecyclerView and its LayoutManager
    protected RecyclerView recyclerView;
    /**
     * Used by saveScrollPosition and restoreScrollPosition to store and restore the first
     * completely visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Views in the bottom half of the layout
    private ImageButton playButton;
    /**
     * Views are looked up lazily; onStop nulls trackTitleView and seekBar, so later code finds
     * them again before use.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    // Track info (title, artist, album, year, Shoutcast metadata, description)
    String trackInfoTitle;
    /**
     * Filled by setTrackInfo, saved in onSaveInstanceState and restored in onCreate, and read by
     * onPrepareDialog; a null or empty value hides that section's heading, ruler and text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the details dialog, saved while it shows and re-applied after its
     * text is laid out; set to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Root of the details layout, inflated when the details dialog is first created and searched
     * by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    // Status flags
    private boolean startProgressWhenReady;
    /**
     * startProgressWhenReady records a refresh animation requested before the menu item existed;
     * needRefreshAction keeps the refresh item in the menu; playlistExpandable means the manager
     * builds and saves the playlist; autoPlayOnStart asks for track 0 once the service and
     * playlist meet.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    boolean showingTrackInfo;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;

    // The menu item
    private MenuItem refreshMenuItem;

    /**
     * Every receiver here is registered through this manager, so only broadcasts sent inside the
     * app's own process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // For running long-running tasks
    TrackInfoTask trackInfoTask;
    /**
     * The running cache sync; onStop cancels it before unbinding the cache service it reads.
     */
    private CacheSyncTask cacheTask;
    /**
     * Compared by isNewBadUrl: a live stream whose uri equals this value skips the stream-metadata
     * request and shows empty metadata. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * Item whose details are being fetched; if it survives a restart, onPrepareDialog for the
     * progress dialog starts the lookup again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Checks every playlist entry's cache record against the files on disk and against the
     * service's current item in the background, and returns true when any record changed so the
     * list redraws.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio203835 activity;

        @Override
        protected final void onPostExecute(Boolean updateList) {
            // A task cancelled by onStop does not touch the list, whose views may already be gone.
            if (!isCancelled() && updateList)
            {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... paramArrayOfParams) {
            boolean updateList = false;

            // Without both a playlist and a bound cache service, nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both checks are read once before the loop; if storage is unavailable every file
                // test below counts as missing, so each cached flag is cleared, and queued
                // downloads restart only when the network is up.
                boolean checkCachedFiles = DeviceStatus.isStorageAvailable();
                boolean checkQueuedFiles = DeviceStatus.isNetworkAvailable();
                AudioItem currentItem = null;

                // With the service present the loop also restarts queued downloads and mirrors
                // playback state; the branch without it only checks files.
                if (activity.audioService != null) {
                    boolean inPlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() serves as the
                    // item to compare against, so the playback-state mirror below does not run.
                    if (inPlaylist) {
                        currentItem = activity.audioService
                                .getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int len = activity.playlist.size();

                    for (int i = 0; i < len; i++) {
                        // Checked on each item so cancel(true) from onStop ends the scan early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean isPlayingItem = item
                                .isSameAs(currentItem);

                        if (activity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // A record with its cached flag set loses the flag when its file is
                            // gone; a record marked DOWNLOADED without the flag regains it when
                            // the file exists, or is reset to NONE. For example, a cached record
                            // with an empty fileName counts as missing and gets its flag cleared.
                            if (cacheItem.cached) {
                                // If we've got a cache item, set its flag to false
                                // if the file is not actually in the cache
                                boolean exists = (checkCachedFiles &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getEntryPath(cacheItem.fileName)).exists()));
                                if (!exists) {
                                    activity.audioCacheService.setEntryFlag(url, false);
                                    updateList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // If we've got a cache item with status Downloaded,
                                // check if the file still exists; change its status
                                // to None if not
                                boolean exists = (checkCachedFiles &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getEntryPath(cacheItem.fileName)).exists()));
                                if (exists) {
                                    activity.audioCacheService.setEntryFlag(url, true);
                                } else {
                                    activity.audioCacheService.setEntryStatus(url, CacheItem.CacheState.NONE);
                                }
                                updateList = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;

                            // A queued record starts downloading again only when the network is
                            // available and the item is cacheable and not a live stream.
                            if (checkQueuedFiles && status == CacheItem.CacheState.QUEUED) {
                                // Queued but not downloaded; start a process
                                // to download the file
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING) {
                                // Cached, not playing according to the playlist.
                                // Stop it.
                                if (!inPlaylist || !isPlayingItem) {
                                    // A record still marked PLAYING or STREAMING for an item the
                                    // service is not handling is marked STOPPED.
                                    activity.audioCacheService.setEntryStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                        }

                        // The service's current item gets its state mirrored: playing and
                        // streaming gives STREAMING, playing from a file gives PLAYING, paused
                        // gives PAUSED; any other service state leaves the record untouched and
                        // skips to the next item.
                        if (inPlaylist && isPlayingItem) {
                            // The item the service is currently handling

                            CacheItem.CacheState status;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.audioCacheService.setEntryStatus(url,
                                    status);
                            updateList = true;
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, since there is no
                    // current item to compare.
                    int len = activity.playlist.size();

                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        if (activity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService
                                    .getCacheItem(url);
                            if (cacheItem.cached) {
                                // If we've got a cache item with flag set,
                                // check if the file exists; reset the flag
                                // if it doesn't
                                boolean exists = (checkCachedFiles
                                        && activity.audioCacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0 && (new File(
                                        activity.audioCacheService
                                                .getEntryPath(cacheItem.fileName))
                                        .exists()));
                                if (!exists) {
                                    activity.audioCacheService.setEntryFlag(url,
                                            false);
                                    updateList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // If we've got a cache item with status Downloaded,
                                // check if the file still exists; change its status
                                // to None if not
                                boolean exists = (checkCachedFiles
                                        && activity.audioCacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0 && (new File(
                                        activity.audioCacheService
                                                .getEntryPath(cacheItem.fileName))
                                        .exists()));
                                if (exists) {
                                    activity.audioCacheService.setEntryFlag(url,
                                            true);
                                } else {
                                    activity.audioCacheService.setEntryStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                                updateList = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return updateList;
        }
    }

    /**
     * Handles the manager's LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts; a PLAYLIST_SAVED
     * broadcast matches none of the branches and changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Radio203835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has been loaded from disk, so merge it into our copy

                Playlist newPlaylist;

                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist: true when the service has no playlist or holds the
                // same one the screen showed.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF on every load, while shuffle comes from getPlaylistMode,
                // whose saved preference wins.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager passes the playlist through a static slot; null means there is
                // nothing to adopt and the screen stays as it is.
                newPlaylist = Radio203835_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service's current position and playback state into the new
                    // playlist before the list redraws, so the highlighted row matches what is
                    // playing.
                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    // The loaded playlist, now carrying the modes and position above, is written
                    // back to its file.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    updateNowPlayingUi();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev641680.app723642.Radio203835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist exists, so call PlaylistManager to expand
                // one now
                expandPlaylist();
                // A missing playlist file leads straight to an expand request; its result returns
                // later as PLAYLIST_EXPANDED.
                return;
            } else if ("com.mivorio.dev641680.app723642.Radio203835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist has been expanded and saved, so merge the
                // new playlist into our copy

                Playlist newPlaylist;

                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                newPlaylist = Radio203835_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    // No save here; the expand request was sent with SAVE_AFTER_EXPANDING set.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }

                // Runs even when the manager returned no playlist, so the refresh spinner never
                // stays on after an expand result.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev641680.app723642.Radio203835.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus name; valueOf throws IllegalArgumentException
                // for a name that is not a constant. Only ERROR_EXPANDING stops the refresh
                // spinner.
                String stringId = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (stringId != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringId);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Results of the ringtone service need no handling here
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the audio service's state, position, now-playing text and error broadcasts and
     * mirrors them in the player bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts from other activities'
            // audio servers

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                // The extra is a PlaybackState name; a missing extra makes valueOf throw
                // NullPointerException and an unknown name throws IllegalArgumentException.
                String stateStr = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");

                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Stopped:
                        // The seek bar is looked up again because onStop nulls the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the now-playing text and the pause button, and resets the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing goes through updateNowPlayingUi, which restarts the once-per-second
                    // position poll.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinking time view.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redrawn after every state change so each row's state indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0, so a broadcast without it shows 0:00.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText;
                playingText = intent
                        .getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string; a text arriving while the service is
                // stopped is blanked, unless the title already reads no_track.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    playingText = "";
                }

                setTrackTitle(playingText);
            } else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a broadcast without one changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // MivorioActivity OVERRIDES

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return SCREEN_NAME;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio203835_activity_title);
    }

    // Activity life cycle

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the timers and broadcast manager are created before any code that may use
        // them, the controls stub is inflated before buttons are looked up, and the RecyclerView
        // has its layout manager before refreshPlaylistView attaches an adapter.
        super.onCreate(savedInstanceState);

        // Each tick flips the time view between visible and invisible while the timer runs.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView
                            .setVisibility(titleBlinkOn ? View.VISIBLE
                                    : View.INVISIBLE);
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });

        // Reads the service position; -1 shows 0:00. The runnable reposts itself after 1000 ms on
        // the seek bar, or on the time view when there is no seek bar, only while the service is
        // playing.
        progressUpdater = new Runnable() {

            @Override
            public void run() {
                boolean scheduleUpdate = false;

                if (audioService != null) {
                    if (seekBar != null) {
                        int progress = audioService.getPosition();
                        if (progress != -1) {
                            seekBar.setProgress(progress);
                            setCurrentTimeText(TimeFormatter
                                    .format(progress));
                        } else {
                            seekBar.setProgress(progress);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            scheduleUpdate = true;
                        }

                        if (scheduleUpdate) {
                            seekBar.postDelayed(progressUpdater,
                                    1000);
                        }
                    } else {
                        int progress = audioService.getPosition();
                        if (progress != -1) {
                            setCurrentTimeText(TimeFormatter
                                    .format(progress));
                        } else {
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            scheduleUpdate = true;
                        }

                        if (scheduleUpdate) {
                            currentTimeView.postDelayed(progressUpdater,
                                    1000);
                        }
                    }
                }
            }
        };

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio203835_activity_title);

        // Inflates radio_controls into the music_controls stub; with NO_ID as the inflated id, the
        // inflated root keeps the id set in that layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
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

        // The adapter is attached later by refreshPlaylistView, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Defaults to the app name resource, which the share text uses when no track text is
        // available.
        if (stationId == -1) {
            stationId = AppInfo.getAppNameResId(this);
        }

        // Set when track info was showing or being fetched before a restart
        boolean restoringTrackInfo = false;

        // restoringTrackInfo is true when the details dialog was open or a lookup was pending
        // before the restart; it changes the maximum playlist age used below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;

            // Keys must match those written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
                // Puts the last title text back on the recreated view.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean fromNotification = false;

        if (intent != null) {
            // Auto-play comes from the intent only on a fresh creation, so a rotation does not
            // start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Opening from the notification or recreating after a restart never auto-plays track 0.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // Try to load a cached playlist from disk
        if (!Radio203835_PlaylistManager.isLoading(this)) {
            // Reached only when the manager is not already loading: an expandable playlist is
            // requested from the manager as a LOAD, otherwise it is built at once from the
            // resource arrays and no manager round trip happens.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio203835_track_types, R.array.Radio203835_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A normal start sends 86,400,000 ms, one day; when track info was showing or
                // being fetched, 0 is sent instead.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? PLAYLIST_REFRESH_MILLISECS : 0L;

                // Load the playlist; if it fails, the manager reports PLAYLIST_NOT_LOADED
                // and the playlist gets expanded
                Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Radio203835.PlaylistManager.action.LOAD", null, this, Radio203835_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203835_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // The four arrays (files, titles, descriptions, types) supply the tracks, and the
                // playlist name, source, modes and owner class match those set in expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio203835/radio_playlist_22";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio203835_track_files, R.array.Radio203835_track_titles, R.array.Radio203835_track_descriptions, R.array.Radio203835_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();

                // Create a new playlist
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start; after a
            // restart they come from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio203835_track_types, R.array.Radio203835_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Check for an expand operation in process
            if (Radio203835_PlaylistManager.isExpanding(this)) {
                // An expand still in progress keeps the refresh spinner going; if the menu is not
                // built yet, startRefreshAnimation defers it.
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the initial rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player mode is read again on every start, so a change made elsewhere applies when
        // the user returns.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // The START action and PLAYER_TYPE extra go with the bind; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;

                Intent intent = new Intent(
                        "com.mivorio.dev641680.app723642.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE",
                        PLAYER_TYPE_STREAM);
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service has no pending flag; cacheBound turns true only when the connection
        // completes.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The service's state, text, position, track and error broadcasts all go to one receiver;
        // TRACK_CHANGED is listed but has no branch in it.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.Radio203835.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio203835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio203835.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio203835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio203835.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls from the service reference already held; after a fresh bind,
        // onServiceConnected repeats this.
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads refresh on return only for the expandable playlist.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor)
    {
        // -1 means no swatch color; the controls keep their background and only the theme colors
        // are applied.
        if (color != -1) {
            swatchColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * With -1, the toolbar theme's text color becomes toolbarColor when a theme resolves,
     * otherwise toolbarColor keeps its value; an explicit accent color is used directly. The
     * result tints the play, pause and stop icons with SRC_IN and colors the title and time text.
     */
    private void applyThemeColors(int accentColor)
    {
        if (accentColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarColor = accentColor;
            }
        } else {
            toolbarColor = accentColor;
        }

        // The secondary color defaults to the main one and is replaced by the theme's secondary
        // text color when a toolbar theme exists.
        toolbarAccentColor = toolbarColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
        }

        ImageView img;

        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }

        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the visible row and playback position so refreshPlaylistView can scroll back to
        // them.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving one.
        if (playlistExpandable && !Radio203835_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task reads the cache service, so it is cancelled before that service is unbound
        // below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindPending is cleared with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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

        // These views are looked up again after restart, which also makes updateNowPlayingUi
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a stale refresh request does not restart the
        // spinner.
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present; onCreate treats its presence as a lookup
        // to resume.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // stored value is left unsaved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown: the details dialog gets its texts and
        // visibility from the trackInfo fields, and the progress dialog starts the lookup that
        // will later replace it.
        super.onPrepareDialog(id, dialog);

        TextView tv;

        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    tv = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View sv = trackInfoView.findViewById(R.id.artist_heading);
                    View ruler = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each of the five sections shows its heading, ruler and text together when
                    // its value is non-empty, or hides all three; for example, an empty
                    // trackInfoYear removes the year heading, line and text.
                    if ((trackInfoArtist != null)
                            && (trackInfoArtist.length() > 0)) {
                        if (sv != null) {
                            sv.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sv != null) {
                            sv.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    sv = trackInfoView.findViewById(R.id.album_heading);
                    ruler = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                            && (trackInfoAlbum.length() > 0)) {
                        if (sv != null) {
                            sv.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sv != null) {
                            sv.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    sv = trackInfoView.findViewById(R.id.year_heading);
                    ruler = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null)
                            && (trackInfoYear.length() > 0)) {
                        if (sv != null) {
                            sv.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sv != null) {
                            sv.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    sv = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ruler = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0)) {
                        if (sv != null) {
                            sv.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sv != null) {
                            sv.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    sv = trackInfoView.findViewById(R.id.description_heading);
                    ruler = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        if (sv != null) {
                            sv.setVisibility(View.VISIBLE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; scrolling earlier would be limited by the old height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(
                                                0,
                                                Radio203835.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (sv != null) {
                            sv.setVisibility(View.GONE);
                        }
                        if (ruler != null) {
                            ruler.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // The lookup works on a copy of pendingTrackInfoItem, and the task started here is
            // kept in trackInfoTask so cancelling the dialog or destroying the activity can stop
            // it.
            final AudioItem trackItem = pendingTrackInfoItem;

            if (trackItem != null) {
                // Live streams use the stream-metadata task unless their uri equals lastBadUrl; in
                // that case the details open at once with empty metadata.
                if (trackItem.type.isLiveStream()) {
                    // Live streams get their Shoutcast metadata, unless the
                    // stream's metadata page failed before
                    if (isNewBadUrl(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;

                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio203835StreamInfoListener(this, trackItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(trackItem.uri);
                        return;
                    }

                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackInfoItem = trackItem;

                Radio203835TrackInfoListener callback = new Radio203835TrackInfoListener(this, trackItem);

                // Assets open from the playlist folder when it has one: folder "music" and uri
                // "a.mp3" give "music/a.mp3", while a null or empty folder uses the uri alone. If
                // openFd throws, the state is cleared and a fallback runnable is posted.
                if (trackItem.isAsset()) {
                    MetadataLoader metadataLoader = new MetadataLoader(callback);
                    trackInfoTask = metadataLoader;
                    try {
                        String url = trackItem.uri;

                        String playlistPath = (playlist != null) ? playlist.folder : null;
                        String path = (playlistPath != null && !"".equals(playlistPath))
                                ? playlistPath + "/" + url : url;

                        metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Radio203835TrackInfoFallbackRunnable(this, trackItem));
                        }
                    }
                } else {
                    // Any other item is read from its uri by the stream task with the same
                    // listener.
                    StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(callback);
                    trackInfoTask = streamTrackInfoTask;
                    streamTrackInfoTask.execute(trackItem.uri);
                }
            } else {
                // With no item to look up, an error runnable is posted rather than leaving the
                // progress dialog open.
                if (handler != null) {
                    handler.post(new Radio203835TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * A managed dialog is created once per id and reused until removeDialog drops it;
     * prepareTrackInfo and the progress dialog's cancel path rely on that to force a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflated without a parent because the AlertDialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // Both dismiss paths clear showingTrackInfo, so a later restart
                                // does not treat the dialog as open.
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

            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(
                        this);
                dialog = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the task, forgets the pending item
                        // and removes the dialog so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Radio203835.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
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

    @Override
    public void onDestroy()
    {
        // The blinker, position poll and lookup task are stopped so none of them runs against a
        // destroyed activity.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    // INTERFACE DEFINITIONS

    @Override
    public void onRequestPermissionsResult(int requestType,
                                           String[] permissions, int[] grantResults)
    {
        // The request code is one of the PERMISSION_REQUEST values and ringtoneType holds the
        // track position stored earlier; an empty grant array, as after a cancelled request, sets
        // nothing. Both pending fields are reset whatever the code.
        switch (requestType) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestType, permissions,
                        grantResults);
                break;
        }

        permissionRequestType = -1;
        ringtoneType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Stays false, so super.onActivityResult runs for every request code.
        boolean weHandledIt = false;

        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                // Back from the settings screen: a granted setting retries the stored request if
                // both pending values are still set; a refused one clears them.
                if (canWriteSettings()) {
                    if (permissionRequestType != -1 && ringtoneType != -1) {
                        setRingtoneWithPermission(permissionRequestType, ringtoneType);
                    }
                } else {
                    permissionRequestType = -1;
                    ringtoneType = -1;
                }
                break;
            }
        }

        if (!weHandledIt) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Bookkeeping methods

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Pins the share item to the action bar when shown; otherwise it is removed.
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

        // Keeps the refresh item and starts a spinner that was requested before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        boolean weHandledIt = false;

        switch (item.getItemId()) {
            // Saves the scroll position, then asks the manager for a fresh expand, which also
            // starts the spinner.
            case R.id.refresh: {
                saveScrollPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                weHandledIt = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as a service start with the service's own stop action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                weHandledIt = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                weHandledIt = true;
                break;
            }

            // The shuffle items change the mode without a toast and leave weHandledIt false, so
            // super.onOptionsItemSelected also receives them.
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

            // Repeat items are handled only when a playlist exists; otherwise they fall through to
            // super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    weHandledIt = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    weHandledIt = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    weHandledIt = true;
                }
                break;
            }

            case R.id.share: {
                AudioItem currentItem;
                String listeningText = "";

                // Prefers the service's now-playing text, ignoring the no_track string, then adds
                // the current item's uri when it shows one. Without the service's track, it uses
                // the playlist's current item, and finally the app name from stationId.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, currentTitle);
                    }

                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUrl()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }

                            listeningText += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        listeningText = buildListeningText(playlist.getCurrentItem());
                    }
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, stationId));
                }

                // Shares as plain text through the system chooser path of ACTION_SEND.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);

                startActivity(intent);

                weHandledIt = true;
                break;
            }
        }

        return weHandledIt || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        // Control clicks: previous and next go to the service only while it plays this playlist
        // and otherwise just move the playlist's own cursor; play hands the playlist over first.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moves the highlighted row without starting playback, then redraws the list.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.play: {
                if (audioService != null) {
                    // The play intent carries the playlist's current index, or 0 when there is no
                    // playlist, and the stream player type.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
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
                break;

            case R.id.indicator_shuffle:
                // Toggles from the saved mode and shows a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF from the
                // playlist's current mode.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position)
    {
        // Positions outside the playlist get no menu at all; a null item gets a generic header and
        // no track-info entry.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_ID_SHOW_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, since setSystemSound refuses ringtones
        // without it.
        if (ringtoneAllowed &&
                hasPhoneService()) {
            menu.add(MENU_GROUP_ID_SET_AS_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(MENU_GROUP_ID_SET_AS_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(MENU_GROUP_ID_SET_AS_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(MENU_GROUP_ID_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the playlist position; -1 marks an entry that is not from the
        // playlist menu and goes to super.
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case MENU_GROUP_ID_SHOW_TRACK_INFO:
                // Setting the pending item before showDialog is required: onPrepareDialog for the
                // progress dialog reads it to start the lookup.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENU_GROUP_ID_SET_AS_RINGTONE:
                if (ringtoneAllowed) {
                    // Without permission to write system settings, the request is stored and the
                    // user is sent to the settings screen first; onActivityResult resumes it.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;

            case MENU_GROUP_ID_SET_AS_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case MENU_GROUP_ID_SET_AS_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    }
                }
                break;

            // Builds a PendingIntent that starts AudioService's PLAY with the position, player
            // type, playlist id, manager prefix, title and a nested PendingIntent for reloading
            // the playlist, then gives it to the cache download with autoplay on. Separate
            // IdGenerator request codes keep the two PendingIntents from matching each other.
            case MENU_GROUP_ID_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isCacheable() && !item.type.isLiveStream()) {
                            boolean added = false;

                            // Download the item and let the audio service play it
                            // once the download is ready
                            int uid = IdGenerator.next();

                            Playlist activePlaylist = playlist;

                            String itemTitle = item.title;

                            Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

                            if (activePlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", activePlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio203835_PlaylistManager.getActionPrefix());

                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", itemTitle);
                            }

                            // Create an intent for the service to use to load the playlist.

                            String playlistFilename = "Radio203835_playlist.json";

                            Intent loadIntent = Radio203835_PlaylistManager.createLoadIntent(this, playlistFilename);

                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent intent = PendingIntent.getService(this, uid, playIntent, 0);

                            if (intent != null) {
                                if (audioCacheService != null) {
                                    boolean autoPlay = true;

                                    audioCacheService.startDownload(item.uri, false, autoPlay, intent);
                                    added = true;
                                } else {
                                    // Without a bound cache service, the same download and
                                    // autoplay PendingIntent go to it as a DOWNLOAD start command.
                                    Intent serviceIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", intent);
                                    startService(serviceIntent);
                                    added = true;
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (added) {
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
            }
            break;

            case MENU_GROUP_ID_DELETE_DOWNLOADED: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        // Deletion goes through the bound service when available, otherwise as a
                        // DELETE start command with the item's uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);

                            startService(intent);
                        }
                    }
                }
            }
            break;

            case MENU_GROUP_ID_QUEUE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        // Only cacheable, non-live items are queued; others are ignored without a
                        // message.
                        if (item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
            }
            break;

            case MENU_GROUP_ID_DELETE: {
                // Needs the bound cache service; there is no start-command route for this action.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        audioCacheService.deleteCache(item.uri);
                    }
                }
            }
            break;

            case MENU_GROUP_ID_PAUSE: {
                boolean changeTrack = false;

                // Pause and stop act only when the chosen row is the current item of the playlist
                // the service is using.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            changeTrack = true;
                        }
                    }

                    if (changeTrack) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
            }
            break;

            case MENU_GROUP_ID_STOP: {
                boolean changeTrack = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            changeTrack = true;
                        }
                    }

                    if (changeTrack) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
            break;

            case MENU_GROUP_ID_RESET: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // For the playing item, playback stops before its cache size is zeroed; any
                    // other item only has its size zeroed. The list redraws when anything changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setEntrySize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntrySize(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Both play groups go through playTrack, which picks up a cached copy or the stream
            // through the service.
            case MENU_GROUP_ID_PLAY:
            case MENU_GROUP_ID_PLAY_CACHED: {
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case MENU_GROUP_ID_SHARE: {
                Intent intent = null;

                // Builds the share text from the chosen row with buildListeningText and falls back
                // to the app name when it is empty.
                if (shareAllowed) {
                    AudioItem item;

                    if (this.playlist != null) {
                        item = this.playlist.getItem(position);
                        if (item != null) {
                            String listeningText = buildListeningText(item);

                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group reports the selection as consumed.
        return true;
    }

    //

    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo)
    {
        // Called by the lookup listeners; the state is cleared at once, while the dialog work is
        // posted to the handler, which was created with this activity on the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the progress dialog goes away, the fields are filled, the
                    // scroll resets to the top, and only then is the details dialog shown so
                    // onPrepareDialog reads the new values.
                    Radio203835.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    setTrackInfo(trackItem, shoutcastInfo);

                    Radio203835.this.trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewBadUrl(trackItem.uri);
                }
            });
        }
    }

    // Clears the finished lookup, as showTrackInfo does.
    void clearTrackInfoState()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    // New texts start at the top of the dialog.
    void updateTrackInfoDisplay()
    {
        trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    void prepareTrackInfo()
    {
        removeDialog(DIALOG_ID_TRACK_INFO);
    }

    /**
     * Given stream metadata other than the shared empty instance, the song title is appended under
     * the item title after two line separators, for example "Station" and "Song" give Station, a
     * blank line, then Song. The status, listener counts, peak, maximum and bitrate form the
     * metadata text; status 0 reads offline. Artist, album and year are emptied, so those sections
     * hide.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;

        if (info != null && info != ShoutcastInfo.empty()) {
            String endl = System
                    .getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + endl + endl
                        + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            shoutcastText = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + endl
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + endl
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + endl
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + endl
                    + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Private methods

    private void refreshPlaylistView()
    {
        // The first call creates the adapter with this activity as both listeners; later calls
        // only swap its playlist.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio203835);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        // This comes after the setAdapter call so the adapter will have items.
        restoreScrollPosition();

        // The same auto-play rules as in onServiceConnected; whichever runs when both the playlist
        // and the service exist consumes the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean sameService = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !sameService)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean sameService = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !sameService)) {
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * The receiver has already stored newPlaylist in the playlist field, so the equals test
     * compares the service's playlist with the new one. A service holding a different playlist is
     * left alone.
     */
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the service's current item in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's own index is -1 or points at another item, the current
                    // item is searched in the new playlist, first as an item and then by uri; for
                    // example, a current item moved from row 3 to row 5 becomes index 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state, and the service then
                // receives the new playlist in place of its old copy.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Seeds the manager's static slot with an empty playlist carrying the name, source, modes and
     * owner, then sends EXPAND with the four resource arrays, the file name and
     * save-after-expanding; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        // Call PlaylistManager to expand the playlist
        Intent expandIntent = new Intent("com.mivorio.dev641680.app723642.Radio203835.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio203835_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio203835/radio_playlist_22";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio203835_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Radio203835_track_files);
        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio203835_track_titles);
        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio203835_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio203835_track_types);
        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203835_playlist.json");
        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    private SharedPreferences getAudioPreferences()
    {
        // Shared across audio screens by its name, unlike the per-activity preferences used for
        // the scroll position.
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins, then the playlist's mode, then the service's, then SEQUENTIAL; a
     * saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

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
     * Both the activity's and the service's playlist objects change, the choice is saved under
     * PLAYLIST_MODE with a synchronous commit, and a non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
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
     * The service is told first so current playback follows the new mode; the choice is saved
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void saveScrollPosition()
    {
        // When no row is completely visible, as with an empty list, position 0 is stored.
        if (layoutManager != null) {
            // Get listIndex for storage
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The playback state and current index are saved only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to row 0 when nothing has been saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * If the menu item does not exist yet, the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A null uri never counts as new; otherwise true unless it equals lastBadUrl, so with
     * lastBadUrl null any non-null uri is new.
     */
    private boolean isNewBadUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the settings-write permission is granted at install time, so no check is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneService()
    {
        final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts
        // as no phone.
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void requestWriteSettingsPermission(int permissionRequestType,
                                                int ringtoneType)
    {
        // Stored before the dialog so onActivityResult can resume the request after the settings
        // screen; every refusal path resets both.
        this.permissionRequestType = permissionRequestType;
        this.ringtoneType = ringtoneType;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio203835.this.permissionRequestType = -1;
                                Radio203835.this.ringtoneType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings page for this app's own package.
                                intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                                Radio203835.this.permissionRequestType = -1;
                                Radio203835.this.ringtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio203835.this.permissionRequestType = -1;
                        Radio203835.this.ringtoneType = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves OK and Cancel; callers tell them apart by the which
        // argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private static String getAnalyticsEventName()
    {
        return SCREEN_NAME.toLowerCase() + "_" + "event";
    }

    private void showToast(String message)
    {
        // One Toast is reused, so a new message replaces the text of one still on screen.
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
     * The playlist index is set first, then the item comes from the adapter; with an item and a
     * service, the playlist is handed over and PLAY is sent with the position.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the title view makes updateNowPlayingUi fetch the now-playing text again,
            // since it only writes the title when this field is null.
            trackTitleView = null;

            if (!serviceBound) {
                // Update the text view when the service comes back
                bindPending = true;
                // Binding with the play intent brings the service back, and onServiceConnected
                // then refreshes the title.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void savePlaylist()
    {
        // Call PlaylistManager to save the playlist
        Intent saveIntent = new Intent("com.mivorio.dev641680.app723642.Radio203835.PlaylistManager.action.SAVE", null, this, Radio203835_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203835_playlist.json");

        // The manager reads the playlist from its static slot, so it must be set before the SAVE
        // request starts.
        Radio203835_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void updateNowPlayingUi()
    {
        boolean scheduleUpdate = false;

        if (audioService != null) {
            // Nothing changes unless the service plays this playlist; with no track the time reads
            // 0:00.
            if (isPlayingCurrentPlaylist()) {
                // Update the title and position while a track is active;
                // otherwise reset the position text

                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Starts autoUpdater
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        scheduleUpdate = true;
                    }

                    if (scheduleUpdate && currentTimeView != null) {
                        // Removing before posting keeps a single poll chain, so repeated calls do
                        // not speed up the updates.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is recorded even if the view is missing, so it can be saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service's playlist isSamePlaylist ours, whatever the playback state.
        return audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows while this playlist plays, the play button otherwise

        boolean viewingCurrentPlaylist = false;

        // The pause button shows only while playing this playlist; any other case shows the play
        // button.
        if (playing && isPlayingCurrentPlaylist()) {
            viewingCurrentPlaylist = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (viewingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (viewingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With a title, artist, album and year are appended in brackets as present: title T, artist A
     * and year Y with no album give "T (A, Y)". showsUrl adds a space and the uri; an untitled
     * item uses its uri alone. The result is wrapped in the listening_to string, and a null item
     * wraps an empty string.
     */
    private String buildListeningText(AudioItem item)
    {
        String listeningText = "";

        if (item != null) {
            String title = item.title;
            boolean hasTitle = (title != null && title.length() > 0);

            if (hasTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = title + " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                            if (hasYear) {
                                metadata += ", " + year;
                            }
                        } else if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }

                    metadata += ")";
                    title = metadata;
                }

                listeningText = title;

                if (item.showsUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        // Wrap the information in a "Listening to ..."
        listeningText = getString(R.string.listening_to, listeningText);

        return listeningText;
    }

    private void setRingtoneWithPermission(int type, int position)
    {
        // Stored first so the rationale dialog and onRequestPermissionsResult can use them; the
        // storage permission request uses the type as its request code.
        permissionRequestType = type;
        ringtoneType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog asks before the system prompt;
            // otherwise the prompt is shown at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestType = -1;
                                        ringtoneType = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio203835.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                        break;

                                    default:
                                        permissionRequestType = -1;
                                        ringtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestType = -1;
                                ringtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With storage permission already granted, the sound is set at once and the pending
            // values are cleared.
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    setSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestType = -1;
            ringtoneType = -1;
        }
    }

    /**
     * Only the three RingtoneManager types map to a name; any other throws
     * IllegalArgumentException, and the callers pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        int resId = 0;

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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    private void setSystemSound(int position, int type)
    {
        // Checks in order: external storage mounted, a playlist, a valid position, not a live
        // stream, and telephony for ringtones, with a toast for each refusal. For example, a
        // device without telephony can set a notification sound but not a ringtone.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item =
                        (playlist != null && playlist.isValidIndex(position)) ?
                                playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else
                    {
                        boolean isPhoneEquipped = hasPhoneService();

                        if (!isPhoneEquipped && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // sound type; its result broadcasts reach SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
}
