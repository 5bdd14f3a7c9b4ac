/*
 * Drives a radio playlist screen: it builds the playlist from resource arrays or has the playlist
 * manager service load or expand it, shows it in a RecyclerView, and forwards play, pause, stop,
 * previous and next to the bound AudioService as intents. onStart binds the audio and cache
 * services and registers three local broadcast receivers, and onStop undoes all of that, so the
 * service and receiver fields are meant to be set only between those two calls. When the audio
 * service connects, the screen reconciles its playlist with the one the service holds and may
 * start playback on a fresh launch. Service broadcasts then drive the title, time text, play/pause
 * buttons and time blink, while each row's context menu leads to a track info dialog, setting a
 * track as a system sound behind permission prompts, sharing and cache downloads. RadioCacheTask
 * reconciles cache entries with files on disk in the background.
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
 * Registered as the click listener for the play, pause and stop buttons in onCreate, and passed as
 * the first three PlaylistAdapter constructor arguments in updateList, which is how row clicks and
 * row context menus come back to onItemClick and onItemContextMenu.
 */
public class Shoutcastradio_1587981912_9767f96438 extends MivorioActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {

    static private boolean                  sFirstRun = true;

    // Context menu IDs
    static private final int              CONTEXT_MENU_RINGTONE = 1;
    /**
     * The context menu constants are used as menu group IDs, while each menu item's ID carries the
     * row position; onContextItemSelected switches on the group. Groups 11 to 19 are matched there
     * as literal numbers rather than through constants.
     */
    static private final int              CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    static private final int              CONTEXT_MENU_ALARM_SOUND = 3;
    static private final int              CONTEXT_MENU_SHARE = 4;
    /**
     * Track info uses group 6, which onContextItemSelected checks before its switch, so that
     * choice returns true without reaching the sound, share or cache cases.
     */
    static private final int              CONTEXT_MENU_GET_TRACK_INFO = 6;

    // Progress dialog keys
    static private final int              DIALOG_TRACK_INFO = 2;
    /**
     * Both IDs go to the Activity's managed-dialog calls: showDialog makes onCreateDialog build a
     * dialog once per ID and onPrepareDialog refill it on every showing, until removeDialog
     * discards it and the next showDialog builds it again.
     */
    static private final int              DIALOG_LOADING_TRACK_INFO = 3;

    // State saving keys
    static private final String           SAVE_STATUS_TEXT = "StatusText";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. A key absent from the
     * Bundle reads as false, 0 or null, which the restore code treats as not showing, not loading
     * and not refreshing.
     */
    static private final String           SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static private final String           SAVE_PROGRESS_PLAYLIST_REFRESHING = "StartProgressWhenActionReady";
    static private final String           SAVE_REFRESH_ACTION_READY = "NeedRefreshAction";
    static private final String           SAVE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    static private final String           SAVE_TRACK_INFO_LOADING = "GettingTrackInfo";
    static private final String           SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static private final String           SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static private final String           SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static private final String           SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    static private final String           SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static private final String           SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static private final String           SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Carries lastBadHtml across recreation; isNewTrackHtml compares a stream URI with it to
     * decide whether a live-stream lookup is started or the dialog opens with empty stream info.
     */
    static private final String           SAVE_LAST_BAD_7_HTML = "LastBad7Html";

    // Player type passed to the audio service for radio playback
    static private final int              PLAYER_TYPE_RADIO = 3;

    // Service request type
    static private final int REQUEST_NONE = -1;

    /**
     * Request code for the system write-settings screen; it differs from the permission request
     * codes 1 to 3, so onActivityResult can tell the write-settings flow apart from the storage
     * permission flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND and REQUEST_ALARM_SOUND have the same values as
     * CONTEXT_MENU_RINGTONE, CONTEXT_MENU_NOTIFICATION_SOUND and CONTEXT_MENU_ALARM_SOUND. That
     * equality lets onContextItemSelected pass a menu group straight into requestSetAsSound and
     * lets the same number come back as the permission request code in onRequestPermissionsResult,
     * so the two sets must stay equal.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * One static checker shared by every instance of this screen; isParentReachable asks it
     * whether the parent is reachable under the theme name passed there.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Last swatch color from onToolbarSwatchReady, painted behind the music controls; it stays 0
     * until a swatch other than -1 arrives.
     */
    private int toolbarSwatchColor;

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. Most callers check it
     * for null because the bind started in onStart completes asynchronously, so clicks and
     * broadcasts can arrive before it is set.
     */
    private AudioService                  audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * one only when the field is null, and onStop unregisters it and nulls the field, so a second
     * onStart does not register a receiver twice.
     */
    private PlaylistManagerReceiver       playlistReceiver;
    private AudioServiceReceiver          audioServiceReceiver;
    /**
     * Set when the cache service connects. Several context menu actions call it directly when it
     * is set and otherwise fall back to sending an intent to AudioCacheService.
     */
    private AudioCacheService             audioCacheService;
    /**
     * True from the cache service connecting until onStop unbinds it or the service disconnects;
     * onStart binds again only while it is false.
     */
    private boolean                       cacheBound;
    private SetRingtoneReceiver           ringtoneReceiver;

    /**
     * LocalBroadcastManager delivers only within this process; all three receivers register and
     * unregister through this instance.
     */
    private LocalBroadcastManager         broadcastManager;

    /**
     * The reconciliation task started from the latest cache-service connection; onStop cancels it
     * and drops the reference.
     */
    private RadioCacheTask                cacheTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View                          trackInfoView;

