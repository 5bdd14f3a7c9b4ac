/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time. Results go out as local broadcasts, and each status change is also written to
 * SharedPreferences so the static query helpers can read it without a service instance. The static
 * currentPlaylist is shared state: a successful load or expand replaces it, and both EXPAND and
 * SAVE read it, so a load or setCurrentPlaylist must come first. CANCEL is handled in
 * onStartCommand on the main thread, so it can reach a loader or builder that the worker is still
 * using.
 */
package com.mivorio.dev641680.app723642;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Callers start it with ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL intents and
 * listen for the BROADCAST_* actions through LocalBroadcastManager.
 */
public class Radio264179_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev641680.app723642.Radio264179.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev641680.app723642.PlaylistManager.";
    /**
     * Preferences file shared by the instance writer saveStatus and the static reader readStatus,
     * so both see the same STATUS key.
     */
    private static final String PREFS_NAME = "com.mivorio.dev641680.app723642.Radio264179.PlaylistManager";

    // Intent actions
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Extra keys
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance and is visible to the static getters; it is
     * replaced only on a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by ACTION_CANCEL and checked by the LOAD and EXPAND branches of onHandleIntent.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio264179_PlaylistManager() {
        super("Radio264179_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness test in loadPlaylist, which only applies when the
     * limit is above 0. By contrast, an intent without this extra gets the 24-hour default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String externalFilename) {
        // Load the playlist with no age limit
        Intent i = new Intent(ACTION_LOAD, null, context, Radio264179_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, externalFilename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return i;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale. Each case
     * except cancelled sets its own status.
     */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillisecs) {
        Playlist result = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before loading, so time spent reading the file does not add to the
                // measured age.
                long referenceTime = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    // Example: with a limit of 86,400,000 ms, a file stamped 90,000,000 ms earlier
                    // is STALE. A negative age, meaning the timestamp is later than the reference
                    // time, is also treated as STALE.
                    long fileAge = referenceTime - fileLoader.timestamp;
                    if (maxPlaylistAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxPlaylistAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!fileLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to
     * ERROR_SAVING with an error broadcast. A success broadcast is sent only after save returns
     * without an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Both copies matter: the field feeds broadcastError and the cancel checks, and the stored
     * copy feeds isLoading, isSaving and isExpanding.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before the worker
                // continues to the next step.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the failure status before calling this.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Reads the stored status rather than an instance field, so it works from any ContextWrapper
     * even while no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and it also counts as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A missing key yields UNKNOWN. A stored string that is not a PlaylistStatus constant name
     * makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left alone. A loader that is loading, or saving under any other
        // status, is marked cancelled directly through its state field.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60000 is 86,400,000 ms and applies only when the intent
                // has no max-age extra.
                final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60000); // Max playlist age defaults to 24 hours
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                    // Because && binds tighter than ||, this is true when the cancel flag is set,
                    // when the loader was cancelled, or when any builder held by this instance was
                    // cancelled. Each of these ends in CANCELLED_LOADING.
                    if (cancelled || fileLoader != null && fileLoader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Reached for NOT_FOUND, STALE or ERROR_LOADING. The status set by
                        // loadPlaylist travels in EXTRA_STATUS, so receivers can tell these cases
                        // apart.
                        if (loadedPlaylist == null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            if (loadedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist changes only on this success path; a failed
                                // load leaves the previous one in place.
                                currentPlaylist = loadedPlaylist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String originalPlaylistID = null;
                String filename = null;
                boolean save = false;
                // Copied into a local so the rest of the expansion uses one playlist, even if the
                // static field is replaced meanwhile.
                Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (originalPlaylist != null) {
                    originalPlaylistID = originalPlaylist.id;
                    // All four resource IDs default to 0, and getStringArray throws
                    // Resources.NotFoundException for an ID it cannot find, so callers must supply
                    // every one.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag plus a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the original's id, name, description,
                            // image URL, author and link, and takes its tracks from the four
                            // resource arrays.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expander.description = originalPlaylist.description;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.author = originalPlaylist.author;
                                expander.link = originalPlaylist.link;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A cancelled builder takes precedence over any playlist it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistID);
                } else {
                    if (expandedPlaylist != null) {
                        // Order: status EXPANDED, AudioService notified, shared playlist replaced
                        // and broadcast, then the optional save. The save moves the status on to
                        // SAVED or ERROR_SAVING and sends its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently shared; if none exists, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // A loader is not cancelled while the status is SAVING, so a save in progress can
                // finish.
                if (status != PlaylistStatus.SAVING && fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which again cancels any loader or
                // builder that is still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
