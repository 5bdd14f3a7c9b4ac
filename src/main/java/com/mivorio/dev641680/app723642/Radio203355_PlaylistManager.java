/*
 * Runs playlist load, save and expand requests as an IntentService, one intent at a time on its
 * worker thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the action to loadPlaylist, savePlaylist or a PlaylistBuilder expansion, and hands successful
 * results to AudioService. Each status change goes both to the instance field and to private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks work without a
 * service instance. The static currentPlaylist is shared across instances: the loaded and expanded
 * broadcasts set it, and save and expand read it. Cancel intents take effect in onStartCommand,
 * before they are queued.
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

public class Radio203355_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev641680.app723642.Radio203355.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev641680.app723642.Radio203355.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev641680.app723642.Radio203355.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev641680.app723642.Radio203355.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast goes out with CATEGORY_DEFAULT through LocalBroadcastManager, so only
     * receivers in this process get it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev641680.app723642.Radio203355.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev641680.app723642.Radio203355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev641680.app723642.Radio203355.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev641680.app723642.Radio203355.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev641680.app723642.Radio203355.PlaylistManager.broadcast.ERROR";

    /**
     * The EXTRA_ keys use a different prefix from the actions and broadcasts, with no Radio203355
     * segment.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance; the loaded and expanded broadcasts and
     * setCurrentPlaylist write it, and ACTION_SAVE and ACTION_EXPAND read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The status is stored under PREF_STATUS as the enum constant's name, and readStatus parses
     * that name back.
     */
    private static final String PREF_NAME = "com.mivorio.dev641680.app723642.Radio203355.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Used only when a load intent lacks the max-age extra; 86400000 ms is 24 hours, and
     * createLoadIntent always sets 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a cancel intent; onHandleIntent checks it after a load finishes and before an
     * expansion starts.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio203355_PlaylistManager() {
        super("Radio203355_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 makes loadPlaylist accept a
     * stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio203355_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * True only when the persisted status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        expanding = status == PlaylistStatus.EXPANDING;
        return expanding;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts here and also in isSaving, so both methods return true during an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = readStatus(context);
        loading = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return loading;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = readStatus(context);
        saving = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        return saving;
    }

    /**
     * Returns UNKNOWN when the key is absent; otherwise the stored text goes through
     * PlaylistStatus.valueOf, so it must exactly match a constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper appContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so they can run only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING because savePlaylist reuses the same field, and
        // this keeps a save in progress from being marked cancelled.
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
        // This runs on the main thread as soon as the intent arrives, so it can flag work the
        // worker thread is already doing; the intent still reaches onHandleIntent, which ignores
        // it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (status != PlaylistStatus.SAVING && loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename check, so an empty or missing name moves
                // the status to ERROR_LOADING, and the error broadcast carries that status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked only after loadPlaylist returns, so any status it set,
                // such as FRESH or STALE, is replaced by CANCELLED_LOADING and no loaded broadcast
                // is sent.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result covers STALE, NOT_FOUND, ERROR_LOADING, and a cancelled loader
                // that left LOADING; the not-loaded broadcast carries whichever status remains.
                if (playlist != null) {
                    issuePlaylistLoadedBroadcast(filename, playlist);
                } else {
                    issuePlaylistNotLoadedBroadcast(filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // This saves the shared currentPlaylist; savePlaylist sets SAVING again and
                // rejects a null playlist or filename with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist; if it is null, the expand fails with
                // ERROR_EXPANDING and the broadcast carries no id.
                Playlist oldPlaylist = currentPlaylist;
                String playlistId = (oldPlaylist != null) ? oldPlaylist.id : null;

                // Each extra is a string-array resource id, and the four arrays are passed side by
                // side to addTracks.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveToFile = intent.getStringExtra(EXTRA_FILENAME);
                // Only the empty string is excluded here; a null filename passes this test and is
                // then rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveToFile)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    // Returns early, as does the cancelled branch below.
                    return;
                } else if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Context context = this;
                    Resources resources = (context != null) ? context.getResources() : null;
                    if (resources != null) {
                        // The new playlist keeps the old id and name, so listeners keyed
                        // by id see the same playlist.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The link and source are copied over so that the expanded playlist
                            // keeps the old one's origin.
                            expander.link = oldPlaylist.link;
                            expander.source = oldPlaylist.source;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build, so a cancel that arrives during addTracks or build discards
                // the result instead of publishing it.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // On success the status moves to EXPANDED, and then, if saving is requested,
                // through SAVING to SAVED or ERROR_SAVING; isLoading and isSaving turn false once
                // EXPANDED is stored.
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, which the broadcast below also
                    // makes the currentPlaylist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    issuePlaylistExpandedBroadcast(newPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, saveToFile);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Records loadStart before reading, so the age compares the file's timestamp with the moment
     * loading began. Example: loadStart 90,000 and timestamp 30,000 give an age of 60,000; with
     * maxAge 86,400,000 the result is FRESH, and with maxAge 50,000 it is STALE and null is
     * returned. A max age of 0 or below skips the check. A negative age is STALE unless the check
     * is skipped.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Kept in a field so that onStartCommand and onDestroy can cancel it from the main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                Context context = this;
                long loadStart = System.currentTimeMillis();
                loader.load(context, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAge = loadStart - loader.timestamp;
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        result = loader.getPlaylist(context);
                        // FRESH is set before onPlaylistLoaded, so the status no longer shows
                        // LOADING while AudioService handles the result.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    /**
     * A new loader wraps the playlist and takes over the shared loader field. Success sends the
     * saved broadcast; bad input or an IOException sends an error broadcast with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is stored before the loader field changes, so onStartCommand and onDestroy see
        // SAVING and skip this loader.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                Context context = this;
                loader.save(context, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field serves this instance and the preferences serve the static readers; commit
        // writes synchronously, so a readStatus call that follows sees the new value.
        status = newStatus;

        saveStatus(PREF_STATUS, newStatus);
    }

    private void issuePlaylistLoadedBroadcast(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is assigned before sendBroadcast, so receivers that call
            // getCurrentPlaylist get this playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void issuePlaylistNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at send time, set earlier by loadPlaylist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void issuePlaylistExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and id are added only when non-null; the status comes from the field, so
     * callers set it before calling.
     */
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

    private void saveStatus(String prefName, PlaylistStatus prefValue) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, prefValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, so receivers can filter on it; the
     * EXTRA_ keys do not start with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev641680.app723642.Radio203355.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later SAVE and EXPAND requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
