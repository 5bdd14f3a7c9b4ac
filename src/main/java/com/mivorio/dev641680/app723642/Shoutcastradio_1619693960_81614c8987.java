/*
 * Runs one station's playlist screen. It builds the playlist from resource arrays, or loads and
 * expands it through the station's PlaylistManager service, and shows it in a RecyclerView. Play,
 * pause, stop, skip and context-menu actions become intents to AudioService, and the player's
 * answers come back as local broadcasts that update the title, time, buttons and rows. onStart
 * binds both services and registers three receivers; onStop unbinds and unregisters them, cancels
 * the cache sync and drops cached views. A track-info lookup starts from dialog 3 and ends in
 * dialog 2, and the trackInfo fields carry its text, including across recreation through the saved
 * Bundle.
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
 * Activity for one fixed radio playlist. It binds to AudioService for playback and to
 * AudioCacheService for cache state. It listens for local broadcasts from the player, the ringtone
 * service and this screen's PlaylistManager.
 * <p>
 * The first commit holds this station's PlaylistManager and track-info helpers but not its screen:
 * this class is written after its nearest sibling, Shoutcastradio_1595675248_e0a87dfcd3, with the
 * members its own helpers and PlaylistManager use.
 */
public class Shoutcastradio_1619693960_81614c8987 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * A single checker is shared by every instance; isParentReachable asks it about the "material"
     * theme.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the view was missing. It is saved as
     * "StatusText" and restored in onCreate. The Stopped and NOW_PLAYING_TEXT handlers compare it
     * with R.string.no_track before blanking the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is made on each cache-service connection. onStop cancels it and sets this to
     * null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * This is inflated by onCreateDialog(2) and stays null until dialog 2 is first built.
     * onPrepareDialog fills its children, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Holds the vertical offset of the dialog's ScrollView. It is captured in onSaveInstanceState
     * and restored by a posted scrollTo in onPrepareDialog. showTrackInfo sets it to 0 so that new
     * text starts at the top.
     */
    int trackInfoScrollY;
    /**
     * These texts are what dialog 2 shows. Each null or empty string hides that section's heading,
     * divider and text. An empty title shows R.string.track_has_no_title instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose track info is being fetched. The Track info context entry sets it
     * before showDialog(3), and onPrepareDialog(3) reads it. It is saved as parcel
     * "GettingTrackInfo", so a lookup in flight counts as showing info when onCreate picks the
     * playlist's maximum age. Finishing or cancelling the lookup clears it.
     */
    AudioItem pendingItem;
    /**
     * Holds the running lookup: a StreamInfoTask, MetadataLoader or StreamTrackInfoTask.
     * Cancelling dialog 3 and onDestroy both cancel it with interrupt allowed and set this to
     * null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live-stream uri with this value; a match skips the network lookup and
     * shows empty stream info. It is saved as "LastBad7Html". Being volatile, a write from another
     * thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * This is true when the track arrays need the PlaylistManager to expand them. In that case
     * onCreate loads through the manager, onStop saves the list, onRestart refreshes ads, and the
     * refresh action stays in the menu.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets this on a fresh start that did not come from a notification. Whichever of
     * onServiceConnected and setupAdapter first runs with both playlist and service present uses
     * it and clears it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, whose expanded action view marks a load in progress. It is null
     * before the menu exists, or when needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a startProgress call made before the menu existed. onCreateOptionsMenu replays it
     * once the refresh item is found, and it survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    private boolean needRefresh;
    /**
     * This is true while dialog 2 should show track info, and onPrepareDialog fills the views only
     * then. Both the OK button and cancelling dialog 2 set it to false.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It is replaced by the service's own instance when the service
     * already holds the same list, and by the PlaylistManager's list after a load or expand
     * broadcast.
     */
    private Playlist playlist;
    private CacheCallbacks cacheListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Holds the resource id of the app's name, set in onCreate while it is still -1. The share
     * actions use it for their fallback text.
     */
    int appId = -1;
    /**
     * These two hold the permission request code (1 to 3) and the track position across the
     * write-settings and storage-permission round trips; -1 means nothing is pending. Every
     * outcome, whether grant, denial, cancel or a negative button, resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * showToast creates this lazily and reuses it, setting new text before each show.
     */
    private Toast toast = null;
    /**
     * applyTheme overwrites both values. controlTint is derived from controlColor as the toolbar
     * theme's secondary text colour.
     */
    private int controlColor = -536870913;
    private int controlTint = -536870913;
    /**
     * serviceBound is set by onServiceConnected. bindRequested stops onStart and playTrack from
     * issuing a second bindService while one is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu entries and their handlers. With these initial values,
     * only Share and Track info are offered.
     */
    private boolean showRingtoneItem = false;
    private boolean showNotificationItem = false;
    private boolean showAlarmItem = false;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Each blink tick flips this flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts onto the looper of the thread that constructs it.
     * showTrackInfo and the lookup error paths post their dialog work here.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Holds the track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh
     * start; -1 means none. It takes precedence over autoPlayFirst.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be the app's ServiceBinder; any other binder type would make this
            // cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already plays this list: adopt its instance
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is null until setupAdapter has run, so the adopted list
                        // reaches the rows only if the list was already shown.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list, or an empty one, so this screen's list is handed
                    // over with auto-play off. A service holding a different non-empty list is
                    // left as it is.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit auto-play track takes precedence over playing the first track. Both
                // flags are cleared so playback starts only once, and only when the service is
                // stopped, or paused on another list.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        // For example, opening with AutoPlayTrack 2 while the service plays
                        // another list gives mayPlay false: nothing starts, yet autoPlayTrack
                        // still drops to -1.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is dropped; audioService keeps its last value until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared audio_cache.dat becomes current and this station's own cache file is
            // merged in. This happens before the sync task walks the entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Shoutcastradio_1619693960_81614c8987_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1619693960_81614c8987.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheListener is cleared along with the flag.
            cacheListener = null;
        }
    };
    /**
     * Each tick flips the time view between shown and hidden. stopBlinking stops the timer and
     * then forces the view visible, so stopping does not leave the time hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Shoutcastradio_1619693960_81614c8987.this.timeCurrentView != null) {
                Shoutcastradio_1619693960_81614c8987.this.timeCurrentView.setVisibility(Shoutcastradio_1619693960_81614c8987.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Shoutcastradio_1619693960_81614c8987.this.blinkVisible = !Shoutcastradio_1619693960_81614c8987.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service's position once a second while it is playing, and reposts itself on the
     * seek bar or, without one, on the time view. When isPlaying turns false the loop ends by
     * itself. updateControls removes a queued copy from the time view before posting again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Shoutcastradio_1619693960_81614c8987.this.audioService != null) {
                if (Shoutcastradio_1619693960_81614c8987.this.seekBar != null) {
                    int pos = Shoutcastradio_1619693960_81614c8987.this.audioService.getPosition();
                    // A position of -1 from getPosition is shown as 0:00 rather than formatted.
                    if (pos != -1) {
                        Shoutcastradio_1619693960_81614c8987.this.seekBar.setProgress(pos);
                        Shoutcastradio_1619693960_81614c8987.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Shoutcastradio_1619693960_81614c8987.this.seekBar.setProgress(pos);
                        Shoutcastradio_1619693960_81614c8987.this.setTimeText("0:00");
                    }
                    if (Shoutcastradio_1619693960_81614c8987.this.audioService.isPlaying()) {
                        Shoutcastradio_1619693960_81614c8987.this.seekBar.postDelayed(Shoutcastradio_1619693960_81614c8987.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // With no seek bar in this layout, only the time text is updated.
                int pos = Shoutcastradio_1619693960_81614c8987.this.audioService.getPosition();
                if (pos != -1) {
                    Shoutcastradio_1619693960_81614c8987.this.setTimeText(TimeFormatter.format(pos));
                } else {
                    Shoutcastradio_1619693960_81614c8987.this.setTimeText("0:00");
                }
                if (Shoutcastradio_1619693960_81614c8987.this.audioService.isPlaying()) {
                    Shoutcastradio_1619693960_81614c8987.this.timeCurrentView.postDelayed(Shoutcastradio_1619693960_81614c8987.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item and wraps it in R.string.listening_to. With a title, any
     * of album, artist and year are appended in parentheses. Without a title, the uri alone is
     * used. A null item wraps an empty text.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title "Song", empty album, artist "Band" and year "1999" give "Song
                // (Band, 1999)". Album "LP" with the same artist and no year gives "Song (LP,
                // Band)". All three empty leaves "Song" unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Items whose showsUrl is true get a space and their uri after the title.
                text = item.showsUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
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
     * Stores the request code and track before anything else, because the answer can arrive later
     * in onRequestPermissionsResult or from the rationale dialog. When storage write is already
     * granted, it maps the code to a ringtone type and calls setAsRingtone right away.
     */
    private void requestRingtonePermission(int permissionRequestId, int track) {
        this.pendingPermissionRequest = permissionRequestId;
        this.pendingRingtoneType = track;
        // A result of 0 means PERMISSION_GRANTED, so this branch runs when storage write is not
        // yet granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showAlertDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive button and -2 for the negative one.
                        // Anything else, and a cancel, drops the pending request.
                        switch (which) {
                            case -2:
                                Shoutcastradio_1619693960_81614c8987.this.pendingPermissionRequest = -1;
                                Shoutcastradio_1619693960_81614c8987.this.pendingRingtoneType = -1;
                                return;
                            case -1:
                                // The stored code is reused, so onRequestPermissionsResult sees
                                // the same 1, 2 or 3 that started the flow.
                                ActivityCompat.requestPermissions(Shoutcastradio_1619693960_81614c8987.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1619693960_81614c8987.this.pendingPermissionRequest);
                                return;
                            default:
                                Shoutcastradio_1619693960_81614c8987.this.pendingPermissionRequest = -1;
                                Shoutcastradio_1619693960_81614c8987.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1619693960_81614c8987.this.pendingPermissionRequest = -1;
                        Shoutcastradio_1619693960_81614c8987.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestId);
            return;
        }
        // Request codes 1-3 map to ringtone types 1, 2 and 4
        switch (permissionRequestId) {
            case 1:
                setAsRingtone(track, 1);
                break;
            case 2:
                setAsRingtone(track, 2);
                break;
            case 3:
                setAsRingtone(track, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * May be called from the lookup's callback thread. It clears the task state at once, and the
     * dialog work is posted to handler so it runs on the UI looper. Inside, dialog 3 is closed and
     * the fields are filled before showDialog(2), since onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Shoutcastradio_1619693960_81614c8987.this.removeDialog(3);
                    Shoutcastradio_1619693960_81614c8987.this.setTrackInfo(item, shoutcastInfo);
                    // The scroll offset goes back to 0 so that a new station's text starts at the
                    // top.
                    Shoutcastradio_1619693960_81614c8987.this.trackInfoScrollY = 0;
                    Shoutcastradio_1619693960_81614c8987.this.showingTrackInfo = true;
                    Shoutcastradio_1619693960_81614c8987.this.showDialog(2);
                    Shoutcastradio_1619693960_81614c8987.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The mode goes to both the screen's list and the service's list, because they can be separate
     * instances. It is then saved as "PLAYLIST_MODE" with commit(), which writes synchronously,
     * and a non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newShuffleMode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service first, then the local list, and is saved as "REPEAT_MODE". A
     * null or empty message shows no toast, as in the options-menu calls.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newRepeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows. Artist, album and year are always cleared here,
     * so only title, stream status and description can appear. Comparing against
     * ShoutcastInfo.empty() by reference treats that shared value as "no stream data".
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcast;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // For example, item title "Station" and song title "Track A" give "Station", a blank
            // line, then "Track A". An empty song title leaves just "Station".
            this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;
            // A non-zero status reads as online. The text stacks five lines: status, current and
            // unique listeners, peak, maximum and bitrate.
            shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by which. The cancel listener
     * covers back presses and taps outside the dialog.
     */
    private void showAlertDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only when the service is playing and its list is this screen's. For example,
        // while another station plays, this screen still shows Play. The buttons are looked up
        // lazily, because onStop does not clear them.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileExists(String fileName) {
        // Returns false with no cache service or an empty name; otherwise it checks that the
        // entry's file exists on disk at the path the service reports.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getEntryPath(fileName)).exists();
    }

    private boolean isNewHtml(String html) {
        // A null lastBadHtml makes every non-null uri new. A null uri is never new.
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Runs when modifying system settings is not allowed yet. The positive button opens the system
     * write-settings screen for this package with request code 50. onActivityResult then resumes
     * the flow with the stored code and track.
     */
    private void requestWriteSettings(int permissionRequestId, int track) {
        this.pendingPermissionRequest = permissionRequestId;
        this.pendingRingtoneType = track;
        showAlertDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Shoutcastradio_1619693960_81614c8987.this.pendingPermissionRequest = -1;
                        Shoutcastradio_1619693960_81614c8987.this.pendingRingtoneType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                        Shoutcastradio_1619693960_81614c8987.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Shoutcastradio_1619693960_81614c8987.this.pendingPermissionRequest = -1;
                        Shoutcastradio_1619693960_81614c8987.this.pendingRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Shoutcastradio_1619693960_81614c8987.this.pendingPermissionRequest = -1;
                Shoutcastradio_1619693960_81614c8987.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded list to the service while keeping its place. Callers assign the new
     * list to playlist before calling, so the equals test compares the service's list with that
     * new list. A service list of another identity stops the method before setPlaylist.
     */
    private void syncThisPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new list
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only if it still points at the item
                    // being played. Otherwise the new list is searched by item, then by uri. For
                    // example, a current item at index 3 in the old list that moved to 5 is found
                    // by indexOf and becomes index 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports the same Playing, Paused or
                // Stopped state as the service.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored. Reusing one Toast means a new message replaces the text of
     * the one already shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void applyTheme(int color) {
        // A colour of -1 means take the toolbar theme's text colour. If that theme attribute is
        // missing, controlColor keeps its previous value. Play, pause, stop, title and time are
        // tinted; other controls keep their own colours.
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.controlTint = this.controlColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.controlTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.controlColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid position, not a live
     * stream, telephony. The telephony check blocks only type 1 (ringtone); a notification or
     * alarm sound is still set on a device without a phone. Each failure shows a long toast, and
     * success hands the item, folder and type to SetRingtoneService.
     */
    private void setAsRingtone(int track, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeLabel(ringtoneType)}), 1).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        } else {
            AudioItem item = this.playlist.isValidIndex(track) ? this.playlist.getItem(track) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeLabel(ringtoneType)}), 1).show();
            } else if (hasTelephony() || ringtoneType != 1) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            }
        }
    }

    /**
     * The time view is looked up lazily and cached until onStop clears it.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * The play request goes ahead only if the adapter has an item at that index and the service is
     * known; recyclerView must already exist. The service receives this list and a play intent
     * carrying TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateControls set the title again from the
            // service's now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // Flag 1 is BIND_AUTO_CREATE. Binding with the play intent means
                // onServiceConnected calls updateControls once the bind completes.
                bindService(intent, this.audioServiceConnection, 1);
                return;
            }
            updateControls();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so onSaveInstanceState still has
        // it.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to ringtone, notification sound and alarm sound labels. Any
     * other type throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell with this station's id, the current shuffle mode and repeat
     * off, and registers it as the manager's current list. It then asks the PlaylistManager
     * service to EXPAND the four resource arrays into it and save the result to the JSON file. The
     * expanded list comes back through the PLAYLIST_EXPANDED broadcast, which also stops the
     * progress started here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1619693960_81614c8987.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1619693960_81614c8987_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Shoutcastradio_1619693960_81614c8987/radio_playlist";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1619693960_81614c8987_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1619693960_81614c8987_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1619693960_81614c8987_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1619693960_81614c8987_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1619693960_81614c8987_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Shoutcastradio_1619693960_81614c8987_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    private void setupAdapter() {
        // Called from onCreate and from the manager broadcasts. It builds the adapter once and
        // later only swaps its playlist.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1595675248_e0a87dfcd3));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The saved scroll position is restored on every call, so a reload keeps the row that was
        // visible.
        restoreScroll();
        if (this.playlist != null && this.audioService != null) {
            // Uses the same auto-play rule as onServiceConnected. For example, with autoPlayTrack
            // -1 and autoPlayFirst true, a stopped service starts track 0, while a service already
            // playing this list is left alone. Both flags clear only when playlist and service are
            // present.
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        // This named file holds the shuffle and repeat modes; it is separate from getPreferences,
        // which holds scroll and player state.
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The local list wins, then the service's mode, and SEQUENTIAL when neither exists yet.
        Playlist.ShuffleMode sm = null;
        if (sm == null) {
            if (this.playlist != null) {
                sm = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                sm = this.audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int pos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveScrollState() {
        if (this.layoutManager != null) {
            // When no row is fully visible, -1 comes back and row 0 is saved instead. The list's
            // state and current index are saved only if a list exists.
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service's current list has this screen's identity, whatever the
        // playback state.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings check, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as telephony present. Phone type 0 is PHONE_TYPE_NONE,
        // for example on a tablet with no phone.
        return tm == null || tm.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startProgress() {
        boolean pending;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            // Menu not created yet: start once the refresh item exists
            pending = true;
        }
        this.progressPending = pending;
    }

    private void stopProgress() {
        // Collapses the refresh action view if the menu exists, and clears any pending start
        // either way.
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void updateControls() {
        // Does nothing unless the service is on this list. The title is set only when
        // trackTitleView is null, so the title comes from the service after playTrack or onStop
        // has dropped the cached view.
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Any queued poll is removed before a new one is posted one second later.
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The list is handed to the manager as its current list before the SAVE intent starts,
        // because the intent carries only the file name.
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1619693960_81614c8987.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1619693960_81614c8987_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Shoutcastradio_1619693960_81614c8987_playlist.json");
        Shoutcastradio_1619693960_81614c8987_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the adapter's no-position value, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id encodes the row position;
        // onContextItemSelected decodes both. For example, Share on row 4 is added as group 4, id
        // 4. Track info is offered only for a non-null item.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneItem && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1619693960_81614c8987_activity_title);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen. If writing is now allowed,
        // the stored request resumes at the storage-permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingRingtoneType != -1) {
                    requestRingtonePermission(this.pendingPermissionRequest, this.pendingRingtoneType);
                }
            } else {
                this.pendingPermissionRequest = -1;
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
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this list to the service and starts at its current index, or 0 with no
            // list. Pause and stop send only the action, whichever list the service holds.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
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
                // When the service plays this list, it moves to the previous track. Otherwise only
                // the local current index moves and the rows are redrawn, with no playback
                // started.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE from the effective mode that
                // getShuffleMode reports.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF. With no list the switch starts from OFF.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        // An item id of -1 means the entry carries no row position, so the framework handles it.
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and shows dialog 3; onPrepareDialog(3) then starts the
        // lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(track);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.showRingtoneItem) {
                    // On API 23 and later, modifying system settings must be allowed first. After
                    // that, the flow goes on to the storage permission.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, track);
                    } else {
                        requestWriteSettings(1, track);
                    }
                }
                return true;
            case 2:
                if (this.showNotificationItem) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, track);
                    } else {
                        requestWriteSettings(2, track);
                    }
                }
                return true;
            case 3:
                if (this.showAlarmItem) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, track);
                    } else {
                        requestWriteSettings(3, track);
                    }
                }
                return true;
            case 4:
                if (this.showShareItem) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(track);
                        if (audioItem != null) {
                            String body = buildShareText(audioItem);
                            // If the body is empty, the app's name is used instead.
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", body);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(track);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because PendingIntents
                        // differing only in extras would otherwise match and share one set of
                        // extras.
                        int actionId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        // Intent that starts playback once the download completes
                        Intent audioServiceIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
                        audioServiceIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", track);
                        audioServiceIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            audioServiceIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioServiceIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1619693960_81614c8987_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioServiceIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1619693960_81614c8987_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1619693960_81614c8987_playlist.json");
                        audioServiceIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, actionId, audioServiceIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise an intent to AudioCacheService carries the uri and the
                            // auto-play PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(track);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download without auto-play goes through the bound service when there is
                        // one, or else through an intent with AUTOPLAY false.
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                return true;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(track);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(track);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the row is the current item of the list the service
                // is playing. For example, pausing row 2 while row 1 plays does nothing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 18:
                // Stops playback if the row is the current track, and sets the row's cache entry
                // size to 0. The rows redraw only when something changed. Without a cache service,
                // a non-current row is left as it is.
                if (this.audioService != null && this.playlist != null) {
                    boolean stopped = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(track)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setEntrySize(this.playlist.getUri(track), 0);
                        }
                        stopped = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setEntrySize(this.playlist.getUri(track), 0);
                        stopped = true;
                    }
                    if (stopped) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(track);
                    if (audioItem != null) {
                        // Deletes the cached copy through the bound service, or through an intent
                        // to AudioCacheService when none is bound.
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        }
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
        setToolbarTitle(R.string.Shoutcastradio_1619693960_81614c8987_activity_title);
        // The player controls come from a ViewStub replaced by the radio_controls layout. Play,
        // pause and stop get this activity as their click listener.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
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
        // recyclerView must exist in audio_main, since it is used here without a null check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appId == -1) {
            this.appId = AppInfo.getAppNameResId(this);
        }
        boolean infoShown;
        if (savedInstanceState != null) {
            // A lookup still in flight, pendingItem restored, counts as showing info, so infoShown
            // is true even when showingTrackInfo was false.
            infoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = infoShown;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                infoShown = true;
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
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            infoShown = false;
        }
        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so a rotation does not replay it.
            // Launches from a notification suppress autoPlayFirst.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        this.autoPlayFirst = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, an expandable list is loaded from its JSON file
        // through the manager; otherwise the list is built directly from the four resource arrays.
        // If the manager is already loading, the expandable flag comes from the saved state and
        // the refresh progress resumes.
        if (!Shoutcastradio_1619693960_81614c8987_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1619693960_81614c8987_track_types, R.array.Shoutcastradio_1619693960_81614c8987_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Reload the saved list, forcing a fresh one while track info is shown
                long maxAgeMillis = !this.showingTrackInfo && !infoShown ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1619693960_81614c8987.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1619693960_81614c8987_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Shoutcastradio_1619693960_81614c8987_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Shoutcastradio_1619693960_81614c8987/radio_playlist";
                Playlist.PlaylistBuilder tracks = builder.fromResources(this, R.array.Shoutcastradio_1619693960_81614c8987_track_files, R.array.Shoutcastradio_1619693960_81614c8987_track_titles, R.array.Shoutcastradio_1619693960_81614c8987_track_descriptions, R.array.Shoutcastradio_1619693960_81614c8987_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                this.playlist = tracks.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1619693960_81614c8987_track_types, R.array.Shoutcastradio_1619693960_81614c8987_track_files);
            }
            if (Shoutcastradio_1619693960_81614c8987_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int which) {
                        Shoutcastradio_1619693960_81614c8987.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        Shoutcastradio_1619693960_81614c8987.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        // Cancelling the progress dialog cancels the running lookup, interrupt
                        // allowed, and clears the lookup state, so no result dialog follows.
                        if (Shoutcastradio_1619693960_81614c8987.this.trackInfoTask != null) {
                            Shoutcastradio_1619693960_81614c8987.this.trackInfoTask.cancel(true);
                            Shoutcastradio_1619693960_81614c8987.this.trackInfoTask = null;
                            Shoutcastradio_1619693960_81614c8987.this.pendingItem = null;
                            Shoutcastradio_1619693960_81614c8987.this.removeDialog(3);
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
                // 2 is SHOW_AS_ACTION_ALWAYS, so Share stays in the toolbar.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable lists. A progress request made before the
        // menu existed is replayed here.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startProgress();
            }
        } else {
            this.refreshItem = null;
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
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollState();
                refreshPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share prefers the service's now-playing text, leaving out the no_track
                // placeholder, plus the uri for URL-showing items. Without a service track it uses
                // the list's current item, and the app name when nothing else is found.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.showsUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildShareText(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
                }
                Intent send = new Intent("android.intent.action.SEND");
                send.setType("text/plain");
                send.putExtra("android.intent.extra.TEXT", text);
                startActivity(send);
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
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so that restoreScroll can put it back later.
        saveScrollState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before each showing of a managed dialog. For dialog 2, each section shows only when
        // its text is non-empty. For example, info from setTrackInfo blanks artist, album and
        // year, so only title, stream and description sections can appear.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so that it runs after layout, when the
                        // ScrollView knows its content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Shoutcastradio_1619693960_81614c8987.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3, the lookup depends on the item: a live stream not matching lastBadHtml
            // gets a StreamInfoTask, and a matching one gets empty info at once with no network
            // call. Asset files are read through MetadataLoader, and other items through
            // StreamTrackInfoTask. With no pending item, the failure runnable is posted.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        Shoutcastradio_1619693960_81614c8987_TrackInfoListener callback = new Shoutcastradio_1619693960_81614c8987_TrackInfoListener(this, item);
                        StreamInfoTask infoTask = new StreamInfoTask(callback);
                        this.trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                Shoutcastradio_1619693960_81614c8987_TrackInfoReadyCallback completion = new Shoutcastradio_1619693960_81614c8987_TrackInfoReadyCallback(this, item);
                if (item.isAsset()) {
                    MetadataLoader loader = new MetadataLoader(completion);
                    this.trackInfoTask = loader;
                    try {
                        String filename = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3", while a
                        // null or empty folder opens "a.mp3" directly.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and
                        // TrackInfoRunnable is posted with the item.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Shoutcastradio_1619693960_81614c8987_TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(completion);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted. A first value of
                // 0 means granted, and codes 1, 2 and 3 map to types 1, 2 and 4.
                // pendingRingtoneType holds the track position stored earlier.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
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
        // Set when the activity is handing state to a new instance across a configuration change;
        // onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while track info shows. Otherwise the
        // Bundle gets no offset and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart rebinds what onStop released. Each receiver is registered only when its field is
        // null, so a second onStart without an onStop does not register twice.
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            // The START action with player type 3 binds and creates AudioService (flag 1 is
            // BIND_AUTO_CREATE); onServiceConnected then syncs the list.
            bindService(intent, this.audioServiceConnection, 1);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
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
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev641680.app723642.Shoutcastradio_1619693960_81614c8987.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619693960_81614c8987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619693960_81614c8987.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619693960_81614c8987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619693960_81614c8987.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving.
        if (this.playlistExpandable && !Shoutcastradio_1619693960_81614c8987_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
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
        // The blink and the progress loop stop; onStart and the service connection start them again.
        stopBlinking();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        // Cached views are dropped so the next lookups find them again, and updateControls sets
        // the title afresh.
        this.trackTitleView = null;
        this.seekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
        // A toolbar colour of -1 leaves the controls' background as it is. The swatch colour is
        // still passed on to applyTheme, where -1 means use the theme's text colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev641680.app723642.Shoutcastradio_1619693960_81614c8987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean currentInstance = true;
            // currentInstance is computed against the old list before it is replaced. It stays
            // true when the service holds no list, so the new list is handed over. getShuffleMode
            // also reads the old list, so the user's shuffle carries over while repeat goes back
            // to OFF.
            if (loaded) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    currentInstance = false;
                }
                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist newList = Shoutcastradio_1619693960_81614c8987_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    syncThisPlaylist(playlist);
                    setupAdapter();
                    // A loaded list is saved back to the JSON file; an expanded one is not saved
                    // here, because the expand request already asked the manager to save.
                    savePlaylist();
                    if (currentInstance) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // If no saved list could be loaded, the playlist is built again through EXPAND.
            if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619693960_81614c8987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
                return;
            }
            if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619693960_81614c8987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    currentInstance = false;
                }
                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist newList = Shoutcastradio_1619693960_81614c8987_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    syncThisPlaylist(playlist);
                    setupAdapter();
                    if (currentInstance) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopProgress();
                return;
            }
            if (!"com.mivorio.dev641680.app723642.Shoutcastradio_1619693960_81614c8987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev641680.app723642.Shoutcastradio_1619693960_81614c8987.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws
                // IllegalArgumentException. An expand error ends the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopProgress();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another list, so another station does
            // not change this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState. Preparing and Playing show Pause,
                // while Stopped and Paused show Play, and Paused starts the time blinking. The
                // rows are redrawn after any state change.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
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
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(Shoutcastradio_1619693960_81614c8987.this.getString(R.string.no_track))) {
                            // On a stop, a real track title is blanked, but the no_track
                            // placeholder is kept.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A new text that arrives after a stop is
                // blanked unless the title already reads no_track.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(Shoutcastradio_1619693960_81614c8987.this.getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = Shoutcastradio_1619693960_81614c8987.this.getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            if (!"com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast replaces the title with its message; a missing message leaves
                // the title as it was.
                String error = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1619693960_81614c8987 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean cacheChanged = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean keepCached = DeviceStatus.isStorageAvailable();
                boolean autoDownload = DeviceStatus.isNetworkAvailable();
                if (this.activity.audioService != null) {
                    boolean sameList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // sameTrack is only used together with sameList.
                    AudioItem currentItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached entry loses its flag when storage is unavailable or
                                    // its file is gone. A DOWNLOADED entry gains the flag if the
                                    // file exists, and otherwise goes back to NONE.
                                    if (!(keepCached && this.activity.isCachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setEntryFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && this.activity.isCachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading when the network is available.
                                // A PLAYING or STREAMING entry that is not the service's current
                                // track becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !sameTrack)) {
                                    this.activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            if (sameList && sameTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                // The service's current track is marked STREAMING, PLAYING or
                                // PAUSED to match the service. A stopped current track is left as
                                // it is.
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setEntryStatus(uri, newState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flag and the DOWNLOADED status are
                    // reconciled; playback statuses are left untouched.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (keepCached && this.activity.isCachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setEntryFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.activity.isCachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // Runs on the UI thread and redraws the rows only if the task was not cancelled and
            // something changed.
            if (!isCancelled() && cacheChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Clears the finished lookup, as showTrackInfo does.
    void resetTrackInfoState() {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }

    // New texts start at the top of the dialog.
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }
}
