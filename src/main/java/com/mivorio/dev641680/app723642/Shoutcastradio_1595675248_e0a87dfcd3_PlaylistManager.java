/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action. LOAD
 * reads a file through a PlaylistLoader and keeps the result in the static loadedPlaylist. EXPAND
 * builds a new playlist from that stored one plus four resource string arrays and may save it, and
 * SAVE writes whatever loadedPlaylist holds. Each status change is kept in a field and also
 * written to shared preferences, so the static isLoading/isSaving/isExpanding checks can read it
 * from any context, while CANCEL is acted on in onStartCommand.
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

public class Shoutcastradio_1595675248_e0a87dfcd3_PlaylistManager extends IntentService {
    ///////////////////////////////////////////////////////////////////////////
    // Intent actions
    ///////////////////////////////////////////////////////////////////////////

    private static final String ACTION_PREFIX =
            "com.mivorio.dev641680.app723642.Shoutcastradio_1595675248_e0a87dfcd3.PlaylistManager.";

    /** Intent action to load a playlist from a local file and build a file-based
     *  Playlist object. You must provide {@link #EXTRA_FILENAME}.
     */
    public  static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    /** Intent action to expand a loaded playlist into a dynamic Playlist object
     *  containing a collection of dynamic tracks. You must provide the
     *  resource id extras of the track arrays.
     */
    public  static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    /** Intent action to save a file-based Playlist object expanded with
     *  {@link #ACTION_EXPAND} to a local file. You must provide {@link #EXTRA_FILENAME}.
     */
    public  static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /** Intent action to cancel the running PlaylistManager op. */
    public  static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    ///////////////////////////////////////////////////////////////////////////
    // Intent extras
    ///////////////////////////////////////////////////////////////////////////

    /** Absolute path to an external file containing a playlist. */
    public  static final String EXTRA_FILENAME =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME";

    /** Maximum age of a loaded playlist, in milliseconds. */
    public  static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Identifies a given playlist. */
    public  static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID";

    /** Status of the current op. */
    private static final String EXTRA_STATUS =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS";

    /**
     * The four *_RES_ID extras are int ids of string-array resources passed to
     * Resources.getStringArray during EXPAND; each is read with a default of 0, which names no
     * resource, so each must be supplied.
     */
    public  static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID";

    public  static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID";

    public  static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public  static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Flag for EXPAND: when true the expanded playlist is also written to EXTRA_FILENAME; an empty
     * file name turns saving off regardless of this flag.
     */
    public  static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    ///////////////////////////////////////////////////////////////////////////
    // Intent broadcasts
    ///////////////////////////////////////////////////////////////////////////

    static final         String ACTION_BROADCAST_PREFIX =
        ACTION_PREFIX + "broadcast.";

    /**
     * Sent after LOAD succeeds, carrying EXTRA_FILENAME and EXTRA_PLAYLIST_ID; loadedPlaylist
     * already holds the new playlist when it is sent.
     */
    static final         String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Sent after EXPAND succeeds, carrying only the new playlist's EXTRA_PLAYLIST_ID;
     * loadedPlaylist has already been replaced by the expanded playlist.
     */
    static final         String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Sent when LOAD yields no playlist without being cancelled, with EXTRA_FILENAME and an
     * EXTRA_STATUS such as NOT_FOUND, STALE or ERROR_LOADING.
     */
    static final         String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Sent by savePlaylist after a successful write, with EXTRA_FILENAME.
     */
    static final         String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Sent for failed or cancelled ops; EXTRA_STATUS carries the current status name, and the file
     * name and playlist id are added only when non-null.
     */
    private static       String ACTION_BROADCAST_ERROR =
            ACTION_BROADCAST_PREFIX + "ERROR";

    ///////////////////////////////////////////////////////////////////////////
    // Constants, member vars, etc.
    ///////////////////////////////////////////////////////////////////////////

    private static final String TAG = "Shoutcastradio_1595675248_e0a87dfcd3_PlaylistManager";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; used by LOAD only when EXTRA_MAX_AGE_MILLISECS is
     * absent.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24hr default

