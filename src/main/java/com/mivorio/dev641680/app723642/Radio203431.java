/*
 * An Android screen that lists a radio playlist, plays its entries through a bound audio service
 * and manages per-track downloads through a bound audio cache service. onCreate either builds the
 * playlist from resource arrays or asks the playlist manager service to load it from a JSON file.
 * onStart binds both services and registers local broadcast receivers. The audio connection then
 * reconciles this screen's playlist with the one the service already holds and may auto-start
 * playback. Service and manager broadcasts drive the play controls, time display, title and list
 * rows, and onStop saves the playlist, unbinds and unregisters. Context-menu entries open a
 * two-stage track-info dialog, set ringtone, notification or alarm sounds after permission checks,
 * share, and start, cancel or delete cached downloads.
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
import android.media.AudioManager;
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
 * Serves as the click listener for the control buttons and as both item-click and context-menu
 * listener of the PlaylistAdapter that refreshTrackList creates with this instance.
 */
public class Radio203431 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent is
     * reachable under the "material" key.
     */
    private static MivorioActivity.ThemeChecker parentPolicy = new MivorioActivity.ThemeChecker();

    /**
     * Holds the last toolbar swatch that was not -1, which onToolbarSwatchReady paints behind the
     * music controls.
     */
    private int toolbarSwatch;

    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing so that
     * onSaveInstanceState can store it, and Stopped and NOW_PLAYING_TEXT handling compare it with
     * the no_track string.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so almost every
     * method checks it for null before calling into the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Cache binding flag, set on connect and cleared on disconnect or in onStop, so that onStart
     * does not bind the cache service twice.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A fresh task is created on each cache-service connection and cancelled in onStop, so at most
     * one sync runs per bind.
     */
    private Radio203431.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Content of the track-info dialog (id 2). It is filled by setTrackInfo, read in
     * onPrepareDialog and written to the saved-state bundle, so that the dialog can be rebuilt
     * with the same text and scroll offset after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up. While it is non-null, onSaveInstanceState stores it
     * under "GettingTrackInfo" and onCreate treats the lookup as in progress.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose URI equals this value skips the stream-info lookup in onPrepareDialog
     * and gets the info dialog with empty Shoutcast data.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed by
     * whichever of onServiceConnected or refreshTrackList first has both a playlist and a service.
     */
    private boolean autoStartPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh action, and null again when that action is
     * removed. startRefreshProgress defers through startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-spinner request made before the options menu existed. onCreateOptionsMenu
     * honours it, and it is saved across configuration changes.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set only when the
     * playlist can be expanded by the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onCreate restores it, which also disables the one-day cache age for the
     * playlist load.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. onServiceConnected may swap it for the service's own instance when
     * both describe the same playlist, so that index and state changes are shared.
     */
    private Playlist playlist;
    private CacheCallbacks pendingInfo;
    /**
     * Looked up lazily only in the Stopped branch and reset to null in onStop. The progress
     * runnable and POSITION_CHANGED both cope with it being null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stays -1 until onCreate fills it with the app-name resource id. Share actions use it for the
     * fallback text when there is nothing else to share.
     */
    int themeId;

    /**
     * permissionRequestCode holds the menu group (1 to 3) and pendingRingtoneType holds the track
     * index while a permission round-trip is open. -1 in either means nothing is pending.
     */
    private int permissionRequestCode;
    private int pendingRingtoneType;
    private PlayerMode playbackMode;
    /**
     * One toast reused by showToast, so a new message replaces the text of the visible toast
     * instead of queueing another one.
     */
    private Toast statusToast;

    /**
     * themeColor tints the play, pause and stop icons and the title and time text. secondaryColor
     * is derived from it through the toolbar theme.
     */
    private int themeColor;
    private int secondaryColor;
    /**
     * serviceBindRequested stops a second bindService call while a bind is still waiting for its
     * connection callback. onStop resets both flags after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Each of these flags gates one context-menu entry in onItemContextMenu, and the matching case
     * in onContextItemSelected checks the same flag again.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    private boolean titleVisible;
    /**
     * Created in the constructor, which for an activity runs on the main thread, so the runnables
     * posted from track-info callbacks run on the UI thread.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * A track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start. -1
     * means none, and it is consumed once, either on service connection or in refreshTrackList.
     */
    private int autoPlayTrack;

    private ServiceConnection audioConnection;

    private ServiceConnection cacheConnection;
    /**
     * Toggles the time display between visible and invisible while playback is paused. Preparing,
     * Stopped and Playing states stop it and make the view visible again.
     */
    private BlinkTimer titleBlinker;

    /**
     * Redraws the position once and reposts itself after 1000 ms for as long as the service
     * reports playing, so a pause or stop ends the loop by itself.
     */
    private Runnable progressUpdater;

    /**
     * Only sets defaults and builds the callbacks; no view or service is touched before onCreate.
     * The anonymous classes below capture this activity and read its fields when they fire.
     */
    public Radio203431()
    {
        super();
        themeId = -1;
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
        playbackMode = PlayerMode.STREAM;
        statusToast = null;
        themeColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = false;
        showShareAction = false;
        titleVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is this app's ServiceBinder, and the service comes from its
                // serviceReference. audioService can still be null here, which the checks below
                // allow for.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                // Runs before the playlists are reconciled, so it reflects whatever the service
                // held at bind time; isServicePlayingPlaylist inside it keeps it from drawing
                // another playlist's track.
                updateNowPlayingUi();
                // A paused service only matters when it holds this screen's playlist. In that case
                // the time display blinks, as it does on every pause.
                if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
                if (playlist != null && audioService != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // A service playlist that is non-empty but describes a different playlist is
                    // left alone, so binding never takes over playback belonging to another
                    // screen.
                    if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(audioServicePlaylist))
                        {
                            // Adopting the service's instance means the list, the index and the
                            // playback state that later calls read are the same object the service
                            // advances. playerType 3 matches the PLAYER_TYPE extra this screen
                            // sends everywhere else.
                            playlist = audioServicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistadapter != null)
                                playlistadapter.setPlaylist(audioServicePlaylist);
                        }
                    } else
                    {
                        // A service with no playlist, or an empty one, is handed this screen's
                        // playlist so that the play and next controls act on it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit track from the launching intent wins over auto-start. It plays
                    // even if something else is playing, and the early return leaves both requests
                    // consumed.
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoStartPending = false;
                        return;
                    }
                    if (autoStartPending)
                    {
                        // Auto-start never interrupts playback: it needs a stopped service, or one
                        // paused on another playlist.
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                            playTrackAt(0);
                        autoStartPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                // Sets the current cache file first and then merges this screen's cache file into
                // it, before the sync task reads any entries.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAdditionalCache("Radio203431_cache.dat");
                // The activity field must be set before execute, because doInBackground
                // dereferences it straight away on the background thread.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio203431.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                pendingInfo = null;
            }
        };
        titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the text blinks without its space
                // collapsing. Two ticks bring the view back to where it started, because
                // titleVisible flips on each run.
                if (currentTimeView != null)
                {
                    int visibility;
                    if (titleVisible)
                        visibility = 0;
                    else
                        visibility = 4;
                    currentTimeView.setVisibility(visibility);
                    titleVisible = !titleVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // A position of -1 means the service has none, and the display then shows "0:00".
                // The repost is attached to the seek bar when there is one and to the time view
                // otherwise.
                if (audioService != null)
                    if (seekBar != null)
                    {
                        int position = audioService.getPosition();
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setTimeDisplay(TimeFormatter.format(position));
                        } else
                        {
                            seekBar.setProgress(position);
                            setTimeDisplay("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    } else
                    {
                        int position = audioService.getPosition();
                        if (position != -1)
                        {
                            setTimeDisplay(TimeFormatter.format(position));
                        } else
                        {
                            setTimeDisplay("0:00");
                        }
                        if (audioService.isPlaying())
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
            }
        };
    }

    /**
     * Builds "Title (Artist, Album, Year)", leaving out missing parts and the brackets when all
     * three are missing. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)"; album "B" with year "1999" and no artist gives "Song (B, 1999)". The URI
     * is appended after a space when the item shows URLs. An empty title falls back to the URI
     * alone, and a null item gives "". The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String titleText = item.title;
            if (titleText != null && titleText.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                if (hasArtist || hasAlbum || hasYear)
                {
                    titleText = (new StringBuilder(String.valueOf(titleText))).append(" (").toString();
                    if (hasArtist)
                    {
                        titleText = (new StringBuilder(String.valueOf(titleText))).append(artist).toString();
                        if (hasAlbum)
                            titleText = (new StringBuilder(String.valueOf(titleText))).append(", ").append(album).toString();
                        if (hasYear)
                            titleText = (new StringBuilder(String.valueOf(titleText))).append(", ").append(year).toString();
                    } else
                    if (!hasAlbum)
                    {
                        if (hasYear)
                            titleText = (new StringBuilder(String.valueOf(titleText))).append(year).toString();
                    } else
                    {
                        titleText = (new StringBuilder(String.valueOf(titleText))).append(album).toString();
                        if (hasYear)
                            titleText = (new StringBuilder(String.valueOf(titleText))).append(", ").append(year).toString();
                    }
                    titleText = (new StringBuilder(String.valueOf(titleText))).append(")").toString();
                }
                if (item.showsUrl())
                {
                    if (titleText.length() > 0)
                        titleText = (new StringBuilder(String.valueOf(titleText))).append(" ").toString();
                    text = (new StringBuilder(String.valueOf(titleText))).append(item.uri).toString();
                } else
                {
                    text = titleText;
                }
            } else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] {
            text
        });
    }

    /**
     * menuGroup selects the menu group (1 ringtone, 2 notification, 3 alarm) and trackIndex is the
     * playlist index. Both are stored first because the permission round-trip finishes in other
     * callbacks that read the fields back. Every exit that does not wait on the user resets them
     * to -1.
     */
    private void setSoundWithPermission(int menuGroup, int trackIndex)
    {
        permissionRequestCode = menuGroup;
        pendingRingtoneType = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only while the storage
        // permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // When the platform says a rationale should be shown, the user first sees an
            // explanation, and only the positive button goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                        // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. The
                        // request code passed on is the menu group, which
                        // onRequestPermissionsResult maps back to a sound type.
                        case -2:
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                            return;

                        case -1:
                            ActivityCompat.requestPermissions(Radio203431.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, permissionRequestCode);
                            return;

                        default:
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
                return;
            }
            // The pending fields stay set on this path, because onRequestPermissionsResult reads
            // pendingRingtoneType to know which track to use.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, menuGroup);
            return;
        }
        // Menu groups map to sound types 1 (ringtone), 2 (notification) and 4 (alarm), the same
        // values getSoundTypeName accepts; group 3 becomes type 4.
        switch (menuGroup)
        {
        case 1:
            setSound(trackIndex, 1);
            break;

        case 2:
            setSound(trackIndex, 2);
            break;

        case 3:
            setSound(trackIndex, 4);
            break;

        default:
            break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * The task fields are cleared at once, but all dialog work is posted to the handler so it runs
     * on the UI thread. There the progress dialog (id 3) is removed, the texts are filled, the
     * scroll offset is reset and the info dialog (id 2) is shown; onPrepareDialog then copies the
     * fields into its views.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Entry point for a finished Shoutcast lookup. It goes through showTrackInfoDialog so that the
     * UI work happens on the handler's thread.
     */
    void onShoutcastInfoLoaded(AudioItem item, ShoutcastInfo info)
    {
        showTrackInfoDialog(item, info);
    }

    // Clears the finished lookup, as showTrackInfoDialog does.
    void resetTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    // New texts start at the top of the dialog.
    void prepareForTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    void taskSucceeded()
    {
        removeDialog(2);
    }

    /**
     * The mode is written to both the screen's and the service's playlist objects, which may be
     * the same instance, and is stored under PLAYLIST_MODE with a synchronous commit. Menu callers
     * pass a null message so that no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist servicePlaylist;
        SharedPreferences.Editor editor;
        SharedPreferences prefs;
        if (playlist != null)
            playlist.shuffleMode = mode;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        editor = null;
        prefs = getPlayerPrefs();
        if (prefs != null)
            editor = prefs.edit();
        if (editor != null)
        {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the mode through its setter rather than through the playlist field. The
     * value is stored under REPEAT_MODE with the same synchronous commit as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
            editor = prefs.edit();
        if (editor != null)
        {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by reference, so only that exact object counts as "no
        // stream data" and gets the plain-title branch.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line and the
            // song, for example "Station" + separator + separator + "Song". Without one, it is the
            // item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Builds five lines: online or offline status (any non-zero status counts as online),
            // current and unique listeners, peak listeners, maximum listeners and bitrate,
            // separated by the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked here, so onPrepareDialog hides those three rows for
        // every track shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. Back or
     * outside-touch dismissal goes to the separate cancel listener, so each exit path can clear
     * the pending state.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service is playing this screen's playlist; otherwise
     * the play button is shown. View.GONE (8) and VISIBLE (0) let the two buttons share one slot.
     * Both are looked up lazily the first time.
     */
    private void updatePlayControls(boolean playing)
    {
        boolean showPause;
        if (playing && isServicePlayingPlaylist())
            showPause = true;
        else
            showPause = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    /**
     * Resolves the file through the cache service's entry path and checks that it exists on disk.
     * It is false when the cache service is unbound or the name is null or empty.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getEntryPath(fileName)).exists();
    }

    /**
     * A null URI counts as not different, so a live stream without a URI takes the empty-info path
     * in onPrepareDialog.
     */
    private boolean isDifferentFromLastHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The positive button opens the system write-settings screen for this package with request
     * code 50. The pending fields stay set so that onActivityResult can resume at
     * setSoundWithPermission; the negative button and cancel clear them.
     */
    private void requestWriteSettingsPermission(int menuGroup, int trackIndex)
    {
        permissionRequestCode = menuGroup;
        pendingRingtoneType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                case -2:
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                    return;

                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place. If the service holds no
     * playlist, the new one is simply set. If it holds a different playlist, the method returns
     * without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Only when the service holds another object that describes the same playlist does
                // the current index need recovering. If it holds this screen's own object, only
                // the playback state is copied.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // If the service playlist's index already points at the playing item, that
                    // index is reused on the new list. Otherwise the playing item is searched in
                    // the new list, first as an item and then by URI. For example, index -1 and a
                    // playing item whose URI sits at position 2 of the new list give index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state so that list rows drawn from the new
                // playlist show the right play or pause marker.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * A color of -1 means the color is derived from the toolbar theme's text color. If the theme
     * has no toolbar theme attribute, themeColor keeps its earlier value. SRC_IN keeps each icon's
     * shape and replaces its color.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        } else
        {
            themeColor = color;
        }
        // The secondary color starts as the main color and is replaced by the theme's secondary
        // text color only when a toolbar theme exists.
        secondaryColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(themeColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(themeColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony present for a ringtone (type 1). Each failure shows a long toast. The
     * work itself is done by SetRingtoneService, which gets the item, the playlist folder and the
     * sound type, and reports back through local broadcasts.
     */
    private void setSound(int trackIndex, int soundType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getSoundTypeName(soundType)
                        }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
            getSoundTypeName(soundType)
        }), Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is found lazily because the controls come from a ViewStub inflated in
     * onCreate.
     */
    private void setTimeDisplay(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Moves the screen's cursor first, so that a failed start still leaves the row selected.
     * Playback needs both an adapter item and a bound service.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play command goes to the service as an intent action carrying TRACK_INDEX.
            // startService makes the service run as a started service and not only while it is
            // bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes the next updateNowPlayingUi fetch the service's
            // now-playing text again, since it only sets the title when this view is null.
            titleView = null;
            // When the service is not yet bound, the same intent is used to bind. The connection
            // callback then updates the UI, so the immediate update is skipped.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives in saved state even when
     * the view is not there.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Accepts only 1, 2 and 4, matching the types setSoundWithPermission and
     * onRequestPermissionsResult pass; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        if (soundType == 1)
            return getString(R.string.ringtone);
        if (soundType == 2)
            return getString(R.string.notification_sound);
        if (soundType == 4)
            return getString(R.string.alarm_sound);
        else
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
    }

    /**
     * Produces "radio_event": "Radio" plus "_event", lowercased.
     */
    private static String getEventName()
    {
        return (new StringBuilder("Radio")).append("_event").toString().toLowerCase();
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A named, empty
     * playlist descriptor is handed over through the manager's static setter, then an EXPAND
     * request with the array ids and file name follows. The reply arrives in
     * PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, and both stop the spinner started
     * here.
     */
    private void loadDefaultPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio203431_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio203431/radio_playlist_21";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio203431_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Radio203431_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio203431_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio203431_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio203431_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203431_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file itself, which is why
        // the PLAYLIST_EXPANDED handler does not save.
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as both listeners; later calls only
     * swap its playlist. The saved scroll position is then restored. A pending auto-play request
     * is consumed only once a service is bound.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio203431));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            // Auto-play follows the same rule as the connection callback: it starts only if the
            // service is stopped, or paused on another playlist. For example, a service paused on
            // this same playlist keeps its pause, and autoPlayTrack is still cleared.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // With nothing pending, the method returns early, so autoStartPending is left
                // untouched.
                if (!autoStartPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }
            autoStartPending = false;
        }
    }

    /**
     * A private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE values written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPlayerPrefs()
    {
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The mode of this screen's playlist, else the service's, else SEQUENTIAL. A saved
        // PLAYLIST_MODE is not read here.
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
            if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Reads this activity's own preferences. With no saved value, it scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, so 0 is stored instead. The playlist's state and current index are saved
     * alongside when a playlist exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences.Editor editor = null;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
                editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whatever its state: paused and stopped count
     * too. Most UI updates use it to ignore another playlist's playback.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23, writing system settings needs a separate user grant that
     * Settings.System.canWrite reports. Below that level, it is treated as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager is treated as
     * having telephony, so the ringtone entry stays available.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, the only state accepted for saving
     * sounds.
     */
    private static boolean isStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. Before the menu
     * exists, the request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        } else
        {
            startProgressWhenReady = true;
            return;
        }
    }

    /**
     * Also drops any parked request, so a menu built later does not start a spinner for work that
     * has already ended.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is only refreshed when
     * titleView is null, the time comes from the service's position with -1 shown as "0:00", and
     * the progress loop is started one second later while playing.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isServicePlayingPlaylist())
        {
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack)
            {
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String time;
                if (position != -1)
                    time = TimeFormatter.format(position);
                else
                    time = "0:00";
                setTimeDisplay(time);
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            } else
            {
                setTimeDisplay("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Hands the in-memory playlist to the manager through its static setter, then sends SAVE with
     * the same file name that LOAD reads.
     */
    private void savePlaylistToService()
    {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.action.SAVE", null, this, Radio203431_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203431_playlist.json");
        Radio203431_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position and its group id selects the action, and
     * onContextItemSelected decodes both. The track-info entry appears only when the item exists,
     * and the ringtone entry needs telephony as well as its flag.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio203431_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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

    /**
     * Delegates to the shared ThemeChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentPolicy.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The result code is not used,
     * because canWriteSettings checks the grant directly. On a grant, the flow resumes at the
     * storage-permission step with the stored group and track; otherwise the pending values are
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1)
                    setSoundWithPermission(permissionRequestCode, pendingRingtoneType);
            } else
            {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                // Play hands this playlist to the service and sends the play action with the
                // playlist's current index, or 0 with no playlist, and player type 3.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    else
                        trackIndex = 0;
                    playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (viewId == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else
            if (viewId == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else
            if (viewId == R.id.prev)
            {
                // When the service holds this playlist, the service moves the track. Otherwise
                // only the local cursor moves and the list is redrawn, and nothing starts playing.
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (viewId == R.id.next)
            {
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (viewId == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as shuffle being on, so the tap switches
                // it back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else
            if (viewId == R.id.indicator_repeat)
            {
                // The switch is on the playlist's current mode, so each tap moves from OFF to
                // ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;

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
     * The item id carries the track position set in onItemContextMenu, and -1 marks items this
     * screen did not add, which go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(menuItem);
        int group = menuItem.getGroupId();
        // Group 6 only shows the progress dialog (id 3). The lookup itself starts in
        // onPrepareDialog for that id.
        if (group == 6)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (group)
        {
        // The write-settings grant is checked before storage permission. If it is missing,
        // onActivityResult resumes at setSoundWithPermission once it is granted, so both
        // permissions are in place before SetRingtoneService starts.
        case 1:
            if (ringtoneEnabled)
                if (canWriteSettings())
                    setSoundWithPermission(1, trackIndex);
                else
                    requestWriteSettingsPermission(1, trackIndex);
            break;

        case 2:
            if (notificationEnabled)
                if (canWriteSettings())
                    setSoundWithPermission(2, trackIndex);
                else
                    requestWriteSettingsPermission(2, trackIndex);
            break;

        case 3:
            if (alarmEnabled)
                if (canWriteSettings())
                    setSoundWithPermission(3, trackIndex);
                else
                    requestWriteSettingsPermission(3, trackIndex);
            break;

        case 4:
            if (shareEnabled)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // The share text comes from buildNowPlayingText for the selected row, with
                        // the app-name text used when it is empty.
                        String shareText = buildNowPlayingText(item);
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to, new Object[] {
                                AppInfo.getAppName(this, themeId)
                            });
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                    startActivity(intent);
            }
            break;

        // Group 11 downloads the item and plays it afterwards. The play request is wrapped in a
        // PendingIntent that carries the track index, playlist id, manager prefix, title and a
        // second PendingIntent that reloads the playlist file, so it can be fired later without
        // this activity. Live streams and non-downloadable items are skipped.
        case 11:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    // Separate request codes from IdGenerator keep the load and play
                    // PendingIntents from matching each other or earlier ones, since a
                    // PendingIntent's identity includes its request code.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX", Radio203431_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
                    Intent loadIntent = Radio203431_PlaylistManager.createLoadIntent(this, "Radio203431_playlist.json");
                    playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null)
                    {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the URI, the autoplay flag and the PendingIntent starts the cache
                        // service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Group 12 downloads without autoplay, with the same direct-call or intent fallback. Group
        // 13 can only cancel through a bound cache service.
        case 12:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(item.uri);
                    } else
                    {
                        Intent downloadIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
            }
            break;

        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                    audioCacheService.cancelDownload(item.uri);
            }
            break;

        case 14:
        case 15:
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause (group 16) and stop (group 17) act only when the row is the current track of the
        // playlist the service holds; otherwise the selection is ignored.
        case 16:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Group 18 stops playback first when the row is playing, then sets the cache entry size to
        // 0. The list is redrawn only if something changed.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null)
                        audioCacheService.setEntrySize(playlist.getUri(trackIndex), 0);
                    changed = true;
                } else
                if (audioCacheService != null)
                {
                    audioCacheService.setEntrySize(playlist.getUri(trackIndex), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Group 19 deletes the cached file, directly or through a DELETE intent when the cache
        // service is not bound.
        case 19:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteFile(item.uri);
                    } else
                    {
                        Intent deleteIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Setup order: inflate the controls, wire the buttons and the list, restore saved state, read
     * the launch intent, then obtain the playlist. Colors are applied last, once all tinted views
     * exist.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio203431_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady later looks up.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(8);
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
        // The RecyclerView is assumed present; later code calls recyclerView.getAdapter() without
        // a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
            themeId = AppInfo.getAppNameResId(this);
        boolean gettingTrackInfo;
        // gettingTrackInfo becomes true when the track-info dialog was showing or a lookup was in
        // progress, and it later shortens the playlist cache age.
        if (bundle != null)
        {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // These keys must match onSaveInstanceState exactly, including the "LastBad7Html"
            // spelling.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // The AutoPlayTrack extra is honoured only on a fresh start, so a rotation does not
            // replay the track.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            fromNotification = false;
        }
        autoStartPending = bundle == null && !fromNotification;
        // A load already running in the manager, for example across a rotation, is not started
        // again; its broadcast will still reach the receiver registered in onStart.
        if (!Radio203431_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio203431_track_types, R.array.Radio203431_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. While a track-info dialog is being restored or fetched,
                // a maximum age of 0 is passed instead.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.action.LOAD", null, this, Radio203431_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203431_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else
            {
                // A playlist that is not expandable is built at once from the four resource arrays
                // and shown without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio203431/radio_playlist_21";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio203431_track_files, R.array.Radio203431_track_titles, R.array.Radio203431_track_descriptions, R.array.Radio203431_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else
        {
            // Only on a fresh start are the expandable and refresh flags recomputed; after
            // recreation they come from the bundle. A running expansion resumes the spinner.
            if (bundle == null)
            {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio203431_track_types, R.array.Radio203431_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Radio203431_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Applies colors derived from the theme. onToolbarSwatchReady applies them again once a
        // swatch is known.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
     * runs on every show, which is where content is filled and the lookup is started.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            // trackInfoView is kept so that onPrepareDialog can fill its rows and
            // onSaveInstanceState can read its scroll offset. OK and cancel clear showingTrackInfo
            // so the dialog is not restored later.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling cancels the running lookup and removes dialog 3, so a later request
            // builds a fresh progress dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar with its icon; without
        // showShareAction the item is removed.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(2);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner request parked
        // earlier is started now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup is cancelled and the service reference dropped, so that late callbacks find no
     * task and no service.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The scroll position is saved first, so the list returns to it when the reloaded playlist
        // is shown.
        case R.id.refresh:
            saveListPosition();
            loadDefaultPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        // The service's now-playing text is preferred unless it equals the no_track string, with
        // the URI added when the item shows URLs. Otherwise the screen's current item is used, and
        // an empty result falls back to the app-name text.
        case R.id.share:
            String shareText = "";
            if (audioService != null && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, new Object[] {
                        nowPlaying
                    });
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUrl())
                {
                    if (shareText.length() > 0)
                        shareText = (new StringBuilder(String.valueOf(shareText))).append(" ").toString();
                    shareText = (new StringBuilder(String.valueOf(shareText))).append(currentItem.uri).toString();
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            String sentText;
            if (shareText.length() == 0)
                sentText = getString(R.string.listening_to, new Object[] {
                    AppInfo.getAppName(this, themeId)
                });
            else
                sentText = shareText;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", sentText);
            startActivity(intent);
            handled = true;
            break;

        // The shuffle entries return false after setting the mode, so the superclass also sees the
        // selection.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Saves the list position on every pause, so restoreListPosition has a value after the
     * playlist is refreshed.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, Shoutcast, description) shows its heading,
     * divider and text only when its text is non-empty, and is set to View.GONE (8) otherwise. For
     * dialog 3, the lookup for pendingTrackItem is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(0);
                    if (artistLine != null)
                        artistLine.setVisibility(0);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(8);
                    if (artistLine != null)
                        artistLine.setVisibility(8);
                    if (artistText != null)
                        artistText.setVisibility(8);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(0);
                    if (albumLine != null)
                        albumLine.setVisibility(0);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(8);
                    if (albumLine != null)
                        albumLine.setVisibility(8);
                    if (albumText != null)
                        albumText.setVisibility(8);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(0);
                    if (yearLine != null)
                        yearLine.setVisibility(0);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(8);
                    if (yearLine != null)
                        yearLine.setVisibility(8);
                    if (yearText != null)
                        yearText.setVisibility(8);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(0);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(0);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(8);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(8);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(8);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(0);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(0);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so that it runs after the dialog has laid out
                            // its text; an immediate scrollTo would be clamped to the empty view.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(8);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(8);
                    if (descriptionText != null)
                        descriptionText.setVisibility(8);
                }
                return;
            }
        } else
        if (id == 3)
        {
            // Live streams use a stream-info lookup, asset items read metadata from the packaged
            // file, and everything else is fetched from its URI. Each task reports back through a
            // callback built on this activity and item.
            AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream whose URI matches lastBadHtml goes straight to the dialog with
                    // ShoutcastInfo.empty() and makes no network request.
                    if (isDifferentFromLastHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                Radio203431TrackInfoLoadedCallback callback = new Radio203431TrackInfoLoadedCallback(this, item);
                if (item.isAsset())
                {
                    MetadataLoader metadataLoader = new MetadataLoader(callback);
                    trackInfoTask = metadataLoader;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder plus the file name, for example
                        // "music" and "a.mp3" give "music/a.mp3"; a null or empty folder leaves
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        metadataLoader.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the lookup state is cleared and a
                        // fallback runnable is posted to the handler in place of a task result.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new TrackInfoFallbackRunnable(this, item));
                        return;
                    }
                }
                StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(callback);
                trackInfoTask = streamTrackInfoTask;
                streamTrackInfoTask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // Without a pending item, an error runnable is posted so the progress dialog does not
            // wait forever.
            if (handler != null)
                handler.post(new Radio203431TrackInfoErrorRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups from setSoundWithPermission, mapped to sound types
     * 1, 2 and 4. grantResults can be empty when the request is interrupted, so the length is
     * checked. The pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setSound(pendingRingtoneType, 1);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setSound(pendingRingtoneType, 2);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setSound(pendingRingtoneType, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Ads are refreshed on restart only for expandable playlists.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
            AdManager.refresh();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the reads in onCreate. The scroll offset is captured only while the info
     * dialog is showing; otherwise the last stored offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service (with player type 3) unless a bind is already done or pending, binds
     * the cache service, and registers the three receivers. LocalBroadcastManager keeps these
     * broadcasts inside the app process, and the null checks prevent registering twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // Refreshes the controls at once instead of waiting for the next state broadcast.
        updateNowPlayingUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache sync, unbinds both services, unregisters all receivers, and drops view
     * references the UI code looks up again later.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio203431_PlaylistManager.isSaving(this))
            savePlaylistToService();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A swatch of -1 means none is available and leaves the controls' background alone. The text
     * color goes to applyThemeColor, where -1 again means the theme color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatch = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarSwatch);
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action))
                return;
            "com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Applies the results of the playlist manager's load, expand and error replies to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced, so it compares the service's playlist
                // with the old screen playlist. It is true when the service holds none or the same
                // one.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                // On load, repeat is reset to OFF and shuffle keeps the current mode, whatever was
                // stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio203431_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs the service's index first, then redraws the list and writes the loaded
                    // playlist back to its file.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylistToService();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
                return;
            }
            // If nothing could be loaded from the file, the playlist is expanded from the resource
            // arrays instead.
            if ("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                loadDefaultPlaylist();
                return;
            }
            if ("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded case, except for the save: the EXPAND request already
                // told the manager to save after expanding.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio203431_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
                return;
            }
            // Only an ERROR broadcast with a STATUS extra is handled, and only ERROR_EXPANDING
            // stops the spinner. PlaylistStatus.valueOf throws if the extra names no constant.
            if (!"com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns the audio service's broadcasts into updates of the title, time, controls and list rows
     * on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so another
            // playlist's playback never changes these controls.
            if (!isServicePlayingPlaylist())
                return;
            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                // Preparing, Playing and Stopped stop the blinking and make the time visible, and
                // Paused starts the blinking.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayControls(true);
                    if (titleBlinker != null && currentTimeView != null)
                    {
                        titleBlinker.stop();
                        currentTimeView.setVisibility(0);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeDisplay("0:00");
                    break;

                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeDisplay("0:00");
                    updatePlayControls(false);
                    if (titleBlinker != null && currentTimeView != null)
                    {
                        titleBlinker.stop();
                        currentTimeView.setVisibility(0);
                    }
                    // On stop, the title is blanked unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    updateNowPlayingUi();
                    updatePlayControls(true);
                    if (titleBlinker != null && currentTimeView != null)
                    {
                        titleBlinker.stop();
                        currentTimeView.setVisibility(0);
                    }
                    break;

                case Paused:
                    updatePlayControls(false);
                    if (titleBlinker != null)
                        titleBlinker.start();
                    break;

                default:
                    break;
                }
                // Every state change redraws the list so that row markers follow the current track
                // and state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // SEEK_POSITION defaults to 0 when the extra is missing. The seek bar is updated only
            // once it has been looked up.
            if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeDisplay(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                setTimeDisplay(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                String title;
                // Empty text shows no_track. While the service is stopped and a real title is
                // shown, the title is blanked; otherwise the new text is shown.
                if (text == null || text.length() == 0)
                    title = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    title = "";
                else
                    title = text;
                setTrackTitle(title);
                return;
            }
            if (!"com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Runs off the UI thread after each cache-service connection and reconciles cache entries for
     * every playlist item with the files on storage and with the current playback. Cancellation is
     * checked before each item. It returns whether any entry changed, so onPostExecute knows
     * whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio203431 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Storage availability decides whether cached flags may stay set, and network
                // availability decides whether queued downloads start now.
                boolean keepCached = DeviceStatus.isStorageAvailable();
                boolean autoDownload = DeviceStatus.isNetworkAvailable();
                if (activity.audioService != null)
                {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // comparison item. isCurrentItem only matters together with isServicePlaylist,
                    // which is then false.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry flagged cached loses the flag when storage is
                                // unavailable or its file is missing. A DOWNLOADED entry without
                                // the flag gains it when the file exists, and is reset to NONE
                                // otherwise.
                                if (cacheItem.cached)
                                {
                                    if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setEntryFlag(uri, true);
                                    else
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // The state is read from the entry fetched before the updates
                                // above. A QUEUED entry downloads only with network and for
                                // downloadable, non-live items. A PLAYING or STREAMING entry that
                                // is not the service's current item becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                } else
                                if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. In any other state, continue leaves the
                            // entry as set above.
                            if (isServicePlaylist && isCurrentItem)
                            {
                                CacheItem.CacheState playingState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        playingState = CacheItem.CacheState.STREAMING;
                                    else
                                        playingState = CacheItem.CacheState.PLAYING;
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setEntryStatus(uri, playingState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a bound audio service, only the cached-flag and DOWNLOADED checks
                    // run. continue skips entries that need no change, so changed stays false for
                    // them.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setEntryFlag(uri, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setEntryFlag(uri, true);
                                    else
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; AsyncTask calls onCancelled instead of this after a cancel. The
         * list is redrawn only when an entry changed and the view still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
