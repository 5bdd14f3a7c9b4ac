/*
 * Shows a fixed set of radio tracks and drives their playback through a bound AudioService, while
 * a bound AudioCacheService tracks what is stored locally. On creation the screen builds its
 * Playlist from resource arrays, or asks Radio203734_PlaylistManager to load or expand one and
 * waits for its local broadcasts, which pass the list back through the manager's static
 * loaded-playlist slot. onStart binds both services and registers three local receivers, and
 * onStop unbinds and unregisters them, so service references and broadcasts are live only between
 * those calls. When the audio service connects, this screen's list and the service's list are
 * reconciled, and any pending auto-play is started. Context menu choices lead to permission-gated
 * ringtone setting, a track info dialog, sharing and cache downloads.
 */
package com.mivorio.dev641680.app723642;

import android.Manifest;
import android.app.Activity;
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
 * Radio screen: lists the station tracks and controls their playback through the AudioService.
 */
public class Radio203734 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Used to get notification from AudioService when the playback state has
     * changed and to get notification when the track changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless this screen's playlist is the one the service is
            // playing, so playback started from another list never moves these controls.
            if (!isPlayingPlaylist()) return;
            // The state extra must be the name of an AudioService.PlaybackState constant:
            // Enum.valueOf throws IllegalArgumentException for any other string and
            // NullPointerException when the extra is missing.
            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                String extra;
                extra =
                        intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlink();
                        break;
                    // updatePlaybackUi rereads the position and restarts the one-second progress
                    // chain before the pause button is shown and the time text starts blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    // While a track is preparing, the pause button is already shown and the time
                    // is reset to zero, so buffering looks like the start of playback; the title
                    // comes from the service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // resetProgress also looks up the seek bar lazily, so the POSITION_CHANGED
                        // branch below can move it after a stop has been seen.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlink();
                        // The title is cleared on stop unless it already shows the no-track
                        // message, so that message stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play, pause and stop
                // indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is only assigned by resetProgress and is cleared in onStop, so until a
                // reset has happened just the time text follows the position. A missing extra
                // counts as position 0.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title =
                        intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                // A null or empty title becomes the no-track text. A real title that arrives while
                // the service is stopped is blanked, unless the screen already shows the no-track
                // message, which is then overwritten by that title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title as it is; any other message replaces it
                // until the next title update.
                String error = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * This class handles the receipt of broadcast intents from the
     * PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The merge decision is taken against the old playlist before the field is replaced:
            // it is true when the service has no list or holds one equivalent to this screen's.
            // Without a bound service it is false and the service is left alone.
            if ("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean mergePlaylist;
                Playlist tempList;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                if (audioService != null) {
                    tempList = audioService.getPlaylist();
                    mergePlaylist = tempList == null || tempList.isSamePlaylist(playlist);
                } else {
                    mergePlaylist = false;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode still sees the previous playlist here, so a reload keeps the
                // shuffle mode the user had chosen, while repeat is always reset to OFF.
                shuffleMode = getShuffleMode();
                // The manager passes the loaded list through its static slot rather than through
                // the intent; if the slot is empty, nothing on screen changes.
                tempList = Radio203734_PlaylistManager.getLoadedPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist keeps the service's current track selected in the new list,
                    // refreshList redraws the rows and may start pending auto-play, and
                    // savePlaylist writes the merged state back through the manager.
                    mergePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (mergePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Blinking is stopped again when the service is paused on this list, because
                    // updatePlaybackUi only sets the buttons and time text, not the blink state.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                stopBlink();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from the resource
                // arrays; the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean mergePlaylist;
                Playlist tempList;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                if (audioService != null) {
                    tempList = audioService.getPlaylist();
                    mergePlaylist = tempList == null || tempList.isSamePlaylist(playlist);
                } else {
                    mergePlaylist = false;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                tempList = Radio203734_PlaylistManager.getLoadedPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    if (mergePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString;
                statusString =
                        intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                // The status extra is the name of a PlaylistStatus constant; only an expansion
                // error hides the refresh spinner, and other errors leave the screen unchanged.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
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

    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be assigned before execute(), because doInBackground reads it without a null check;
         * cacheServiceConnection sets it just before starting the task.
         */
        Radio203734 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged;
            AudioItem current;
            AudioItem item;
            boolean isCurrent;
            boolean playingThisPlaylist;
            int size;
            String key;
            CacheItem cacheItem;
            boolean cacheItemOk;
            boolean cachingEnabled;
            boolean autoDownloadEnabled;
            CacheItem.CacheState state;
            dataChanged = false;
            // Nothing is checked until both the playlist and the cache service are available, in
            // which case false is returned and the list is not redrawn.
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Storage availability decides whether a cached file may count as present, and
                // network availability decides whether queued entries may start downloading.
                cachingEnabled = DeviceStatus.isStorageAvailable();
                autoDownloadEnabled = DeviceStatus.isNetworkAvailable();
                if (radio.audioService != null) {
                    // The current item is only meaningful when the service plays this very list;
                    // otherwise an empty item stands in, so no row is treated as current.
                    playingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    current = playingThisPlaylist ?
                            radio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    size = radio.playlist.size();
                    // isCancelled() is checked on each pass, so the cancel(true) issued in onStop
                    // ends the loop at the next item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        item = radio.playlist.getItem(i);
                        if (item != null) {
                            key = item.uri;
                            isCurrent = item.isSameAs(current);
                            if (radio.audioCacheService.hasEntry(key)) {
                                cacheItem = radio.audioCacheService.getCacheItem(key);
                                // An entry flagged as cached loses the flag when storage is
                                // unavailable or the file is gone, so the row no longer offers
                                // local playback.
                                if (cacheItem.cached) {
                                    // verify that file is valid
                                    cacheItemOk =
                                            cachingEnabled && radio.isFileCached(cacheItem.fileName);
                                    if (!cacheItemOk) {
                                        radio.audioCacheService.setEntryFlag(key, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    // A downloaded entry without the cached flag gets the flag
                                    // back if its file exists; otherwise it is reset to NONE, so
                                    // it can be downloaded again.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // verify that file is still there
                                        cacheItemOk =
                                                cachingEnabled && radio.isFileCached(cacheItem.fileName);
                                        if (cacheItemOk) {
                                            radio.audioCacheService.setEntryFlag(key, true);
                                        } else {
                                            radio.audioCacheService.setEntryStatus(key,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        dataChanged = true;
                                    }
                                }
                                state = cacheItem.state;
                                // Queued entries start downloading only with network access, and
                                // only for downloadable items that are not live streams. Playing
                                // or streaming marks left on any row other than the current one
                                // are reset to STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!(playingThisPlaylist && isCurrent)) {
                                        radio.audioCacheService.setEntryStatus(key,
                                                CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // This step runs even when the URI had no cache entry, so the current
                            // row of the played list always receives STREAMING, PLAYING or PAUSED
                            // from the service; a stopped service leaves it unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setEntryStatus(key,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setEntryStatus(key,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setEntryStatus(key,
                                            CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, no playback marks can be set, so only the
                    // file checks are run and no downloads are started.
                    size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        item = radio.playlist.getItem(i);
                        if (item != null) {
                            key = item.uri;
                            if (radio.audioCacheService.hasEntry(key)) {
                                cacheItem = radio.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    // verify that file is valid
                                    cacheItemOk =
                                            cachingEnabled && radio.isFileCached(cacheItem.fileName);
                                    if (!cacheItemOk) {
                                        radio.audioCacheService.setEntryFlag(key, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // verify that file is still there
                                    cacheItemOk =
                                            cachingEnabled && radio.isFileCached(cacheItem.fileName);
                                    if (cacheItemOk) {
                                        radio.audioCacheService.setEntryFlag(key, true);
                                    } else {
                                        radio.audioCacheService.setEntryStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                if (radio.audioCacheService == null) {
                }
            }
            // The flag is boxed into a Boolean, which onPostExecute unboxes.
            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean dataChanged;
            // A cancelled task never touches the views, because cancellation happens in onStop
            // when the screen is going away.
            if (isCancelled()) return;
            dataChanged = (Boolean) result;
            if (dataChanged) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the stored strings
     * must not change, or restored dialogs and titles come back empty.
     */
    private static final String STATE_RAT_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_RECYCLER_POSITION = "listIndex";
    /**
     * Context menu group ids. onContextItemSelected dispatches on the group, and every entry's
     * item id carries the row position in the playlist.
     */
    private static final int MENU_RINGTONE_ITEM_GROUP = 1;
    private static final int MENU_NOTIFICATION_ITEM_GROUP = 2;
    private static final int MENU_ALARM_ITEM_GROUP = 3;
    private static final int MENU_SHARE_ITEM_GROUP = 4;
    private static final int MENU_SHOW_SHOUTCAST_GROUP = 6;
    private static final int MENU_DOWNLOAD_ITEM_GROUP = 11;
    private static final int MENU_QUEUE_DOWNLOAD_ITEM_GROUP = 12;
    private static final int MENU_CANCEL_DOWNLOAD_ITEM_GROUP = 13;
    private static final int MENU_PLAY_ITEM_AFTER_DOWNLOADED_GROUP = 14;
    private static final int MENU_QUEUE_ITEM_AFTER_DOWNLOADED_GROUP = 15;
    private static final int MENU_PAUSE_ITEM_GROUP = 16;
    private static final int MENU_STOP_ITEM_GROUP = 17;
    private static final int MENU_CLEAR_CACHE_ITEM_QUEUE_GROUP = 18;
    private static final int MENU_DELETE_CACHE_ENTRY_GROUP = 19;
    /**
     * The first three codes are passed to requestPermissions, kept in pendingRequestCode and
     * matched in onRequestPermissionsResult, each mapping to one RingtoneManager type;
     * REQUEST_MODIFY_SYSTEM_SETTINGS comes back through onActivityResult.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    private static final int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;
    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    private static boolean debugEnabled = true;
    private static ThemeChecker navigationHelper = new ThemeChecker();
    /**
     * A single Toast instance, used for all messaging in this activity.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * The swatch color used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and it is used to put the app
     * name into share text when no track text is available.
     */
    int themeResId = -1;
    /**
     * A ringtone request in progress, held while permission dialogs run so that onActivityResult
     * or onRequestPermissionsResult can retry it; -1 means none, and each path resets both values
     * to -1 when it ends.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Starting colors, replaced by applyThemeColor once theme or swatch colors are known.
     */
    private int toolbarTint = -536870913;
    private int toolbarAccent = -536870913;
    /**
     * A reference to the AudioService or null.
     */
    private AudioService audioService;
    /**
     * bindingStarted stops onStart from binding a second time before the first connection arrives;
     * onStop clears both flags after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean bindingStarted = false; // set when binding is started
    /**
     * The broadcast receiver for the AudioService.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * An AsyncTask that syncs the cache state of the playlist items with the audio cache service.
     */
    private PlaylistCacheTask cacheSyncTask;
    /**
     * The broadcast receiver for the PlaylistManager service.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The broadcast receiver for the SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A reference to the AudioCacheService, or null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * The view shown in the track info dialog.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by fillTrackInfo or restored from the saved state
     * and copied into the views by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while a lookup is in progress. It is saved so
     * a recreated progress dialog can restart the lookup.
     */
    AudioItem pendingAudioItem;
    /**
     * The running lookup, kept so that canceling the progress dialog or destroying the screen can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose info lookup failed; onPrepareDialog skips the network
     * lookup for that URI and shows the dialog with empty stream info.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track types allow expansion through the manager. It decides between
     * loading a saved list and building one from resources, whether onStop saves the list, and
     * whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. It is consumed by refreshList
     * or onServiceConnected, whichever first has both a playlist and a bound service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null if none.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it once the refresh item is there.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when this
     * is false.
     */
    private boolean refreshNeeded;
    /**
     * The playlist.
     */
    private Playlist playlist;
    private CacheCallbacks pendingLoader;
    /**
     * Found lazily by resetProgress and cleared in onStop; the progress code copes with it being
     * null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlayerMode playerType = PlayerMode.STREAM; // reset to preference in onStart()
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareItemEnabled = false;
    private boolean shareMenuVisible = false;
    /**
     * Toggled on every blinker tick to alternate the visibility of the time text.
     */
    private boolean blinkVisible = false;
    /**
     * A handler for running tasks.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate().
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, read only on a fresh launch; -1 means none.
     * When set, it takes priority over autoPlayPending and is cleared once used.
     */
    private int autoPlayTrackIndex = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, which may come back null;
            // every use below checks for that.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlink();
                    }
                }
            }
            // If the service has no list or an empty one, this screen's list is given to it. If
            // the service plays an equivalent list, this screen adopts the service's object, so
            // both share one current index and one playback state. Any other list the service
            // holds is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Auto-play runs here only if the playlist already exists; otherwise refreshList
                // does it once the list arrives. For example, a launch with AutoPlayTrack set to 4
                // plays index 4, while a plain launch plays index 0, but only if the service is
                // stopped or paused on another list.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        if (audioService.isStopped()
                                || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Each connection selects the shared cache file, merges this screen's own cache file
            // into it, and starts a new PlaylistCacheTask so that the rows show the current cache
            // state.
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Radio203734_cache.dat");
            cacheSyncTask = new PlaylistCacheTask();
            cacheSyncTask.radio = Radio203734.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * This method builds the text used in sharing an item: the title, followed by
     * artist, album and year in parentheses when known, and the url if the item shows it.
     * Without a title the url is used.
     *
     * @param item an AudioItem instance or null
     * @return the text
     */
    private String buildListeningText(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Commas
        // go only between the parts that are present, and " " plus the URI is added when the item
        // shows its URL.
        String temp = "";
        String title;
        String artist;
        String album;
        String year;
        boolean hasArtist, hasAlbum, hasYear;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                temp = title;
                if (hasArtist || hasAlbum || hasYear) {
                    temp += " (";
                    if (hasArtist) temp += artist;
                    if (hasAlbum) {
                        if (hasArtist) temp += ", ";
                        temp += album;
                    }
                    if (hasYear) {
                        if (hasArtist || hasAlbum) temp += ", ";
                        temp += year;
                    }
                    temp += ")";
                }
                if (item.showsUrl()) {
                    if (temp.length() > 0) temp += " ";
                    temp += item.uri;
                }
            } else {
                // Without a title, the URI alone is used; without both, an empty string is passed
                // into the listening_to format.
                if (item.uri != null && item.uri.length() > 0) {
                    temp = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, temp);
    }

    /**
     * This method encapsulates the code used to set the ringtone in the Context Menu handler.
     *
     * @param requestCode The request code to use if the required permission has not been granted.
     * @param itemId      The ID of the selected AudioItem in the menu.
     */
    private void setRingtoneWithPermission(int requestCode, int itemId) {
        // The request is stored before any check, so a later permission result can repeat it. When
        // storage permission is missing, a rationale dialog or the system prompt is shown first;
        // when it is granted, the request code picks the ringtone type right away.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Both buttons share this listener, so the button id decides: OK
                                // asks the system for permission using the stored code, and
                                // anything else drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio203734.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface
                                .OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // request the WRITE_EXTERNAL_STORAGE permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is granted
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                // An unknown request code sets nothing, and the pending values are still cleared
                // below.
                default:
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task and pending item are cleared at once, so onSaveInstanceState no longer saves a
        // lookup that has already finished.
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            // The handler was created with the activity on the main thread, so the dialog work
            // runs there whatever thread delivered the result. showingTrackInfo is set before
            // showDialog so that onPrepareDialog fills in the views.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // remove the progress dialog
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    // fill the trackinfo object with the audio item info
                    fillTrackInfo(item, info);
                    // start at the top of the dialog
                    trackInfoScrollY = 0;
                    // restore status so we redraw dialog after orientation changes
                    showingTrackInfo = true;
                    // and show it
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // Clears the finished lookup, as showTrackInfo does.
    void clearPendingTrackInfoUpdate() {
        trackInfoTask = null;
        pendingAudioItem = null;
    }

    // New texts start at the top of the dialog.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    void updateTrackInfoDisplay() {
        removeDialog(TRACK_INFO_DIALOG_ID);
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String nl, infoData;
        int infoLen;
        // With no stream info, the dialog shows just the item title and an empty stream section,
        // which onPrepareDialog then hides.
        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            nl = System.getProperty("line.separator");
            infoData = info.getSongTitle();
            infoLen = infoData.length();
            // Example: item title "Station" and song title "Tune" give "Station", a blank line,
            // then "Tune" as the dialog title.
            if (infoLen > 0) {
                trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 selects the offline text and any other value the online text; listener
            // counts, peak, maximum and bitrate each follow on their own line.
            infoData = getString(info.status == 0 ?
                    R.string.metadata_status_offline :
                    R.string.metadata_status_online);
            infoData += nl + getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners);
            infoData += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
            infoData += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
            infoData += nl + getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = infoData;
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those rows for
        // radio items.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * This method sets the shuffle mode for the playlist and in preferences. A message is displayed if one is supplied.
     *
     * @param mode    The shuffle mode.
     * @param message If not null not empty, a message to be displayed telling the user what has happened.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        // The screen's list and the service's list may be separate objects, so both are updated;
        // the mode's enum name is stored under PLAYLIST_MODE with a synchronous commit.
        if (playlist != null) playlist.shuffleMode = mode;
        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and change the mode without a toast; button taps pass a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * This method sets the repeat mode.
     *
     * @param mode    The repeat mode.
     * @param message If not null not empty, a message to be displayed telling the user what has happened.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the repeat mode through its own setter, and the mode's enum name is
        // stored under REPEAT_MODE.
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * This method displays a confirmation dialog with the given callbacks.
     *
     * @param message    The text of the message to display.
     * @param posNegHndl The callback used for both buttons.
     * @param cancelHndl The callback used for canceling the confirmation dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener posNegHndl,
                                   DialogInterface.OnCancelListener cancelHndl) {
        // One listener serves both buttons and tells them apart by the button id it receives; back
        // or a tap outside the dialog goes to the cancel listener instead.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, posNegHndl)
                .setNegativeButton(android.R.string.cancel, posNegHndl)
                .setOnCancelListener(cancelHndl)
                .create();
        dialog.show();
    }

    /**
     * This method shows the pause button while this playlist is playing and the play button otherwise.
     *
     * @param isPlaying True if playback is active, false if it is not.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is visible only while this screen's list is the one playing; in all
        // other cases the play button is shown. Exactly one of the two is visible after each call.
        boolean enablePlay = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (enablePlay) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (enablePlay) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isFileCached(String path) {
        boolean result;
        // The stored file name is resolved to a path by the cache service and checked with
        // File.exists(). This runs on the cache task's background thread, and a null or empty
        // name, or no service, counts as not cached.
        if (audioCacheService != null && path != null && path.length() > 0) {
            path = audioCacheService.getEntryPath(path);
            result = new File(path).exists();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * This methods tests if the URL differs from the last one for which getting track info failed.
     *
     * @param url The track URL.
     * @return True if the URL is not null and different.
     */
    private boolean isDifferentFromLastBad(String url) {
        boolean result = false;
        if (url != null) {
            // With no failed URI recorded yet, any non-null URL counts as different.
            if (!url.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * This method asks the user for permission to change system settings.
     *
     * @param requestCode The request code to retry with once the permission is granted.
     * @param itemId      The ID of the selected AudioItem in the menu.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        // OK opens the system screen that lets this package write settings; the answer comes back
        // to onActivityResult, which retries with the stored request code and item.
        pendingRequestCode = requestCode; // reuse these to preserve parameters
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        Intent intent;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                                startActivityForResult(intent, REQUEST_MODIFY_SYSTEM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * This method hands the given playlist to the audio service, keeping the service's
     * current track selected in it.
     *
     * @param newPlaylist The other list that will be played.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        int newIndex;
        // Without a bound service or a new list, nothing is handed over.
        if (audioService == null || newPlaylist == null) return;
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            AudioItem item;
            // The index is remapped only when the service holds another object than this screen's
            // playlist, and only for an equivalent list.
            Playlist.prepare();
            // When the service already holds this screen's own playlist object, no remapping is
            // needed. A different list held by the service is only replaced by an equivalent one;
            // otherwise the method returns and the service keeps its list.
            if (!audioPlaylist.equals(playlist)) {
                if (!audioPlaylist.isSamePlaylist(newPlaylist)) return;
                // The service list's index is kept when it still points at the service's current
                // item; otherwise the item is looked up in the new list, first as a whole and then
                // by URI. For example, a current track that has moved from index 3 to 5 selects
                // index 5.
                newIndex = audioPlaylist.getCurrentIndex();
                if (newIndex == -1
                        || !AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                    item = audioService.getCurrentItem();
                    if (item != null) {
                        newIndex = newPlaylist.indexOf(item); // returns -1 if not found
                        if (newIndex == -1) {
                            // try just the url
                            newIndex = newPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        newIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(newIndex)) newPlaylist.setCurrentIndex(newIndex);
            }
            // The new list takes over the service's playback state, so the rows show playing or
            // paused correctly after the swap.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * This method displays the supplied msg.
     *
     * @param msg The message to display.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused and its text changed, so quick messages replace each other
            // instead of queuing up.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Colors the player controls. If controlsColor is -1 the tint color of the theme's toolbar is used.
     * The accent color is derived from the toolbar theme and the tint.
     *
     * @param controlsColor The color to use or -1 to use the theme's tint.
     */
    private void applyThemeColor(int controlsColor) {
        int id;
        // -1 means the tint is read from the text color of the toolbar theme; if the theme
        // attribute is missing, the previous tint is kept.
        if (controlsColor == -1) {
            id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                toolbarTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            toolbarTint = controlsColor;
        }
        toolbarAccent = toolbarTint;
        id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            // The accent is derived from the theme's secondary text color, with the tint as
            // fallback.
            toolbarAccent = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, id), toolbarTint);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and replaces its color with the tint.
        if (img != null) img.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) img.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) txt.setTextColor(toolbarTint);
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) txt.setTextColor(toolbarTint);
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) img.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * This method asks the SetRingtoneService to set the selected track as ringtone, notification or alarm sound.
     *
     * @param itemId The index of the selected track.
     * @param type   The RingtoneManager type.
     */
    private void setRingtone(int itemId, int type) {
        // Each check reports its own toast: external storage must be mounted, a playlist must
        // exist, the index must be valid, the item must not be a live stream, and a ringtone also
        // needs a phone. Only then is SetRingtoneService given the item, the playlist folder and
        // the type.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).
                                show();
                    } else {
                        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).
                                    show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).
                            show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).
                        show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).
                    show();
        }
    }

    private void setTimeText(String text) {
        // The view is looked up on first use and kept for later calls.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * @param trackIndex The index position of the selected track.
     */
    private void playTrack(int trackIndex) {
        Intent playIntent;
        if (playlist != null) {
            // The list is positioned first, so the service receives it already pointing at the
            // chosen track.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem temp;
        temp = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        // Nothing happens unless the adapter has an item at that index and a service reference
        // exists.
        if (temp != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next updatePlaybackUi take the title from
            // the service, because it only sets the title when this view is null.
            trackTitleView = null;
            // If the connection was lost while the reference remained, the service is bound again
            // and onServiceConnected refreshes the screen; otherwise the screen is refreshed now.
            if (!audioServiceBound) {
                bindingStarted = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored as well as shown, so it survives recreation through the saved state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        String name;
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
                // Only the three RingtoneManager types used in this class are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        name = getString(resId);
        return name;
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * This method starts the PlaylistManager service to expand the playlist.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio203734_PlaylistManager.class);

        // An empty list shell with the same name, source and id as the built-in list is placed in
        // the manager's static slot. The manager fills it from the four resource arrays, saves it
        // to the JSON file, and replies with PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.name = "Radio203734/radio_playlist_41";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist temp = builder.build();
        Radio203734_PlaylistManager.setLoadedPlaylist(temp);
        serviceIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio203734_track_files);
        serviceIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio203734_track_titles);
        serviceIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio203734_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio203734_track_types);
        String filename = "Radio203734_playlist.json";
        serviceIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                filename);
        serviceIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        // The spinner shows now if the menu exists, or is remembered for onCreateOptionsMenu; the
        // EXPANDED and ERROR broadcasts hide it.
        showRefreshSpinner();
    }

    private void refreshList() {
        if (recyclerView == null) return;
        // The adapter is created once, with this activity as its item-click and context-menu
        // listener; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio203734));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is reapplied on every refresh.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean sameplaylist;
            // This is the same auto-play rule as in onServiceConnected, so whichever of service
            // connection and playlist arrival comes second starts playback. An explicit index
            // plays only if the service is stopped, or paused on another list, and is cleared
            // either way.
            if (autoPlayTrackIndex >= 0) {
                sameplaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        // if the service is paused and this isn't the same playlist, we need to play
                        || (audioService.isPaused() && !sameplaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                sameplaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        // if the service is paused and this isn't the same playlist, we need to play
                        || (audioService.isPaused() && !sameplaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // This file holds the shuffle and repeat preferences and is opened in private mode.
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", Activity.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            // The mode comes from the playlist if one exists, otherwise from the service, and
            // falls back to SEQUENTIAL.
            if (playlist != null) mode = playlist.shuffleMode;
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs;
        int firstVisibleItem;
        // getPreferences is private to this activity, unlike getPrefs; position 0 is used when
        // nothing was saved.
        prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            firstVisibleItem =
                    prefs.getInt(STATE_RECYCLER_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1, meaning no row is completely visible, is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_RECYCLER_POSITION, firstVisibleItem);
                    // The playback state name and current index are stored next to the scroll
                    // position.
                    if (playlist != null) {
                        // save player info too
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startBlink() {
        // Blinking only starts after the time view has been found; the view is made visible, so
        // the blink begins from a shown state.
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This method tests if the current playlist is the playlist played by the audio service.
     *
     * @return True if they are the same and playlist is not null, false otherwise.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }
        return result;
    }

    /**
     * This method returns true if writing system settings is allowed. Before Marshmallow (API 23) it is always allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) { // Marshmallow
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices without
        // telephony, disables ringtone options.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showRefreshSpinner() {
        boolean doWhenReady;
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the progress indicator; without the
            // menu item, the request is kept in progressWhenReady.
            MenuItemCompat.expandActionView(refreshMenuItem);
            doWhenReady = false;
        } else {
            doWhenReady = true;
        }
        progressWhenReady = doWhenReady;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    private void updatePlaybackUi() {
        // Nothing changes unless this screen's list is the one the service plays.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows "0:00".
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // start the progress updates
                    if (currentTimeView != null) {
                        // Removing pending callbacks first prevents two one-second update chains
                        // running at once.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * This method saves the current playlist and state.
     */
    private void savePlaylist() {
        Intent serviceIntent;
        serviceIntent = new Intent("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.action.SAVE",
                null,
                this,
                Radio203734_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                "Radio203734_playlist.json");
        // The manager reads the list from its static slot, so the slot must be filled before the
        // service is started.
        Radio203734_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Toggles the visibility of the current time view.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Example: blinkVisible starts as false, so the first tick hides the time and the next one
        // shows it again.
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
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;
            // Runs every second while the service is playing and reposts itself only while
            // playback continues, so the chain ends by itself when playback stops or pauses.
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        // Entries are added only for a valid row. The item id of each entry is the row position,
        // and the track info entry appears whenever the row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_SHOW_SHOUTCAST_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone, matching the check in setRingtone.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(MENU_RINGTONE_ITEM_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_ITEM_GROUP, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_ITEM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(MENU_SHARE_ITEM_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio203734_activity_title);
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Retries setting a ringtone once the user has allowed writing system settings.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult().
     * @param resultCode  The integer result code returned by the child activity.
     * @param data        An Intent with result data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the system settings screen, the stored request moves on to the storage permission
        // step if writing is now allowed; otherwise it is dropped.
        switch (requestCode) {
            case REQUEST_MODIFY_SYSTEM_SETTINGS: {
                // check whether writing settings is allowed now
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
            }
            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        if (v != null) {
            id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and asks for its current index, or index
                    // 0 without a playlist, so playback resumes on the selected row.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this list is the one playing, the service moves to the previous or next
                // track; otherwise only the list's own selection moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).
                                show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).
                                show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
                // playlist, the cycle starts from OFF.
                repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem temp;
        boolean dataChanged;
        Intent intent;
        Intent downloadSuccessIntent;
        Intent loadPlaylistIntent;
        int idx = item.getItemId();
        // An item id of -1 carries no row, so the item goes to the superclass.
        if (idx != -1) {
            switch (item.getGroupId()) {
                case MENU_RINGTONE_ITEM_GROUP:
                    if (ringtoneEnabled) {
                        // The system-settings permission is obtained first;
                        // setRingtoneWithPermission then obtains storage permission before setting
                        // the sound.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_REQUEST_CODE, idx);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, idx);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_ITEM_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_REQUEST_CODE, idx);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, idx);
                        }
                    }
                    break;
                case MENU_ALARM_ITEM_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_REQUEST_CODE, idx);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST_CODE, idx);
                        }
                    }
                    break;
                case MENU_SHOW_SHOUTCAST_GROUP:
                    if (playlist != null) {
                        temp = playlist.getItem(idx);
                        if (temp != null) {
                            // Only the item is stored here; onPrepareDialog for the progress
                            // dialog starts the actual lookup.
                            pendingAudioItem = temp;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                case MENU_SHARE_ITEM_GROUP:
                    if (shareItemEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(idx);
                            if (audioItem != null) {
                                String text = buildListeningText(audioItem);
                                if (text.length() == 0) {
                                    String theme = AppInfo.getAppName(this, themeResId);
                                    text = getString(R.string.listening_to, theme);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).
                                        show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).
                                    show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_DOWNLOAD_ITEM_GROUP:
                    if (playlist != null) {
                        temp = playlist.getItem(idx);
                        if (temp != null) {
                            if (temp.isDownloadable()) {
                                if (!temp.type.isLiveStream()) {
                                    // Each PendingIntent gets a fresh request code from
                                    // IdGenerator, so the play intent and the nested reload intent
                                    // do not overwrite each other or earlier ones.
                                    int requestCode = IdGenerator.next();
                                    Playlist list = playlist;
                                    String title = temp.title;
                                    // When the download succeeds, this intent starts the track in
                                    // AudioService with its index, player type, playlist id, the
                                    // manager's action prefix and title, plus a PendingIntent that
                                    // reloads the saved playlist.
                                    downloadSuccessIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                                    downloadSuccessIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX",
                                            idx);
                                    downloadSuccessIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE",
                                            3);
                                    if (list != null) {
                                        downloadSuccessIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID",
                                                list.id);
                                    }
                                    downloadSuccessIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio203734_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        downloadSuccessIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE",
                                                title);
                                    }
                                    loadPlaylistIntent = Radio203734_PlaylistManager.createLoadIntent(this,
                                            "Radio203734_playlist.json");
                                    downloadSuccessIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this,
                                                    IdGenerator.next(),
                                                    loadPlaylistIntent,
                                                    0));
                                    PendingIntent pendingIntent =
                                            PendingIntent.getService(this,
                                                    requestCode,
                                                    downloadSuccessIntent,
                                                    0);
                                    if (pendingIntent != null) {
                                        // With the cache service bound, the download is started
                                        // directly; otherwise it is requested by an intent
                                        // carrying the URI and the auto-play intent.
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(temp.uri, false, true, pendingIntent);
                                        } else {
                                            intent =
                                                    new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI",
                                                    temp.uri);
                                            intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY",
                                                    true);
                                            intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                            startService(intent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).
                                                show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case MENU_QUEUE_DOWNLOAD_ITEM_GROUP:
                    if (playlist != null) {
                        temp = playlist.getItem(idx);
                        if (temp != null) {
                            if (temp.isDownloadable()) {
                                if (!temp.type.isLiveStream()) {
                                    // This is the same route without auto-play, so the file is
                                    // only queued for download.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(temp.uri);
                                    } else {
                                        intent =
                                                new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", temp.uri);
                                        intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case MENU_CANCEL_DOWNLOAD_ITEM_GROUP:
                    if (playlist != null && audioCacheService != null) {
                        temp = playlist.getItem(idx);
                        if (temp != null) {
                            audioCacheService.cancelDownload(temp.uri);
                        }
                    }
                    break;
                case MENU_PLAY_ITEM_AFTER_DOWNLOADED_GROUP:
                case MENU_QUEUE_ITEM_AFTER_DOWNLOADED_GROUP:
                    playTrack(idx);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_PAUSE_ITEM_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_STOP_ITEM_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_CLEAR_CACHE_ITEM_QUEUE_GROUP:
                    dataChanged = false;
                    if (audioService != null && playlist != null) {
                        // If the row is the one playing in the service, playback stops before its
                        // cache entry size is set to 0; any other row just has its size reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setEntrySize(playlist.getUri(idx), 0);
                            }
                            dataChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setEntrySize(playlist.getUri(idx), 0);
                            dataChanged = true;
                        }
                        if (dataChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_DELETE_CACHE_ENTRY_GROUP:
                    if (playlist != null) {
                        temp = playlist.getItem(idx);
                        if (temp != null) {
                            // The entry is deleted directly if the cache service is bound, or
                            // through a DELETE intent to the service otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(temp.uri);
                            } else {
                                intent =
                                        new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", temp.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(Radio203734.this);
        setToolbarTitle(R.string.Radio203734_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            // The controls layout is inflated into the stub; -1 is View.NO_ID, so the inflated
            // view keeps the id from its layout.
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(-1);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(Radio203734.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio203734.this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio203734.this);
        }
        // set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's size does not depend on its rows, so adapter changes do not trigger a
        // new layout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Radio203734.this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeResId == -1) {
            themeResId = AppInfo.getAppNameResId(Radio203734.this);
        }
        boolean tempShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // A lookup that was still in progress also counts as showing track info, so a cached
            // playlist is not used while the dialog is restored.
            tempShowingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = tempShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_RAT_HTML);
            pendingAudioItem =
                    (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingAudioItem != null) {
                tempShowingTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(STATE_SCROLL_Y, 0);
            statusText =
                    savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification;
        Intent appIntent = getIntent();
        if (appIntent != null) {
            // The AutoPlayTrack extra is read only on a fresh launch, so recreation does not
            // restart the track; notification launches skip plain auto-play.
            autoPlayTrackIndex = savedInstanceState == null
                    ? appIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = appIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // if the playlist is being loaded, wait until the load has finished
        if (!Radio203734_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(Radio203734.this,
                            R.array.Radio203734_track_types,
                            R.array.Radio203734_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // do not use a cached playlist if a trackinfo dialog
                // or a pending trackinfo is being restored
                long maxAge =
                        (!showingTrackInfo
                                && !tempShowingTrackInfo)
                                ? 86400000L : 0L;
                Intent loadIntent =
                        new Intent("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.action.LOAD",
                                null,
                                Radio203734.this,
                                Radio203734_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                        "Radio203734_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(loadIntent);
            } else {
                // or simply put together the built-in list
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.name = "Radio203734/radio_playlist_41";
                // The built-in list is built synchronously from the four resource arrays and shown
                // at once; refreshList may start auto-play once the service is bound.
                builder = builder.fromResources(Radio203734.this,
                        R.array.Radio203734_track_files,
                        R.array.Radio203734_track_titles,
                        R.array.Radio203734_track_descriptions,
                        R.array.Radio203734_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh launch during a load, the expandable flag is worked out here; after
            // recreation it comes from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(Radio203734.this,
                                R.array.Radio203734_track_types,
                                R.array.Radio203734_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio203734_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // The volume keys control the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the ad and insert into list
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        Display display;
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The view is inflated each time the dialog is created and kept in trackInfoView,
                // so onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView =
                        LayoutInflater.from(Radio203734.this)
                                .inflate(R.layout.audio_track_info,
                                        null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(Radio203734.this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Closing the dialog by OK or cancel clears the flag, so
                                        // the dialog is not shown again after the screen is
                                        // recreated.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(Radio203734.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // set a cancel listener so the dialog can be canceled and the task can be stopped
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Canceling stops the running lookup and removes the dialog, so the next
                        // request creates it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is shown as an action with its icon when enabled, and removed from the
        // menu otherwise.
        if (shareMenuVisible) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is possible, and a spinner request made
        // before the menu existed is replayed now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout used in onCreate.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // The blinker and the progress chain are stopped, so no callback touches views after the
        // screen is destroyed.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // stop any background activity
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        // clear anything from activity
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        Intent stopIntent;
        Intent shareIntent;
        boolean handled;
        String link;
        AudioItem currentItem;
        handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved so that refreshList can restore it after the list
                // is expanded again.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode =
                        Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                // Shuffle selections report false, so the superclass also receives the item.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode =
                        Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                link = "";
                String name;
                // The service's now-playing text is preferred unless it is the no-track message,
                // and its URI is added when the item shows URLs. Otherwise the playlist's current
                // item is used, and with neither, the app name fills the message.
                if (audioService != null && audioService.hasTrack()) {
                    name = audioService.getNowPlayingText();
                    if (name != null
                            && name.length() > 0
                            && !name.equals(getString(R.string.no_track))) {
                        link = getString(R.string.listening_to, name);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (link.length() > 0) link += " ";
                        link += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentItem = playlist.getCurrentItem();
                    link = buildListeningText(currentItem);
                }
                if (link.length() == 0) {
                    // No song title found - use the app text
                    name = AppInfo.getAppName(this, themeResId);
                    link = getString(R.string.listening_to, name);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                handled = false; // don't touch any other actions
                break;
        }
        // Unhandled items go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are stored on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String temp;
        boolean itemHasText;
        int detailTextViewId;
        int headerId;
        int lineId;
        TextView detailTextView;
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // The views are filled only while the dialog is meant to be shown; a missing title
            // shows the no-title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titletTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titletTextView != null) {
                    temp = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titletTextView.setText(temp);
                }
                detailTextViewId = R.id.artist_text;
                headerId = R.id.artist_heading;
                lineId = R.id.artist_line;
                temp = trackInfoArtist;
                itemHasText =
                        temp != null && temp.length() > 0;
                View header = trackInfoView.findViewById(headerId);
                View line = trackInfoView.findViewById(lineId);
                detailTextView = (TextView) trackInfoView.findViewById(detailTextViewId);
                // Each detail row has a header, a divider and a text view, all shown only when its
                // text is non-empty, so empty fields leave no gap.
                int visibility = itemHasText ? View.VISIBLE : View.GONE;
                if (header != null) header.setVisibility(visibility);
                if (line != null) line.setVisibility(visibility);
                if (detailTextView != null) {
                    if (itemHasText) {
                        detailTextView.setText(temp);
                    }
                    detailTextView.setVisibility(visibility);
                }
                detailTextViewId = R.id.album_text;
                headerId = R.id.album_heading;
                lineId = R.id.album_line;
                temp = trackInfoAlbum;
                itemHasText =
                        temp != null && temp.length() > 0;
                header = trackInfoView.findViewById(headerId);
                line = trackInfoView.findViewById(lineId);
                detailTextView = (TextView) trackInfoView.findViewById(detailTextViewId);
                visibility = itemHasText ? View.VISIBLE : View.GONE;
                if (header != null) header.setVisibility(visibility);
                if (line != null) line.setVisibility(visibility);
                if (detailTextView != null) {
                    if (itemHasText) {
                        detailTextView.setText(temp);
                    }
                    detailTextView.setVisibility(visibility);
                }
                detailTextViewId = R.id.year_text;
                headerId = R.id.year_heading;
                lineId = R.id.year_line;
                temp = trackInfoYear;
                itemHasText =
                        temp != null && temp.length() > 0;
                header = trackInfoView.findViewById(headerId);
                line = trackInfoView.findViewById(lineId);
                detailTextView = (TextView) trackInfoView.findViewById(detailTextViewId);
                visibility = itemHasText ? View.VISIBLE : View.GONE;
                if (header != null) header.setVisibility(visibility);
                if (line != null) line.setVisibility(visibility);
                if (detailTextView != null) {
                    if (itemHasText) {
                        detailTextView.setText(temp);
                    }
                    detailTextView.setVisibility(visibility);
                }
                detailTextViewId = R.id.shoutcast_text;
                headerId = R.id.shoutcast_heading;
                lineId = R.id.shoutcast_line;
                temp = trackInfoShoutcast;
                itemHasText =
                        temp != null && temp.length() > 0;
                header = trackInfoView.findViewById(headerId);
                line = trackInfoView.findViewById(lineId);
                detailTextView = (TextView) trackInfoView.findViewById(detailTextViewId);
                visibility = itemHasText ? View.VISIBLE : View.GONE;
                if (header != null) header.setVisibility(visibility);
                if (line != null) line.setVisibility(visibility);
                if (detailTextView != null) {
                    if (itemHasText) {
                        detailTextView.setText(temp);
                    }
                    detailTextView.setVisibility(visibility);
                }
                detailTextViewId = R.id.description_text;
                headerId = R.id.description_heading;
                lineId = R.id.description_line;
                temp = trackInfoDescription;
                itemHasText =
                        temp != null && temp.length() > 0;
                header = trackInfoView.findViewById(headerId);
                line = trackInfoView.findViewById(lineId);
                detailTextView = (TextView) trackInfoView.findViewById(detailTextViewId);
                visibility = itemHasText ? View.VISIBLE : View.GONE;
                if (header != null) header.setVisibility(visibility);
                if (line != null) line.setVisibility(visibility);
                if (detailTextView != null) {
                    // The saved scroll position is posted so it applies after layout; this happens
                    // only when a description exists, and the early return skips the hidden-row
                    // step.
                    if (itemHasText) {
                        detailTextView.setText(temp);
                        detailTextView.setVisibility(visibility);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // restore the saved scroll position
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                    detailTextView.setVisibility(visibility);
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                // Live streams are queried for stream info unless the URI last failed, in which
                // case the dialog opens straight away with empty info.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        // save the audio item in case the dialog needs to be recreated
                        pendingAudioItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio203734StreamInfoListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingAudioItem = item;
                    Radio203734TrackInfoListener trackInfoListener = new Radio203734TrackInfoListener(this, item);
                    // Assets are opened from the playlist folder when one is set; for example,
                    // folder "radio" and URI "a.mp3" give the key "radio/a.mp3".
                    if (item.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(trackInfoListener);
                        trackInfoTask = metadataLoader;
                        try {
                            String key = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                key = folder + "/" + key;
                            }
                            metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(key)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Radio203734TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(trackInfoListener);
                        trackInfoTask = streamTrackInfoTask;
                        streamTrackInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to look up, so an error runnable is
                // posted.
                if (handler != null) {
                    handler.post(new Radio203734TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // The retry uses the item stored in pendingItemId; the pending values are cleared
                // below whatever the result.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, try again
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, try again
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, try again
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed only on screens with an expandable playlist.
        if (playlistExpandable) AdManager.refresh();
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
        // The flag is set while a configuration change keeps an instance, and onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        View scrollView;
        super.onSaveInstanceState(outState);
        // we might be in the middle of getting track info
        // so we need to save info in case the dialog needs to be recreated later
        if (pendingAudioItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingAudioItem);
        }
        outState.putString(STATE_RAT_HTML, lastBadHtml);
        // we might be showing the dialog that supplies the track info...
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is taken from the live view only while the dialog is showing;
        // otherwise the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);
        // The START intent with player type 3 is used only for binding; bindingStarted stops a
        // second bind while the first is still pending.
        if (!audioServiceBound && !bindingStarted) {
            bindingStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered with the local broadcast manager only when its
        // field is null, matching onStop, which unregisters it and sets the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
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
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The controls are refreshed at once, in case the service was already bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // save the expandable playlist unless it is being saved already
        if (playlistExpandable) {
            if (!Radio203734_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The cache task is cancelled so it stops changing entries while the screen is not
        // visible; a new one starts on the next cache connection.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = null;
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // mark the activity's references as stale
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Colors the music controls background with the swatch color and the controls with the theme color.
     *
     * @param swatchColor The swatch color if calculated or -1 if not.
     * @param themeColor  The main color to use or -1 to use the theme's tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // A swatch of -1 leaves the controls background unchanged; the control colors are applied
        // in either case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Loads the audio_main layout.
        setContentView(R.layout.audio_main);
    }
}
