/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a saved playlist
 * file, expanding the current playlist with tracks taken from string-array resources, and saving a
 * playlist to a file. Each step changes a status that is held in a volatile field and also written
 * to SharedPreferences, so other components can call the static isLoading, isSaving and
 * isExpanding methods without a reference to the service. A loaded or expanded playlist is kept in
 * a static field, passed to AudioService, and announced by local broadcast; failures are announced
 * with the status name attached. Cancel intents are handled in onStartCommand on the main thread,
 * which marks the running loader or builder as cancelled; the worker checks those flags once the
 * job returns.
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

public class Radio205138_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it through setStatus, while onStartCommand and
     * onDestroy read it on the main thread to decide whether a save is in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by every load and every save. Cancel and onDestroy mark it CANCELLED only while
     * status is not SAVING, so a save that has started runs to the end.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a cancel intent on the main thread and read by the worker after loadPlaylist returns
     * and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance, which IntentService stops once its queue is
     * empty. A successful load or expand sets it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private static final String PREFS_NAME = "com.mivorio.dev641680.app723642.Radio205138.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.mivorio.dev641680.app723642.Radio205138.PlaylistManager.";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev641680.app723642.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Used only when a LOAD intent lacks the max-age extra (86400000 ms is 24 hours).
     * createLoadIntent always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Mode 0 is MODE_PRIVATE. commit() writes synchronously, so the new value can be read back by
     * readStatus as soon as setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every status change goes through here, so the in-memory field and the stored copy stay the
     * same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * EXPANDING counts as busy here and also in isSaving, because an expansion may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus storedStatus = readStatus(context);
        return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus storedStatus = readStatus(context);
        return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = readStatus(context);
        return (storedStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null until a load, an expansion or setCurrentPlaylist has stored a playlist in this
     * process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Radio205138_PlaylistManager() {
        super("Radio205138_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio205138_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save is not cut off when the service is
        // destroyed. A builder that is still running is cancelled.
        if (status != PlaylistStatus.SAVING && (loader != null && (loader.isLoading() || loader.isSaving()))) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel acts at
        // once on the job that is running instead of waiting behind it. The cancel intent is still
        // passed to super and queued, and onHandleIntent does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // Stored before the extras are read, so isLoading reports true for the whole job.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty filename fails at once with ERROR_LOADING, and no loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load returns. A cancel during loading makes loadPlaylist set
                // ERROR_LOADING first, and this branch then replaces it with CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            // Fire broadcast
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the new current playlist
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Fire broadcast
                        final Intent broadcast = new Intent();
                        // The status extra gives the reason loadPlaylist recorded: NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            final Playlist unpopulatedPlaylist = currentPlaylist;
            if (unpopulatedPlaylist != null) {
                // Load the files and titles XML arrays from resources
                Playlist playlist = null;
                final String currentPlaylistId = unpopulatedPlaylist.id;
                // A missing id defaults to 0, and getStringArray then throws
                // Resources.NotFoundException, so callers must supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Should the expanded playlist be saved?
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save needs the flag to be true and the filename not to be empty. A null
                // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before the build started ends the job here, and
                // currentPlaylist is left unchanged.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unpopulatedPlaylist.id);
                    return;
                } else if (unpopulatedPlaylist != null) { // cancelled ==
                    // false
                    final Resources resources = getResources();
                    if (resources != null) { // cancelled == false
                        // Kept in a field so that a cancel on the main thread can reach it while
                        // addTracks and build run.
                        builder = new Playlist.PlaylistBuilder(unpopulatedPlaylist.id,
                                unpopulatedPlaylist.name);
                        if (builder != null) { // cancelled == false
                            final String[] fileUris = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descs = resources.getStringArray(descsResId);
                            final String[] types = resources.getStringArray(typesResId);
                            // Expand now
                            builder.description = unpopulatedPlaylist.description;
                            builder.author = unpopulatedPlaylist.author;
                            builder.imageUrl = unpopulatedPlaylist.imageUrl;
                            playlist = builder
                                    .addTracks(fileUris, titles, descs, types).build();
                        }
                    }
                }
                // A builder that was cancelled reports CANCELLED_EXPANDING, even if build still
                // returned a playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, before currentPlaylist is
                        // replaced with it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Fire broadcast
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the new current playlist
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Should the expanded playlist be saved?
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else {
                // There is no current playlist to expand, so a load or setCurrentPlaylist has to
                // come first.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If there is no current playlist, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH. Every other path returns null and
     * records NOT_FOUND, STALE or ERROR_LOADING for the caller to broadcast.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillisecs) {

        Playlist playlist = null;

        // Kept in the field so that cancel and onDestroy can mark it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when this job started.
                final long startTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader cancelled during load ends here as ERROR_LOADING. onHandleIntent then
                // reports it as CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Is saved playlist too old?
                    final long playlistAgeMillisecs =
                            startTimeMillisecs - loader.timestamp;
                    // A maxAgeMillisecs of 0 disables the age check
                    if (maxAgeMillisecs > 0
                            && (playlistAgeMillisecs < 0
                                    || playlistAgeMillisecs > maxAgeMillisecs)) {
                        // Saved playlist is too old
                        playlist = null;
                        // Example: with a max age of 86400000 and a saved timestamp 90000000 ms
                        // before the start time, the age is 90000000, which exceeds the limit, so
                        // the playlist is stale. A timestamp later than the start time gives a
                        // negative age and is also stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Update status
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Update AudioService with the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader and stores it in the field while status is SAVING, so
     * cancel and onDestroy leave the save running. A null playlist, or a null or empty filename,
     * skips writing and ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveOk = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            saveOk = true; // initially
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so after this point isCancelled checks in
            // onHandleIntent refer to the saver.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                } catch (IOException e) {
                    saveOk = false;
                    e.printStackTrace();
                }
            } else {
                saveOk = false;
            }
        } else {
            saveOk = false;
        }
        if (saveOk) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries only the filename. Receivers read the saved playlist through getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
        // Fire broadcast
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before this. The
     * filename and playlist id extras are added only when they are not null, so EXPAND errors
     * carry an id and LOAD or SAVE errors carry a filename.
     */
    private void broadcastError(String filename, String playlistId) {
        // Fire broadcast
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
