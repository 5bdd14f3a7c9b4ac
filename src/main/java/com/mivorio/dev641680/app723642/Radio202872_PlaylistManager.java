/*
 * Runs queued playlist requests one at a time on a background worker thread: loading a playlist
 * file, expanding the current playlist into tracks taken from string-array resources, and saving a
 * playlist to a file. Results go to in-process listeners as local broadcasts, and the current
 * Playlist is kept in a static field that other classes reach through the static accessors. Every
 * status change is stored both in a field and in shared preferences, so the static query methods
 * can read it from any context without a service instance. A cancel request is handled on the
 * calling thread in onStartCommand; it sets flags that the worker checks after loading or
 * building. Expanding depends on an earlier load or set having filled the shared playlist.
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
 * An {@link IntentService} subclass for handling requests to perform some potentially long-running
 * operations on Playlist to load, save, and expand Playlists in the background, without blocking
 * the user interface.
 * <p/>
 * Actions handled:
 * <li>LOAD (load a specified Playlist file)</li>
 * <li>EXPAND (build the current playlist's tracks from resource arrays)</li>
 * <li>SAVE (save the current playlist out to a file)</li>
 * <li>CANCEL (cancel the running load or expand)</li>
 */
public class Radio202872_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on these actions, but CANCEL is acted on in onStartCommand, before
     * the intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.action.CANCEL";

    /**
     * Each broadcast also carries CATEGORY_DEFAULT and some of the extras below: filename,
     * playlist id or status name.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys lack the Radio202872 segment, so unlike the action and broadcast strings they do
     * not start with getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is stored in this file under PREFS_STATUS as the enum constant's name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev641680.app723642.Radio202872.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Null until onCreate, so broadcasting works only after the service has been created.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; setStatus mirrors every change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent, and no method here sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; cancellation works by setting its state directly.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Static, so it outlives service instances; it is replaced after a successful load or expand,
     * and an expand uses it as its base.
     */
    private static Playlist sharedPlaylist;

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Radio202872_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    public Radio202872_PlaylistManager() {
        super("Radio202872_PlaylistManager");
    }

    /**
     * Every action and broadcast string in this class begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev641680.app723642.Radio202872.PlaylistManager.";
    }

    /**
     * Reads the persisted status, so a LOADING or EXPANDING value left by an instance that stopped
     * before finishing still counts here.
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

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; a load intent without this
     * extra would fall back to one day.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Radio202872_PlaylistManager.class);
        intent.putExtra(Radio202872_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio202872_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string goes through valueOf,
     * which accepts only PlaylistStatus constant names, the only values setStatus writes.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone so the save is not flagged
        // cancelled; otherwise a running load or save loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on a single worker thread, one intent at a time, in the order
        // they arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The service-wide flag or either helper being cancelled counts, including an
                    // expander left cancelled by an earlier expand in this instance.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers can fetch the playlist through
                            // getSharedPlaylist.
                            sharedPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        // Here the status extra says why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, each set inside loadPlaylist.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the base fixed even if setSharedPlaylist runs during the
                // expand.
                Playlist basePlaylist = sharedPlaylist;
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;
                    // Missing resource ids default to 0, which is passed to getStringArray
                    // unchanged.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    // A cancel that arrived before building returns early, before any expander is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder reuses the base id and name, so the expanded playlist
                            // keeps the base playlist's id.
                            playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if (playlistExpander != null) {
                                // The four arrays go to addTracks exactly as read, one resource
                                // each.
                                String[] audioFiles = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] description = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.imageUrl = basePlaylist.imageUrl;
                                playlistExpander.description = basePlaylist.description;
                                playlist = playlistExpander.addTracks(audioFiles, titles, description, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during building reports CANCELLED_EXPANDING
                    // even when build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, and listeners get it
                        // through sharedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the base in the shared field before
                            // listeners are told.
                            sharedPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // Saving follows the EXPANDED broadcast, moving status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    // With no shared playlist the error broadcast has neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is shared right now; savePlaylist sets SAVING again and reports
                // an error if that playlist is null or the filename is empty.
                setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy, so cancel takes effect at
        // once; the CANCEL intent is still queued by super, and onHandleIntent matches no branch
        // for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (status != PlaylistStatus.SAVING && playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which repeats the helper cancellation.
            stopSelf();
        }
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Field and preferences stay in step; the preferences write is committed synchronously.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs(PREFS_STATUS, status);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The new loader is stored in the field before loading starts, so a cancel arriving
        // meanwhile can reach it.
        playlistLoader = new Playlist.PlaylistLoader(); if (playlistLoader != null) {
            Playlist playlist = null;
            try {
                // Taken before loading, so age is measured from the start of the request.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load skips this block and returns null without a status change;
                // onHandleIntent then sets CANCELLED_LOADING.
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.isFailed()) {
                        // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now
                        // give age 90000000, which is over the limit, so STALE and null; a
                        // timestamp after now gives a negative age and is also stale.
                        long age = now - playlistLoader.timestamp;
                        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it as shared
                        // and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // A failed load returns null with status ERROR_LOADING.
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separate from other I/O failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Success sets SAVED and sends the saved broadcast; a null playlist, a null or empty filename,
     * or an IOException each end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field; while status is SAVING, both cancel paths leave it
            // untouched.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * The status extra comes from the field, so callers call setStatus first; filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously, so a readStatus that follows sees the new value.
     */
    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences prefs;
        prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
