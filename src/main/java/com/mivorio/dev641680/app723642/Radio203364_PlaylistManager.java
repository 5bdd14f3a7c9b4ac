/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent picks the work by intent action. Loading goes
 * through a Playlist.PlaylistLoader. Expanding builds a new playlist from string-array resources
 * with a Playlist.PlaylistBuilder. Saving writes the static currentPlaylist, or a freshly expanded
 * one, through a loader. Each status change is kept in the volatile status field and committed to
 * a private SharedPreferences file, so static helpers can query progress from any ContextWrapper
 * without a service instance. Cancel intents are acted on in onStartCommand on the main thread,
 * where they flag the loader and builder in flight.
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

public class Radio203364_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread by cancel handling and onDestroy,
     * hence volatile. Each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel request; checked after loading and before expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Builder of the latest expansion, kept so a cancel on the main thread can reach it while the
     * worker is building.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value passed to setStatus. The initial UNKNOWN is not persisted until the
     * first setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared across instances. It is set by broadcast after a successful load or expansion, or
     * through setCurrentPlaylist, and is the source for both expand and save.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_PREFIX = "com.mivorio.dev641680.app723642.Radio203364.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev641680.app723642.Radio203364.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String EXTRA_PREFIX = "com.mivorio.dev641680.app723642.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PREFS_FILE = "com.mivorio.dev641680.app723642.Radio203364.PlaylistManager";
    /**
     * Key under which the status name is stored in PREFS_FILE.
     */
    private static final String STATUS = "STATUS";

    public Radio203364_PlaylistManager() {
        super("Radio203364_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would see it only after the current work ends. The intent is still
            // queued by super and does nothing when it reaches onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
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
        // While saving, the loader is left running so a write in progress is not cut off by the
        // service stopping.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the persisted status rather than the field, so the answer is available when no service
     * instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus defaultState = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_FILE, ContextWrapper.MODE_PRIVATE);
        // Returns UNKNOWN when the key is absent. The stored text is turned back into the enum
        // with valueOf, matching the name() written by saveStatus.
        return (prefs != null && prefs.contains(STATUS)) ? PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name())) : defaultState;
    }

    private void saveStatus(String key, PlaylistStatus state) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, state.name());
                // commit writes synchronously, so the status is on disk before the worker moves to
                // its next step and the static readers see it.
                ed.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that loaded despite
                    // a cancel is not broadcast and the status becomes CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcast(BROADCAST_PLAYLIST_LOADED, playlist, filename);
                    } else {
                        // The playlist is null without a cancel. loadPlaylist has already set the
                        // reason (STALE, NOT_FOUND or ERROR_LOADING), which travels in the status
                        // extra.
                        Intent fail = new Intent();
                        fail.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        fail.addCategory(Intent.CATEGORY_DEFAULT);
                        fail.putExtra(EXTRA_STATUS, status.name());
                        fail.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(fail);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist, so a load or setCurrentPlaylist must
                // come first; otherwise ERROR_EXPANDING is broadcast with no playlist id.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String originalPlaylistId = source.id;
                    final Playlist expanded;
                    // A cancel that arrived before expanding starts skips the work. That cancel
                    // is reported once here, and the checks below do not report it again.
                    if (cancelled) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        expanded = expand(intent, source);
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast. The broadcast also makes the
                        // expanded playlist current, which a later save relies on.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            broadcast(BROADCAST_PLAYLIST_EXPANDED, expanded, null);
                        }
                        boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // "".equals(null) is false, so a missing filename passes this check when
                        // saving is requested. savePlaylist then rejects it and reports
                        // ERROR_SAVING.
                        if (!"".equals(filename) && saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename ends in ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No action required
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // With a limit of 0, as createLoadIntent sets, any age is accepted. With the
                    // default 86400000, a file stamped 90000000 ms earlier has age above the limit
                    // and becomes STALE with no playlist. A timestamp in the future gives a
                    // negative age and is also STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private Playlist expand(Intent intent, Playlist playlist) {
        Playlist expanded = null;
        Resources resources = getResources();
        if (resources != null) {
            // Stored in the field before building so onStartCommand and onDestroy can cancel it
            // mid-build.
            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            if (expander != null) {
                // Each array comes from a resource id passed in the intent. The four are handed to
                // addTracks together, one entry per track.
                String[] files = resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
                String[] titles = resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
                String[] descriptions = resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
                String[] trackTypes = resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
                // The source's metadata is copied so the expanded playlist keeps the same
                // description, image, author and link.
                expander.description = playlist.description;
                expander.imageUrl = playlist.imageUrl;
                expander.author = playlist.author;
                expander.link = playlist.link;
                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return expanded;
    }

    /**
     * All status changes pass through here, keeping the field and the persisted copy in step.
     */
    private void setStatus(PlaylistStatus state) {
        status = state;
        saveStatus(STATUS, state);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to the
        // error report below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader. onDestroy leaves this one uncancelled because the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error report. That
                // report runs only for rejected input or a failed write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    private void broadcastError(String filename, String originalPlaylistId) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_ERROR);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the failure kind from the status at the moment of sending, such as
        // CANCELLED_EXPANDING or ERROR_SAVING.
        saved.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            saved.putExtra(EXTRA_FILENAME, filename);
        }
        if (originalPlaylistId != null) {
            saved.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
        }
        broadcastManager.sendBroadcast(saved);
    }

    private void broadcast(String action, Playlist playlist, String filename) {
        if (playlist != null) {
            Intent loaded = new Intent();
            loaded.setAction(action);
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Broadcasting is also where a loaded or expanded playlist becomes the current one. A
            // null playlist sends nothing and leaves the current one unchanged.
            setCurrentPlaylist(playlist);
            if (filename != null) {
                loaded.putExtra(EXTRA_FILENAME, filename);
            }
            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loaded);
        }
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio203364_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so any saved copy is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
}
