/*
 * Shows one radio playlist in a RecyclerView and drives playback of it through a bound
 * AudioService, while a bound AudioCacheService tracks which items are downloaded. The playlist is
 * either built at once from four resource arrays or requested from the
 * Shoutcastradio_1619697120_344d75bfb9_PlaylistManager service, whose LOADED or EXPANDED
 * broadcasts hand back a Playlist that this activity then shares with the audio service. onStart
 * binds both services and registers three LocalBroadcastManager receivers, and onStop saves,
 * cancels the cache sync task, unbinds and unregisters. Until onServiceConnected runs,
 * audioService is null, so the UI code checks for it before each use. Context menu groups start
 * ringtone setting, sharing, cache downloads and a track info dialog that background tasks fill
 * in.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * It implements the adapter's row click and context menu callbacks, plus View.OnClickListener for
 * the transport buttons. State shared between callbacks lives in fields. The main thread touches
 * them, except CacheSyncTask, which reads the playlist and both service references from its worker
 * thread.
 */
public class Shoutcastradio_1619697120_344d75bfb9 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, View.OnClickListener {
    /**
     * Receives AudioService broadcasts for the five actions registered in onStart, and onStop
     * unregisters it. Each update goes to the transport controls: title text, time text, seek bar
     * and the play and pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Broadcasts are ignored while the service holds a playlist other than this screen's,
            // so playback started elsewhere leaves these controls alone.
            if (!Shoutcastradio_1619697120_344d75bfb9.this.isPlaylistActive()) {
                return;
            }
            // The state extra must be the exact name of a PlaybackState constant, because valueOf
            // throws on null or an unknown name. The player type extra is read, but the result is
            // not used to choose a branch.
            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's now-playing text, shows the pause button,
                    // stops any paused blink and sets the bar and time back to zero before the new
                    // track's positions arrive.
                    case Preparing:
                        if (Shoutcastradio_1619697120_344d75bfb9.this.audioService != null) {
                            Shoutcastradio_1619697120_344d75bfb9.this.setTrackTitle(Shoutcastradio_1619697120_344d75bfb9.this.audioService.getNowPlayingText());
                        }
                        Shoutcastradio_1619697120_344d75bfb9.this.updatePlayPauseVisibility(true);
                        Shoutcastradio_1619697120_344d75bfb9.this.stopBlinking();
                        if (Shoutcastradio_1619697120_344d75bfb9.this.seekBar != null) {
                            Shoutcastradio_1619697120_344d75bfb9.this.seekBar.setProgress(0);
                        }
                        Shoutcastradio_1619697120_344d75bfb9.this.setTimeText("0:00");
                        break;
                    // Stopped resets the bar and time and shows the play button. The title is
                    // cleared unless it is the no_track placeholder, so the placeholder stays
                    // while a real title is removed.
                    case Stopped:
                        Shoutcastradio_1619697120_344d75bfb9.this.resetSeekBar();
                        Shoutcastradio_1619697120_344d75bfb9.this.updatePlayPauseVisibility(false);
                        Shoutcastradio_1619697120_344d75bfb9.this.stopBlinking();
                        if (Shoutcastradio_1619697120_344d75bfb9.this.statusText != null && !Shoutcastradio_1619697120_344d75bfb9.this.statusText.equals(Shoutcastradio_1619697120_344d75bfb9.this.getString(R.string.no_track))) {
                            Shoutcastradio_1619697120_344d75bfb9.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Shoutcastradio_1619697120_344d75bfb9.this.updateNowPlayingUi();
                        Shoutcastradio_1619697120_344d75bfb9.this.updatePlayPauseVisibility(true);
                        Shoutcastradio_1619697120_344d75bfb9.this.stopBlinking();
                        break;
                    // Paused shows the play button and starts the blink timer, which toggles the
                    // time text until a later state calls stopBlinking.
                    case Paused:
                        Shoutcastradio_1619697120_344d75bfb9.this.updatePlayPauseVisibility(false);
                        Shoutcastradio_1619697120_344d75bfb9.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change the whole adapter is told its data changed, so rows can
                // redraw against the new playback state.
                RecyclerView.Adapter adapter = Shoutcastradio_1619697120_344d75bfb9.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The position extra uses the same units as the seek bar progress and
                // TimeFormatter.format. When seekBar is null, as it is after onStop until
                // resetSeekBar finds it again, only the time text moves.
                if (Shoutcastradio_1619697120_344d75bfb9.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1619697120_344d75bfb9.this.seekBar.setProgress(seekPosition);
                    Shoutcastradio_1619697120_344d75bfb9.this.setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                Shoutcastradio_1619697120_344d75bfb9.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0)));
            } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // An empty or missing text becomes the no_track string.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Shoutcastradio_1619697120_344d75bfb9.this.getString(R.string.no_track);
                } else if (Shoutcastradio_1619697120_344d75bfb9.this.audioService != null && Shoutcastradio_1619697120_344d75bfb9.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Shoutcastradio_1619697120_344d75bfb9.this.statusText != null && !Shoutcastradio_1619697120_344d75bfb9.this.statusText.equals(Shoutcastradio_1619697120_344d75bfb9.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Shoutcastradio_1619697120_344d75bfb9.this.setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(intentAction)) {
                if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(intentAction)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Shoutcastradio_1619697120_344d75bfb9.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(intentAction) && "com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Receives the playlist manager's replies to the LOAD, EXPAND and SAVE requests this activity
     * sends. The new playlist is never read from the intent. It comes from the manager's static
     * getCurrentPlaylist, so the broadcast only signals that the value is ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619697120_344d75bfb9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // This is computed before this.playlist is replaced, so it compares the service's
                // playlist with the old one. It is true when the service holds no playlist at all,
                // and then the service is pointed at the new instance.
                boolean isPlayingPlaylist = Shoutcastradio_1619697120_344d75bfb9.this.audioService != null && (Shoutcastradio_1619697120_344d75bfb9.this.audioService.getPlaylist() == null || Shoutcastradio_1619697120_344d75bfb9.this.audioService.getPlaylist().isSamePlaylist(Shoutcastradio_1619697120_344d75bfb9.this.playlist));
                // A loaded playlist always starts with repeat OFF. Shuffle comes from
                // getPlaylistMode, which prefers the saved preference over the playlist's own
                // value.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1619697120_344d75bfb9.this.getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1619697120_344d75bfb9_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Shoutcastradio_1619697120_344d75bfb9.this.playlist = newPlaylist;
                    Shoutcastradio_1619697120_344d75bfb9.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1619697120_344d75bfb9.this.playlist.shuffleMode = shuffleMode;
                    // Order matters. syncServicePlaylist first moves the service's current index
                    // onto the new object. Then refreshPlaylistView rebinds the adapter and may
                    // start auto-play. Last, savePlaylist writes the result through the manager.
                    Shoutcastradio_1619697120_344d75bfb9.this.syncServicePlaylist(Shoutcastradio_1619697120_344d75bfb9.this.playlist);
                    Shoutcastradio_1619697120_344d75bfb9.this.refreshPlaylistView();
                    Shoutcastradio_1619697120_344d75bfb9.this.savePlaylist();
                    if (isPlayingPlaylist) {
                        Shoutcastradio_1619697120_344d75bfb9.this.audioService.setPlaylist(Shoutcastradio_1619697120_344d75bfb9.this.playlist);
                        Shoutcastradio_1619697120_344d75bfb9.this.audioService.playerType = 3;
                    }
                    Shoutcastradio_1619697120_344d75bfb9.this.updateNowPlayingUi();
                    // A playlist loaded after the service connected can be the one paused in the
                    // service, so the paused blink is started again, just as onServiceConnected
                    // does.
                    if (Shoutcastradio_1619697120_344d75bfb9.this.audioService != null && Shoutcastradio_1619697120_344d75bfb9.this.isPlaylistActive() && Shoutcastradio_1619697120_344d75bfb9.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Shoutcastradio_1619697120_344d75bfb9.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619697120_344d75bfb9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No usable saved playlist came back, so expansion from the resource arrays
                // starts. Its result arrives later as PLAYLIST_EXPANDED.
                Shoutcastradio_1619697120_344d75bfb9.this.expandPlaylist();
            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619697120_344d75bfb9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // This is the same adoption as for PLAYLIST_LOADED, but it does not save here,
                // because the EXPAND request asks the manager to save after expanding. The
                // now-playing UI and blink are not refreshed in this branch.
                boolean isPlayingPlaylist = Shoutcastradio_1619697120_344d75bfb9.this.audioService != null && (Shoutcastradio_1619697120_344d75bfb9.this.audioService.getPlaylist() == null || Shoutcastradio_1619697120_344d75bfb9.this.audioService.getPlaylist().isSamePlaylist(Shoutcastradio_1619697120_344d75bfb9.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1619697120_344d75bfb9.this.getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1619697120_344d75bfb9_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Shoutcastradio_1619697120_344d75bfb9.this.playlist = newPlaylist;
                    Shoutcastradio_1619697120_344d75bfb9.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1619697120_344d75bfb9.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1619697120_344d75bfb9.this.syncServicePlaylist(Shoutcastradio_1619697120_344d75bfb9.this.playlist);
                    Shoutcastradio_1619697120_344d75bfb9.this.refreshPlaylistView();
                    if (isPlayingPlaylist) {
                        Shoutcastradio_1619697120_344d75bfb9.this.audioService.setPlaylist(Shoutcastradio_1619697120_344d75bfb9.this.playlist);
                        Shoutcastradio_1619697120_344d75bfb9.this.audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops even when the manager returned no playlist.
                Shoutcastradio_1619697120_344d75bfb9.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev641680.app723642.Shoutcastradio_1619697120_344d75bfb9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction) && "com.mivorio.dev641680.app723642.Shoutcastradio_1619697120_344d75bfb9.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Shoutcastradio_1619697120_344d75bfb9.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings each cache entry of the playlist into line with the files on disk and, when the audio
     * service is bound, with the service's playback of the current track. cacheServiceConnection
     * creates it anew for each connection, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned by cacheServiceConnection before execute, and read from the worker thread in
         * doInBackground.
         */
        Shoutcastradio_1619697120_344d75bfb9 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            // Set whenever any entry is changed, so onPostExecute redraws the list only when
            // something actually moved.
            boolean hasUpdates = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // With storage unavailable, every cached flag is cleared and downloaded entries
                // fall back to NONE. Queued downloads start only while the network is available.
                boolean cacheEnabled = DeviceStatus.isStorageAvailable();
                boolean cacheOnQueue = DeviceStatus.isNetworkAvailable();
                if (this.activity.audioService != null) {
                    // When another playlist is playing, currentItem is the empty item, so
                    // isCurrentTrack is false for every row and only the disk checks apply.
                    boolean isPlayingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop between items rather than mid-update.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasEntry(fileName)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fileName);
                                // A flagged entry whose file is gone, or whose storage is
                                // unavailable, loses its cached flag.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.activity.isCacheFileOnDisk(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setEntryFlag(fileName, false);
                                        hasUpdates = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCacheFileOnDisk(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setEntryFlag(fileName, true);
                                    } else {
                                        this.activity.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    hasUpdates = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only for cacheable items that
                                // are not live streams.
                                if (cacheOnQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.STOPPED);
                                    hasUpdates = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped service leaves
                            // the entry as it is.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    hasUpdates = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.PAUSED);
                                    hasUpdates = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the disk checks run, and no playback state is
                    // written.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (this.activity.audioCacheService.hasEntry(fileName)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.activity.isCacheFileOnDisk(cacheItem.fileName)) {
                                        // continue skips the hasUpdates assignment for entries
                                        // that are already consistent: flagged with the file
                                        // present, or unflagged and not DOWNLOADED. Every other
                                        // entry that reaches the end was changed.
                                        continue;
                                    }
                                    this.activity.audioCacheService.setEntryFlag(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCacheFileOnDisk(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setEntryFlag(fileName, true);
                                    } else {
                                        this.activity.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasUpdates = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(hasUpdates);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw happens only for a task that was not cancelled, that changed at least one
            // entry, and that still has a list to redraw.
            Boolean hasUpdates = (Boolean) result;
            if (!isCancelled() && hasUpdates.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean sInitialized = true;

    /**
     * Shared by all instances of this activity. isParentReachable asks it whether the parent
     * reachable under the "material" key exists.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    private int toolbarSwatchColor;

    /**
     * The last text given to setTrackTitle. It is saved with the instance state and reapplied in
     * onCreate. The receivers compare it with the no_track string to decide whether a stop clears
     * the title.
     */
    private String statusText;

    /**
     * Null until the binder connects and again after onDestroy, so code checks it for null,
     * directly or through isPlaylistActive, before use.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when the cache service connects and cleared on disconnect or in onStop. onStart binds
     * again only while it is false.
     */
    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The task started by the latest cache connection. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState, applied
     * after layout in onPrepareDialog, and set to 0 whenever new content is shown.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo texts feed the sections of dialog 2. They are saved and restored, so a
     * recreated activity can rebuild the dialog with the same content.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose details are being fetched. It is set before showDialog(3) and cleared when a
     * lookup finishes, is cancelled, or the activity is destroyed. It is saved as a parcelable, so
     * onCreate can tell that a lookup was open.
     */
    AudioItem pendingTrackItem;

    /**
     * The running lookup for dialog 3. Cancelling the progress dialog and onDestroy both cancel it
     * with interruption.
     */
    TrackInfoTask trackInfoTask;

    /**
     * hasNewBadHtml compares it with a live stream's URI. When the two are equal, the stream query
     * is skipped and empty Shoutcast info is shown. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track resources call for the playlist manager. It chooses between the LOAD
     * request and a playlist built from resources, and it gates the save in onStop and the ad
     * refresh in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once, by
     * onServiceConnected or by refreshPlaylistView, whichever first has both a playlist and a
     * service.
     */
    private boolean initialAutoPlay;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item whose expanded action view acts as the spinner. It is null before the menu
     * exists and when the refresh action was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu honours it,
     * and it survives recreation in the saved state.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists.
     */
    private boolean needRefreshAction;

    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance, and the manager receiver may replace it with a loaded one. The service is often
     * given this same object, so index and mode changes show on both sides.
     */
    private Playlist playlist;

    private CacheCallbacks pendingRequest;

    private SeekBar seekBar;

    private TextView timeCurrentView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameResId, and the share
     * fallback uses it to name the app.
     */
    int artworkResId = -1;

    /**
     * Holds the context menu group (1, 2 or 3) of a pending ringtone request, and doubles as the
     * permission request code. -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;

    /**
     * Despite its name, this holds the row position of the track to use. The sound type is derived
     * from permissionRequestCode when the request runs. -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    private Toast statusToast = null;

    /**
     * applyToolbarColor overwrites these when the toolbar theme resolves or a swatch color
     * arrives.
     */
    private int toolbarColor = -536870913;

    private int toolbarDarkColor = -536870913;

    /**
     * serviceBound is set in onServiceConnected. serviceBinding is set when bindService is called,
     * so onStart does not bind twice while a connection is pending. onStop clears both, but only
     * for a bound service.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    private boolean canSetRingtone = false;

    private boolean canSetNotificationSound = false;

    private boolean canSetAlarmSound = false;

    private boolean canShare = false;

    private boolean showShareAction = false;

    /**
     * Flipped on each blink tick, so the time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * The row from the launching intent's AutoPlayTrack extra, read only on fresh creation. -1
     * means none. It is consumed once, by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is taken from the binder's serviceReference. serviceBound is set
            // even if that yields null, and the code below checks audioService again.
            Shoutcastradio_1619697120_344d75bfb9.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Shoutcastradio_1619697120_344d75bfb9.this.serviceBound = true;
            Shoutcastradio_1619697120_344d75bfb9.this.updateNowPlayingUi();
            if (Shoutcastradio_1619697120_344d75bfb9.this.audioService != null && Shoutcastradio_1619697120_344d75bfb9.this.isPlaylistActive() && Shoutcastradio_1619697120_344d75bfb9.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Shoutcastradio_1619697120_344d75bfb9.this.startBlinking();
            }
            // Playlist handoff. A service with no playlist, or an empty one, receives ours without
            // auto-play. A service already holding the same playlist keeps its instance, which
            // this screen and its adapter adopt, so its current index and state stay in place. A
            // service holding a different non-empty playlist is left alone.
            if (Shoutcastradio_1619697120_344d75bfb9.this.playlist != null && Shoutcastradio_1619697120_344d75bfb9.this.audioService != null) {
                Playlist servicePlaylist = Shoutcastradio_1619697120_344d75bfb9.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Shoutcastradio_1619697120_344d75bfb9.this.audioService.setPlaylist(Shoutcastradio_1619697120_344d75bfb9.this.playlist);
                    Shoutcastradio_1619697120_344d75bfb9.this.audioService.playerType = 3;
                    Shoutcastradio_1619697120_344d75bfb9.this.audioService.setAutoPlay(false);
                } else if (Shoutcastradio_1619697120_344d75bfb9.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Shoutcastradio_1619697120_344d75bfb9.this.playlist = servicePlaylist;
                    Shoutcastradio_1619697120_344d75bfb9.this.audioService.playerType = 3;
                    Shoutcastradio_1619697120_344d75bfb9.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Shoutcastradio_1619697120_344d75bfb9.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launching intent takes precedence over the initial
                // auto-play of track 0. Both are one-shot and consumed here. As in
                // refreshPlaylistView, they only take over a stopped service or one paused on a
                // different playlist.
                boolean canTakeOver = Shoutcastradio_1619697120_344d75bfb9.this.audioService.isStopped() || (Shoutcastradio_1619697120_344d75bfb9.this.audioService.isPaused()
                        && !Shoutcastradio_1619697120_344d75bfb9.this.playlist.isSamePlaylist(Shoutcastradio_1619697120_344d75bfb9.this.audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack=2 while the service is paused on another
                // playlist. canTakeOver is true, so track 2 plays. Had the service been playing,
                // nothing would start, but the index still drops to -1.
                if (Shoutcastradio_1619697120_344d75bfb9.this.autoPlayTrackIndex >= 0) {
                    if (canTakeOver) {
                        Shoutcastradio_1619697120_344d75bfb9.this.playTrack(Shoutcastradio_1619697120_344d75bfb9.this.autoPlayTrackIndex);
                    }
                    Shoutcastradio_1619697120_344d75bfb9.this.autoPlayTrackIndex = -1;
                    Shoutcastradio_1619697120_344d75bfb9.this.initialAutoPlay = false;
                    return;
                }
                if (Shoutcastradio_1619697120_344d75bfb9.this.initialAutoPlay) {
                    if (canTakeOver) {
                        Shoutcastradio_1619697120_344d75bfb9.this.playTrack(0);
                    }
                    Shoutcastradio_1619697120_344d75bfb9.this.initialAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps whatever object it held.
            Shoutcastradio_1619697120_344d75bfb9.this.serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache data file, merges this screen's own cache file into
     * it, then starts a fresh CacheSyncTask. The file setup comes first because the task's queries
     * read the resulting entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Shoutcastradio_1619697120_344d75bfb9.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Shoutcastradio_1619697120_344d75bfb9.this.cacheServiceBound = true;
            Shoutcastradio_1619697120_344d75bfb9.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Shoutcastradio_1619697120_344d75bfb9.this.audioCacheService.mergeAdditionalCache("Shoutcastradio_1619697120_344d75bfb9_cache.dat");
            Shoutcastradio_1619697120_344d75bfb9.this.cacheSyncTask = new CacheSyncTask();
            Shoutcastradio_1619697120_344d75bfb9.this.cacheSyncTask.activity = Shoutcastradio_1619697120_344d75bfb9.this;
            Shoutcastradio_1619697120_344d75bfb9.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The pending cache request is dropped with the connection.
            Shoutcastradio_1619697120_344d75bfb9.this.cacheServiceBound = false;
            Shoutcastradio_1619697120_344d75bfb9.this.pendingRequest = null;
        }
    };

    /**
     * BlinkTimer runs this repeatedly between start and stop. startBlinking starts it on pause,
     * and stopBlinking and onStop stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Shoutcastradio_1619697120_344d75bfb9.this.timeCurrentView != null) {
                // The time text alternates between visible and invisible.
                // INVISIBLE keeps its space, so the layout does not jump while paused.
                Shoutcastradio_1619697120_344d75bfb9.this.timeCurrentView.setVisibility(Shoutcastradio_1619697120_344d75bfb9.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Shoutcastradio_1619697120_344d75bfb9.this.blinkVisible = !Shoutcastradio_1619697120_344d75bfb9.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service position about once a second while it plays, reposting itself each time.
     * The loop ends on the first run that finds the service not playing. It posts on the seek bar
     * when there is one, otherwise on the time view, and onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Shoutcastradio_1619697120_344d75bfb9.this.audioService != null) {
                if (Shoutcastradio_1619697120_344d75bfb9.this.seekBar != null) {
                    int currentPos = Shoutcastradio_1619697120_344d75bfb9.this.audioService.getPosition();
                    // getPosition returns -1 when no position is known. The display then
                    // shows 0:00.
                    if (currentPos != -1) {
                        Shoutcastradio_1619697120_344d75bfb9.this.seekBar.setProgress(currentPos);
                        Shoutcastradio_1619697120_344d75bfb9.this.setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        Shoutcastradio_1619697120_344d75bfb9.this.seekBar.setProgress(currentPos);
                        Shoutcastradio_1619697120_344d75bfb9.this.setTimeText("0:00");
                    }
                    if (Shoutcastradio_1619697120_344d75bfb9.this.audioService.isPlaying()) {
                        // A paused or stopped service ends the loop here. updateNowPlayingUi
                        // starts it again once playback resumes.
                        Shoutcastradio_1619697120_344d75bfb9.this.seekBar.postDelayed(Shoutcastradio_1619697120_344d75bfb9.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int currentPos = Shoutcastradio_1619697120_344d75bfb9.this.audioService.getPosition();
                if (currentPos != -1) {
                    Shoutcastradio_1619697120_344d75bfb9.this.setTimeText(TimeFormatter.format(currentPos));
                } else {
                    Shoutcastradio_1619697120_344d75bfb9.this.setTimeText("0:00");
                }
                if (Shoutcastradio_1619697120_344d75bfb9.this.audioService.isPlaying()) {
                    // Without a seek bar the loop runs on the time view instead.
                    Shoutcastradio_1619697120_344d75bfb9.this.timeCurrentView.postDelayed(Shoutcastradio_1619697120_344d75bfb9.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, which is -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1619697120_344d75bfb9_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingRingtoneType != -1) {
                    requestRingtoneSetting(this.permissionRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or at 0 without a playlist. startService delivers the action to the
                // already bound service.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When this playlist is the service's, the service skips. Otherwise only the local
            // current index moves and the rows redraw, and nothing starts playing.
            if (isPlaylistActive()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes. Any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode counts
            // as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        int groupId = item.getGroupId();
        int rc;
        switch (groupId) {
            // Groups 1 to 3 set a ringtone, a notification sound or an alarm sound. System
            // settings write access is checked first, and requestRingtoneSetting then checks
            // storage permission. The group itself travels on as the request code.
            case 1:
                if (this.canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtoneSetting(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtoneSetting(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtoneSetting(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            // Share sends the selected row's formatted text as plain text through ACTION_SEND. A
            // missing item or playlist shows a toast instead.
            case 4:
                Intent shareIntent = null;
                if (this.canShare) {
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String shareText = buildNowPlayingText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.artworkResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                // Stores the item and shows progress dialog 3. onPrepareDialog for id 3 then
                // starts the actual lookup.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        this.pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                // Download-then-play. The PLAY intent for AudioService is wrapped in a
                // PendingIntent with a fresh IdGenerator request code, so it does not match and
                // replace an earlier one. It also carries the playlist id, the manager prefix, the
                // title and a second PendingIntent for loading this playlist file.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        rc = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String text = selectedItem.title;
                        Intent broadcastIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
                        broadcastIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", itemId);
                        broadcastIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            broadcastIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        broadcastIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1619697120_344d75bfb9_PlaylistManager.getIntentPrefix());
                        if (text != null && !text.isEmpty()) {
                            broadcastIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", text);
                        }
                        Intent loadIntent = Shoutcastradio_1619697120_344d75bfb9_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1619697120_344d75bfb9_playlist.json");
                        broadcastIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, rc, broadcastIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service receives the download directly. Otherwise the
                            // cache service is started with a DOWNLOAD action carrying the URI and
                            // the autoplay intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case 12:
                // Download only, for cacheable non-live items, either directly or through a
                // started DOWNLOAD action.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(selectedItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling a download needs the bound cache service. Without it nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause is sent only when the row is the current track of the playlist the service
                // is playing. Any other row leaves playback alone.
                if (this.audioService != null && this.playlist != null) {
                    boolean isPlayingTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isPlayingTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                return true;
            case 17:
                // Stop follows the same current-track rule as pause.
                if (this.audioService != null && this.playlist != null) {
                    boolean currentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (currentTrack) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                return true;
            case 18:
                // For the current track, playback stops at once and the cache entry size is
                // zeroed. For any other row only the entry size is zeroed, and only with a bound
                // cache service. The list redraws after either change.
                if (this.audioService != null && this.playlist != null) {
                    boolean updateWanted = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setEntrySize(this.playlist.getUri(itemId), 0);
                        }
                        updateWanted = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setEntrySize(this.playlist.getUri(itemId), 0);
                        updateWanted = true;
                    }
                    if (updateWanted) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deleting a cached file goes to the bound cache service, or to a started DELETE
                // action when it is not bound.
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(selectedItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1619697120_344d75bfb9_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID lets the inflated controls keep their own ids, such as
            // R.id.play.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.artworkResId == -1) {
            this.artworkResId = AppInfo.getAppNameResId(this);
        }
        boolean restoredTrackInfo = false;
        // These keys must match those written in onSaveInstanceState exactly. A missing key yields
        // null, false or 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in progress at save time sets restoredTrackInfo, which forces the
            // load's maximum age to zero below.
            if (this.pendingTrackItem != null) {
                restoredTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play row is read only on fresh creation, so a rotation does not start the
            // track again.
            if (savedInstanceState == null) {
                this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launcher start has no saved state and no notification flag, so
        // initialAutoPlay is true. Track 0 then plays once the playlist and the service are both
        // ready, provided the service is stopped or paused on another playlist.
        if (savedInstanceState != null || fromNotification) {
            this.initialAutoPlay = false;
        } else {
            this.initialAutoPlay = true;
        }
        // A load already in progress, for instance across recreation, is not requested again. Its
        // broadcast still reaches the receiver registered in onStart.
        if (!Shoutcastradio_1619697120_344d75bfb9_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1619697120_344d75bfb9_track_types, R.array.Shoutcastradio_1619697120_344d75bfb9_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. It becomes 0 when a track info
                // dialog was showing or being fetched.
                long maxAgeMillis = (this.showingTrackInfo || restoredTrackInfo) ? 0L : 86400000L;
                Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1619697120_344d75bfb9.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1619697120_344d75bfb9_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Shoutcastradio_1619697120_344d75bfb9_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same name, source, modes and owner class, so both paths
                // describe this playlist the same way.
                builder.name = "Shoutcastradio_1619697120_344d75bfb9/radio_playlist_31";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Shoutcastradio_1619697120_344d75bfb9_track_files, R.array.Shoutcastradio_1619697120_344d75bfb9_track_titles, R.array.Shoutcastradio_1619697120_344d75bfb9_track_descriptions, R.array.Shoutcastradio_1619697120_344d75bfb9_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getPlaylistMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.ownerClassName = getClass().getName();
                // A non-expandable playlist is ready at once, so the list is filled without any
                // broadcast.
                this.playlist = loadedBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // With a load running and no saved state, the expandable and refresh flags are
            // recomputed from resources. Restored state already holds both.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1619697120_344d75bfb9_track_types, R.array.Shoutcastradio_1619697120_344d75bfb9_track_files);
            }
            if (Shoutcastradio_1619697120_344d75bfb9_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys control playback volume.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        // onDelayedAdLoad repeats this load into the same layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColor to resolve the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept, so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog clears the flag, so a later save does not make a
                        // recreated activity reopen it.
                        Shoutcastradio_1619697120_344d75bfb9.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1619697120_344d75bfb9.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling ends the lookup and removes the dialog, so the next
                        // showDialog(3) builds a fresh one. With no task running, cancel changes
                        // nothing here.
                        if (Shoutcastradio_1619697120_344d75bfb9.this.trackInfoTask != null) {
                            Shoutcastradio_1619697120_344d75bfb9.this.trackInfoTask.cancel(true);
                            Shoutcastradio_1619697120_344d75bfb9.this.trackInfoTask = null;
                            Shoutcastradio_1619697120_344d75bfb9.this.pendingTrackItem = null;
                            Shoutcastradio_1619697120_344d75bfb9.this.removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnValue = true;
                break;
            // Refresh saves the scroll position first, so restoreListScroll after the reload
            // returns to the same row.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                returnValue = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                break;
            case R.id.share:
                // Example: title "Song" with showsUrl and uri "u" yields listening_to applied to
                // "Song", then " u". Without a service track, the playlist's current item is
                // formatted instead. With nothing at all, the app name is used.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.artworkResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                returnValue = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                returnValue = true;
                break;
            default:
                break;
        }
        return returnValue || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title.
                    titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View section = this.trackInfoView.findViewById(R.id.artist_heading);
                View separator = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                section = this.trackInfoView.findViewById(R.id.album_heading);
                separator = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                section = this.trackInfoView.findViewById(R.id.year_heading);
                separator = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                section = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                section = this.trackInfoView.findViewById(R.id.description_heading);
                View findViewById = this.trackInfoView.findViewById(R.id.description_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (findViewById != null) {
                        findViewById.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoDescription);
                        textView2.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because a ScrollView can only scroll after the
                            // dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Shoutcastradio_1619697120_344d75bfb9.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 picks a lookup by item kind. A live stream uses StreamInfoTask, unless its
            // URI equals lastBadHtml, in which case empty info shows at once. An asset uses
            // MetadataLoader on the asset file. Anything else uses StreamTrackInfoTask. Each
            // lookup is stored in trackInfoTask so it can be cancelled.
            final AudioItem cacheItem = this.pendingTrackItem;
            if (cacheItem != null) {
                if (cacheItem.type.isLiveStream()) {
                    if (hasNewBadHtml(cacheItem.uri)) {
                        this.pendingTrackItem = cacheItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Shoutcastradio_1619697120_344d75bfb9StreamInfoListener(this, cacheItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{cacheItem.uri});
                        return;
                    }
                    showTrackInfo(cacheItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = cacheItem;
                Shoutcastradio_1619697120_344d75bfb9TrackInfoListener metadataCallback = new Shoutcastradio_1619697120_344d75bfb9TrackInfoListener(this, cacheItem);
                if (cacheItem.isAsset()) {
                    MetadataLoader metadataLoader = new MetadataLoader(metadataCallback);
                    this.trackInfoTask = metadataLoader;
                    try {
                        String filename = cacheItem.uri;
                        // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3". A null or
                        // empty folder opens the uri as it stands.
                        String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                        if (playlistFolder != null && !"".equals(playlistFolder)) {
                            filename = playlistFolder + "/" + filename;
                        }
                        metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Shoutcastradio_1619697120_344d75bfb9TrackInfoFallbackRunnable(this, cacheItem));
                        }
                        return;
                    }
                }
                StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(metadataCallback);
                this.trackInfoTask = streamTrackInfoTask;
                streamTrackInfoTask.execute(new String[]{cacheItem.uri});
                return;
            }
            // With no pending item, the error runnable is posted instead.
            if (this.handler != null) {
                this.handler.post(new Shoutcastradio_1619697120_344d75bfb9TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1, 2 and 3 map to sound types 1, 2 and 4: ringtone, notification and
                // alarm.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE makes binding start the service if needed.
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.Shoutcastradio_1619697120_344d75bfb9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619697120_344d75bfb9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619697120_344d75bfb9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619697120_344d75bfb9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619697120_344d75bfb9.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Shoutcastradio_1619697120_344d75bfb9_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceBinding is cleared only here, together with serviceBound, so a bind that never
        // connected keeps onStart from binding again.
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int rgbColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyToolbarColor(rgbColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean isPlaylistActive() {
        // True only when the service is bound and holds a playlist that isSamePlaylist matches
        // with this screen's.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Example: title "Song", album "A", no artist and year "1999" give "Song (A, 1999)", then " "
     * and the uri when showsUrl is true. With no title, the bare uri is used. The result is always
     * passed through listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String trackFile = item.uri;
                if (trackFile != null && trackFile.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveMetadata = false;
                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                if (haveAlbum || haveArtist || haveYear) {
                    haveMetadata = true;
                }
                nowPlayingText = trackTitle;
                if (haveMetadata) {
                    nowPlayingText = nowPlayingText + " (";
                    if (haveAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (haveArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (haveYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (haveYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                if (item.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void stopRefreshAnimation() {
        // Collapsing the refresh item's action view ends the spinner, and any remembered request
        // is dropped.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void updateNowPlayingUi() {
        // Runs only while this playlist is the service's. The title is set only when
        // trackTitleView is null, which happens after playTrack or onStop. The polling loop
        // restarts while playing.
        if (this.audioService != null && isPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPos = this.audioService.getPosition();
                setTimeText(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing before posting keeps repeated calls from stacking several polling
                    // loops.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseVisibility(this.audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The view is made visible again, so blinking never leaves it hidden.
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // This is the only place seekBar is looked up, so after onStop it stays null until a
        // Stopped broadcast calls this.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Adopts the loaded playlist in the audio service, keeping the current track position when it matches.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Sets the current index of the new playlist from the service's playback. When the service
        // already holds this.playlist itself, no index work is done. When it holds an unrelated
        // playlist, the method returns without handing anything over. Otherwise the service's
        // index is kept if its item still matches the playing item. If not, the playing item is
        // searched by item, then by URI. Example: old index 4 points at uri X, and X sits at 2 in
        // the new list, so the new index is 2.
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.equals(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new object before handing it
                // over.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private boolean isCacheFileOnDisk(String fileName) {
        // A null or empty name counts as not on disk. Otherwise the path comes from the cache
        // service's entry path.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getEntryPath(fileName)).exists();
    }

    private void expandPlaylist() {
        // The manager receives a fresh, empty playlist as its current one, along with the four
        // resource array ids and the file name. It is asked to save after expanding. The result
        // arrives later as PLAYLIST_EXPANDED, and the spinner runs until then.
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1619697120_344d75bfb9.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1619697120_344d75bfb9_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1619697120_344d75bfb9/radio_playlist_31";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1619697120_344d75bfb9_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1619697120_344d75bfb9_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1619697120_344d75bfb9_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1619697120_344d75bfb9_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1619697120_344d75bfb9_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Shoutcastradio_1619697120_344d75bfb9_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Builds the adapter once and later only swaps its playlist, then restores the saved
        // scroll. The auto-play rules match those in onServiceConnected. Without a bound service,
        // both auto-play flags stay for onServiceConnected to use.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1619697120_344d75bfb9));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                // With no auto-play pending, nothing more happens and the flags stay unchanged.
                if (!this.initialAutoPlay) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            this.initialAutoPlay = false;
        }
    }

    private void applyToolbarColor(int actionBarColor) {
        // -1 asks for the toolbar theme's text color, and any other value is used as given. The
        // secondary color is derived from the themed context. The play, pause and stop icons and
        // the two texts are tinted with toolbarColor.
        if (actionBarColor == -1) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                actionBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                this.toolbarColor = actionBarColor;
            }
        } else {
            this.toolbarColor = actionBarColor;
        }
        this.toolbarDarkColor = this.toolbarColor;
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            this.toolbarDarkColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleId), this.toolbarColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.toolbarColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.toolbarColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void requestWriteSettingsPermission(int typeFlag, int trackNum) {
        // Stores the pending pair and explains the request. Accepting opens the system
        // write-settings screen for this package with request code 50, which onActivityResult
        // handles.
        this.permissionRequestCode = typeFlag;
        this.pendingRingtoneType = trackNum;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Any answer other than positive drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        Shoutcastradio_1619697120_344d75bfb9.this.permissionRequestCode = -1;
                        Shoutcastradio_1619697120_344d75bfb9.this.pendingRingtoneType = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                        Shoutcastradio_1619697120_344d75bfb9.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Shoutcastradio_1619697120_344d75bfb9.this.permissionRequestCode = -1;
                        Shoutcastradio_1619697120_344d75bfb9.this.pendingRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Shoutcastradio_1619697120_344d75bfb9.this.permissionRequestCode = -1;
                Shoutcastradio_1619697120_344d75bfb9.this.pendingRingtoneType = -1;
            }
        });
    }

    private SharedPreferences getAudioPreferences() {
        // The shuffle and repeat modes are stored here under PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference comes first, then the playlist, then the service, then SEQUENTIAL.
        // valueOf throws if the stored name is no longer a constant.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListScroll() {
        // Uses this activity's own preferences, where saveListScroll wrote listIndex. It defaults
        // to row 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListScroll() {
        // Example: when the first fully visible row is 7, 7 is stored. When no row is fully
        // visible, -1 becomes 0. The playback state name and current index are stored too, and
        // commit writes them synchronously.
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        prefsEdit.putString("playerState", this.playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23, WRITE_SETTINGS is granted at install, so true is returned without asking.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestRingtoneSetting(int typeFlag, int trackNum) {
        // Stores the pending pair. Without storage permission it either explains first or requests
        // at once, with the menu group as request code, and onRequestPermissionsResult continues.
        // With permission it sets the sound now and clears the pair.
        this.permissionRequestCode = typeFlag;
        this.pendingRingtoneType = trackNum;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Shoutcastradio_1619697120_344d75bfb9.this.permissionRequestCode = -1;
                                Shoutcastradio_1619697120_344d75bfb9.this.pendingRingtoneType = -1;
                                return;
                            case -1:
                                // Accepting requests the permission with the stored group as
                                // request code.
                                ActivityCompat.requestPermissions(Shoutcastradio_1619697120_344d75bfb9.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1619697120_344d75bfb9.this.permissionRequestCode);
                                return;
                            default:
                                Shoutcastradio_1619697120_344d75bfb9.this.permissionRequestCode = -1;
                                Shoutcastradio_1619697120_344d75bfb9.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1619697120_344d75bfb9.this.permissionRequestCode = -1;
                        Shoutcastradio_1619697120_344d75bfb9.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, typeFlag);
            return;
        }
        // Groups map to sound types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4 (alarm). Any
        // other group sets nothing.
        switch (typeFlag) {
            case 1:
                setAsRingtoneOrSound(trackNum, 1);
                break;
            case 2:
                setAsRingtoneOrSound(trackNum, 2);
                break;
            case 3:
                setAsRingtoneOrSound(trackNum, 4);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        // A null TelephonyManager counts as telephony present. PHONE_TYPE_NONE is the type of
        // devices without a phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(int type) {
        // Throws for any type other than 1, 2 or 4. The callers here pass only those three.
        if (type == 1) {
            return getString(R.string.ringtone);
        } else if (type == 2) {
            return getString(R.string.notification_sound);
        } else if (type == 4) {
            return getString(R.string.alarm_sound);
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void setAsRingtoneOrSound(int trackNum, int typeFlag) {
        // Needs mounted external storage, a playlist, a valid row and an item that is not a live
        // stream. Ringtones, type 1, also need a phone radio, while notification and alarm sounds
        // do not. SetRingtoneService receives the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            AudioItem cacheItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackNum)) {
                    cacheItem = this.playlist.getItem(trackNum);
                }
                if (cacheItem != null) {
                    if (cacheItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(typeFlag)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || typeFlag != 1) {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", cacheItem);
                        setIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", typeFlag);
                        startService(setIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(typeFlag)), Toast.LENGTH_LONG).show();
        }
    }

    private void savePlaylist() {
        // The SAVE intent carries only the file name, so the manager's static current playlist is
        // set to this one before the service starts.
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1619697120_344d75bfb9.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1619697120_344d75bfb9_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Shoutcastradio_1619697120_344d75bfb9_playlist.json");
        Shoutcastradio_1619697120_344d75bfb9_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void setTimeText(String text) {
        // The view is looked up lazily, and text is silently dropped when the layout has no time
        // view.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the text is still saved with
        // the instance state.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void playTrack(int trackNum) {
        // Sets the index, then takes the item from the adapter. Without an adapter item or a
        // service nothing plays. The title view is dropped so updateNowPlayingUi rewrites the
        // title. If the service is not bound yet, it binds and lets onServiceConnected refresh the
        // UI.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackNum);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem currentTrack = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackNum) : null;
        if (currentTrack != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackNum);
            startService(playIntent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Flag 1 equals Context.BIND_AUTO_CREATE, the same flag onStart uses.
                bindService(playIntent, this.audioServiceConnection, 1);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private boolean hasNewBadHtml(String bad_html) {
        // True for a non-null value that differs from lastBadHtml. Example: lastBadHtml null and
        // uri "x" give true. It only compares and never stores the value.
        if (bad_html == null || bad_html.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    void showTrackInfo(final AudioItem cacheItem, final ShoutcastInfo info) {
        // Clears the lookup, then posts to the UI thread. The progress dialog is removed, the
        // texts built, and dialog 2 shown. Artist, album and year are blanked, so only the title,
        // Shoutcast and description sections appear.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Shoutcastradio_1619697120_344d75bfb9.this.removeDialog(3);
                    String shoutcast;
                    // The test is by reference, so only the object that ShoutcastInfo.empty()
                    // returns counts as no info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Shoutcastradio_1619697120_344d75bfb9.this.trackInfoTitle = cacheItem.title + newLine + newLine + info.getSongTitle();
                        } else {
                            Shoutcastradio_1619697120_344d75bfb9.this.trackInfoTitle = cacheItem.title;
                        }
                        // A non-zero status reads as online. Listener, peak, maximum and bitrate
                        // lines follow, each on its own line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = shoutcast + newLine + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        shoutcast = shoutcast + newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        shoutcast = shoutcast + newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        shoutcast = shoutcast + newLine + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        Shoutcastradio_1619697120_344d75bfb9.this.trackInfoTitle = cacheItem.title;
                        shoutcast = "";
                    }
                    Shoutcastradio_1619697120_344d75bfb9.this.trackInfoShoutcast = shoutcast;
                    Shoutcastradio_1619697120_344d75bfb9.this.trackInfoArtist = "";
                    Shoutcastradio_1619697120_344d75bfb9.this.trackInfoAlbum = "";
                    Shoutcastradio_1619697120_344d75bfb9.this.trackInfoYear = "";
                    Shoutcastradio_1619697120_344d75bfb9.this.trackInfoDescription = cacheItem.description;
                    Shoutcastradio_1619697120_344d75bfb9.this.trackInfoScrollY = 0;
                    Shoutcastradio_1619697120_344d75bfb9.this.showingTrackInfo = true;
                    Shoutcastradio_1619697120_344d75bfb9.this.showDialog(2);
                    Shoutcastradio_1619697120_344d75bfb9.this.hasNewBadHtml(cacheItem.uri);
                }
            });
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Sets the mode on this playlist and on the service's, which may be the same object, then
        // saves it and shows the message.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist updatedPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (updatedPlaylist != null) {
            updatedPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEdit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service gets the mode through its setter, while this playlist gets the field
        // directly. It is saved under REPEAT_MODE, and a null or empty message shows no toast.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons and tells them apart by which. The cancel
        // listener covers back and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void startRefreshAnimation() {
        // With the menu item present the spinner shows now. Otherwise the request is remembered
        // for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void updatePlayPauseVisibility(boolean forceHide) {
        // Example: the Paused broadcast passes false, so play shows and pause hides. Passing true
        // shows pause only while this playlist is the service's. For another playlist, play stays
        // visible.
        boolean shouldHide = forceHide && isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (shouldHide) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (shouldHide) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    // Clears the finished lookup, as showTrackInfo does.
    void hideProgress() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    // New texts start at the top of the dialog.
    void disableTapMainStatus() {
        this.trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    void hideCover() {
        removeDialog(2);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid mode changes replace the text instead of queueing
            // toasts.
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }
}