    /**
     * Vertical scroll offset of the dialog's ScrollView: saved and restored with the instance
     * state, set back to 0 by showTrackInfo and refreshTrackInfo for new text, and applied by a
     * posted scrollTo in onPrepareDialog.
     */
    int                                   trackInfoScrollY;
    /**
     * Texts shown by the track info dialog, filled by fillTrackInfo and saved with the instance
     * state. onPrepareDialog hides any section whose text is null or empty, so the empty artist,
     * album and year that fillTrackInfo writes keep those sections hidden.
     */
    String                                trackInfoTitle;
    String                                trackInfoAlbum;
    String                                trackInfoArtist;
    String                                trackInfoYear;
    String                                trackInfoShoutcast;
    String                                trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means the loading dialog is up. It is saved as
     * a Parcelable so the lookup can restart after recreation, and it is cleared when results
     * arrive, on cancel, on a failed asset open and in onDestroy.
     */
    AudioItem                             pendingTrackItem;
    /**
     * Running lookup task, kept so that cancelling the loading dialog or destroying the screen can
     * cancel it.
     */
    TrackInfoTask                         trackInfoLoader;
    /**
     * Compared by isNewTrackHtml; volatile, so a read on one thread sees the latest write made on
     * any other.
     */
    volatile String                       lastBadHtml;

    /**
     * True when the track resources call for the playlist manager to load or expand the playlist.
     * It decides whether onStop saves the playlist and whether onRestart refreshes ads, and it is
     * saved with the instance state.
     */
    private boolean                       playlistExpandable;

    /**
     * Set in onCreate for a fresh launch that did not come from the notification, and cleared by
     * whichever of onServiceConnected or updateList first has both a playlist and the service to
     * act on.
     */
    private boolean                       shouldAutoPlay;

    // Retained data
    private boolean                       retainingInstance;

    /**
     * Set in onCreate without a null check; playTrack, onClick, the receivers and RadioCacheTask
     * read its adapter, so they rely on onCreate having run first.
     */
    protected RecyclerView                recyclerView;
    protected LinearLayoutManager         layoutManager;

    // Track state
    private MenuItem                      refreshMenuItem;
    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. It is saved with the instance state so a recreated
     * screen resumes the animation.
     */
    private boolean                       refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable when the
     * playlist is set up and is saved with the instance state.
     */
    private boolean                       needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. onPrepareDialog fills the dialog
     * only when it is set, and the dialog's OK and cancel listeners clear it.
     */
    boolean                               showingTrackInfo;

    // Player data
    private Playlist                      playlist;
    private CacheCallbacks                serviceInfoTask;

    /**
     * Looked up lazily by resetProgress and dropped in onStop; progressRunnable and the position
     * broadcast update only the time text while it is null.
     */
    private SeekBar                       seekBar;

    // Track time
    private TextView                      timeCurrentView;

    /**
     * Cleared by playTrack and onStop so the next setTrackTitle looks the view up again;
     * updateNowPlaying writes the service's title only while it is null.
     */
    private TextView                      trackTitleView;

    // Player control buttons
    private ImageButton                   playButton;
    private ImageButton                   pauseButton;
    private ImageButton                   stopButton;

    /**
     * -1 means not set yet; onCreate fills it from AppInfo.getAppNameResId, and it is then passed
     * to AppInfo.getAppName for the fallback share text.
     */
    int themeColor = -1;

    // Pending service request
    private int                           pendingRequestType = REQUEST_NONE;
    /**
     * Pending request for setting a sound: pendingRequestType holds the request code and
     * pendingRingtoneType holds the playlist row index, since onContextItemSelected passes
     * contextIndex into that slot. Both return to REQUEST_NONE once the request finishes or is
     * refused.
     */
    private int                           pendingRingtoneType = REQUEST_NONE;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerMode                    audioQuality = PlayerMode.STREAM;

    // Toast
    private Toast                         toast = null;

    // Toolbar data
    private int                           toolbarColor = 0xdfffffff;
    /**
     * toolbarColor tints the control icons and texts; both colors start at 0xdfffffff and
     * applyToolbarColor recomputes them from the theme or the swatch.
     */
    private int                           toolbarTextColor = 0xdfffffff;

    /**
     * Last text written to the title; saved with the instance state and compared with the no-track
     * string when playback stops.
     */
    private String                        statusText;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. bindRequested keeps onStart from issuing a second bindService while one is
     * pending; onStop resets both when it unbinds.
     */
    private boolean                       serviceBound = false;
    private boolean                       bindRequested = false;

    /**
     * Each flag gates both adding its entry to a row's context menu and acting on that entry in
     * onContextItemSelected; all start false.
     */
    private boolean                       ringtoneAllowed = false;
    private boolean                       notificationAllowed = false;
    private boolean                       alarmAllowed = false;
    private boolean                       shareAllowed = false;
    /**
     * Whether onCreateOptionsMenu shows the share item as an always-visible action; when false the
     * share item is removed from the menu.
     */
    private boolean                       shareActionEnabled = false;

    // Playing toolbar blinking
    private boolean                       titleBlinkOn = false;

    // Threading
    private final Handler                 uiHandler = new Handler();

    // Display rotation at creation time
    private int                           lastRotation = -1;

    /**
     * Row index from the launch intent's AutoPlayTrack extra, read on a fresh launch only; -1
     * means none. It takes precedence over autoplay from row 0 and is reset to -1 once acted on.
     */
    private int                           pendingAutoPlayIndex = -1;

    /**
     * Callbacks run on the main thread when the audio service binds. On connect it refreshes the
     * toolbar and resumes the time blink, then reconciles playlists: if the service already holds
     * a non-empty playlist and isSamePlaylist matches it, the screen adopts the service's instance
     * and pushes it into the adapter; if the service holds none or an empty one, it receives this
     * screen's playlist. Finally it plays the launch track or autoplays row 0.
     */
    private ServiceConnection           serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update playlist and track info
            updateNowPlaying();

            // Check for paused state
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // playlist is still null while an expandable playlist is loading; in that case
            // PlaylistManagerReceiver and updateList do the hand-off and the autoplay check once
            // the playlist arrives.
            if (playlist != null && audioService != null) {
                // Get the playlist from the service if there is one, otherwise set the current playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean changed = playlist.isSamePlaylist(servicePlaylist);
                    if (changed) {
                        playlist = servicePlaylist;

                        audioService.playerType = PLAYER_TYPE_RADIO;
                        // Auto-play is cleared whenever this screen claims the service, so the
                        // service does not start on its own.
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) Shoutcastradio_1587981912_9767f96438.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no usable playlist, so this screen's becomes the service's
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }

