/*
 * Shows a list of radio and audio tracks, controls playback through a bound audio service, and
 * keeps each row's cache state in step with a bound audio cache service. The playlist is either
 * built straight from resource arrays in onCreate or loaded and expanded by
 * Radio265097_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into the shared playlist field. onStart binds both services and registers the receivers;
 * onStop saves the playlist, cancels the cache sync, unbinds and unregisters them. Taps, menus and
 * context menus become intents to AudioService, AudioCacheService or SetRingtoneService. Playback
 * broadcasts update the title, time text, buttons and list, and a track info lookup fills fields
 * that a dialog then renders.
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

public class Radio265097 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Cache file that the cache service merges into its current cache each time it connects.
     */
    private static final String CACHE_FILE_NAME = "Radio265097_cache.dat";

    /**
     * Playlist file that the manager loads from, expands into and saves to; the autoplay load
     * PendingIntent for cached tracks names it too.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio265097_playlist.json";

    // Saved state keys
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Stored so that a refresh spinner asked for before the menu existed is still shown after the
     * activity is recreated.
     */
    private static final String SAVED_PROGRESS_SPIN = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Key for lastBadHtml, the uri that isDifferentFromLastHtml compares against before a stream
     * info lookup is started.
     */
    private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Key for pendingItem as a Parcelable; if it is present on restore, a track info lookup was
     * still running when the state was saved.
     */
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" theme.
     */
    private static MivorioActivity.ThemeChecker activityHelper = new MivorioActivity.ThemeChecker();
    /**
     * Stays -1 until onCreate resolves it through AppInfo; the share text falls back to the app
     * name built from it.
     */
    int appTitleRes = -1;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, onStop unregisters it and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate, before onStart uses it to register receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the audio service connects and cleared in onDestroy; nearly every use is guarded by
     * a null check because the binding is asynchronous.
     */
    private AudioService audioService;

    /**
     * True between the cache service connecting and onStop unbinding it; onStart binds again only
     * while it is false.
     */
    private boolean cacheBound;
    /**
     * Background reconciliation of cache entries, started on each cache connect and cancelled in
     * onStop.
     */
    private Radio265097.CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;

    /**
     * Last text passed to setTrackTitle, saved in the instance state and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Together with pendingTrackIndex this remembers a ringtone, notification or alarm request
     * (codes 1 to 3) while a permission prompt or the system settings screen is open; -1 in either
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerMode streamType = PlayerMode.STREAM;
    /**
     * Created on first use and reused, so a new message replaces the one on screen rather than
     * queueing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Replaced by applyToolbarColors when a theme color is found; play, pause, stop, title and
     * time views are tinted with it.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Whether the track list can be expanded by the playlist manager; it decides between loading
     * the file and building from resources, and gates the save in onStop and the ad refresh in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * serviceBound is true after the audio service connects; bindRequested is true from the moment
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * True on a fresh launch not opened from a notification; cleared once acted on so track 0 is
     * started at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * These flags gate both the context menu entries in onItemContextMenu and the matching actions
     * in onContextItemSelected and onCreateOptionsMenu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareActionAllowed = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in each onPause.
     */
    private boolean retainingConfig;
    /**
     * Flipped on each blink tick; it decides whether the next tick shows or hides the time text.
     */
    private boolean progressBlinkVisible = false;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * then shows the spinner.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; true once the playlist is known to be expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog (id 2) is up; saved so the dialog contents and scroll can
     * be restored, and it shortens the playlist max age in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Created with no arguments during construction, so it posts to the main thread's looper;
     * showTrackInfo and the lookup error paths post dialog work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1; consumed by onServiceConnected or
     * refreshTrackList, whichever meets both a playlist and a bound service first.
     */
    private int autoPlayTrack = -1;
    // Track info for dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched for progress dialog 3; onPrepareDialog(3) reads it to
     * choose and start the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * volatile so that a write from any thread is seen by the next read on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * The list shown by the adapter; it may be replaced by the service's own instance when the two
     * are the same playlist, so index changes are then shared.
     */
    private Playlist playlist;

    private CacheCallbacks cacheWatcher;



    /**
     * Binding to AudioService reconciles playlists in both directions and then runs any pending
     * autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference holds an AudioService, or
            // these casts throw.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the playlist is reconciled; it does nothing unless the
            // service already holds this playlist.
            updateNowPlayingUi();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused track on this playlist keeps its time text still rather than blinking.
                if (progressBlinker != null) {
                    progressBlinker.stop();
                }
            }

            if (playlist != null && audioService != null) {
                // If there is already a playlist in the service, use it
                Playlist currentPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list, the activity adopts the service's
                // instance when isSamePlaylist accepts it; a different non-empty list is left in
                // the service and the activity keeps its own.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    boolean haveSamePlaylist = playlist.isSamePlaylist(currentPlaylist);
                    if (haveSamePlaylist) {
                        // Sharing one object means the current index and playback state seen by
                        // the list are the service's own.
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, takes the activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // The autoPlayTrack index wins over autoPlayOnStart. Both are cleared so a
                // reconnect does not start playback again. As in refreshTrackList, track 0 starts
                // only when the service is stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    // Play this track automatically
                    playTrackAt(autoPlayTrack);
                    // Reset after use, so a later reconnect, for example after onStop and onStart,
                    // does not start the track again.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // For example, if the service is paused on a different playlist, track 0 of
                    // this one starts; if it is paused on this same playlist, nothing starts and
                    // the pause is kept.
                    if (audioService.isStopped()
                            || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    /**
     * Binding to AudioCacheService points it at its cache files and then reconciles every track's
     * cache entry in the background.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Order matters: the current cache file is set and the extra cache merged before
            // CacheSyncTask reads entries, so the task sees the merged state.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache(CACHE_FILE_NAME);
            cacheTask = new CacheSyncTask();
            // The task reaches activity fields through this reference, so it has to be set before
            // execute.
            cacheTask.activity = Radio265097.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheWatcher is dropped together with the binding.
            cacheWatcher = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; the playback receiver starts it
     * on Preparing, Stopped and Playing and stops it on Paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (progressBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                progressBlinkVisible = !progressBlinkVisible;
            }
        }
    });

    private SeekBar progressBar;
    private TextView timeCurrentView;

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    // Runnable to update the progress bar
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, so the time text reads 0:00.
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Post again to reload the current position in 1 second
                    if (audioService.isPlaying()) {
                        // The ticker is posted on the SeekBar when there is one and on the time
                        // view otherwise.
                        progressBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // Post again to reload the current position in 1 second
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Yields "radio_event" from the lower-cased activity type.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise true only
     * if a file exists at the cache's entry path for it.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getEntryPath(path)).exists();
    }

    /**
     * Only the MEDIA_MOUNTED state counts as ready; a read-only mount does not.
     */
    private static boolean isExternalStorageReady() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Loaded and expanded playlists are given this repeat mode, so they start with repeat OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }


    /**
     * Formats title plus any of artist, album and year in brackets, appends the uri if the item
     * shows URLs, and wraps the result in the listening_to string. For example title "Song", no
     * artist, album "Live", year "1999" gives "Song (Live, 1999)"; with no title the uri alone is
     * used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = item.title + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = item.title;
                }

                // The uri is appended with a single space, so "Song (Live, 1999) uri" when
                // showsUrl is true.
                if (item.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }

            } else if (item.uri != null && item.uri.length() > 0) {
                // Show only non empty URLs
                nowPlaying = item.uri;
            }
        }

        String message = getString(R.string.listening_to, nowPlaying);
        return message;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 from an adapter position that is no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; without one the menu gets a generic
                // header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as reported by hasPhoneService.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set when the menu was built; -1 skips the switch and
        // goes straight to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            // Group ids match the ones used when building the track context menu
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // Request codes 1, 2 and 3 stand for ringtone, notification and alarm;
                        // they later map to sound types 1, 2 and 4.
                        int requestCode = 1;
                        // Writing the sound setting needs the system write-settings permission;
                        // without it the user is first sent to the settings screen, and the choice
                        // resumes in onActivityResult.
                        if (canWriteSystemSettings()) {
                            applyTrackAsSound(requestCode, trackIndex);
                        } else {
                            requestWriteSettingsPermission(requestCode, trackIndex);
                        }
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        int requestCode = 2;
                        if (canWriteSystemSettings()) {
                            applyTrackAsSound(requestCode, trackIndex);
                        } else {
                            requestWriteSettingsPermission(requestCode, trackIndex);
                        }
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        int requestCode = 3;
                        if (canWriteSystemSettings()) {
                            applyTrackAsSound(requestCode, trackIndex);
                        } else {
                            requestWriteSettingsPermission(requestCode, trackIndex);
                        }
                    }
                    return true;
                case 4:
                    if (shareAllowed) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                // The share text is built from the selected item rather than the
                                // track that is playing.
                                String playlistText = buildNowPlayingText(selectedItem);
                                if (playlistText.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appTitleRes);
                                    playlistText = getString(R.string.listening_to, appName);
                                }
                                share = new Intent("android.intent.action.SEND");
                                share.setType("text/plain");
                                String extraText = playlistText;
                                share.putExtra("android.intent.extra.TEXT", extraText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    return true;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // pendingItem has to be set before showDialog(3), because
                            // onPrepareDialog(3) reads it to start the lookup.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    // Cache this track and play it once downloaded
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep this PendingIntent apart
                            // from earlier ones built from an equal intent, since a match would
                            // reuse the older one.
                            int requestCode = IdGenerator.next();
                            Playlist thePlaylist = playlist;
                            String nowPlaying = selectedItem.title;
                            // Create autoplay intent
                            Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                            // The play intent carries the track index, player type, playlist id,
                            // manager action prefix and, when present, the title, so the service
                            // can start the track once the download finishes.
                            if (thePlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID",
                                        thePlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio265097_PlaylistManager.getActionPrefix());
                            if (nowPlaying != null && !nowPlaying.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", nowPlaying);
                            }
                            // The nested load PendingIntent lets the service reload the playlist
                            // file if it needs to before playing.
                            Intent loadIntent = Radio265097_PlaylistManager
                                    .createLoadIntent(this, PLAYLIST_FILE_NAME);
                            PendingIntent loadPlaylistIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                    loadPlaylistIntent);
                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent starts the service with the same uri
                                // and autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri,
                                            false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        // Only downloadable items that are not live streams are fetched; this case
                        // downloads without autoplay.
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(selectedItem.uri);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs a bound cache service; otherwise nothing is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pausing is sent only when the service holds this playlist and the tapped track
                // is its current index.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean haveSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // The track must be the current one and the service must hold this same playlist;
                        // otherwise nothing is sent.
                        if (haveSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean haveSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (haveSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                // For the track currently playing on this playlist, playback is stopped first and
                // then its cache entry size set to 0; any other track only has its size reset, and
                // only if the cache service is bound.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean haveSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean needRefresh = false;
                        if (haveSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setEntrySize(playlist.getUri(trackIndex), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setEntrySize(playlist.getUri(trackIndex), 0);
                            needRefresh = true;
                        }
                        // The list is redrawn so the row shows the new cache state.
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // Without a bound cache service the delete goes out as a DELETE intent
                            // carrying the uri.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(selectedItem.uri);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system screen that grants the write settings permission
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applyTrackAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set the playlist here to make sure we start the correct one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    // The service starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it changes the track itself; otherwise only
                // the local selection moves and nothing starts playing.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Go to prev track in the playlist
                    if (playlist != null) {
                        playlist.previous();

                        // Update the recycler view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Go to next track in the playlist
                    if (playlist != null) {
                        // MANUAL tells the playlist that the move was a user action rather than
                        // the end of a track.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Update the recycler view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved or derived mode.
                Playlist.ShuffleMode currentMode = getPlaylistMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the current repeat mode.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycle order: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF;
                // with no playlist the cycle starts from OFF.
                switch (mode) {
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
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Both the OK button and cancelling clear the flag, so saving the
                                // state does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup, forgets the item and
                        // removes the dialog, so the next request builds it anew.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionAllowed) {
            // Add the share button if needed
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Do not offer the share button if sharing is not allowed
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            // refreshItem is kept so showRefreshProgress and hideRefreshProgress can expand and
            // collapse its action view.
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed is shown now.
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // Do not offer refresh option if not needed
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false/*showGoToTop*/);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selected = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first so that refreshTrackList can restore it
                // once the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                selected = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                } else {
                    selected = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected = true;
                } else {
                    selected = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                } else {
                    selected = false;
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                // The service's now-playing text is used unless it is empty or equals no_track; a
                // live item that shows URLs then gets its uri appended.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // If nothing could be described, the share text names the app.
                if (nowPlaying.length() == 0) {
                    String appName = AppInfo.getAppName(this, appTitleRes);
                    nowPlaying = getString(R.string.listening_to, appName);
                }
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                String extraText = nowPlaying;
                share.putExtra("android.intent.extra.TEXT", extraText);
                startActivity(share);
                selected = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle options report false, so the superclass also sees these items.
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                selected = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                selected = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                selected = true;
                break;
            default:
                selected = false;
                break;
        }
        return selected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtoneService(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtoneService(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtoneService(pendingTrackIndex, 4);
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
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when non-null; onCreate treats its presence as a lookup that
        // was cut off.
        if (pendingItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_PROGRESS_SPIN, progressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        // Binds the audio and cache services if needed, registers the three local receivers, then
        // refreshes the now-playing UI.
        super.onStart();
        streamType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before binding, so a second onStart before the connection
            // arrives does not bind again.
            bindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the START intent carries
            // the player type.
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process.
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev641680.app723642.Radio265097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio265097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio265097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio265097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio265097.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects, this call does nothing, since audioService is still null.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only for expandable playlists and only while the manager is
        // neither saving nor expanding, so its own write is not overlapped.
        if (playlistExpandable && !Radio265097_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is cleared with serviceBound so that the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        // The progress updates stop here; onServiceConnected starts them again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressTicker);
        }
        // Cached views are dropped so they are looked up again; updateNowPlayingUi sets the title
        // only when trackTitleView is null.
        trackTitleView = null;
        progressBar = null;

        // Collapses any refresh spinner and clears progressWhenReady.
        hideRefreshProgress();
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the start intent. The
     * manager then expands it from the resource arrays and saves it afterwards.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Radio265097.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio265097_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The name matches the resource-built playlist in onCreate.
        builder.name = "Radio265097/radio_playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio265097_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager gets the four resource arrays and the file name, and is told to save the
        // result after expanding.
        loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio265097_track_files);
        loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio265097_track_titles);
        loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio265097_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio265097_track_types);
        loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshProgress();
    }

    /**
     * Attaches or updates the adapter, restores the scroll position and then runs any pending
     * autoplay; with no service bound yet, autoplay waits for onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio265097);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean haveSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A track starts only if the service is stopped, or paused on a different
                // playlist; for example, playback paused on this playlist is left alone, yet the
                // autoplay request is still consumed.
                if (audioService.isStopped()
                        || audioService.isPaused() && !haveSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean haveSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !haveSamePlaylist) {
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Shuffle and repeat preferences live in a named private preferences file, apart from this
     * activity's getPreferences file.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE wins; without one the mode comes from the playlist, then the
     * service, and is SEQUENTIAL otherwise.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
        // name.
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScrollPosition() {
        // listIndex comes from this activity's own preferences, and defaults to 0 when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, playback state and current track; a value of -1 from the
     * layout manager (no fully visible row) is stored as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist accepts, even if playback is
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                playing = true;
            }
        }
        return playing;
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            // The view is looked up lazily and cached; onStop does not clear this one.
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Start the service to apply the specified track as a ringtone, notification or alarm sound
     *
     * @param trackIndex the index of the track in the playlist
     * @param ringtoneType the type of sound
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and a phone radio for type 1; each failure shows its own toast.
        if (isExternalStorageReady()) {

            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Disallow setting ringtones of streams
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds can be set without a phone radio; only the
                        // ringtone, type 1, needs one.
                        if (hasPhoneService() || ringtoneType != 1) {
                            // Launch the service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                                getSoundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to labels; any other value throws, and the callers here pass
     * only those three.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int labelRes;
        switch (ringtoneType) {
            case 1:
                labelRes = R.string.ringtone;
                break;
            case 2:
                labelRes = R.string.notification_sound;
                break;
            case 4:
                labelRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelRes);
    }

    /**
     * Before Marshmallow the write-settings permission is not checked at runtime, so the result is
     * true.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasPhoneService() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone service; only PHONE_TYPE_NONE counts
        // as not having one.
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pending action is stored first so that onActivityResult can resume it after the settings
     * screen returns with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The system screen is opened for this package's own write-settings
                        // switch.
                        intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(message, dismissListener, cancelListener);
    }

    /**
     * Records the pending action, then either asks for the storage permission (with an explanation
     * dialog if the platform suggests one) or starts the ringtone service right away.
     */
    private void applyTrackAsSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // A result other than 0 means the storage write permission is not granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio265097.this,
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
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(message, dismissListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission held: request codes 1, 2 and 3 become sound types 1, 2 and 4.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex, 1);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, 2);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent starts the service.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio265097.PlaylistManager.action.SAVE", null,
                this, Radio265097_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio265097_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the selection even if nothing plays; the item is looked up through the adapter, so
     * without an adapter or a service no play intent is sent. recyclerView must already exist.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Don't autostart; the service is started directly below
            audioService.setAutoPlay(false);

            // Play the track by starting the service
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping trackTitleView makes updateNowPlayingUi look the view up again and set the
            // new title.
            trackTitleView = null;
            // If the service is not bound, the same play intent is used to bind, and the UI
            // updates once the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist; then it updates the time text,
     * schedules the ticker while playing and sets the buttons.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                // Update title and time of track
                if (audioService.hasTrack()) {
                    // The title is set only while the view reference is empty; setTrackTitle
                    // caches the view, so later calls keep the existing title.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setCurrentTimeText(timeText);

                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // If audio is playing, start the time update runnable for this view
                            timeCurrentView.removeCallbacks(progressTicker);
                            timeCurrentView.postDelayed(progressTicker, 1000L);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist and saves PLAYLIST_MODE,
     * which getPlaylistMode prefers from then on.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on the service and the playlist and saves REPEAT_MODE; a null or empty toast
     * skips the message, as the menu callers do.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Expands the refresh action view if the menu exists; otherwise it sets progressWhenReady so
     * onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        progressWhenReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            // The menu item is not ready yet; show progress once it is
            progressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playback is running on this playlist; exactly one of
        // play and pause is visible when both views exist.
        boolean playing = (isPlaying && isCurrentPlaylistPlaying());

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

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Shares one Toast object across calls, updating its text each time.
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
     * Makes the service use the given playlist, keeping the currently playing track selected
     * when the service already holds an equivalent playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // With no service playlist, or an equal one, the new list is set directly. If the service
        // holds a different list that isSamePlaylist rejects, the method returns without touching
        // the service. Otherwise the playing track is located in the new list before handing it
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if its item is the service's current
                    // item; otherwise the current item is searched by item and then by uri. For
                    // example, if the service is at index 2 but playing the item at position 5 of
                    // the new list, index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index not found (-1) leaves the new list's selection as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so that row rendering matches the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio265097_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent classes come from a string array resource.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen is reachable depends on the shared ThemeChecker and the
        // "material" theme.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        // Once the delayed ad load fires, a content ad is loaded into the layout in this
        // activity's view.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio265097_activity_title);
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID (-1) the inflated controls keep the id from their own layout.
            controlStub.setInflatedId(-1);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appTitleRes == -1) {
            appTitleRes = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            // A dialog that was showing counts as an unfinished lookup, as does a saved
            // pendingItem; either one sets the playlist max age to 0 below.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                // The restored title is put back on screen before the service reconnects.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(SAVED_PROGRESS_SPIN);
            refreshNeeded = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A non-negative "AutoPlayTrack" extra, read on a fresh launch only, takes priority
            // over autoPlayOnStart. Both are consumed (reset) once acted on, either on service
            // connect or in refreshTrackList.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayOnStart is false on recreation and when opened from a notification.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // Load or expand the playlist file
        if (!Radio265097_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check to see if this playlist should be expandable
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio265097_track_types, R.array.Radio265097_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A saved playlist older than one day is reloaded, unless track info is being shown
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent(
                        "com.mivorio.dev641680.app723642.Radio265097.PlaylistManager.action.LOAD", null,
                        this, Radio265097_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILE_NAME);
                loadIntent.putExtra(
                        "com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
                // the receiver expand the playlist.
                startService(loadIntent);

            } else {
                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio265097/radio_playlist_9";
                // Load playlist from resource arrays
                builder = builder.fromResources(this,
                                R.array.Radio265097_track_files,
                                R.array.Radio265097_track_titles,
                                R.array.Radio265097_track_descriptions,
                                R.array.Radio265097_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // On recreation these flags were restored from the saved state, so they are recomputed
            // only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio265097_track_types, R.array.Radio265097_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running keeps its spinner on screen.
            if (Radio265097_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(3);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Get screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * inputColor -1 means the accent comes from the toolbar theme's text color; if no theme is
     * found, the previous accent stays. The secondary color is derived from the accent; the accent
     * tints the play, pause and stop icons and the title and time texts.
     */
    private void applyToolbarColors(int inputColor) {
        if (inputColor == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                inputColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.accentColor = inputColor;
            }
        } else {
            this.accentColor = inputColor;
        }

        this.secondaryColor = this.accentColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes),
                    this.accentColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title is shown as the track_has_no_title string.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                        text.setText(title);
                    }
                    View headingText = trackInfoView.findViewById(R.id.artist_heading);
                    View lineText = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    headingText = trackInfoView.findViewById(R.id.album_heading);
                    lineText = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    headingText = trackInfoView.findViewById(R.id.year_heading);
                    lineText = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    headingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineText = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    headingText = trackInfoView.findViewById(R.id.description_heading);
                    lineText = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingText != null) {
                            headingText.setVisibility(View.VISIBLE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Make sure the scroll position is restored
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                        if (lineText != null) {
                            lineText.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams get a stream info lookup unless their uri equals lastBadHtml, which
                // shows empty info at once; asset items are read through MetadataLoader; other
                // items use StreamTrackInfoTask.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new ResolverListener(this, item));
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // ShoutcastInfo.empty() makes fillTrackInfo use only the item's title
                            // and description.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoLoadListener callback = new TrackInfoLoadListener(this, item);
                        if (item.isAsset()) {
                            MetadataLoader loader = new MetadataLoader(callback);
                            pendingTask = loader;
                            try {
                                String path = item.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed, for example folder
                                // "music" and uri "a.mp3" give "music/a.mp3".
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    path = playlistFolder + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor.
                                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                // Removing the dialog is posted because this runs inside
                                // onPrepareDialog for that same dialog; the item's own title and
                                // description are shown instead.
                                if (handler != null) {
                                    handler.post(new ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, a runnable is posted to report that no info could
                    // be found.
                    if (handler != null) {
                        handler.post(new UnableToGetInfoRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs on a background thread, reading the activity's playlist and services through activity
     * and updating cache entries; it returns whether any entry changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio265097 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean someChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage and network availability are read once per run, so every track is judged
                // by the same snapshot.
                boolean isCacheEnabled = DeviceStatus.isStorageAvailable();
                boolean isAutoQueue = DeviceStatus.isNetworkAvailable();

                if (activity.audioService != null) {
                    // If playlist is currently playing, set status for the playing or streaming item
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, and currentItem is also gated by samePlaylist below.
                    AudioItem playingItem =
                            (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.hasEntry(url)) {
                                // Bring the cache service up to date with the current state
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // An entry flagged as cached loses the flag if storage is
                                // unavailable or its file is gone; a DOWNLOADED entry without the
                                // flag gains it if the file exists, otherwise it is reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(isCacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setEntryFlag(url, false);
                                        someChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setEntryFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    someChanged = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued entries start downloading only while the network is
                                // available, and only for downloadable items that are not live
                                // streams.
                                if (isAutoQueue && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !currentItem)) {
                                    // This is not the playing item; so this item is stopped
                                    activity.audioCacheService.setEntryStatus(url, CacheItem.CacheState.STOPPED);
                                    someChanged = true;
                                }
                            }
                            // The current row is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped service leaves its state alone.
                            if (samePlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setEntryStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    someChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setEntryStatus(url, CacheItem.CacheState.PAUSED);
                                    someChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Sync with the cache, since there is no currently playing track
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(isCacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setEntryFlag(url, false);
                                        someChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setEntryFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    someChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return someChanged;
        }

        @Override
        protected final void onPostExecute(Object changedObj)
        {
            // The raw AsyncTask result is the boxed Boolean returned by doInBackground.
            Boolean changed = (Boolean) changedObj;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int themeColor) {
        if (paletteColor != -1) {
            this.toolbarColor = paletteColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(themeColor);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist; state changes drive the
     * title, buttons, blink timer and time text, and the list is redrawn after each one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once and resets the time text to 0:00
                    // while the blink timer runs.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The SeekBar is looked up here because onStop clears the reference.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it already reads no_track.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Pausing shows the play button and stops the blink timer, leaving the
                        // time text in whatever visibility it had.
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row states match the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, the incoming text is replaced by an
                // empty title unless the current title is no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // When player is stopped, do not show currently playing track
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into the shared playlist field: a loaded or expanded list
     * replaces it and is pushed to the service, a missing file triggers expansion, and an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev641680.app723642.Radio265097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // haveSamePlaylist is computed against the old list before it is replaced; a
                // service without a playlist counts as same. It can be true only when audioService
                // is non-null, which the later setPlaylist relies on.
                boolean haveSamePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    haveSamePlaylist = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio265097_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    // The loaded list gets repeat OFF and the saved or derived shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshTrackList();

                    // The freshly loaded list is written back to the file.
                    savePlaylistToFile();

                    if (haveSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                    }
                }

            } else if ("com.mivorio.dev641680.app723642.Radio265097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too-old file makes the manager expand from resources instead.
                expandPlaylist();

            } else if ("com.mivorio.dev641680.app723642.Radio265097.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean haveSamePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    haveSamePlaylist = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio265097_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    if (haveSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev641680.app723642.Radio265097.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev641680.app723642.Radio265097.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode =
                        intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws if STATUS is not a PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        // Only an expansion error needs handling here: the spinner is hidden so it
                        // does not spin forever.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Clears the finished lookup at once; the dialog work is posted so it runs after the current
     * callback, replacing progress dialog 3 with a freshly filled dialog 2 scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the title gets the current song after a blank line, for example
     * "Station", blank line, "Tune"; the shoutcast text lists online status, current and unique
     * listeners, peak, maximum and bitrate, one per line.
     */
    void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by identity as the "no info" marker.
        if (info != null && info != ShoutcastInfo.empty()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(sep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(sep)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(sep)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(sep)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Artist, album and year are set to empty strings, so onPrepareDialog hides those rows;
        // the description comes from the item.
        trackInfoDescription = item.description;
    }

    /**
     * Gives code outside this class a way to call the private showTrackInfo with a finished
     * result.
     */
    static void showTrackInfoOf(Radio265097 owner, AudioItem item, ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    // Clears the finished lookup, as showTrackInfo does.
    static void clearTrackInfoTask(Radio265097 owner) {
        // Leaves the dialog alone; only the task and item references are cleared.
        owner.pendingTask = null;
        owner.pendingItem = null;
    }

    // New texts start at the top of the dialog.
    static void resetTrackInfoScroll(Radio265097 owner) {
        owner.trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    static void removeTrackInfoDialog(Radio265097 owner) {
        // The next showDialog(2) then calls onCreateDialog again and inflates a fresh view.
        owner.removeDialog(2);
    }

    /**
     * False for null or for the uri stored in lastBadHtml; onPrepareDialog uses it to skip a
     * stream info lookup for that uri.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
}
