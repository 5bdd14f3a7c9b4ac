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
 * An {@link IntentService} subclass for loading, expanding and saving playlists using playlist files.
 * A running load or expansion can be cancelled with the cancel action.
 */
public class Radio238092_PlaylistManager extends IntentService {

    public static String getPrefix() {
        return "com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.";
    }

    /**
     * Returns true if the {@link Radio238092_PlaylistManager} is expanding a playlist, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // EXPANDING counts as both loading and saving, because an expansion replaces the current
        // playlist and may save it afterwards.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the {@link Radio238092_PlaylistManager} is loading or expanding a playlist, false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the {@link Radio238092_PlaylistManager} is saving or expanding a playlist, false otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the current playlist in the {@link Radio238092_PlaylistManager}. This is set to the loaded or
     * expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The current playlist in the manager.
     */
    private static Playlist currentPlaylist;

    /**
     * The current status of the Playlist Manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader used to load and save playlist files.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander used to expand playlist files.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Local broadcast manager used to keep other local components aware of operations that have completed
     * e.g. playlist loaded, playlist expanded and playlist saved.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True if a load or expand operation has been cancelled. This is set in response to the cancel action.
     */
    private volatile boolean cancelled;

    public Radio238092_PlaylistManager() {
        super("Radio238092_PlaylistManager");
    }

    /**
     * Sets the current playlist to the specified playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The max age is set to 0 so a playlist loaded through this intent is never reported as stale,
     * overriding the one day default read in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.action.LOAD", null, context, Radio238092_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        // Create the broadcast manager for broadcasting messages to all local listeners.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save must finish even while the service is being destroyed, so the loader is only
     * cancelled when the status is not SAVING. The expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel a running load unless a save is in progress, and cancel any running expansion.
        if (status != PlaylistStatus.SAVING) {
            // Conditionally cancel loader.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Conditionally cancel expander.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The status is kept both in memory for this instance and in shared preferences, so the static
     * query methods can read it without a service instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored string is
     * not a PlaylistStatus name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The cancel action is handled here rather than in onHandleIntent because onStartCommand runs
     * on the main thread immediately, while onHandleIntent would queue it behind the running work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for cancel action.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel any load or expansion in progress.
                cancelled = true;
                // Cancel loader, unless it is saving.
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // Cancel expander.
                if (expander != null) {
                    expander.cancel();
                }
                // Stop this service.
                stopSelf();

            }
        }
        // Every intent, including cancel, is still passed to the superclass and so reaches
        // onHandleIntent, where the cancel action matches no branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
                // Playlist files expire by default after one day.
                long maxAge = intent.getLongExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    // A missing filename is an error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The result is only broadcast if neither the cancel action nor the loader or
                // expander reported cancellation while loading ran; otherwise the status becomes
                // CANCELLED_LOADING and an error is broadcast.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        // Dispatch broadcast
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.action.EXPAND".equals(action)) {
                // The playlist being expanded is whatever is current at this point; it must be
                // loaded or set first, or the expansion fails with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                final String playlistId = playlist.id;
                // Get the four resource arrays needed for converting the playlist file into links, titles, descriptions and track types.
                int fileRes = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesRes = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", 0);
                int categories = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesRes = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
                boolean save = false;
                // A null filename passes this check, but savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {

                                String[] files = resources.getStringArray(fileRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descriptions = resources.getStringArray(categories);
                                String[] types = resources.getStringArray(trackTypesRes);
                                // Copy header info from current playlist into the new one about to be expanded, so it persists unchanged.
                                expander.shuffleMode = playlist.shuffleMode;
                                expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                }
                // Cancellation of the expander is checked after building, because the cancel
                // action can arrive from the main thread while tracks are being added.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the audio service with the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Dispatch broadcast
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns null if the file is cancelled, failed, stale, missing or unreadable; each case
     * except cancellation also stores a matching status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The current time is taken before loading, so the age is measured from when the
                // load started.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    // Check if the playlist is stale.
                    long age = timestamp - loader.timestamp;
                    // A max age of 0 or less disables the staleness check. A negative age means
                    // the file's timestamp is in the future, which is also treated as stale; for
                    // example, with the default max age of 86400000 ms, a file saved 90000000 ms
                    // ago is stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // The playlist is older than the maximum age, so it is reported as stale and not returned.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist hasn't expired and can be loaded from the file.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // The playlist file couldn't be found.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Saving uses a fresh loader built from the playlist. This replaces the loader field, so a
     * later cancel action targets the save loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Send broadcast to caller to indicate the playlist save has failed because the playlist or filename is null or empty.
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            // Do not stop this operation in response to the service being stopped (onDestroy).
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Send broadcast to caller to indicate the playlist has been saved.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // Send broadcast to caller to indicate the playlist save has failed because of an exception.
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The STATUS extra carries the status current at the time of the call, so callers set the
     * failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev641680.app723642.Radio238092.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }
}
