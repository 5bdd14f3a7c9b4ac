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
 * Serves as its own click handler for the footer buttons and as the item-click and context-menu
 * listener passed to PlaylistAdapter in refreshList, so row taps and long presses land in
 * onItemClick and onItemContextMenu.
 */
public class Radio230634 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener
{
    private static final String ANALYTICS_TYPE = "Radio";
    /**
     * Compile-time switch that adds the track info entry to the context menu and lets its
     * selection open the lookup dialog.
     */
    private static final boolean TRACK_INFO_ENABLED = true;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, so the track info dialog,
     * the pending lookup and the status text survive a configuration change.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds each one and
     * onPrepareDialog fills it on each show.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Joined with "_cache.dat" to name the extra cache file merged when the cache service
     * connects.
     */
    private static final String PLAYLIST_NAME = "Radio230634";
    /**
     * File that the playlist manager loads from and saves to for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Radio230634_playlist.json";
    /**
     * Used as the builder name for playlists made in onCreate and createPlaylist.
     */
    private static final String PLAYLIST_RESID = "Radio230634/radio_playlist_40";

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Named preference file holding the shuffle and repeat modes as enum names; this is a separate
     * store from getPreferences, which holds the list scroll position.
     */
    private static final String PREFERENCE_FILENAME = "com.mivorio.dev641680.app723642.AudioActivity";
    private static final String PLAYLIST_MODE_PREFERENCE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";

    /**
     * Keys in the activity's own getPreferences store, written by saveListPosition.
     */
    private static final String PREF_PLAYLIST_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Set on the audio service and put into play intents so the service knows which player started
     * playback.
     */
    private static final int PLAYER_TYPE = 3;

    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; it is then passed to
     * AppInfo.getAppName for the share fallback text.
     */
    int themeId = -1;

    /**
     * Request codes 1 to 3 serve both as runtime permission request codes and as the selector in
     * requestRingtonePermission and onRequestPermissionsResult; 50 marks the return from the
     * system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_SYSTEM_WRITE = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list's playlist; it is replaced when the manager broadcasts a loaded or expanded
     * playlist, or by the service's own instance in onServiceConnected when both are the same
     * playlist.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * serviceBound is set only by the connection callback, while bindRequested stops a second
     * bindService call in the gap before that callback; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private View trackInfoView;
    /**
     * Non-null only while the options menu holds the refresh item; startProgressSpinner expands
     * its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner start asked for before the menu existed, so onCreateOptionsMenu can replay
     * it; it is saved across configuration changes.
     */
    private boolean progressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it selects
     * the load path in onCreate, saving in onStop and ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not started from a notification; consumed by the first of
     * onServiceConnected or refreshList that has both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared against the no-track placeholder.
     */
    private String statusText;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Display rotation read once in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    private CacheCallbacks progressWatcher;
    private AudioCacheService cacheService;

    /**
     * Menu group ids used by onItemContextMenu; onContextItemSelected switches on the group id and
     * reads the row position from the item id.
     */
    private static final int GET_TRACK_INFO = 6;
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AS_ALARM_SOUND = 3;
    private static final int SHARE_TRACK = 4;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int ADD_TO_CACHE = 12;
    private static final int CANCEL_CACHE_DOWNLOAD = 13;
    private static final int PLAY = 14;
    private static final int PRELOAD_AND_PLAY = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int CLEAR_CACHE = 18;
    private static final int DELETE_FROM_CACHE = 19;

    /**
     * Pending ringtone request and row position carried across the permission dialogs and system
     * screens; -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtonePosition = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * A single Toast is reused by showToast so repeated mode toggles replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Default tint colors until applyThemeColor derives them from the toolbar theme or a swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int swatchColor;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Capability flags that gate the ringtone, notification, alarm and share entries in the
     * context menu and their handling in onContextItemSelected; all start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    /**
     * When true the share item is pinned as an action in onCreateOptionsMenu; otherwise the item
     * is removed.
     */
    private boolean showShareAction = false;

