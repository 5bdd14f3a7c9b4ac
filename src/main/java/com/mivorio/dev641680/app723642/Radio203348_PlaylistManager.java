/*
 * Runs playlist load, expand and save requests as an IntentService, handling one queued intent at
 * a time on a worker thread and reporting each outcome through in-process local broadcasts. A load
 * reads a file into a Playlist, rejects it when it is too old, and publishes it in the static
 * loadedPlaylist. An expand rebuilds that playlist from string-array resources and replaces it,
 * and a save writes it out. Each step records a PlaylistStatus both in memory and in
 * SharedPreferences, so static helpers such as isLoading can answer from any ContextWrapper.
 * Cancel requests are acted on in onStartCommand, ahead of the queue, through volatile fields that
 * the worker also reads.
 */
package com.mivorio.dev641680.app723642;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class Radio203348_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share one stem, but extras use a separate prefix, so receivers must
     * build their keys from these constants.
     */
    private final static String BROADCAST_ACTION_PREFIX = "com.mivorio.dev641680.app723642.Radio203348.PlaylistManager.broadcast.",
            ACTION_PREFIX = "com.mivorio.dev641680.app723642.Radio203348.PlaylistManager.action.",
            BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED",
            BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR",
            EXTRA_PREFIX = "com.mivorio.dev641680.app723642.PlaylistManager.extra.",
            EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
            EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
            ACTION_LOAD = ACTION_PREFIX + "LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "EXPAND",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", ACTION_SAVE =
            ACTION_PREFIX + "SAVE", ACTION_CANCEL = ACTION_PREFIX + "CANCEL",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * The worker writes this in loadPlaylist and savePlaylist, and the main thread reads it in
     * onStartCommand and onDestroy, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel intent and never cleared in this instance, so once it is true, every
     * later load or expand that this instance handles ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last stored status. Its name goes into EXTRA_STATUS on error and
     * not-loaded broadcasts, and the cancel paths check it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so it survives between intents and service instances. It is filled by broadcast after
     * a load, by broadcastPlaylistExpanded after an expand, or by setLoadedPlaylist, and the
     * expand and save actions read it as their input.
     */
    private static Playlist loadedPlaylist;

    public Radio203348_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio203348_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a load started this way
     * accepts any timestamp; without this extra, onHandleIntent uses a default of one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio203348_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null for every outcome except a fresh load, and the reason is left in status. A
     * cancelled load sets no status here and leaves LOADING in place for onHandleIntent to
     * replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request ran.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with the default maxAgeMillis of 86,400,000 and a timestamp
                    // 90,000,000 ms before now, the age exceeds the limit and the result is STALE.
                    // A timestamp later than now gives a negative age and is also STALE.
                    long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0L) {
                        if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation and
                    // before broadcast sets loadedPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (java.io.FileNotFoundException e) {
                // Caught before IOException because it is a subclass of it, so a missing file
                // reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A common stem of the action and broadcast names, but not of the extra keys.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev641680.app723642.Radio203348.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename produces ERROR_SAVING and an error broadcast
     * before the loader is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While status is SAVING, onStartCommand and onDestroy do not mark the loader cancelled,
        // so a save in progress is left to finish.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the in-memory and stored copies in step, because the static is* queries read only the
     * stored one.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev641680.app723642.Radio203348.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit writes synchronously, so another component that reads the status right
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus ps = readStatus(c);
        if (ps == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts here and also in isSaving, so both report true while an expand runs.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus ps = readStatus(c);
        if (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus ps = readStatus(c);
        if (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Falls back to UNKNOWN when nothing is stored yet. Stored strings come from storeStatus as
     * enum names, which valueOf maps back.
     */
    private static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(
                "com.mivorio.dev641680.app723642.Radio203348.PlaylistManager", 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name
                        ()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast method sends through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leaves the loader alone while status is SAVING, matching the cancel path in
        // onStartCommand.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status stays LOADING for the whole load, which lets other components see it
                // through isLoading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist;
                // A null or empty filename skips loadPlaylist and ends with ERROR_LOADING and an
                // error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A cancel can arrive on the main thread while loadPlaylist runs. Any of these
                // three flags turns the result into CANCELLED_LOADING even if a playlist was read,
                // and loadedPlaylist then stays unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled
                        ())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    // broadcast chooses PLAYLIST_LOADED or PLAYLIST_NOT_LOADED depending on
                    // whether the playlist is null.
                    broadcast(filename, playlist);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Resources res;
                // Read once into a local, so a later change to the static field cannot affect this
                // run.
                Playlist loaded = loadedPlaylist;
                if (loaded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String loadedId, playlistId;
                loadedId = loaded.id;
                // Each extra is the id of a string-array resource, and 0 is used when the extra is
                // absent.
                final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving regardless of the flag. A null filename does
                // not, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    playlistId = loadedId;
                    broadcastError(null, playlistId);
                    return;
                } else {
                    playlistId = loadedId;
                    if (loaded != null && (res = getResources()) != null) {
                        // The builder keeps the loaded playlist's id and name and copies its
                        // description, author and image URL, so only the tracks come from the
                        // resources.
                        expander = new Playlist.PlaylistBuilder(loaded.id, loaded.name);
                        if (expander != null) {
                            String[] filesArray = res.getStringArray(files), titlesArray = res
                                    .getStringArray(titles), descriptionsArray = res
                                    .getStringArray(descriptions), trackTypesArray = res
                                    .getStringArray(track_types);
                            expander.description = loaded.description;
                            expander.author = loaded.author;
                            expander.imageUrl = loaded.imageUrl;
                            playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray,
                                    trackTypesArray).build();
                        }
                    }
                }
                // Checked after build because a cancel from onStartCommand can call
                // expander.cancel while tracks are being added.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed on here, the same one that replaces
                        // the loaded one in the broadcast below.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds, which is the expanded playlist if an expand
                // ran after the last load.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while the worker is busy, so cancelling here
        // reaches a running load or expand. The intent is still passed to super and queued, and
        // onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (status != PlaylistStatus.SAVING && loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy cancelling the loader
            // and expander again if they are still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On success the playlist also becomes loadedPlaylist. On failure the status name, for example
     * STALE or NOT_FOUND, tells receivers why.
     */
    private void broadcast(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the loaded playlist, so later expand and save requests work on the expanded
        // one.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

}
