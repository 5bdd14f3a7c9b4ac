/*
 * Drives a radio screen that lists stations in a RecyclerView and controls playback through a
 * bound AudioService, while a bound AudioCacheService tracks per-entry download state. onCreate
 * gets the playlist in one of three ways: it waits for a load already running in the playlist
 * manager, asks the manager to load or expand it, or builds it directly from resource arrays.
 * Manager results come back as local broadcasts to PlaylistManagerReceiver, and service state
 * comes back to AudioServiceReceiver, which updates the title, elapsed time, buttons and the
 * blinking pause indicator. onStart binds both services and registers the receivers, and onStop
 * saves, cancels, unbinds and unregisters, so all bindings and receivers live only between those
 * two calls. Context-menu actions set ringtone, notification or alarm sounds after write-settings
 * and storage permission checks, share text, open track-info dialogs and drive cache downloads.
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

public class Shoutcastradio_1619696277_1de8867a53
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Reads the parent class names from a string-array resource on every call rather than keeping
     * a copy.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    private static boolean alarmsEnabled = true;
    
    /**
     * True when the track resources have to go through the playlist manager. It is set in onCreate
     * and carried across recreation in the saved state. onStop checks it before saving the
     * playlist file, and onRestart checks it before refreshing ads.
     */
    private boolean playlistExpandable;
    
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It is reset
     * to false once the service connection or refreshPlaylistView has had the chance to start
     * track 0, so a launch starts playback at most once.
     */
    private boolean refreshOnStart;
    
    /**
     * Stays true from a configuration change (onRetainCustomNonConfigurationInstance) until the
     * next onPause lowers it.
     */
    private boolean configChanging;
    
    /**
     * Sound type awaiting a permission answer (1 ringtone, 2 notification, 3 alarm), or -1 when
     * nothing is pending. It is always set and cleared together with pendingPermissionCode, which
     * holds the playlist position the sound comes from.
     */
    private int pendingPermissionType = -1;
    
    private int pendingPermissionCode = -1;
    
    /**
     * Static, so every instance of this activity shares the one checker that isParentReachable
     * consults.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    
    protected RecyclerView recyclerView;
    
    protected LinearLayoutManager layoutManager;
    
    private MenuItem refreshMenuItem;
    
    /**
     * Remembers that the refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation when it finds this flag set, and the flag is saved
     * with instance state.
     */
    private boolean progressWhenReady;
    
    private PlayerMode displayStyle = PlayerMode.STREAM;
    
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is raised only when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    
    /**
     * Filled only by audioConnection and cleared in onDestroy. Many paths null-check it because
     * clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    
    /**
     * The list shown by the adapter. When the service already holds the same playlist,
     * onServiceConnected replaces this with the service's own instance, so mode changes made here
     * reach both.
     */
    private Playlist playlist;
    
    /**
     * These fields form the track-info dialog's state: whether it is open, and the texts it shows.
     * showTrackInfo fills them, onPrepareDialog writes them into the dialog views, and they are
     * saved and restored across recreation.
     */
    boolean showingTrackInfo;
    
    String trackInfoTitle;
    
    String trackInfoAlbum;
    
    String trackInfoArtist;
    
    String trackInfoYear;
    
    String trackInfoShoutcast;
    
    String trackInfoDescription;
    
    private View trackInfoView;
    
    /**
     * Vertical scroll offset of the info dialog's description. onSaveInstanceState reads it from
     * the live dialog, and onPrepareDialog posts it back after layout.
     */
    int trackInfoScrollY;
    
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is parcelled on
     * save, so onCreate can see that a request was in flight and shorten the playlist refresh.
     */
    AudioItem trackInfoItem;
    
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    
    private AudioCacheService audioCacheService;
    
    private CacheCallbacks pendingWork;
    
    private SeekBar seekBar;
    
    private TextView currentTimeView;
    
    private TextView trackTitleView;
    
    private ImageButton playButton;
    
    private ImageButton pauseButton;
    
    private ImageButton stopButton;
    
    /**
     * Starts at -1 and is filled once in onCreate from AppInfo.getAppNameResId. Share actions
     * later pass it to AppInfo.getAppName when they fall back to the app name.
     */
    int toolbarThemeId = -1;
    
    /**
     * Tint for the control buttons and text. It starts as a partly transparent white (alpha 0xDF)
     * until applyThemeColors derives it from the toolbar theme or from the swatch.
     */
    private int toolbarColor = 0xDFFFFFFF;
    
    private int toolbarAccentColor = 0xDFFFFFFF;
    
    private int toolbarSwatchColor;
    
    /**
     * Uri compared against in isNewBadHtml, carried across recreation under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;
    
    /**
     * One Toast reused by showToast, so each new message updates the same toast instead of
     * creating another.
     */
    private Toast toast = null;
    
    /**
     * These four flags gate matching context-menu entries. Each starts false, and
     * onItemContextMenu adds an entry, and onContextItemSelected acts on it, only while its flag
     * is true.
     */
    private boolean ringtoneAllowed = false;
    
    private boolean notificationAllowed = false;
    
    private boolean alarmAllowed = false;
    
    private boolean shareAllowed = false;
    
    private boolean shareActionVisible = false;
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    
    private int displayRotation = -1;
    
    private CacheSyncTask cacheSyncTask;
    
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop. bindRequested
     * keeps onStart and playTrack from issuing a second bindService while one is pending, and
     * onStop resets it when it unbinds.
     */
    private boolean serviceBound = false;
    
    private boolean bindRequested = false;
    
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh create; -1
     * means none. Whichever runs first with both a playlist and a service, refreshPlaylistView or
     * onServiceConnected, consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    
    private LocalBroadcastManager localBroadcastManager;
    
    private AudioServiceReceiver audioServiceReceiver;
    
    private SetRingtoneReceiver setRingtoneReceiver;
    
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    private boolean audioCacheBound;
    
    /**
     * On connect it points the cache service at its main file, merges this screen's own cache file
     * into it, and only then starts CacheSyncTask to compare the entries with the files on disk.
     * The task gets the activity through its field before execute, because doInBackground reads
     * everything through that reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Shoutcastradio_1619696277_1de8867a53_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1619696277_1de8867a53.this;
            cacheSyncTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and pending work are cleared here; audioCacheService keeps its
            // reference.
            audioCacheBound = false;
            pendingWork = null;
        }
    };
    
    private String statusText;
    
    private boolean infoBlinkVisible = false;
    
    // Toggles the elapsed time view to make it blink
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the visibility, and infoBlinkVisible records which state the
                // next tick applies, so the elapsed time alternates between shown and hidden until
                // stop() is called.
                if (infoBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                infoBlinkVisible = !infoBlinkVisible;
            }
        }
    });
    
    /**
     * On connect it refreshes the now-playing UI and starts the blink if the service is already
     * paused on this list. It then reconciles playlists: a service with no list, or an empty one,
     * receives this activity's list with autoplay off, while a service already holding the same
     * playlist shares its instance with the activity and the adapter.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            
            // If the service is already paused on this playlist, the elapsed time starts blinking.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or zero-size service list is replaced by ours; playerType 3 is the value
                // this class assigns on every handover.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Use the service's playlist instance if it is the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter podcastAdapter = (PlaylistAdapter) adapter;
                            podcastAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track requested by the launching intent wins over the fresh-start default.
                // Both flags are cleared once used, so a later reconnect does not replay them.
                // As in refreshPlaylistView, playback is only taken over when the service is
                // stopped, or paused on a different playlist.
                boolean canTakeOver = audioService.isStopped() || (audioService.isPaused() &&
                        !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 4 while the service is stopped, track 4
                // plays. If the service is playing another list, nothing starts, but the request
                // is still dropped.
                if (autoPlayTrack >= 0) {
                    if (canTakeOver) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshOnStart = false;
                } else if (refreshOnStart) {
                    if (canTakeOver) {
                        playTrack(0);
                    }
                    refreshOnStart = false;
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition yields -1 when no position is known. The bar is then set to -1
                    // and the text shows 0:00.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // The updater reposts itself only while playing, so the loop ends by itself on
                    // pause or stop. updateNowPlayingUi restarts it, and onStop removes pending
                    // posts from currentTimeView.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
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
     * Builds the share text for one item: the title, then the non-empty artist, album and year in
     * parentheses joined by commas, then the uri when the item shows its URL. Example: title "Jazz
     * FM", no artist, album "Live", year "1999" gives "Jazz FM (Live, 1999)". Without a title only
     * the uri is used. The result always goes through the listening_to format string, even when it
     * is empty or the item is null.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = audioTitle + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = audioTitle;
                }
                // The uri is appended after a single space, and only when the item reports
                // showsUrl.
                if (audioItem.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }
    
    /**
     * Applies the chosen sound once storage write permission is held. Otherwise it records the
     * request, asks for the permission, showing an explanation dialog first when Android suggests
     * a rationale, and returns, leaving onRequestPermissionsResult to finish. The sound type
     * doubles as the permission request code, which is why that callback switches on 1, 2 and 3.
     */
    private void applySoundWithPermission(final int ringtoneType, final int position) {
        // These are recorded before any branch, so the dialog buttons and
        // onRequestPermissionsResult can read the position later.
        pendingPermissionType = ringtoneType;
        pendingPermissionCode = position;
        
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the permission again
                                ActivityCompat.requestPermissions(Shoutcastradio_1619696277_1de8867a53.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // User cancelled, do nothing
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                            }
                            default: {
                                // Handle as a cancel
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            return; // The response is handled in onRequestPermissionsResult
        }
        
        // Maps the menu group numbers 1, 2 and 3 to RingtoneManager types. Any other value applies
        // nothing and only clears the pending state.
        switch (ringtoneType) {
            case 1: {
                setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }
    
    /**
     * Called when an info fetch finishes. It clears the task and the pending item at once, then on
     * the UI thread removes the progress dialog (id 3), fills the trackInfo fields and opens the
     * info dialog (id 2). Artist, album and year are blanked here, so those sections stay hidden
     * for info shown this way.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    
                    String shoutcastInfoText = "";
                    // Compares by identity with ShoutcastInfo.empty(); only a different, non-null
                    // object produces the stats block. The block has one line each for status,
                    // current and unique listeners, peak, maximum and bitrate, joined with the
                    // system line separator.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // When the stream reports a current song, the title becomes the
                            // station title, a blank line, then the song.
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator +
                                    shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A status of 0 picks the offline text; any other value picks online.
                        shoutcastInfoText = getString((shoutcastInfo.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfoText;
                    
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * Applies the mode to both the activity's list and the service's list, which may be separate
     * objects, and then stores its name under PLAYLIST_MODE, where getPlaylistMode and later
     * launches read it. The toast is skipped for null or empty text, which is what the
     * options-menu callers pass.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            Playlist localPlaylist = audioService.getPlaylist();
            if (localPlaylist != null) {
                localPlaylist.shuffleMode = shuffleMode;
            }
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk synchronously, so the stored mode is in place before this
                // method returns.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    /**
     * Follows the pattern of setShuffleMode, but goes through audioService.setRepeatMode and
     * stores the mode under REPEAT_MODE. Lists that PlaylistManagerReceiver loads or expands are
     * set to OFF whatever is stored here.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    /**
     * One listener serves both buttons, so each handler passed in must switch on which. Back or an
     * outside touch goes to the cancel handler instead.
     */
    private void showChoiceDialog(String message,
            DialogInterface.OnClickListener clickHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler);
        builder.create().show();
    }
    
    /**
     * Play and pause swap visibility. Pause shows only when playing and the service holds this
     * playlist, so a service playing another list leaves play visible here. The buttons are looked
     * up lazily because they come from the ViewStub inflated in onCreate.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean enableStart = true;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            enableStart = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enableStart) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enableStart) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * True for any non-null uri that differs from lastBadHtml. onPrepareDialog uses it to choose
     * between fetching live stream info and showing empty info straight away.
     */
    private boolean isNewBadHtml(String html) {
        boolean result = (html != null && !html.equals(lastBadHtml));
        return result;
    }
    
    /**
     * Used when Settings.System.canWrite is false. It records the request, and on OK opens the
     * system write-settings screen for this package with request code 50. onActivityResult picks
     * that code up and retries applySoundWithPermission. Cancel, dismissal or any other button
     * clears the pending state.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionCode = position;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // User cancelled, do nothing
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                        break;
                    }
                    default: {
                        // Handle as a cancel
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        });
    }
    
    /**
     * Lower-cases "Radio", so the result is always "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Looks the view up on first use and caches it; onStop does not clear this reference.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Passing -1 derives the main color from the toolbar theme's text color, and leaves the
     * current color unchanged if the theme attribute is missing; any other value is used as given.
     * The accent is then the theme's secondary text color computed from the main color, or the
     * main color itself when there is no theme. Buttons get an SRC_IN filter, so only their opaque
     * pixels take the color.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        toolbarThemeId));
                this.toolbarColor = toolbarColor;
            }
        } else {
            this.toolbarColor = toolbarColor;
        }
        int toolbarAccentColor = this.toolbarColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), this.toolbarColor);
        }
        this.toolbarAccentColor = toolbarAccentColor;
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
    
    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position holds an item, that the item is not a live stream, and, for ringtones only, that
     * the device has a phone radio. The first check that fails shows a long toast. On success the
     * item, the playlist folder and the type go to SetRingtoneService, whose answer arrives at
     * SetRingtoneReceiver.
     */
    private void setSoundFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Also stores the text in statusText, which is saved with instance state and compared against
     * the no_track string when the service stops.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Marks the position as current first. Then, only if the adapter has an item there and a
     * service reference exists, it hands over the playlist and sends a play intent carrying
     * TRACK_INDEX. When not bound, binding with that same intent lets onServiceConnected refresh
     * the UI; when bound, the UI refreshes at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
                startService(playIntent);
                // updateNowPlayingUi sets the title only when this reference is null, so clearing
                // it makes the next refresh read the new now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }
    
    /**
     * Throws IllegalArgumentException for anything other than the three RingtoneManager types, so
     * callers must pass a RingtoneManager constant, not the menu group numbers 1 to 3.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }
    
    /**
     * Hands the playlist manager a playlist built with this screen's name, stored shuffle mode,
     * repeat OFF and owner class, plus the four resource array ids to expand. It asks the manager
     * to save the result to the JSON file and starts the refresh animation. The finished list
     * comes back as PLAYLIST_EXPANDED, and failure as ERROR.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev641680.app723642.Shoutcastradio_1619696277_1de8867a53.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1619696277_1de8867a53_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1619696277_1de8867a53/radio_playlist_30";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1619696277_1de8867a53_PlaylistManager.setPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1619696277_1de8867a53_track_files);
        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1619696277_1de8867a53_track_titles);
        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1619696277_1de8867a53_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1619696277_1de8867a53_track_types);
        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1619696277_1de8867a53_playlist.json");
        expandIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }
    
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter, with this activity as both click and context-menu
        // listener and with the radio row layout. Later calls keep that adapter and only swap its
        // playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_shoutcastradio_1619696277_1de8867a53));
        } else {
            PlaylistAdapter podcastAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (podcastAdapter != null) {
                podcastAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // A requested track or a fresh start only takes over playback when the service is stopped,
        // or when it is paused on a different playlist. A playing service, or a service paused on
        // this same list, is left alone.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            refreshOnStart = false;
        }
    }
    
    /**
     * Opens a named preferences file, so any screen opening the same name shares the stored
     * PLAYLIST_MODE and REPEAT_MODE values.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * A stored preference wins. Otherwise the mode comes from the activity's list, then from the
     * service, then defaults to SEQUENTIAL. A stored string that is not a ShuffleMode name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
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
     * Uses the activity's own preferences from getPreferences, separate from the audio
     * preferences, and scrolls to the top when nothing is stored.
     */
    void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    void saveListState() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example on an empty list, and that is
            // stored as 0. The playback state and current track are written alongside listIndex.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True whenever the service holds the same playlist, whatever its playback state. It is false
     * without a service or a playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return result;
    }
    
    /**
     * Before API 23, write-settings access is granted at install time, so this always returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }
    
    private boolean hasCellularService(){
        // Default return true if we can't get information
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            // PHONE_TYPE_NONE means the device has no voice radio, such as a Wi-Fi-only tablet.
            // That is the only case that yields false.
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Expands the refresh action view now if the menu item exists. Otherwise progressWhenReady
     * defers the animation until onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation() {
        boolean progressPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        progressWhenReady = progressPending;
    }
    
    /**
     * Collapses the action view if there is one, and always clears the deferred request, so a
     * later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    
    /**
     * Does nothing unless the service holds this playlist. The title is set only while
     * trackTitleView is null, which is before the first lookup or after playTrack or onStop
     * cleared it. While playing, it removes any pending progressUpdater before posting a new one,
     * so only one once-a-second loop runs.
     */
    void updateNowPlayingUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                if (trackTitleView == null) {
                    String currentTrack = audioService.getNowPlayingText();
                    setTrackTitle(currentTrack);
                }
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }
    
    /**
     * The playlist is placed with the manager through its static setPlaylist before the SAVE
     * intent starts; the outcome arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistFile() {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev641680.app723642.Shoutcastradio_1619696277_1de8867a53.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1619696277_1de8867a53_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1619696277_1de8867a53_playlist.json");
        Shoutcastradio_1619696277_1de8867a53_PlaylistManager.setPlaylist(playlist);
        startService(playlistIntent);
    }
    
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
    
    // Hands a freshly loaded playlist to the service, keeping the service's current track selected
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare();
                // If the service holds a different object that is not the same playlist as the new
                // one, the method returns without touching the service. Otherwise the service's
                // current track is located in the new list: by the service index while that index
                // still points at the service's current item, else by item equality, else by uri.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Check if they're playing the same track
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 2, but item 2 no longer matches the service's
                    // current item. indexOf finds nothing, and indexOfUri finds the uri at 5, so
                    // index 5 becomes current. An index that is not valid in the new list is
                    // ignored.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // See if the item is still there
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied whenever the service had a playlist, even
                // when it was the activity's own object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This is also reached when the service had no playlist, and then the new list is
            // handed over without remapping.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    /**
     * Background pass that compares each playlist entry's cache record with the file on disk and
     * with what the service is doing. It returns whether any record changed, so that onPostExecute
     * redraws the rows. The activity is reached through an explicit field that must be set before
     * execute.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, CacheItem, Boolean> {
        Shoutcastradio_1619696277_1de8867a53 activity;
        
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                
                // Without storage, every cached file counts as missing. Cached entries then lose
                // their flag, and DOWNLOADED entries are reset to NONE.
                boolean cacheEnabled = DeviceStatus.isStorageAvailable();
                boolean autoDownload = DeviceStatus.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is used as the
                    // current item, so that isSameAs below marks no entry as current.
                    AudioItem currentItem = isSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Checks isCancelled on each step, so the cancel in onStop ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag with no file behind it is cleared. A DOWNLOADED
                                // entry is flagged as cached if its file exists, or reset to NONE
                                // if it does not; either way it counts as a change.
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = activity.audioCacheService.getEntryPath(
                                                cacheItem.fileName);
                                        File cacheFile = new File(cachePath);
                                        cacheFileExists = cacheFile.exists();
                                    }
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = activity.audioCacheService.getEntryPath(
                                                cacheItem.fileName);
                                        File cacheFile = new File(cachePath);
                                        cacheFileExists = cacheFile.exists();
                                    }
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only while the network is
                                // available, and only for cacheable items that are not live
                                // streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                                cacheState == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING on an entry that is not the service's
                                    // current track is turned into STOPPED, so stale states do not
                                    // linger in the list.
                                    if (!isSamePlaylist || !isCurrentTrack) {
                                        // Don't leave cache items in these states if it's
                                        // not the current track
                                        activity.audioCacheService.setEntryStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry then takes the service's state: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped service
                            // leaves the entry as it is.
                            if (isSamePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setEntryStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setEntryStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. Entries that need no change skip
                    // ahead with continue, so changed becomes true only when a flag or a status
                    // was written.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = activity.audioCacheService.getEntryPath(
                                                cacheItem.fileName);
                                        File cacheFile = new File(cachePath);
                                        cacheFileExists = cacheFile.exists();
                                    }
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setEntryFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String cachePath = activity.audioCacheService.getEntryPath(
                                                cacheItem.fileName);
                                        File cacheFile = new File(cachePath);
                                        cacheFileExists = cacheFile.exists();
                                    }
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }
        
        @Override
        protected void onCancelled() {
            
        }
        
        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the UI thread and redraws every row only when a record changed and the task
            // was not cancelled; onStop cancels it.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    // Return the name of your activity as displayed to the user
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1619696277_1de8867a53_activity_title);
    }
    
    // Return the type of your activity.
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Each entry's group id is the action and its item id is the row position, which is how
     * onContextItemSelected recovers both. An invalid position produces an empty menu. The
     * track-info entry (group 6) appears only when an item exists, and the ringtone entry also
     * needs a phone radio.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasCellularService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0,
                  R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * Play always restarts through the service at the playlist's current index, or 0 without a
     * list. Prev and next go through the service when it holds this list. Otherwise they only move
     * the local current index and redraw the rows, without playing anything.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        int startIndex = 0;
                        if (playlist != null) {
                            startIndex = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", startIndex);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Reads the effective mode through getPlaylistMode, so a stored preference
                    // decides which way the toggle goes.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist it
                    // starts from OFF, so the first tap selects ONE_TRACK.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }
    
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * The item id carries the row position and the group id the action. Groups 14 and 15 play.
     * Groups 16 and 17 pause or stop, but only for the service's current row on this playlist.
     * Groups 1 to 3 set sounds, 4 shares, 6 fetches info, 11 downloads then plays, 12 downloads,
     * 13 cancels a download, 19 deletes the cache, and 18 stops and zeroes the entry's size.
     * Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An id of -1 carries no row position, so the superclass handles the item.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause (group 16) and stop (group 17) only apply when the service is on this same
            // playlist and the row is its current track.
            case 16: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean selectable = playlist.isSamePlaylist(servicePlaylist) &&
                            playlist.isCurrentIndex(position);
                    if (selectable) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean selectable = playlist.isSamePlaylist(servicePlaylist) &&
                            playlist.isCurrentIndex(position);
                    if (selectable) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Each sound group first needs write-settings access. The pending type and position
            // are kept through the trip to system settings and the storage permission request.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Uses buildNowPlayingText for the chosen row, and falls back to the app name only if
            // that text comes back empty.
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                String appName = AppInfo.getAppName(this, toolbarThemeId);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Only records the item and opens the progress dialog. onPrepareDialog case 3 then
            // starts the actual fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Downloads the item and plays it when done. The play intent carries the index, player
            // type, playlist id, manager prefix, title, and a pending intent that reloads the
            // saved playlist JSON. It is wrapped in a PendingIntent for the cache service, given
            // directly when bound or through a DOWNLOAD intent with AUTOPLAY when not. Each
            // PendingIntent gets a fresh IdGenerator request code, because PendingIntents that
            // differ only in extras would otherwise match and be reused.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int nextId = IdGenerator.next();
                        Playlist tempPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                        if (tempPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID",
                                    tempPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1619696277_1de8867a53_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
                        }
            
                        Intent playlistLoadIntent = Shoutcastradio_1619696277_1de8867a53_PlaylistManager
                                .createLoadIntent(this, "Shoutcastradio_1619696277_1de8867a53_playlist.json");
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), playlistLoadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadPendingIntent);
            
                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                nextId, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true,
                                        playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download without autoplay, sent through the bound cache service, or through a
            // DOWNLOAD intent when unbound.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one the selection does nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Deletes the item's cache, directly when bound or through a DELETE intent otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev641680.app723642.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // For the service's current row it stops playback first. Either way, the cache entry's
            // size is reset to 0 when the cache service is bound. Rows redraw only if something
            // was done, and nothing happens at all without an audio service.
            case 18: {
                boolean updateView = false;
                if (playlist != null) {
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        boolean selectable = samePlaylist && playlist.isCurrentIndex(position);
                        if (selectable) {
                            updateView = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setEntrySize(playlist.getUri(position), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                updateView = true;
                                audioCacheService.setEntrySize(playlist.getUri(position), 0);
                            }
                        }
                        if (updateView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen that requestWriteSettingsPermission opens.
        // On return it retries the pending sound if access was granted, and drops it otherwise.
        // Control then continues into the default branch, so the superclass also sees code 50.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionCode != -1) {
                        applySoundWithPermission(pendingPermissionType, pendingPermissionCode);
                    }
                } else {
                    // User decided not to grant permission
                    pendingPermissionType = -1;
                    pendingPermissionCode = -1;
                }
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Request codes 1 to 3 are the sound types used by applySoundWithPermission. A grant
        // applies that sound to the position in pendingPermissionCode, and an empty result array
        // means the request was cancelled. The pending pair is cleared afterwards for every code,
        // including codes handed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Other requests
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Inflates the radio control bar into its ViewStub, wires the buttons, sets up the list, and
     * restores dialog and title state from the bundle. It then obtains the playlist in one of
     * three ways: wait for a load already running, ask the manager to load or expand, or build it
     * at once from resource arrays. It ends by setting the volume stream, loading the ad and
     * applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Shoutcastradio_1619696277_1de8867a53_activity_title);
        
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of giving it the
            // stub's id.
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (toolbarThemeId == -1) {
            toolbarThemeId = AppInfo.getAppNameResId(this);
        }
        
        boolean isPaused = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled trackInfoItem means an info fetch was in flight when the activity was
            // destroyed. isPaused then drops maxAge to 0 below.
            if (trackInfoItem != null) {
                isPaused = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent callingIntent = getIntent();
        boolean fromNotification = false;
        if (callingIntent != null) {
            if (savedInstanceState == null) {
                // Read only on a fresh create, so recreation after a rotation does not replay the
                // requested track.
                autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = callingIntent.getBooleanExtra("fromNotification", false);
        }
        
        // Example: a fresh launch from the launcher gives true. A relaunch from the notification,
        // or any recreation, gives false.
        refreshOnStart = (savedInstanceState == null && !fromNotification);
        
        if (!Shoutcastradio_1619696277_1de8867a53_PlaylistManager.isLoading(this)) {
            // Only need to process the playlist if the playlist manager isn't going
            // to deliver it
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1619696277_1de8867a53_track_types,
                    R.array.Shoutcastradio_1619696277_1de8867a53_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                
                long maxAge = 86400000; // 24 hours
                
                // Don't refresh the playlist while track info is shown or requested
                if (showingTrackInfo || isPaused) {
                    maxAge = 0L;
                }
                
                Intent playlistIntent = new Intent(
                        "com.mivorio.dev641680.app723642.Shoutcastradio_1619696277_1de8867a53.PlaylistManager.action.LOAD",
                        null, this, Shoutcastradio_1619696277_1de8867a53_PlaylistManager.class);
                playlistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                        "Shoutcastradio_1619696277_1de8867a53_playlist.json");
                playlistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(playlistIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1619696277_1de8867a53/radio_playlist_30";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Shoutcastradio_1619696277_1de8867a53_track_files,
                        R.array.Shoutcastradio_1619696277_1de8867a53_track_titles,
                        R.array.Shoutcastradio_1619696277_1de8867a53_track_descriptions,
                        R.array.Shoutcastradio_1619696277_1de8867a53_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is already loading, the expandable flags are computed only on a
            // fresh create; on recreation they came from the bundle above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1619696277_1de8867a53_track_types,
                        R.array.Shoutcastradio_1619696277_1de8867a53_track_files);
            }
            if (Shoutcastradio_1619696277_1de8867a53_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream on this screen even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        // onToolbarSwatchReady reapplies them later with its own color.
        applyThemeColors(-1);
    }
    
    /**
     * Managed dialogs. Id 3 is the indeterminate progress shown while track info loads, and id 2
     * is the track-info dialog. Each is created once and then reused, with onPrepareDialog running
     * before every showing. removeDialog(3) discards the progress dialog, so it is built fresh the
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Tears down only when a task is running. The task is cancelled with
                        // interruption, and the pending item is cleared so that a later save
                        // records no fetch in flight.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                // Inflated once; onPrepareDialog fills this same view each time the dialog is
                // shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a later onPrepareDialog
                        // call leaves the views alone and the state is not saved as open.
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
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    /**
     * Case 2 fills each section (title, artist, album, year, stream stats, description) and hides
     * a section's heading, divider and text when its value is empty. A missing title shows
     * track_has_no_title. Case 3 starts the fetch whose result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case 2: {
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Only show artist info if we have some
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                // Only show album info if we have some
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                // Only show year info if we have some
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Only show info if we have some
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Only show description info if we have some
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so that it runs after the dialog has laid out
                            // its content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
            // Without a pending item, an error runnable is posted. Live streams get a
            // StreamInfoTask when isNewBadHtml allows it, and empty info at once otherwise.
            // Bundled assets are read by MetadataLoader from an asset file descriptor, and other
            // files go through StreamTrackInfoTask. The running task is kept in trackInfoTask so
            // it can be cancelled.
            case 3: {
                if (trackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Shoutcastradio_1619696277_1de8867a53TrackInfoErrorRunnable(this));
                    }
                    return;
                }
                if (trackInfoItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackInfoItem.uri)) {
                        AudioItem audioItem = trackInfoItem;
                        trackInfoItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Shoutcastradio_1619696277_1de8867a53StreamInfoListener(this, audioItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                    }
                } else {
                    final AudioItem audioItem = trackInfoItem;
                    trackInfoItem = audioItem;
                    Shoutcastradio_1619696277_1de8867a53TrackInfoListener callback = new Shoutcastradio_1619696277_1de8867a53TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        MetadataLoader metadataTask = new MetadataLoader(callback);
                        trackInfoTask = metadataTask;
                        try {
                            String temp = audioItem.uri;
                            // Example: folder "radio" and uri "a.mp3" open the asset
                            // "radio/a.mp3". A null or empty folder uses the uri as it is.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                temp = playlist.folder + "/" + temp;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(temp);
                            metadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Probably couldn't find the file; just report to the user
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Shoutcastradio_1619696277_1de8867a53TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = streamTrackInfoTask;
                        streamTrackInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The share item is kept, and promoted to the action bar, only when shareActionVisible is set.
     * The refresh item is kept only when a refresh action is needed, and a refresh requested
     * before this point starts animating now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Items left unhandled fall through to the superclass. The shuffle items leave handled false,
     * so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll position first, because expanding replaces the playlist and
            // refreshPlaylistView then restores that position.
            case R.id.refresh: {
                saveListState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Shoutcastradio_1619696277_1de8867a53.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // Prefers the service's now-playing text, ignoring the no_track placeholder, plus the
            // uri when the item shows it. Without a service track it uses the list's current item.
            // If both give nothing it shares the app name.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    String appName = AppInfo.getAppName(this, toolbarThemeId);
                    nowPlaying = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarColor) {
        // -1 means no swatch, and the control bar background is left as it is; the colors are
        // reapplied either way.
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyThemeColors(toolbarColor);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pending fetch item, the dialog texts and scroll offset, the refresh flags and
        // the title, which onCreate reads back under the same keys.
        super.onSaveInstanceState(outState);
        
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is absent, and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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
        
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position and playlist state each time the screen leaves the
        // foreground.
        saveListState();
        configChanging = false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes ads on return from the stopped state, and only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch. Here audioService is only dropped as a reference; the
        // binding itself was released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reads the player mode, binds the audio service with a START intent, binds the cache service,
     * and registers the three local receivers. Each step is guarded, so a repeated onStart without
     * an onStop does not bind or register twice. It finishes with updateNowPlayingUi, which does
     * nothing until the service reference exists.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The activity is about to become visible
        displayStyle = PodcastPreferences.getPlayerMode(this);
        
        if (!serviceBound) {
            // Bind to AudioService
            if (!bindRequested) {
                bindRequested = true;
                Intent startIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null,
                        Shoutcastradio_1619696277_1de8867a53.this,
                        AudioService.class);
                startIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619696277_1de8867a53.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619696277_1de8867a53.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619696277_1de8867a53.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619696277_1de8867a53.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619696277_1de8867a53.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds both services and unregisters the receivers. It then stops the blink
     * and the progress loop and drops the cached title and seek bar views, so they are looked up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Shoutcastradio_1619696277_1de8867a53_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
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
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Nulling the title view makes the next updateNowPlayingUi set the title again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    
    /**
     * Handles playlist manager results. Loaded and expanded lists replace the activity's list with
     * repeat set to OFF and the stored shuffle mode, are synced with the service and redisplayed;
     * a loaded list is also saved back to file. A failed load falls back to expansion, and an
     * expansion error only stops the animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619696277_1de8867a53.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the list is replaced: the service gets the new list directly if
                // it had none, or if it held the same playlist as the old one.
                boolean samePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist()
                            .isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1619696277_1de8867a53_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    
                    refreshPlaylistView();
                    savePlaylistFile();
                    
                    // audioService is non-null here, because samePlaylist can only be true when it
                    // was.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    updateNowPlayingUi();
                    
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619696277_1de8867a53.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist couldn't be loaded; expand it instead
                startPlaylistExpand();
            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619696277_1de8867a53.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist()
                            .isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1619696277_1de8867a53_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    
                    refreshPlaylistView();
                    
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619696277_1de8867a53.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619696277_1de8867a53.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name, or valueOf throws. Only
                // ERROR_EXPANDING has an effect.
                String playlistStatus =
                        intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; both branches
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Ignores every broadcast while the service is on another playlist. For STATE_CHANGED,
     * Preparing resets the time and shows the new title, Playing refreshes the progress, Paused
     * starts the blink, and Stopped resets the time and clears the title. Every state change then
     * redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            String currentTrack = audioService.getNowPlayingText();
                            setTrackTitle(currentTrack);
                        }
                        updatePlayButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only if it shows something other than the no_track
                        // text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String currentTrack = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track instead. If the service is already stopped and the
                // title shows something else, the new text is replaced by an empty title.
                if (currentTrack == null || currentTrack.length() == 0) {
                    currentTrack = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            currentTrack = "";
                        }
                    }
                }
                setTrackTitle(currentTrack);
            } else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                // The service's error message replaces the title, and it stays there until the
                // next title update.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