    /**
     * Visibility the next blink tick will apply to the time view; it flips on each tick.
     */
    private boolean titleVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread; lookup callbacks
     * use it to reach dialog and view code.
     */
    private final Handler handler = new Handler();
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    /**
     * Each tick shows or hides the current-time view and flips titleVisible, which makes the time
     * blink while playback is paused; BlinkTimer decides when ticks run.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            // The time view is looked up lazily by setCurrentTimeText, so a tick before the first
            // lookup does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Links the activity to AudioService; on connect it reconciles the two playlists and runs any
     * pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service; its get() can yield null, which is why
            // the following steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Draws the title, time and buttons at once if the service already holds this
            // playlist.
            updateProgressUi();

            // If the service is paused on this playlist, blink the time display.
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }

            // Reconciles playlists: an empty service takes this playlist without starting
            // playback, while a service already holding the same playlist lends its instance so
            // index and state are shared with the list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);

                    // The adapter must be pointed at the adopted service instance, or rows would
                    // show the replaced object's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // An explicit track from the launching intent takes priority over the default
                // autoplay of track 0. Both flags are cleared afterwards so a later reconnect does
                // not restart playback. Playback starts only if the service is stopped, or paused on
                // a different playlist, as in refreshList.
                boolean playerIdle = audioService.isStopped() ||
                    audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: launched with extra AutoPlayTrack=3 while the service is stopped, track
                // 3 plays; were the service already playing this playlist, nothing starts but the
                // flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (playerIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (playerIdle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Links the activity to AudioCacheService; each connection starts a fresh CacheSyncTask that
     * reconciles cache entries with storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The general cache file is made current and this screen's own cache file is merged
            // into it, before the sync task reads entries.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAdditionalCache(PLAYLIST_NAME + "_cache.dat");
            // The task reads the activity through this field in doInBackground, so it must be set
            // before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio230634.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Drops the progress watcher with the binding; cacheService itself keeps its last
            // reference.
            progressWatcher = null;
        }
    };
    /**
     * Row index named by the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Treats a missing TelephonyManager as a phone, so only a device that reports PHONE_TYPE_NONE
     * loses the ringtone option.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to its localized label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String name = null;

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
                throw new IllegalArgumentException("Invalid type: "+String.valueOf(type));
        }

        return name;
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid row, a non-live item and, for
     * ringtones only, telephony; then hands item, folder and type to SetRingtoneService, whose
     * outcome arrives as a local broadcast.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        if (!isExternalStorageMounted()) {
            String toastText = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            // An out-of-range position leaves item null and ends in the could-not-get-item toast.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                // A live stream has no fixed file to copy, so it is refused with the type named in
                // the toast.
                if (item.type.isLiveStream())
                {
                    String toastText = getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                }
                else if ((ringtoneType == RingtoneManager.TYPE_RINGTONE) && !hasTelephony()) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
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

    /**
     * Moves the playlist's index to the row, then starts playback only if the adapter returns an
     * item and the service is bound; otherwise only the index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist, so the row the user sees is
        // the one checked.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            // The service is given this playlist and autoplay is turned off before the play
            // intent, so TRACK_INDEX refers to rows of this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached view makes updateProgressUi refresh the title for the new track,
            // since it only rewrites the title when this reference is null.
            trackTitleView = null;

            // Binding with the play intent covers the case where the connection was lost;
            // bindRequested stops onStart from binding again meanwhile.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage reads as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * With ANALYTICS_TYPE "Radio" this yields "radio_event".
     */
    private static String getAnalyticsEvent()
    {
        return ANALYTICS_TYPE.toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as the -1 a RecyclerView reports for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics values are computed but not sent.
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio230634_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TYPE;
    }