    /**
     * Shared-preferences file holding the persisted status as an enum name under KEY_BODY.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev641680.app723642.Shoutcastradio_1595675248_e0a87dfcd3.PlaylistManager";

    private static final String KEY_BODY = "STATUS";

    /** @return the prefix shared by this service's intent actions */
    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set in onCreate; every broadcast path goes through it, so no broadcast can be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager localBroadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by CANCEL in onStartCommand and not cleared anywhere in this class, so once set it
     * stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the latest load or save; CANCEL and onDestroy mark it CANCELLED, but not while
     * status is SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the latest EXPAND; cancelled by CANCEL or onDestroy and checked after building to
     * detect that.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it outlives the service instance: LOAD stores its result here, EXPAND reads it
     * and replaces it with the expanded playlist, and SAVE writes what it holds.
     */
    private static Playlist loadedPlaylist;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor(s) and helper(s)
    ///////////////////////////////////////////////////////////////////////////

    public Shoutcastradio_1595675248_e0a87dfcd3_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super(TAG);
    }

    /**
     * Builds an intent to request that a playlist be loaded from an external
     * file.
     *
     * @param context parent context
     * @param playlistFilePath absolute path to playlist file
     * @return An intent configured to load an external playlist file.
     */
    static Intent createLoadIntent(Context context, String playlistFilePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1595675248_e0a87dfcd3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilePath);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file built by this
        // intent loads whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    ///////////////////////////////////////////////////////////////////////////
    // API methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @param playlistFilePath absolute path to an external playlist file
     * @param maxAgeMillisecs maximum age of the file, or 0 for any age
     * @return the loaded playlist, or null if it is missing, stale or could not be loaded
     */
    private Playlist loadPlaylist(String playlistFilePath, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading so a CANCEL arriving on the main thread meanwhile can
        // mark this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Captured before load, so the age is measured from when this request started.
            final long start = System.currentTimeMillis();
            loader.load(this, playlistFilePath);
            // A cancelled load returns null without changing status; onHandleIntent then sees
            // loader.isCancelled() and reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: start 1,000,000 and timestamp 400,000 give an age of 600,000 ms.
            final long age = (start - loader.timestamp);
            if (maxAgeMillisecs > 0) {
                // A negative age (timestamp later than start) also counts as stale; with the
                // 86,400,000 ms default, an age of 90,000,000 sets STALE and returns null.
                if (age < 0 || age > maxAgeMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }
            // Only a playlist within the age limit reaches here, and AudioService is told before
            // onHandleIntent broadcasts PLAYLIST_LOADED.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Saves playlist body to an external playlist file.
     *
     * Broadcasts {@link #ACTION_BROADCAST_PLAYLIST_SAVED} on success.
     *
     * @param playlistFilePath absolute path to an external playlist file
     * @param playlist an expanded Playlist object
     */
    private void savePlaylist(Playlist playlist, String playlistFilePath) {
        // A null playlist, as with SAVE before any LOAD, or a null or empty path fails without
        // touching any file.
        if (playlist == null || playlistFilePath == null || "".equals(playlistFilePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so the failing status is set before it is
            // called.
            broadcastError(playlistFilePath, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field, so while status is SAVING neither CANCEL nor onDestroy marks it
        // cancelled and the write can finish.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, playlistFilePath);
            // SAVED is persisted before the broadcast, so a receiver querying status sees the
            // finished state.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilePath, null);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Broadcaster helpers
    ///////////////////////////////////////////////////////////////////////////

    private void broadcastPlaylistSaved(String playlistFilePath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilePath);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String playlistFilePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the field rather than a parameter, so callers must call setStatus first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilePath != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilePath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Status helpers
    ///////////////////////////////////////////////////////////////////////////

    private static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when the key has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_BODY)) {
            final String oldStatus = prefs.getString(KEY_BODY, PlaylistStatus.UNKNOWN.name());
            // valueOf accepts only exact enum constant names; setStatus stores name() values,
            // which satisfy that.
            status = PlaylistStatus.valueOf(oldStatus);
        }
        return status;
    }

    /**
     * Keeps the field and the persisted copy in step; the static query methods read only the
     * persisted copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_BODY, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the caller's next
                // step, such as a broadcast.
                editor.commit();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // API helpers
    ///////////////////////////////////////////////////////////////////////////

    /** @return true if PlaylistManager is in the process of expanding a playlist */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so the answer reflects the last status written even if no
        // service instance is running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** @return the most recently loaded or expanded playlist */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests operate on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Shoutcastradio_1595675248_e0a87dfcd3_PlaylistManager.loadedPlaylist = playlist;
    }

    /** @return true if PlaylistManager is in the process of loading or expanding a playlist */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** @return true if PlaylistManager is in the process of saving or expanding a playlist */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before handling any intent, so the broadcaster exists
        // before onHandleIntent runs.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still loading or saving is marked CANCELLED unless status is SAVING, leaving a
        // save in progress to finish.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && expander.isRunning()) {
            expander.cancel();
        }
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Service handler
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        // LOAD: Load cached playlist
        if (ACTION_LOAD.equals(action)) {
            // Persisted before the path check, so isLoading reports true from this point.
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilePath = intent.getStringExtra(EXTRA_FILENAME);      //required
            // A missing extra falls back to DEFAULT_MAX_AGE_MILLISECS; createLoadIntent sets 0
            // instead.
            final long   maxAgeMillisecs  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);  //optional
            if (playlistFilePath == null || "".equals(playlistFilePath)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilePath, null);
                return;
            }
            Playlist playlist = loadPlaylist(playlistFilePath, maxAgeMillisecs);
            // A CANCEL that set the flag or marked the loader turns the result into
            // CANCELLED_LOADING even if a playlist was read; because the flag and an earlier
            // cancelled expander persist, later LOADs on this instance also end here.
            if (cancelled ||
                    (loader            != null && loader.isCancelled())  ||
                    (expander          != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilePath, null);
                return;
            }
            // status here is the one loadPlaylist set, such as NOT_FOUND, STALE or ERROR_LOADING.
            if (playlist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilePath);
                localBroadcaster.sendBroadcast(notLoadedIntent);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast so receivers can fetch it with getLoadedPlaylist.
                Shoutcastradio_1595675248_e0a87dfcd3_PlaylistManager.loadedPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, playlistFilePath);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcaster.sendBroadcast(loadedIntent);
            }
        }

        // EXPAND: Expand playlist to dynamic playlist
        else if (ACTION_EXPAND.equals(action)) {
            // Requires an earlier LOAD or setLoadedPlaylist to have filled loadedPlaylist.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist     = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String   playlistId   = playlist.id;
            final int filesResId           = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int   titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int   descResId           = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int   trackTypeResId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filePath           = intent.getStringExtra(EXTRA_FILENAME);          //optl
            // An empty path disables saving; a null path with the flag set still calls
            // savePlaylist, which then reports ERROR_SAVING.
            final boolean shouldSaveAfterExpanding =
                "".equals(filePath) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist   = null;

            // Stop if the op was cancelled
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Expand playlist
            else {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder takes the loaded playlist's id and name, and its description,
                    // image URL, author and link are copied below, so only the tracks come from
                    // the resource arrays.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files          = resources.getStringArray(filesResId);
                        String[] titles         = resources.getStringArray(titlesResId);
                        String[] description    = resources.getStringArray(descResId);
                        String[] trackTypes     = resources.getStringArray(trackTypeResId);
                        expander.description = playlist.description;
                        expander.imageUrl    = playlist.imageUrl;
                        expander.author      = playlist.author;
                        expander.link        = playlist.link;
                        expandedPlaylist = expander.addTracks(files, titles, description, trackTypes).build();
                    }
                }
            }
            // Catches a CANCEL that arrived during building, even when build() still returned a
            // playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Broadcast 'PlaylistExpanded' if we successfully expanded the playlist.
            if (expandedPlaylist != null) {
                // EXPANDED is set before AudioService is told and before the broadcast; a
                // following save then moves status on to SAVING and SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the shared playlist means a later SAVE request writes the expanded
                    // version.
                    Shoutcastradio_1595675248_e0a87dfcd3_PlaylistManager.loadedPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcaster.sendBroadcast(expandedIntent);
                }
                if (shouldSaveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filePath);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        // SAVE: Save local or dynamic playlist to external file
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again unless its input fails the null or empty checks.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }

        // CANCEL: handled in onStartCommand()
        else if (ACTION_CANCEL.equals(action)) {
            //no-op
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
     * takes effect while another intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action =  intent == null ? null : intent.getAction();
        if (intent != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            // Same rule as onDestroy: a loader is left alone while status is SAVING.
            if (status != PlaylistStatus.SAVING && loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests that the service stop; onDestroy then repeats the cancel checks.
            stopSelf();
        }
        // Every intent, CANCEL included, is passed on to IntentService for queuing.
        return super.onStartCommand(intent, flags, startId);
    }
}
