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
 * The activity is its own click listener and PlaylistAdapter callback target; refreshAdapter hands
 * the activity to the PlaylistAdapter it creates, which calls back into onItemClick and
 * onItemContextMenu.
 */
public class Radio202863 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    /**
     * Menu group ids. onContextItemSelected switches on the group id and reads the track position
     * from the item id; onItemContextMenu adds groups 1, 2, 3, 4 and 6, and the remaining ids are
     * handled in the same switch when a menu item carries them. The char values widen to int group
     * ids.
     */
    private final static char MENU_PREFIX_RINGTONE = 1;
    private final static char MENU_PREFIX_NOTIFICATION = 2;
    private final static char MENU_PREFIX_ALARM = 3;
    private final static char MENU_PREFIX_SHARE = 4;
    private final static char MENU_PREFIX_TRACK_INFO = 6;
    private final static char MENU_PREFIX_PLAY_INTERACTIVE_STREAM = 11;
    private final static char MENU_PREFIX_CACHE_ONLY = 12;
    private final static char MENU_PREFIX_DELETE_FROM_CACHE = 13;
    private final static char MENU_PREFIX_PLAY_SONG = 14;

    /**
     * Per-row transport actions: play starts that position, pause and stop act only when the row
     * is the service's current track of this playlist, and stop-clear also sets the cache entry
     * size to 0.
     */
    private final static char MENU_PREFIX_AUDIO_PLAY = 15;
    private final static char MENU_PREFIX_AUDIO_PAUSE = 16;
    private final static char MENU_PREFIX_AUDIO_STOP = 17;
    private final static char MENU_PREFIX_AUDIO_STOP_CLEAR = 18;
    private final static char MENU_PREFIX_DELETE_FROM_CACHE2 = 19;

    /**
     * Request code for the system write-settings screen, kept apart from 1, 2 and 3, which serve
     * both as ringtone type codes and as permission request codes.
     */
    private final static int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Stays -1 until onCreate resolves it through AppInfo.getAppNameResId; the share fallback text
     * uses it to name the app.
     */
    int brandId = -1;

    private static boolean initialized = true;

    private static ThemeChecker mivorioHelper = new ThemeChecker();

    // Background color of the music controls, taken from the toolbar swatch
    private int toolbarColor;

    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; onServiceDisconnected
     * only clears serviceBound, so this reference can outlive the connection.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is requested until onStop unbinds; together with serviceBound it
     * keeps onStart and playTrack from binding a second time.
     */
    private boolean bindPending = false;

    // Handles broadcasts from AudioService
    private AudioServiceReceiver audioReceiver;
    /**
     * A non-null receiver is registered with broadcastManager: onStart creates and registers each
     * one, and onStop unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Started once the cache service connects; onStop requests its cancellation and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;

    private View trackInfoView;

    /**
     * The list the screen shows. It is swapped for the service's own instance when both describe
     * the same playlist, and replaced whenever the playlist manager reports a load or an
     * expansion.
     */
    private Playlist playlist;

    private CacheCallbacks cacheCallbacks;

    private TextView currentTimeView;
    private TextView titleView;

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private String statusText;

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * True on a fresh launch that did not come from a notification; consumed by whichever of
     * onServiceConnected and refreshAdapter first runs with both a playlist and a connected
     * service.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack launch extra, read only when there is no saved state; -1
     * means none, and a valid index takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    private boolean canSetRingtone = false;   // For ringtone context menu option
    private boolean canSetNotification = false;   // For notification sound context menu option
    private boolean canSetAlarm = false;   // For alarm sound context menu option
    private boolean canShare = false; // For share context menu option

    private boolean showShareAction = false; // For toolbar button

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    private Toast toast = null;

    /**
     * Tint for the transport buttons, the title and the time; applyTransportColor replaces the
     * initial value with the swatch text colour or the toolbar theme text colour.
     */
    private int accentColor = -536870913;
    private int blendedColor = -536870913;

    /**
     * startProgressWhenReady records a spinner request made before the refresh menu item existed,
     * and onCreateOptionsMenu replays it; needRefreshAction decides whether that item stays in the
     * menu at all. Both survive recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Track info dialog state: whether dialog 2 is up, its scroll offset and its texts, all
     * written to the saved state so a recreated activity can show the same dialog again.
     */
    boolean showingTrackInfo;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String shoutcastInfo;
    String descriptionText;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as a Parcelable,
     * so a restored activity can start the lookup again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * shouldQueryShoutcast skips a stream lookup for a URI equal to this value; it is kept across
     * recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources describe a playlist the manager loads and expands; it decides
     * the save in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;

    private int displayRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerMode sourceType = PlayerMode.STREAM;

    /**
     * Toggled by the blink runnable on each tick; its value decides what the next tick shows.
     */
    private boolean blinkVisible = false;

    /**
     * A ringtone request parked across the write-settings screen or a permission prompt: the type
     * code 1, 2 or 3 and the track position, both -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to the
     * looper of that thread; the track info steps are posted here.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() { return getString(com.mivorio.dev641680.app723642.R.string.Radio202863_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(com.mivorio.dev641680.app723642.R.array.activity_000_classes); }
    @Override
    protected boolean isDetailActivity() { return false; }
    /**
     * The parent screen is reported reachable through the static ThemeChecker, called with the
     * argument "material".
     */
    @Override
    protected boolean isParentReachable() { return mivorioHelper.isReachable(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Setting a ringtone needs external storage in the MEDIA_MOUNTED state; any other state,
     * read-only included, makes applyRingtone show a message instead.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text for one item. With a title, the non-empty album, artist and year
     * follow in that order inside one pair of parentheses, so title Song, album Live and artist
     * Band give Song (Live, Band); items that show their URL get it appended after a space.
     * Without a title the URI alone is used, and a null item gives an empty title. The result is
     * always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";
                    if (hasAlbum)
                    {
                        title = title + album;
                        if (hasArtist)
                            title = title + ", " + artist;
                        if (hasYear)
                            title = title + ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title = title + artist;
                        if (hasYear)
                            title = title + ", " + year;
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.showsUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            else
            {
                String mediaFile = item.uri;
                if (mediaFile != null && mediaFile.length() > 0)
                {
                    title = item.uri;
                }
            }
        }
        return getString(com.mivorio.dev641680.app723642.R.string.listening_to, title);
    }

    /**
     * Runs when the bindService call from onStart or playTrack connects. The ServiceBinder holds a
     * reference to the service, so audioService can come back null, which each later step checks.
     */
    private final ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            Playlist audioServicePlaylist;

            updatePlaybackUi();

            // A paused service on this playlist restarts the blinking time, which onStop had
            // stopped.
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                if ((audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                {
                    startBlinking();
                }
            }

            // Reconciles the two playlists: an empty service playlist receives ours, while a
            // service that already holds the same playlist keeps its instance and the activity
            // adopts it, so the current index and playback state the service tracks are the ones
            // the list shows.
            if ((playlist != null) && (audioService != null))
            {
                audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist))
                {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioServicePlaylist);
                }

                // An explicit AutoPlayTrack from the launch intent wins over the default of
                // starting at track 0. Both flags are cleared, so the auto-play runs once. As in
                // refreshAdapter, a track starts only when the service is stopped, or paused on
                // another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0)
                {
                    // Example: launched with AutoPlayTrack 3 while the service is paused on
                    // another playlist, track 3 starts; while the service is playing anything,
                    // nothing starts, yet both flags are still cleared.
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is reset; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Selects audio_cache.dat as the working cache file, merges this screen's own cache file into
     * it, then starts a CacheSyncTask that reconciles the playlist's cache entries with the files
     * on disk and the player.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAdditionalCache("Radio202863_cache.dat");
            // The task reads the playlist and both services through this field, so it has to be
            // set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio202863.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // cacheService itself is kept, so code that tests it for null still sees the old
            // reference after a disconnect.
            cacheBound = false;

            cacheCallbacks = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // When the flag is false the tick hides the time and the next one shows it again,
                // giving a one-tick-on, one-tick-off blink; stopBlinking forces the view visible
                // but leaves the flag as it is.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the elapsed time once a second while the service plays. Each run
     * reschedules itself only when isPlaying is true, so the loop ends by itself on pause or stop;
     * updatePlaybackUi and onStop also remove queued runs.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service reports no position; the time then reads 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // The next run is posted on whichever view exists; without a seek bar it
                        // goes to currentTimeView, which setCurrentTime has just looked up.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reuses one Toast, so a new message replaces the text of the previous one instead of queueing
     * behind it; null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop are sent to the service as
     * start intents built from its own action strings and class, so without a connected service
     * those taps do nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case com.mivorio.dev641680.app723642.R.id.play:
                {
                    if (audioService != null)
                    {
                        // Play first hands the activity's playlist to the service and starts at
                        // its current index, or at 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case com.mivorio.dev641680.app723642.R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case com.mivorio.dev641680.app723642.R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case com.mivorio.dev641680.app723642.R.id.prev:
                {
                    // When the service holds this playlist it moves the track itself; otherwise
                    // only the local selection moves and the list redraws to show it, without
                    // starting playback.
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, com.mivorio.dev641680.app723642.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case com.mivorio.dev641680.app723642.R.id.next:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, com.mivorio.dev641680.app723642.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case com.mivorio.dev641680.app723642.R.id.indicator_shuffle:
                {
                    // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
                    // between the two modes.
                    Playlist.ShuffleMode plm = getPlaylistShuffleMode();
                    if (plm == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev641680.app723642.R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev641680.app723642.R.string.audio_shuffle_is_off));
                    break;
                }
                case com.mivorio.dev641680.app723642.R.id.indicator_repeat:
                {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
                    // counts as OFF, so the first tap selects ONE_TRACK.
                    Playlist.RepeatMode rpm = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (rpm)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev641680.app723642.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev641680.app723642.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev641680.app723642.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative positions are ignored; any other position goes to playTrack, which looks it up
        // in the adapter.
        if (trackIndex < 0)
        {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Writes the mode to the local and service playlists, which may be the same object once
     * onServiceConnected has adopted the service's instance, and stores its name under
     * PLAYLIST_MODE with a synchronous commit. Menu callers pass a null message, so only the
     * button shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist curPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (curPlaylist != null)
            curPlaylist.shuffleMode = shuffleMode;
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(SETTING_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Same steps as setPlaylistMode, except that the service receives the mode through
     * setRepeatMode rather than a field on its playlist; the name goes under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(SETTING_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Builds the long-press menu for one row. Each item's id is the row position and its group id
     * the action, which is how onContextItemSelected finds both; an invalid position leaves the
     * menu empty.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, final int position)
    {
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_PREFIX_TRACK_INFO, position, 0, com.mivorio.dev641680.app723642.R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(com.mivorio.dev641680.app723642.R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, since hasTelephony is false on devices that
        // report PHONE_TYPE_NONE.
        if (canSetRingtone && hasTelephony())
            menu.add(MENU_PREFIX_RINGTONE, position, 0, com.mivorio.dev641680.app723642.R.string.audio_context_menu_ringtone);
        if (canSetNotification)
            menu.add(MENU_PREFIX_NOTIFICATION, position, 0, com.mivorio.dev641680.app723642.R.string.audio_context_menu_notification_sound);
        if (canSetAlarm)
            menu.add(MENU_PREFIX_ALARM, position, 0, com.mivorio.dev641680.app723642.R.string.audio_context_menu_alarm_sound);
        if (canShare)
            menu.add(MENU_PREFIX_SHARE, position, 0, com.mivorio.dev641680.app723642.R.string.audio_context_menu_share);
    }

    /**
     * Dispatches on the group id, with the row position taken from the item id. Items with id -1
     * and unknown groups go to super; every listed group returns true even when its guards skip
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case MENU_PREFIX_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // The item is parked in pendingItem before dialog 3 is shown, because
                        // onPrepareDialog reads it to choose and start the lookup.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case MENU_PREFIX_RINGTONE:
                if (canSetRingtone)
                {
                    // Codes 1, 2 and 3 stand for ringtone, notification and alarm and travel
                    // through the permission steps until applyRingtone receives the
                    // RingtoneManager type. Without write-settings access the request is parked
                    // and the system screen is asked for first.
                    if (canWriteSettings())
                        requestSetRingtone(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                break;
            case MENU_PREFIX_NOTIFICATION:
                if (canSetNotification)
                {
                    if (canWriteSettings())
                        requestSetRingtone(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                break;
            case MENU_PREFIX_ALARM:
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                        requestSetRingtone(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                break;
            case MENU_PREFIX_SHARE:
                if (canShare)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text = buildListeningText(audioItem);
                            // buildListeningText wraps even an empty title in listening_to, so its
                            // result is empty only if that string is; the app name fallback covers
                            // that case.
                            String shareText = text.length() == 0
                                    ? getString(com.mivorio.dev641680.app723642.R.string.listening_to, AppInfo.getAppName(this, brandId))
                                    : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else
                        {
                            Toast.makeText(this, com.mivorio.dev641680.app723642.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, com.mivorio.dev641680.app723642.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Downloads the track and plays it when the download completes: the PLAY intent for
            // this position is wrapped in a PendingIntent and handed to the cache service as the
            // autoplay action, together with a second PendingIntent that lets the playlist be
            // reloaded from Radio202863_playlist.json.
            case MENU_PREFIX_PLAY_INTERACTIVE_STREAM:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Fresh request codes from IdGenerator keep the two PendingIntents
                        // distinct; with flags 0, a PendingIntent that matches an existing one in
                        // request code and intent, extras aside, would hand back the existing one
                        // with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX", Radio202863_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
                        Intent loadIntent = Radio202863_PlaylistManager.createLoadIntent(this, "Radio202863_playlist.json");
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null)
                        {
                            // A bound cache service takes the call directly; otherwise the same
                            // download with AUTOPLAY true is requested through a start intent,
                            // which works while unbound.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, service);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, com.mivorio.dev641680.app723642.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_PREFIX_CACHE_ONLY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Cache-only downloads skip live streams and non-downloadable items and start
                    // no playback.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case MENU_PREFIX_DELETE_FROM_CACHE:
                // This group acts only while the cache service is bound; DELETE_FROM_CACHE2 below
                // falls back to a start intent instead.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            case MENU_PREFIX_PLAY_SONG:
            case MENU_PREFIX_AUDIO_PLAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PREFIX_AUDIO_PAUSE:
                // Pause and stop apply only when the row is the current track of the playlist the
                // service holds, so a long press on another row cannot interrupt what is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_PREFIX_AUDIO_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_PREFIX_AUDIO_STOP_CLEAR:
                // Stops the row's track if it is the one playing, then sets its cache entry size
                // to 0; without a bound cache service a non-current row changes nothing. The list
                // redraws only when something changed.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setEntrySize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setEntrySize(playlist.getUri(position), 0);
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
            case MENU_PREFIX_DELETE_FROM_CACHE2:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * WRITE_EXTERNAL_STORAGE results arrive here with the ringtone type as request code. A grant
     * applies the parked track with the matching RingtoneManager type; a denial or an empty result
     * does nothing. The parked request is cleared afterwards in every case, including codes passed
     * on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps the three supported RingtoneManager types to labels for the error messages; any other
     * value throws IllegalArgumentException, so 5 gives "Invalid type: 5". applyRingtone is only
     * called with the three supported types.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int id;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE :
                id = com.mivorio.dev641680.app723642.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                id = com.mivorio.dev641680.app723642.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                id = com.mivorio.dev641680.app723642.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(id);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the audio service's local broadcasts while the screen is started. All of them are
     * dropped unless the service holds this activity's playlist, so playback of another playlist
     * never changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                // Each state sets the buttons and the blink: Preparing and Playing show the pause
                // button and stop blinking, Paused shows play and starts blinking, Stopped resets
                // the progress and shows play.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped track's title is cleared, except when the line already shows
                        // the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(com.mivorio.dev641680.app723642.R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change so its rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped, unless the line shows no_track, which matches the Stopped handling
                // above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(com.mivorio.dev641680.app723642.R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(com.mivorio.dev641680.app723642.R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action))
            {
                // Ignored for Radio
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // Errors replace the title line; a missing message leaves it unchanged.
                    setTrackTitle(errorMessage);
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
     * Receives the results of Radio202863_PlaylistManager requests: the LOAD sent from onCreate,
     * the EXPAND sent from loadPlaylist and the SAVE sent from savePlaylistState.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev641680.app723642.Radio202863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Both values are computed before the field is replaced, so they describe the old
                // playlist: whether the service holds it or holds nothing, and its shuffle mode,
                // which the new playlist inherits while repeat resets to OFF.
                boolean playlistInUse = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist updatedPlaylist = Radio202863_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new list goes to the service first, keeping its current track selected,
                    // then to the adapter, then back to the manager to be saved.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylistState();

                    if (playlistInUse)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev641680.app723642.Radio202863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to expanding the playlist from the track resources.
                loadPlaylist();
            }
            else if ("com.mivorio.dev641680.app723642.Radio202863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistInUse = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist updatedPlaylist = Radio202863_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (playlistInUse)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not the manager produced a playlist.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev641680.app723642.Radio202863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev641680.app723642.Radio202863.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Only ERROR_EXPANDING acts, stopping the spinner that loadPlaylist started;
                    // other error statuses leave the screen unchanged.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returning from the system write-settings screen: if access is now granted the parked request
     * moves on to the storage permission step, otherwise it is discarded. super runs afterwards in
     * every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                        requestSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Parks the request and asks for confirmation; OK opens the system write-settings page for
     * this package, whose result comes back through onActivityResult with code 50. The Cancel
     * button and a dismissal both discard the parked request.
     */
    private void requestWriteSettings(int type, int position)
    {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(com.mivorio.dev641680.app723642.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of a ringtone request. Without WRITE_EXTERNAL_STORAGE it shows a rationale
     * dialog when the platform asks for one, otherwise requests the permission at once, and
     * returns; a grant then reaches onRequestPermissionsResult with the type as request code. With
     * the permission held it applies the ringtone now and clears the parked request.
     */
    private void requestSetRingtone(int type, int position)
    {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(com.mivorio.dev641680.app723642.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The parked type doubles as the request code, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Radio202863.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        switch (pendingRequestCode)
        {
            case 1:
                applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks in order: mounted storage, a playlist, an item at the position, an item that is not a
     * live stream and, for ringtones only, a phone radio; the first failure shows its own message.
     * Past all checks, SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void applyRingtone(int position, int ringtoneType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(com.mivorio.dev641680.app723642.R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ((ringtoneType == RingtoneManager.TYPE_RINGTONE)))
                    {
                        Toast.makeText(this, com.mivorio.dev641680.app723642.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, com.mivorio.dev641680.app723642.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, com.mivorio.dev641680.app723642.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(com.mivorio.dev641680.app723642.R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only an explicit PHONE_TYPE_NONE
     * reports no phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Looks the time view up once and caches it; with no such view in the layout the call does
     * nothing.
     */
    void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(com.mivorio.dev641680.app723642.R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Selects the position locally, then, if the adapter has an item there and the service is
     * known, hands it the playlist and starts the track. With no service yet only the selection
     * changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
            startService(intent);

            // updatePlaybackUi writes the title only while titleView is null, so clearing it makes
            // the new track's title appear.
            titleView = null;   // Force it to find it again
            if (serviceBound)
            {
                updatePlaybackUi();
            }
            else
            {
                // Not connected yet: the bind uses the same intent, and onServiceConnected
                // refreshes the views once it arrives.
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * statusText mirrors the title line; it is saved across recreation and compared against
     * no_track by the audio receiver.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(com.mivorio.dev641680.app723642.R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it as Radio202863_playlist.json. The manager's current playlist is set to an empty one
     * carrying this screen's name, id and modes before the request goes out. The spinner started
     * here stops on the PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void loadPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio202863.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio202863_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio202863/radio_playlist_15";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, the same id onCreate gives the playlist it
        // builds from resources.
        builder.id = getClass().getName();
        Radio202863_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev641680.app723642.R.array.Radio202863_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev641680.app723642.R.array.Radio202863_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev641680.app723642.R.array.Radio202863_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev641680.app723642.R.array.Radio202863_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio202863_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the PlaylistAdapter on first use and afterwards only swaps its playlist, then
     * restores the saved scroll position. The auto-play step repeats the one in
     * onServiceConnected; the flags are cleared by whichever runs first with both a playlist and a
     * connected service.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev641680.app723642.R.layout.audio_list_row_radio202863);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shows exactly one of play and pause. A playing flag counts only when the service holds this
     * playlist, so playback of another playlist leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing && isPlayingCurrentPlaylist())
            playing = true;
        else
            playing = false;

        if (playButton == null)
            playButton = (ImageButton)findViewById(com.mivorio.dev641680.app723642.R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.mivorio.dev641680.app723642.R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /*
    These store preferences about the audio playlist - repeat mode and shuffle mode.
     */
    private final static String SETTINGS_PREFS = "com.mivorio.dev641680.app723642.AudioActivity";
    private final static String SETTING_REPEAT_MODE = "REPEAT_MODE";
    private final static String SETTING_SHUFFLE_MODE = "PLAYLIST_MODE";

    private SharedPreferences getSettingsPrefs()
    {
        return this.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The shuffle mode is read from the playlist, then the service, and falls back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Keys in the activity's own getPreferences file, separate from the shared SETTINGS_PREFS
     * file.
     */
    private final static String SETTING_LIST_INDEX = "listIndex";
    private final static String SETTING_PLAYER_STATE = "playerState";
    private final static String SETTING_PLAYER_TRACK = "currentTrack";

    /**
     * Scrolls to the stored first visible row, or to the top when nothing was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt(SETTING_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's playback state name and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1)
                firstPosition = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(SETTING_LIST_INDEX, firstPosition);
                    if (playlist != null)
                    {
                        editor.putString(SETTING_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(SETTING_PLAYER_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Does nothing until the time view has been found, since there is no view to make visible yet.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * The only lookup of the seek bar; until it has run, the progress updates go to the time view
     * alone.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(com.mivorio.dev641680.app723642.R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise checks the path the
     * cache service reports for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getEntryPath(fileName)).exists();
    }

    /**
     * A null URL, or one equal to lastBadHtml, skips the stream lookup.
     */
    private boolean shouldQueryShoutcast(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    // Hands the given playlist to the audio service, keeping the track that is currently playing selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With the service holding a different object for the same playlist, the current track is
        // carried over: the index is kept if the item there still matches the service's current
        // item, else it is searched by item and then by URI. Example: the service plays the item
        // found at index 6 of the new list, so the new list's index becomes 6. A different
        // playlist in the service returns early and is left alone.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied as well, so the rows show it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Called when a lookup ends. The task and pending item are cleared at once, and the dialog
     * switch is posted to handler, so it runs on the handler's thread after the current work: it
     * removes progress dialog 3 and shows dialog 2 filled from the result.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    populateTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldQueryShoutcast(item.uri);
                }
            });
        }
    }

    private void populateTrackInfo(AudioItem item, ShoutcastInfo metadata)
    {
        String shoutcastText;
        // Metadata counts only if it is non-null and not the very instance ShoutcastInfo.empty
        // returns, since the comparison is by reference. With a song title the dialog title
        // becomes the item title, a blank line, then the song title.
        if ((metadata != null) && (metadata != ShoutcastInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            // A non-zero status reads as online; each statistic gets its own line, formatted
            // through its string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? com.mivorio.dev641680.app723642.R.string.metadata_status_online
                            : com.mivorio.dev641680.app723642.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(com.mivorio.dev641680.app723642.R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev641680.app723642.R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev641680.app723642.R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev641680.app723642.R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        shoutcastInfo = shoutcastText;
        // Artist, album and year are emptied, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        descriptionText = item.description;
    }

    /**
     * -1 asks for the toolbar theme's text colour; if the theme attribute is unset the previous
     * accent colour stays. The accent tints play, pause, stop, the title and the time, and
     * blendedColor receives the theme's secondary text colour derived from it.
     */
    private void applyTransportColor(int color)
    {
        if (color == -1)
        {
            int themeRes = ThemeUtils.getThemeResId(this, com.mivorio.dev641680.app723642.R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }
        blendedColor = accentColor;
        int themeRes = ThemeUtils.getThemeResId(this, com.mivorio.dev641680.app723642.R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            blendedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
        }
        ImageView playView = (ImageView) findViewById(com.mivorio.dev641680.app723642.R.id.play);
        if (playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(com.mivorio.dev641680.app723642.R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(com.mivorio.dev641680.app723642.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(accentColor);
        TextView timeView = (TextView) findViewById(com.mivorio.dev641680.app723642.R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(accentColor);
        ImageView stopView = (ImageView) findViewById(com.mivorio.dev641680.app723642.R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Reconciles cache entries with the files on disk and with the player on a background thread.
     * The activity reference must be set before execute. Each pass walks the playlist, stops early
     * once cancelled, and returns whether any entry changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio202863 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null))
            {
                // Unavailable storage makes every cached file count as missing, and network
                // availability gates the start of queued downloads.
                boolean cacheEnabled = DeviceStatus.isStorageAvailable();
                boolean autoDownload = DeviceStatus.isNetworkAvailable();
                if (activity.audioService != null)
                {
                    boolean playingSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With the service on another playlist the comparison item is AudioItem.empty,
                    // and playerIsThisFile only matters when playingSamePlaylist is true.
                    AudioItem playerItem = playingSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String mediaFile = audioItem.uri;
                            boolean playerIsThisFile = audioItem.isSameAs(playerItem);
                            if (activity.cacheService.hasEntry(mediaFile))
                            {
                                CacheItem state = activity.cacheService.getCacheItem(mediaFile);
                                // A cached entry whose file is gone loses its cached flag; a
                                // DOWNLOADED entry without the flag gains it when the file exists,
                                // or falls back to NONE.
                                if (state.cached)
                                {
                                    if (!(cacheEnabled && activity.cachedFileExists(state.fileName)))
                                    {
                                        activity.cacheService.setEntryFlag(mediaFile, false);
                                        changed = true;
                                    }
                                }
                                else if (state.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.cachedFileExists(state.fileName))
                                        activity.cacheService.setEntryFlag(mediaFile, true);
                                    else
                                        activity.cacheService.setEntryStatus(mediaFile, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState status = state.state;
                                // Queued entries start downloading when the network is up, except
                                // live streams and non-downloadable items; an entry marked PLAYING
                                // or STREAMING that is not the service's current item becomes
                                // STOPPED.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.downloadFile(audioItem.uri);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!playingSamePlaylist || !playerIsThisFile))
                                {
                                    activity.cacheService.setEntryStatus(mediaFile, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item then gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves its entry as set above.
                            if (playingSamePlaylist && playerIsThisFile)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setEntryStatus(mediaFile, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setEntryStatus(mediaFile, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setEntryStatus(mediaFile, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the cached flag and the DOWNLOADED state are
                    // reconciled; playback states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String mediaFile = audioItem.uri;
                            if (activity.cacheService.hasEntry(mediaFile))
                            {
                                CacheItem state = activity.cacheService.getCacheItem(mediaFile);
                                if (state.cached)
                                {
                                    if (cacheEnabled && activity.cachedFileExists(state.fileName))
                                        continue;
                                    activity.cacheService.setEntryFlag(mediaFile, false);
                                }
                                else
                                {
                                    if (state.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.cachedFileExists(state.fileName))
                                        activity.cacheService.setEntryFlag(mediaFile, true);
                                    else
                                        activity.cacheService.setEntryStatus(mediaFile, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
            // We don't bother updating the list display
        }

        /**
         * Redraws the list only when a pass that was not cancelled changed something and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changedObj = (Boolean)result;
            if (!isCancelled() && changedObj && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Expands the refresh item's action view; before the menu exists the request is remembered and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshSpinner()
    {
        startProgressWhenReady = false;
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
        else
            startProgressWhenReady = true;
    }

    /**
     * Also clears the deferred request, so a menu built later does not start the spinner again.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls from the service, but only when it holds this playlist. With a track
     * it shows the elapsed time, restarts the once-a-second updater while playing, and sets the
     * title when titleView has been reset; without a track the time shows 0:00.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null)
        {
            if (isPlayingCurrentPlaylist())
            {
                if (audioService.hasTrack())
                {
                    int seekPosition;

                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        if (currentTimeView != null)
                        {
                            // A copy already queued is removed first, so one refresh loop runs.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    setCurrentTime("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager's static current playlist is set before the SAVE request is sent, which writes
     * Radio202863_playlist.json.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio202863.PlaylistManager.action.SAVE", null, this, Radio202863_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio202863_playlist.json");
        Radio202863_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the screen: inflates the radio controls, wires play, pause and stop, restores saved
     * state, reads the launch extras, then loads the playlist through the manager or builds it
     * from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev641680.app723642.R.string.Radio202863_activity_title);

        ViewStub stub = (ViewStub) findViewById(com.mivorio.dev641680.app723642.R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(com.mivorio.dev641680.app723642.R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout; if inflation yields
            // nothing the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(com.mivorio.dev641680.app723642.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(com.mivorio.dev641680.app723642.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(com.mivorio.dev641680.app723642.R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(com.mivorio.dev641680.app723642.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandId == -1)
            brandId = AppInfo.getAppNameResId(this);

        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // trackInfoPending is true when the dialog was showing or a lookup was in progress; it
            // sets the playlist reload age to 0 below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            shoutcastInfo = savedInstanceState.getString("TrackInfoShoutcast");
            descriptionText = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent launchIntent = getIntent();
        boolean fromNotification;
        if (launchIntent != null)
        {
            // The AutoPlayTrack extra is read only on a fresh start, so a recreated activity does
            // not start the track again.
            if (savedInstanceState == null)
                autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        // A fresh launch from anywhere but a notification plays track 0 once the playlist and the
        // service are both ready.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is not already loading, an expandable playlist is loaded through it,
        // with the result arriving as a broadcast; otherwise the playlist is built from the
        // resource arrays and shown at once.
        if (!Radio202863_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev641680.app723642.R.array.Radio202863_track_types,
                    com.mivorio.dev641680.app723642.R.array.Radio202863_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Reload from the network at most once a day, unless track info is being restored
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                // 86400000 ms is 24 hours, passed as the maximum age of the saved playlist file.
                Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Radio202863.PlaylistManager.action.LOAD", null, this, Radio202863_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio202863_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio202863/radio_playlist_15";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, com.mivorio.dev641680.app723642.R.array.Radio202863_track_files,
                        com.mivorio.dev641680.app723642.R.array.Radio202863_track_titles,
                        com.mivorio.dev641680.app723642.R.array.Radio202863_track_descriptions,
                        com.mivorio.dev641680.app723642.R.array.Radio202863_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // A load is already running: expandability is recomputed only on a fresh start, since
            // saved state restored it otherwise, and the spinner resumes if the manager is
            // expanding.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev641680.app723642.R.array.Radio202863_track_types,
                        com.mivorio.dev641680.app723642.R.array.Radio202863_track_files);
            }
            if (Radio202863_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev641680.app723642.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 picks the toolbar theme's text colour until onToolbarSwatchReady supplies one.
        applyTransportColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 the progress of a lookup; both are managed dialogs,
     * so onPrepareDialog fills them each time they are shown and removeDialog makes the next
     * showDialog build them anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev641680.app723642.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev641680.app723642.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev641680.app723642.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, drops the pending
                // item and removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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

    /**
     * The share item is kept, as an action, only when showShareAction is set; the refresh item
     * only when needRefreshAction is set, and then it replays a spinner request made before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.mivorio.dev641680.app723642.R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(com.mivorio.dev641680.app723642.R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev641680.app723642.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(com.mivorio.dev641680.app723642.R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(com.mivorio.dev641680.app723642.R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev641680.app723642.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev641680.app723642.R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and rebuilds the playlist, the repeat items need a
     * playlist or fall through to super, and share builds its text from the service or the
     * selected playlist item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case com.mivorio.dev641680.app723642.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev641680.app723642.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.mivorio.dev641680.app723642.R.id.refresh:
                saveListPosition();
                loadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.mivorio.dev641680.app723642.R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case com.mivorio.dev641680.app723642.R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case com.mivorio.dev641680.app723642.R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case com.mivorio.dev641680.app723642.R.id.share:
            {
                String text = "";
                // With a track in the service, the text is its now-playing text unless empty or
                // no_track, plus the current item's URL when it shows one; otherwise the selected
                // playlist item is described. An empty result falls back to the app name.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(com.mivorio.dev641680.app723642.R.string.no_track)))
                    {
                        text = getString(com.mivorio.dev641680.app723642.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUrl())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(com.mivorio.dev641680.app723642.R.string.listening_to, AppInfo.getAppName(this, brandId))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle items report unhandled, so super.onOptionsItemSelected is consulted
            // after the mode is set.
            case com.mivorio.dev641680.app723642.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.mivorio.dev641680.app723642.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.mivorio.dev641680.app723642.R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the screen leaves the foreground the scroll position, playback state and current
     * index are stored.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the stored track info fields, or for dialog 3 starts the lookup for
     * pendingItem; since this runs on every showDialog(3), each showing starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev641680.app723642.R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(com.mivorio.dev641680.app723642.R.string.track_has_no_title));
                }
                showInfoSection(com.mivorio.dev641680.app723642.R.id.artist_heading, com.mivorio.dev641680.app723642.R.id.artist_line,
                        com.mivorio.dev641680.app723642.R.id.artist_text, trackInfoArtist);
                showInfoSection(com.mivorio.dev641680.app723642.R.id.album_heading, com.mivorio.dev641680.app723642.R.id.album_line,
                        com.mivorio.dev641680.app723642.R.id.album_text, trackInfoAlbum);
                showInfoSection(com.mivorio.dev641680.app723642.R.id.year_heading, com.mivorio.dev641680.app723642.R.id.year_line,
                        com.mivorio.dev641680.app723642.R.id.year_text, trackInfoYear);
                showInfoSection(com.mivorio.dev641680.app723642.R.id.shoutcast_heading, com.mivorio.dev641680.app723642.R.id.shoutcast_line,
                        com.mivorio.dev641680.app723642.R.id.shoutcast_text, shoutcastInfo);

                View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev641680.app723642.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.mivorio.dev641680.app723642.R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(com.mivorio.dev641680.app723642.R.id.description_text);
                if ((descriptionText != null) && (descriptionText.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null)
                    {
                        descriptionView.setText(descriptionText);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted because the scroll view has not laid out its new
                        // text yet, and a scroll now would be clamped against the old content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev641680.app723642.R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Live streams query stream info unless the URI equals lastBadHtml, in which case the
            // dialog opens straight away with empty metadata. Assets are read through an
            // AssetFileDescriptor, and anything else is looked up by URI.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (shouldQueryShoutcast(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio202863StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                Radio202863TrackInfoListener listener = new Radio202863TrackInfoListener(this, item);
                if (item.isAsset())
                {
                    MetadataLoader task = new MetadataLoader(listener);
                    trackInfoTask = task;
                    try
                    {
                        String mediaFile = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // The asset path is folder/uri when the playlist has a non-empty folder,
                        // so folder sounds and uri a.mp3 give sounds/a.mp3; otherwise the uri
                        // alone.
                        String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + mediaFile : mediaFile;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // An asset that cannot be opened clears the lookup and posts the fallback
                        // runnable for this item.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Radio202863TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item the progress dialog is removed with a message, posted so it
            // happens after the show completes.
            if (handler != null)
            {
                handler.post(new Radio202863TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Shows a heading, divider and text together, or hides all three when the text is null or
     * empty.
     */
    private void showInfoSection(int headingId, int lineId, int textId, String text)
    {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if ((text != null) && (text.length() > 0))
        {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textView != null)
            {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist triggers an ad refresh on restart.
        if (playlistExpandable)
            AdManager.refresh();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys onCreate reads. The scroll offset is taken from the live dialog only while
     * it is showing; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev641680.app723642.R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", shoutcastInfo);
        outState.putString("TrackInfoDescription", descriptionText);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and player type 3 unless it is bound or a bind
     * is pending, binds the cache service, and registers each local receiver once.
     * updatePlaybackUi here only acts when a service connection already exists.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        sourceType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.Radio202863.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio202863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio202863.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio202863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio202863.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds both services and unregisters the receivers. The cached title and seek bar
     * references are dropped, so later updates look the views up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio202863_PlaylistManager.isSaving(this))
            savePlaylistState();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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
        // The blink and the position refresh stop with the screen; the next service connection
        // starts them again.
        stopBlinking();
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; the text colour goes to
     * applyTransportColor, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(com.mivorio.dev641680.app723642.R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyTransportColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.mivorio.dev641680.app723642.R.layout.audio_main);
    }

    /**
     * Static entry points let code that holds an owner reference reach the private track info
     * members.
     */
    static void showTrackInfo(Radio202863 owner, AudioItem item, ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    // Clears the finished lookup, as showTrackInfo does.
    static void resetTrackInfo(Radio202863 owner)
    {
        owner.trackInfoTask = null;
        owner.pendingItem = null;
    }

    // New texts start at the top of the dialog.
    static void updateTrackInfoViews(Radio202863 owner)
    {
        owner.trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    static void prepareTrackInfoDialog(Radio202863 owner)
    {
        owner.removeDialog(2);
    }
}
