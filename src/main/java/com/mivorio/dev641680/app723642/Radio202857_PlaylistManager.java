/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action string. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static isLoading, isExpanding and isSaving
 * helpers can read it from any ContextWrapper. Results go out as local broadcasts. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which a later EXPAND or SAVE request
 * takes as its input, so a load normally comes before them. A CANCEL intent is caught in
 * onStartCommand, on the main thread, and flags the running loader or builder.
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

public class Radio202857_PlaylistManager extends IntentService {

    /**
     * Set from onStartCommand on the main thread and read in onHandleIntent on the worker thread,
     * hence volatile; once set it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the last value given to setStatus; onDestroy and onStartCommand check it against
     * SAVING before cancelling the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a single service instance and can be read through getCurrentPlaylist;
     * replaced when a load or expand is broadcast, and read as input by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the most recent loader, whether it was made for loading or for saving, so the cancel
     * paths can reach it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Radio202857_PlaylistManager() {
        super("Radio202857_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds a LOAD request; the max age of 0 turns off the staleness check in loadPlaylist, so
     * any file that loads without failing is accepted however old it is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.action.LOAD", null, context, Radio202857_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal; commit
     * writes synchronously on the calling thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked CANCELLED unless the status is SAVING, so
        // a save in progress is left to finish its write.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs onHandleIntent for one intent at a time, so a CANCEL queued behind a
        // long load would arrive too late; checking it here, on the main thread, lets it reach the
        // loader and builder while they work. The intent still goes to super and is queued, and
        // onHandleIntent then does nothing with it.
        if (intent != null && "com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (status != PlaylistStatus.SAVING && loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms, one day, when the extra is absent; buildLoadIntent
                // always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist returned by a load
                    // that was cancelled late is still reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Reached with a null result; the status set inside loadPlaylist, such as
                        // STALE, NOT_FOUND or ERROR_LOADING, travels in the broadcast as its name.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if ("com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is kept apart so error broadcasts sent after building can still name the
                // source playlist.
                final String receivedPlaylistId = playlist.id;

                // The four extras default to 0; each must name a string-array resource, and the
                // four arrays are passed together to addTracks.
                final int filesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
                // Saving is asked for only when the flag is true and the filename is not empty; a
                // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the long addTracks call so a CANCEL arriving
                        // meanwhile can call cancel on it.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copies the source playlist's name, description and image URL onto
                            // the builder so the expanded playlist keeps them.
                            expander.name = playlist.name;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;

                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation wins over a built playlist, which is then dropped without being
                // broadcast or stored.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, receivedPlaylistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This gets the expanded playlist, as do the broadcast and currentPlaylist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist);
                    if (saveAfterExpanding) {
                        // Runs on this same worker thread, so the save completes before the next
                        // queued intent is handled; status moves from EXPANDED to SAVING, then to
                        // SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, receivedPlaylistId);
                }
            } else if ("com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was last loaded or expanded; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load so the file's age is measured from when loading
                // began.
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: startTime 100,000,000 and timestamp 20,000,000 give age 80,000,000,
                    // under the one-day default of 86,400,000, so the playlist is fresh. A
                    // timestamp after startTime gives a negative age and counts as stale, and a
                    // maxAgeMillis of 0 or less skips the check entirely.
                    final long age = startTime - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the load here, before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.isFailed()) {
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

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping the playlist, so the cancel paths see it;
        // while status is SAVING they leave it alone.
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
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is set before sending so receivers that call getCurrentPlaylist get
            // this playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist receivedPlaylist) {
        if (receivedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            setCurrentPlaylist(receivedPlaylist);
            intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", receivedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app723642.Radio202857.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status name says which operation failed and how; FILENAME and PLAYLIST_ID are added
        // only when given, so receivers must treat both as optional.
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(final String name, final PlaylistStatus value) {
        // Same preferences file name as readStatus, so the static readers see what is written
        // here; MODE_PRIVATE keeps it to this app.
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev641680.app723642.Radio202857.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too, so callers wait while the playlist is still being
        // built.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // Returns true for SAVING and also for EXPANDING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(final ContextWrapper context) {
        // Without a stored STATUS key, as before the first request, the result is UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev641680.app723642.Radio202857.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // writeStatus stores only names from value.name().
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
}
