/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread and reports
 * each outcome as a local broadcast. Each job records its progress as a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll it through isLoading,
 * isExpanding and isSaving without binding to the service. A loaded or expanded playlist is kept
 * in a static cache, which later expand and save jobs take as their input, so a load or an earlier
 * expand has to fill the cache first. Cancel requests are handled on the main thread in
 * onStartCommand by flagging the loader and builder that the worker thread is using.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Shoutcastradio_1587981912_9767f96438_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the persisted status; readStatus and saveStatus must
     * both use it for the static queries to see what the worker wrote.
     */
    private static final String PREFS_NAME = "com.mivorio.dev641680.app723642.Shoutcastradio_1587981912_9767f96438.PlaylistManager";
    private static final String PACKAGE_PREFIX = "com.mivorio.dev641680.app723642.Shoutcastradio_1587981912_9767f96438.PlaylistManager.";
    /**
     * Extra keys use this shorter prefix rather than PACKAGE_PREFIX, so receivers should read
     * extras through the public EXTRA_ constants instead of building keys themselves.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev641680.app723642.PlaylistManager.";

    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String STATUS_PREF_NAME = "STATUS";

    /**
     * Static, so it outlives a single service instance; it is written just before the loaded and
     * expanded broadcasts go out, so receivers can fetch the playlist with getCachedPlaylist, and
     * it is the input for expand and save jobs.
     */
    private static Playlist cachedPlaylist;
    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    /**
     * Reads the persisted value rather than the field, so it reflects the last status written by
     * any instance; EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand may end by saving its result.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has ever been written; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_PREF_NAME)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Starts this service to load the playlist in the background. If
     * the service is already performing a task this action will be queued.
     * <p/>
     * Other components can listen for a BROADCAST_PLAYLIST_LOADED if playlist successfully loaded
     * or BROADCAST_PLAYLIST_NOT_LOADED or BROADCAST_ERROR if not
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1587981912_9767f96438_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Shoutcastradio_1587981912_9767f96438_PlaylistManager() {
        super("Shoutcastradio_1587981912_9767f96438_PlaylistManager");
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this manager, so it must be set before any intent
        // is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving because savePlaylist reuses the loader field for the
        // write; the builder is cancelled in any state.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called in a worker thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit defaults to 86400000 ms, which is 24 hours;
            // createLoadIntent always sends 0 instead.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty filename ends the job with ERROR_LOADING before any loader is
            // created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);
            // Any of three cancel signals wins over the result, so even a successfully loaded
            // playlist is dropped and reported as an error with CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                // A null result carries the status loadPlaylist left behind, such as STALE,
                // NOT_FOUND or ERROR_LOADING, and is sent as not-loaded rather than as an error.
                if (playlist == null) {
                    broadcastPlaylistNotLoaded(filename, status);
                } else {
                    broadcastPlaylistLoaded(filename, playlist);
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            String playlistId = null;
            int fileResId = 0;
            int titleResId = 0;
            int descriptionResId = 0;
            int trackTypeResId = 0;
            String saveAfterExpandingFilename;
            boolean saveAfterExpanding;
            Playlist playlist;

            // Expanding works on the cached playlist from an earlier load or expand; with an empty
            // cache the job ends with ERROR_EXPANDING.
            Playlist source = cachedPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                playlistId = source.id;

                fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when the flag extra is true and the filename is not empty; a
                // missing filename (null) passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                saveAfterExpanding = !"".equals(saveAfterExpandingFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // Catches a cancel that arrived before the builder existed; a cancel during building
            // is caught afterwards through builder.isCancelled.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else {
                playlist = buildPlaylist(source, fileResId, titleResId, descriptionResId, trackTypeResId);
            }

            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);

            } else if (playlist != null) {
                // AudioService is told first, then the broadcast replaces the cache with the
                // expanded playlist, and only then is that expanded playlist saved if requested.
                setStatus(PlaylistStatus.EXPANDED);
                // The listener is given the expanded result, not the source playlist.
                AudioService.onPlaylistExpanded(playlist);

                broadcastPlaylistExpanded(playlist);

                if (saveAfterExpanding) {
                    savePlaylist(playlist, saveAfterExpandingFilename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever is in the static cache; when it is null savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = getCachedPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, ahead of any queued job, so it can
        // reach a job currently running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (status != PlaylistStatus.SAVING && loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels again whichever loader or
            // builder is still running or pending.
            stopSelf();
        }

        // Passing the cancel intent to super still queues it, and onHandleIntent ignores it there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The expanded playlist keeps the source id, name, description, author and image URL and takes
     * its tracks from four string-array resources; it returns null when getResources gives null.
     */
    private Playlist buildPlaylist(Playlist source, int playlistFileResId, int playlistTitleResId, int playlistDescriptionResId, int playlistTrackTypeResId) {
        Playlist playlist = null;

        Resources resources = getResources();
        if (resources == null) {
            return playlist;
        }

        // Assigned to the field before building so onStartCommand and onDestroy can cancel it
        // mid-build.
        builder = new Playlist.PlaylistBuilder(source.id, source.name);
        if (builder == null) {
            return playlist;
        }

        // Each id must name a string-array resource; an intent missing one of the extras supplies
        // 0 here.
        String[] tracks = resources.getStringArray(playlistFileResId);
        String[] titles = resources.getStringArray(playlistTitleResId);
        String[] descriptions = resources.getStringArray(playlistDescriptionResId);
        String[] trackTypes = resources.getStringArray(playlistTrackTypeResId);

        builder.description = source.description;
        builder.author = source.author;
        builder.imageUrl = source.imageUrl;

        playlist = builder.addTracks(tracks, titles, descriptions, trackTypes).build();

        return playlist;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field so a cancel request can mark it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            if (loader != null) {
                // Taken before load, so the age is measured from when the request started rather
                // than when reading ended.
                long startFetch = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // With maxAge 86400000 and a timestamp 90000000 ms before startFetch, age is
                    // 90000000, above the limit, so the status becomes STALE and null is returned;
                    // a timestamp later than startFetch gives a negative age and is also stale.
                    long age = startFetch - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;

                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Bad input is reported without creating a loader, so a loader from an earlier job stays
        // in the field.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null); 
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping the playlist; while status is SAVING,
        // onStartCommand and onDestroy leave it uncancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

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

    /**
     * The field serves this instance and the cancel logic; the preferences copy serves the static
     * status queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_NAME, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        if (prefEditor == null) {
            return;
        }

        prefEditor.putString(name, status.name());
        // commit writes synchronously on the worker thread, so the new status is stored before the
        // broadcast that follows it goes out.
        prefEditor.commit();
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The cache is set before sending so a receiver handling the broadcast can already read
        // the playlist through getCachedPlaylist.
        cachedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS is taken from the status field, not from the status parameter.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with the loaded broadcast, the cache is updated before sending, so it now holds the
        // expanded playlist.
        cachedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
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
        // The status comes from the field, so callers set the error status before calling;
        // filename and playlist id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
