/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action.
 * loadPlaylist and savePlaylist do the file work through a Playlist.PlaylistLoader, and expansion
 * builds a new playlist from four string-array resources. Expand and save read the static
 * currentPlaylist, so a load or setCurrentPlaylist must come first. Each status change goes to a
 * field and to shared preferences, so the static isLoading, isExpanding and isSaving checks work
 * without a service instance. Cancel requests are acted on in onStartCommand.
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

public class Shoutcastradio_1619726277_66c5bce622_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names start with PREFIX, while the EXTRA_ keys and the preferences file
     * use a different prefix, so receivers must match these exact strings.
     */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String BROADCAST_ACTION_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFIX = "com.mivorio.dev641680.app723642.Shoutcastradio_1619726277_66c5bce622.PlaylistManager.";
    /**
     * Shared by every caller and service instance. It is set before each LOADED or EXPANDED
     * broadcast, so receivers can fetch it with getCurrentPlaylist, and it is read by expand and
     * save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and the worker checks them after each step to
     * notice a cancel.
     */
    private volatile Playlist.PlaylistBuilder activeBuilder = null;
    private volatile boolean cancelled = false;
    private LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getPrefix() {
        return PREFIX;
    }

    public Shoutcastradio_1619726277_66c5bce622_PlaylistManager() {
        super("Shoutcastradio_1619726277_66c5bce622_PlaylistManager");
    }

    /**
     * The in-memory status is set first and then persisted under the key STATUS: broadcasts read
     * the field, and other components read the preference.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    /**
     * Returns UNKNOWN when no status was ever saved; otherwise the stored enum name is turned back
     * into a PlaylistStatus.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev641680.app723642.Shoutcastradio_1619726277_66c5bce622.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so callers see an expansion as
     * both busy states.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any broadcast; IntentService calls onCreate
        // before it hands intents to the worker.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only if it is busy and no save is underway, so a running
        // save is left to finish; the builder is cancelled only while pending or running.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isLoading() || this.loader.isSaving()) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (!(this.activeBuilder == null || (!this.activeBuilder.isPending() && !this.activeBuilder.isRunning()))) {
            this.activeBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time, so a LOAD, EXPAND and SAVE queued in
        // that order each see the currentPlaylist left by the one before.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age is one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename skips loading and ends with ERROR_LOADING and an error
            // broadcast.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel seen through the flag, the loader or the builder wins over any result:
                // the status becomes CANCELLED_LOADING even when a playlist was loaded.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                        && (this.activeBuilder == null || !this.activeBuilder.isCancelled())) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver reacting to LOADED finds the new
                        // playlist through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.localBroadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    // A null result without a cancel carries the status loadPlaylist set, such as
                    // STALE, NOT_FOUND or ERROR_LOADING, in EXTRA_STATUS.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on currentPlaylist. With none, it ends with ERROR_EXPANDING and an
            // error broadcast carrying neither filename nor id.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                boolean saveAfterExpanding = false;
                // Each of these extras must name a string-array resource; the four arrays are
                // passed to addTracks together.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag set. An empty filename turns it off here,
                // and a null one is rejected later by savePlaylist.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                Playlist expanded;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so onStartCommand or onDestroy can cancel it while
                        // build runs.
                        this.activeBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (this.activeBuilder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = this.activeBuilder;
                            // The new playlist keeps the shuffle, repeat and auto-play settings of
                            // the playlist it expands.
                            builder.shuffleMode = playlist.shuffleMode;
                            builder.repeatMode = playlist.repeatMode;
                            builder.autoPlay = playlist.autoPlay;
                            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
                // A cancel that arrives during build is only seen here, after the build, and it
                // overrides any built playlist.
                if (this.activeBuilder != null && this.activeBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    // The status is EXPANDED before the broadcast. If a save follows, it becomes
                    // SAVING and then SAVED or ERROR_SAVING, so isSaving reports the save only
                    // once it starts.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Gets the expanded playlist; currentPlaylist is replaced by it just below.
                    AudioService.onPlaylistExpanded(expanded);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    this.localBroadcastManager.sendBroadcast(expandedIntent);
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns the playlist only when the load was neither cancelled, failed nor too old; other
     * paths return null with the status saying why. A cancel leaves the status at LOADING for the
     * caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled()) {
                    if (!this.loader.isFailed()) {
                        long age = currentTimeMillis - this.loader.timestamp;
                        // A maxAge of 0 or less disables the age check, as newLoadIntent does.
                        // Example: with maxAge 3600000, a file stamped 1800000 ms ago is fresh.
                        // One stamped 7200000 ms ago, or stamped in the future so the age is
                        // negative, is STALE.
                        if (maxAge > 0L && (age < 0L || age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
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

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping this playlist; because the status is
            // SAVING, a cancel during the save leaves this loader alone.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both on invalid input and on IOException; the filename, when not null, goes out
        // on the error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Error broadcasts always carry the current status name, which tells receivers which step
        // failed or was cancelled; filename and playlist id are added only when not null.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev641680.app723642.Shoutcastradio_1619726277_66c5bce622.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // long load or expand is still running on the worker; a save already in progress is not
        // interrupted.
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.status != PlaylistStatus.SAVING && this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.activeBuilder != null) {
                this.activeBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1619726277_66c5bce622_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age makes the load skip the staleness check, so a saved file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