    /**
     * Reads the string array of parent activity class names from resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play restarts at the playlist's current index, or index 0 with no playlist, and sends
        // the player type; nothing happens until the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", PLAYER_TYPE);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // With the service on this playlist the service moves back itself; otherwise only the
            // local index moves and the list redraws so the highlighted row follows.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(
                    audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass()));
            }
            else if (playlist != null) {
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
        else if (id == R.id.next) {
            // Same split as previous, with the local advance marked as a manual step.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(
                    audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass()));
            }
            else if (playlist != null) {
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
        else if (id == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL turns to SHUFFLE and any other mode turns to SEQUENTIAL.
            if (getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist the cycle
            // starts from OFF, so the first tap gives ONE_TRACK.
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
            }
        }
    }

    /**
     * Sets the mode on both the list's playlist and the service's, saves it for
     * getDefaultShuffleMode to read later, then toasts when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; getDefaultShuffleMode matches it back against
                // ShuffleMode.values(), and commit writes synchronously.
                editor.putString(PLAYLIST_MODE_PREFERENCE_KEY, mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is changed through its setRepeatMode
     * method rather than a field on its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE_KEY, mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Builds the long-press menu; every entry carries the action as group id and the row position
     * as item id, which onContextItemSelected decodes.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position)
    {
        // With no playlist or an invalid row, the menu gets no header and no entries.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            if (TRACK_INFO_ENABLED) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
        }
        else {
            // A valid row with a null item gets the generic header and no track info entry, but
            // can still receive the ringtone and share entries below.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the capability flag and telephony, matching the check in
        // setAsRingtone.
        if (canSetRingtone && hasTelephony()) {
            menu.add(SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotificationSound) {
            menu.add(SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarmSound) {
            menu.add(SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds share text for one item. Example: title "Song", artist "Band", no album, year "1999"
     * gives "Song (Band, 1999)"; if the item shows its URL, a space and the URI follow. The result
     * is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Each field falls back to "" for a null item or null value, so the length checks below
        // never dereference null.
        String nowPlayingText = (item != null) ? item.uri : "";
        nowPlayingText = (nowPlayingText != null) ? nowPlayingText : "";

        String title = (item != null) ? item.title : "";
        title = (title != null) ? title : "";
        String artist = (item != null) ? item.artist : "";
        artist = (artist != null) ? artist : "";
        String album = (item != null) ? item.album : "";
        album = (album != null) ? album : "";
        String year = (item != null) ? item.year : "";
        year = (year != null) ? year : "";

        boolean hasTitle = (title.length() > 0);
        boolean hasArtist = (artist.length() > 0);
        boolean hasAlbum = (album.length() > 0);
        boolean hasYear = (year.length() > 0);

        // The parentheses hold artist, album and year in that order, joined by ", ", and appear
        // only when at least one of the three is present.
        if (hasTitle) {
            String text = title;
            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", "+album;
                    }
                    if (hasYear) {
                        text += ", "+year;
                    }
                }
                else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text += ", "+year;
                    }
                }
                else {
                    text += year;
                }
                text += ")";
            }
            // hasTitle can only be true when item is non-null, since a null item gives an empty
            // title, so item is safe to use here.
            if (item.showsUrl()) {
                nowPlayingText = (text.length() > 0) ? (text+" ") : text;
                nowPlayingText += item.uri;
            }
            else {
                nowPlayingText = text;
            }
        }
        else if (nowPlayingText.length() > 0) {
            nowPlayingText = item.uri;
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemSelected = false;

        int id = item.getItemId();
        // Saves the scroll position, then rebuilds the playlist by expanding it from resources;
        // createPlaylist also starts the refresh spinner.
        if (id == R.id.refresh) {
            saveListPosition();
            createPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            itemSelected = true;
        }
        else if (id == R.id.goto_current_track) {
            // Always answers with a no-current-track toast, whatever is playing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemSelected = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()));
            }
            itemSelected = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.repeat_mode_off) {
            // Repeat items count as handled only when a playlist exists; otherwise nothing changes
            // and super decides.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemSelected = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemSelected = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemSelected = true;
            }
        }
        else if (id == R.id.share) {
            // Share text is chosen in order: the service's now-playing text plus the URL where the
            // item shows it, then the playlist's current item, then a line naming the app.
            String nowPlayingText = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                // The no-track placeholder is not worth sharing, so it is skipped like an empty
                // title.
                if ((title != null) && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.showsUrl()) {
                    nowPlayingText = (nowPlayingText.length() > 0) ? (nowPlayingText + " ") : nowPlayingText;
                    nowPlayingText += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            itemSelected = true;
        }

        return itemSelected || super.onOptionsItemSelected(item);
    }

    /**
     * Decodes the selection: the item id is the row position set in onItemContextMenu, and -1 goes
     * straight to super. Handled groups fall through to itemSelected = true; unknown groups return
     * super at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean itemSelected = false;
        int itemNumber = item.getItemId();

        if (itemNumber != -1) {
            int menuId = item.getGroupId();

            Intent intent = null;

            switch (menuId) {
                // Records the item and shows the progress dialog; onPrepareDialog then starts the
                // lookup for pendingItem.
                case GET_TRACK_INFO:
                    if (TRACK_INFO_ENABLED) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemNumber);
                            if (audioItem != null) {
                                pendingItem = audioItem;
                                showDialog(GET_TRACK_INFO_DIALOG);
                            }
                        }
                    }
                    break;
                // Ringtone flow: with write-settings access the storage permission step runs next;
                // without it the user is sent to the system settings first and onActivityResult
                // resumes the chain.
                case SET_AS_RINGTONE:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_RINGTONE, itemNumber);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemNumber);
                        }
                    }
                    break;
                case SET_AS_NOTIFICATION_SOUND:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND, itemNumber);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemNumber);
                        }
                    }
                    break;
                case SET_AS_ALARM_SOUND:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_ALARM_SOUND, itemNumber);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemNumber);
                        }
                    }
                    break;
                // Shares the row's own text rather than what the service is playing.
                case SHARE_TRACK:
                    if (canShare) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemNumber);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download-then-play: builds a play intent for the row and wraps it in a
                // PendingIntent so that playback starts when the download completes. The intent
                // also carries a PendingIntent that reloads the saved playlist file. Live streams
                // and uncacheable items are skipped.
                case DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemNumber);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per call matters because with flags 0,
                            // PendingIntent.getService returns an existing intent with the same
                            // code and matching intent, keeping its old extras, so two tracks
                            // would share one target.
                            int requestCode = IdGenerator.next();

                            Playlist audioPlaylist = playlist;
                            int trackIndex = itemNumber;
                            String trackTitle = audioItem.title;

                            // Intent that plays the track once the download has finished.
                            Intent positionIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null,
                                this, AudioService.class);
                            positionIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
                            positionIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", PLAYER_TYPE);
                            if (audioPlaylist != null) {
                                // The playlist id and the manager prefix travel with the play
                                // intent, so the service side can match the playlist it reloads.
                                positionIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID",
                                    audioPlaylist.id);
                            }
                            positionIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio230634_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                positionIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE",
                                    trackTitle);
                            }
                            Intent loadIntent = Radio230634_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                            positionIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                positionIntent, 0);

                            if (pendingIntent != null) {
                                // When bound, the cache service is called directly; otherwise a
                                // DOWNLOAD intent starts it with only the URI and the autoplay
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    /*
                                     * The download Intent carries only what is needed for downloading;
                                     * playback is started by the 'autoplay' Intent.
                                     */
                                    intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a plain download without autoplay, directly through the bound service or
                // by DOWNLOAD intent when unbound.
                case ADD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemNumber);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; unbound, the selection does nothing but
                // still counts as handled.
                case CANCEL_CACHE_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemNumber);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both play entries take the same path through playTrack.
                case PLAY:
                case PRELOAD_AND_PLAY:
                    playTrack(itemNumber);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause acts only when this row is the service's current track in this playlist;
                // pausing another row is ignored.
                case PAUSE_TRACK:
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemNumber)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                        }
                    }
                    break;
                case STOP_TRACK:
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemNumber)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                        }
                    }
                    break;
                // When the row is the track now playing, playback stops before its cache entry
                // size is set to 0; for any other row only the entry changes, and only if the
                // cache service is bound. The list redraws only after a change.
                case CLEAR_CACHE:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemNumber)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setEntrySize(playlist.getUri(itemNumber), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setEntrySize(playlist.getUri(itemNumber), 0);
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
                // Removes the row's cached file, directly when bound or by a DELETE intent when
                // not.
                case DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemNumber);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            itemSelected = true;
        }
        return itemSelected || super.onContextItemSelected(item);
    }

    /**
     * Keeps the text in statusText even when the view cannot be found, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the time view once and caches it; onStop does not clear this reference.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Shows the service position each run and reposts itself one second later only while the
     * service plays, so a pause or stop ends the loop by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position;
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // A position of -1 means none; the seek bar clamps it to its range and the
                        // time reads 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Without a seek bar only the time text updates, and the next run is posted
                    // through the time view instead.
                    int position;
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Picks the shuffle mode in order of precedence: the list's playlist, then the service's, then
     * the saved preference, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                SharedPreferences prefs = getPrefs();
                String savedMode = (prefs != null) ? prefs.getString(PLAYLIST_MODE_PREFERENCE_KEY, null) : null;
                // An unknown or missing saved name matches no constant and leaves SEQUENTIAL.
                for (Playlist.ShuffleMode mode : Playlist.ShuffleMode.values()) {
                    if (mode.name().equals(savedMode)) {
                        shuffleMode = mode;
                    }
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the request before any prompt so later callbacks know what to do. If storage
     * permission is granted it acts at once; otherwise it shows a rationale dialog or asks the
     * system directly, and the answer comes to onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int requestCode, int position)
    {
        permissionRequestCode = requestCode;
        pendingRingtonePosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Radio230634.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Refusing the rationale dialog, or any button but OK, drops the
                                // pending request.
                                permissionRequestCode = -1;
                                pendingRingtonePosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingRingtonePosition = -1;
                    }
                });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                requestCode);
        } else {
            // Already granted: maps the request code to a ringtone type and sets it for the saved
            // row.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtonePosition = -1;
        }
    }

    /**
     * Uses the row saved in pendingRingtonePosition, since the system callback carries only the
     * request code; the pending state is cleared afterwards in every case, including other codes
     * handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingRingtonePosition = -1;
    }

    /**
     * Below API 23 there is no runtime check on writing system settings, so it reports true there.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Explains the need, then opens the system write-settings screen for this app's own package;
     * the return comes to onActivityResult under REQUEST_SYSTEM_WRITE.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        permissionRequestCode = requestCode;
        pendingRingtonePosition = position;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                        startActivityForResult(intent, REQUEST_SYSTEM_WRITE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingRingtonePosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingRingtonePosition = -1;
            }
        });
    }

    /**
     * Returning from the write-settings screen, the ringtone chain resumes at the storage
     * permission step only if access is now granted and the request is still pending; otherwise
     * the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_SYSTEM_WRITE) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingRingtonePosition != -1)) {
                    requestRingtonePermission(permissionRequestCode, pendingRingtonePosition);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingRingtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves both buttons; its which argument tells OK from Cancel, and the cancel
     * listener handles back or outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Named preference file for playback modes, as opposed to the activity-private store used for
     * scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved top row; with nothing saved the list stays at row 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_PLAYLIST_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (reported as -1),
     * together with the playlist's playback state and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int topViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topViewIndex == -1) {
                topViewIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_PLAYLIST_LIST_INDEX, topViewIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYLIST_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * Return 'true' if the given Playlist object is the one currently
     * loaded in the audio service.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        // Checks only that the service holds this playlist, not that it is playing, so it is also
        // true while paused or stopped.
        return (audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False while the cache service is unbound or the name is empty; otherwise checks the disk for
     * the file at the service's entry path.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(cacheService.getEntryPath(fileName)).exists();
    }

    /**
     * Builds the footer, list and buttons, restores saved state, reads autoplay wishes from the
     * intent, then gets a playlist by one of three paths: wait for a busy manager, ask it to load,
     * or build from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio230634_activity_title);

        // Swaps the footer stub for the radio controls layout; an inflated id of -1 keeps the
        // layout's own root id.
        ViewStub footerControls = (ViewStub) findViewById(R.id.music_controls);
        if (footerControls != null) {
            footerControls.setLayoutResource(R.layout.radio_controls);
            footerControls.setInflatedId(-1);
            View footerView = footerControls.inflate();
            if (footerView == null) {
                footerControls.setVisibility(View.GONE);
            }
        }

        // The footer is inflated before this, so the buttons can be found and wired to onClick.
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

        // The list is set up without an adapter; refreshList attaches one once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is set up in refreshList().

        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when a pending track lookup is restored; it changes the maximum age allowed
        // for the saved playlist.
        boolean playlistResetNeeded = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (pendingItem != null) {
                playlistResetNeeded = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored title goes to the view at once, as no service broadcast may follow.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean startedFromNotification = false;
        if (intent != null) {
            // Read only on a fresh create, so a rotation does not replay the launch request; it is
            // -1 when the extra is absent.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification =
                intent.getBooleanExtra("fromNotification", false);
        }
        // Notification launches and recreations skip autoplay of the first track.
        autoPlayPending = (savedInstanceState == null) && !startedFromNotification;

        // A manager already busy will broadcast its result, so no second load starts; the
        // expandable flag is recomputed only on a fresh create, since otherwise it was restored
        // from the bundle.
        if (Radio230634_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio230634_track_types, R.array.Radio230634_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio230634_PlaylistManager.isExpanding(this)) {
                startProgressSpinner();
            }
        }
        else {
            // Expandable playlists are loaded from the saved file; plain ones are built from
            // resource arrays at once.
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio230634_track_types, R.array.Radio230634_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Load the saved playlist.
                long menuIdleMillisec = 0L;
                // A saved file may be up to 24 * 60 * 60 * 1000 = 86,400,000 ms old, unless a
                // track info dialog or lookup is being restored, in which case 0 is passed.
                if (!showingTrackInfo && !playlistResetNeeded) {
                    menuIdleMillisec = 24 * 60 * 60 * 1000;
                }
                Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Radio230634.PlaylistManager.action.LOAD", null,
                    this, Radio230634_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", menuIdleMillisec);
                startService(loadIntent);
            }
            else {
                // Populate and refresh the list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_RESID;
                builder = builder.fromResources(this, R.array.Radio230634_track_files,
                    R.array.Radio230634_track_titles, R.array.Radio230634_track_descriptions,
                    R.array.Radio230634_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                builder.shuffleMode = shuffleMode;
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add a banner ad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Assumes the window service is available; only a null display is guarded.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to read the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays and save it to
     * PLAYLIST_FILENAME. A bare playlist with only name, source and modes is handed over first,
     * and the result returns as PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void createPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio230634.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio230634_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_RESID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio230634_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio230634_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio230634_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio230634_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio230634_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressSpinner();
    }

    /**
     * The first call attaches a PlaylistAdapter; later calls only point it at the current
     * playlist. It then restores the scroll position and runs any pending autoplay under the same
     * rules as onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio230634));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // when it is paused on a different playlist.
                    if (audioService.isStopped() || audioService.isPaused() && playlistChanged) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && playlistChanged) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A single static checker shared by all instances, used by isParentReachable.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /*
     * Copies the service's playback state into a newly loaded playlist and hands
     * the playlist to the service.
     */
    private void mergeServicePlaylistState(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service index is 4 but row 4 no longer holds the service's
                    // current item, so the item is searched in the new list by identity and then
                    // by URI, say row 7, and 7 becomes current. No match leaves the index
                    // unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(
                        servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        // Track index isn't set, or doesn't match the current item from
                        // the service. Try to find the position from the item.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied whether or not the index had to be recovered.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service had no playlist, so the new one is installed there.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Handles the manager's broadcasts: a loaded or expanded playlist replaces the list's one, a
     * failed load falls back to expanding, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Radio230634.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, so it asks whether the service held the previous
                // playlist or none at all.
                boolean isCurrentItem = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while playlist still holds the old object, so its shuffle mode carries over
                // into the new one; repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

                Playlist newPlaylist = Radio230634_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylistState(playlist);
                    refreshList();

                    // A loaded playlist is saved straight back; the expanded branch below does not
                    // save, as the expand request already asked the manager to save.
                    savePlaylist();
                    if (isCurrentItem) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    updateProgressUi();

                    if (audioService != null) {
                        // Re-arms the blink if the service is paused on the new playlist.
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev641680.app723642.Radio230634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built from the resource arrays.
                createPlaylist();
            }
            else if ("com.mivorio.dev641680.app723642.Radio230634.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentItem = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

                Playlist newPlaylist = Radio230634_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylistState(playlist);
                    refreshList();
                    if (isCurrentItem) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                // Stops the spinner even when the manager returned no playlist.
                stopProgressSpinner();
            }
            else if ("com.mivorio.dev641680.app723642.Radio230634.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev641680.app723642.Radio230634.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressSpinner();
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
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the footer and the list rows, but only while the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If the current Playlist isn't playing, ignore the broadcast,
            // since it doesn't affect us.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);

                // Maps the broadcast state name onto the footer: button visibility, the blink, the
                // seek bar and the time.
                switch (AudioService.PlaybackState.valueOf(statusName)) {
                    // Stopped resets the seek bar and time, shows Play, and stops the blink with
                    // the time left visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared unless it already shows the no-track placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            String text = "";
                            setTrackTitle(text);
                        }
                        break;
                    // Preparing shows the new title and Pause right away and resets position to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing restarts the once-a-second progress updater through
                        // updateProgressUi.
                        updateProgressUi();

                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows Play and starts the time blink, which Stopped, Preparing and
                    // Playing all end.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows show per-track state, so the whole list redraws on every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track placeholder; a text arriving while stopped is
                // blanked unless the title already shows that placeholder.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; a missing message leaves the title
                // as it was.
                String statusName = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (statusName != null) {
                    setTrackTitle(statusName);
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, and the manager writes it to PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio230634.PlaylistManager.action.SAVE",
            null, this, Radio230634_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio230634_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True for a non-null string that differs from lastBadHtml; onPrepareDialog passes a stream
     * URI to decide whether a live stream gets a network lookup.
     */
    private boolean hasNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    private void showToast(String toastText)
    {
        // Empty or null text shows nothing, and the one cached Toast is reused.
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Track info dialog content, filled by startTrackInfo, shown by onPrepareDialog and saved and
     * restored across configuration changes.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose lookup is under way or about to start; it is parcelled into the saved state, and
     * a restored non-null value also sets playlistResetNeeded in onCreate.
     */
    AudioItem pendingItem;
    // Thread safety: Only accessed on the UI thread.
    TrackInfoTask infoTask;
    /**
     * volatile so a write from another thread is visible to the UI thread reading it in
     * hasNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * Takes a finished lookup's result. Task state is cleared at once, then on the main thread the
     * progress dialog is removed, the fields are filled and the info dialog is shown.
     */
    void startTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    String shoutcastTitle = "";

                    // The empty marker is compared by reference, so only that exact instance
                    // counts as no stream info.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String nl = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                            (item.title + nl + nl + info.getSongTitle()) :
                            (item.title);
                        // A non-zero status reads as online and 0 as offline; listener counts and
                        // bitrate follow on separate lines.
                        shoutcastTitle = getString(
                            (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        shoutcastTitle += getString(
                            R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
                        shoutcastTitle += getString(
                            R.string.metadata_peak_listeners, info.peakListeners) + nl;
                        shoutcastTitle += getString(
                            R.string.metadata_max_listeners, info.maxListeners) + nl;
                        shoutcastTitle += getString(
                            R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = (item.title);
                    }
                    trackInfoShoutcast = shoutcastTitle;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for results from here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, since onPrepareDialog skips filling the view
                    // while it is false.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Clears the finished lookup, as startTrackInfo does.
    void resetTrackInfoState()
    {
        infoTask = null;
        pendingItem = null;
    }

    // New texts start at the top of the dialog.
    void prepareTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    void prepareTrackInfoDialog()
    {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog, while onPrepareDialog
     * runs on every show; that is why the lookup starts in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // Closing by OK or back clears the flag, so a recreated activity does
                            // not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            }
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running lookup and removes the
                        // dialog, so the next request builds it anew.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown, or starts the lookup
     * when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Nothing is filled when the flag is off or the view has not been built.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }

                View titleView = null;
                titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        (trackInfoTitle) : getString(R.string.track_has_no_title);
                    ((TextView) titleView).setText(text);
                }

                // Each section is a heading, a divider line and a text; all three show together
                // when the text is non-empty and are GONE together otherwise.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                View artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        ((TextView) artistTextView).setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                View albumTextView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        ((TextView) albumTextView).setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                View yearTextView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        ((TextView) yearTextView).setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View extensionHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View extensionLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                View extensionTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (extensionHeadingView != null) {
                        extensionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (extensionLineView != null) {
                        extensionLineView.setVisibility(View.VISIBLE);
                    }
                    if (extensionTextView != null) {
                        ((TextView) extensionTextView).setText(trackInfoShoutcast);
                        extensionTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (extensionHeadingView != null) {
                        extensionHeadingView.setVisibility(View.GONE);
                    }
                    if (extensionLineView != null) {
                        extensionLineView.setVisibility(View.GONE);
                    }
                    if (extensionTextView != null) {
                        extensionTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                View descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        ((TextView) descriptionTextView).setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Posting the scroll waits until the text has been laid out, so the
                        // restored offset is not clamped to an empty view.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Starts the lookup for pendingItem: a stream info task for live streams, a metadata
            // reader for assets, and a stream track reader for anything else.
            case GET_TRACK_INFO_DIALOG: {
                final AudioItem item = pendingItem;
                // With no pending item an error runnable is posted instead of a lookup.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Radio230634TrackInfoErrorRunnable(this));
                    }

                    break;
                }

                // A live stream gets a network lookup only when hasNewHtml passes for its URI;
                // otherwise the info dialog opens with the empty info marker.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio230634StreamInfoListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else {
                        startTrackInfo(item, ShoutcastInfo.empty());
                    }

                    break;
                }

                pendingItem = item;
                Radio230634TrackInfoListener callback = new Radio230634TrackInfoListener(this, item);
                // Asset files are opened through the playlist's folder; for example folder "radio"
                // and URI "a.mp3" open "radio/a.mp3", and an empty folder uses the bare URI.
                if (item.isAsset()) {
                    MetadataLoader task = new MetadataLoader(callback);
                    infoTask = task;
                    try {
                        String filename = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = (folder != null) && !"".equals(folder) ?
                            folder+"/"+filename : filename;
                        AssetFileDescriptor descriptor = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{descriptor});
                    }
                    catch (IOException e) {
                        // A file that cannot be opened clears the lookup state and posts a
                        // fallback runnable for the item.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio230634TrackInfoFallbackRunnable(this, item));
                        }
                    }
                }
                else {
                    // Non-asset, non-live items are read from their URI.
                    StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        // A lookup still running is cancelled here; service unbinding has already happened in
        // onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads are refreshed only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Re-read on every start, so a change made in preferences elsewhere takes effect on
        // return.
        playerType = PodcastPreferences.getPlayerMode(this);

        // Binds with a START intent that also carries the player type; the connection callback
        // does the playlist reconciliation.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null,
                this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created and registered once per start; onStop unregisters and nulls them
        // so the next start registers again.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.Radio230634.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio230634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio230634.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio230634.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio230634.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Catches up the footer if the service was already connected from an earlier binding.
        updateProgressUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when no save or expansion is already running in the manager.
        if (playlistExpandable && !Radio230634_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling lets the sync loop stop at its next isCancelled check, and onPostExecute then
        // skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again and updateProgressUi
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;
        stopProgressSpinner();
    }

    /*
     * Update the playback status indicators (play / pause).
     */
    private void updatePlayPauseButtons(boolean inPlaylist)
    {
        boolean playListPlaying = inPlaylist && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playListPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playListPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /*
     * Refresh the UI with current playback information.
     */
    private void updateProgressUi()
    {
        if ((audioService == null) || !isCurrentPlaylistPlaying()) {
            return;
        }

        // If the service has a current track, update the title and time.
        if (audioService.hasTrack()) {
            // The title is rewritten only after the cached title view has been reset, for example
            // by playTrack or onStop, so broadcast titles are not overwritten on each call.
            if (trackTitleView == null) {
                String text = audioService.getNowPlayingText();
                setTrackTitle(text);
            }

            int position = audioService.getPosition();
            setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
        else {
            setCurrentTimeText("0:00");
        }

        // Update the playback status indicators (play / pause).
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Expands the refresh item into its progress view, or records the wish when the menu has no
     * refresh item yet.
     */
    private void startProgressSpinner()
    {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu build does not restart the spinner.
     */
    private void stopProgressSpinner()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position is saved on every pause, so returning restores it through refreshList.
        saveListPosition();

        retainedInstance = false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionBarText)
    {
        // -1 means no swatch, in which case the footer background is left alone.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout footerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (footerLayout != null) {
                footerLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColor(actionBarText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * With -1 the primary color is the toolbar theme's text color; otherwise the given color is
     * used. The accent is derived from it, and both tint the footer's buttons and texts.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            primaryColor = color;
        }
        // The accent falls back to the primary color when the theme attribute resolves to no
        // resource.
        accentColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(primaryColor);
        }
        TextView currentTimeIcon = (TextView) findViewById(R.id.time_current);
        if (currentTimeIcon != null) {
            currentTimeIcon.setTextColor(primaryColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Besides the trackInfo fields, the dialog's live scroll offset is saved, read from the view
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        if (pendingItem != null) {
            b.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        b.putString(LAST_BAD_HTML, lastBadHtml);
        b.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // Without a visible dialog no scroll key is written, and onCreate reads 0 by default.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        b.putString(TRACK_INFO_TITLE, trackInfoTitle);
        b.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        b.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        b.putString(TRACK_INFO_YEAR, trackInfoYear);
        b.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        b.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        b.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        b.putBoolean(NEED_REFRESH_ACTION, needRefresh);

        b.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        b.putString(STATUS_TEXT, statusText);
    }

    /**
     * True from a configuration-change retention until the next onPause.
     */
    private boolean retainedInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the radio menu, then keeps or removes share and refresh depending on the flags,
     * replaying a spinner start that was deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Without a refresh item, refreshItem stays null and later spinner starts are only
        // recorded.
        if (!needRefresh) {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            refreshItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is started now.
            if (progressWhenReady) {
                startProgressSpinner();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /*
     * Brings the cache entries of the playlist in line with the files on storage
     * and with the state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; every step in doInBackground reads the activity through
         * it.
         */
        Radio230634 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Works only with both a playlist and a bound cache service; then storage and network
            // availability are sampled once for the whole pass.
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean storageAvailable = DeviceStatus.isStorageAvailable();
                boolean downloadAllowed = DeviceStatus.isNetworkAvailable();
                // With a bound audio service the pass reconciles both the file flags and the play
                // states of the entries.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On another playlist the current item is the empty placeholder, so no row
                    // counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled each step, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An entry flagged as cached whose file is gone, or whose storage
                                // is unavailable, loses the flag.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setEntryFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is taken from the CacheItem fetched before the updates
                                // above, so changes made in this pass are not seen here.
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED downloads are restarted only when the network is
                                // available and the item can be cached.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the service's state, for example STREAMING
                            // while it plays a stream or PAUSED while paused; a stopped service
                            // leaves the row as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.cacheService.setEntryStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setEntryFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setEntryFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Returned as a boxed Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Redraws the list only for a completed pass that changed an entry and while the list
            // still exists.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
