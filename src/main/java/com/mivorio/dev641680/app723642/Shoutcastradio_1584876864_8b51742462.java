/*
 * Runs the list screen for one radio playlist. It binds to AudioService for playback and to
 * AudioCacheService for local copies, and it mirrors their local broadcasts in the play, pause and
 * stop buttons, the elapsed time and the now-playing line. The playlist is built straight from
 * resource arrays, or, when those arrays make it expandable, it is loaded or rebuilt by the
 * playlist manager service, which answers through PlaylistManagerReceiver. onStart binds both
 * services and registers the three receivers, and onStop saves, cancels, unbinds and unregisters
 * them, so every callback has to cope with a null audioService or audioCacheService. Long-press
 * menu entries are routed by group id to ringtone setting, downloads, cache actions and a
 * track-info dialog.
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

public class Shoutcastradio_1584876864_8b51742462 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Handles the SetRingtoneService result actions that onStart registers; it is unregistered
     * again in onStop.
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
     * Applies playlist manager results to the activity: a loaded or expanded playlist replaces the
     * playlist field and is handed to the service, a missing file triggers an expansion, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev641680.app723642.Shoutcastradio_1584876864_8b51742462.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist field is replaced. It is false when no service is
                // bound or when the service holds a different playlist. It is true when the
                // service holds no playlist or holds one that isSamePlaylist matches.
                boolean isCurrentPlaylist = true;

                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentPlaylist = false;
                }

                // The loaded playlist takes on the current modes. getRepeatMode always returns
                // OFF, and the shuffle mode comes from preferences first.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager keeps its result in a static slot. If that slot is null, nothing is
                // applied and the screen keeps its old playlist.
                Playlist newPlaylist = Shoutcastradio_1584876864_8b51742462_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshList, so the service's current track index is copied into
                    // the new playlist before the adapter redraws it.
                    setAllPlaylistsFrom(playlist);

                    refreshList();

                    // Writes the playlist back so the file keeps the repeat and shuffle modes that
                    // were just applied.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    hasTimeDisplay();
                    updatePlaybackUi();

                    // If the service was already paused on this playlist when the load finished,
                    // the elapsed time starts blinking here, because no STATE_CHANGED broadcast
                    // will come.
                    if (audioService != null &&
                            isPlaylistPlaying() &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1584876864_8b51742462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist file exists. The manager is asked to build one from the
                // resource arrays, and its answer arrives later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylistFiles();
            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1584876864_8b51742462.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Follows the same steps as PLAYLIST_LOADED except for the save, because
                // expandPlaylistFiles already asks the manager to save after expanding.
                boolean isCurrentPlaylist = true;

                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1584876864_8b51742462_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setAllPlaylistsFrom(playlist);

                    refreshList();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCachingEnabled();
                }

                // The spinner stops even when the manager produced no playlist, so a failed
                // expansion does not leave it running.
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev641680.app723642.Shoutcastradio_1584876864_8b51742462.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev641680.app723642.Shoutcastradio_1584876864_8b51742462.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must name a PlaylistStatus constant. Any other non-null text
                // makes valueOf throw IllegalArgumentException.
                String errorStatus = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");

                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. It acts only while the service holds this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Another screen's playlist may own the service. Its state, position and title
            // broadcasts must not overwrite this screen.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant, or valueOf
                // throws.
                final AudioService.PlaybackState newState =
                        Enum.valueOf(AudioService.PlaybackState.class, state);

                switch (newState) {
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    // A track is being prepared. The title is taken from the service, and the seek
                    // bar and time are reset so the last track's position does not linger.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();

                        break;
                    case Stopped:
                        // onStop sets progressBar to null, so the view is looked up again before
                        // it is reset.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        // Only clear out the text if the text has been updated for the current track,
                        // and not just reset to "No track"
                        String noTrack = getString(R.string.no_track);

                        // statusText keeps the last title that setTrackTitle set. When that title
                        // is already the no_track text, it is left as it is.
                        if (statusText != null && !statusText.equals(noTrack)) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // Rows draw their own playing or paused state, so every state change redraws the
                // whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra holds seconds and defaults to 0. formatTime turns it
                // into text such as "0:00".
                if (progressBar != null) {
                    final int seconds = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(seconds);
                    setTimeText(formatTime(seconds));
                } else {
                    hasTimeDisplay();

                    int seconds = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);

                    setTimeText(formatTime(seconds));
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasTrackTitleDisplay();

                String newTrackTitle = intent.getStringExtra(
                        "com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");

                // A missing or empty title becomes the localized no_track text, so the title line
                // is never left blank by this broadcast.
                if (newTrackTitle == null || newTrackTitle.length() == 0) {
                    newTrackTitle = getString(R.string.no_track);
                } else {
                    // Only clear out the text if the text has been updated for the current track,
                    // and not just reset to "No track"
                    if (audioService != null &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped) {
                        String noTrack = getString(R.string.no_track);

                        if (statusText != null && !statusText.equals(noTrack)) {
                            newTrackTitle = "";
                        }
                    }
                }

                setTrackTitle(newTrackTitle);
            } else if (!"com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                // A service error message takes the place of the track title. A null message
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Any broadcast from the cache service lands here; the handler only calls isCachingEnabled.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Checks every cache entry of the playlist against the files on disk and the service's
     * playback state, and fixes flags and states that disagree. onPostExecute redraws the list
     * only when something changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. doInBackground reads the activity's playlist and
         * services from a worker thread through this reference.
         */
        Shoutcastradio_1584876864_8b51742462 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean notifyDatasetChanged = false;

            // Returns false, boxed as Boolean, so onPostExecute can always unbox the result
            // without a null check.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return notifyDatasetChanged;
            }

            // Storage and network state are read once for the whole pass, not once per item.
            final boolean checkFileExists = DeviceStatus.isStorageAvailable();
            final boolean autoStartDownloads = DeviceStatus.isNetworkAvailable();

            if (activity.audioService != null) {
                boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When another playlist is playing, items are compared against AudioItem.empty()
                // instead of the service's current item.
                AudioItem audioItem = (currentPlaylist) ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                int itemCount = activity.playlist.size();

                for (int ix = 0; ix < itemCount; ix++) {
                    // Cancellation is checked before each item. onStop cancels the task, and the
                    // loop then breaks at the next item.
                    if (!isCancelled()) {
                        AudioItem item = activity.playlist.getItem(ix);

                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrentlyPlaying = item.isSameAs(audioItem);

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // An entry flagged as cached whose file cannot be found, or whose
                                // storage is unavailable, loses its cached flag.
                                if (cacheItem.cached) {
                                    if (!(checkFileExists && activity.cacheFileExists(cacheItem.fileName))) {
                                        // Partial item -> Not cached for some reason
                                        activity.audioCacheService.setEntryFlag(uri, false);
                                        notifyDatasetChanged = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure the entire local file exists
                                    if (checkFileExists && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    notifyDatasetChanged = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                // Queued entries start downloading only with a network and only
                                // for downloadable items that are not live streams.
                                if (autoStartDownloads &&
                                        itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) &&
                                        (!currentPlaylist || !itemIsCurrentlyPlaying)) {
                                    // Not marked as playing when it should be
                                    activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);

                                    notifyDatasetChanged = true;
                                }
                            }

                            // The service's current item takes its cache state from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other state the entry is left unchanged.
                            if (currentPlaylist && itemIsCurrentlyPlaying) {
                                CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                                boolean setItemState = true;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    setItemState = false;
                                }

                                if (setItemState) {
                                    activity.audioCacheService.setEntryStatus(uri, cacheState);
                                    notifyDatasetChanged = true;
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }
            } else {
                // With no AudioService bound, only the cached flags are checked against the files.
                // Playback states are left alone.
                int itemCount = activity.playlist.size();

                for (int ix = 0; ix < itemCount; ix++) {
                    if (!isCancelled()) {
                        AudioItem item = activity.playlist.getItem(ix);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    // The file is present, so nothing changes and the continue
                                    // skips the notify flag.
                                    if (checkFileExists && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setEntryFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    // Make sure the entire local file exists
                                    if (checkFileExists && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                notifyDatasetChanged = true;
                            }
                        }
                    } else {
                        break;
                    }
                }
            }

            // True only when at least one cache entry was changed in this pass.
            return notifyDatasetChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. A cancelled task skips the redraw even if entries were
            // changed before the cancel.
            boolean notifyDatasetChanged = (Boolean) result;

            if (!isCancelled() && notifyDatasetChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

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
     * The playlist rows. Its adapter is created once by refreshList and later given new playlists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate fills it with the app name resource id. That id supplies the fallback app
     * name in share messages.
     */
    int artworkId = -1;

    private int swatchColor;
    /**
     * The last text that setTrackTitle set. It is saved across recreation, and the Stopped checks
     * compare it with no_track.
     */
    private String statusText;
    /**
     * True on a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected then starts track 0 once and clears it.
     */
    private boolean autoPlayPending;
    /**
     * A track index from the AutoPlayTrack launch extra, or -1. It is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Vertical scroll of the track-info text. It is saved in onSaveInstanceState and reapplied by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3. It is saved as a Parcelable so a
     * recreated activity can ask again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup. It is cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * volatile because it can be read and written on different threads. isNewBadHtml compares a
     * uri with it to decide whether a stream is queried again.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is shown. Its OK and cancel listeners set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * Asks for the refresh spinner to start once the options menu exists. onCreateOptionsMenu
     * picks it up.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist comes from the
     * playlist manager.
     */
    private boolean needRefreshAction;

    /**
     * Shared by every instance of this activity, because the field is static.
     */
    private static MivorioActivity.ThemeChecker parentChecker =
            new MivorioActivity.ThemeChecker();

    private static boolean firstLaunch = true;
    private Playlist playlist;
    /**
     * Request code, 1 to 3, of a ringtone action waiting on a permission, or -1 when none is
     * waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index of the pending ringtone action, despite its name, or -1.
     */
    private int pendingRingtoneType = -1;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It can be null at any callback before
     * the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager broadcastManager;
    private Shoutcastradio_1584876864_8b51742462.SetRingtoneReceiver ringtoneReceiver;
    private Shoutcastradio_1584876864_8b51742462.PlaylistManagerReceiver playlistReceiver;

    private Shoutcastradio_1584876864_8b51742462.PlaylistCacheTask cacheTask;

    /**
     * Set when cacheConnection connects. Menu actions fall back to startService intents while it
     * is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private PlayerMode playerType = PlayerMode.STREAM;
    private CacheCallbacks trackInfoTask;

    private Toast toast = null;
    private int themeColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;
    /**
     * serviceBound records a live connection. bindRequested stops onStart from binding again while
     * a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    /**
     * These four flags decide which ringtone, notification, alarm and share entries the long-press
     * menu offers and handles.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    /**
     * The blink runnable sets the visibility from this flag and then flips it, so each tick shows
     * the opposite of the tick before.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread. The
     * track-info results are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation read in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Handles the AudioService bind. It adopts the service's copy of the same playlist, or gives
     * the service this playlist, and then runs any pending autoplay.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service. If that reference is empty,
            // audioService stays null and the method returns early below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            // The controls are brought up to date at once, because broadcasts sent before the bind
            // were missed.
            hasTimeDisplay();
            updatePlaybackUi();

            if (audioService != null &&
                    isPlaylistPlaying() &&
                    audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist == null || audioService == null) {
                return;
            }

            Playlist audioServicePlaylist = audioService.getPlaylist();

            // The service already holds tracks. If they are this playlist, the service's instance
            // replaces the local one so both share one current index and playback state.
            if (audioServicePlaylist != null &&
                    audioServicePlaylist.size() != 0) {
                if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;

                    audioService.playerType = 3;
                    // isCachingEnabled always returns false, so the service is told not to
                    // autoplay.
                    audioService.setAutoPlay(isCachingEnabled());
                    isCachingEnabled();

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
            } else {
                // The service holds no tracks, so it is given this activity's playlist.
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                audioService.setAutoPlay(isCachingEnabled());
            }

            isCachingEnabled();

            // An explicit track from the launch intent takes priority over default autoplay, which
            // starts at track 0 only if the service is stopped, or paused on a different playlist.
            // Both flags are cleared so a rebind does not start playback again.
            if (autoPlayTrack >= 0) {
                playTrackAt(autoPlayTrack);

                // Set to an invalid track number so that it won't be set multiple times
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Default autoplay starts track 0 only when it will not cut into this playlist's
                // own paused session.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the AudioCacheService bind. Once the cache file is chosen, it starts a
     * PlaylistCacheTask pass over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;

            // The cache file is set before the activity's own cache file is merged in, so the
            // merge lands in audio_cache.dat.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Shoutcastradio_1584876864_8b51742462_cache.dat");
            // A new task is made on each connect. onStop cancels it and sets the field to null.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Shoutcastradio_1584876864_8b51742462.this;
            cacheTask.execute();
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoTask = null;
            isCachingEnabled();
        }
    };

    // Toggles the elapsed time on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The current flag decides the visibility first and is then flipped, so the time
                // view alternates between shown and hidden.
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the elapsed time, and the seek bar when there is one, from the service position. It
     * posts itself again every 1000 ms while the service is playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentPosition = audioService.getPosition();

                    // A position of -1 means none is known. The time then reads "0:00".
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setTimeText(formatTime(currentPosition));
                    } else {
                        progressBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // The runnable is posted again only while playing, so pausing or stopping ends
                    // the loop by itself.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    hasTimeDisplay();

                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        setTimeText(formatTime(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Without a seek bar the loop runs on currentTimeView, which
                        // hasTimeDisplay and setTimeText have looked up beforehand.
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is showing, because the view exists only
        // then.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        if (swatchColor != 0xffffffff) {
            this.swatchColor = swatchColor;

            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColor(toolbarTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1584876864_8b51742462_activity_title);

        // The radio_controls layout is inflated into the stub. NO_ID lets the inflated root keep
        // its own id instead of the stub's.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);

            View stubView = controlsStub.inflate();

            if (stubView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and this activity receives their clicks in onClick.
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (artworkId == -1) {
            artworkId = AppInfo.getAppNameResId(this);
        }

        // These keys mirror onSaveInstanceState. getInt falls back to 0 when no scroll offset was
        // saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // A null title is skipped so the layout's default text stays.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // Only a fresh launch plays the requested track; a recreation does not replay it.
            autoPlayTrack = (savedInstanceState == null) ?
                    intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay will be set to false if the Android OS is restoring it's state
        // and recreating the activity
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // If the manager is already loading, a second LOAD is not sent. The receivers registered
        // in onStart pick up its result.
        if (!Shoutcastradio_1584876864_8b51742462_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Shoutcastradio_1584876864_8b51742462_track_types,
                            R.array.Shoutcastradio_1584876864_8b51742462_track_files);

            // Expandable arrays mean the playlist lives in a JSON file that the manager loads. The
            // refresh menu item is then offered.
            if (playlistExpandable) {
                needRefreshAction = true;

                // A max age of 0 is sent while the track-info dialog is open or pending, and
                // 86,400,000 ms otherwise. 86400 * 1000 still fits in an int.
                long maxAge = (showingTrackInfo || pendingItem != null) ?
                        0 : 86400 * 1000; // 24 hours

                Intent serviceIntent =
                        new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1584876864_8b51742462.PlaylistManager.action.LOAD", null,
                                Shoutcastradio_1584876864_8b51742462.this,
                                Shoutcastradio_1584876864_8b51742462_PlaylistManager.class);

                serviceIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                        "Shoutcastradio_1584876864_8b51742462_playlist.json");

                serviceIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);

                startService(serviceIntent);
            } else {
                // Non-expandable playlists are built in place from the four resource arrays, with
                // repeat OFF and the saved shuffle mode.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(Shoutcastradio_1584876864_8b51742462.this);

                builder.id = "Shoutcastradio_1584876864_8b51742462/radio_playlist_10";
                builder = builder.fromResources(this,
                        R.array.Shoutcastradio_1584876864_8b51742462_track_files,
                        R.array.Shoutcastradio_1584876864_8b51742462_track_titles,
                        R.array.Shoutcastradio_1584876864_8b51742462_track_descriptions,
                        R.array.Shoutcastradio_1584876864_8b51742462_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // On a fresh launch during a load, the expandable flags are worked out here. After
            // recreation, the saved values are kept.
            if (savedInstanceState == null) {
                boolean haveTracks =
                        Playlist.isExpandable(this,
                                R.array.Shoutcastradio_1584876864_8b51742462_track_types,
                                R.array.Shoutcastradio_1584876864_8b51742462_track_files);

                needRefreshAction = haveTracks;
                playlistExpandable = haveTracks;
            }

            // An expansion in progress from an earlier instance keeps the refresh spinner running.
            if (Shoutcastradio_1584876864_8b51742462_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xffffffff asks applyThemeColor to use the toolbar theme's text colour.
        applyThemeColor(0xffffffff);
    }

    /**
     * Picks the tint for the buttons and text. An explicit toolbarTextColor wins, and 0xffffffff
     * means the toolbar theme's text colour is used when that theme resolves.
     */
    private void applyThemeColor(int toolbarTextColor) {
        if (toolbarTextColor != 0xffffffff) {
            themeColor = toolbarTextColor;
        } else {
            // Fall back to the text color of the toolbar theme
            int toolbarTheme =
                    ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }

        // toolbarColor starts as themeColor and is replaced by the theme's secondary text colour
        // when the toolbar theme resolves.
        toolbarColor = themeColor;

        int toolbarTheme =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            toolbarColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView =
                (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player mode preference is read again on every start.
        playerType = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent =
                    new Intent("com.mivorio.dev641680.app723642.audio.action.START", null,
                            Shoutcastradio_1584876864_8b51742462.this, AudioService.class);

            // The bind intent uses the START action and the same player type value 3 that this
            // activity sets on the service elsewhere.
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not yet connected. cacheBound turns true only
        // in onServiceConnected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // them and sets the fields back to null.
        if (audioReceiver == null) {
            IntentFilter actions = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");

            actions.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actions.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            actions.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            actions.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            actions.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, actions);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter actions = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");

            actions.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            actions.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, actions);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter actions = new IntentFilter("com.mivorio.dev641680.app723642.Shoutcastradio_1584876864_8b51742462.PlaylistManager.broadcast.PLAYLIST_LOADED");

            actions.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1584876864_8b51742462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actions.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1584876864_8b51742462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actions.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1584876864_8b51742462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actions.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1584876864_8b51742462.PlaylistManager.broadcast.ERROR");
            actions.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, actions);
            }
        }

        // Draws from whatever service state is known now. onServiceConnected draws again once the
        // bind completes.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retaining = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only manager-backed playlists are saved, and not while an earlier save is still running.
        if (playlistExpandable &&
                !Shoutcastradio_1584876864_8b51742462_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is cleared only together with serviceBound, which lets the next onStart
        // bind again.
        if (serviceBound) {
            unbindService(connection);

            serviceBound = false;
            bindRequested = false;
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

        // The blink and the progress updates stop here; onServiceConnected starts them again.
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // The title and seek bar views are dropped. updatePlaybackUi sets the title again when it
        // finds trackTitleView null.
        trackTitleView = null;
        progressBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The superclass overload is called with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;

        switch (item.getItemId()) {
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();

                handled = true;

                break;
            // The list position is saved before the expansion so refreshList can scroll back to it
            // afterwards.
            case R.id.refresh:
                saveListPosition();
                expandPlaylistFiles();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Playback is stopped through a service intent, not a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null,
                                    Shoutcastradio_1584876864_8b51742462.this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            // Builds the share text from the service's now-playing text and url. If that gives
            // nothing, it uses the playlist's current item, and last of all the app name.
            case R.id.share:
                String message = "";

                // A now-playing text equal to no_track is not shared. The url is added after a
                // space only when the item allows it.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.showsUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, artworkId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 go through the write-settings screen first when the system does not
            // allow writing settings. The storage permission is asked for after that.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Shares the chosen row, which may differ from the playing one. An unknown index or a
            // missing playlist gives a toast instead.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, artworkId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Opens dialog 3. Its onPrepareDialog starts the lookup for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and has the cache service start playback afterwards through a
            // PendingIntent for AudioService. Live streams and non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Fresh ids keep each PendingIntent separate, because getService with an
                        // equal intent and the same request code would return the earlier
                        // PendingIntent.
                        int id = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null,
                                this, AudioService.class);

                        autoPlayIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        // Add the extras necessary to reload the playlist if the service is dead
                        // when the download completes.
                        autoPlayIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1584876864_8b51742462_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
                        }

                        // A PendingIntent that reloads the playlist file travels with the play
                        // intent, so the playlist can be restored when the download completes.
                        Intent serviceIntent =
                                Shoutcastradio_1584876864_8b51742462_PlaylistManager.createLoadIntent(this,
                                        "Shoutcastradio_1584876864_8b51742462_playlist.json");
                        int requestCode = IdGenerator.next();

                        PendingIntent restorePlaylistIntent =
                                PendingIntent.getService(this, requestCode, serviceIntent, 0);

                        autoPlayIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                restorePlaylistIntent);

                        PendingIntent autoPlayPendingIntent =
                                PendingIntent.getService(this, id, autoPlayIntent, 0);

                        if (autoPlayPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent that carries the autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false,
                                        true, autoPlayPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Shoutcastradio_1584876864_8b51742462.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // A plain download with autoplay false. The intent route below sets
                            // the AUTOPLAY extra to false to match.
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent =
                                    new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // A cancel is possible only through a bound cache service. No intent fallback
                // exists for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrackAt(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current track of this playlist
                    // inside the service.
                    boolean canPause =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);

                    if (canPause) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent =
                                new Intent(audioService.getPauseAction(), null,
                                        Shoutcastradio_1584876864_8b51742462.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean canStop =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);

                    if (canStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent =
                                new Intent(audioService.getStopAction(), null,
                                        Shoutcastradio_1584876864_8b51742462.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Sets the entry's cached size back to 0. If the row is the one playing, playback is
            // stopped first. Either way the list redraws when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean repeatCurrentTrack =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);
                    boolean changeState = false;

                    if (repeatCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            // The entry's cached size is reset to 0.
                            audioCacheService.setEntrySize(playlist.getUri(trackIndex), 0);
                        }

                        changeState = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntrySize(playlist.getUri(trackIndex), 0);

                        changeState = true;
                    }

                    if (changeState) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or else through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent =
                                    new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returned from the system "modify system settings" screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With permission now granted, the stored action continues. pendingRingtoneType
                // holds the track index here.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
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
     * A private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE names.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Gives the localized name of a RingtoneManager type for error messages. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return name;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order for mounted storage, a playlist, a valid index, a non-stream item and, for
     * ringtones, a phone radio. Each failure shows its toast and returns. Otherwise the work goes
     * to SetRingtoneService.
     */
    private void setAsRingtone(int audioItemIndex, int type) {
        if (!isExternalStorageMounted()) {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));

            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();

            return;
        }

        // An index that is out of range gives null and so the same toast as a missing item.
        AudioItem audioItem =
                (playlist.isValidIndex(audioItemIndex)) ?
                        playlist.getItem(audioItemIndex) : null;

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                    .show();

            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();

            return;
        }

        // Ringtones need a device that reports a phone type other than NONE. Notification and
        // alarm sounds skip this check.
        if (!isNotGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                    .show();

            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Puts the shuffle mode on the local playlist and on the service's playlist, and saves it so
     * getPlaylistMode returns it later.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist =
                (audioService != null) ? audioService.getPlaylist() : null;

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved PLAYLIST_MODE wins; without one the playlist's or the service's mode is used.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode =
                (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Always OFF. Loaded and expanded playlists therefore start with repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the repeat mode on the service and the playlist, saves it under REPEAT_MODE, and toasts
     * the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();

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

    private static String getAnalyticsEventName() {
        String name = ("radio" + "_" + "event").toLowerCase();

        return name;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Shoutcastradio_1584876864_8b51742462_activity_title);

        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // Asks the playlist manager to rebuild the playlist file from the bundled track resources
    private void expandPlaylistFiles() {
        // The EXPAND request carries the resource array ids and the filename. The manager sends
        // PLAYLIST_EXPANDED or ERROR when it is done.
        Intent intent =
                new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1584876864_8b51742462.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Shoutcastradio_1584876864_8b51742462_PlaylistManager.class);

        // No tracks are added to this builder. The playlist it makes only carries the id, source,
        // modes and owner into the manager before the expansion.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Shoutcastradio_1584876864_8b51742462/radio_playlist_10";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Shoutcastradio_1584876864_8b51742462_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1584876864_8b51742462_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1584876864_8b51742462_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1584876864_8b51742462_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1584876864_8b51742462_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1584876864_8b51742462_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshSpinner();
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
     * manager saves this instance.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1584876864_8b51742462.PlaylistManager.action.SAVE", null,
                        this, Shoutcastradio_1584876864_8b51742462_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1584876864_8b51742462_playlist.json");

        Shoutcastradio_1584876864_8b51742462_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void setAllPlaylistsFrom(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // With no service playlist, the new playlist is handed over as it is, and its index
            // and state are not touched.
            if (servicePlaylist != null) {
                Playlist.prepare();

                // Callers have already stored newPlaylist in the playlist field, so this compares
                // the service's playlist with the new one by equals.
                if (!servicePlaylist.equals(playlist)) {
                    // A different playlist owns the service, so the service keeps its own and this
                    // method returns without setting anything.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when the item at that index is the service's
                    // current item. For example, index 4 holding the playing track stays 4 in the
                    // new playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // Otherwise the playing item is searched for in the new playlist, first as
                        // an item and then by uri. If neither finds it, the index stays -1.
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1, or one beyond the new playlist, leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes the service's playback state, so rows draw as playing or
                // paused right away.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the scroll position and, when a service is bound, runs any pending autoplay once.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_shoutcastradio_1584876864_8b51742462);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // Unlike onServiceConnected, a track from the launch intent starts here only when the
        // service is stopped, or is paused on another playlist.
        if (autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrackAt(autoPlayTrack);
            }

            // Set to an invalid track number so that it won't be set multiple times
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrackAt(0);
            }
        }

        // Autoplay is cleared even when no service is bound, so a later refresh does not start
        // track 0.
        autoPlayPending = false;
    }

    /**
     * The saved row, or 0 when none is saved, is scrolled into view.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The playback state name and current track go into the same activity-private
                    // preferences file.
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
     * True when the service is bound and holds this playlist, paused or stopped included.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the title, time and buttons from the service. It also restarts the one-second progress
     * loop when playing. It does nothing unless the service holds this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null &&
                isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when trackTitleView is null, which is
                // the case after onStop or playTrackAt has cleared it.
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();

                    setTrackTitle(trackTitle);
                }

                int trackPosition = audioService.getPosition();

                if (trackPosition != -1) {
                    setTimeText(TimeFormatter.format(trackPosition));
                } else {
                    setTimeText("0:00");
                }

                // Posted callbacks are removed first, so repeated calls keep a single progress
                // loop running.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only while playing this activity's playlist. In every other case
        // the play button shows.
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Without a time view nothing is stopped. When the blink stops, the time is made visible
     * again, because the blink may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static String formatTime(int seconds) {
        return TimeFormatter.format(seconds);
    }

    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasTrackTitleDisplay() {
        return true;
    }

    /**
     * Always false, so every setAutoPlay(isCachingEnabled()) call passes false.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * True only with a bound cache service, a non-empty name and a file at the path the service
     * gives for it.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getEntryPath(fileName)).exists();
    }

    /**
     * Before the options menu exists there is no item to expand, so the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service, prev and next move
     * either the service or the local cursor, and the two indicators toggle the shuffle and repeat
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        Shoutcastradio_1584876864_8b51742462.this,
                        audioService.getClass());
                // The service starts at the playlist's current index, which may be -1 when no
                // track is selected.
                int trackIndex =
                        (playlist != null) ? playlist.getCurrentIndex() : 0;

                startIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                startService(startIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(), null,
                                Shoutcastradio_1584876864_8b51742462.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null,
                                Shoutcastradio_1584876864_8b51742462.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service does not hold this playlist, only the local cursor moves and the
            // list redraws to show the new selection.
            if (isPlaylistPlaying()) {
                Intent intent =
                        new Intent(audioService.getPreviousAction(), null,
                                Shoutcastradio_1584876864_8b51742462.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent =
                        new Intent(audioService.getNextAction(), null,
                                Shoutcastradio_1584876864_8b51742462.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode, and a
            // short toast confirms the change.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);

                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);

                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode =
                    (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
            // playlist's mode or OFF.
            switch (repeatMode) {
                case OFF: {
                    String message = getString(R.string.repeating_current_song);

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                }
                case ONE_TRACK: {
                    String message = getString(R.string.repeating_all_songs);

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                }
                case ALL_TRACKS: {
                    String message = getString(R.string.repeat_is_off);

                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Makes share text from an item. The title comes first, then any non-empty album, artist and
     * year in parentheses, then the uri when the item shows it, and the result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem ringtoneAudioItem) {
        String message = "";

        if (ringtoneAudioItem != null && ringtoneAudioItem.title != null &&
                ringtoneAudioItem.title.length() > 0) {
            String title = ringtoneAudioItem.title;
            String album = ringtoneAudioItem.album;
            String artist = ringtoneAudioItem.artist;
            String year = ringtoneAudioItem.year;
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);

            // For example, title "Song", no album, artist "Band" and no year give "Song (Band)".
            // With an album "Live" as well, the result is "Song (Live, Band)".
            if (haveAlbum || haveArtist || haveYear) {
                title += " (";

                if (haveAlbum) {
                    title += album;

                    if (haveArtist) {
                        title += ", " + artist;
                    }

                    if (haveYear) {
                        title += ", " + year;
                    }
                } else {
                    if (haveArtist) {
                        title += artist;

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                }

                title += ")";
            }

            if (ringtoneAudioItem.showsUrl()) {
                if (title.length() > 0) {
                    title += " ";
                }

                title += ringtoneAudioItem.uri;
            }

            message = title;
        } else {
            // An item with no title falls back to its uri. With neither, an empty string is
            // wrapped.
            if (ringtoneAudioItem != null &&
                    ringtoneAudioItem.uri != null &&
                    ringtoneAudioItem.uri.length() > 0) {
                message = ringtoneAudioItem.uri;
            }
        }

        message = getString(R.string.listening_to, message);

        return message;
    }

    /**
     * A single Toast is reused, so quick toggles replace the shown text rather than queueing new
     * toasts.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Moves the playlist cursor to the index and, when the adapter has that row and a service is
     * known, hands the playlist to the service and sends a play intent for that index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem selectedSong =
                (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (selectedSong != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Shoutcastradio_1584876864_8b51742462.this,
                    audioService.getClass());

            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // The title view is dropped so updatePlaybackUi reads the new title from the service.
            trackTitleView = null;

            // If the service hasn't been bound yet, do it here..
            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, connection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The time view is looked up on first use and again after it has been cleared.
     */
    private void setTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * True when the telephony service reports any phone type other than NONE. Without a
     * TelephonyManager it stays true.
     */
    private boolean isNotGsmPhone() {
        boolean notGsmPhone = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            notGsmPhone =
                    (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return notGsmPhone;
    }

    /**
     * statusText is set even when the view is missing, so the title survives until a view exists
     * or the activity is recreated.
     */
    private void setTrackTitle(String newTrackTitle) {
        statusText = newTrackTitle;

        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newTrackTitle);
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null) {
            return;
        }

        boolean validTrackIndex = playlist.isValidIndex(trackIndex);

        if (!validTrackIndex) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices that report a phone type, matching the check
        // in setAsRingtone.
        if (ringtoneEnabled && isNotGsmPhone()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Stores the action and track index, then makes sure the storage permission is granted. If it
     * is already granted, the action runs at once and the pending fields are cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog comes first. Its OK button makes the
            // request with pendingRequestCode, and any other outcome clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1584876864_8b51742462.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(message, okListener, cancelListener);
            } else {
                // The answer arrives in onRequestPermissionsResult, keyed by the same request code
                // 1 to 3.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Explains the need and then opens the system screen for writing settings. onActivityResult
     * with code 50 continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens this app's own entry on the settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Before Android M no runtime check exists, so it returns true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Builds an OK and Cancel dialog. Both buttons share one listener, which tells them apart by
     * the button constant.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // TRACK_INFO_DIALOG (2)
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                String trackTitle = null;

                TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    trackTitle = (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);

                    textView.setText(trackTitle);
                }

                View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);

                textView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);

                // A heading, its divider line and its text are shown or hidden together, so an
                // empty field leaves no empty heading behind. The same pattern repeats below for
                // album, year, trackInfoShoutcast and description.
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);

                textView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);

                textView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);

                textView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);

                textView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text. Scrolling straight away could be undone by that layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }

        // D_GETTING_TRACK_INFO (3)
        else if (id == 3) {
            final AudioItem item = pendingItem;

            if (item != null) {
                // Streams are queried on their Shoutcast server, files are read for their tags
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml is not queried again. The dialog then shows with
                    // ShoutcastInfo.empty(), which means title and description only.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;

                        StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1584876864_8b51742462StreamInfoListener(this, item));

                        currentTask = task;
                        task.execute(item.uri);
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;

                Shoutcastradio_1584876864_8b51742462TrackInfoListener listener = new Shoutcastradio_1584876864_8b51742462TrackInfoListener(this, item);

                // Asset tracks are read from the APK assets through a file descriptor. Everything
                // else is fetched from its uri by StreamTrackInfoTask.
                if (item.isAsset()) {
                    MetadataLoader loader = new MetadataLoader(listener);

                    currentTask = loader;

                    try {
                        String trackPath = item.uri;
                        String playlistFolder = (playlist != null) ? playlist.folder : null;

                        // A non-empty playlist folder is put in front of the uri. For example,
                        // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                        String assetFileName =
                                (playlistFolder != null && !"".equals(playlistFolder)) ?
                                        playlistFolder + "/" + trackPath : trackPath;

                        AssetFileDescriptor fd = getAssets().openFd(assetFileName);

                        loader.execute(fd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        currentTask = null;
                        pendingItem = null;

                        // The dialog still shows the item's own title and description.
                        if (handler != null) {
                            handler.post(new Shoutcastradio_1584876864_8b51742462TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }

                StreamTrackInfoTask loader = new StreamTrackInfoTask(listener);

                currentTask = loader;
                loader.execute(item.uri);
                return;
            }

            // With no pending item, for example after recreation, the progress dialog is dismissed
            // with a message.
            if (handler != null) {
                handler.post(new Shoutcastradio_1584876864_8b51742462TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Clears the lookup and, on the handler's main thread, swaps progress dialog 3 for info dialog
     * 2 with the scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog also drops the saved dialog 3, so the next request builds a new
                    // progress dialog.
                    removeDialog(3);

                    setTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. With real stream info the title gets the song on a line after a
     * blank line, for example "Station" then "Tune", plus a listener and bitrate summary. Artist,
     * album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // ShoutcastInfo.empty() is compared by reference, so only that exact value counts as no
        // info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String nl = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl +
                        info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero status counts as online.
            String onlineStatus =
                    (info.status != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);

            trackInfoShoutcast =
                    onlineStatus +
                            nl +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners) +
                            nl +
                            getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) +
                            nl +
                            getString(R.string.metadata_max_listeners,
                                    info.maxListeners) +
                            nl +
                            getString(R.string.metadata_bitrate,
                                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Lets the listener classes show the result without reaching into private members.
     */
    static void showTrackInfoOf(Shoutcastradio_1584876864_8b51742462 owner, AudioItem item, ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    // Clears the finished lookup, as showTrackInfo does.
    static void clearTrackInfoTask(Shoutcastradio_1584876864_8b51742462 owner) {
        owner.currentTask = null;
        owner.pendingItem = null;
    }

    // New texts start at the top of the dialog.
    static void resetTrackInfoScroll(Shoutcastradio_1584876864_8b51742462 owner) {
        owner.trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    static void removeTrackInfoDialog(Shoutcastradio_1584876864_8b51742462 owner) {
        owner.removeDialog(2);
    }

    /**
     * True for any non-null value that differs from lastBadHtml. A null value gives false.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNewBadHtml = (html != null && !html.equals(lastBadHtml));

        return isNewBadHtml;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so a recreated activity does not
                // reopen the dialog.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                builder.setOnCancelListener(cancelListener);

                dialog = builder.create();

                break;
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);

                dialog = pdialog;
                pdialog.setMessage(
                        getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog. When
                // no lookup is running, nothing happens.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;

                            pendingItem = null;
                            Shoutcastradio_1584876864_8b51742462.this.removeDialog(3);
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
}
