/*
 * Runs one radio station list screen: it builds or loads the track list, shows it in a
 * RecyclerView, and forwards play, pause, stop, skip and per-row menu actions to a bound
 * AudioService through start intents. onStart binds the audio and cache services and registers
 * three local broadcast receivers, and onStop unbinds and unregisters them, so the receivers are
 * live only between those two calls. The playlist is either built straight from array resources in
 * onCreate or arrives later through PlaylistManagerReceiver, after the playlist manager service
 * loads or expands it. Track details are fetched by background tasks started from a progress
 * dialog and shown in a second dialog whose texts are carried across rotation in the saved
 * instance state.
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
import android.widget.AdapterView;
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
 * The screen is its own click, item-click and context-menu listener: the control buttons call
 * onClick, and the PlaylistAdapter calls onItemClick and onItemContextMenu for list rows.
 */
public class Radio203424 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
            PlaylistAdapter.ItemClickListener {

    /* ***********************************************************************
     * Static members
     *********************************************************************** */

    private static boolean firstLaunch = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();



    /* ***********************************************************************
     * Private instance members
     *********************************************************************** */

    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved as "StatusText" and put back in onCreate; the Stopped and now-playing handlers compare
     * it with the no_track string.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy; nearly every use
     * null-checks it, because clicks and broadcasts can arrive before the first connection.
     */
    private AudioService audioService;

    /**
     * Non-null means registered: onStart registers a receiver only when the field is null, and
     * onStop unregisters it and nulls the field, so each start/stop pair registers once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards bindService and unbindService for the cache connection; set in onServiceConnected,
     * cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * When the cache service is bound, downloads, deletes and entry updates call it directly; when
     * it is null the context menu falls back to start intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new sync task starts on each cache connection and is cancelled in onStop, so no pass keeps
     * running while the screen is stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track info dialog, inflated once in onCreateDialog case 2; onPrepareDialog
     * and onSaveInstanceState look up child views in it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track info dialog; reset to 0 for new info, read
     * from the scroll view in onSaveInstanceState and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These texts feed the rows of the track info dialog; each is saved under its own key and
     * restored in onCreate, and an empty or null value hides that row with its heading and
     * divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a lookup is under way. It is saved as
     * "GettingTrackInfo", and onCreate then asks the playlist manager for a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so that cancelling the progress dialog or destroying the screen
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URI by isNewLastBadHtml: a match makes onPrepareDialog skip the
     * stream lookup and show empty info. Volatile so a write from another thread is seen; saved
     * and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // State
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed by
     * whichever of onServiceConnected or updateListAdapter first runs with both a playlist and a
     * service.
     */
    private boolean autoPlayPending;
    /**
     * Set when the system asks for a non-configuration instance and cleared again in each onPause.
     */
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate stores the app name resource id; the share actions use it to build the
     * fallback "listening to" text.
     */
    int libraryId = -1;
    /**
     * Non-null only while the options menu keeps its refresh item; showRefreshProgress and
     * hideRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request for refresh progress made before the menu existed; onCreateOptionsMenu
     * replays it, and it is carried across rotation.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable, and saved across rotation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be up; cleared by its OK button or cancel, saved
     * across rotation, and checked by onPrepareDialog before it fills the views.
     */
    boolean showingTrackInfo;

    /**
     * Remembers which set-as request and row are waiting on a permission dialog, the
     * write-settings screen or a permission result; -1 in both means nothing is pending. Request
     * codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Starting colour until applyToolbarTheme stores a real one.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * serviceBound follows the live connection, while serviceBindRequested stops onStart from
     * binding a second time before the first connection has arrived; onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The list this screen shows. It may be the same object the service plays, because
     * onServiceConnected adopts the service's copy when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallbacks cacheWatcher;
    /**
     * All five flags start false and this class never sets them, so the row menu offers only track
     * info and the options menu removes the share item; the matching branches in
     * onContextItemSelected do nothing while their flag is false.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = false;
    private boolean showShareAction = false;

    /**
     * Only looked up when a Stopped state arrives, and nulled in onStop; the progress code tests
     * it first and otherwise updates just the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Flipped on every blink tick, so the time view alternates between shown and hidden while
     * playback is paused.
     */
    private boolean titleVisible = false;

    /**
     * Created with the activity, so it is bound to the main thread's looper and the runnables
     * posted to it change views on that thread.
     */
    private final Handler handler = new Handler();

    // Display rotation at creation time.
    private int displayRotation = -1;
    /**
     * Row index passed in the launching intent's "AutoPlayTrack" extra, -1 when none; consumed
     * once by onServiceConnected or updateListAdapter.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The control buttons are looked up lazily and cached; the methods that use them null-check
     * them, since the controls layout may not have inflated.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Links this screen to AudioService. On connection it takes the service object, refreshes the
     * now-playing area, reconciles the playlist with the one the service holds, and then runs any
     * auto-play left over from launch.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through its serviceReference, and get() can hand back
            // null, which is why the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            updateNowPlayingUi();

            // Reconnecting while this playlist is paused restarts the blinking time display,
            // matching what a Paused broadcast would have done.
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // If the service already holds a non-empty copy of the same playlist, the screen
            // adopts the service's object so both share index and state; if the service holds none
            // or an empty one, this list is pushed. If it holds a different non-empty list,
            // neither happens and that list keeps playing.
            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();

                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }

                isCacheEnabled();

                // An explicit auto-play index wins: it plays at once without checking the player
                // state, clears both auto-play markers and ends here.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }

                // Because && binds tighter than ||, track 0 plays when the player is stopped, or
                // when it is paused on a different list. Example: stopped → play; paused on this
                // list → leave it; paused on another list → play.
                if (autoPlayPending) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
                        playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Links this screen to AudioCacheService: it points the service at its data files and then
     * starts a sync pass over the playlist's cache entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The cache files are set and merged before the sync task starts, because that task
            // reads the cache entries for each track.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Radio203424_cache.dat");
            // The activity field has to be set before execute, since doInBackground reads the
            // playlist and services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio203424.this;
            cacheSyncTask.execute();
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the watcher along with the flag leaves nothing tied to the lost connection.
            cacheServiceBound = false;
            cacheWatcher = null;
            isCacheEnabled();
        }
    };

    // Toggles the visibility of the time display on each tick.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is set from titleVisible first and then the flag flips. Example: with
            // titleVisible false, the first tick hides the time, the second shows it, and so on.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    // Updates the seek bar and time display once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Posted by updateNowPlayingUi; it posts itself again a second later only while the
            // service reports playing, so a pause or stop ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // getPosition returns -1 when there is no position, and the time text then
                    // falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The next tick is posted on the seek bar view here and on the time view in
                    // the branch below, whichever view this pass drew.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                    return;
                }

                // With no seek bar only the time text is updated; setCurrentTimeText has already
                // looked up currentTimeView, which the tick below is posted on.
                isTimeDisplayEnabled();
                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };



    /* ***********************************************************************
     * Private methods
     *********************************************************************** */

    private String buildNowPlayingText(AudioItem currentTrackInfo) {
        // Builds "title (artist, album, year)", with each part added only when non-empty and
        // joined by ", ", then appends the URI after one space when showsUrl is true. Example:
        // title "Song", no artist, album "A", year "1999" gives "Song (A, 1999)". With no title,
        // the URI stands alone.
        String nowPlayingText = "";

        if (currentTrackInfo != null) {
            boolean hasTitle = false;
            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;

            String title = currentTrackInfo.title;
            if (title != null && title.length() > 0) {
                hasTitle = true;
            }

            String artist = currentTrackInfo.artist;
            if (artist != null && artist.length() > 0) {
                hasArtist = true;
            }

            String album = currentTrackInfo.album;
            if (album != null && album.length() > 0) {
                hasAlbum = true;
            }

            String year = currentTrackInfo.year;
            if (year != null && year.length() > 0) {
                hasYear = true;
            }

            // The parentheses are added only when at least one of artist, album or year is
            // present, so a title alone stays bare.
            if (hasTitle) {
                nowPlayingText = title;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // The URL is added only in the branch that has a title; an item without one
                // already shows its URI below.
                if (currentTrackInfo.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += currentTrackInfo.uri;
                }
            }
            else {
                // A null item, or an item with neither title nor URI, leaves the inner text empty.
                String desc = currentTrackInfo.uri;
                if ((desc != null) && (desc.length() > 0)) {
                    nowPlayingText = currentTrackInfo.uri;
                }
            }
        }

        // The result always goes through the listening_to format, so even an empty inner text
        // still yields that string's fixed words.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; null gives false.
     */
    private boolean isNewLastBadHtml(String newValue) {
        return !(newValue == null || newValue.equals(lastBadHtml));
    }

    /**
     * Static and handed the activity because the background sync task calls it. It counts a file
     * as cached only when the cache service is bound, the name is non-empty, and a file exists at
     * the service's entry path on disk.
     */
    private static boolean isCachedFile(Radio203424 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getEntryPath(fileName)).exists();
    }

    // Fixed to false for this screen.
    private static boolean isSeekBarEnabled() {
        return false;
    }

    // Fixed to true for this screen.
    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    // Fixed to true for this screen.
    private static boolean isTitleDisplayEnabled() {
        return true;
    }

    // Fixed to false for this screen.
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * The loaded and expanded playlists both take this value in PlaylistManagerReceiver, so each
     * arrives with repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the request first, because the rationale dialog and onRequestPermissionsResult read
     * the pending fields rather than these arguments. With storage already granted it runs
     * setAudioAs at once and clears the pending fields.
     */
    private void requestStorageThenSetAs(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        // Check if the write permission was granted or not
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the grant, the system decides whether a rationale should be shown first; either
        // way the result comes back through onRequestPermissionsResult with the request code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted, should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // OK asks for the permission using the stored pendingRequestCode; Cancel, or any
                // other button, drops the pending request.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Radio203424.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case AlertDialog.BUTTON_NEUTRAL:
                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                // Clearing both fields here means a late permission result cannot
                                // apply to a row the user gave up on.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, dialogListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
        } else {
            // We already have permission.
            // Launch setAudioAs now.
            switch (requestCode) {
                // Request codes map to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification), 3
                // to 4 (alarm). Example: an alarm request arrives as code 3 and calls
                // setAudioAs(index, 4).
                case 1:
                    setAudioAs(itemIndex, 1);
                    break;

                case 2:
                    setAudioAs(itemIndex, 2);
                    break;

                case 3:
                    setAudioAs(itemIndex, 4);
                    break;

                default:
                    break;
            }

            // Reset after handling, so onActivityResult does not start the same request a second
            // time.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Clears the lookup state straight away, then posts the dialog work to the main-thread
     * handler: it removes progress dialog 3, fills the track info fields from the item and the
     * stream info, and shows dialog 2.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posting puts the dialog and view changes on the main thread, whatever thread called
            // this method.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String sc = "";
                    // The identity test against ShoutcastInfo.empty() treats that object as "no
                    // info", leaving the title alone and the statistics block empty.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String newLine = System.getProperty("line.separator");

                        // A non-empty song title from the stream goes below the item title after a
                        // blank line: title, two line separators, song title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline by status != 0, current and unique
                        // listeners, peak, maximum and bitrate, each line from a format string.
                        sc = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = sc;
                    // Artist, album and year are emptied so onPrepareDialog hides those rows for
                    // this kind of lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts at the top of the dialog instead of at the last saved
                    // scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on this screen's list and on the service's list, which can be two objects,
     * then stores the enum name under "PLAYLIST_MODE" and shows the given text. A null or empty
     * text skips the toast, as the menu items use.
     */
    private void setShuffleMode(final Playlist.ShuffleMode currentMode, final String modeChangedText) {
        if (playlist != null) {
            playlist.shuffleMode = currentMode;
        }
        // The service's list is updated separately because it is not always the object held in
        // playlist.
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = currentMode;
        }

        // Save the current mode in user prefs.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.putString("PLAYLIST_MODE", currentMode.name());
                editor.commit();
            }
        }

        if ((modeChangedText != null) && (modeChangedText.length() > 0)) {
            showToast(modeChangedText);
        }
    }

    /**
     * Same pattern as setShuffleMode: service, local list, then "REPEAT_MODE" stored by enum name,
     * with an optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode currentRepeatMode, final String repeatChangedText) {
        if (audioService != null) {
            audioService.setRepeatMode(currentRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = currentRepeatMode;
        }

        // Save the current repeat mode in user prefs.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", currentRepeatMode.name());
                editor.commit();
            }
        }

        if ((repeatChangedText != null) && (repeatChangedText.length() > 0)) {
            showToast(repeatChangedText);
        }
    }

    /**
     * Hands a freshly loaded or expanded list to the service. If the service holds a different
     * playlist, it returns and the service is left alone. If it holds another copy of the same
     * playlist, the new list takes over the service's current track and playback state before
     * being pushed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.prepare();

                // Callers assign playlist = newPlaylist before calling, so this compares the
                // service's list with the incoming one, and the track search runs only when they
                // are different objects.
                if (!svcPlaylist.equals(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Same playlist: find the track the service is on.
                    int trackIndex = svcPlaylist.getCurrentIndex();

                    // The service's own index is kept only when the item there is the item it is
                    // playing. Example: service index 2 but a different current item leads to a
                    // search in the new list, first by item and then by URI.
                    if ((trackIndex == -1) || !AudioItem.areSame(
                            svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that was not found (-1) is not applied, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copying the playback state lets the rows show the service's play state once the
                // adapter redraws.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached both after matching and when the service held no list at all; in both cases
            // the service ends up with the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; back or a
     * touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A service playing some other list counts as not playing for this screen, so the play
        // button stays up.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The Toast is created once with empty text and then reused; null or empty messages are
     * ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                // The short duration is fixed here, so every message shown through this method
                // uses it.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Opens the system screen where the user lets this app write settings, with request code 50;
     * onActivityResult then carries the stored request on to the storage permission step.
     */
    private void requestWriteSettingsThenSetAs(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        // Request the permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this application, so the settings screen opens on
                        // its own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                        startActivityForResult(intent, 50);
                        break;

                    case AlertDialog.BUTTON_NEGATIVE:
                    case AlertDialog.BUTTON_NEUTRAL:

                    default:
                        // Cancel, or any button other than OK, drops the stored request.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, dialogListener, cancelListener);
    }

    /**
     * Looks the time view up once and caches it; if the layout has no such view the text is
     * silently dropped.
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
     * -1 means "derive the colour": it takes the text colour of the toolbar theme, and if that
     * theme attribute is missing the stored colour stays as it was. The accent colour then comes
     * from the same theme's secondary text, falling back to the main colour.
     */
    private void applyToolbarTheme(int toolbarColor) {
        // Reached from onCreate with -1 and from onToolbarSwatchReady with the theme accent
        // colour.
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.toolbarColor = toolbarColor;
            }
        }
        else {
            this.toolbarColor = toolbarColor;
        }

        // The accent starts as the main colour so it still has a value when the toolbar theme
        // cannot be found.
        toolbarAccentColor = this.toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarColor);
        }
        
        // SRC_IN keeps each icon's shape and alpha but replaces its colour, so all control icons
        // match the toolbar text.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, row index valid, not a
     * live stream, and telephony present for a ringtone; any failure shows a long toast. On
     * success SetRingtoneService gets the item, the playlist folder and the type, and later
     * reports through a local broadcast.
     */
    private void setAudioAs(int itemIndex, int type) {
        // Check that we have files to set
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;

                if (audioItem != null) {
                    // Live streams have no file to copy, so they are refused for every type, with
                    // the type name in the message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", audioItem);
                        svcIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svcIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is stored before the view lookup, so the text is kept for saving even when the
     * view is missing.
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
     * Moves the local list to the row, pushes the list to the service with auto-play off, and
     * starts the service's play action with that row's index.
     */
    private void playTrackAt(int playIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playIndex);
        }

        // The item is taken from the adapter rather than the list; with no adapter, or no item at
        // that position, nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(playIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play action comes from the service and the intent targets the service's own
            // class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", playIndex);
            startService(intent);
            // updateNowPlayingUi sets the title only while trackTitleView is null, so clearing the
            // cache here makes the next refresh show the new track's text.
            trackTitleView = null;

            // If the connection has dropped, the same intent is used to bind again; the UI then
            // refreshes from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlayingUi();
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names. Any other value throws, including 3, which
     * callers turn into 4 before they get here.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 4:
                return getString(R.string.alarm_sound);

            case 2:
                return getString(R.string.notification_sound);

            case 1:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Lowercasing "Radio" gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty playlist shell through the manager's static slot, then sends EXPAND with
     * the array resource ids, the file name and a save-after flag. Refresh progress stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio203424.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio203424_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio203424/radio_playlist_14";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The shell has to be in the static slot before startService, since the manager is only
        // handed resource ids and a file name.
        Radio203424_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four arrays run in parallel: each index gives one track's file, title, description
        // and type.
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio203424_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio203424_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio203424_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio203424_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203424_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, this only sets progressStartPending, and
        // onCreateOptionsMenu starts the progress later.
        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll and runs any auto-play left over from launch. Auto-play is settled here only
     * when both the playlist and the service exist; otherwise onServiceConnected does it.
     */
    private void updateListAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The screen is passed in three times for the adapter's context and its two listener
        // roles.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio203424));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restored after the data is set, so the saved row exists to scroll to.
        restoreListPosition();

        // Unlike onServiceConnected, an explicit index plays here only when the player is stopped,
        // or paused on another list; it is cleared either way.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                // Nothing pending: return before the flag is cleared, since it is already false.
                if (!autoPlayPending) {
                    return;
                }

                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named file in private mode (0), shared with any screen that opens the same name; it holds
     * the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;

        // The mode of this screen's playlist, else the service's, else SEQUENTIAL.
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

    /**
     * getPreferences(0) is the file private to this activity class, so the saved row is per
     * screen; a missing value scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playback state and current index when a playlist
     * exists. Called from onPause and before a manual refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example while the list is empty, and 0 is
            // saved instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    // playbackState is written by enum name, so whatever reads it back has to map
                    // the name to the same constants.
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
     * "Current" here means the service holds the same playlist, not that it is playing; the
     * receivers and the skip buttons depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M, the write-settings grant did not exist, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress sign; when the menu is not built yet it
     * only leaves a flag for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Started again once the menu item exists.
            pending = true;
        }

        progressStartPending = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * Runs only when the service holds this playlist. It sets the title when the cached title view
     * was cleared, shows the position or "0:00", starts the one-second updater while playing, and
     * matches the buttons to the state.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            // With no track loaded, only the time is reset; the title is left as it was.
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                // The updater is posted on the time view, so it starts only when that view has
                // been found.
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts this screen's list in the manager's static slot and asks it to save to the playlist
     * JSON file; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylistToManager() {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio203424.PlaylistManager.action.SAVE", null,
                this, Radio203424_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203424_playlist.json");
        // As with EXPAND, the list travels through the static slot, not the intent, so it must be
        // set before startService.
        Radio203424_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }



    /* ***********************************************************************
     * Protected methods
     *********************************************************************** */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views looked up below must exist after super.onCreate returns, since this method
        // sets no layout of its own.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio203424_activity_title);
        // The controls stub is replaced by the radio controls layout; if it is absent, the buttons
        // stay null and every later use checks for that.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking the stub's id.
            v.setInflatedId(-1);
            View inflated = v.inflate();

            if (inflated == null) {
                // Hide the music controls if the layout can't be loaded.
                v.setVisibility(View.GONE);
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

        // Unlike the buttons, the recycler view is used without a null check, so the layout must
        // contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once, so a value already set on this object is kept.
        if (this.libraryId == -1) {
            this.libraryId = AppInfo.getAppNameResId(this);
        }

        // These locals, not the fields, decide the playlist max age further down.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // See if we were rotated or re-launched.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // A stream URI saved from the last run, so a stream already matched does not trigger a
            // new lookup after rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null parcel means a lookup was cut off by the restart; the dialog's
            // onPrepareDialog can run it again from pendingItem.
            gettingTrackInfo = (pendingItem != null);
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

            // Carries a pending refresh spinner and the refresh item's presence across rotation,
            // so the manager's later broadcast still finds them.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // Auto-play is read only on a fresh start. Example: an intent with "AutoPlayTrack" 4
            // sets the index to 4 at first launch, but to -1 after rotation, so turning the device
            // does not restart the track.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch not from a notification asks for auto-play of track 0 once the list and
        // service are ready.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, an expandable list is requested from it with LOAD, and a fixed
        // list is built at once from the array resources.
        if (!Radio203424_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio203424_track_types, R.array.Radio203424_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // 86400000 ms is 24 × 60 × 60 × 1000, one day; when track info was open or
                // loading, 0 is sent instead.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                // Load the previous playlist or expand a new one.
                Intent plIntent = new Intent("com.mivorio.dev641680.app723642.Radio203424.PlaylistManager.action.LOAD", null,
                        this, Radio203424_PlaylistManager.class);
                plIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203424_playlist.json");
                plIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(plIntent);
            } else {
                // The fixed list is built synchronously, so updateListAdapter can fill the rows
                // before any broadcast arrives.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Radio203424/radio_playlist_14";

                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(this, R.array.Radio203424_track_files,
                                R.array.Radio203424_track_titles,
                                R.array.Radio203424_track_descriptions,
                                R.array.Radio203424_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                updateListAdapter();
            }
        } else {
            // The manager is already busy, so no second request is sent; on a fresh start the
            // expandable flag is worked out again, and the result arrives by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio203424_track_types, R.array.Radio203424_track_files);
                if (playlistExpandable) {
                    refreshNeeded = true;
                }
            }

            // PlaylistManager is already running. Don't load or expand it. Just wait for it
            // to broadcast to us.
            if (Radio203424_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads. Layout ID "contentAdLayout" is the LinearLayout that holds the ad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the toolbar theme until a swatch colour
        // arrives.
        applyToolbarTheme(-1);
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlist screens refresh the ad when the activity restarts.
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


    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll is kept whether the screen is left or rotated.
        saveListState();
        retainedForConfigChange = false;
    }


    @Override
    public void onDestroy() {
        // Cancels an unfinished lookup so its result is not applied to a destroyed screen; the
        // references are dropped before the parent tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start, so a changed preference applies when the screen returns.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind the AudioService to connect the UI with it. Once bound, we
        // can invoke methods on it.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent =
                    new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start, since onStop unbinds it every time.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages from AudioService.
        if (audioServiceReceiver == null) {
            // A single filter covers all five service broadcasts, and the receiver then dispatches
            // on the action string.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register to receive messages from SetRingtone.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register to receive messages from PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev641680.app723642.Radio203424.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio203424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio203424.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio203424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio203424.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On a later start audioService still holds the reference from the earlier binding, since
        // onStop does not clear it, so the display can refresh before the new connection arrives.
        updateNowPlayingUi();
    }


    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved back on each stop, unless the manager reports a save already
        // under way.
        if (playlistExpandable && !Radio203424_PlaylistManager.isSaving(this)) {
            // Save the expanded playlist unless the manager is already saving it.
            savePlaylistToManager();
        }

        // The sync pass is cancelled before the cache service is unbound, because it keeps calling
        // that service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both bind flags are reset, so the next onStart binds again.
        if (serviceBound) {
            // Disconnect from the service.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared view caches make the next start look the views up again and reset the title
        // through updateNowPlayingUi.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh spinner; progressStartPending is cleared as well.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save UI state in Bundle
        if (pendingItem != null) {
            // Saved only during a lookup; on restore, a present value marks that one was running.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // lastBadHtml and showingTrackInfo are always written, even when null or false, so a
        // restore never keeps stale values.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read only while the dialog is up; otherwise no value is written and
        // onCreate's default of 0 applies.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen; resultCode is not checked
        // because canWriteSettings reads the real grant. If granted, the stored request moves on
        // to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both stored values must still be set, so a request cleared in the meantime is
                // not restarted.
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    requestStorageThenSetAs(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are this screen's set-as requests, mapped to types 1, 2 and 4 as in
        // requestStorageThenSetAs. An empty grant array, which comes when the request is
        // interrupted, does nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingItemIndex, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingItemIndex, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, including those passed on to the parent
        // class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before the parent supplies the object; onPause clears it again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With showShareAction false the share item is removed; when shown it is always on the
        // toolbar, with the share icon.
        if (showShareAction) {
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

        // The refresh item stays only for expandable lists, and a spinner requested before the
        // menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is finished by the parent's three-argument version with the last argument
        // false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }



    /* ***********************************************************************
     * Overridden methods from MivorioActivity
     *********************************************************************** */

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio203424_activity_title);
    }



    /* ***********************************************************************
     * Item click handlers
     *********************************************************************** */

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play pushes this list to the service first, then starts at the list's current
                // index, or 0 without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Skip buttons go through the service only when it holds this list; otherwise they
                // just move the local index and redraw, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // A toast appears only when there is no list at all.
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
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Shuffle toggles between two modes only; the current mode comes from
                // getPlaybackMode, so with no list it follows the service's mode.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's mode: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
    }

    @Override
    public void onItemClick(int selectedIndex) {
        // Negative positions, such as the -1 RecyclerView gives when the row is gone, are ignored.
        if (selectedIndex < 0) {
            return;
        }

        playTrackAt(selectedIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }



    /* ***********************************************************************
     * Menu handlers
     *********************************************************************** */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true, and the || below then skips the parent; the shuffle
        // items return false, so the parent sees them too.
        boolean retVal = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll is saved before expanding, because the new list replaces the rows.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                retVal = true;
                break;
            }

            case R.id.goto_current_track:
                // This item only shows a message and moves nothing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Unlike the repeat items, the shuffle items work without a playlist, since
                // setShuffleMode checks for null itself.
                retVal = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist, the repeat items are left for the parent.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                retVal = true;
                break;

            case R.id.share: {
                String title = "";

                // Share text, in order of preference: the service's now-playing text plus the URL
                // when the item shows one; else the local current item's text; else "listening to"
                // with the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String currentTrackTitle = audioService.getNowPlayingText();

                    if ((currentTrackTitle != null) && (currentTrackTitle.length() > 0) &&
                            !currentTrackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentTrackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.showsUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }

                        title += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Applies only when the service branch produced nothing, for example a text equal
                // to no_track and no URL.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppInfo.getAppName(this, libraryId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                retVal = true;
                break;
            }

            default:
                break;
        }

        // Short-circuit: the parent is called only when this method did not handle the item.
        return retVal || super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onItemContextMenu adds each entry with the row position as its item id and the action as
        // its group, so both come back here.
        int selectedId = item.getItemId();

        // INVALID_POSITION is -1.
        if (selectedId != AdapterView.INVALID_POSITION) {
            boolean handled = false;
            int group = item.getGroupId();

            // Every known group returns true below, even when its option flag is off and nothing
            // happened; unknown groups go to the parent.
            switch (group) {
                case 1:
                    // Ringtone
                    if (showRingtoneOption) {
                        // Set-as requests first make sure settings can be written, and then the
                        // storage permission; both paths end in setAudioAs.
                        if (canWriteSettings()) {
                            requestStorageThenSetAs(1, selectedId);
                        } else {
                            requestWriteSettingsThenSetAs(1, selectedId);
                        }
                    }

                    break;

                case 2:
                    // Notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStorageThenSetAs(2, selectedId);
                        } else {
                            requestWriteSettingsThenSetAs(2, selectedId);
                        }
                    }

                    break;

                case 3:
                    // Alarm
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStorageThenSetAs(3, selectedId);
                        } else {
                            requestWriteSettingsThenSetAs(3, selectedId);
                        }
                    }

                    break;

                case 4:
                    // Share
                    if (showShareOption) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(selectedId);

                            if (shareItem != null) {
                                String shareText = buildNowPlayingText(shareItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, libraryId));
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

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedId);

                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;

                // Download and play: a PLAY intent for the service is wrapped in a PendingIntent
                // together with a playlist LOAD PendingIntent, and both are handed to the cache
                // service as the auto-play action for when the download completes.
                case 11:
                    // Download and play
                    if (playlist != null) {
                        // Only downloadable, non-stream items go ahead; other rows do nothing.
                        AudioItem audioItem = playlist.getItem(selectedId);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator;
                            // PendingIntents that differ only in extras count as the same, so
                            // distinct codes keep them apart.
                            int requestCode = IdGenerator.next();
                            final Playlist selPlaylist = playlist;
                            final String trackTitle = audioItem.title;

                            final Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", selectedId);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);

                            if (selPlaylist != null) {
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID",
                                        selPlaylist.id);
                            }

                            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio203424_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", trackTitle);
                            }

                            // The load intent is wrapped too, so the playlist can be reloaded from
                            // its JSON file when the screen is gone.
                            Intent loadPlaylistIntent = Radio203424_PlaylistManager.createLoadIntent(this,
                                    "Radio203424_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadPlaylistIntent, 0);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, intent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD start intent with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent =
                                            new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);

                                    cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                    }

                    break;

                case 12:
                    // Queue for download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedId);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Queueing uses the same direct-or-intent fallback, with AUTOPLAY
                            // false.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }

                    break;

                case 13:
                    // Dequeue from download
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling a download needs the bound cache service; without it nothing
                        // is sent.
                        AudioItem audioItem = playlist.getItem(selectedId);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                case 14:
                case 15:
                    // Play/Stream Remote
                    playTrackAt(selectedId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop apply only to the row the service is on in this playlist;
                        // other rows are ignored.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                case 17:
                    // Stop
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                case 18:
                    // Invalidate cache
                    if ((audioService != null) && (playlist != null)) {
                        // For the current row, playback stops before the entry size is set to 0;
                        // for other rows only the size is reset, and that needs the bound cache
                        // service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setEntrySize(playlist.getUri(selectedId), 0);
                            }

                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setEntrySize(playlist.getUri(selectedId), 0);
                            handled = true;
                        }

                        // The rows are redrawn only when some change was made.
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 19:
                    // Delete file from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedId);

                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }


    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Groups: 1 = ringtone, 2 = notification sound, 3 = alarm sound,
        // 4 = share, 6 = track info.
        if (playlist != null) {
            // Invalid positions get no entries, so the menu stays empty.
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // The item id carries the row position, which onContextItemSelected reads back
                    // as selectedId.
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneOption) {
                    // The ringtone entry also needs telephony, as setAudioAs requires for type 1.
                    if (hasTelephony()) {
                        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }

                if (showNotificationOption) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmOption) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareOption) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }



    /* ***********************************************************************
     * Dialog functions
     *********************************************************************** */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, even when the dialog is reused, which is why dialog 2 is
        // refilled and dialog 3 starts its lookup here.
        super.onPrepareDialog(id, dialog);

        // Each optional field switches its heading, divider and text together, so an empty value
        // leaves no empty row.
        if (id == 2) {
            // Track info dialog.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // A missing or empty title shows the "no title" string instead.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                // The stream statistics text built in showTrackInfoDialog gets its own section,
                // hidden when empty.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }

                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }

                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out its text;
                            // before layout the view cannot scroll that far.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Progress dialog while the track info is fetched
            AudioItem audioItem = pendingItem;

            // Without a pending item the lookup cannot run, and an error runnable is posted
            // instead.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Radio203424TrackInfoErrorRunnable(this));
                }
            }
            else if (audioItem.type.isLiveStream()) {
                // A live stream is queried only when its URI differs from lastBadHtml; a match
                // shows the dialog with empty stream info.
                if (isNewLastBadHtml(audioItem.uri)) {
                    pendingItem = audioItem;
                    Radio203424StreamInfoListener listener = new Radio203424StreamInfoListener(this, audioItem);
                    StreamInfoTask localTask = new StreamInfoTask(listener);
                    trackInfoTask = localTask;
                    localTask.execute(new String[] { audioItem.uri });
                }
                else {
                    // Shows the dialog at once with no statistics, skipping the network lookup.
                    showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                }
            }
            else {
                Radio203424TrackInfoListener listener;
                pendingItem = audioItem;
                listener = new Radio203424TrackInfoListener(this, audioItem);

                // Bundled asset tracks have their tags read from the asset file; any other track
                // is queried over the stream.
                if (audioItem.isAsset()) {
                    // Bundled file - read its metadata.
                    MetadataLoader localTask;

                    localTask = new MetadataLoader(listener);
                    trackInfoTask = localTask;

                    try {
                        String fileName = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;

                        // A non-empty playlist folder is put before the name: folder "music" and
                        // URI "a.mp3" open "music/a.mp3".
                        if ((folder != null) && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }

                        localTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Radio203424TrackInfoFallbackRunnable(this, audioItem));
                        }
                    }
                } else {
                    // Stream - get ICY metadata.
                    StreamTrackInfoTask localTask = new StreamTrackInfoTask(listener);
                    // The task is stored before it starts, so cancelling the progress dialog can
                    // stop it.
                    trackInfoTask = localTask;
                    localTask.execute(new String[] { audioItem.uri });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Each dialog is built once and reused until removeDialog; the content is refreshed in
        // onPrepareDialog.
        Dialog retVal = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear the flag, so a later rotation
                                        // does not show the dialog again.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                retVal = builder.create();
                break;
            }

            // Dialog 3 is the spinner shown during a lookup. Cancelling it stops the task and
            // removes the dialog, so the next showDialog(3) builds it anew and onPrepareDialog
            // starts a fresh lookup.
            case 3: {
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // When no task is running, cancelling only closes the dialog and keeps
                        // pendingItem.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                ProgressDialog progress = new ProgressDialog(this);
                String title = getString(R.string.getting_track_info);
                progress.setMessage(title);
                // Indeterminate, since the lookup gives no progress amount.
                progress.setIndeterminate(true);
                progress.setOnCancelListener(listener);
                retVal = progress;
                break;
            }

            default:
                return super.onCreateDialog(id);
        }

        return retVal;
    }

    /* ***********************************************************************
     * Interface implementations
     *********************************************************************** */

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected void onToolbarSwatchReady(int accentColor, int themeAccentColor) {
        // -1 means no swatch color was found.
        if (accentColor != -1) {
            // The swatch colour becomes the background of the controls bar when that view is
            // found.
            toolbarSwatchColor = accentColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // The theme accent colour is passed on as the toolbar colour, so the icons and texts
        // follow it.
        applyToolbarTheme(themeAccentColor);
    }




    /**
     * Brings the cache entries of the playlist's tracks in line with the
     * player state and the files on disk.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be set before execute; the task reads the screen's fields through it from the
         * background thread.
         */
        Radio203424 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            // Walks every row and corrects its cache entry: it clears or sets the cached flag
            // against the files on disk and, when the audio service exists, also resumes queued
            // downloads and fixes the play states. Returns whether anything changed, so
            // onPostExecute redraws only then.
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // offlineMode holds DeviceStatus.isStorageAvailable() and autoDownload holds
                // DeviceStatus.isNetworkAvailable(); the checks below use those two values.
                boolean offlineMode = DeviceStatus.isStorageAvailable();
                boolean autoDownload = DeviceStatus.isNetworkAvailable();

                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, the current track is the empty item, and the
                    // isCurrentList test below keeps the current-track branch from running.
                    AudioItem currentTrack = (isCurrentList) ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int index = 0;
                    int itemCount = activity.playlist.size();

                    // The loop stops early once the task is cancelled, for example by onStop.
                    while ((index < itemCount) && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            // Check the cached status of the file and interact with
                            // the service to make sure the status is right.
                            if (activity.audioCacheService.hasEntry(fileName)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(fileName);

                                // A set flag is cleared when storage is unavailable or the file is
                                // gone; a DOWNLOADED entry without the flag gets the flag if its
                                // file exists, and otherwise goes back to NONE.
                                if (ci.cached) {
                                    if (!offlineMode || !isCachedFile(activity, ci.fileName)) {
                                        // The flag is set but the file isn't cached.
                                        activity.audioCacheService.setEntryFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The same file test decides both ways, so the flag only ends
                                    // up set when the file is really on disk.
                                    if (offlineMode && isCachedFile(activity, ci.fileName)) {
                                        activity.audioCacheService.setEntryFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(fileName,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = ci.state;

                                // Queued entries are downloaded again only with a network, and
                                // only for downloadable non-stream items.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track is set to STOPPED.
                                    if (!isCurrentList || !isCurrentTrack) {
                                        // State should be STOPPED but isn't.
                                        activity.audioCacheService.setEntryStatus(fileName,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's state comes from the player: STREAMING or
                            // PLAYING while it plays, PAUSED when paused.
                            if (isCurrentList && isCurrentTrack) {
                                // This is the current track!
                                CacheItem.CacheState newStatus = CacheItem.CacheState.NONE;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newStatus = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Track was stopped or broken
                                    index++;
                                    // A stopped or broken current track keeps its state; the index
                                    // is advanced before continue because the increment at the end
                                    // of the loop is skipped.
                                    continue;
                                }

                                // Written even if unchanged, and counted as a change, so the rows
                                // redraw.
                                activity.audioCacheService.setEntryStatus(fileName, newStatus);
                                changed = true;
                            }
                        }

                        index++;
                    }
                } else {
                    // No audio service: only check the cached files.
                    int index = 0;
                    int itemCount = activity.playlist.size();

                    // Without the audio service, only the cached flags are checked against the
                    // files; each continue path advances the index itself.
                    while (index < itemCount && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String fileName = audioItem.uri;

                            // Check the cached status of the file and interact with
                            // the service to make sure the status is right.
                            if (activity.audioCacheService.hasEntry(fileName)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(fileName);

                                // Same file rules as the branch above, minus the play-state fixes.
                                if (ci.cached) {
                                    if (offlineMode && isCachedFile(activity, ci.fileName)) {
                                        // Nothing to do
                                        index++;
                                        continue;
                                    }

                                    // The flag is set but the file isn't cached.
                                    activity.audioCacheService.setEntryFlag(fileName, false);
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (offlineMode && isCachedFile(activity, ci.fileName)) {
                                        activity.audioCacheService.setEntryFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(fileName,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Nothing to do
                                    index++;
                                    continue;
                                }

                                changed = true;
                            }
                        }

                        index++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread; a cancelled task, or one that changed nothing, leaves the
            // rows alone.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Nothing to do
        }
    }


    /**
     * Receiver to capture messages from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this playlist, so another
            // screen's playback does not change this one.
            String action = intent.getAction();

            // This test runs before any action is checked, so errors and text changes from another
            // playlist are dropped too.
            if (!isPlayingCurrentPlaylist()) {
                // Not this playlist
                return;
            }

            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws when it is
                // missing or unknown.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        // Playing stops the blinking and leaves the time shown, so the blinker
                        // cannot leave it hidden.
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    case Preparing:
                        // Preparing shows the service's text and resets the time, while the
                        // buttons already show pause.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        // Paused starts the blinking time and shows play.
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;

                    case Stopped:
                        // The seek bar is looked up only here, so other states reach it only after
                        // a Stopped.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Stopping blanks the title unless it already shows no_track.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn, so each shows its current play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, which shows "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTitleDisplayEnabled();
                // An empty or missing text falls back to no_track; a non-empty one is blanked
                // while the player is stopped and the old title was real text.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");

                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Player is fully stopped and the previous and new messages are both
                    // non-blank.
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");

                // A missing message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the success and error actions are received but change nothing on screen.
            String action = intent.getAction();

            if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set!
            } else if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast it receives only calls isCacheEnabled.
            isCacheEnabled();
        }

    }

    // Clears the finished lookup, as showTrackInfoDialog does.
    static void clearTrackInfoState(Radio203424 activity) {
        activity.trackInfoTask = null;
        activity.pendingItem = null;
    }

    // New texts start at the top of the dialog.
    static void refreshTrackInfoViews(Radio203424 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    static void updateTrackInfoDialog(Radio203424 activity) {
        activity.removeDialog(2);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED takes the manager's list, applies this screen's repeat and shuffle modes,
            // hands it to the service, redraws, saves it back and refreshes the now-playing area.
            // NOT_LOADED falls back to expanding. EXPANDED does the same as LOADED without the
            // save and hides the refresh spinner.
            if ("com.mivorio.dev641680.app723642.Radio203424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentList = true;

                // Worked out before playlist is replaced, so it compares the service with the old
                // list. Example: no service gives false; a service with no list gives true; a
                // service with another playlist gives false.
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentList = false;
                }

                // Rebuild the playlist with the latest repeat mode and shuffle mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // The new list is read from the manager's static slot; null leaves the screen
                // unchanged.
                Playlist newPlaylist = Radio203424_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist reads playlist, so the field must already hold the new
                    // list at this point.
                    syncServicePlaylist(playlist);

                    updateListAdapter();
                    // After loading, the list is saved back, so the repeat and shuffle modes just
                    // applied are stored with it.
                    savePlaylistToManager();

                    // When the service was playing the old copy of this list, it is pointed at the
                    // new object as well.
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlayingUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }

                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev641680.app723642.Radio203424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, a fresh expansion is started, which shows the
                // refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev641680.app723642.Radio203424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentList = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentList = false;
                }

                // Rebuild the playlist with the latest repeat mode and shuffle mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio203424_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same sync order as for LOADED: field first, then the service.
                    syncServicePlaylist(playlist);

                    updateListAdapter();

                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheEnabled();
                }

                // The spinner is hidden even when the manager published no list.
                hideRefreshProgress();
            } else if ("com.mivorio.dev641680.app723642.Radio203424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev641680.app723642.Radio203424.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status gets a response, hiding the spinner; other
                // statuses and a missing extra are ignored.
                String status = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    switch (PlaylistStatus.valueOf(status)) {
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
}
