/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every stage is recorded as a PlaylistStatus, both
 * in the volatile status field and in private SharedPreferences, so the static is* helpers can
 * read progress from any Context without binding. The static currentPlaylist is the shared
 * hand-off: the loaded and expanded broadcasts publish into it, and EXPAND and SAVE read it, so an
 * expand works on whatever the last load, expand or setCurrentPlaylist left there. Cancellation
 * arrives on the main thread in onStartCommand and only sets flags, which the worker checks once
 * its current step returns.
 */
package com.mivorio.dev641680.app723642;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a background thread and reports the results through local broadcasts.
 */
public class Radio265097_PlaylistManager extends IntentService {

    /**
     * Holds the loader for the current load and is replaced by savePlaylist for saves, so status
     * decides which job it belongs to; volatile because the main thread reads it while the worker
     * assigns it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so once a cancel arrives every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status; it is sent as EXTRA_STATUS, and SAVING stops cancel and
     * onDestroy from marking the loader cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives individual service instances and is visible to other
     * classes in the package.
     */
    private static Playlist currentPlaylist;

    private static final String action_PREFIX = "com.mivorio.dev641680.app723642.Radio265097.PlaylistManager.";

    public static final String ACTION_LOAD = action_PREFIX+"action.LOAD";
    public static final String ACTION_EXPAND = action_PREFIX+"action.EXPAND";
    public static final String ACTION_SAVE = action_PREFIX+"action.SAVE";
    public static final String ACTION_CANCEL = action_PREFIX +"action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = action_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = action_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = action_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = action_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = action_PREFIX+"broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so callers must use these constants
     * rather than build keys themselves.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev641680.app723642.PlaylistManager.extra.";

    public static final String EXTRA_STATUS = EXTRA_PREFIX +"STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX +"FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +"PLAYLIST_ID";
    /**
     * The four resource IDs name parallel string arrays of files, titles, descriptions and track
     * types used by ACTION_EXPAND; each must be supplied, because the default of 0 is not a valid
     * resource ID and getStringArray throws Resources.NotFoundException for it.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +"TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +"SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns off the staleness check; when the extra is absent, onHandleIntent
     * uses 86400000 ms, that is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +"MAX_AGE_MILLISECS";

    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev641680.app723642.Radio265097.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFERENCES_STATUS_PARAM_NAME = "STATUS";

    public Radio265097_PlaylistManager() {
        super(Radio265097_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return action_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio265097_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Passes a max age of 0, so any file that loads without failure is treated as fresh and
     * published.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio265097_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so it answers correctly even when
     * no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written; stored values always come from name(),
     * so valueOf can map them back.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFERENCES_STATUS_PARAM_NAME)) {
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFERENCES_STATUS_PARAM_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this, and they are only reached from onHandleIntent,
        // which runs after onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while the
        // worker is still busy; the intent is still passed to super, which queues it for the no-op
        // branch in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Skipped while saving so that a save in progress, which reuses the loader field,
                // is not marked cancelled.
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Applies the same rule as cancel, but only touches jobs that are still pending or
        // running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles actions passed in the Intent in an IntentService.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the work starts, so isLoadingOrExpanding reports true for its
                // whole duration.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading returns, and any of the three flags
                    // counts. A null result without cancellation still broadcasts NOT_LOADED
                    // carrying the reason, for example STALE or NOT_FOUND.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            broadcastPlaylistLoaded(filename, loadedPlaylist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails at once; broadcastError then omits the
                    // filename extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist tempPlaylist = null;
                // Takes a snapshot of the static field so that a concurrent setCurrentPlaylist
                // cannot change the source partway through.
                final Playlist intentPlaylist = currentPlaylist;
                if (intentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String intentPlaylistId = intentPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "".equals(null) is false, and then
                // reaches savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, intentPlaylistId);
                    return;
                } else if (intentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the source's id and name, so receivers can match
                        // the EXPANDED broadcast to the playlist they requested.
                        expander = new Playlist.PlaylistBuilder(intentPlaylist.id, intentPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Playback settings are copied so the expanded playlist resumes at the
                            // same track.
                            expander.repeatMode = intentPlaylist.repeatMode;
                            expander.shuffleMode = intentPlaylist.shuffleMode;
                            expander.currentIndex = intentPlaylist.currentIndex;
                            // The builder receives the four arrays in parallel, entry i of each
                            // describing the same track.
                            tempPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A null expander here means no resources were available, so tempPlaylist stays
                // null and the result is ERROR_EXPANDING; a builder cancelled during the build
                // results in CANCELLED_EXPANDING.
                if (expander == null || !expander.isCancelled()) {
                    if (tempPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before
                        // broadcastPlaylistExpanded makes it currentPlaylist.
                        notifyPlaylistRestructuring(tempPlaylist);
                        if (tempPlaylist != null) {
                            broadcastPlaylistExpanded(tempPlaylist);
                        }
                        if (saveAfterExpanding) {
                            // The save sets its own status, so after an expand and save the
                            // persisted status is SAVED or ERROR_SAVING rather than EXPANDED.
                            savePlaylist(tempPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, intentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, intentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh; otherwise it returns null and
     * leaves the reason in status. A cancelled load leaves status at LOADING for onHandleIntent to
     * turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timeMark = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // A negative elapsed time means the file's timestamp lies in the future, and
                    // that is also treated as stale. For example, with maxAge 86400000 and a
                    // timestamp 90000000 ms old, elapsed is greater than maxAge, so the result is
                    // STALE.
                    long elapsedTime = timeMark - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillisecs)) {
                        // if file is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // if file is recent enough
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the LOADED broadcast publishes the playlist
                        // into currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException nf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader stored in the shared field; status is set to SAVING
     * first, so a cancel arriving meanwhile leaves the save alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void notifyPlaylistRestructuring(Playlist playlist) {
        AudioService.onPlaylistExpanded(playlist);
    }

    /**
     * Updates the field and the preferences together, so the instance's own view and what other
     * components read do not drift apart.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PLAYLIST_MANAGER_PREFERENCES_STATUS_PARAM_NAME, status);
    }

    private void persistStatus(String parameterName, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(parameterName, value.name());
                // commit writes synchronously, so the new status is readable as soon as setStatus
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sending, so receivers calling getCurrentPlaylist already see the new
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that caused the error, for example NOT_FOUND or CANCELLED_EXPANDING;
        // filename and playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
