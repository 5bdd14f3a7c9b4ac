/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks taken from string-array resources, and saves a playlist to a file.
 * Each result goes out as a LocalBroadcastManager broadcast. Every status change is written both
 * to the status field and to private shared preferences, so the static isLoading, isExpanding and
 * isSaving helpers can answer for other components. LOAD must succeed before EXPAND or SAVE can do
 * anything useful, because both read the static currentPlaylist that a successful load fills.
 * CANCEL is caught in onStartCommand and sets flags that the worker checks between steps.
 */
package com.mivorio.dev641680.app723642;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev641680.app723642.Playlist.PlaylistBuilder;
import com.mivorio.dev641680.app723642.Playlist.PlaylistLoader;
import com.mivorio.dev641680.app723642.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onStartCommand runs on the main thread, while onHandleIntent handles queued intents one at a
 * time on a single worker thread. The volatile fields are what the two threads share.
 */
public class Radio243444_PlaylistManager extends IntentService {
    // Constants
    private static final String ACTION_PREFIX =
        "com.mivorio.dev641680.app723642.Radio243444.PlaylistManager.";
    /**
     * Extra names use a different prefix from actions and broadcasts, so senders and receivers
     * must use these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX =
        "com.mivorio.dev641680.app723642.PlaylistManager.";
    
    // Public actions
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * EXPAND and SAVE act on currentPlaylist, so a successful LOAD has to be queued before them.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    // Broadcast actions
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * LOADED carries the filename and playlist id, NOT_LOADED carries the status name and
     * filename, and ERROR carries the status name plus the filename or playlist id when known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    // Extra names
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not empty; the expanded playlist is then saved to that
     * file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    
    // Preferences
    private static final String PREF_FILENAME =
        "com.mivorio.dev641680.app723642.Radio243444.PlaylistManager";
    /**
     * The stored value is a PlaylistStatus constant name, read back with valueOf in getStatus.
     */
    private static final String PREF_STATUS = "STATUS";
    
    // Static variables
    private static Playlist currentPlaylist = null;
    
    // Instance variables
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile PlaylistBuilder playlistExpander;
    private volatile PlaylistLoader playlistLoader;
    /**
     * Mirrors the preference value for this instance; broadcastError and the NOT_LOADED broadcast
     * read it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Static, so the playlist outlives any single service instance for as long as the process
     * lives.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading and as saving, because an expand may end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reads the persisted value, so it reports the last status written even after the service has
     * stopped. Before anything is written, it returns UNKNOWN.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if(null != prefs && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
                PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public Radio243444_PlaylistManager() {
        super("Radio243444_PlaylistManager");
    }
    
    /**
     * Sets the max age to 0, which turns off the freshness check, unlike leaving the extra out.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio243444_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; otherwise it returns null. In that case the status is STALE, NOT_FOUND or
     * ERROR_LOADING, or stays LOADING after a cancel.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        
        playlistLoader = new PlaylistLoader();
        if(null != playlistLoader) {
            try {
                // The time is taken before the load starts, so the time the load itself takes is
                // not counted in the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);
                if(!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    long ageMillis = now - playlistLoader.timestamp;
                    // Example: maxAgeMillis 86400000 and a timestamp two hours old give ageMillis
                    // 7200000, so the result is FRESH. A timestamp in the future gives a negative
                    // age, so the result is STALE.
                    if(maxAgeMillis <= 0L || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load before onHandleIntent stores the playlist
                        // in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if(playlistLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String destFilename) {
        boolean error = (playlist == null) || (destFilename == null) ||
            "".equals(destFilename);
        
        if(!error) {
            // SAVING must be set before the write begins, because onStartCommand and onDestroy
            // leave the loader alone while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            playlistLoader = new PlaylistLoader(playlist);
            if(null == playlistLoader) {
                return;
            }
            try {
                playlistLoader.save(this, destFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(destFilename);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        
        if(error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destFilename, null);
        }
    }
    
    /**
     * Sends the status name taken from the status field, so every caller sets the status first.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(null != currentPlaylistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The broadcast manager has to exist before any intent is handled, and onCreate runs before
     * onStartCommand and onHandleIntent.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager =
            LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Stop an unfinished load, but let a running save complete
        if(status != PlaylistStatus.SAVING) {
            if(null != playlistLoader && (playlistLoader.isPending() || 
                    playlistLoader.isRunning()))
                playlistLoader.state = LoadState.CANCELLED;
        }
        // An expand still in progress is cancelled whatever the status, unlike the loader above.
        if(playlistExpander != null && (playlistExpander.isPending() ||
            playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisting LOADING first lets other components see isLoading as true while the
                // file is being read.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                // A missing filename produces an ERROR broadcast rather than NOT_LOADED.
                if(null == playlistFilename ||
                    "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);

                // The cancelled flag is only ever set to true. After a CANCEL, every later load on
                // this instance is therefore reported as cancelled.
                boolean gotPlaylist =
                    !(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()));
                if(gotPlaylist) {
                    // With no cancellation, a null playlist means the status is STALE, NOT_FOUND
                    // or ERROR_LOADING, and that status is sent in EXTRA_STATUS.
                    if(null != playlist) {
                        // Success
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        // Failure
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Canceled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                
                Playlist expandedPlaylist = null;
                String currentPlaylistId = (null != playlist) ? playlist.id :
                    null;
                // With no current playlist, meaning no earlier successful load, the code goes
                // straight to ERROR_EXPANDING.
                boolean error = (playlist == null);
                String saveFilename = null;
                boolean saveAfterExpanding = false;
                
                if(!error) {
                    // The four resource ids name parallel string arrays of files, titles,
                    // descriptions and track types. All four are read, so a sender must supply
                    // every one.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename still passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = 
                        !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // Checked before building, so a CANCEL that arrived while this intent waited
                    // in the queue stops the expand.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    else {
                        Resources resources = playlist != null ? getResources() : null;
                        if(null != resources) {
                            // The builder starts from the current playlist's id and metadata, so
                            // the expanded playlist keeps the same id as the loaded one.
                            playlistExpander = new PlaylistBuilder(playlist.id, playlist.name);
                            if(null != playlistExpander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.name = playlist.name;
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = playlistExpander.addTracks(
                                    files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // Catches a cancel that arrived from the main thread while the tracks were
                    // being added.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    // A null build result, or missing resources, counts as an expand error.
                    error = (expandedPlaylist == null);
                }
                
                if(!error) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Passes the expanded playlist, as the broadcast below does.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Success
                    if(null != expandedPlaylist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers get
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error, and the status moves on
                    // from EXPANDED to SAVING.
                    if(saveAfterExpanding)
                        savePlaylist(expandedPlaylist, saveFilename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // Uses whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, saveFilename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Nothing is left to do here, because onStartCommand already acted on the cancel
                // as soon as it was delivered, even while earlier intents were still queued.
                ;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which is why it can flag work that the
     * worker is doing right now. The intent is still passed to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                // The loader is not cancelled during SAVING, so a running save is left to finish.
                if(status != PlaylistStatus.SAVING && null != playlistLoader)
                    playlistLoader.state = LoadState.CANCELLED;
                if(null != playlistExpander)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Always updates both copies, the field for this instance and the preference for the static
     * status helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }
    
    /**
     * commit writes synchronously, so once setStatus returns, other components reading the
     * preferences see the new status.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
            getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if(null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if(null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
