/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread: LOAD reads a playlist
 * file, EXPAND builds a new playlist from string-array resources over the current one, and SAVE
 * writes the current playlist to a file. Each stage is kept in the status field and mirrored to
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding checks work from
 * any context. The result is held in a static field, so EXPAND and SAVE rely on an earlier LOAD,
 * EXPAND or setCurrentPlaylist. Outcomes go out as local broadcasts, and CANCEL is caught in
 * onStartCommand so it can reach a running job.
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

public class Shoutcastradio_1587280782_913ca96494_PlaylistManager extends IntentService {

    public Shoutcastradio_1587280782_913ca96494_PlaylistManager() {
        super("Shoutcastradio_1587280782_913ca96494_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 turns off the staleness
     * check in loadPlaylist, whereas a LOAD intent without that extra gets the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1587280782_913ca96494_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the age test
     * passes, and then sets FRESH. Otherwise it returns null after setting STALE, ERROR_LOADING or
     * NOT_FOUND; for a cancelled load it leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist pl = null;

        try {
            // Kept in a field rather than a local so onStartCommand and onDestroy can mark this
            // load cancelled from the main thread.
            loader = new Playlist.PlaylistLoader();
            if(loader != null) {
                final long current = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.isFailed()) {
                    // a positive max age marks older (or future-dated) files as stale
                    long age = current - loader.timestamp;
                    // The clock is read before load, so age runs from when loading began. Example:
                    // timestamp 1,000 and current 5,000 give age 4,000, which is fresh for a max
                    // age of 0 or 86,400,000 but stale for 3,000. A timestamp of 6,000 gives age
                    // -1,000, which is stale for any positive max age.
                    if(maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs) {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if(loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch(FileNotFoundException nfe) {
            // FileNotFoundException is a subclass of IOException, so this handler has to come
            // first for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.";
    }

    /**
     * Seeds the static playlist that EXPAND and SAVE work on, for callers that did not go through
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist or a null or empty filename skips the write. That case and an IOException
     * both end at ERROR_SAVING with an error broadcast, while success sets SAVED, broadcasts
     * PLAYLIST_SAVED and returns early.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if(pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with one that wraps pl, so a later onDestroy or CANCEL
            // sees this save's loader; both leave it uncancelled while the status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if(loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum name so readStatus can map it back with valueOf. commit writes
     * synchronously, so the value is stored before the broadcast that follows setStatus.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field, so callers set the specific error status
     * before calling. The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
     * checks return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = readStatus(contextWrapper);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = readStatus(contextWrapper);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return storedStatus;
    }

    /**
     * Every broadcast goes through broadcastManager, so it is set here; IntentService calls
     * onCreate before any intent reaches onStartCommand or onHandleIntent.
     */
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels an unfinished load or expand when the service is destroyed, but a loader in use
     * while the status is SAVING is not marked cancelled.
     */
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent in turn. LOAD, EXPAND and SAVE each set
     * their in-progress status first and finish with a final status and a broadcast.
     */
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
                // Without the extra, the max age defaults to 0x5265c00 ms, which is 86,400,000 ms
                // or 24 hours; createLoadIntent always passes 0 instead.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);

                Playlist pl = null;

                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    pl = loadPlaylist(filename, maxAgeMilliSecs);

                    // A cancel from any of three sources overrides whatever loadPlaylist returned:
                    // the flag set in onStartCommand, a cancelled loader or a cancelled expander.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(pl == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            notLoadedIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else if(pl != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist gets the new playlist.
                            currentPlaylist = pl;
                            loadedIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else
            if("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already in the static field. With none, it ends at
                // ERROR_EXPANDING and the error broadcast carries no filename or id.
                Playlist src = Shoutcastradio_1587280782_913ca96494_PlaylistManager.currentPlaylist;
                if(src == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = src.id;
                // Each resource id defaults to 0 when its extra is absent and is passed unchecked
                // to getStringArray below, so callers must supply all four.
                int filesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
                // Saving happens only when the flag is true and filename is not empty. A null
                // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist dest = null;

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, src.id);
                    return;
                } else
                if(src != null) {
                    Resources res = getResources();
                    if(res != null) {
                        String title = src.name;
                        expander = new Playlist.PlaylistBuilder(src.id, title);
                        if(expander != null) {
                            String files[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descriptions[] = res.getStringArray(descriptionsResId);
                            String trackTypes[] = res.getStringArray(trackTypesResId);
                            expander.description = src.description;
                            expander.imageUrl = src.imageUrl;
                            expander.author = src.author;
                            expander.link = src.link;
                            dest = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives while the tracks are being added is seen here, after build
                // returns, since the cancelled flag was checked only once before building.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(dest != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(dest);
                }

                if(dest != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = dest;
                    expandedIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", dest.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // When saving follows, the status moves on from EXPANDED to SAVING and then to
                // SAVED or ERROR_SAVING.
                if(saveAfterExpanding && dest != null)
                    savePlaylist(dest, filename);
                else
                if(dest == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else
            if("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME"));
            } else
            if("com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.action.CANCEL".equals(action));
        }
    }

    /**
     * onHandleIntent takes one intent at a time, so a queued CANCEL would wait behind the running
     * job. Caught here on the main thread, it sets the flag, cancels the loader and expander the
     * worker is using, and stops the service. The intent still goes to super, which queues it, and
     * onHandleIntent does nothing with it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && "com.mivorio.dev641680.app723642.Shoutcastradio_1587280782_913ca96494.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(status != PlaylistStatus.SAVING && loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives each service instance while the process lives and is read by the
     * static getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read by the worker; nothing in this class
     * sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * status, loader and expander are volatile because the worker assigns them while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
}
