/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by intent
 * action, and each branch records its progress through setStatus. setStatus keeps the value in a
 * volatile field and also in a private SharedPreferences file, so the static queries such as
 * isLoading can read progress from any Context. The static currentPlaylist holds the last loaded
 * or expanded playlist and is the input to expand and save. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the loader or builder the worker may be using.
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

public class Shoutcastradio_1619697120_344d75bfb9_PlaylistManager extends IntentService {
    private static final String INTENT_PREFIX = "com.mivorio.dev641680.app723642.Shoutcastradio_1619697120_344d75bfb9.PlaylistManager.";
    private static final String LOAD_ACTION = INTENT_PREFIX + "action.LOAD";
    private static final String SAVE_ACTION = INTENT_PREFIX + "action.SAVE";
    private static final String EXPAND_ACTION = INTENT_PREFIX + "action.EXPAND";
    private static final String CANCEL_ACTION = INTENT_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_LOADED_BROADCAST = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = INTENT_PREFIX + "broadcast.ERROR";
    /**
     * Extras use a prefix that differs from INTENT_PREFIX, so senders and receivers must use these
     * constants rather than rebuild the names.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev641680.app723642.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Drops the trailing dot from INTENT_PREFIX to name the SharedPreferences file that stores the
     * status.
     */
    private static final String SETTINGS_FILE = INTENT_PREFIX.substring(0, INTENT_PREFIX.length() - 1);
    private static final String SETTING_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save so that a cancel from the main thread reaches the loader
     * currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Only onStartCommand sets this, and it is never reset to false, so one cancel affects every
     * later request this service instance handles.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    public Shoutcastradio_1619697120_344d75bfb9_PlaylistManager() {
        super("Shoutcastradio_1619697120_344d75bfb9_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(LOAD_ACTION, null, context, Shoutcastradio_1619697120_344d75bfb9_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a stored playlist however old it is, instead of
        // the 24-hour default used when the extra is absent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns a playlist only when the status ends as FRESH; every other outcome returns null and
     * leaves the reason in status for the caller to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();

        if (loader == null) return null;

        Playlist playlist = null;

        try {
            long startTime = System.currentTimeMillis();
            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.isFailed()) {
                // Example: with maxAge 86,400,000 (24 hours) and a stored timestamp 25 hours
                // before startTime, age is 90,000,000, which exceeds maxAge, so the result is
                // STALE and null. A negative age, meaning a timestamp in the future, is also
                // treated as STALE.
                long age = startTime - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    com.mivorio.dev641680.app723642.AudioService.onPlaylistLoaded(playlist);
                }
            } else {
                setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    public static String getIntentPrefix() {
        return INTENT_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails without touching any file, and the
        // error broadcast carries no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the loader is replaced, so a cancel that arrives during the
            // write sees SAVING and leaves this loader alone.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) return;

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

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so once this returns, another component calling getStatus
        // reads the new value.
        saveStatus(SETTING_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);

        if (settings == null) return;

        final SharedPreferences.Editor editor = settings.edit();

        if (editor == null) return;

        editor.putString(key, status.name());
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which failure happened from the status name; the filename and id are
        // added only when they are known.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as both loading and saving, because an expand can be followed by a save
        // in the same request.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads only the persisted value, so it works without a live service instance and gives
     * UNKNOWN if nothing was ever stored. Enum.valueOf throws if the stored text is not a constant
     * name.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, MODE_PRIVATE);
        if (settings != null && settings.contains(SETTING_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so broadcasts depend on onCreate having run
        // first.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving so that a file write is not interrupted. Pending
        // or running loads and builds are marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked even when a playlist came back, so a cancel seen on
                    // the flag, the loader or a builder from an earlier expand turns a successful
                    // load into a CANCELLED_LOADING error.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on this success path, so failed loads
                            // keep the previous playlist available for expand and save.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy of currentPlaylist, the playlist being expanded, so the whole
                // branch works on one base even if the static field changes.
                final Playlist basePlaylist = currentPlaylist;
                Playlist playlist = null;

                if (basePlaylist != null) {
                    final String basePlaylistId = basePlaylist.id;
                    // All four resource ids must name string arrays; the builder takes matching
                    // entries from the four arrays, one for each track.
                    int resfiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int restitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resdescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int restracktypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving here; a null filename passes this test and
                    // is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // The new playlist keeps the base playlist's id, name, description,
                            // image and author, so receivers can match it to the one it replaces.
                            builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);

                            if (builder != null) {
                                String[] files = res.getStringArray(resfiles);
                                String[] titles = res.getStringArray(restitles);
                                String[] descriptions = res.getStringArray(resdescriptions);
                                String[] trackTypes = res.getStringArray(restracktypes);
                                builder.description = basePlaylist.description;
                                builder.imageUrl = basePlaylist.imageUrl;
                                builder.author = basePlaylist.author;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that reaches the builder during build() is reported as
                    // CANCELLED_EXPANDING even if a playlist was produced.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist before currentPlaylist
                            // is replaced.
                            com.mivorio.dev641680.app723642.AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs after the expanded broadcast, so status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if nothing has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (CANCEL_ACTION.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // loader or builder still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
