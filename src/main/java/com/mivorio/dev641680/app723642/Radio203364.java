/*
 * Shows a radio playlist in a list with play, pause, stop, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and download state through a bound
 * AudioCacheService. onCreate either builds the playlist straight from four resource arrays or,
 * when those arrays mark it expandable, asks Radio203364_PlaylistManager to load or expand a JSON
 * copy, whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers three receivers, and onStop saves, unbinds and unregisters, so bindings
 * and receivers exist only between those two calls. Shared fields such as playlist, audioService,
 * autoPlayTrack and autoPlayPending are checked by whichever of onServiceConnected and
 * refreshPlaylistAdapter runs with both playlist and service present, so auto-play happens exactly
 * when both exist. Track details use managed dialog 3 for progress, which starts the lookup, and
 * dialog 2 for the result.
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
 * Item clicks and long-press menus come from PlaylistAdapter rows, and every control button in the
 * inflated controls layout reports to the single onClick, which tells them apart by view id.
 */
public class Radio203364 extends MivorioActivity implements
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        View.OnClickListener
{

    private static boolean firstRunDefault = true;

    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls; it stays unset when the swatch is -1.
     */
    private int toolbarSwatchColor;

    /**
     * The three receivers are created and registered in onStart only while null and are
     * unregistered and set back to null in onStop, so a non-null value means the receiver is
     * currently registered with broadcastManager.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by cacheConnection when the cache service connects; the context-menu download actions
     * call it directly when present and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Started each time the cache service connects and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text on
     * screen instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Holds -1 until onCreate fills it with the app name resource id; share actions fall back to
     * that name when no item text is available.
     */
    int defaultTitleId = -1;

    /**
     * Both hold -1 when no request is pending; otherwise the first is one of the
     * PERMISSION_REQUEST_* codes and the second the playlist position to assign, kept while a
     * permission dialog or the write-settings screen is open and reset to -1 once it is answered
     * or cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionPendingValue = -1;

    /**
     * Replaced by applyThemeColor; there themeAccentColor starts equal to themeColor and becomes
     * the toolbar theme's secondary text color when the activity theme names a toolbar theme.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * True only between onServiceConnected and onStop or a disconnect; audioService may still be
     * non-null while this is false.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so that a second onStart does not bind again while the first
     * connection is still on its way; onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;
    /**
     * These flags gate the ringtone, notification, alarm and share rows of the context menu, the
     * matching branches in onContextItemSelected, and whether the toolbar share action is kept;
     * all start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Flipped on every blink tick; the tick shows the time view when this is true and hides it
     * when false, so the view alternates once per tick.
     */
    private boolean titleToggle = false;

    /**
     * Created with the activity on the main thread, so runnables posted here, such as the
     * track-info dialog steps, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Playlist position from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * start; -1 means none. onServiceConnected or refreshPlaylistAdapter consumes it once and sets
     * it back to -1.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;

    /**
     * Bound in onStart and in playTrackAt; on connection it adopts or supplies the playlist,
     * restores the now-playing UI and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override public final void onServiceConnected(
            ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder and its serviceReference is read for the
            // AudioService instance; a binder of another type makes the cast throw.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshed here because an onStart call made before the connection finds audioService
            // null and does nothing.
            updateNowPlayingUi();

            // Blink the time display while this playlist is paused
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // When the service already holds a non-empty playlist that isSamePlaylist with ours,
            // the activity switches to the service's object so both share one current index and
            // state; when the service has no playlist or an empty one, it is handed ours. A
            // service holding a different non-empty playlist is left untouched.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track named by the launch intent wins over the first-track auto-play and is
                // played whatever the service is doing; both flags are cleared so
                // refreshPlaylistAdapter will not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // This plays the first track only on a fresh launch that was not opened from the
                // notification (see onCreate), and only when the service is stopped, or paused on
                // another playlist.
                if (autoPlayPending) {
                    // Since && binds tighter than ||, the test reads "stopped, or paused and on a
                    // different playlist". Example: service paused on another list gives true and
                    // track 0 starts; paused on this same list gives false and the pause is kept.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(0);
                    }
                    // Cleared whether or not playback started, so a later playlist load does not
                    // try again; when playlist was still null at connection time this whole block
                    // is skipped and refreshPlaylistAdapter consumes the flag after the load.
                    autoPlayPending = false;
                }
            }
        }

        @Override public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound in onStart while cacheBound is false and unbound in
     * onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override public final void onServiceConnected(
            ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The cache file is set and the extra file merged before the sync task starts, because
            // that task reads the entries through cacheService on a background thread.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAdditionalCache("Radio203364_cache.dat");
            // A new task per connection; its activity field is set before execute because
            // doInBackground reads the playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio203364.this;
            cacheSyncTask.execute();
        }

        @Override public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The pending cache request is dropped together with the connection.
            pendingCacheRequest = null;
        }
    };

    /**
     * BlinkTimer is given a runnable that toggles the elapsed-time view; startBlinking runs it
     * while this playlist is paused and stopBlinking ends it.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override public final void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    titleToggle ? View.VISIBLE : View.INVISIBLE);
                titleToggle = !titleToggle;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service position and reposts itself one
     * second later only while the service reports playing, so the loop ends by itself after a
     * pause or stop. It reposts on the seek bar when there is one and otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run()
        {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the text then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Does nothing unless the service is playing this playlist. The title is taken from the
     * service only while trackTitleView is null, as before the first lookup and after onStop or
     * playTrackAt clears it; setTrackTitle then finds the view again. Progress polling starts one
     * second later while playing.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    //---------------------------------------------------------------------------------------------
    // UI fields and methods

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView currentTimeView;
    private SeekBar seekBar;

    private TextView trackTitleView;

    private String statusText;
    private boolean autoPlayPending;

    /**
     * Looks the view up lazily and ignores the call when the layout has no such view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    /**
     * statusText is stored even when no title view exists, so onSaveInstanceState can carry it
     * into the next creation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Compares by isSamePlaylist rather than by reference, so a reloaded copy of the same playlist
     * still counts as this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A true argument is lowered to false when the service is playing some other playlist, so this
     * screen then offers its play button. Example: service playing another list and a call with
     * true: playing becomes false, play is VISIBLE and pause GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) playing = isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void startBlinking() {
        if (blinkRunnable != null) blinkRunnable.start();
    }

    // Stops the blinking and leaves the time display visible
    private void stopBlinking() {
        // The time view is forced visible after stopping, since the timer could have stopped on a
        // hidden tick; without the view nothing is stopped.
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and elapsed time back to zero after a stop.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * An argument of -1 means derive the color from the toolbar theme's text color; if the theme
     * has no toolbar_theme attribute (resource id 0), themeColor keeps its previous value. The
     * result tints the play, pause and stop icons with SRC_IN, which keeps each icon's shape and
     * replaces its color, and colors the title and time text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        themeAccentColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Lowercasing "Radio" and appending "_event" yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a background expansion: a playlist built only from name, source, shuffle mode, repeat
     * OFF and owner class is put in Radio203364_PlaylistManager's static slot, then the EXPAND
     * intent names the four resource arrays and the JSON file to save to. The outcome returns as
     * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which hides the progress shown at the
     * end.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio203364.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio203364_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio203364/radio_playlist_37";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // getPlaylistMode carries the current shuffle choice into the expanded playlist.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The slot is filled before startService, so it already holds this playlist when the
        // manager runs the action.
        Radio203364_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Radio203364_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio203364_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio203364_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio203364_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203364_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Saves the current playlist to the same JSON file by the same static-slot handoff; onStop
     * calls it for expandable playlists and the LOADED handler right after a load.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio203364.PlaylistManager.action.SAVE", null,
            this, Radio203364_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203364_playlist.json");
        Radio203364_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * back to the saved position. With the service present it also consumes pending auto-play;
     * unlike onServiceConnected, a launch track plays here only when the service is stopped or
     * paused on another playlist. With no service yet nothing is consumed and onServiceConnected
     * handles it.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio203364));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no launch track and nothing pending, it returns before clearing anything.
                if (!autoPlayPending) return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Brings a freshly loaded playlist in line with the one held by the audio service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The new playlist replaces the service's playlist unless the service holds a different
        // playlist, which triggers the early return. When the service holds another copy of the
        // same playlist, its current position and playback state are carried over first.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Skipped when servicePlaylist equals the activity's current playlist; the new
                // copy then only takes the playback state.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only when the item there matches what the
                    // service is playing; otherwise the playing item is searched in the new
                    // playlist, first as an item, then by uri. Example: index 4 matching gives 4;
                    // index -1 with the playing item at position 6 of the new list gives 6; no
                    // match gives -1 and the new index is left as it was.
                    int index = servicePlaylist.getCurrentIndex();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new object reports what the service is
                // doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Loaded and expanded playlists always start with repeat off.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * True when the resource arrays mark the playlist as expandable. It selects loading through
     * the playlist manager instead of building in place, makes onStop save the playlist and
     * onRestart refresh ads, and is saved across recreation.
     */
    private boolean text_expandable;

    /**
     * Null until the menu keeps its refresh item, and null when that item is removed;
     * showRefreshProgress then records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a progress request made while no refresh item existed; onCreateOptionsMenu replays
     * it once the item exists. Saved across recreation.
     */
    private boolean startProgressWhenReady;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * Null until built from resources in onCreate or delivered by the playlist manager; it may be
     * replaced by the service's own object when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Named preferences file holding the repeat and shuffle choices; the list scroll state goes to
     * this activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE);
    }

    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Falls back in order: this playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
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
     * Reads the first visible row stored by saveListState, 0 when none, and scrolls there.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's playback state name and current
     * index; commit writes synchronously, so the value is stored before the refresh action starts
     * rebuilding the list.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty list or a row taller than the screen, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    //---------------------------------------------------------------------------------------------
    //#region Activity Events

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services and the playlist manager reach the receivers
        // registered in onStart through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio203364_activity_title);

        // The controls layout is inflated into the music_controls stub; NO_ID as inflated id keeps
        // the inflated root's own id.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons found here are cached in fields and send their clicks to onClick.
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

        // setHasFixedSize tells the RecyclerView its own size does not depend on the adapter's
        // contents, so content changes do not relayout the whole list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = AppInfo.getAppNameResId(this);
        }

        // True when the saved state shows a track-info dialog open or a lookup in progress; it
        // sets the load max age to 0 below.
        boolean showingTrackInfo_ = false;
        if (savedInstanceState != null) {
            showingTrackInfo_ = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfo_;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) showingTrackInfo_ = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore the previous status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            text_expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launch track is read only on a fresh creation, so rotating the screen does not
            // start it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // First-track auto-play is wanted only on a fresh creation that did not come from the
        // notification.
        autoPlayPending = savedInstanceState == null && !startedFromNotification;

        // When the manager is not already busy for this activity, expandable playlists are
        // requested from the manager and others are built right away; otherwise this is a
        // recreation during manager work and the result will still arrive by broadcast.
        if (!Radio203364_PlaylistManager.isLoadingOrExpanding(this)) {
            text_expandable = Playlist.isExpandable(this, R.array.Radio203364_track_types, R.array.Radio203364_track_files);
            if (text_expandable) {
                needRefreshAction = true;

                // 24 hours is 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int before
                // widening to long; a restored track-info dialog or lookup sets 0 instead.
                long maxAgeMillis = showingTrackInfo_ ? 0 : 1000 * 60 * 60 * 24; // Cached playlist can be up to 24 hours old

                Intent radioPlaylistIntent = new Intent("com.mivorio.dev641680.app723642.Radio203364.PlaylistManager.action.LOAD", null,
                    this, Radio203364_PlaylistManager.class);
                radioPlaylistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203364_playlist.json");
                radioPlaylistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(radioPlaylistIntent);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio203364/radio_playlist_37";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                    R.array.Radio203364_track_files,
                    R.array.Radio203364_track_titles,
                    R.array.Radio203364_track_descriptions,
                    R.array.Radio203364_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh creation recomputes expandability; a recreation keeps the saved flags.
            if (savedInstanceState == null) {
                needRefreshAction = text_expandable = Playlist.isExpandable(this,
                    R.array.Radio203364_track_types, R.array.Radio203364_track_files);
            }
            // Progress is shown again while the manager is still expanding.
            if (Radio203364_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }

        // Volume keys control the music stream, instead of the ring tone stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the color from the toolbar theme; onToolbarSwatchReady applies a concrete
        // color later.
        applyThemeColor(-1);
    }

    /**
     * The share action is pinned to the toolbar only when enabled and removed otherwise; the
     * refresh item stays only when needRefreshAction is set, and a progress request made before
     * the menu existed is replayed now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
            if (startProgressWhenReady) showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Managed dialogs: each id is built here once and cached until removeDialog, while
     * onPrepareDialog runs before every showing.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2: // Track info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override public final void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing this on OK or cancel keeps a recreated activity from
                            // treating the dialog as open.
                            showingTrackInfo = false;
                        }
                    }
                ).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }
                ).create();
            break;
        case 3: // Track info progress
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog cancels the running lookup and removes the
                    // cached dialog, so the next showDialog(3) builds it anew and onPrepareDialog
                    // starts a fresh lookup.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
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

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Fills the result dialog from the trackInfo fields. Each of artist, album, year,
            // stream and description shows its heading, line and text only when the text is
            // non-empty and hides all three otherwise; an empty title shows the no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }

                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistHeadingLine != null) artistHeadingLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistHeadingLine != null) artistHeadingLine.setVisibility(View.GONE);
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumHeadingLine != null) albumHeadingLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumHeadingLine != null) albumHeadingLine.setVisibility(View.GONE);
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearHeadingLine != null) yearHeadingLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearHeadingLine != null) yearHeadingLine.setVisibility(View.GONE);
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastHeadingLine != null) shoutcastHeadingLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastHeadingLine != null) shoutcastHeadingLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionHeadingLine != null) descriptionHeadingLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the dialog's layout, when the content
                        // height is known and scrollTo can reach the saved offset.
                        if (scrollView != null) scrollView.post(new Runnable() {
                            @Override public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionHeadingLine != null) descriptionHeadingLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3: {
            // Starts the lookup for trackInfoItem each time the progress dialog is shown. Live
            // streams query stream info unless their uri equals lastBadHtml, in which case the
            // result dialog opens at once with empty stream info; asset items read metadata from
            // the asset file; other uris read track info from the stream. Results return through
            // the listener objects built with this activity and the item.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamInfoTask_ = new StreamInfoTask(new Radio203364StreamInfoListener(this, item));
                        trackInfoTask = streamInfoTask_;
                        streamInfoTask_.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Radio203364TrackInfoListener resultHandler = new Radio203364TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(resultHandler);
                        trackInfoTask = metadataLoader;
                        try {
                            String src = item.uri;
                            // Assets live under the playlist's folder when it is set. Example:
                            // folder "radio" and uri "a.mp3" give the asset path "radio/a.mp3"; a
                            // null or empty folder keeps "a.mp3".
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                src = playlistFolder + "/" + src;
                            }
                            metadataLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(src) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // The dialog is posted, so it runs after this prepare call returns; it
                            // shows the item's own title and description.
                            if (handler != null) handler.post(new Radio203364TrackInfoFallbackRunnable(this, item));
                        }
                    } else {
                        StreamTrackInfoTask streamInfoTask_ = new StreamTrackInfoTask(resultHandler);
                        trackInfoTask = streamInfoTask_;
                        streamInfoTask_.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no item to look up, an error runnable is posted instead of a result.
                if (handler != null) handler.post(new Radio203364TrackInfoErrorRunnable(this));
            }
            break;
        }
        }
    }

    /**
     * Returns true for handled items; unhandled items and those that return false also reach the
     * superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        // This screen always answers that there is no current track to go to.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved first so refreshPlaylistAdapter can scroll back once the
            // expanded playlist arrives.
            saveListState();
            startPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Repeat choices need a playlist; without one they are left to the superclass.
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
            // The share text prefers the service's now-playing text, skipped when empty or equal
            // to the no_track string, followed by the item uri when the item shows its url.
            // Without a service track it describes the playlist's current item; with neither it
            // names the app. Example: now-playing "Evening News" with a shown url gives the
            // listening_to text for "Evening News", a space, then the uri.
            String itemDescription = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    itemDescription = getString(R.string.listening_to, trackName);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.showsUrl()) {
                    if (itemDescription.length() > 0) itemDescription = itemDescription + " ";
                    itemDescription = itemDescription + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                itemDescription = describeItem(playlist.getCurrentItem());
            }
            String shareText = itemDescription.length() == 0
                ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleId)) : itemDescription;

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            handled = true;
            break;
        }
        // Shuffle changes report false, so the superclass also receives them.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
     * The request code selects which sound type to set for the stored position; an empty or denied
     * result sets nothing. The pending pair is reset afterwards in every case, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(permissionPendingValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(permissionPendingValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(permissionPendingValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionPendingValue = -1;
    }

    /**
     * 50 is the request code used when opening the write-settings screen. The result code is not
     * checked; canWriteSettings asks the system directly. When the permission is now granted and a
     * request is pending, the flow resumes at the storage-permission step.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionPendingValue != -1) {
                    // try setting again, now with permission to write (modify) settings
                    setAudioWithPermission(permissionRequestCode, permissionPendingValue);
                }
            } else {
                permissionRequestCode = -1;
                permissionPendingValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keys mirror those read in onCreate; the dialog scroll offset is read from the live view and
     * written only while the dialog shows, otherwise onCreate falls back to 0.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", text_expandable);

        // Save the status text, so it can be shown again when the activity is re-created
        outState.putString("StatusText", statusText);
    }

    // Request codes for assigning the audio type
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These codes go to requestPermissions and come back in onRequestPermissionsResult to pick the
     * ringtone, notification or alarm type.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
        case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
        case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
        default: throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return name;
    }

    /**
     * Checks run in order and each failure shows a toast and returns: storage not mounted, no
     * playlist, invalid position, live stream, or ringtone on a device without phone service. On
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAudioAsType(int index, int ringtoneType) {

        // verify that media is mounted
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Check for permission before attempting to write files or settings
     *
     * @param requestCode Determines which audio type is set when the permission is granted.
     * @param value When this permission request is satisfied, this is the pending value passed along to the appropriate
     *   handler.
     */
    private void setAudioWithPermission(int requestCode, int value) {
        // The pair is stored first because the rationale dialog and the permission callback read
        // it later.
        this.permissionRequestCode = requestCode;
        this.permissionPendingValue = value;
        // Without storage permission it asks, after a rationale dialog when the system says one
        // should be shown, and onRequestPermissionsResult finishes the work. With the permission
        // it sets the sound type at once and clears the pending pair.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public final void onClick(DialogInterface dialog,
                            int which)
                        {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored request code at click time, so the result maps
                                // back to the same sound type.
                                ActivityCompat.requestPermissions(Radio203364.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionPendingValue = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionPendingValue = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override public final void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            permissionPendingValue = -1;
                        }
                    });

            } else {

                // Request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

            }

        } else {
            switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: setAudioAsType(value, RingtoneManager.TYPE_RINGTONE); break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: setAudioAsType(value, RingtoneManager.TYPE_NOTIFICATION); break;
            case PERMISSION_REQUEST_ALARM_SOUND: setAudioAsType(value, RingtoneManager.TYPE_ALARM); break;
            default: break;
            }
            permissionRequestCode = -1;
            permissionPendingValue = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so the answer is true; from 23 the
     * system's canWrite answer is used.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending pair and offers to open the write-settings screen for this package; that
     * screen returns to onActivityResult with request code 50.
     */
    private void requestSettingsPermission(int requestCode, int value) {
        this.permissionRequestCode = requestCode;
        this.permissionPendingValue = value;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public final void onClick(DialogInterface dialog,
                    int which)
                {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionPendingValue = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionPendingValue = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override public final void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    permissionPendingValue = -1;
                }
            });
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
     * devices without a telephony radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view; without the item the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being carried over a configuration change; onPause clears it
     * again.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binding and receiver registration here are undone in onStop. The START intent carries player
     * type 3 as an extra; the cache service is bound separately. updateNowPlayingUi at the end
     * covers an audioService still set from an earlier connection.
     */
    @Override public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // bindPending prevents a second bind while the first connection is still pending.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver listens only to its own actions in the default category.
        if (audioReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.Radio203364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio203364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio203364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio203364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio203364.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * List position and playback state are stored on every pause so restoreScrollPosition finds
     * them after recreation.
     */
    @Override public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds both services, unregisters all three receivers, and drops the cached
     * title view and seek bar so they are looked up again after the next start.
     */
    @Override public void onStop() {
        super.onStop();

        if (text_expandable && !Radio203364_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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

        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears any deferred request.
        hideRefreshProgress();
    }

    /**
     * A running track-info lookup is cancelled so its result does not reach a destroyed activity.
     */
    @Override public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for expandable playlists.
        if (text_expandable) AdManager.refresh();
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the text color goes to
     * applyThemeColor, where -1 means derive from the toolbar theme.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Layout used by the superclass; it holds the music_controls stub, the recycler, the ad
     * container and the time views looked up here.
     */
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //#endregion

    //#region Analytics

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio203364_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    //#endregion

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    //==========================================================================
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results: LOADED and EXPANDED install the new playlist,
     * NOT_LOADED starts an expansion, and ERROR with status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Radio203364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new playlist only
                // when it is present and holds no playlist or one matching the old playlist.
                boolean updateService = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Read before playlist is replaced, so the shuffle choice carries over from the
                // old playlist or the service.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio203364_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter refresh, so the auto-play check
                    // there compares against the playlist the service now holds.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded copy is written back at once through savePlaylist.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // Blinking resumes when the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // When loading fails, the playlist is expanded from the resource arrays instead.
            if ("com.mivorio.dev641680.app723642.Radio203364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
                return;
            }
            // Installed as for LOADED but without saving again, since the expansion request
            // already asked for saving; progress is hidden even when no playlist arrived.
            if ("com.mivorio.dev641680.app723642.Radio203364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio203364_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev641680.app723642.Radio203364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev641680.app723642.Radio203364.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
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

    /**
     * Turns audio service broadcasts into UI updates while this activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this screen's playlist, so
            // another playlist's playback never changes this UI.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                    intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                int playerType = intent.getIntExtra(
                    "com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Stopped resets progress, offers play and ends blinking.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // Clear the status unless it is the no_track notice
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Preparing shows the new now-playing text and the pause button before audio
                // starts, with time at 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // Playing restores title, time and polling through updateNowPlayingUi; Paused
                // offers play and blinks the time.
                case Playing:
                    updateNowPlayingUi();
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

                // The list is redrawn after every state change so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the seek bar when it exists and always the time text;
                // 0 is used when the extra is missing.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track notice. A non-empty one is
                // blanked while the service is stopped, unless the title currently shows that
                // notice.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }

            else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache entries in line with the playlist and the playback state
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Set before execute. The task brings cache entries in line with the files on disk and
         * with playback; it runs on a background thread and reads playlist, audioService and
         * cacheService through this reference.
         */
        Radio203364 activity;

        @Override protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when entries changed and the task was not cancelled in the
         * meantime.
         */
        @Override protected final void onPostExecute(Boolean changesMade)
        {
            if (!isCancelled() && changesMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override protected final Boolean doInBackground(Object... objects) {
            Playlist pl = activity.playlist;
            boolean changesMade = false;
            // Nothing is done without a playlist or a bound cache service, and the result is
            // false.
            if (pl != null && activity.cacheService != null) {

                // While storage is unavailable every cached file counts as missing, so cached
                // flags get cleared; queued downloads start only while the network is available.
                boolean verifyFiles = DeviceStatus.isStorageAvailable();
                boolean autoDownload = DeviceStatus.isNetworkAvailable();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, isPlaying is false and
                    // currentItem is AudioItem.empty(), so the final block below never marks a
                    // row.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each row so onStop can end it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String key_ = item.uri;
                        boolean currentMatch = item.isSameAs(currentItem);

                        if (activity.cacheService.hasEntry(key_)) {
                            CacheItem entry = activity.cacheService.getCacheItem(key_);

                            // Example: an entry flagged cached whose file no longer exists is
                            // unflagged; an entry in DOWNLOADED state that is not flagged is
                            // flagged when its file exists and reset to NONE otherwise. Both count
                            // as changes.
                            if (entry.cached) {
                                if (!(verifyFiles && activity.cachedFileExists(entry.fileName))) {
                                    activity.cacheService.setEntryFlag(key_, false);
                                    changesMade = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (verifyFiles && activity.cachedFileExists(entry.fileName)) {
                                    activity.cacheService.setEntryFlag(key_, true);
                                } else {
                                    activity.cacheService.setEntryStatus(key_, CacheItem.CacheState.NONE);
                                }
                                changesMade = true;
                            }

                            CacheItem.CacheState entryStatus = entry.state;
                            // Queued entries start downloading when the network is up and the item
                            // is downloadable and not a live stream; PLAYING or STREAMING entries
                            // that are not this playlist's current item are set to STOPPED.
                            if (autoDownload && entryStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) activity.cacheService.downloadFile(item.uri);
                            } else if ((entryStatus == CacheItem.CacheState.PLAYING || entryStatus == CacheItem.CacheState.STREAMING)
                                && (!isPlaying || !currentMatch)) {
                                activity.cacheService.setEntryStatus(key_, CacheItem.CacheState.STOPPED);
                                changesMade = true;
                            }
                        }

                        // The current item of the playing playlist is set to STREAMING or PLAYING
                        // while the service plays, or PAUSED while it is paused.
                        if (isPlaying && currentMatch) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setEntryStatus(key_,
                                    activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changesMade = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setEntryStatus(key_, CacheItem.CacheState.PAUSED);
                                changesMade = true;
                            }
                        }
                    }

                } else {
                    // Without the audio service only the cached flag and the DOWNLOADED state are
                    // repaired; rows with no entry, a present cached file, or any other state
                    // leave changesMade untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String key_ = item.uri;

                        if (activity.cacheService.hasEntry(key_)) {
                            CacheItem entry = activity.cacheService.getCacheItem(key_);

                            if (entry.cached) {
                                if (verifyFiles && activity.cachedFileExists(entry.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setEntryFlag(key_, false);
                            } else {
                                if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue; // Do not mark changes made
                                }
                                if (verifyFiles && activity.cachedFileExists(entry.fileName)) {
                                    activity.cacheService.setEntryFlag(key_, true);
                                } else {
                                    activity.cacheService.setEntryStatus(key_, CacheItem.CacheState.NONE);
                                }
                            }
                            changesMade = true;
                        }
                    }
                }
            }
            return changesMade;
        }
    }

    /**
     * False for a null or empty name or without the cache service; otherwise the name is resolved
     * by getEntryPath and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getEntryPath(path)).exists();
    }

    /**
     * Empty or null messages are ignored; the shared Toast is created once and its text replaced.
     */
    private void showToast(String message)
    {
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
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in
     * getPrefs; a toast appears only when a message is given, as from the repeat indicator.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayMessage)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);

        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (displayMessage == null || displayMessage.length() == 0) return;
        showToast(displayMessage);
    }

    /**
     * Writes the shuffle mode to this playlist and to the service's playlist, which may be a
     * different object, and stores its name under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String displayMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(Radio203364.KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (displayMessage == null || displayMessage.length() == 0) return;
        showToast(displayMessage);
    }

    //---------------------------------------------------------------------------------------------
    //#region Cache Feature

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallbacks pendingCacheRequest;

    //#endregion

    String trackInfoTitle;
    /**
     * The trackInfo texts feed the result dialog in onPrepareDialog and are saved across
     * recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the result dialog's text, read from the live view when state is saved and
     * reapplied after layout; reset to 0 when new results arrive.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched; non-null only while a lookup is pending, and saved so
     * a pending item survives recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Inflated when dialog 2 is built and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    private boolean retainingInstance;

    /**
     * Called when a lookup finishes. It clears the pending task and item at once, then on the
     * handler's thread drops the progress dialog, fills the texts, resets the scroll and shows the
     * result dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler == null) return;

        handler.post(new Runnable() {
            @Override public final void run()
            {
                removeDialog(3);
                setTrackInfo(item, shoutcastInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewBadHtml(item.uri);
            }
        });
    }

    // Clears the finished lookup, as showTrackInfo does.
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // New texts start at the top of the dialog.
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String trackInfoShoutcastText_;
        // With stream info, the song title follows the item title after a blank line and a
        // five-line status block is built. Example: item "Station" and song "Song" give "Station",
        // two line separators, then "Song"; the status line reads online when status is non-zero.
        // Without stream info only the item title is used.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                ? item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;
            trackInfoShoutcastText_ = getString(shoutcastInfo.status != 0
                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                +newline+getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners)
                +newline+getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners)
                +newline+getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners)
                +newline+getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcastText_ = "";
        }

        trackInfoShoutcast = trackInfoShoutcastText_;
        // Artist, album and year are always cleared here, so those sections stay hidden in the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds the listening_to text from the title, then artist, album and year in parentheses in
     * that order, skipping empty ones, then the uri if the item shows its url; without a title
     * only the uri is used. Example: title "Song", no artist, album "Live", year "1999" gives
     * "Song (Live, 1999)".
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) description += ", "+album;
                        if (hasYear) description += ", "+year;
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) description += ", "+year;
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.showsUrl()) {
                    if (description.length() > 0) description += " ";
                    description += item.uri;
                }
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Negative positions are ignored.
     */
    @Override public final void onItemClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        final String eventName = getEventName();
        final String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Each menu row uses the playlist position as its item id and the action as its group id,
     * which onContextItemSelected splits apart again. Invalid positions add nothing.
     */
    @Override public final void onItemContextMenu(
        ContextMenu iMenu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            iMenu.setHeaderTitle(item.title);
            iMenu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            iMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            iMenu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            iMenu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            iMenu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            iMenu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Context menu group ids
    private static final int GROUP_RINGTONE = 1;
    /**
     * Group ids name the action, since the item id already carries the position.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_DOWNLOADED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    @Override public boolean onContextItemSelected(
        final MenuItem iItem)
    {
        int id = iItem.getItemId();
        // Rows added here carry a valid position as id, so an id of -1 belongs to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(iItem);
        }
        int position = id;
        final int groupId = iItem.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm first need permission to write settings on API 23
            // and later, then storage permission; both steps keep the position pending.
            case GROUP_RINGTONE:
                if (!ringtoneEnabled) break;
                if (canWriteSettings()) {
                    setAudioWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                } else {
                    requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                }
                break;
            case GROUP_NOTIFICATION:
                if (!notificationEnabled) break;
                if (canWriteSettings()) {
                    setAudioWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                } else {
                    requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                }
                break;
            case GROUP_ALARM:
                if (!alarmEnabled) break;
                if (canWriteSettings()) {
                    setAudioWithPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                } else {
                    requestSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                }
                break;
            case GROUP_SHARE: {
                if (!shareEnabled) break;
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String itemDescription = describeItem(audioItem);
                        String shareText = itemDescription.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleId))
                            : itemDescription;

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;
            }

            // Sets the item and shows progress dialog 3, whose onPrepareDialog starts the lookup.
            case GROUP_TRACK_INFO: {
                if (playlist == null) break;
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    trackInfoItem = item;
                    showDialog(3);
                }
                break;
            }

            case GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                // Live streams and items that cannot be downloaded are skipped.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;

                // Separate request codes from IdGenerator keep these PendingIntents distinct;
                // intents that differ only in extras under the same request code would map to one
                // PendingIntent.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;

                Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this,
                    AudioService.class);
                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio203364_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
                }
                // The play intent also carries a PendingIntent that reloads the playlist file,
                // next to the playlist id and manager prefix; the download is then requested with
                // autoplay and this play intent.
                Intent loadIntent = Radio203364_PlaylistManager.createLoadIntent(this, "Radio203364_playlist.json");
                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                if (autoplayIntent != null) {
                    // A bound cache service is called directly; otherwise the same request goes to
                    // AudioCacheService as a DOWNLOAD intent.
                    if (cacheService != null) {
                        cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(cacheIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                }
                break;
            }
            case GROUP_DOWNLOAD: {
                if (playlist == null) break;
                AudioItem item_c_ = playlist.getItem(position);
                if (item_c_ == null || !item_c_.isDownloadable() || item_c_.type.isLiveStream()) break;

                // Same fallback as above: without the bound cache service the download goes out as
                // an intent with autoplay off.
                if (cacheService == null) {
                    Intent cacheIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item_c_.uri);
                    cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                } else {
                    cacheService.downloadFile(item_c_.uri);
                }
                break;
            }
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case GROUP_CANCEL_DOWNLOAD: {
                if (playlist == null || cacheService == null) break;
                AudioItem item_s_ = playlist.getItem(position);
                if (item_s_ != null) cacheService.cancelDownload(item_s_.uri);
                break;
            }

            case GROUP_PLAY:
            case GROUP_PLAY_DOWNLOADED: {
                playTrackAt(position);

                final String eventName = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop apply only when this row is the current item of the playlist the
            // service is playing.
            case GROUP_PAUSE: {
                if (audioService == null || playlist == null) break;
                boolean canHandle_ = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (canHandle_) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case GROUP_STOP: {
                if (audioService == null || playlist == null) break;
                boolean canHandleStop_ = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (canHandleStop_) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // For the current playing row playback stops first; either way, with a bound cache
            // service the entry size is set to 0 and the list redrawn.
            case GROUP_RESET: {
                if (audioService == null || playlist == null) break;
                boolean hasTrack_ = false;
                boolean canHandleReset_ = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (canHandleReset_) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
                        cacheService.setEntrySize(playlist.getUri(position), 0);
                    }
                    hasTrack_ = true;
                } else if (cacheService != null) {
                    cacheService.setEntrySize(playlist.getUri(position), 0);
                    hasTrack_ = true;
                }
                if (hasTrack_) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                break;
            }
            case GROUP_DELETE_DOWNLOAD: {
                if (playlist == null) break;
                AudioItem item_d_ = playlist.getItem(position);
                if (item_d_ == null) break;

                if (cacheService == null) {
                    Intent cacheIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item_d_.uri);
                    startService(cacheIntent);
                } else {
                    cacheService.deleteCache(item_d_.uri);
                }
                break;
            }
            default:
                return super.onContextItemSelected(iItem);
        }

        return true;
    }

    /**
     * Sets the current index, then sends the play action when the adapter has an item at that
     * index and the service is known. If the service is not bound it binds with the same intent
     * and returns; onServiceConnected then refreshes the UI.
     */
    private void playTrackAt(int index) {

        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
            startService(intent);

            // Clear the track title view reference so the new title is looked up again
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * True while the result dialog is meant to be open; saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Uri for which isNewBadHtml returns false, making dialog 3 skip the stream-info query;
     * volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastBadHtml;

    /**
     * A null uri counts as not new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Lookup in progress; cancelled when its progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Pause and stop go to the service whatever it is playing; previous and next go to the service
     * only when it plays this playlist and otherwise just move the local current index and redraw
     * the list.
     */
    @Override public void onClick(View view)
    {
        if (view == null) return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                // Plays the playlist's current index, 0 without a playlist, after handing the
                // playlist to the service.
                intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                startService(intent);

                final String eventName = getEventName();
                final String activityTitle = getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
            Playlist.ShuffleMode currentMode = getPlaylistMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF. Example: OFF goes to ONE_TRACK with the repeating_current_song toast.
            Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode) {
            case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
            case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
            case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
            default: break;
            }
        }
    }

}
