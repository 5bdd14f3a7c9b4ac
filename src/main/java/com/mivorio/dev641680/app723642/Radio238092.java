/*
 * Shows a radio playlist in a RecyclerView, drives playback through a bound AudioService and keeps
 * per-track download and offline state in step through a bound AudioCacheService. onCreate gets
 * the playlist in one of three ways: it builds it straight from resource arrays, asks
 * Radio238092_PlaylistManager to load the saved JSON, or waits for a load already running. onStart
 * binds both services and registers three local broadcast receivers, and onStop undoes all of it.
 * Receivers update the title, time text and buttons from service broadcasts, and the manager
 * broadcasts swap in new playlists. Setting a track as a sound goes through write-settings, then
 * storage permission, then SetRingtoneService. Track info uses dialog 3 for progress and dialog 2
 * for the result.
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
import java.util.concurrent.TimeUnit;

public class Radio238092 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Sound request kinds. They are also passed to requestPermissions as request codes, so
     * onRequestPermissionsResult switches on these same values and maps each one to a
     * RingtoneManager type.
     */
    private static final int PODCAST_RINGTONE = 1;
    private static final int PODCAST_NOTIFICATION_SOUND = 2;
    private static final int PODCAST_ALARM = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the playlist position. onItemContextMenu adds only the sound, share and info groups;
     * the other groups are handled only when an incoming item carries them.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_TRACK_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_TRACK_AUTO_DOWNLOAD = 11;
    private static final int MENU_GROUP_TRACK_DOWNLOAD = 12;
    private static final int MENU_GROUP_TRACK_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_TRACK_PLAY = 14;
    private static final int MENU_GROUP_TRACK_PLAY2 = 15;
    private static final int MENU_GROUP_TRACK_PAUSE = 16;
    private static final int MENU_GROUP_TRACK_STOP = 17;
    private static final int MENU_GROUP_TRACK_CLEAR = 18;
    private static final int MENU_GROUP_TRACK_DELETE = 19;

    private static boolean firstRun = true;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerMode sourceType = PlayerMode.STREAM;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ThemeChecker themeHelper = new ThemeChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Visibility that blinkTimer applies on its next tick. The tick then flips it, so the time
     * text alternates between shown and hidden while playback is paused.
     */
    private boolean timeVisible = false;
    private Playlist playlist;
    /**
     * Set in onCreate for a fresh launch that did not come from the notification. Whichever runs
     * first with both a playlist and a bound service consumes it: refreshPlaylistView or
     * onServiceConnected. It then starts track 0.
     */
    private boolean autoPlayPending;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheCallbacks loader;
    /**
     * True only between onServiceConnected and onServiceDisconnected or the unbind in onStop.
     * bindRequested keeps onStart and playTrack from issuing a second bindService while one is
     * already in flight; onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu
     * replays it once the refresh item is found, and the flag is saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Only expandable playlists get
     * it.
     */
    private boolean needRefreshAction;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * A single Toast is reused so that a new message replaces the text still on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * PODCAST_* kind of the sound request waiting on a permission step, or -1 when none is
     * pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the item waiting to be set as a sound. It is
     * set together with pendingRequestCode, both are reset to -1 together, and both must be read
     * as a pair.
     */
    private int pendingRingtonePosition = -1;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It selects the manager
     * LOAD path in onCreate, makes onStop save the playlist, and makes onRestart refresh ads.
     */
    private boolean playlistIsExpandable;
    private boolean inForeground;
    /**
     * Copy of the last text given to setTrackTitle. It is kept even when the title view is
     * missing, saved in instance state, and compared with the no_track string by the receivers.
     */
    private String statusText;
    /**
     * Gates for the sound and share entries of the context menu and for the matching branches of
     * onContextItemSelected. They start false and this class does not change them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareActionVisible = false;
    /**
     * Replaced by applyControlColors once a theme colour or app bar colour is known.
     * toolbarTextColor is derived from toolbarColor there.
     */
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Last swatch from onToolbarSwatchReady that was not -1; it is used as the background of the
     * music controls.
     */
    private int swatchColor;

    /**
     * Bound to the thread that creates the activity. Track-info results are posted through it so
     * that dialogs are touched only on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Progress poller. One run reads the service position and writes it to the seek bar when there
     * is one, otherwise to the time text only. It schedules itself again after 1000 ms only while
     * the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // With no bound service nothing is updated and the loop is not rescheduled.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet, so the text shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                showsTimeText();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Rescheduled on the time view, which setTimeText has just looked up.
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Scroll offset of the track-info dialog. It is saved while the dialog shows, restored by
     * onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Screen rotation captured in onCreate from the default display, or -1 when no display was
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Fixed switches for this screen's layout. Callers that test them always take the same branch.
     */
    private static boolean usesSeekBar() {
        return false;
    }

    private static boolean showsTimeText() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * False, so onServiceConnected hands the service setAutoPlay(false).
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Applied on every playlist load or expand. It overrides the repeat mode that setRepeatMode
     * stored in preferences.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * The literal is lower-cased and suffixed, giving radio_event.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A builder
     * with name, shuffle mode, repeat OFF and owner class is parked as the manager's current
     * playlist before the EXPAND request starts. The manager answers with PLAYLIST_EXPANDED or an
     * ERROR broadcast, and both hide the spinner started here.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio238092_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Radio238092/radio_playlist_0";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();
        // Stored before startService, so the descriptor is in place when the service handles the
        // EXPAND request.
        Radio238092_PlaylistManager.setCurrentPlaylist(pb.build());
        i.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Radio238092_track_files);
        i.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio238092_track_titles);
        i.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio238092_track_descriptions);
        i.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio238092_track_types);
        i.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio238092_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file too; for that reason
        // the PLAYLIST_EXPANDED handler does not call savePlaylist.
        i.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist into it, then
     * restores the saved scroll position. After that it resolves a pending auto-play, but only
     * once the service is bound. An explicit autoPlayTrack from the launch intent wins over
     * autoPlayPending. Playback starts only if the service is stopped, or paused on a different
     * playlist, so a paused track of this playlist is not restarted. Example: intent
     * AutoPlayTrack=2 and a stopped service give playTrack(2), then autoPlayTrack becomes -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio238092));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without a bound service both pending values are left as they are for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so the clearing below is skipped.
                return;
            }
            // Reached after either branch, so the pending request is dropped even when playback
            // was not started because the service was busy.
            autoPlayPending = false;
        }
    }

    /**
     * Builds the share text for one item. Title "Song", album "A" and year "1999" with no artist
     * give Song (A, 1999). An artist alone gives Song (B). With no title the uri is used, and a
     * null item leaves it empty. When showsUrl is set the uri is appended after a space. The
     * result is always wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String nowPlayingText = "";
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (ai.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += ai.uri;
                }
                nowPlayingText = title;
            } else {
                String uri = ai.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = ai.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * per-activity getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode s = null;
        if (s == null) {
            if (playlist != null) {
                s = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    s = audioService.getShuffleMode();
                } else {
                    s = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return s;
    }

    /**
     * Scrolls to the listIndex written by saveListPosition; with nothing stored it goes to item 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row as listIndex, plus the playlist's playback state and
     * current index. findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible,
     * for example on an empty list, and that is stored as 0. commit writes synchronously, so the
     * values are on disk before onPause returns or before an expand starts.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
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
     * True only when the bound service holds this same playlist. Broadcast handling, prev/next
     * routing and the pause button depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so this reports true
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Radio238092.this);
        }
        return canWrite;
    }

    /**
     * A null TelephonyManager counts as having telephony. Only a phone type of PHONE_TYPE_NONE
     * returns false, and that removes the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Needs a bound cache service and a non-empty name. It then checks whether a file exists at
     * the path the service gives for that entry. CacheSyncTask calls it from its worker thread.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getEntryPath(fileName)).exists();
    }

    /**
     * Stores the pending kind and position first, because the permission answer arrives later in
     * onRequestPermissionsResult or in the dialog listeners. If storage permission is missing and
     * a rationale is due, a dialog asks first; OK requests the permission and Cancel or back
     * clears the pair. Without a rationale the permission is requested straight away. If it is
     * already granted, the sound is set at once and the pair is cleared.
     */
    private void checkPermissionAndSetSound(int rtype, final int itemIndex) {
        pendingRequestCode = rtype;
        pendingRingtonePosition = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals rtype here, so the answer is
                                // routed back through the same PODCAST_* case.
                                ActivityCompat.requestPermissions(Radio238092.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtonePosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtonePosition = -1;
                    }
                });
            } else {
                // The request code is the PODCAST_* kind, so onRequestPermissionsResult knows
                // which RingtoneManager type to set.
                ActivityCompat.requestPermissions(Radio238092.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, rtype);
            }
        } else {
            // An rtype outside the three kinds sets nothing, but the pending pair is still cleared
            // below.
            switch (rtype) {
                case PODCAST_RINGTONE:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PODCAST_NOTIFICATION_SOUND:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PODCAST_ALARM:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1; // Release
            pendingRingtonePosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by whichButton. Back or a touch
     * outside does not call onClick, so the separate cancel listener is what clears state in that
     * case.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Null or empty messages are ignored. Otherwise the single toast is created once and its text
     * replaced, so fast repeated taps show only the latest message.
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

    /**
     * Expands the refresh item's action view when the menu exists. Before the menu exists it
     * records the request, and onCreateOptionsMenu replays it.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also drops any recorded request, so a later onCreateOptionsMenu does not show the spinner
     * again.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Records the text in statusText before touching the view, so it survives instance state even
     * if the title view cannot be found yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up and caches the time view on first use. If the layout has no such view the text is
     * silently dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Each tick applies timeVisible and then flips it, so the current time blinks while playback
     * is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }

        }
    });

    /**
     * Forces the time view visible after stopping, so the text is not left hidden halfway through
     * a blink. Nothing happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Zeroes the seek bar if the layout has one and resets the time text to 0:00.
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

    /**
     * Refreshes title, time and buttons from the service, but only when the service holds this
     * playlist. The title is read from the service only when trackTitleView is null, which happens
     * after playTrack or onStop cleared the cached view. Later titles come from
     * NOW_PLAYING_TEXT_CHANGED. One progress tick is scheduled while playing, and progressRunnable
     * keeps itself going after that.
     */
    private void updateNowPlaying() {

        if (audioService != null) {

            if (isPlaylistActive()) {

                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means no position is known yet.
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }

                else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());

            }

        }
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing and the service holds
     * this playlist, so playback started from another screen shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean active = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Hands the playlist to the manager through its static current playlist, then starts the SAVE
     * action for the JSON file. onStop calls it for expandable playlists unless a save is already
     * running.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.action.SAVE", null, this, Radio238092_PlaylistManager.class);
        i.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio238092_playlist.json");
        Radio238092_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Moves the playlist cursor first, so the service sees the new current index once the playlist
     * is handed over. The item comes from the adapter, so recyclerView must exist. If the adapter
     * gives no item, or the service is not bound, nothing is played. After starting the play
     * action the cached title view is cleared, so updateNowPlaying reloads the title. If the
     * service is not bound yet, the same intent is used to bind, and onServiceConnected refreshes
     * the screen.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem ai = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            ai = (AudioItem)adapter.getItem(trackIndex);
        }
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Same player type value this class sets wherever it hands a playlist to the service.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
            startService(i);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages. Any other value throws, so callers
     * pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int rtype) {
        int id;
        switch (rtype) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + rtype);
        }
        return getString(id);
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and telephony present for ringtones. Each failure shows its own toast. When all
     * pass, SetRingtoneService gets the item, the playlist folder and the type; its RINGTONE_SET
     * or ERROR broadcast reaches SetRingtoneReceiver.
     */
    private void setSoundFromItem(final int itemIndex, final int rtype) {

        boolean mounted = isExternalStorageMounted();
        if (!mounted) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(rtype));
            // The literal 1 passed as the duration is the value of Toast.LENGTH_LONG.
            Toast.makeText(this, message, 1).show();
            return;
        }
        if (playlist != null) {
            AudioItem ai = null;
            if (playlist.isValidIndex(itemIndex)) {
                ai = playlist.getItem(itemIndex);
            }
            if (ai != null) {
                if (ai.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(rtype));
                    Toast.makeText(this, message, 1).show();
                } else {
                    if (!hasTelephony() && rtype == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", ai);
                        i.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", rtype);
                        startService(i);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the pending kind and position across a trip to the system write-settings screen. OK
     * opens that screen for this package with request code 50, and onActivityResult then continues
     * with the storage permission step. Cancel or back clears the pair.
     */
    private void requestWriteSettingsPermission(final int rtype, final int itemIndex) {
        pendingRequestCode = rtype;
        pendingRingtonePosition = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Must equal the 50 that onActivityResult checks, or the return from
                        // settings is ignored.
                        final int MANAGE_WRITE_SETTINGS = 50;
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permIntent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                        startActivityForResult(permIntent, MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtonePosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtonePosition = -1;
            }
        });
    }

    /**
     * A requested colour of -1 means derive it from the toolbar theme's text colour. If the theme
     * attribute is missing, toolbarColor keeps its previous value. toolbarTextColor starts as
     * toolbarColor and is replaced by the theme's secondary text colour when that theme exists.
     * The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
     * alpha but replaces its colour. The title and time texts get the same colour.
     */
    private void applyControlColors(int requestedColor) {

        if (requestedColor == -1) {
            int themeRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                requestedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRef));
                toolbarColor = requestedColor;
            }
        } else {
            toolbarColor = requestedColor;
        }

        toolbarTextColor = toolbarColor;
        int themeRef = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRef), toolbarColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        // The base layout; onCreate fills its music_controls stub with the radio controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio238092_activity_title);
    }

    /**
     * On connect, the playlist is reconciled with the service. If the service already holds a
     * non-empty playlist that isSameAs ours, the service's instance is adopted so both share one
     * object. If the service holds nothing, ours is handed to it. Any pending auto-play then runs
     * if the service is stopped, or paused on a different playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the binder's serviceReference; the null checks on
            // audioService below cover a reference that yields nothing.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;
            showsTimeText();
            updateNowPlaying();
            // Resumes blinking when the screen reconnects to a service that is paused on this
            // playlist.
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already holds a non-empty playlist that is not ours, so it is
                    // left alone. The screen then shows its own list while the other one keeps
                    // playing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Services playlist is the same as ours
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        // The adapter can still be null if refreshPlaylistView has not run yet;
                        // the list picks up the adopted playlist when it does.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();

                // Recomputed after the reconciliation above, because the service's playlist may
                // have just been replaced.
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playerIdle = audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsActive);
                // Same rule as refreshPlaylistView, an explicit index first and then track 0. Here
                // both pending values are cleared on either path, so auto-play is tried at most
                // once per connection.
                if (autoPlayTrack >= 0) {
                    if (playerIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (playerIdle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Called only when the service process goes away unexpectedly. audioService keeps its
            // old reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache at the shared cache file and merges this screen's own cache
     * file into it. It then starts a CacheSyncTask, which is kept so that onStop can cancel it. A
     * fresh task runs on every connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Radio238092_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio238092.this;
            cacheSyncTask.execute();
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loader = null;
            isCacheEnabled();
        }
    };

    /**
     * Runs on a worker thread and brings cache entries in line with the files on disk and with the
     * service's playback. It returns whether any entry changed, so onPostExecute redraws the list
     * once rather than once per entry. Cancellation is checked between items only.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Radio238092 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateList = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // cacheAudio gates keeping offline flags, and queueAudio gates starting queued
                // downloads.
                boolean cacheAudio = DeviceStatus.isStorageAvailable();
                boolean queueAudio = DeviceStatus.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, every item is compared with the empty item
                    // instead of the service's current item.
                    AudioItem currentInService = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean current = audioItem.isSameAs(currentInService);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                // An entry flagged offline loses the flag when storage is
                                // unavailable or its file is gone.
                                if (ci.cached) {
                                    // Tracks that are offline
                                    if (!(cacheAudio && activity.hasCachedFile(ci.fileName))) {
                                        activity.audioCacheService.setEntryFlag(uri, false);
                                        updateList = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Tracks that are downloaded
                                    if (cacheAudio && activity.hasCachedFile(ci.fileName)) {
                                        // Mark downloaded with offline flag
                                        activity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        // Mark as not downloaded
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                                CacheItem.CacheState status = ci.state;
                                // Queued entries start downloading only while the network is
                                // available, and only for downloadable, non-live items.
                                if (queueAudio && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !current)) {
                                    activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }

                            // The current item takes its live status from the service: STREAMING
                            // or PLAYING while playing, PAUSED when paused. When stopped it keeps
                            // whatever was set above.
                            if (playlistActive && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playback statuses
                    // are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                                if (ci.cached) {
                                    if (!(cacheAudio && activity.hasCachedFile(ci.fileName))) {
                                        activity.audioCacheService.setEntryFlag(uri, false);
                                        updateList = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAudio && activity.hasCachedFile(ci.fileName)) {
                                        // Mark downloaded with offline flag
                                        activity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        // Mark as not downloaded
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return updateList;

        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task skips the redraw. The task may have been cancelled in onStop after
            // the activity's views went away.
            if (!isCancelled()) {
                Boolean updateList = (Boolean) result;
                if (updateList) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so playback on another
     * screen never changes this one. Each action is handled and then returns.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                // STATE must carry the name of a PlaybackState constant, because valueOf throws on
                // null or on an unknown name.
                switch (AudioService.PlaybackState.valueOf(value)) {
                    // While preparing, pause shows at once and the progress resets, before any
                    // position is known.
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
                    // Blanks the title on stop, unless it already shows the no_track text, so that
                    // message stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateNowPlaying schedules the first progress tick, and the runnable
                    // continues from there.
                    case Playing:
                        usesSeekBar();
                        showsTimeText();
                        updateNowPlaying();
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
                // Rows are redrawn on every state change so per-track state icons follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    // A missing position extra is treated as 0.
                    position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    showsTimeText();
                    position = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
                return;
            }

            // Update now playing text
            if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
                return;
            }

            if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // Show error messages in the title area
            if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Applies the mode to the service and to this playlist, and stores it under REPEAT_MODE.
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED later set playlist.repeatMode to getDefaultRepeatMode.
     * Null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on this playlist and also on the service's playlist object, which can be a
     * different instance, then stores it under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Hands newPlaylist to the service and carries the current track over to it. If the service
     * holds a different playlist that is not the same list, nothing changes. When the service's
     * index still points at its current item, that index is reused. Otherwise the item is found in
     * newPlaylist by identity, then by uri. Example: index -1 and current uri u found at 6 gives
     * setCurrentIndex(6). An invalid result leaves the cursor as it was.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            index = newPlaylist.indexOf(ai);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(ai.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied, so the list shows the service's state right away.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Resolved once in onCreate and used for the share text when no track text is available.
     */
    int appLabelRes = -1;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int appBarColor) {
        // A swatch of -1 means none was found, and the controls keep their background. appBarColor
        // is passed on as given, so -1 there makes applyControlColors derive a colour from the
        // theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyControlColors(appBarColor);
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not used; canWriteSettings is asked again. When it is granted and a request
     * is pending, the flow continues with the storage permission step; when it is not, the pending
     * pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtonePosition != -1) {
                    checkPermissionAndSetSound(pendingRequestCode, pendingRingtonePosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads a content ad into the ad container of this layout.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistIsExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, and the
     * RecyclerView and its layout manager exist before any path calls refreshPlaylistView. Saved
     * state is restored before the playlist path is chosen, because the saved flags and the
     * track-info state decide the load request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio238092_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            // NO_ID leaves the inflated root with the id from its own layout.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                // Don't show controls
                musicControls.setVisibility(View.GONE);
            }
        }

        // Controls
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

        // No null check: the layout must contain the recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getAppNameResId(this);
        }

        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            // A lookup still pending in the saved state also counts as showing info, which makes
            // the load request below use a max age of 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showingTrackInfo = true;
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
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The launch intent's track index is honoured only on a fresh start, so a recreated
            // activity does not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playing the first track once the service is ready, unless restored or opened from the notification
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is still loading for an earlier instance, this instance waits for its
        // broadcast. Otherwise an expandable playlist is requested from the saved JSON, and a
        // plain one is built straight from the resource arrays and shown.
        boolean waitingForPlaylistManager = Radio238092_PlaylistManager.isLoading(this);
        if (!waitingForPlaylistManager) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio238092_track_types, R.array.Radio238092_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 24 hours is 86,400,000 ms. It drops to 0 when track info is showing or pending.
                long maxAge = !(this.showingTrackInfo || showingTrackInfo) ?
                        TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS) : 0;

                Intent i = new Intent("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.action.LOAD", null, this, Radio238092_PlaylistManager.class);
                i.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio238092_playlist.json");
                i.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(i);

            } else {
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Radio238092/radio_playlist_0";
                pb = pb.fromResources(this, R.array.Radio238092_track_files, R.array.Radio238092_track_titles, R.array.Radio238092_track_descriptions, R.array.Radio238092_track_types);
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                pb.shuffleMode = getPlaylistMode();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.ownerClassName = getClass().getName();
                playlist = pb.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start works out expandability again; a restored instance keeps the
            // flags from its saved state.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio238092_track_types, R.array.Radio238092_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio238092_PlaylistManager.isExpanding(this)) {
                // Shows the spinner again if an expand is still running for an earlier instance.
                showRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the initial control colours come from the toolbar theme.
        applyControlColors(-1);

    }

    /**
     * Track index from the launch intent, or -1 when none. Auto-play consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * The share item stays only when shareActionVisible is set. The refresh item stays only when
     * needRefreshAction is set, and it replays a recorded spinner request. Otherwise
     * refreshMenuItem is cleared, so the spinner calls do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
            // The second null check repeats the first, so the action flag is set twice and the
            // icon once.
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean ret = super.onCreateOptionsMenu(menuInflater, menu, false);

        return ret;

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed;
        switch (item.getItemId()) {

            case R.id.share:

                String nowPlayingText = "";
                // The service's track is preferred. Its text counts only if it is non-empty and
                // not the no_track placeholder, and the uri is appended when the item asks for it.
                // Without a service track, the playlist's current item is used. If neither gives
                // text, the app name fills in.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.showsUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem ai = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(ai);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                processed = true;
                break;

            case R.id.refresh:

                // The list position is saved first, so the rebuilt list can scroll back to it.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Radio238092.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // Shuffle items return false, so the superclass also gets the selection after the mode
            // is set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                processed = true;
                break;

            default:
                processed = false;
                break;

        }

        // Anything not handled here goes to the superclass.
        return processed || super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause means the list position survives rotation and process death.
        saveListPosition();
        inForeground = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set true here and false in onPause.
        inForeground = true;
        Object state = super.onRetainCustomNonConfigurationInstance();
        return state;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The scroll offset is captured from the dialog's scroll view only while info is showing.
        // Otherwise no offset is written, and onCreate then reads 0.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a change made elsewhere applies when the screen comes back.
        sourceType = PodcastPreferences.getPlayerMode(this);

        // Bind to service
        if (!serviceBound && !bindRequested) {
            // Binding with BIND_AUTO_CREATE creates the service if needed. The flag stays set
            // until onStop, so a second start does not bind twice.
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each connection starts a new CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start. onStop unregisters it and nulls the field,
        // so the next onStart registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // Refresh UI
        updateNowPlaying();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is running, cancels the sync
     * task, unbinds both services and unregisters the receivers. Unbinding does not stop a service
     * that was also started with startService, so playback continues.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistIsExpandable && !Radio238092_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) interrupts the worker; the loop also stops at the next isCancelled
            // check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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
        // Clearing the cached title view makes the next updateNowPlaying read the title from the
        // service again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();

    }

    @Override
    public void onDestroy() {
        // Cancels a running info lookup so its result is not posted to a finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        if (v != null) {

            int id = v.getId();
            // Play hands over this playlist and starts at its current index, or 0 without a
            // playlist. It works even when the service was playing another list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                    startService(i);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // With this playlist active, prev and next go to the service. Otherwise only the
                // local cursor moves and the rows are redrawn; nothing plays.
                if (isPlaylistActive()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String text = getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String text = getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist.ShuffleMode newMode;
                String text;
                // Any mode other than SEQUENTIAL counts as on and switches to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(newMode, text);
            } else if (id == R.id.indicator_repeat) {

                String text;
                Playlist.RepeatMode newMode;
                // Each tap moves from the playlist's current mode to the next one.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycle: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Any other mode does
                // nothing and shows no toast.
                switch (mode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        text = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, text);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, text);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, text);
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Each entry uses its action as the group id and the position as the item id. An invalid
     * position adds nothing. A null item still gets a header but no info entry. The ringtone entry
     * also needs telephony.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_TRACK_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position; -1 means the item did not come from
        // onItemContextMenu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        boolean changed = false;
        int id = item.getGroupId();
        switch (id) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // On API 23 and later, write-settings must be granted before the storage
                    // permission step; requestWriteSettingsPermission keeps the request pending
                    // across that step.
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(PODCAST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PODCAST_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(PODCAST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PODCAST_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(PODCAST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PODCAST_ALARM, position);
                    }
                }
                break;
            case MENU_GROUP_TRACK_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            String nowPlayingText = buildNowPlayingText(ai);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(Radio238092.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio238092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // to start the lookup.
                        gettingTrackInfoItem = ai;
                        showDialog(3);
                    }
                }
                break;
            case MENU_GROUP_TRACK_PLAY:
            case MENU_GROUP_TRACK_PLAY2:
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_TRACK_PAUSE:
                // Pause and stop act only when the position is the current track of the playlist
                // the service is playing.
                if (audioService != null && playlist != null) {
                    boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean trackWasStarted = playlistIsActive && playlist.isCurrentIndex(position);
                    if (trackWasStarted) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_TRACK_STOP:
                if (audioService != null && playlist != null) {
                    boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean trackWasStarted = playlistIsActive && playlist.isCurrentIndex(position);
                    if (trackWasStarted) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_TRACK_CLEAR:
                // On the playing track, playback is stopped before the cache entry size is zeroed.
                // For any other track only the size is zeroed, and only when the cache service is
                // bound. The rows are redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean trackWasStarted = playlistIsActive && playlist.isCurrentIndex(position);
                    if (trackWasStarted) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setEntrySize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntrySize(playlist.getUri(position), 0);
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
            case MENU_GROUP_TRACK_DOWNLOAD:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        // Without a bound cache service the download is requested through a
                        // service intent instead of a direct call.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile((ai.uri));
                        }
                    }
                }
                break;
            // Downloads the track and plays it when the download finishes. The play intent carries
            // the position, player type, playlist id, manager prefix and title. It also carries a
            // PendingIntent that reloads the playlist JSON first. The two PendingIntents use
            // separate request codes from IdGenerator.
            case MENU_GROUP_TRACK_AUTO_DOWNLOAD:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        // The item title is what is sent as TITLE.
                        String fileName = ai.title;
                        Intent onLoadIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
                        onLoadIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
                        onLoadIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            onLoadIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", p.id);
                        }
                        onLoadIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX", Radio238092_PlaylistManager.getPrefix());
                        if (fileName != null && !fileName.isEmpty()) {
                            onLoadIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", fileName);
                        }
                        Intent loadIntent = Radio238092_PlaylistManager.createLoadIntent(this, "Radio238092_playlist.json");
                        onLoadIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, onLoadIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(ai.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(Radio238092.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_TRACK_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        audioCacheService.cancelDownload((ai.uri));
                    }
                }
                break;
            case MENU_GROUP_TRACK_DELETE:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", ai.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(ai.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports true, even when its checks led to no action.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes are the PODCAST_* kinds from checkPermissionAndSetSound. An empty
        // grantResults, as in an interrupted request, counts as a denial. The pending pair is
        // cleared afterwards in every case, the superclass path included.
        switch (requestCode) {
            case PODCAST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PODCAST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PODCAST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1; // Release
        pendingRingtonePosition = -1;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // TrackInfo
    ////////////////////////////////////////////////////////////////////////////////////////

    private View trackInfoView;

    /**
     * Filled by fillShoutcastInfo, kept in instance state and shown by onPrepareDialog. Empty or
     * null text hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info lookup is pending. It is set before showDialog(3), cleared when the result
     * is posted or the lookup is cancelled, and saved as a parcelable.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * True while the info dialog is meant to be up. Its OK button and cancel clear it so it is not
     * shown again after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Running lookup, cancelled by the progress dialog's cancel or by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so reads see the latest write from any thread.
     */
    volatile String lastBadHtml;

    /**
     * True when html is non-null and differs from lastBadHtml. For a live stream whose uri equals
     * lastBadHtml, onPrepareDialog skips the network lookup and shows empty info.
     */
    private boolean hasNewBadHtml(String html) {
        boolean hasNewHtml = html != null && !html.equals(lastBadHtml);
        return hasNewHtml;
    }

    /**
     * A result other than ShoutcastInfo.empty(), compared by reference, adds the song title after
     * a blank line and a five-line block: status, current and unique listeners, peak, max and
     * bitrate. Artist, album and year are always emptied, so those sections stay hidden for
     * streams.
     */
    private void fillShoutcastInfo(AudioItem ai, ShoutcastInfo shoutcastInfo) {
        String info;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineDelimiter = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = ai.title + lineDelimiter + lineDelimiter + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = ai.title;
            }
            info = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineDelimiter +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineDelimiter +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineDelimiter +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineDelimiter +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = ai.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = ai.description;
    }

    /**
     * Can be called from a lookup's thread. It clears the task state at once, then posts the
     * dialog work to the handler: remove progress dialog 3, fill the fields, reset the scroll and
     * show dialog 2.
     */
    void showTrackInfo(final AudioItem ai, final ShoutcastInfo shoutcastInfo) {

        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(3);
                    fillShoutcastInfo(ai, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(ai.uri);
                }
            });
        }

    }

    // Clears the finished lookup, as showTrackInfo does.
    void resetTrackInfoState() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    // New texts start at the top of the dialog.
    void prepareTrackInfoView() {
        trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Builds dialog 2, the info view, and dialog 3, the progress spinner. Cancelling 3 cancels the
     * lookup and removes the dialog. The next showDialog(3) then creates it again, and
     * onPrepareDialog starts a fresh lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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

    /**
     * Runs on every showDialog. For id 2 it copies the saved texts into the view. Each optional
     * section's heading, line and text are shown only when its text is non-empty. For id 3 it
     * starts the lookup for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView t;
                    t = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (t != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            t.setText(trackInfoTitle);
                        } else {
                            t.setText(R.string.track_has_no_title);
                        }
                    }
                    final View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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
                    final View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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
                    final View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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
                    final View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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
                    final View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted because the dialog is not laid out yet, so an immediate
                                // scrollTo would not take effect. The saved offset is applied only
                                // when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
            }
        } else if (id == 3) {
            final AudioItem ai = gettingTrackInfoItem;
            if (ai != null) {
                if (ai.type.isLiveStream()) {
                    // A live stream is looked up over the network unless its uri matches
                    // lastBadHtml; in that case empty info is shown at once.
                    if (hasNewBadHtml(ai.uri)) {

                        gettingTrackInfoItem = ai;

                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio238092StreamInfoListener(this, ai));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{ai.uri});

                    } else {

                        showTrackInfo(ai, ShoutcastInfo.empty());

                    }
                } else {
                    gettingTrackInfoItem = ai;

                    Radio238092TrackInfoListener listener = new Radio238092TrackInfoListener(this, ai);

                    boolean isAsset = ai.isAsset();

                    // Assets get their metadata from an asset file descriptor; other tracks are
                    // read from their uri.
                    if (isAsset) {
                        MetadataLoader assetTask = new MetadataLoader(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = ai.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Folder "audio" and uri "a.mp3" give audio/a.mp3; a null or empty
                            // folder leaves a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio238092TrackInfoFallbackRunnable(this, ai));
                            }
                        }
                    } else {
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{ai.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // Without a pending item an error result is posted instead of a lookup.
                    handler.post(new Radio238092TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Playlist manager
    ////////////////////////////////////////////////////////////////////////////////////////

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED adopt the manager's current playlist. The repeat mode is reset to
         * OFF, the shuffle mode carries over, and the service is synced. playlistIsActive is
         * worked out before the swap: the service has no playlist, or it holds the same one. In
         * that case the new instance is also handed to the service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playlistIsActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Evaluated before the playlist is replaced, so the previous playlist's shuffle
                // mode, else the service's, else SEQUENTIAL, carries over.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist resultPlaylist = Radio238092_PlaylistManager.getCurrentPlaylist();
                if (resultPlaylist != null) {
                    playlist = resultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Saved again so the JSON matches the adopted playlist.
                    savePlaylist();

                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    usesSeekBar();
                    showsTimeText();
                    updateNowPlaying();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();

                }

                return;
            }

            if ("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When there is no usable saved playlist, it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playlistIsActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist resultPlaylist = Radio238092_PlaylistManager.getCurrentPlaylist();
                if (resultPlaylist != null) {
                    playlist = resultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                // The spinner is hidden even when the manager gave back no playlist.
                hideRefreshSpinner();
                return;
            }

            if ("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING hides the
                // spinner; other errors are ignored.
                String value = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // Set ringtone stuff
    ////////////////////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the ringtone service's success and error broadcasts and takes no action on
         * either.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action)) {
                return;
            }

        }
    }

}
