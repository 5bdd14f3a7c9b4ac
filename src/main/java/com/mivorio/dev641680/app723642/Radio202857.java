/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads and cache state. In
 * onCreate the playlist is either built at once from resource arrays or requested from
 * Radio202857_PlaylistManager, whose LOADED or EXPANDED broadcast later installs it and hands it
 * to the service. onStart binds both services and registers three local broadcast receivers, and
 * onStop undoes all of that, saves an expandable playlist and cancels the cache sync task. Service
 * broadcasts keep the title, elapsed time, seek bar and play/pause buttons current, and the first
 * connection starts any pending auto-play. Context-menu actions cover track info from background
 * metadata tasks, sharing, downloads, cache deletion and setting a track as a ringtone,
 * notification or alarm through a write-settings and storage-permission chain.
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

/**
 * Acts as the click listener for the control buttons and as both item-click and context-menu
 * listener of PlaylistAdapter; refreshPlaylistView passes this activity to the adapter in those
 * three roles.
 */
public class Radio202857
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Action codes double as the group id of each context-menu item, so onContextItemSelected
     * switches on getGroupId and reads the playlist position from getItemId. Codes 1 to 3 are also
     * the request codes given to requestPermissions and matched in onRequestPermissionsResult, so
     * every value here must stay distinct.
     */
    private static final int ACTION_ADD_RINGTONE = 1;
    private static final int ACTION_ADD_NOTIFICATION = 2;
    private static final int ACTION_ADD_ALARM = 3;
    private static final int ACTION_SHARE = 4;
    private static final int ACTION_ADD_PLAYLIST = 11;
    private static final int ACTION_ADD_DOWNLOAD = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_TRACK_INFO = 6;
    private static final int ACTION_PLAY = 14;
    private static final int ACTION_PLAY_STREAM = 15;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_DELETE_FROM_CACHE = 18;
    private static final int ACTION_DELETE_CACHE = 19;
     
    /**
     * Ids given to showDialog: onCreateDialog builds each dialog once, and onPrepareDialog fills
     * it in or starts the background work every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Name of the shared-preferences file that stores shuffle and repeat mode through
     * getPlayerPreferences; it is a different file from the activity-private preferences that hold
     * the scroll position.
     */
    private static final String SHARED_PREFS_NAME = 
        "com.mivorio.dev641680.app723642.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to continue a pending sound request.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;
    
    /**
     * Intent extra holding a track index to start once the audio service is connected; onCreate
     * reads it only when there is no saved state, so recreation does not replay it.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same constant. GETTING_TRACK_INFO holds the parcelable item whose info was still being
     * fetched.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share text uses it to
     * name the app when no track text exists.
     */
    int themeId = -1;
    private static boolean initialFlag = true;
    
    /**
     * One checker shared by every instance of this activity, asked by isParentReachable.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    
    /**
     * These two fields carry a pending sound request across the settings screen or permission
     * dialog: pendingRequestCode holds an ACTION_ADD_* code and pendingRingtoneType holds the
     * playlist position. -1 in either means nothing is pending, and every outcome path resets both
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    
    /**
     * Single toast reused by showToast so a new message replaces the one on screen.
     */
    private Toast toast = null;
    
    /**
     * Starting colour kept until applyThemeColor resolves one; primaryColor tints the play, pause
     * and stop buttons and the title and time text.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set only when onToolbarSwatchReady receives a colour other than -1, and then painted behind
     * the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Mirrors the text last passed to setTrackTitle; it is saved and restored so the title
     * survives recreation, and the Stopped and now-playing handlers compare it with the no_track
     * string.
     */
    private String statusText;
    
    //service-related fields
    private boolean cacheBound;
    /**
     * bindingInProgress is set as soon as bindService is called so a second onStart does not bind
     * again before onServiceConnected sets serviceBound; onStop clears both after unbinding.
     * cacheBound plays the same role for the cache service.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    
    /**
     * These flags gate both the context-menu entries added in onItemContextMenu and the matching
     * branches of onContextItemSelected; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item stays, shown as an action with
     * its icon, or is removed.
     */
    private boolean shareActionEnabled = false;
    
    /**
     * Obtained in onCreate, before onStart registers the receivers on it and onStop removes them.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Toggled by titleBlinker on every tick, so the elapsed-time text alternates between visible
     * and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread; showTrackInfo and the fallback and error
     * runnables post through it so dialog changes run on that thread.
     */
    private final Handler handler = new Handler();
      
    /**
     * Display rotation recorded in onCreate, or -1 if no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Track index still to be started, or -1; consumed by onServiceConnected or
     * refreshPlaylistView, whichever first sees both a playlist and the service.
     */
    private int pendingAutoPlayTrack = -1;
    
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * pendingTrackInfoItem must be set before showDialog(DIALOG_GETTING_TRACK_INFO), because
     * onPrepareDialog reads it to choose and start a task; showTrackInfo, the progress-dialog
     * cancel and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, kept so the progress-dialog cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track-info dialog is up; saved with the state so onCreate knows info is
     * wanted, and cleared by the dialog's OK button and cancel.
     */
    boolean showingTrackInfo;
    View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoDescription;
    int trackInfoScrollY;
    
    /**
     * Uri compared by isNewLastBad; a live stream whose uri equals it skips the network fetch and
     * shows empty stream info. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays call for the playlist to be expanded by
     * Radio202857_PlaylistManager; it makes onStop save the playlist and onRestart refresh the ad.
     */
    private boolean playlistExpandable;

    /**
     * Set true when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Used by saveScrollPosition and restoreScrollPosition to read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Non-null only while the options menu holds the refresh item; startRefreshAnimation and
     * stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh item is kept in the options menu; true for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Records that the refresh animation was requested before the menu existed;
     * onCreateOptionsMenu replays it once the item is found, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Started when the cache service connects and cancelled in onStop so it does not run against
     * an unbound service.
     */
    private CacheSyncTask cacheTask;

    private CacheCallbacks pendingWork;
    
    /**
     * Both service references come from the binder in the connection callbacks and are null until
     * then; many actions fall back to a startService intent when the cache service is null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Null until built in onCreate or delivered by the playlist manager; onServiceConnected may
     * swap it for the service's own instance so both sides share one current index and state.
     */
    private Playlist playlist;

    String trackInfoYearText;
    String trackInfoShoutcastText;

    /**
     * Cached view lookups; onStop and playTrack set titleView back to null so the next
     * setTrackTitle finds it again, and seekBar is found only by the Stopped state handler.
     */
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Looked up lazily by setCurrentTimeText; also the view that titleBlinker hides and shows and
     * that schedules progressUpdater.
     */
    private TextView currentTimeView;

    /**
     * Control buttons, found in onCreate or lazily by updatePlayButtons, which shows exactly one
     * of play and pause.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private ImageButton stopButton;
    
    /**
     * Reads the list of parent activity class names from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Delegates to the shared static checker, passing the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    /**
     * The order matters: controls are inflated and wired, the list is set up, saved state is
     * restored, the intent is read to decide auto-play, and only then is the playlist built or
     * requested, because that step reads the restored track-info flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio202857_activity_title);
        
        // Swaps the stub for the radio_controls layout; setInflatedId(View.NO_ID) leaves the
        // inflated root with its own id. If the stub is absent, the button lookups below return
        // null and no click listener is attached.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Each button is looked up only if not already cached and wired only if found, so a layout
        // without one of them still works.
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

        // The recycler is assumed to exist in audio_main; setHasFixedSize tells it item changes do
        // not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Resolved once per instance; it stays -1 until this line runs.
        if (themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }
        
        // trackInfoNeeded ends up true when the dialog was showing or a fetch was still running at
        // save time. It later forces a playlist reload with maximum age 0, so the track info can
        // be rebuilt from fresh data.
        boolean trackInfoNeeded;
        if (savedInstanceState != null) {
            trackInfoNeeded = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoNeeded;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            // A non-null pending item means a fetch was cut short by recreation; keeping it lets
            // the progress dialog, when the framework restores it, restart the fetch in
            // onPrepareDialog.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoNeeded = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYearText  = savedInstanceState
                .getString(TRACK_INFO_YEAR);
            trackInfoShoutcastText = savedInstanceState
                .getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            
            // Puts the last status text back into the title view, so a recreated screen shows the
            // same message before any service broadcast arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            progressPending = savedInstanceState
                .getBoolean(START_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoNeeded = false;
        }

        // autoStartPending is true only for a fresh launch that did not come from the
        // notification. Example: reopening from the notification gives false, so returning to the
        // screen never restarts track 0 over what the service is doing.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                pendingAutoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = savedInstanceState == null && !fromNotification;
    
        // If the manager is not already loading, this decides the source: an expandable playlist
        // is requested from the manager service, otherwise it is built at once from resources. If
        // a load is running, its broadcast will deliver the playlist later.
        if (!Radio202857_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio202857_track_types, 
        		R.array.Radio202857_track_files);
        	if (playlistExpandable) {
            	refreshNeeded = true;
            	// maxAge 0 forces a reload. Otherwise 60 * 60 * 1000 * 24 = 86,400,000 ms, so a
            	// saved playlist older than one day is refreshed; the cast makes the product a
            	// long.
            	long maxAge;
            	if (showingTrackInfo || trackInfoNeeded) {
            	    //If we need track info make sure we get it regardless...
            	    maxAge = 0;
            	}
            	else {
            	    //Refresh if the saved playlist is over 24 hours old.
        	        maxAge = (long)60 * 60 * 1000 * 24;
            	}

                // The manager answers with a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED,
                // which makes PlaylistManagerReceiver call expandPlaylist.
                Intent loadIntent = new Intent(
                    "com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.action.LOAD",
            	    null, this, Radio202857_PlaylistManager.class);
                loadIntent.putExtra(
                    "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                    "Radio202857_playlist.json");
                loadIntent.putExtra(
                    "com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS",
                	maxAge);
                startService(loadIntent);
        	}
        	else {
        	    //Build the playlist directly from the resource arrays
        	    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        	    // Uses the same name, source, repeat mode and owner class as expandPlaylist, so
        	    // both ways of building describe the playlist the same way.
        	    builder.name = "Radio202857/radio_playlist_1";
        	    Playlist.PlaylistBuilder filled = builder.fromResources(this, R.array.Radio202857_track_files,
                    R.array.Radio202857_track_titles,
                    R.array.Radio202857_track_descriptions,
                    R.array.Radio202857_track_types);
        	    filled.source = Playlist.PlaylistSource.AUTOMATIC;
        	    filled.shuffleMode = getShuffleMode();
        	    filled.repeatMode = Playlist.RepeatMode.OFF;
        	    filled.ownerClassName = getClass().getName();
	            // The service is normally not bound yet at this point, so refreshPlaylistView only
	            // installs the adapter and any auto-play waits for onServiceConnected.
	            playlist = filled.build();
        	    refreshPlaylistView();
        	}
        }
        else {
            // While a load is running, a fresh instance recomputes the flags itself; a recreated
            // one keeps the values it just restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio202857_track_types, 
                    R.array.Radio202857_track_files);
                refreshNeeded = playlistExpandable;
            }
            
            // Shows the spinner when an expansion is underway; because the menu is not created
            // yet, startRefreshAnimation only records progressPending for onCreateOptionsMenu.
            if (Radio202857_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        {
            // Scoped block so the window-manager and display locals do not leak into the rest of
            // onCreate.
            WindowManager windowService = 
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        	Display display = windowService.getDefaultDisplay();
        	if (display != null) {
        	    lastRotation = display.getRotation();
        	}
        }

        // -1 tells applyThemeColor to take the foreground colour from the toolbar theme.
        applyThemeColor(-1);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * A menu item's group id selects the action and its item id is the playlist position set in
     * onItemContextMenu. Items with id -1 or an unknown group go to the superclass; every handled
     * group returns true even when its guard stops it doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int editIndex = item.getItemId();
        if (editIndex == -1) {
            return super.onContextItemSelected(item);
        }
        
        Intent intent = null;
        switch(item.getGroupId()) {
            // The three sound actions share one path: with write-settings access the
            // storage-permission step runs now; without it the user is asked to open the system
            // screen and onActivityResult continues.
            case ACTION_ADD_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ACTION_ADD_RINGTONE, editIndex);
                    }
                    else {
                        requestWriteSettings(ACTION_ADD_RINGTONE, editIndex);
                    }
                }
                
                break;
                
            case ACTION_ADD_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ACTION_ADD_NOTIFICATION, editIndex);
                    }
                    else {
                        requestWriteSettings(ACTION_ADD_NOTIFICATION, editIndex);
                    }
                }
                
                break;
                
            case ACTION_ADD_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ACTION_ADD_ALARM, editIndex);
                    }
                    else {
                        requestWriteSettings(ACTION_ADD_ALARM, editIndex);
                    }
                }
                
                break;
                
            // Builds a plain-text send intent from the item's title, artist, album, year and, if
            // shown, its uri. The intent is started only when the item was found, and the app-name
            // text replaces an empty result.
            case ACTION_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(editIndex);
                        if (audioItem != null) {
                            String listeningText = buildListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else {
                            Toast.makeText(this, 
                                R.string.error_could_not_get_selected_item, 
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, 
                            R.string.error_no_playlist, 
                            Toast.LENGTH_LONG).show();
                    }
                
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                
                break;
                
            // Only downloadable items that are not live streams qualify. The play intent is
            // wrapped in a PendingIntent so the cache service can start playback of this position
            // once the download completes.
            case ACTION_ADD_PLAYLIST:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(editIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                        ! audioItem.type.isLiveStream()) {
                        // Fresh id used as the PendingIntent request code, so requests for
                        // different tracks do not reuse and overwrite one another's PendingIntent.
                        int notificationId = IdGenerator.next();
                        
                        //Download the item and start playing it when the download is done
                        Playlist currentPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        
                        final Intent playIntent = new Intent(
                            "com.mivorio.dev641680.app723642.audio.action.PLAY", null, Radio202857.this, 
                            AudioService.class);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", editIndex);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", 
                                currentPlaylist.id);
                        }
                        
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX", 
                            Radio202857_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", itemTitle);
                        }

                        // A pending load intent travels with the play intent so the receiving
                        // service can have the playlist reloaded from Radio202857_playlist.json.
                        Intent loadIntent = Radio202857_PlaylistManager.buildLoadIntent(this,
                            "Radio202857_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                            this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT", 
                            loadPendingIntent);
                        
                        PendingIntent addPendingIntent = PendingIntent.getService(this, 
                            notificationId, playIntent, 0);
                        if (addPendingIntent != null) {
                            // When bound the cache service is called directly; otherwise a
                            // DOWNLOAD intent carries the uri, AUTOPLAY true and the same pending
                            // play intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                    false, true, addPendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent(
                                    "com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", 
                                    addPendingIntent);
                                startService(downloadIntent);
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
                 
                break;
            
            // Only stores the item and shows the progress dialog; the matching task is chosen and
            // started in onPrepareDialog.
            case ACTION_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(editIndex);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                
                break;
                
            // Queues a download without auto-play, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case ACTION_ADD_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(editIndex);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent downloadIntent = new Intent(
                                "com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                
                break;
                
            // Needs a bound cache service; with none, nothing is cancelled.
            case ACTION_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(editIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                
                break;
                
            // If this position is the track the service is playing from this playlist, playback is
            // stopped first so the file is not in use; the entry size is then set to 0. The list
            // is redrawn only when something changed.
            case ACTION_DELETE_FROM_CACHE:
                if (audioService != null && playlist != null) {
                    boolean didSomething = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(editIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setEntrySize(
                                playlist.getUri(editIndex), 0);
                        }
                        didSomething = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setEntrySize(
                            playlist.getUri(editIndex), 0);
                        didSomething = true;
                    }
                    
                    if (didSomething) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                
                break;
                
            // Deletes the cached file through the bound service, or sends a DELETE intent with the
            // uri when unbound.
            case ACTION_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(editIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent(
                                "com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI",
                                audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                
                break;
                
            // Both play actions take the same path through playTrack, which starts playback at
            // this position.
            case ACTION_PLAY:
            case ACTION_PLAY_STREAM:
                playTrack(editIndex);
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
                
            // Pause, like stop below, acts only when the position is the current track of the
            // playlist the service holds, and turns auto-play off first.
            case ACTION_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(editIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    }
                 }
                
                break;
                
            case ACTION_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(editIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                    }
                }
                
                break;
                
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    /**
     * Every entry's item id is the position, which onContextItemSelected reads back. An invalid
     * position leaves the menu empty; the ringtone entry also requires a telephony-capable device.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(ACTION_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && isPhoneSupported()) {
                    menu.add(ACTION_ADD_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(ACTION_ADD_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(ACTION_ADD_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(ACTION_SHARE, position, 0,
                        R.string.audio_context_menu_share);
                }
            }
        }
    }
     
    /**
     * Negative positions are ignored; any other tap starts that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        
        playTrack(position);
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Handles the controls: play, pause and stop go to the service as intents, prev and next move
     * either the service or just the local cursor, and the two indicators cycle shuffle and
     * repeat.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent = null;
        final int id = view.getId();
        // Play needs a bound service; it first hands over this playlist so the track index refers
        // to it. With no playlist the index sent is 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int initialTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", initialTrackIndex);
                intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                startService(intent);
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the previous track; otherwise only
            // the local cursor moves and the list is redrawn, with no playback started. Next below
            // works the same way.
            if (isPlayingPlaylist() ) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 
                    Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist() ) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 
                    Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes, so any mode other than SEQUENTIAL, including null,
            // switches to SEQUENTIAL.
            if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } 
        }
        else if (id == R.id.indicator_repeat) {
            // The switch tests the playlist's current mode and advances it to the next one.
            Playlist.RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : null;
            // A missing playlist or null mode counts as OFF, so the first press moves to
            // ONE_TRACK; the cycle is OFF, ONE_TRACK, ALL_TRACKS, OFF.
            switch( currentRepeat != null ? currentRepeat : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            } 
        }
            
        
    }
    
    /**
     * Returning from the write-settings screen: if access is now granted and a request is pending,
     * it continues into the storage-permission step; otherwise the pending request is dropped.
     * Other request codes reach only the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
          case SETTINGS_REQUEST_CODE:
              if (canWriteSettings()) {
                  if (pendingRequestCode != -1 && 
                      pendingRingtoneType != -1) {
                      setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                  }
              }
              else {
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
              }
              
              break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Layout used by the base activity, which supplies the toolbar, recycler and music controls
     * stub used in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio202857_activity_title);
    };
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    };
    
    /**
     * Returns "radio_event", the lowercased type followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Flags that this instance is being carried through a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        //This will be set true if we are retaining the activity
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
   
    /**
     * The request code is the ACTION_ADD_* code used when permission was requested, and the
     * position comes from pendingRingtoneType. Empty results mean the request was cancelled.
     * Pending values are cleared after every code, default included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
        String[] permissions, int[] grantResults) { 
        switch (requestCode) {
            case ACTION_ADD_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, 
                        RingtoneManager.TYPE_RINGTONE);
                }
                
                break;
            }
            case ACTION_ADD_NOTIFICATION: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, 
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;
            }
            case ACTION_ADD_ALARM: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, 
                        RingtoneManager.TYPE_ALARM);
                }
                
                break;
            }
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }
    
    /**
     * For the info dialog, each section's heading, divider and text are shown only when that field
     * has text. For the progress dialog, the fetch for pendingTrackInfoItem starts here, so it
     * reruns whenever the dialog is shown again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
                
        switch(id) {
            case DIALOG_TRACK_INFO: {
                // trackInfoView is set when onCreateDialog inflates the layout; nothing is filled
                // unless showingTrackInfo is also true.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    
                    View artistHeader =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = 
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream stats and description repeat one rule: non-empty
                    // text shows heading, line and text together; empty or null hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    
                    View albumHeader =
                        trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = 
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    
                    View yearHeader =
                        trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = 
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYearText != null && trackInfoYearText.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYearText);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    
                    View shoutcastHeader =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = 
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcastText != null && trackInfoShoutcastText.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcastText);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    
                    View descriptionHeader =
                        trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = 
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            
                            // The scroll is posted so it runs after the description is laid out;
                            // trackInfoScrollY comes from saved state, or 0 after showTrackInfo.
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                
                break;
            }
            
            // Three routes: a live stream fetches stream statistics unless its uri equals
            // lastBadHtml; a packaged asset is read through a file descriptor; any other uri gets
            // a stream metadata task. Each listener receives this activity and the item.
            case DIALOG_GETTING_TRACK_INFO: {
                if (pendingTrackInfoItem != null) {
                    if (pendingTrackInfoItem.type.isLiveStream()) {
                        // isNewLastBad is false for the uri stored in lastBadHtml, which then
                        // skips the network task and shows the dialog with the empty stream info.
                        if (isNewLastBad(pendingTrackInfoItem.uri)) {
                            //Start an async task to get stream metadata.
                            final AudioItem audioItem = pendingTrackInfoItem;
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTask downloader = new StreamInfoTask(new Radio202857StreamInfoListener(this, audioItem));
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(pendingTrackInfoItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        final AudioItem audioItem = pendingTrackInfoItem;
                        pendingTrackInfoItem = audioItem;
                        Radio202857TrackInfoListener listener = new Radio202857TrackInfoListener(this, audioItem);
                        
                        if (audioItem.isAsset()) {
                            MetadataLoader assetInfoTask = new MetadataLoader(listener);
                            trackInfoTask = assetInfoTask;

                            // The asset path is the item uri, prefixed by the playlist folder when
                            // one is set; for folder "sounds" and uri "a.mp3" it opens
                            // "sounds/a.mp3".
                            try {
                                String trackPath = audioItem.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && ! "".equals(folder)) {
                                    trackPath = folder + "/" + trackPath;
                                }
                                
                                AssetFileDescriptor afd = getAssets().openFd(trackPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{
                                    afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, task and pending item are cleared
                                // and a fallback runnable is posted to the handler instead.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Radio202857TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            StreamTrackInfoTask metadataTask = new StreamTrackInfoTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, and an error runnable is
                    // posted instead.
                    if (handler != null) {
                        handler.post(new Radio202857TrackInfoErrorRunnable(this));
                    }
                }
                 
                break;
            }
            
            default:
                break;
        }
    }
    
    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog. Both of its
     * dismiss paths clear showingTrackInfo, so saved state does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog result = null;
        
        switch(which) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both the OK button and cancel clear the flag so
                                // onSaveInstanceState stops recording the dialog as showing.
                                showingTrackInfo = false;
                            }
                       })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                
                break;
                
            // Indeterminate progress shown while a metadata task runs; showTrackInfo removes it on
            // completion.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog so the next showDialog
                        // builds a fresh one; if no task is set, the cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            
                break;
                
            default:
                result = super.onCreateDialog(which);
        }
        
        return result;
    }
    
    /**
     * The share item is kept only when shareActionEnabled, and refresh only when refreshNeeded.
     * refreshMenuItem is cached for the animation, and a progressPending request is replayed now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (shareActionEnabled) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // Passes the inflater and menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Shuffle items set handled to false, so the superclass also sees them after the mode changes.
     * Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = false;
        
        switch (item.getItemId()) {
            // Saves the scroll position before the playlist is rebuilt, then starts the expansion
            // and its spinner.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                
                handled = true;

                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                
                handled = true;
                
                break;
           
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                
                break;
                
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                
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
                
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                
                break;
            
            // This screen has no current-track jump, so it only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 
                Toast.LENGTH_LONG).show();
                handled = true;
            
                break;
                
            case R.id.share: {
                String listeningText = "";
                // Prefers the service's now-playing text unless it is empty or the no_track
                // string, then appends the current item's uri when the item shows it.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        ! trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to,
                            trackTitle);
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                }
                else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described instead.
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningText = buildListeningText(currentItem);
                }
                    
                // If no track text was found, the share text names the app instead.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, themeId)); 
                }
                
                handled = true;
                
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                
                break;
            }
        }

        if (! handled) {
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
    
    /**
     * Saves which row is at the top before the screen may be destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        saveScrollPosition();            
        
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The content ad is refreshed on restart only for expandable playlists.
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
     * Saves the pending item, dialog flag and texts, the refresh flags and the status text so
     * onCreate can rebuild them. The dialog scroll offset is taken only while the info dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYearText);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcastText);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY,
            progressPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION,
            refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE,
            playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerMode(this);
        
        // Binding uses the START action with player type 3; bindingInProgress blocks a second bind
        // until onStop clears it.
        if (! serviceBound &&
            ! bindingInProgress) {
            bindingInProgress = true;
            final Intent audioServiceIntent =
                new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this,
                    AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only if its field is null, and onStop unregisters it and
        // nulls the field, so registrations never pile up.
        if (audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter(
                "com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, 
                    audioFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter(
                "com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter(
                "com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                "com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                "com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                "com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                "com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        
        // Refreshes the controls from whatever service reference is currently held; the connection
        // callback refreshes them again once bound.
        updateNowPlayingUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds both services, unregisters all receivers and stops the blink, the position refresh
     * and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        if (playlistExpandable &&
            ! Radio202857_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
            
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // The blink and the position refresh stop with the screen; onServiceConnected starts
        // them again after the next bind.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        
        // Dropping these cached views makes the next update look them up again.
        titleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Paints the music controls with the base swatch colour unless it is -1, then retints the
     * icons and text with the contrast colour.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbInBaseColor,
        int contrastRgbInWindowFullScreenTheme) {
        if (rgbInBaseColor != -1) {
            toolbarSwatchColor = rgbInBaseColor;
            final LinearLayout layout =
                (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        
        applyThemeColor(contrastRgbInWindowFullScreenTheme);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels the metadata task before calling the superclass so the task has no running work left
     * when the activity is gone.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackInfoItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }
    
    /**
     * Reconciles each playlist entry's cache record with the files on storage and with what the
     * service is playing. Its activity field must be set before execute, as cacheConnection does.
     * It returns Boolean true when any record changed, which makes onPostExecute redraw the list.
     */
    final class CacheSyncTask extends 
        AsyncTask<Object, Void, Object> {
        Radio202857 activity;
        
        @Override
        protected final Object doInBackground(Object... params) {
            boolean result = false;
            
            // Needs both a playlist and a bound cache service; otherwise it returns false.
            if (activity.playlist != null &&
                activity.audioCacheService != null) {
                // When storage is unavailable, found stays false below, so every cached record is
                // marked uncached.
                boolean autoCacheEnabled = DeviceStatus.isStorageAvailable(); 
                boolean autoDownloadEnabled = DeviceStatus.isNetworkAvailable(); 
                // With a service bound, playback status is reconciled too; the else branch only
                // checks files.
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so
                    // currentItemMatches is false for every row.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass so onStop's cancel ends it early.
                    for ( int i = 0; i < count && ! isCancelled(); i ++ ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean currentItemMatches = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                    filename);
                                // A record marked cached whose file is missing is flagged
                                // uncached. Example: file exists, no change; file deleted, flag
                                // false and result true.
                                if (cacheItem.cached) {
                                    boolean found = false;
                                    if (autoCacheEnabled) {
                                        if (activity.audioCacheService != null &&
                                           cacheItem.fileName != null && 
                                           cacheItem.fileName.length() > 0) {
                                            final File cachedFile = new File(
                                                activity.audioCacheService.getEntryPath(cacheItem.fileName));
                                            found = cachedFile.exists();
                                        }
                                    }
                                    
                                    if (! found) {
                                        activity.audioCacheService.setEntryFlag(
                                            filename, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state but not marked cached becomes
                                    // cached when its file exists, or returns to NONE otherwise;
                                    // either way the list needs a redraw.
                                    boolean found = false;
                                    if (autoCacheEnabled) {
                                        if (activity.audioCacheService != null &&
                                           cacheItem.fileName != null && 
                                           cacheItem.fileName.length() > 0) {
                                            final File cachedFile = new File(
                                                activity.audioCacheService.getEntryPath(cacheItem.fileName));
                                            found = cachedFile.exists();
                                        }
                                    }
                                    
                                    if (found) {
                                        activity.audioCacheService.setEntryFlag(filename, true);
                                    }
                                    else {
                                        activity.audioCacheService.setEntryStatus(
                                        filename, CacheItem.CacheState.NONE);
                                    }
                                    
                                    result = true;
                                }

                                // QUEUED records for downloadable, non-live items start
                                // downloading when a network is available. PLAYING or STREAMING
                                // records for rows the service is not playing are set to STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                    if (! isPlaylistPlaying ||
                                        ! currentItemMatches) {
                                        activity.audioCacheService.setEntryStatus(
                                            filename, CacheItem.CacheState.STOPPED);
                                        result = true; 
                                    }
                                }
                            }
                            
                            // The row the service is on takes its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused.
                            if (isPlaylistPlaying && currentItemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setEntryStatus(
                                            filename, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setEntryStatus(
                                            filename, CacheItem.CacheState.PLAYING);
                                    }
                                    
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setEntryStatus(
                                        filename, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
 
                    // Without a service only the file checks run; playback status and queued
                    // downloads are left untouched.
                    int count = activity.playlist.size();
                    for ( int i = 0; i < count && ! isCancelled(); i ++ ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.audioCacheService.hasEntry(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                    filename);
                                if (cacheItem.cached) {
                                    boolean found = false;
                                    if (autoCacheEnabled) {
                                        if (activity.audioCacheService != null &&
                                           cacheItem.fileName != null && 
                                           cacheItem.fileName.length() > 0) {
                                            final File cachedFile = new File(
                                                activity.audioCacheService.getEntryPath(cacheItem.fileName));
                                            found = cachedFile.exists();
                                        }
                                    }
                                    
                                    if (! found) {
                                        activity.audioCacheService.setEntryFlag(
                                            filename, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = false;
                                    if (autoCacheEnabled) {
                                        if (activity.audioCacheService != null &&
                                           cacheItem.fileName != null && 
                                           cacheItem.fileName.length() > 0) {
                                            final File cachedFile = new File(
                                                activity.audioCacheService.getEntryPath(cacheItem.fileName));
                                            found = cachedFile.exists();
                                         }
                                    }
                                    
                                    if (found) {
                                        activity.audioCacheService.setEntryFlag(filename, true);
                                    }
                                    else {
                                        activity.audioCacheService.setEntryStatus(
                                        filename, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                               }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            
            return Boolean.valueOf(result);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Redraws only when the task was not cancelled and reported a change; doInBackground
         * always returns a Boolean, so the cast holds.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean)result;
            
            if (! isCancelled() && boolResult.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    /**
     * Takes the service from the binder's reference, updates the controls and restarts the blink
     * if this playlist is paused. It then reconciles playlists and runs any pending auto-play.
     */
    private ServiceConnection audioConnection =
        new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                audioService = 
                    (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                
                updateNowPlayingUi();
                if (audioService != null && isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
                
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = 
                        audioService.getPlaylist();
                    // An empty service gets this playlist. If the service already holds the same
                    // playlist, the activity adopts the service's instance and gives it to the
                    // adapter, so both share one current index.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            
                            PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    
                    // An explicit AUTOPLAY_TRACK extra wins over the default auto-start of track
                    // 0. Both flags are cleared afterwards, so each fires at most once per
                    // activity instance. As in refreshPlaylistView, a track is started only when
                    // the service is stopped, or paused on another playlist.
                    if (pendingAutoPlayTrack >= 0) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                            playTrack(pendingAutoPlayTrack);
                        }
                        
                        pendingAutoPlayTrack = -1;
                        autoStartPending = false;
                    }
                    else if (autoStartPending) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                            playTrack(0);
                        }
                        autoStartPending = false;
                    }
                }
            }
           
            // Only clears the flag; the service reference is kept until onDestroy.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
    };

    /**
     * Opens the shared cache file, then merges this screen's own cache file before starting the
     * sync task, so the task sees the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService =
                (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Radio202857_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio202857.this;
            cacheTask.execute();
        }
           
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingWork = null;
        }
    };
    
    /**
     * Each tick flips the elapsed-time text between visible and invisible; it is started when
     * playback pauses and stopped on Preparing, Playing, Stopped and in onStop.
     */
    private BlinkTimer titleBlinker =
        new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
    
    //Refreshes the position display once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself one second later only while the service is playing, so the
            // refresh ends by itself on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 shows "0:00"; otherwise TimeFormatter formats the position
                    // for the text.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // currentTimeView instead.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    
    /**
     * True until a fresh, non-notification launch has had its chance to start track 0; cleared
     * once a playlist and service are both present.
     */
    private boolean autoStartPending;
    
    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * LOADED and EXPANDED install the manager's playlist and hand it to the service when the
     * service holds none or the same playlist. NOT_LOADED triggers an expansion; ERROR stops the
     * spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // The service adopts the new playlist only if it holds no playlist or the same
                // one; a different playlist it is playing is left alone.
                boolean playServicePlaylist = true;
                if (audioService == null) {
                    playServicePlaylist = false;
                }
                else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null &&
                        ! servicePlaylist.isSamePlaylist(playlist)) {
                        playServicePlaylist = false;
                    }
                }
                // Read before the playlist is replaced, so the old playlist's shuffle mode carries
                // over; getRepeatMode always returns OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio202857_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the new playlist's current index with the service's track, then shows
                    // it and saves it to the manager file.
                    synchronizePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // Same install steps as a load, but without savePlaylist, because expandPlaylist
                // already asked the manager to save after expanding; the spinner stops even when
                // no playlist arrived.
                boolean playServicePlaylist = true;
                if (audioService == null) {
                    playServicePlaylist = false;
                }
                else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null &&
                        ! servicePlaylist.isSamePlaylist(playlist)) {
                        playServicePlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio202857_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylist(playlist);
                    refreshPlaylistView();
                    if (playServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            }
            else if ("com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String status = intent.getStringExtra(
                    "com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status text must be the exact name of a PlaylistStatus constant, since
                    // enum valueOf throws IllegalArgumentException on any other name.
                    PlaylistStatus playlistError = PlaylistStatus.valueOf(status);
                    switch (playlistError) {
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
    
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects service broadcasts in the controls. Every broadcast is ignored unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingPlaylist()) {
                return;
            }
            
            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                
                // The STATE extra must hold the name of a PlaybackState constant. Preparing and
                // Playing show the pause button and stop the blink, Paused starts it, and Stopped
                // resets the time and clears the title unless it shows no_track.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
    
                        break;
    
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayButtons(true);
    
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        break;
    
                    case Paused:
                        updatePlayButtons(false);
    
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
 
                        break;
    
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
    
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        if (statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                        
                    default:
                        break;
                }

                // Every state change redraws the list so rows can show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                
                return;
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0 and shows the formatted time for
                // position 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra(
                        "com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track. Text arriving while the service is stopped
                // and the title is not no_track is blanked instead.
                String nowPlayingText = intent.getStringExtra(
                    "com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null ||
                    nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra(
                    "com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Hands a newly loaded playlist to the service after pointing its current index at the
     * service's track. Callers pass the playlist field itself, so this.playlist and the parameter
     * are the same object.
     */
    private void synchronizePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service holds a different playlist, the method returns without handing it
                // the new one.
                if (! servicePlaylist.equals(this.playlist)) {
                    if (! servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    //Find the item the service is playing in the new playlist
                    int playIndex = servicePlaylist.getCurrentIndex();
                    // When the service's own index does not match its current item, the new
                    // playlist is searched for that item, then by uri. Example: service on index
                    // 3, item found at 5 in the new list, so index 5 is set.
                    if (playIndex == -1 ||
                        ! AudioItem.areSame(servicePlaylist.getItem(playIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            playIndex = playlist.indexOf(serviceCurrentItem);
                            if (playIndex == -1) {
                                playIndex = playlist.indexOfUri(serviceCurrentItem.uri);
                            }
                        }
                        else {
                            playIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(playIndex)) {
                        playlist.setCurrentIndex(playIndex);
                    }
                }
                // Copies the service's playback state into the playlist, then gives the service
                // the playlist in every case that gets this far.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Only acts when the service holds this playlist. It writes the title only when titleView is
     * null, sets the elapsed time, starts the once-a-second refresh while playing and shows play
     * or pause.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int seekPosition =
                        audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Starts the once-a-second position refresh. A copy already queued is
                            // removed first, so calling this again while playing keeps one.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setCurrentTimeText("0:00");
                }
                
                updatePlayButtons(audioService.isPlaying()); 
            }
        }
    }
    
    /**
     * Sets the playlist's current index, then finds the item through the adapter, so nothing plays
     * until refreshPlaylistView has installed one. The service receives the playlist before the
     * PLAY intent with the index.
     */
    private void playTrack(int offset) {
        if (playlist != null) {
            playlist.setCurrentIndex(offset);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); 
        
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(
            offset) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            
            Intent i = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            i.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", offset);
            startService(i);
            
            // Clearing titleView makes updateNowPlayingUi write the new track's title.
            titleView = null;
            
            // If not yet bound, binds with the same play intent; onServiceConnected then updates
            // the controls.
            if (! serviceBound) {
                bindingInProgress = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }
    
    /**
     * Installs or updates the adapter, restores the scroll position, then runs auto-play once both
     * playlist and service exist. A pending track index wins over the default of track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio202857));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        restoreScrollPosition();
        
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A track starts only when the service is stopped, or paused on another playlist.
                // Example: paused on this playlist leaves it paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else {
                // Returns early when nothing is pending, which skips the reset of autoStartPending
                // below.
                if (!autoStartPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * The playlist is passed through the manager's static holder before the SAVE intent starts, so
     * the service finds it when it runs.
     */
    private void savePlaylist() { 
        Intent intent = new Intent(
            "com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.action.SAVE", null, this,
        Radio202857_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
            "Radio202857_playlist.json");
        Radio202857_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Seeds the manager with an empty playlist carrying this screen's name and modes, then asks it
     * to fill it from the four resource arrays and save the result. The answer arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio202857_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio202857/radio_playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio202857_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio202857_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio202857_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio202857_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio202857_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
            "Radio202857_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * Records the text in statusText even when no title view exists, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }
    
    /**
     * With -1 the foreground colour comes from the toolbar theme; if that attribute does not
     * resolve, the previous primaryColor stays. The secondary colour is derived from it, and the
     * views are looked up fresh on each call.
     */
    private void applyThemeColor(int rgbColor) {
        int foregroundColor;
        if (rgbColor == -1) {
            final int swatch =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (swatch != 0) {
                foregroundColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, swatch));
                primaryColor = foregroundColor;
            }
        }
        else {
            primaryColor = rgbColor;
        }
        
        secondaryColor = primaryColor;
        final int swatch =
            ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (swatch != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.getThemedContext(this, swatch), primaryColor);
        }
        
        final ImageView playButton =
            (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView pauseButton =
            (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        final TextView trackTitle =
            (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
       }
        
        final TextView currentTimeView =
            (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
       }
        
        final ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid position, not a live stream, and a
     * phone for the ringtone type. Each failure shows a toast and stops; success starts
     * SetRingtoneService with the item, folder and sound type.
     */
    private void startSetRingtone(int ringtoneIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(ringtoneIndex) ? 
                    playlist.getItem(ringtoneIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, 
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), 
                            Toast.LENGTH_LONG).show();
                        
                        return;
                    }
                    
                    if (! isPhoneSupported() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                            Toast.LENGTH_LONG).show();
                        
                        return;
                    }
                    
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, 
                getString(R.string.unable_to_set_no_external_storage, 
                    getSoundTypeName(ringtoneType)), 
                Toast.LENGTH_LONG).show();
        }
    } 
    
    /**
     * The first argument is an ACTION_ADD_* code and the second a playlist position; both are
     * stored as pending before any dialog. Without storage permission it asks, with a rationale
     * dialog when needed; with permission it starts the sound at once and clears the pending pair.
     */
    private void setSoundWithPermission(int ringtoneType, int ringtoneIndex) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = ringtoneIndex;
         
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending action code is the request code, so
                                    // onRequestPermissionsResult knows which sound type to set.
                                    ActivityCompat.requestPermissions(
                                        Radio202857.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            }
            else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        }
        else {
            // Maps each action code to its RingtoneManager type; any other code starts nothing.
            switch(pendingRequestCode) {
                case ACTION_ADD_RINGTONE:
                    startSetRingtone(pendingRingtoneType, 
                        RingtoneManager.TYPE_RINGTONE);
                    
                    break;
                    
                case ACTION_ADD_NOTIFICATION:
                    startSetRingtone(pendingRingtoneType, 
                        RingtoneManager.TYPE_NOTIFICATION);
                    
                    break;
                    
                case ACTION_ADD_ALARM:
                    startSetRingtone(pendingRingtoneType, 
                        RingtoneManager.TYPE_ALARM);
                    
                    break;
            }
            
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }
    
    /**
     * Before Android M apps need no special access to write system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
        
        return result;
    }
    
    /**
     * Stores the pending request, then offers the system write-settings screen for this package.
     * Its result comes back to onActivityResult with SETTINGS_REQUEST_CODE; declining or
     * cancelling drops the request.
     */
    private void requestWriteSettings(int ringtoneType, int ringtoneIndex) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = ringtoneIndex;
        
        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(
                                Uri.parse("package:com.mivorio.dev641680.app723642"));
                            startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                            
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }
    
    /**
     * With the refresh item present its action view is expanded; otherwise the request is
     * remembered in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }
    
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        progressPending =  false;
    }
    
    /**
     * A missing telephony manager counts as supported; only a phone type of NONE returns false.
     */
    private boolean isPhoneSupported() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);
        boolean result = tm == null ||
            tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        
        return result;
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Maps the three RingtoneManager types to display names; any other value throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id = 0;
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            id = R.string.ringtone;
        }
        else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            id = R.string.notification_sound;
        }
        else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            id = R.string.alarm_sound;
        }
        else {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return getString(id);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The mode is read from the playlist, then the service, and falls back to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode =
                    playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode =
                    audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    /**
     * Uses the activity-private preferences; with nothing saved the list scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * and current track; commit writes it before returning.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int visiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePos == RecyclerView.NO_POSITION) {
                visiblePos = 0;
            }
            
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePos);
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
     * Always OFF, so loaded and expanded playlists start with repeat off whatever REPEAT_MODE
     * stores.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }
    
    /**
     * This returns true for any non-null uri except the one held in lastBadHtml. A null uri
     * returns false.
     */
    private boolean isNewLastBad(String uri) {
        boolean result = false;
        
        if (uri != null) {
            if (! uri.equals(lastBadHtml)) {
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Applies the mode to the local and service playlists, which may be the same object, stores
     * its name under PLAYLIST_MODE_KEY, and toasts only when text is given; menu items pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
        String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist servicePlaylist = audioService != null ?
            audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
             servicePlaylist.shuffleMode = shuffleMode;
        }
        
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    /**
     * The service gets the mode through its setter, the playlist directly, and the name is stored
     * under REPEAT_MODE_KEY.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
        String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    private SharedPreferences getPlayerPreferences() {
        final SharedPreferences result =
            getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
       
        return result;
    }
    
    /**
     * True when the service holds the same playlist, whether or not audio is actually playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(
            audioService.getPlaylist());
    }
    
    /**
     * Finds the time view lazily and caches it; if the layout has none, the text is dropped.
     */
    private void setCurrentTimeText(String duration) {
        if (currentTimeView == null) {
            currentTimeView =
                (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(duration);
        }
    }
    
    /**
     * One listener serves both buttons and tells them apart by the which argument; back or an
     * outside tap reaches the cancel listener.
     */
    private void showChoiceDialog(String prompt,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
	    final AlertDialog.Builder builder =
	        new AlertDialog.Builder(this);
	    
	    builder.setMessage(prompt)
		    .setPositiveButton(android.R.string.ok, onClickListener)
		    .setNegativeButton(android.R.string.cancel, onClickListener)
		    .setOnCancelListener(onCancelListener)
		    .create()
		    .show();
    }
    
    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            //Reuse a single toast so a new message replaces the old one
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
    
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only while playing this playlist; otherwise play shows, so
        // exactly one of the two is visible when both exist.
        boolean playActive = isPlaying && isPlayingPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (playActive) {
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
            if (playActive) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Task and pending item are cleared at once, while the dialog work is posted to the handler so
     * it runs on the main thread. The post removes the progress dialog, fills the fields and shows
     * the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Radio202857.DIALOG_GETTING_TRACK_INFO);
                    
                    // The empty ShoutcastInfo is compared by reference as a sentinel. That value
                    // means no stream statistics, so only the title and description are shown.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty(
                            "line.separator");
                        // A non-empty song title goes below the station title after a blank line,
                        // for example station "Jazz" and song "Blue" give "Jazz", empty line,
                        // "Blue".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        
                        // Five lines: online when status is non-zero, otherwise offline, then
                        // current and unique listeners, peak, maximum and bitrate, each from its
                        // string resource.
                        trackInfoShoutcastText =
                            getString(info.status != 0 ? 
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + 
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcastText = "";
                    }
                    
                    // Fields the stream route never fills are blanked so onPrepareDialog hides
                    // their sections, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYearText = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    
                    showDialog(Radio202857.DIALOG_TRACK_INFO);
                    
                    isNewLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Builds the listening_to text from the item. Title, artist "A" and year "2001" without album
     * give "T (A, 2001)", and the uri follows when the item shows it. An item without a title uses
     * its uri alone.
     */
    private String buildListeningText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                final String title = item.title; 
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                trackTitle = title;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", ";
                            trackTitle += album;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            trackTitle += album;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            trackTitle += year;
                        }
                    }
                    
                    trackTitle += ")";
                }
                
                if (item.showsUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else if (item.uri != null &&
                item.uri.length() > 0) {
                // With neither title nor uri, trackTitle stays empty and listening_to is formatted
                // with an empty string.
                trackTitle = item.uri;
            }
        }
        
        final String result = getString(R.string.listening_to, trackTitle);
        
        return result;
    }
}