                // A launch track wins over autoplay and is played whatever the service is doing;
                // returning here skips the row-0 check, and both flags are cleared so updateList
                // cannot start playback a second time.
                if (pendingAutoPlayIndex >= 0) {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    shouldAutoPlay = false;
                    return;
                }
                // shouldAutoPlay is true only on a fresh launch not coming from the notification;
                // see onCreate. As in updateList, playback starts only if the service is stopped,
                // or paused on a different playlist.
                if (shouldAutoPlay) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds: it points the service at the shared cache file, merges
     * this screen's own cache file into it, and starts a RadioCacheTask to check the playlist's
     * entries against files on disk and the player's state.
     */
    private ServiceConnection           cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Shoutcastradio_1587981912_9767f96438_cache.dat");
            // A new task for each connection, since an AsyncTask instance can execute only once;
            // the reference kept here is what onStop cancels.
            cacheTask = new RadioCacheTask();
            cacheTask.outerActivity = Shoutcastradio_1587981912_9767f96438.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceInfoTask = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible, which gives the blinking time
     * started when playback is paused; it does nothing until the time view has been looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Shoutcastradio_1587981912_9767f96438.this.timeCurrentView != null) {
                if (titleBlinkOn) {
                    Shoutcastradio_1587981912_9767f96438.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Shoutcastradio_1587981912_9767f96438.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Once-per-second progress update. It reads the service position, where -1 means none and
     * shows 0:00, writes it to the seek bar when one is known and to the time text, and reposts
     * itself only while the service is still playing. Without a seek bar it reposts on the time
     * view, the view that updateNowPlaying and onStop remove it from.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            int seekPosition;
            if (audioService != null) {
                if (Shoutcastradio_1587981912_9767f96438.this.seekBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        // Update time text in seek bar, etc
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // If player is still playing, schedule another update
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }

                seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // If player is still playing, schedule another update
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a row. With a title, any artist, album and year go in brackets:
     * the artist first with album and year after commas, or the album and year alone. For title
     * Song, artist A, no album and year 1999 the text is Song (A, 1999); with only album B it is
     * Song (B). A URL-showing item gets its URI appended after a space; without a title the URI
     * alone is used. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                if (item.showsUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Remembers the request so a permission callback can finish it. Without storage write
     * permission it asks for it, first showing a rationale when Android says one is due; with
     * permission already granted it maps the request code to a RingtoneManager type and calls
     * setAsSound with the row index at once.
     */
    private void requestSetAsSound(int requestType, int ringtoneType) {
        pendingRequestType = requestType;
        pendingRingtoneType = ringtoneType;

        // Request permission first if necessary
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final String requestString = getString(R.string.file_save_permission_request);

                showPermissionRationale(requestString,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel, or any button other than OK, drops the pending request
                                // so neither callback acts on it later.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = REQUEST_NONE;
                                        pendingRingtoneType = REQUEST_NONE;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request type doubles as the permission
                                        // request code, so onRequestPermissionsResult picks the
                                        // sound type from it.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1587981912_9767f96438.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = REQUEST_NONE;
                                        pendingRingtoneType = REQUEST_NONE;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = REQUEST_NONE;
                                pendingRingtoneType = REQUEST_NONE;
                            }
                        });
            } else {
                // No explanation necessary - request the permission right away
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // We can proceed immediately
            switch (requestType) {
                case REQUEST_RINGTONE:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset pending request
            pendingRequestType = REQUEST_NONE;
            pendingRingtoneType = REQUEST_NONE;
        }
    }

    /**
     * Delivers a finished lookup. The loader fields are cleared at once, while the dialog work is
     * posted to uiHandler, created with the activity on the main thread, so it runs there
     * whichever thread calls in. Inside, showingTrackInfo has to be set before showDialog, because
     * onPrepareDialog fills the dialog's views only when it is true.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The loading dialog is removed rather than dismissed, so the next lookup gets
                    // a freshly built one.
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order to this screen's playlist and to the service's playlist, which may be two
     * objects or the same one, then stores the mode's name under PLAYLIST_MODE, where
     * getPlaylistOrder reads it back for the next playlist built or loaded and for the shuffle
     * toggle. The toast appears only for non-empty text, and the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode and the value
     * goes under REPEAT_MODE. A playlist delivered by PlaylistManagerReceiver is set back to OFF
     * regardless of what is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        // Display toast message if applicable
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Clears the finished lookup, as showTrackInfo does.
    void clearTrackInfo() {
        trackInfoLoader = null;
        pendingTrackItem = null;
    }

    // New texts start at the top of the dialog.
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    void prepareTrackInfo() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Turns a lookup result into the dialog texts. The comparison with ShoutcastInfo.empty() is by
     * identity, so a different object with empty contents still counts as stream data. With stream
     * data the title becomes the item title, a blank line and the stream's song title, for example
     * Radio X, a blank line, Tune, and the stream text lists status, listeners, peak, maximum and
     * bitrate on separate lines. Artist, album and year are emptied so their sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineEnding = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineEnding + lineEnding + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A status of 0 selects the offline string and any other value selects online; current
            // and unique listeners share one line.
            shoutcastText =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnding +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnding +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnding +
                            getString(R.string.metadata_bitrate, info.bitrate);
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

    /**
     * Both buttons share p_okListener, which tells them apart by its which argument, while
     * p_cancelListener handles back or a tap outside. The method returns at once, and the
     * listeners carry on the flow when the user responds.
     */
    private void showPermissionRationale(final String p_requestText, final DialogInterface.OnClickListener p_okListener, final DialogInterface.OnCancelListener p_cancelListener) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(p_requestText);
        dlg.setPositiveButton(android.R.string.ok, p_okListener).setNegativeButton(android.R.string.cancel, p_okListener);
        dlg.setOnCancelListener(p_cancelListener);
        AlertDialog cDlg = dlg.create();

        cDlg.show();
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist; the
     * play button shows in every other case, so when both views exist exactly one of them is
     * visible. Views are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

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

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it asks
     * the cache service for the entry's path and checks that the file exists on disk.
     * RadioCacheTask calls it from its worker thread.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getEntryPath(fileName)).exists();
    }

    /**
     * A null URI is not new; while lastBadHtml is null, any non-null URI is.
     */
    private boolean isNewTrackHtml(String p_html) {
        return p_html != null && !p_html.equals(lastBadHtml);
    }

    /**
     * Like requestSetAsSound but for the system write-settings permission: OK opens the settings
     * page for this package, and the result returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS, which retries requestSetAsSound with the pending values if the
     * permission was given.
     */
    private void requestWriteSettingsThenSet(final int p_ringtoneRequestType, final int p_ringtoneType) {
        pendingRequestType = p_ringtoneRequestType;
        pendingRingtoneType = p_ringtoneType;

        final String requestString = getString(R.string.write_settings_permission_request);

        showPermissionRationale(requestString,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = REQUEST_NONE;
                                pendingRingtoneType = REQUEST_NONE;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestType = REQUEST_NONE;
                                pendingRingtoneType = REQUEST_NONE;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = REQUEST_NONE;
                        pendingRingtoneType = REQUEST_NONE;
                    }
                });
    }

    /**
     * Aligns a newly delivered playlist with what the service is playing, then hands it to the
     * service. If the service's list equals this screen's field, only the playback state is
     * copied. If isSamePlaylist says the service plays a different playlist, the method returns
     * without touching the service. For the same playlist, the service's index is kept when it
     * still points at the service's current item; otherwise that item is searched for in target,
     * by item and then by URI.
     */
    private void syncPlaylistWithService(Playlist target) {
        if (audioService != null && target != null) {
            // Get playlist to sync position and state to
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(target)) {
                        return;
                    }

                    int savedIndex = serviceList.getCurrentIndex();
                    // Example: the service list's current index is 3 but row 3 is not the
                    // service's current item; if that item sits at row 5 of target, row 5 becomes
                    // current, and if it is found nowhere the index is -1, fails isValidIndex, and
                    // target keeps its own index.
                    if (savedIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(savedIndex), audioService.getCurrentItem())) {
                        // Try to find current audio item
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Check by item, then by track URI
                            savedIndex = target.indexOf(serviceItem);
                            if (savedIndex == -1) {
                                savedIndex = target.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }

                    if (target.isValidIndex(savedIndex)) {
                        target.setCurrentIndex(savedIndex);
                    }
                }

                // Synchronize player state
                target.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service holds no playlist, so a service without one receives
            // target.
            audioService.setPlaylist(target);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * One Toast is kept and its text replaced, so repeated messages go through a single toast
     * instead of creating a new one each time.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means use the toolbar theme's text color; if the theme attribute is missing, toolbarColor
     * keeps its previous value, 0xdfffffff at first. The secondary text color is derived from the
     * same theme and toolbarColor. The play, pause and stop icons are then tinted with SRC_IN,
     * which keeps each icon's shape and replaces its color, and the title and time texts get the
     * same color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        toolbarTextColor = toolbarColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at the index, not a live
     * stream, and for a ringtone a phone radio; each failure ends with a long toast. On success
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for any type other than ringtone, notification
                        // or alarm; every call of setAsSound passes one of those three
                        // RingtoneManager constants.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // If a Wi-Fi-only device, reject ringtone setup
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Fire up the service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view on first use; while the layout has none, the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Makes the row current and asks the service to play it. The item comes from the adapter, so
     * with no adapter or no service yet only the local index changes. The playlist is handed over
     * before the play intent so TRACK_INDEX refers to it. When the service is not bound, the same
     * play intent is also used to bind, and updateNowPlaying then runs from onServiceConnected
     * instead of here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Update the service playlist and selected track
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            // Load item and play it
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
            startService(intent);

            // Force the title view to be looked up again
            trackTitleView = null;

            // Check for service bind
            if (!serviceBound) {
                // Service isn't bound, so bind it
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * statusText is written before the view lookup, so the text is kept for onSaveInstanceState
     * even when the view cannot be found.
     */
    private void setTrackTitle(String p_title) {
        this.statusText = p_title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(p_title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the failure toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * Lowercases Radio, so the result is radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays. The
     * playlist built here carries the id, the stored order, no repeat and the owning class, and is
     * handed to the manager through its static cache before the intent starts. The outcome arrives
     * as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        // Expand the playlist from the track resources
        Intent startIntent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1587981912_9767f96438.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1587981912_9767f96438_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Shoutcastradio_1587981912_9767f96438/radio_playlist_17";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Shoutcastradio_1587981912_9767f96438_PlaylistManager.setCachedPlaylist(builder.build());

        startIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1587981912_9767f96438_track_files);
        startIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1587981912_9767f96438_track_titles);
        startIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1587981912_9767f96438_track_descriptions);
        startIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1587981912_9767f96438_track_types);
        startIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Shoutcastradio_1587981912_9767f96438_playlist.json");
        startIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping the playlist
     * in afterwards, then scrolls to the saved position. With both a playlist and the service it
     * starts the launch track, or autoplays row 0, when the service is stopped or paused on a
     * different playlist; with neither pending it returns without clearing shouldAutoPlay. Before
     * the service binds it does no playback check, and onServiceConnected does it later.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_shoutcastradio_1587981912_9767f96438));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to old position
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(pendingAutoPlayIndex);
                }
                // The launch index is used up even when the service state blocked playback, and
                // shouldAutoPlay is cleared below as well, so a later call does not start row 0
                // instead.
                pendingAutoPlayIndex = -1;
            } else if (shouldAutoPlay) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * A named preference file, so the shuffle and repeat modes stored in it are the same whichever
     * activity opens that name.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev641680.app723642" + ".AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE wins; without one the order comes from the current playlist, then
     * from the service, then SEQUENTIAL. A stored string that is not a ShuffleMode name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        SharedPreferences prefs = getPlayerPrefs();
        String storedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode order = storedOrder != null ? Playlist.ShuffleMode.valueOf(storedOrder) : null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * getPreferences is this activity's own preference file; a missing listIndex scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int firstVisibleItem = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index. Nothing is stored before onCreate has
     * created the layout manager.
     */
    private void saveListPosition() {
        int position;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * Leaves the time text visible so a stop in the middle of a blink does not leave it hidden;
     * nothing happens before the time view is known.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is bound, a playlist exists and isSamePlaylist matches the
     * service's playlist; AudioServiceReceiver ignores every broadcast while it is false.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as able to write
     * settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Zeroes the seek bar, looking it up first, and shows 0:00; the Stopped broadcast uses it.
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

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as a device
     * without one, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media does not, so setAsSound refuses on it.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view while the playlist is rebuilt. Without the menu item
     * yet, refreshAnimating records the request and onCreateOptionsMenu calls back here once the
     * item exists.
     */
    private void startRefreshAnimation() {
        boolean animate;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            animate = false;
        } else {
            // Start once the menu item is available
            animate = true;
        }

        refreshAnimating = animate;
    }

    /**
     * Collapses the action view if the item exists and drops any deferred request, so a menu
     * created afterwards does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Does nothing unless the service plays this playlist. With a track it sets the title if the
     * title view is not bound, writes the position or 0:00, and while playing restarts the
     * one-second loop; without a track it shows 0:00. The buttons are updated last from the
     * service's playing state.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // Look up the title only when the view isn't bound yet
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // This starts the once-per-second progress loop; progressRunnable reschedules
                    // itself only while the service is still playing. A loop already posted is
                    // removed first, so only one runs.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes to the manager through its static cache, set before the SAVE intent starts
     * the service; the file name is the one onCreate loads from.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1587981912_9767f96438.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1587981912_9767f96438_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Shoutcastradio_1587981912_9767f96438_playlist.json");

        Shoutcastradio_1587981912_9767f96438_PlaylistManager.setCachedPlaylist(playlist);

        startService(startIntent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are dropped; any other row is played
     * as the context menu's play groups do.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics event
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as the group and the row position as the item ID, which is what
     * onContextItemSelected reads back. Track info is offered only for a non-null item, the
     * ringtone entry also needs a phone radio, and the other entries depend on their allowed
     * flags.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GET_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1587981912_9767f96438_activity_title);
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
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings result is handled here: with the permission now granted a pending
     * request is retried through requestSetAsSound, which can still ask for storage permission;
     * without it the request is dropped. Every result is still passed to super afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // We have update settings permission, so retry the request if needed
                if (pendingRequestType != REQUEST_NONE &&
                        pendingRingtoneType != REQUEST_NONE) {
                    requestSetAsSound(pendingRequestType, pendingRingtoneType);
                }
            } else {
                pendingRequestType = REQUEST_NONE;
                pendingRingtoneType = REQUEST_NONE;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Playback buttons go to the service as intents; previous and next move the service only when
     * it plays this playlist, and otherwise move this playlist's selection and redraw the list.
     * Shuffle flips between SEQUENTIAL and SHUFFLE, and repeat steps OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands over this screen's playlist and plays its current index, or 0
                    // without a playlist, whatever the service was playing before.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO; // Set player type

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop go to the service whichever playlist it is playing.
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter currentAdapter = this.recyclerView.getAdapter();
                    if (currentAdapter != null) {
                        currentAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter currentAdapter = this.recyclerView.getAdapter();
                    if (currentAdapter != null) {
                        currentAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // getPlaylistOrder reads the stored mode first, so the toggle follows the last
                // saved mode rather than only the playlist object.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // With no playlist the switch starts from OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    }

    /**
     * The item ID holds the row position set in onItemContextMenu and the group holds the action.
     * Track info stores the item and opens the loading dialog, whose onPrepareDialog starts the
     * lookup. Sound groups need their allowed flag, then go through the write-settings prompt or
     * straight to requestSetAsSound. Groups 11 to 19 download, cancel, play, pause, stop, reset or
     * delete a row's cached copy; any other group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // note that this ID doesn't correspond to the position in the list
        int contextIndex = menuItem.getItemId();
        if (contextIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        if (groupId == CONTEXT_MENU_GET_TRACK_INFO) {
            if (playlist != null) {
                // No index check is made here; the positions come from onItemContextMenu, which
                // added entries only for positions that passed isValidIndex.
                AudioItem item = playlist.getItem(contextIndex);
                if (item != null) {
                    // Save item
                    pendingTrackItem = item;
                    showDialog(DIALOG_LOADING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent;
        switch (groupId) {
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(CONTEXT_MENU_RINGTONE, contextIndex);
                    } else {
                        // Need to request write settings
                        requestWriteSettingsThenSet(CONTEXT_MENU_RINGTONE, contextIndex);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(CONTEXT_MENU_NOTIFICATION_SOUND, contextIndex);
                    } else {
                        // Need to request write settings
                        requestWriteSettingsThenSet(CONTEXT_MENU_NOTIFICATION_SOUND, contextIndex);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(CONTEXT_MENU_ALARM_SOUND, contextIndex);
                    } else {
                        // Need to request write settings
                        requestWriteSettingsThenSet(CONTEXT_MENU_ALARM_SOUND, contextIndex);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                // Share from the context menu uses describeItem for the row; a missing item or
                // playlist shows a toast and no chooser is opened.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(contextIndex);
                        if (item != null) {
                            String shareText = describeItem(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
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
                break;
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem item = playlist.getItem(contextIndex);
                    if (item != null && item.showsUrl() && !item.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep the play and load
                        // PendingIntents apart from each other and from earlier ones; with flags
                        // 0, a PendingIntent matching an existing one by intent and request code
                        // would return that one with its old extras.
                        int requestCode = IdGenerator.next();
                        String extraTitle = item.title;

                        Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", contextIndex);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1587981912_9767f96438_PlaylistManager.getPackagePrefix());

                        // Add title if there is one
                        if (extraTitle != null && !extraTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", extraTitle);
                        }

                        Intent loadIntent =
                                Shoutcastradio_1587981912_9767f96438_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1587981912_9767f96438_playlist.json");
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD intent carrying AUTOPLAY and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            // Analytics event
                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(contextIndex);
                    // Only URL items that are not live streams can be downloaded; other rows are
                    // ignored without a message.
                    if (item != null && item.showsUrl() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(contextIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:    // fallthrough
            case 15:
                playTrack(contextIndex);

                // Analytics event
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            // Pause and stop from the menu apply only to the row that is current in the playlist
            // the service plays; for any other row the choice does nothing.
            case 16:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(contextIndex)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(contextIndex)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the row being played, playback stops and its cache entry size is reset to 0 when
            // the cache service is bound; for any other row only the size reset happens, which
            // needs the cache service. The list is redrawn only when one of these was done.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(contextIndex)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setEntrySize(playlist.getUri(contextIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntrySize(playlist.getUri(contextIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete cached copy
                if (playlist != null) {
                    AudioItem item = playlist.getItem(contextIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView and its layout manager exist before any updateList, and saved track info is
     * read before the playlist load's maximum age is chosen. If the manager is already loading,
     * its broadcast delivers the playlist later; otherwise an expandable playlist is requested
     * from the manager and a static one is built from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Shoutcastradio_1587981912_9767f96438_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // setInflatedId(NO_ID) lets the root of radio_controls keep the id it has in its own
            // layout.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsView = musicControlsStub.inflate();
            if (controlsView == null) {
                // Hide button area on failed inflates
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Player control buttons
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

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // Track info that is showing or being loaded
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            // trackInfoActive is true when the dialog was showing or a lookup was in progress; it
            // forces the playlist load's maximum age to 0 below.
            trackInfoActive = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVE_TRACK_INFO_LOADING);
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);

            // Status text
            this.statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            // Refresh state
            this.refreshAnimating = savedInstanceState.getBoolean(SAVE_PROGRESS_PLAYLIST_REFRESHING);
            this.needRefreshAction = savedInstanceState.getBoolean(SAVE_REFRESH_ACTION_READY);
            this.playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Only a fresh launch reads AutoPlayTrack; a recreated screen gets the same launch
            // intent, and reading it again would play that track again.
            pendingAutoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // The launch track and autoplay apply only to a fresh launch, autoplay not to one from the
        // notification. Recreation and launches from the notification leave the playback alone.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // Get playlist to use
        if (!Shoutcastradio_1587981912_9767f96438_PlaylistManager.isLoading(this)) {
            // Expandable playlists go through the manager: LOAD asks for the saved file, and
            // PlaylistManagerReceiver receives the outcome and expands the playlist when loading
            // fails.
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1587981912_9767f96438_track_types, R.array.Shoutcastradio_1587981912_9767f96438_track_files);
            if (playlistExpandable) {
                // Playlist is expandable
                this.needRefreshAction = true;

                // An expanded playlist stays valid for one day, unless track info is on screen
                long maxAge = !showingTrackInfo && !trackInfoActive ? 86400000L : 0L;

                // 86400000 ms is 24 × 60 × 60 × 1000; the value travels as MAX_AGE_MILLISECS.
                Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1587981912_9767f96438.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1587981912_9767f96438_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Shoutcastradio_1587981912_9767f96438_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Playlist is static
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Shoutcastradio_1587981912_9767f96438/radio_playlist_17";
                builder = builder.fromResources(this, R.array.Shoutcastradio_1587981912_9767f96438_track_files, R.array.Shoutcastradio_1587981912_9767f96438_track_titles, R.array.Shoutcastradio_1587981912_9767f96438_track_descriptions, R.array.Shoutcastradio_1587981912_9767f96438_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                // updateList shows the static playlist at once; the service binds later from
                // onStart, so autoplay for this path happens in onServiceConnected.
                playlist = builder.build();

                updateList();
            }
        } else {
            // When the manager is already loading, a recreated screen keeps the expandable and
            // refresh flags it restored, and a fresh one computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1587981912_9767f96438_track_types, R.array.Shoutcastradio_1587981912_9767f96438_track_files);
                this.needRefreshAction = playlistExpandable;
            }

            // A rebuild already under way keeps the animation running until its broadcast stops
            // it.
            if (Shoutcastradio_1587981912_9767f96438_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Get starting rotation
            lastRotation = display.getRotation();
        }

        // The theme color applies first; onToolbarSwatchReady can repaint the controls later.
        applyToolbarColor(-1);
    }

    /**
     * Called by showDialog once per ID until removeDialog. The track info dialog's OK and cancel
     * clear showingTrackInfo so a recreated screen does not reopen it. Cancelling the loading
     * dialog cancels a running lookup and removes the dialog so the next one is built anew; with
     * no lookup running, the cancel just closes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_LOADING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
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
     * The share item becomes an always-visible action only when shareActionEnabled and is removed
     * otherwise. The refresh item is kept when needRefreshAction, held in refreshMenuItem and
     * given any deferred animation; otherwise the field is cleared so the animation methods skip
     * it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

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
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * onSaveInstanceState has already run by this point, so clearing pendingTrackItem here does
     * not take it out of the saved state.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items set the mode but report unhandled, so super also sees them, and repeat items
     * count as handled only with a playlist. Share uses the service's now-playing text unless it
     * is the no-track string, plus the current item's URI when it shows one, or else describeItem
     * of the current row, or else the app name. Example: now playing Tune on a URL item gives the
     * listening_to text for Tune, a space and the URI.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                // Analytics event
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position whenever the screen leaves the foreground, so restoreListPosition in
     * updateList can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog, including the re-show that restores managed dialogs after
     * recreation. For track info, each section's heading, divider and text appear only when its
     * text is non-empty. For the loading dialog it starts the lookup that fits pendingTrackItem,
     * which is how a lookup saved in the instance state restarts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String titleValue;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleValue = trackInfoTitle;
                        } else {
                            titleValue = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(titleValue);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scroll to the right position when we're fully rendered, otherwise the scroll won't work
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

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_LOADING_TRACK_INFO: {
                AudioItem currentItem = pendingTrackItem;
                if (currentItem != null) {
                    // For a live stream whose URI equals lastBadHtml, no scrape is started and the
                    // dialog opens straight away with empty stream info.
                    if (currentItem.type.isLiveStream()) {
                        // Check for new Shoutcast HTML file
                        if (isNewTrackHtml(currentItem.uri)) {
                            // Keep data around for retrieval
                            this.pendingTrackItem = currentItem;

                            // Start the shoutcast info scrape task
                            Shoutcastradio_1587981912_9767f96438StreamInfoListener handler = new Shoutcastradio_1587981912_9767f96438StreamInfoListener(this, currentItem);
                            StreamInfoTask shoutcastTask = new StreamInfoTask(handler);
                            trackInfoLoader = shoutcastTask;
                            shoutcastTask.execute(new String[]{currentItem.uri});
                        } else {
                            // An empty ShoutcastInfo object tells showTrackInfo() to not include stream information
                            showTrackInfo(currentItem, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingTrackItem = currentItem;
                        Shoutcastradio_1587981912_9767f96438TrackInfoListener handler = new Shoutcastradio_1587981912_9767f96438TrackInfoListener(this, currentItem);

                        // Assets open by path inside the app's assets, prefixed with the playlist
                        // folder when it is non-empty: folder radio and file a.mp3 give
                        // radio/a.mp3. An IOException from openFd clears the loader state and
                        // posts the fallback runnable for the item. Other items are read from
                        // their URI by StreamTrackInfoTask.
                        if (currentItem.isAsset()) {
                            MetadataLoader mediaMetadataLoader = new MetadataLoader(handler);
                            trackInfoLoader = mediaMetadataLoader;

                            try {
                                String originalPath = currentItem.uri;
                                String folderPath = playlist != null ? playlist.folder : null;

                                String fullPath;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    fullPath = folderPath + "/" + originalPath;
                                } else {
                                    fullPath = originalPath;
                                }

                                // Open and set file descriptor
                                mediaMetadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoLoader = null;
                                this.pendingTrackItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Shoutcastradio_1587981912_9767f96438TrackInfoFallbackRunnable(this, currentItem));
                                }
                            }
                        } else {
                            // Create stream info loader and start it
                            StreamTrackInfoTask streamInfoLoader = new StreamTrackInfoTask(handler);
                            trackInfoLoader = streamInfoLoader;

                            streamInfoLoader.execute(new String[]{currentItem.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the error runnable is
                    // posted instead of starting a task.
                    if (uiHandler != null) {
                        uiHandler.post(new Shoutcastradio_1587981912_9767f96438TrackInfoErrorRunnable(this));
                    }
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
     * pendingRingtoneType holds the row index stored by requestSetAsSound. A denied or empty
     * result does nothing, and the pending request is cleared in every case so onActivityResult
     * cannot retry it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = REQUEST_NONE;
        pendingRingtoneType = REQUEST_NONE;
    }

    /**
     * Ads are refreshed on return only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing, and otherwise the
     * key is left out so onCreate reads 0. pendingTrackItem is written only while a lookup is
     * running; the other values are written every time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info state
        if (pendingTrackItem != null) {
            outState.putParcelable(SAVE_TRACK_INFO_LOADING, pendingTrackItem);
        }

        outState.putString(SAVE_LAST_BAD_7_HTML, lastBadHtml);

        // If showing, save scroll position
        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(SAVE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(SAVE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

        outState.putBoolean(SAVE_PROGRESS_PLAYLIST_REFRESHING, this.refreshAnimating);
        outState.putBoolean(SAVE_REFRESH_ACTION_READY, this.needRefreshAction);
        outState.putBoolean(SAVE_PLAYLIST_EXPANDABLE, this.playlistExpandable);

        // Save dynamic data
        outState.putString(SAVE_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is pending, binds
     * the cache service unless it is bound, and registers the three receivers. The
     * updateNowPlaying call here acts only if the service is already connected, since a new bind
     * completes later in onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();

        audioQuality = PodcastPreferences.getPlayerMode(this);

        // Bind to player service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set broadcast listeners
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Register playlist receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.Shoutcastradio_1587981912_9767f96438.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587981912_9767f96438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587981912_9767f96438.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587981912_9767f96438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587981912_9767f96438.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache task, unbinds both services and unregisters the receivers. The cached views are
     * forgotten so they are looked up again after the next onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Shoutcastradio_1587981912_9767f96438_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Disconnect any cache task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        stopTitleBlink();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background alone; a controlColor of -1 makes
     * applyToolbarColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered while the screen is started, but takes no action on either the success or the
     * error broadcast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action needed at this time
            } else if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action)) {
                // No action needed at this time
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's cached
     * playlist with repeat set to OFF and the stored order, sync it with the service and show it;
     * LOADED also saves it, refreshes the toolbar and resumes the blink when paused. NOT_LOADED
     * falls back to expanding, and an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587981912_9767f96438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // forceStartPlayer is computed before the playlist field is replaced, so it
                // compares the service with the playlist shown until now: true when the service
                // has none or plays the same one.
                boolean forceStartPlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Force no-repeat on startup
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Get the playlist order as it is
                Playlist.ShuffleMode mode = getPlaylistOrder();

                // Nothing changes when the manager's cache holds no playlist.
                Playlist loadedPlaylist = Shoutcastradio_1587981912_9767f96438_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // Sync with the active player
                    syncPlaylistWithService(playlist);

                    updateList();
                    savePlaylist();

                    // Sync to service
                    if (forceStartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    // Update toolbar state
                    Shoutcastradio_1587981912_9767f96438.this.updateNowPlaying();

                    // Check for paused state
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587981912_9767f96438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist fails to load, expand it
                Shoutcastradio_1587981912_9767f96438.this.expandPlaylist();
            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587981912_9767f96438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean forceStartPlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Force no-repeat on startup
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Get the playlist order as it is
                Playlist.ShuffleMode mode = getPlaylistOrder();

                Playlist expandedPlaylist = Shoutcastradio_1587981912_9767f96438_PlaylistManager.getCachedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // Sync with the active player
                    syncPlaylistWithService(playlist);

                    updateList();

                    // Sync to service
                    if (forceStartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587981912_9767f96438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587981912_9767f96438.PlaylistManager.broadcast.ERROR".equals(action)) {
                String updateStatus = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (updateStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(updateStatus);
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
        }
    }

    /**
     * Updates the toolbar from audio service broadcasts, ignoring all of them unless the service
     * plays this playlist. Preparing shows the pause button and resets progress, Stopped resets
     * progress and blanks the title, Playing restarts the updates through updateNowPlaying, and
     * Paused starts the blink; the list is then redrawn so the rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle broadcasts while this playlist is the active one
            if (!Shoutcastradio_1587981912_9767f96438.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing: {
                        if (audioService != null) {
                            Shoutcastradio_1587981912_9767f96438.this.setTrackTitle(Shoutcastradio_1587981912_9767f96438.this.audioService.getNowPlayingText());
                        }

                        Shoutcastradio_1587981912_9767f96438.this.updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();

                        Shoutcastradio_1587981912_9767f96438.this.updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // The title is blanked only when it holds something other than the
                        // no-track string, so that string stays on screen after a stop.
                        if (Shoutcastradio_1587981912_9767f96438.this.statusText != null &&
                                !Shoutcastradio_1587981912_9767f96438.this.statusText.equals(Shoutcastradio_1587981912_9767f96438.this.getString(R.string.no_track))) {
                            // Clear title immediately
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Shoutcastradio_1587981912_9767f96438.this.updateNowPlaying();

                        // Toolbar button
                        Shoutcastradio_1587981912_9767f96438.this.updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        Shoutcastradio_1587981912_9767f96438.this.updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Update adapter to show playing state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    // No SeekBar, so just update the time
                    int progress = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track string. While the service is
                // stopped, a real title is replaced by an empty one unless the title already reads
                // no-track, in line with the Stopped case.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");

                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // Keep the title blank while stopped
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to handle
            } else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Raw AsyncTask whose doInBackground reads the activity's fields from a worker thread through
     * outerActivity. It brings the playlist's cache entries in line with disk and playback and
     * returns true when it changed any; onPostExecute then redraws the list unless the task was
     * cancelled. The loops check isCancelled between items so onStop can end them early.
     */
    final class RadioCacheTask extends AsyncTask {
        Shoutcastradio_1587981912_9767f96438 outerActivity;

        @Override
        protected final Object doInBackground(Object[] p_args) {
            Playlist target = outerActivity.playlist;
            boolean changed = false;

            if (target != null && outerActivity.audioCacheService != null) {
                // Without available storage verifyCache is false, so every entry flagged cached is
                // unflagged and every DOWNLOADED entry is reset to NONE, since no file can be
                // confirmed.
                boolean verifyCache = DeviceStatus.isStorageAvailable();
                // Queued downloads are started only while the network is available.
                boolean downloadQueued = DeviceStatus.isNetworkAvailable();

                if (outerActivity.audioService != null) {
                    boolean isCurrentPlaylist = outerActivity.playlist.isSamePlaylist(outerActivity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty(), and isCurrentTrack is used only together with
                    // isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? outerActivity.audioService.getCurrentItem() : AudioItem.empty();

                    final int playlistSize = outerActivity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem item = outerActivity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (outerActivity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = outerActivity.audioCacheService.getCacheItem(uri);

                                // A cached flag stays only when the file is confirmed; a
                                // DOWNLOADED entry without the flag gets the flag if the file
                                // exists and is otherwise reset to NONE. Example: entry flagged
                                // cached, storage available, file deleted: the flag is cleared and
                                // changed becomes true.
                                if (cacheItem.cached) {
                                    // Mark as uncached unless the cached file is confirmed to exist
                                    if (!(verifyCache && outerActivity.hasCachedFile(cacheItem.fileName))) {
                                        outerActivity.audioCacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item is not marked cached, so fix up the 'downloaded' state
                                    if (verifyCache && outerActivity.hasCachedFile(cacheItem.fileName)) {
                                        outerActivity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        outerActivity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // A QUEUED entry is downloaded when the network is up and the item
                                // is a URL that is not a live stream; a PLAYING or STREAMING entry
                                // that is not the service's current track is set to STOPPED.
                                final CacheItem.CacheState state = cacheItem.state;
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.showsUrl() && !item.type.isLiveStream()) {
                                        outerActivity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // Track is no longer playing
                                    outerActivity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update state for current track
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (outerActivity.audioService.isPlaying()) {
                                    if (outerActivity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!outerActivity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                outerActivity.audioCacheService.setEntryStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Service isn't running, so only check for files that need to be marked uncached
                    final int playlistSize = outerActivity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem item = outerActivity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;

                            if (outerActivity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = outerActivity.audioCacheService.getCacheItem(uri);

                                // Same flag rules as the branch above, without downloads or
                                // playback states, since no service is bound.
                                if (cacheItem.cached) {
                                    if (verifyCache && outerActivity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    outerActivity.audioCacheService.setEntryFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (verifyCache && outerActivity.hasCachedFile(cacheItem.fileName)) {
                                        outerActivity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        outerActivity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (outerActivity.playlist != null) {
                AudioCacheService cacheService = outerActivity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread, which is why the adapter is touched here and not in
         * doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean somethingChanged = (Boolean) result;

            if (!isCancelled() && somethingChanged && outerActivity.recyclerView != null) {
                final RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
