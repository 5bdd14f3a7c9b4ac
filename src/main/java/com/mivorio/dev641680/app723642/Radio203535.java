/*
 * Activity screen that lists a radio playlist and controls a separately bound audio service that
 * plays it, with a second bound cache service that tracks downloaded copies. The playlist is
 * either built at once from resource arrays or requested from a playlist manager service, which
 * loads or expands a saved JSON file and replies with local broadcasts. Three local receivers are
 * registered in onStart and removed in onStop; they keep the title, time display, seek bar and
 * play/pause buttons in step with the service. Context-menu actions for ringtone, notification and
 * alarm sounds go through the write-settings and storage-permission flows. Track-info lookups run
 * as background tasks whose results reach managed dialogs through the handler.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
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
 * The activity is the click listener for the transport buttons and also the item-click and
 * context-menu listener for every row, because refreshTrackList passes this to the adapter for all
 * three roles.
 */
public class Radio203535 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Created in onCreate. Its adapter is created once in refreshTrackList and later only given
     * new playlists, so code here casts getAdapter() to PlaylistAdapter.
     */
    protected RecyclerView recyclerView;
    /**
     * saveListState and restoreListPosition use it to store and restore the first fully visible
     * row in the activity's own preferences.
     */
    protected LinearLayoutManager layoutManager;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the single static ThemeChecker that all instances share, passing the fixed
        // key "material".
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Static, so every instance of this screen uses the same checker.
     */
    private static MivorioActivity.ThemeChecker parentHelper = new MivorioActivity.ThemeChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Radio203535_activity_title);
        return activityTitle;
    }

    @Override
    protected void setContentView() {
        // Inflates the base layout. onCreate then fills that layout's music_controls ViewStub with
        // the radio controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean firstRun = true;

    /**
     * Sound request waiting on a permission step, with -1 meaning none. Values 1, 2 and 3 stand
     * for ringtone, notification and alarm, as decoded in applySoundType and
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row for the pending sound request. Reset to -1 together with permissionRequestCode
     * whenever a request finishes, is refused or is cancelled.
     */
    private int permissionItemIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart, so a change made on another screen takes
     * effect when this one becomes visible again.
     */
    private PlayerMode streamQuality = PlayerMode.STREAM;

    /**
     * Placeholder until applyToolbarColors sets the real accent, which onCreate does at the end of
     * setup and onToolbarSwatchReady does again when a swatch arrives.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Background color for the controls bar, taken from the toolbar swatch only when that swatch
     * is not pure white.
     */
    private int controlsColor;

    /**
     * Each of these flags gates its own context-menu entry in onItemContextMenu and the matching
     * branch in onContextItemSelected. showShareAction decides whether the share item stays in the
     * options menu.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    /**
     * True when the track arrays describe a list that the playlist manager must expand. It is
     * saved across recreation and decides between asking the manager and building the list
     * directly, whether onStop saves, and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. Cleared after the first
     * auto-play attempt, in either onServiceConnected or refreshTrackList, whichever gets there
     * with a bound service first.
     */
    private boolean startAutoPlay;
    /**
     * Row to start at once, read from the AutoPlayTrack extra only on a fresh creation, with -1
     * meaning none. It is reset to -1 as soon as it is used, so a rotation does not start the
     * track again.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the bind completes and cleared in onDestroy. Until then most methods just skip
     * their service work.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    // This receiver waits for broadcasts from the playlist manager.
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * This screen's list. When the service already holds the same playlist, onServiceConnected
     * swaps in the service's own instance, so both sides share one current index and playback
     * state.
     */
    private Playlist playlist;
    /**
     * Together with bindRequested this stops a second bind. onStart binds only when both are
     * false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Last text passed to setTrackTitle, saved in the instance state. The Stopped handling
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private boolean ringtoneEnabled = false;

    private boolean timeBlinkVisible = false;

    /**
     * Each tick toggles the time view's visibility, giving a flashing clock while playback is
     * paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view may still be unset before the first setTimeText lookup, so a tick is
            // skipped then. Starting from false, the first tick hides the time and sets the flag
            // to true, and the second tick shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Created with the activity, on the main thread, so track-info results from background
     * callbacks can be posted back to run on the UI thread.
     */
    private final Handler handler = new Handler();
    private CacheCallbacks cacheUpdater;

    /**
     * Color.WHITE means the swatch gave no usable accent. onCreate passes -1, which equals
     * Color.WHITE (0xFFFFFFFF), so at startup the accent comes from the toolbar theme's text
     * color, if that theme attribute is set.
     */
    private void applyToolbarColors(int color) {
        if (color != Color.WHITE) {
            accentColor = color;
        }
        else {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        }
        // Starts equal to the accent, then is replaced by a color derived from the accent against
        // the toolbar theme, but only when that theme attribute resolves to a non-zero style.
        secondaryColor = accentColor;
        // Tint the accent color against the toolbar theme to get a secondary color.
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleId), accentColor);
        }
        // SRC_IN keeps each icon's shape and paints it in the accent. Every view is looked up and
        // null-checked on its own, because the controls come from an inflated stub.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(accentColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        icon = (ImageView)findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Writes the mode into this screen's list and into the service's list, which may be a separate
     * object. It then stores the enum name under PLAYLIST_MODE with a synchronous commit. The
     * toast shows only for non-empty text, so menu callers pass null to stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist list = null;
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (list != null) {
            list.shuffleMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service gets the mode through its setter, while the local list gets it as a field. The
     * enum name is stored under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updatePlayButtons(boolean force) {
        // The pause button is shown only when force is true and the service holds this screen's
        // playlist; in every other case the play button is shown. For example, a Paused broadcast
        // passes false, so play appears even though our list is loaded.
        boolean playing = force && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The refresh menu item exists only after onCreateOptionsMenu runs. Until then the request is
     * recorded in startProgressWhenReady, and that method starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        boolean pending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the pending flag, so a menu built later does not start a spinner for work that
     * has already finished.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Shows the time again after stopping, so a blink that ends on its hidden phase does not leave
     * the clock invisible. Nothing happens if the time view was never looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up only here. Between onStop, which clears it, and the next reset,
     * progress shows only as text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loadedList) {
        // Does nothing unless both the service and the loaded list exist. If the service has no
        // list at all, the loaded list is handed over without any index matching.
        if (audioService != null && loadedList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons below, which depend on whatever preparation
                // Playlist performs.
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    // The service holds another playlist entirely, so it is left alone and the
                    // loaded list is not pushed to it.
                    if (!servicePlaylist.isSamePlaylist(loadedList)) {
                        return;
                    }
                    // Starts from the service's index. It searches the new list only when that
                    // index is unset or no longer points at the item the service is playing. For
                    // example, if the reloaded list moved the current station from row 4 to row 6,
                    // indexOf or the URI fallback finds row 6.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Try to match index in incoming list with our current track.
                            newIndex = loadedList.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = loadedList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the loaded
                    // list's own current index unchanged.
                    if (loadedList.isValidIndex(newIndex)) {
                        loadedList.setCurrentIndex(newIndex);
                    }
                }
                // Copies the service's playback state so the reloaded list shows the same playing
                // or paused row markers.
                loadedList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedList);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch matches one action from the filter that onStart registers for the
            // playlist manager.
            final String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Radio203535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // We have a playlist -- update display.
                boolean updateService = false;
                // Checked before playlist is replaced, so it compares the service's list with the
                // previous list. It is also true when the service has no list yet.
                if (audioService != null
                    && ((audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    updateService = true;
                }
                // Get loaded playlist and apply the current modes.
                Playlist.RepeatMode defaultRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffle = getPlaybackOrder();
                Playlist loadedList = Radio203535_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    // Repeat is always reset to OFF on load, and shuffle keeps the current mode
                    // from getPlaybackOrder, so modes stored in the file do not carry over.
                    playlist = loadedList;
                    playlist.repeatMode = defaultRepeat;
                    playlist.shuffleMode = defaultShuffle;
                    syncServicePlaylist(playlist);
                    // Refresh list display.
                    refreshTrackList();
                    // Writes the list back through the manager, now with repeat OFF and the
                    // current shuffle mode applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes title, time and buttons only if the service is now on this list.
                    updateNowPlaying();
                    // After a reload while paused, the time display blinks, as on every pause.
                    if (audioService != null
                        && isPlaylistPlaying()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev641680.app723642.Radio203535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The list could not be loaded, so expand it instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev641680.app723642.Radio203535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // We have a playlist -- update display.
                boolean updateService = false;
                if (audioService != null
                    && ((audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    updateService = true;
                }
                Playlist.RepeatMode defaultRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffle = getPlaybackOrder();
                // An expansion that returns no list still stops the spinner below, but leaves the
                // current playlist and display as they are.
                Playlist loadedList = Radio203535_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = defaultRepeat;
                    playlist.shuffleMode = defaultShuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            }
            else if (!"com.mivorio.dev641680.app723642.Radio203535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev641680.app723642.Radio203535.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is parsed with PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for a name that is not one of its constants. Only
                // ERROR_EXPANDING has an effect here.
                final String statusString = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Checks only that the service's current list is the same playlist as ours, not whether audio
     * is actually playing; a stopped service still on our list counts.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private AudioCacheService audioCacheService;

    /**
     * Acts only when the service holds our list. The title is rewritten only when titleView is
     * null, which playTrack and onStop arrange, so other calls leave a title that broadcasts set.
     * A position of -1 shows as 0:00. While the service plays, progressUpdater starts ticking once
     * a second.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which uses it to register the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio203535_activity_title);
        // Replaces the stub with the radio controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id it has in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Looked up after the stub is inflated and cached in fields, so later lookups reuse them.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Fixed size lets the list skip re-measuring itself when only its items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means not yet resolved. It is replaced by the app-name resource that the share
        // actions pass to AppInfo.getAppName.
        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // When restoring, a saved pendingItem means a track-info lookup was in progress. That
        // counts as pending, so the saved-playlist load below allows no age.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Read from the intent only on a fresh creation. On recreation it stays -1, so a
            // rotation does not auto-play again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Opening from the notification, or recreating, resumes what the service is doing rather
        // than starting track 0.
        startAutoPlay = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, the list is either requested from it or built
        // here from resources. When it is loading, as after a rotation during a load, the answer
        // arrives by broadcast and only the flags and spinner are restored.
        if (!Radio203535_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio203535_track_types,
                R.array.Radio203535_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old unless track info is being restored.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                // Sent to the manager service with the file name and maximum age. The reply
                // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second of these
                // triggers expandPlaylist.
                Intent loadIntent = new Intent(
                    "com.mivorio.dev641680.app723642.Radio203535.PlaylistManager.action.LOAD",
                    null,
                    this,
                    Radio203535_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203535_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else {
                // Non-expandable lists are built synchronously from the four parallel resource
                // arrays and shown at once. The name and owner class match those given in
                // expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio203535/radio_playlist_12";
                Playlist.PlaylistBuilder filled = builder.fromResources(this, R.array.Radio203535_track_files,
                    R.array.Radio203535_track_titles,
                    R.array.Radio203535_track_descriptions,
                    R.array.Radio203535_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaybackOrder();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshTrackList();
            }
        }
        else {
            // A fresh creation computes whether the list is expandable; a recreation keeps the
            // value restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio203535_track_types,
                    R.array.Radio203535_track_files);
            }
            if (Radio203535_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // while this screen is in front.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 equals Color.WHITE, so this takes the theme-color path in applyToolbarColors.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value is saved, and the keys match those read back in onCreate.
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

    /**
     * Ads are refreshed on return only for the expandable variant of the screen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves list position and playback state on every pause, so restoreListPosition can return to
     * the same row after a reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * The controls background changes only for a non-white swatch. The primary color then goes to
     * applyToolbarColors, where white falls back to the theme color again.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int primaryColor) {
        if (color != Color.WHITE) {
            controlsColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyToolbarColors(primaryColor);
    }

    /**
     * Private preferences file, opened by a fixed name, that holds PLAYLIST_MODE and REPEAT_MODE.
     * It is separate from getPreferences, which stores list position and track state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Lower-cases "Radio" and appends a suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The mode of this screen's playlist, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0, so a first visit starts at the top of the list.
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Does nothing before the layout manager exists. It stores the first fully visible row, plus
     * the list's playback-state name and current index when a list is present.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) is returned when no row is fully visible, such as in an empty list,
            // and is stored as 0.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference yields the service instance.
            // The display is refreshed at once, before any playlist swapping, so the title and
            // time appear as soon as the bind completes.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // Once the bind completes, the time display blinks if the service is paused on our
            // list.
            if (audioService != null && isPlaylistPlaying()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service holds a non-empty copy of the same playlist, this screen adopts that
            // instance. If its list is null or empty, it receives ours. A different non-empty list
            // is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                    && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Auto-play is turned off after handing over the list, so merely handing it
                    // over does not start playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent plays whatever the service is doing,
                // unlike the same case in refreshTrackList. The return skips the track-0 auto-play
                // below.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startAutoPlay = false;
                    return;
                }
                // startAutoPlay is true only on a fresh launch that did not come from the
                // notification. It plays the first track once, when the service is stopped or
                // paused on another list.
                if (startAutoPlay) {
                    boolean isOurList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !isOurList)) {
                        playTrack(0);
                    }
                    startAutoPlay = false;
                }
            }
        }

        // Only the bound flag changes here; the audioService field keeps its value until
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Sets the shared cache file first and then merges this screen's own cache file into
            // it, before the sync task reads any entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Radio203535_cache.dat");
            // The task gets a reference to the activity because it reads the playlist and both
            // services directly. onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio203535.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheUpdater = null;
        }

    };

    /**
     * The index is set on the list first, so the adapter's row and the service's index agree. If
     * no adapter item exists at that index, or the service is not bound yet, nothing is sent,
     * though the list's index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(index);
        }
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing the cached title view makes the next updateNowPlaying look it up and
                // write the new track's title.
                titleView = null;
                // When no bind is active, the activity binds using the play intent, and the
                // connection callback refreshes the display. Otherwise the display is refreshed
                // right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so pausing or
     * stopping ends the loop without explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Show current track position.
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    // -1 means no position yet. It is passed to the seek bar unchanged, while the
                    // text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Used when the seek bar is not looked up, which is the case until
                    // resetProgress runs. The loop is then posted on the time view instead.
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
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
     * Looked up once and cached. Unlike titleView and seekBar, onStop does not clear it.
     */
    private void setTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }

    }

    /**
     * Records the text even when the view is missing, so the title can be saved and restored
     * across recreation.
     */
    private void setTrackTitle(final String infoText) {
        statusText = infoText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(infoText);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every action is ignored while the service is unbound or holds another playlist, so
            // another screen's playback never changes this one.
            boolean ourPlaylist = isPlaylistPlaying();
            if (!ourPlaylist) {
                return;
            }
            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws for a missing or unknown state name. After any
                // known state, the adapter is refreshed so the rows redraw their playing markers.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button, since our list was checked above, and
                    // clears the time and seek bar for the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // The title is blanked only when it holds something other than the no_track
                    // message, which is left showing.
                    case Stopped: {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // updateNowPlaying restarts the once-a-second position updates that end when
                    // playback pauses or stops.
                    case Playing: {
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // The play button comes back and the time starts blinking until Preparing,
                    // Playing or Stopped stops it.
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0, so the time shows 0:00.
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    final int pos = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update now playing text.
                String infoText = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track message. Text that arrives while the
                // service is stopped blanks the title instead, unless the title already shows
                // no_track; for example, a station name sent after stop clears the title to "".
                if (infoText == null
                    || infoText.length() == 0) {
                    infoText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            infoText = "";
                        }
                    }
                }
                setTrackTitle(infoText);
            }
            else if (!"com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                // ERROR broadcasts with a message show it in the title line. Those without one
                // change nothing.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is updated for cache broadcasts.
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Neither result is reported to the user.
            if (!"com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Asks the cache service for the entry's on-disk path and checks that the file exists. The
     * result is false when the cache service is unbound or the name is null or empty.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getEntryPath(path)).exists();
    }

    /**
     * Raw AsyncTask that brings cache entries for this screen's tracks in line with files on disk
     * and the service's playback state. doInBackground returns whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background thread reads the activity's playlist and service
         * fields through it.
         */
        Radio203535 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object aobj[]) {
            // Nothing runs unless both the playlist and the cache service are present. Storage and
            // network are each checked once per run, not once per row.
            boolean updateAdapter = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean enableCache = DeviceStatus.isStorageAvailable();
                boolean autoDownload = DeviceStatus.isNetworkAvailable();
                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    // The current track counts only if the service is on our list. Otherwise the
                    // empty item is used, so trackMatches compares each row with it rather than
                    // with a track from another list.
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int itemCount = activity.playlist.size();
                    // Checks for cancellation before each row, so onStop can end a long sweep
                    // early.
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            final boolean trackMatches = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // An entry marked cached loses the flag when storage is
                                // unavailable or its file is gone.
                                if (cacheItem.cached) {
                                    if (!(enableCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setEntryFlag(url, false);
                                        updateAdapter = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached when its file is present;
                                    // otherwise its state is reset to NONE. Either way the rows
                                    // are redrawn.
                                    if (enableCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setEntryFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setEntryStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateAdapter = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only with a network connection,
                                // and only for cacheable items that are not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of our list is set to STOPPED.
                                    if (!samePlaylist || !trackMatches) {
                                        activity.audioCacheService.setEntryStatus(url, CacheItem.CacheState.STOPPED);
                                        updateAdapter = true;
                                    }
                                }
                            }
                            // The service's current track of our list gets STREAMING or PLAYING
                            // while playing, or PAUSED when paused. In any other state its status
                            // is left as it is.
                            if (samePlaylist && trackMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setEntryStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setEntryStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateAdapter = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setEntryStatus(url, CacheItem.CacheState.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the file checks run; no playback status
                    // is changed.
                    final int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(enableCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setEntryFlag(url, false);
                                        updateAdapter = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setEntryFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setEntryStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    // Nothing to do.
                }
            }
            // Boxed because the raw AsyncTask passes its result as an Object to onPostExecute.
            return Boolean.valueOf(updateAdapter);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateAdapter = (Boolean)result;
            // Runs on the UI thread and redraws only when the task was not cancelled and some
            // entry changed.
            if (!isCancelled()) {
                if (updateAdapter.booleanValue() && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // This populates the list from the playlist.
    private void refreshTrackList() {
        // The adapter is built once, with this activity as its listeners and the radio row layout.
        // Later calls only give it the new playlist, then scroll back to the saved row.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Create adapter to show the tracks.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio203535));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore scroll position.
        restoreListPosition();
        // Auto-play from refreshTrackList starts only if the service is stopped, or paused on a
        // different list. A paused session of our own list is not restarted.
        if (playlist != null && audioService != null) {
            // An explicit track from the launch intent plays here only when the service is
            // stopped, or is paused on another list.
            if (autoPlayTrack >= 0) {
                boolean isOurList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isOurList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!startAutoPlay) {
                    return;
                }
                boolean isOurList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isOurList)) {
                    playTrack(0);
                }
            }
            // Cleared only when the service was bound. If it is still unbound, onServiceConnected
            // makes the auto-play decision instead.
            startAutoPlay = false;
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "com.mivorio.dev641680.app723642.Radio203535.PlaylistManager.action.SAVE",
            null,
            Radio203535.this,
            Radio203535_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203535_playlist.json");
        // The intent carries only the file name, so the list is handed to the manager through its
        // static setter before the service starts.
        Radio203535_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sets an empty list carrying only the name, source, modes and owner as the manager's current
     * list. It then sends the four resource-array ids and the file name with SAVE_AFTER_EXPANDING
     * set. The reply is PLAYLIST_EXPANDED or ERROR, and either stops the spinner.
     */
    private void expandPlaylist() {
        Intent sendIntent = new Intent(
            "com.mivorio.dev641680.app723642.Radio203535.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio203535_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio203535/radio_playlist_12";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio203535_PlaylistManager.setCurrentPlaylist(builder.build());
        sendIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Radio203535_track_files);
        sendIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio203535_track_titles);
        sendIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio203535_track_descriptions);
        sendIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio203535_track_types);
        sendIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203535_playlist.json");
        sendIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(sendIntent);
        startRefreshSpinner();
    }

    /**
     * Reuses one Toast, so rapid shuffle or repeat taps replace its text instead of queueing
     * separate toasts.
     */
    private void showToast(String message) {
        if (message != null
            && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    private int lastRotation = -1;

    /**
     * From API 23, changing system sounds needs the user to grant write-settings; earlier versions
     * have no such check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean isPhoneAvailable() {
        boolean result = true;
        TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // With no TelephonyManager at all, the device still counts as having a phone.
        if (telManager != null) {
            int phoneType = telManager.getPhoneType();
            // A phone type of TelephonyManager.PHONE_TYPE_NONE means that the
            // TelephonyManager implementation doesn't have an
            // active telephony stack. On a WiFi-only device, we get this type.
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
            else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and the action as its group id: 6 track
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes these.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone stack, so Wi-Fi-only devices never see it.
            if (ringtoneEnabled && isPhoneAvailable()) {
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
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes from requestWriteSettings. The system screen's result code is ignored
        // and the permission is checked again, so the pending sound request runs only if write
        // access was actually granted.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    applySoundType(permissionRequestCode, permissionItemIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View src) {
        if (src == null) {
            return;
        }
        final int viewId = src.getId();
        // Play hands this list to the service and starts it at the list's current index, or 0 with
        // no list. If the service is not bound, the click does nothing.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(pauseIntent);
                return;
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(stopIntent);
                return;
            }
        }
        else if (viewId == R.id.prev) {
            // Previous and next go to the service only when it holds our list. Otherwise they just
            // move the local highlight without starting playback.
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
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
        }
        else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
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
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggle state.
            Playlist.ShuffleMode mode = getPlaybackOrder();
            // Any mode other than SEQUENTIAL counts as on, so a tap always switches to the other
            // of the two.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Switch among the repeat states, starting from the current mode.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing list or mode
            // starts the cycle from OFF.
            switch (mode) {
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

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws; for
     * example, type 7 fails with "Invalid type: 7".
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    private void setAsSound(final int playlistId, int type) {
        // Checked in order: storage mounted, a playlist, an item at that index, not a live stream,
        // and a phone stack for ringtones only. Each failure shows its own toast.
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(playlistId)) {
                    item = playlist.getItem(playlistId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The copy is done by SetRingtoneService, using the item, the playlist's
                        // asset folder and the sound type. Its result broadcast goes to
                        // SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Stores the request so onActivityResult can resume it. OK opens this package's write-settings
     * page with request 50; cancel or back clears the request.
     */
    private void requestWriteSettings(int type, int index) {
        permissionRequestCode = type;
        permissionItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        // Yes
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                            startActivityForResult(intent, 50);
                            break;
                        // No
                        default:
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
            });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {
        // Both buttons share the click listener, which tells them apart by the button constant it
        // receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Stores the request first, because the permission callbacks read the row from these fields.
     * The sound type doubles as the permission request code, so onRequestPermissionsResult maps 1,
     * 2 and 3 back to the same sound.
     */
    private void applySoundType(int requestCode, int itemPosition) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemPosition;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without a rationale to show, the system dialog opens at once. Otherwise an
            // explanation comes first, and only OK leads to the system request.
            if (!shouldShowRationale) {
                ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } else {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                // Yes
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio203535.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;
                                // No
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                        }
                    });
            }
            return;
        }
        // Reached only with storage permission: 1 sets a ringtone, 2 a notification sound and 3 an
        // alarm. Any other code does nothing before the request is cleared.
        switch (requestCode) {
            case 1:
                setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Uses the row stored by applySoundType. An empty grantResults array, as when the request is
     * interrupted, sets nothing. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get item ID and group ID.
        final int position = item.getItemId();
        // The item id carries the row position. An id of -1 did not come from a row, so it goes to
        // the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // The group id selects the action. Groups 1 to 4 are checked against their enable flags
        // again, so the actions stay off even if a menu entry slipped through.
        switch (groupId) {
            // The sound actions first need write-settings access. Without it they go through
            // requestWriteSettings and resume from onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    // Set as ringtone
                    if (canWriteSettings()) {
                        applySoundType(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundType(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundType(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem newItem = playlist.getItem(position);
                        if (newItem != null) {
                            final String nowPlaying = buildNowPlayingText(newItem);
                            String sendText = nowPlaying;
                            if (nowPlaying.length() == 0) {
                                final String appName = AppInfo.getAppName(this, themeId);
                                sendText = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: {
                if (playlist != null) {
                    AudioItem newItem = playlist.getItem(position);
                    if (newItem != null) {
                        // The pending item is read by onPrepareDialog for dialog 3, which starts
                        // the lookup while the progress dialog shows.
                        pendingItem = newItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem newItem = playlist.getItem(position);
                    if (newItem != null && newItem.isCacheable()) {
                        if (!newItem.type.isLiveStream()) {
                            // Queue for download and queue for playing after download.
                            int reqId = IdGenerator.next();
                            // Download-then-play. A play intent naming the row, player type,
                            // playlist id, manager prefix and title is wrapped in a PendingIntent,
                            // and the cache service fires it when the download ends.
                            Playlist newList = playlist;
                            final String track = newItem.title;
                            Intent playIntent = new Intent(
                                "com.mivorio.dev641680.app723642.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                            if (newList != null) {
                                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", newList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio203535_PlaylistManager.getActionPrefix());
                            if (track != null && !track.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", track);
                            }
                            // Also attaches a PendingIntent that reloads the saved playlist, each
                            // under its own IdGenerator request code so the two do not match and
                            // replace each other.
                            Intent loadIntent = Radio203535_PlaylistManager.createLoadIntent(Radio203535.this,
                                "Radio203535_playlist.json");
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio203535.this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, reqId, playIntent, 0);
                            if (pending != null) {
                                // The bound cache service is called directly. Otherwise an
                                // explicit DOWNLOAD intent with AUTOPLAY set carries the same play
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(newItem.uri, false, true, pending);
                                }
                                else {
                                    Intent dlIntent = new Intent(
                                        "com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", newItem.uri);
                                    dlIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", pending);
                                    startService(dlIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Download only. Live streams and non-cacheable items are skipped without a message.
            case 12: {
                if (playlist != null) {
                    AudioItem newItem = playlist.getItem(position);
                    if (newItem != null && newItem.isCacheable()) {
                        if (!newItem.type.isLiveStream()) {
                            // Queue for download.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(newItem.uri);
                            }
                            else {
                                Intent dlIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", newItem.uri);
                                dlIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                                startService(dlIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; no intent is sent as a fallback.
            case 13:
                // Cancel download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem newItem = playlist.getItem(position);
                    if (newItem != null) {
                        audioCacheService.cancelDownload(newItem.uri);
                    }
                }
                break;
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop (16 and 17) act only when the service holds our list and the row is
            // its current track.
            case 16:
                if (audioService != null) {
                    boolean isOurList = false;
                    if (playlist != null) {
                        isOurList = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    if (isOurList && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    boolean isOurList = false;
                    if (playlist != null) {
                        isOurList = playlist.isSamePlaylist(audioService.getPlaylist());
                    }
                    if (isOurList && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // For the current track of our list, playback stops before the entry's size is set to
            // 0; other rows only get the size reset. Everything here needs a bound audio service.
            case 18:
                if (audioService != null) {
                    boolean isOurList = false;
                    boolean refresh = false;
                    if (playlist != null) {
                        isOurList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isOurList && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setEntrySize(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setEntrySize(playlist.getUri(position), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // Refresh list display.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete uses the bound cache service, or otherwise an explicit DELETE intent.
            case 19:
                // Delete cache.
                if (playlist != null) {
                    AudioItem newItem = playlist.getItem(position);
                    if (newItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(newItem.uri);
                        }
                        else {
                            Intent dlIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", newItem.uri);
                            startService(dlIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Clears the task state at once, then posts the dialog work to the UI thread. That work
     * removes the progress dialog, fills the fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // Compared by identity with ShoutcastInfo.empty(). A live-stream lookup skipped in
        // onPrepareDialog passes exactly that object.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            // A song title goes below the station title after a blank line, built from two line
            // separators.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Five lines: online if status is non-zero, otherwise offline; then current and unique
            // listeners, peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
                .append(getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSep)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSep)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSep)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSep)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Artist, album and year are blanked, so onPrepareDialog hides their sections for items
        // shown through this path.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null URL or for the URL stored as lastBadHtml, which makes onPrepareDialog skip
     * a new stream lookup for it.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Text shown by the info dialog. It is saved in the instance state, so a dialog that is open
     * during recreation shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. Non-null means a lookup is in progress, and it is saved
     * across recreation.
     */
    AudioItem pendingItem;
    /**
     * Current lookup task, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so a value written on a background thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Builds "title (artist, album, year)" using only the parts present. For example, title
     * "Song", artist "A" and year "1999" give "Song (A, 1999)". The URI is appended when the item
     * shows it. Without a title the URI alone is used, and the result is always wrapped in the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null
            && item.title != null
            && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                text = item.title;
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text += ", " + year;
                    }
                }
                else {
                    text += year;
                }
                text += ")";
            }
            else {
                text = item.title;
            }
            if (item.showsUrl()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        }
        else if (item != null
            && item.uri != null
            && item.uri.length() > 0) {
            text = item.uri;
        }
        // Even an empty text goes through the format string, so the result holds at least that
        // string's fixed wording.
        return getString(R.string.listening_to, text);
    }

    /**
     * Cancels an unfinished lookup and drops the service reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        // Does nothing here.
    }

    /**
     * -1 until onCreate resolves the app-name resource.
     */
    int themeId = -1;
    /**
     * Null until the menu is built, and also when the list is not expandable, because the refresh
     * item is then removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set while a spinner is wanted but the menu does not exist yet, and saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * The share item is pinned to the toolbar when showShareAction is set and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when the list is expandable. A spinner requested earlier
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                // Takes the service's current track whichever list it came from. The no_track text
                // does not count as a title. The URI is appended for items that show it.
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null
                        && titleText.length() > 0
                        && !titleText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, titleText);
                    }
                    AudioItem newItem = audioService.getCurrentItem();
                    if (newItem != null && newItem.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += newItem.uri;
                    }
                }
                else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                    // With no service track, the text comes from this list's current row.
                    AudioItem newItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(newItem);
                }
                String sendText = nowPlaying;
                if (nowPlaying.length() == 0) {
                    String appName = AppInfo.getAppName(this, themeId);
                    sendText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(intent);
                handled = true;
                break;
            // Saves the list position first, so the expanded list can scroll back to the same row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Shuffle changes leave handled false, so the superclass also sees these menu items.
            case R.id.shuffle_mode_on:
                // Play tracks in random order.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                // Play tracks in order listed in playlist.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Counts as handled even when the service is not bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Runs before each showing. Each optional section (artist, album, year, shoutcast,
            // description) shows its heading, divider and text only when its text is non-empty.
            case 2: {
                // Skipped when the dialog was not opened through showTrackInfo or its view is
                // missing.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                // An empty or missing title falls back to the track_has_no_title string.
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll offset is restored only in the description branch. It is
                        // posted so it runs after the new text has been laid out.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                return;
            }
            // Dialog 3 is the progress dialog, and preparing it starts the lookup for pendingItem.
            case 3: {
                final AudioItem currentItem = pendingItem;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        // Live streams are queried for stream info unless the URL equals
                        // lastBadHtml; in that case the empty info is shown at once.
                        if (isNewHtml(currentItem.uri)) {
                            pendingItem = currentItem;
                            StreamInfoTask task = new StreamInfoTask(new ShoutcastDownloadListener(this, currentItem));
                            infoTask = task;
                            task.execute(new String[]{currentItem.uri});
                        }
                        else {
                            showTrackInfo(currentItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = currentItem;
                        ShowTrackInfoCallback listener = new ShowTrackInfoCallback(this, currentItem);
                        // Bundled assets are opened from the playlist folder when one is set. For
                        // example, folder "radio" and file "a.mp3" open "radio/a.mp3". If the file
                        // cannot be opened, the lookup state is cleared and the fallback display
                        // is posted.
                        if (currentItem.isAsset()) {
                            MetadataLoader loader = new MetadataLoader(listener);
                            infoTask = loader;
                            try {
                                final String fileName = currentItem.uri;
                                String path = fileName;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + fileName;
                                }
                                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio203535ShowTrackInfoRunnable(this, currentItem));
                                }
                            }
                        }
                        else {
                            // Other non-live items are read with a stream track-info task that
                            // uses the same callback.
                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{currentItem.uri});
                        }
                    }
                }
                else if (handler != null) {
                    // Without a pending item, the failure display is posted.
                    handler.post(new TrackInfoFailureRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloaded on each start so a player mode changed elsewhere applies here.
        streamQuality = PodcastPreferences.getPlayerMode(this);
        // Binds using the START action, which tells the service the player type. bindRequested is
        // set first, so a second onStart before the connection completes does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(
                "com.mivorio.dev641680.app723642.audio.action.START",
                null,
                this,
                AudioService.class);
            startIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field back to null, so registrations pair with each start and stop.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.Radio203535.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio203535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio203535.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio203535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio203535.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Has effect only if the audio service is already connected, such as on a return while the
        // field still holds it.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio203535_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling sets isCancelled, which ends the task's row loop early and makes
        // onPostExecute skip the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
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
        // These cached views are dropped, so the next lookups find them again.
        titleView = null;
        seekBar = null;
        // Also clears the pending spinner flag, so a menu rebuilt later starts without a spinner.
        stopRefreshSpinner();
    }

    private Radio203535.CacheSyncTask cacheTask;

    // Clears the finished lookup, as showTrackInfo does.
    void resetTrackInfoViews() {
        infoTask = null;
        pendingItem = null;
    }

    // New texts start at the top of the dialog.
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Loads a content ad into the same layout used in onCreate once the delayed load arrives.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated each time the dialog is built and stored in a field, where
                // onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing with OK or cancelling clears the flag, so the dialog is not
                            // brought back after recreation.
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
            case 3: {
                // Indeterminate, because the lookup reports no progress.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling kills the running lookup and removes the dialog, so the next
                        // showDialog(3) builds a fresh one. When no task exists, the dialog is not
                        // removed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * True while the info dialog is open. It is saved across recreation and sets the
     * saved-playlist age allowed in onCreate to 0.
     */
    boolean showingTrackInfo;
}
