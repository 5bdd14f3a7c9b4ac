/*
 * Runs a radio playlist screen. It lists tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for download state, and keeps the play and pause buttons, the
 * title line and the elapsed time in step with what those services broadcast. The playlist is
 * built straight from string-array resources, or, when it is expandable, from
 * Radio265096_PlaylistManager, which answers over LocalBroadcastManager and passes the result
 * through its static current playlist. Context-menu actions do several jobs: they set a track as a
 * ringtone, notification or alarm sound after storage and system-settings permission checks, share
 * text, or queue, cancel and delete downloads. Bindings and receivers are made in onStart and
 * released in onStop, so every path that needs a service first checks audioService or cacheService
 * for null.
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

public class Radio265096 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume the stored sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * These three values serve two jobs. They are the sound choice held in pendingSoundType, and
     * they are the request code of the storage permission request, so onRequestPermissionsResult
     * knows which sound to set from the code alone.
     */
    private static final int WRITE_RINGTONE_REQUEST = 1;
    private static final int WRITE_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int WRITE_ALARM_SOUND_REQUEST = 3;

    /**
     * RingtoneManager types handed to SetRingtoneService; getSoundTypeName accepts only these
     * three and throws for any other value.
     */
    private static final int AUDIO_RINGTONE_TYPE = RingtoneManager.TYPE_RINGTONE;
    private static final int AUDIO_NOTIFY_SOUND_TYPE = RingtoneManager.TYPE_NOTIFICATION;
    private static final int AUDIO_ALARM_TYPE = RingtoneManager.TYPE_ALARM;

    // Dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids passed to showDialog. METADATA_DIALOG is the indeterminate progress dialog shown while a
     * lookup runs; TRACK_INFO_DIALOG shows its result.
     */
    private static final int METADATA_DIALOG = 3;

    /**
     * Appended to the lowercased activity type, so getAnalyticsEvent yields "radio_event".
     */
    private static final String ANALYTICS_EVENT_SUFFIX = "_event";

    // Keys
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed on one
     * side only makes the restored value fall back to its default.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ThemeChecker parentHelper = new MivorioActivity.ThemeChecker();

    /**
     * -1 means not yet resolved. onCreate fills it with the app-name resource id, which the share
     * fallbacks pass to AppInfo.getAppName.
     */
    int artResId = -1;

    // State
    private int pendingSoundType = -1;
    /**
     * With pendingSoundType above, this holds a sound request across the permission dialogs and
     * the settings screen. -1 in both means nothing is pending, and every deny, cancel or finish
     * path resets both.
     */
    private int pendingTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Only cleared, when the cache service disconnects.
     */
    private CacheCallbacks pendingLoad;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    /**
     * Tint for the control icons and the title and time texts; applyToolbarColor sets it from the
     * toolbar theme or from the swatch colour.
     */
    private int toolbarColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarSwatch;
    private String statusText;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still on
     * its way; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    // Permissions
    private boolean ringtoneEnabled = false;
    /**
     * These flags, with ringtoneEnabled above, do two things: each adds its entry in
     * onItemContextMenu, and each also gates the same action in onContextItemSelected, so a stale
     * menu item does nothing once its flag is off.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    // UI elements in layout
    private ImageButton playButton;
    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons; a null means the layout had no such
     * view yet.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;

    /**
     * Visibility the next blink tick applies to the time text; it flips after each tick, so the
     * text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    // Track info
    TrackInfoTask metadataTask;
    private View trackInfoView;
    boolean showingTrackInfo;
    volatile String lastBadHtml;
    /**
     * Item of the lookup in progress, set with metadataTask while a metadata task runs. A non-null
     * value is saved on rotation so the lookup can be restarted, and every finish or cancel path
     * clears both.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    /**
     * These texts fill TRACK_INFO_DIALOG in onPrepareDialog; an empty or null value hides its
     * heading, divider line and text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    // Cache
    private AudioCacheService cacheService;
    /**
     * Started each time the cache service connects and cancelled in onStop; it reconciles cache
     * entries with files on disk and with the playback state.
     */
    private Radio265096.CacheSyncTask cacheSyncTask;

    // Options menu
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is asked for before the options menu exists;
     * onCreateOptionsMenu starts the spinner then, and the flag is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Created on the thread that builds the activity. It is used to post dialog changes so that
     * they run after the current dialog callback has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation;
     * -1 means none. Whichever of audioConnection or refreshList sees both a playlist and a bound
     * service first plays it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Requests track 0 once on a fresh launch that did not come from a notification. It is
     * consumed by the same two paths as autoPlayIndex.
     */
    private boolean autoStartPending;

    // PlaylistManager
    private boolean playlistExpandable;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * onServiceConnected first syncs the UI, then reconciles the playlists, and last handles the
     * pending auto-play requests. It must run after the playlist is loaded to do more than the UI
     * sync; when the playlist comes later, refreshList does the auto-play part instead.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service whose get() can be null, which is why
            // audioService is tested again below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Title, time and buttons follow the service only when it is already playing this
            // screen's playlist; otherwise syncPlaybackUi changes nothing.
            isTimeTextEnabled();
            syncPlaybackUi();

            // A paused service makes the time text blink as soon as the screen comes back, without
            // waiting for a state broadcast.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // With no playlist yet (an expandable list still loading), nothing can be matched; the
            // PLAYLIST_LOADED handler makes the link later through syncServicePlaylist.
            if (playlist == null || audioService == null) {
                return;
            }

            // Is this playing the same files?
            Playlist servicePlaylist = audioService.getPlaylist();
            // If the service already holds a non-empty playlist of the same files, this screen
            // adopts the service's object, so the current track and state carry over. A different
            // playlist is left playing untouched. An empty or missing one is replaced with this
            // screen's list.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    // It's the same files. Use the already loaded service playlist.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(useAudioCache());
                    useAudioCache();

                    // Refresh list with the new information
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    // The rows switch to the service's playlist so they mark its current track.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // It's empty. Set it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(useAudioCache());
            }
            useAudioCache();

            // An index from a notification wins over auto-start. Both flags are cleared so that
            // refreshList does not start playback a second time.
            if (autoPlayIndex >= 0) {
                // If we got an intent from the notification...
                playTrack(autoPlayIndex);
                autoPlayIndex = -1;
                autoStartPending = false;
                return;
            }
            // Auto-start plays track 0 only when the service is stopped, or is paused on another
            // playlist. If it is paused on this playlist, nothing restarts and resuming is left to
            // the user.
            if (autoStartPending) {
                if (audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }

        // Only the flag changes; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The current cache file is set before this screen's own cache file is merged in, and
            // the sync task then runs against the merged entries.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAdditionalCache("Radio265096_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio265096.this;
            cacheSyncTask.execute();
            useAudioCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Without the service, the pending load and the direct cache calls are off; cache
            // actions fall back to startService intents.
            cacheBound = false;
            pendingLoad = null;
            useAudioCache();
        }
    };

    // Toggles the time text while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after applying, so the first tick after start shows the state chosen on
                // the previous tick.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It re-posts itself only while the service reports
     * playing, so a pause or stop ends the loop at the next tick. A position of -1 means none and
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            // With a seek bar, the bar and the text both follow the position; without one, only
            // the time text does and the loop is re-posted on the time view.
            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setTimeText(formatTime(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }

            isTimeTextEnabled();
            int seekPos = audioService.getPosition();
            if (seekPos != -1) {
                setTimeText(formatTime(seekPos));
            } else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The lowercased type plus the suffix gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + ANALYTICS_EVENT_SUFFIX;
    }

    /**
     * Fixed switches for this screen: cache sync and audio cache are off, while time text and
     * now-playing text are on. Callers invoke them at the points where each feature applies.
     */
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    private static boolean isTimeTextEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean useAudioCache() {
        return false;
    }

    /**
     * Repeat mode given to every playlist that the manager loads or expands, whatever mode the old
     * list had.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Formats a position in seconds for the time text.
     */
    private static String formatTime(int seconds) {
        return TimeFormatter.format(seconds);
    }

    /**
     * RecyclerView.NO_POSITION is -1, so a tap on a row that is being removed or rebound stops
     * here.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int itemPosition) {
        // The menu is built only for valid indices, so the index stored as the item id below is
        // one that onContextItemSelected can look up again.
        if (playlist == null || !playlist.isValidIndex(itemPosition)) {
            return;
        }

        // Group ids carry the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the list position; onContextItemSelected decodes both.
        AudioItem audioItem = playlist.getItem(itemPosition);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs both the flag and a device with telephony; setAsSound checks the device
        // again before acting.
        if (ringtoneEnabled && isCellularPhone()) {
            menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio265096_activity_title);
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
        // Class names read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ThemeChecker with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs on return from the system write-settings screen. The permission is read again with
     * canWriteSystemSettings rather than from resultCode. When granted, the stored request goes on
     * to the storage-permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSystemSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play, pause and stop are sent as startService intents using the service's own action
        // strings, so the service keeps running as a started service after this screen unbinds.
        if (id == R.id.play) {
            // We use an intent to start the service
            if (audioService != null) {
                // The playlist is handed over before the intent so that the TRACK_INDEX extra
                // indexes into this list; with no playlist the index defaults to 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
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
            // When the service plays this playlist it moves the track; otherwise only the local
            // cursor moves and the rows are redrawn, so no playback starts.
            if (isPlayingPlaylist()) {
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
            if (isPlayingPlaylist()) {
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
            // A toggle between SEQUENTIAL and SHUFFLE; any other mode counts as not sequential and
            // goes to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // With no playlist the mode counts as OFF, so the first tap selects ONE_TRACK. The
            // cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    // From "off" to "repeat one track"
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    // From "repeat one song" to "repeat all"
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    // From "repeat all" to "repeat off"
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The item id is the playlist index set in onItemContextMenu and the group id selects the
     * action; an id of -1 is left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroup = item.getGroupId();

        // Opening METADATA_DIALOG is enough, because onPrepareDialog starts the lookup for
        // trackInfoItem.
        if (menuGroup == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(METADATA_DIALOG);
                }
            }
            return true;
        }

        switch (menuGroup) {
            // Each sound type goes straight to the storage-permission step when system settings
            // are writable; otherwise the user is first asked to grant write settings, and
            // onActivityResult continues from there.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(WRITE_RINGTONE_REQUEST, id);
                    } else {
                        requestWriteSettings(WRITE_RINGTONE_REQUEST, id);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(WRITE_NOTIFICATION_SOUND_REQUEST, id);
                    } else {
                        requestWriteSettings(WRITE_NOTIFICATION_SOUND_REQUEST, id);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(WRITE_ALARM_SOUND_REQUEST, id);
                    } else {
                        requestWriteSettings(WRITE_ALARM_SOUND_REQUEST, id);
                    }
                }
                break;

            // Shares the track's now-playing text, with the app name as a fallback when the text
            // is empty; an unknown item or a missing playlist shows an error toast instead.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, artResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                break;

            // Download and play: a PLAY intent for AudioService is wrapped in a PendingIntent and
            // handed to the cache service with the item URI. This happens directly when the cache
            // service is bound, or through a DOWNLOAD intent with AUTOPLAY set when it is not.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // Live streams and items that are not downloadable are skipped silently.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents match on request code and intent action, data and
                        // component, not on extras, so reusing a code would return an earlier
                        // intent with stale extras.
                        int playIntentRequestCode = IdGenerator.next();

                        Playlist fromPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);

                        // The play intent carries the index, playlist id, manager action prefix
                        // and a PendingIntent that sends the manager a load request for the
                        // playlist file, rather than a reference to this activity's Playlist
                        // object.
                        if (fromPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", fromPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio265096_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio265096_PlaylistManager.createLoadIntent(this, "Radio265096_playlist.json");
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent
                                = PendingIntent.getService(this, playIntentRequestCode, playIntent, 0);
                        // A null PendingIntent ends in an error toast and no download.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent;
                                intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without autoplay, under the same live-stream and downloadable
            // checks as group 11.
            case 12:
                // Add to queue
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent;
                            intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling works only through a bound cache service; when it is unbound, nothing
                // happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups play the chosen row.
            case 14:
            case 15:
                playTrack(id);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause track
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the service's current track on this
                    // same playlist; autoplay is turned off first.
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stop track
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Stop download. On the current track, this stops playback and zeroes the cache entry
            // size. On another track, only the size is zeroed, and only when the cache service is
            // bound. The rows are redrawn when anything changed.
            case 18:
                // Stop download
                if (audioService != null && playlist != null) {
                    boolean listChanged = false;
                    boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isSelected) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setEntrySize(playlist.getUri(id), 0);
                        }
                        listChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setEntrySize(playlist.getUri(id), 0);
                        listChanged = true;
                    }
                    if (listChanged) {
                        // Force refresh
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes directly through the bound cache service, or else through a DELETE intent
            // that starts the service.
            case 19:
                // Delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent;
                            intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass and return its result.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up in a fixed order: controls, list, restored state, launch extras, playlist source,
     * ads and tint. refreshList needs recyclerView and layoutManager, so the list setup must come
     * before the playlist is built from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio265096_activity_title);

        // The controls layout is inflated into the stub. NO_ID leaves the inflated root with the
        // id given in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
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

        // The layout must contain R.id.recycler; there is no null check before setHasFixedSize.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, since -1 marks it unset.
        if (artResId == -1) {
            artResId = AppInfo.getAppNameResId(this);
        }

        // Restore state
        boolean gettingTrackInfo = false;
        // Only a recreated activity has a bundle, so a fresh launch keeps the field defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);

            // The track info request is restarted in onPrepareDialog
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A saved item means a lookup was running at save time; the managed METADATA_DIALOG is
            // shown again and its onPrepareDialog restarts the lookup.
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // The last title text is put back on screen and kept in statusText for the next save.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extra is read only on first creation. After a rotation autoPlayIndex stays -1,
            // so the notification's track is not started again.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-start applies only to a fresh launch that is not from a notification, because a
        // notification launch may carry its own index.
        autoStartPending = savedInstanceState == null && !fromNotification;

        // While the manager is idle, an expandable playlist is requested with a LOAD intent and a
        // fixed one is built at once. While it is busy, this only restores the flags and the
        // spinner, and the pending broadcast delivers the list.
        if (!Radio265096_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio265096_track_types,
                    R.array.Radio265096_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) normally, and 0
                // while a track-info dialog is open or being fetched.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                }

                Intent managerIntent = new Intent("com.mivorio.dev641680.app723642.Radio265096.PlaylistManager.action.LOAD",
                        null, this, Radio265096_PlaylistManager.class);
                managerIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                        "Radio265096_playlist.json");
                managerIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(managerIntent);
            } else {
                // Tracks come from four parallel arrays (files, titles, descriptions, types), so
                // entry i of each describes the same track.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio265096/radio_playlist_7";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Radio265096_track_files,
                        R.array.Radio265096_track_titles,
                        R.array.Radio265096_track_descriptions,
                        R.array.Radio265096_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // After a recreation the bundle already restored these flags, so they are recomputed
            // only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Radio265096_track_types,
                        R.array.Radio265096_track_files);
            }
            // Shows the spinner for an expansion already running; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status stops it.
            if (Radio265096_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Adjust volume disregarding other sounds
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create ad banner
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor for the theme's toolbar text colour.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear showingTrackInfo, so later saves skip
                                // the scroll position and onPrepareDialog stops filling the view.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case METADATA_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next showDialog
                // builds a fresh one; it does nothing when no task is set.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(METADATA_DIALOG);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed when showShareAction
        // is off.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner asked for before the
        // menu existed starts now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands off to the superclass's three-argument variant and returns its result.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so that its listener does not post dialog work for a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;

        // Unbinding already happened in onStop; only the reference is dropped here.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved first so that the rebuilt list can scroll back to it in
            // refreshList.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text is built in order of preference. First comes the service's now-playing
            // text, used only when a track is loaded and the text is not the "no track" string,
            // followed by the URI when the item shows URLs. Next comes the local current item.
            // Last comes the app name.
            case R.id.share: {
                // Default message
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.showsUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track but the playlist has a current index;
                    // buildNowPlayingText already wraps the text in the "listening to" format.
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }

                if (text.length() == 0) {
                    String track = AppInfo.getAppName(this, artResId);
                    text = getString(R.string.listening_to, track);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // The shuffle cases leave handled false, so the superclass also receives these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The stop item counts as handled even when no service is bound.
            case R.id.stop:
                // We use an intent to start the service
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first fully visible row and the playback state in the activity preferences;
        // refreshList scrolls back to that row.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each optional field toggles three views together: a heading, a divider line and the
            // text. Empty or null hides all three, so no blank section is left.
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the "track has no title" string instead.
                        if (infoTitle == null || infoTitle.length() == 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(infoTitle);
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, because
                            // before layout the scroll view has no content height and scrollTo
                            // would have nothing to scroll.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starts the lookup for trackInfoItem. The live-stream, asset and other-URI cases each
            // start a different task, and a missing item posts the error runnable instead.
            case METADATA_DIALOG: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Stream
                        if (isNewBadHtml(audioItem.uri)) {
                            // A stream URL equal to lastBadHtml skips the network lookup and goes
                            // straight to the dialog with empty info.
                            trackInfoItem = audioItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio265096StreamInfoListener(this, audioItem));
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        // showTrackInfo posts its dialog swap, so it runs after this method
                        // returns.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }

                    // Local file
                    trackInfoItem = audioItem;
                    // The same listener receives results from the asset loader and from the URI
                    // loader.
                    Radio265096TrackInfoListener listener = new Radio265096TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        MetadataLoader loader = new MetadataLoader(listener);
                        metadataTask = loader;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the URI: folder
                            // "tracks" with uri "intro.mp3" gives "tracks/intro.mp3", and a null
                            // or empty folder gives "intro.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // When the asset fails to open, the lookup state is cleared before the
                            // fallback runnable is posted, so a later save does not restart it.
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio265096TrackInfoFallbackRunnable(this, audioItem));
                            }
                            return;
                        }
                    }
                    // Any item that is not an asset is read from its URI by a StreamTrackInfoTask.
                    StreamTrackInfoTask fileLoader = new StreamTrackInfoTask(listener);
                    metadataTask = fileLoader;
                    fileLoader.execute(new String[]{audioItem.uri});
                    return;
                }
                // Nothing to fetch means the progress dialog is closed with a message. The removal
                // is posted, so it runs after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Radio265096TrackInfoErrorRunnable(this));
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound choice passed by setSoundWithPermission. A grant sets the
     * stored track with the matching RingtoneManager type; a denial does nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_RINGTONE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, AUDIO_RINGTONE_TYPE);
                }
                break;
            }
            case WRITE_NOTIFICATION_SOUND_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, AUDIO_NOTIFY_SOUND_TYPE);
                }
                break;
            }
            case WRITE_ALARM_SOUND_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, AUDIO_ALARM_TYPE);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including codes handled by the
        // superclass.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before the superclass builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup runs, and its presence is what onCreate uses to
        // detect an interrupted lookup.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read live from the open dialog and stored in trackInfoScrollY too;
        // with the dialog closed, nothing is written for it.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, infoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, infoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, infoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds both services, registers the three local receivers once each, then syncs the UI from
     * whatever service is already connected. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reads the player mode from the podcast preferences on each start.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to the files player service
        if (!serviceBound && !bindRequested) {
            // The bind intent uses the START action with a player-type extra; serviceBound turns
            // true only when onServiceConnected runs.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound again until its connection sets cacheBound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receiver for audio player
        if (audioReceiver == null) {
            // A receiver field that is null means it is not registered, so each check registers it
            // at most once until onStop unregisters it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register broadcast receiver for ringtone setting service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register broadcast receiver for playlist manager service
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev641680.app723642.Radio265096.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio265096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio265096.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio265096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio265096.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from a service that stayed connected, since onServiceConnected
        // may not run again.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Don't save while the manager is still saving or expanding
        if (playlistExpandable && !Radio265096_PlaylistManager.isSavingOrExpanding(this)) {
            // Hands the current playlist to the manager for saving; this is skipped while the
            // manager is saving or expanding.
            savePlaylist();
        }

        // Cancelling stops the loop at the next item check, and onPostExecute then skips the
        // redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed binding is unbound; both flags reset so the next onStart binds again.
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

        // The cached views are dropped so they are looked up again. A null titleView also lets
        // syncPlaybackUi reload the title from the service.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears the pending flag, so it is not restarted from a stale
        // flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // A primary colour of -1 means no swatch; the controls keep their background and only the
        // tint is applied.
        if (primaryColor != -1) {
            toolbarSwatch = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        // The secondary colour becomes the tint; -1 there falls back to the theme text colour.
        applyToolbarColor(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Clears the finished lookup, as showTrackInfo does.
    void stopProgressTimer() {
        metadataTask = null;
        trackInfoItem = null;
    }

    // New texts start at the top of the dialog.
    void showArtwork() {
        trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    void startProgressTimer() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Builds "title (artist, album, year)", keeping only the parts present. For example, title
     * "Song", artist "A" and year "1999" with no album gives "Song (A, 1999)". With no title only
     * the URI is used, and with showsUrl the URI is appended after a space.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String stream = audioItem.title;
            // A title that is null or empty falls back to the URI; if that is empty too, the text
            // stays empty before formatting.
            if (stream == null || stream.length() <= 0) {
                stream = audioItem.uri;
                if (stream != null && stream.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                nowPlaying = stream;
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";

                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            nowPlaying += album;
                            if (haveYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (haveYear) {
                            nowPlaying += year;
                        }
                    }

                    nowPlaying += ")";
                }

                if (audioItem.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
        }

        // Every result is wrapped in the "listening to" format, including the empty one.
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * First stores the request, then checks storage permission. If it is missing, it either shows
     * a rationale dialog or asks directly, with soundType as the request code. If it is present,
     * the sound is set at once and the pending fields are cleared.
     */
    private void setSoundWithPermission(int soundType, int listIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = listIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the user first sees an explanation; OK asks
            // for the permission, while any other button or a cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingSoundType (1, 2 or 3), which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Radio265096.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Maps the request code to a RingtoneManager type; an unknown code sets nothing but
            // still clears the pending state.
            switch (soundType) {
                case WRITE_RINGTONE_REQUEST: {
                    setAsSound(listIndex, AUDIO_RINGTONE_TYPE);
                    break;
                }

                case WRITE_NOTIFICATION_SOUND_REQUEST: {
                    setAsSound(listIndex, AUDIO_NOTIFY_SOUND_TYPE);
                    break;
                }

                case WRITE_ALARM_SOUND_REQUEST: {
                    setAsSound(listIndex, AUDIO_ALARM_TYPE);
                    break;
                }

                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Clears the lookup state at once, so a save during the swap does not restart it. The dialog
     * swap itself is posted through handler, so it runs on the main looper after the current
     * callback (possibly onPrepareDialog) returns.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo result) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the result dialog is shown, and the
                    // scroll resets to the top for the new text.
                    removeDialog(METADATA_DIALOG);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the texts for the result dialog. Artist, album and year are always cleared, so those
     * rows hide, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo result) {
        String status;
        // The check is by reference against the shared empty instance, so only that exact object
        // counts as no result.
        if (result != null && result != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // When the result has a song title, it follows the item title after a blank line;
            // otherwise the item title stands alone.
            infoTitle = result.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : audioItem.title;
            StringBuilder sb = new StringBuilder();
            // The status block has five lines: online or offline, current and unique listeners,
            // peak, maximum and bitrate.
            sb.append(getString(result.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));
            status = sb.toString();
        } else {
            infoTitle = audioItem.title;
            status = "";
        }
        infoShoutcast = status;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = audioItem.description;
    }

    /**
     * Applies the mode to both the local and the service playlists and saves its name under
     * "PLAYLIST_MODE". The menu passes a null message, so no toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences prefs = getPlayerPrefs();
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
     * The service, the local playlist and the preferences all take the new mode, saved under
     * "REPEAT_MODE"; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPrefs();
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

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; a cancel
        // goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean started) {
        // The pause button shows only when the service is playing this playlist; otherwise play
        // shows. The stop button is not touched.
        boolean playing = started && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null or empty name returns false without touching the disk; otherwise the answer is
     * whether the cache service's entry path exists.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getEntryPath(fileName)).exists();
    }

    /**
     * A null URL counts as not new; any other URL is new unless it equals lastBadHtml.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * OK opens the system write-settings screen for this package with
     * REQUEST_WRITE_SETTINGS_PERMISSION. The answer arrives in onActivityResult, while the pending
     * request stays stored.
     */
    private void requestWriteSettings(int soundType, int listIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = listIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev641680.app723642");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Gives a freshly loaded playlist to the service while keeping the track it is on. A service
     * playlist that holds different files is left alone and returns early. One with the same files
     * passes its current track and playback state to the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Nothing needs to carry over when the service still holds this screen's playlist
                // object.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is currently on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only while it still points at the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first as an item and then by URI; for example, an item at index 3 that moved
                    // to 5 after a reload is found at 5.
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
                    // An index not found in the new list (-1) leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, in which case it takes the new list
            // with no index carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is reused, so rapid mode changes replace the text instead of queuing several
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

    private void applyToolbarColor(int color) {
        // -1 means use the toolbar theme's text colour. If the theme attribute is missing,
        // toolbarColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Apply color from app theme
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        accentColor = toolbarColor;

        // The accent is the theme's secondary text colour derived from the tint; without a toolbar
        // theme it equals the tint.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(toolbarColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order before copying: external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and a ringtone is only set on a phone. Each failed
     * check shows a toast and stops.
     */
    private void setAsSound(int track, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularPhone() && soundType == AUDIO_RINGTONE_TYPE) {
                        // We can only set ringtones on a phone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Copy audio to external storage
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // SetRingtoneService gets the item, the playlist folder and the
                    // RingtoneManager type; its result comes back on the two SetRingtoneService
                    // actions.
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up lazily, so calls made before the controls exist are ignored.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor and reads the item through the adapter. Playback starts only when
     * both the item and a service exist; otherwise only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
            startService(intent);

            // A null titleView lets syncPlaybackUi or the next broadcast reload the title from the
            // service.
            titleView = null;

            // When unbound, the same play intent is used to bind, so onServiceConnected syncs the
            // UI; when bound, the UI syncs now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText keeps the text even without a view, so it can be saved and compared with the
        // "no track" string.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private String getSoundTypeName(int soundType) {
        String soundName;
        int resId;
        switch (soundType) {
            case AUDIO_RINGTONE_TYPE:
                resId = R.string.ringtone;
                break;

            case AUDIO_NOTIFY_SOUND_TYPE:
                resId = R.string.notification_sound;
                break;

            case AUDIO_ALARM_TYPE:
                resId = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types map to a name; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        soundName = getString(resId);

        return soundName;
    }

    /**
     * Expands the playlist from resources. An empty playlist with this screen's name and modes is
     * set as the manager's current list, then an EXPAND request carries the four array ids and the
     * file name.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio265096.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio265096_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio265096/radio_playlist_7";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio265096_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio265096_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio265096_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio265096_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio265096_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                "Radio265096_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save again.
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll row. With a bound service it also consumes the auto-play request, so playback starts
     * whether the playlist or the service arrives second.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio265096);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // Unlike the connection path, a notification index here plays only when the service is
        // stopped or paused on another playlist.
        if (autoPlayIndex >= 0) {
            // If we got an intent from the notification...
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || audioService.isPaused() && !isCurrentPlaylist) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        } else {
            // With no request pending, autoStartPending is left unchanged.
            if (!autoStartPending) {
                return;
            }
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || audioService.isPaused() && !isCurrentPlaylist) {
                playTrack(0);
            }
        }
        autoStartPending = false;
    }

    /**
     * Player preferences shared under one file name, separate from the activity's own
     * getPreferences file.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the local playlist's mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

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

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (no fully visible row, such as an empty list) is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The playback state name and current index are saved only when a playlist
                    // exists.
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
     * The time text is forced visible, so stopping mid-blink never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service's playlist holds the same files as this screen's; most UI updates
     * depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the answer is always true.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Looks up the seek bar lazily, then zeroes both the bar and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; any phone type other than NONE does too.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without a menu item yet, only the flag is set and onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshAnimation() {
        boolean progressPending;
        if (refreshMenuItem != null) {
            // Start rotating icon
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
        startProgressWhenReady = progressPending;
    }

    private void stopRefreshAnimation() {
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
     * Acts only while the service plays this playlist. The title is loaded only when titleView is
     * null, which happens after playTrack or onStop.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPos = audioService.getPosition();
                setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");

                // Starts the once-a-second progress loop while playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio265096.PlaylistManager.action.SAVE", null,
                this, Radio265096_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio265096_playlist.json");
        // The playlist is handed over through the manager's static field before the SAVE request.
        Radio265096_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR outcomes of SetRingtoneService.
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
     * Handles the manager's broadcasts. LOADED and EXPANDED replace the playlist, NOT_LOADED falls
     * back to expanding from resources, SAVED is ignored, and an ERROR with ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Radio265096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list only if
                // it has none or is on this screen's old list, so another screen's playback is not
                // disturbed.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Shuffle is read from the old playlist before it is replaced, so the user's
                // choice carries over, while repeat resets to the default.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio265096_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // A loaded list is saved back once it has been handed to the service and the
                    // rows.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheSyncEnabled();
                    isTimeTextEnabled();
                    syncPlaybackUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    useAudioCache();
                }
                return;
            }
            // A list that could not be loaded is rebuilt from resources by an expansion.
            if ("com.mivorio.dev641680.app723642.Radio265096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same steps as LOADED but without saving, since the expand request already asked the
            // manager to save, and the spinner stops.
            if ("com.mivorio.dev641680.app723642.Radio265096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio265096_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    useAudioCache();
                }

                stopRefreshAnimation();
                return;
            }
            // SAVED is excluded, so only ERROR reads the status extra.
            if (!"com.mivorio.dev641680.app723642.Radio265096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev641680.app723642.Radio265096.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf throws IllegalArgumentException for a status name outside the enum.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            useAudioCache();
        }
    }

    /**
     * Forwards to onAudioServiceReceive so that the handling can use the activity's private
     * members.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAudioServiceReceive(context, intent);
        }
    }

    /**
     * Updates the controls from the service's broadcasts. Everything is ignored unless the service
     * plays this playlist, so playback started from another screen leaves this one alone.
     */
    private void onAudioServiceReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!isPlayingPlaylist()) {
            return;
        }

        if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
            intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
            // The state extra must hold an enum name; null or an unknown name makes valueOf throw.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
                // While preparing, the new title shows, the pause button appears, blinking stops
                // and progress resets to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is cleared on stop unless it already shows the "no track" text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // A full sync restarts the progress loop and updates the buttons.
                case Playing:
                    isCacheSyncEnabled();
                    isTimeTextEnabled();
                    syncPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
            }

            // Rows are redrawn after each state change so the playing row's marker follows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
            // The position defaults to 0 seconds when the extra is missing.
            if (seekBar != null) {
                int seconds = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seconds);
                setTimeText(formatTime(seconds));
            } else {
                isTimeTextEnabled();
                int seconds = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(seconds));
            }
        } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            isNowPlayingTextEnabled();
            String text = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
            // Empty text shows the "no track" string. Non-empty text is blanked while the service
            // is stopped and the title shows something else, matching the Stopped case above.
            if (text == null || text.length() == 0) {
                text = getString(R.string.no_track);
            } else {
                if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
            }
            setTrackTitle(text);
        } else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
            // The service's error message replaces the title.
            String text = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
            if (text != null) {
                setTrackTitle(text);
            }
        }
    }

    /**
     * Reconciles the cache entries of every playlist item in the background, in two passes. First
     * it matches the cached flag against files on disk; then it sets play states from the service.
     * It returns whether anything changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; doInBackground reads the playlist and services
         * through it.
         */
        Radio265096 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = radio.playlist;
            boolean changed = false;
            if (playlist != null && radio.cacheService != null) {
                boolean storageAvailable = DeviceStatus.isStorageAvailable();
                boolean networkAvailable = DeviceStatus.isNetworkAvailable();
                if (radio.audioService != null) {
                    boolean playingPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When this playlist is not playing, items are compared with the empty item
                    // instead of null.
                    AudioItem streamingAudioItem = playingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();
                    // The loop checks isCancelled on each item, so cancelling in onStop ends it
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(streamingAudioItem);
                            if (radio.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                // A cached flag whose file is gone, or whose storage is
                                // unavailable, is cleared.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && radio.cachedFileExists(cacheItem.fileName))) {
                                        radio.cacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download that is not yet flagged becomes cached
                                    // if its file exists; otherwise its state goes back to NONE.
                                    if (storageAvailable && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.cacheService.setEntryFlag(uri, true);
                                    } else {
                                        radio.cacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // State might have changed in the block above
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only with a network. A PLAYING or
                                // STREAMING entry that is no longer the current item becomes
                                // STOPPED.
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrentItem)) {
                                    // No longer streaming. Change state.
                                    radio.cacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes STREAMING, PLAYING or PAUSED from the
                            // service; any other service state skips the item and leaves its entry
                            // as it is.
                            if (playingPlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                radio.cacheService.setEntryStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the flag-versus-file reconciliation runs.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (radio.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                // A cached entry with its file present is already correct and is
                                // skipped.
                                if (cacheItem.cached) {
                                    if (storageAvailable && radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.cacheService.setEntryFlag(uri, false);
                                } else {
                                    // Only DOWNLOADED entries that are not flagged need fixing;
                                    // the rest are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.cacheService.setEntryFlag(uri, true);
                                    } else {
                                        radio.cacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for a completed run that changed something and while the list
            // still exists.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
