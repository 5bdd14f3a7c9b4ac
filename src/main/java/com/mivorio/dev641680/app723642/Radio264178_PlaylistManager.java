/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is caught earlier on the main thread in onStartCommand and flags the
 * running work through volatile fields. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can answer without a
 * service instance. Outcomes are announced as local broadcasts carrying the filename, playlist id
 * or status name. The loaded or expanded playlist is kept in a static field that other classes
 * read and write, and AudioService is told of each new playlist.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio264178_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds the single status entry under PREF_STATUS, written by saveStatus
     * and read by readStatus.
     */
    private static final String PREF_FILE_NAME = "com.mivorio.dev641680.app723642.Radio264178.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Actions and broadcasts share this prefix, which getActionPrefix exposes; extras use the
     * separate EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev641680.app723642.Radio264178.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev641680.app723642.PlaylistManager.";
    private static final String INTENT_ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String INTENT_ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String INTENT_ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String INTENT_ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String INTENT_EXTRA_PLALIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String INTENT_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String INTENT_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String INTENT_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String INTENT_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Set in onCreate and used by every broadcast helper, so broadcasts stay inside this app's
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread by setStatus and read on the main thread by onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, in onStartCommand; it stays set for the rest of this service
     * instance, so any later load or expand request handled by it reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Hold the current loader and builder so the main thread can cancel them while the worker
     * thread is inside load, save or addTracks.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so the playlist outlives the service instance; set after a successful load and in
     * broadcastPlaylistExpanded.
     */
    private static Playlist currentPlaylist;

    public Radio264178_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio264178_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist(){
        return Radio264178_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist){
        Radio264178_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand request may
     * end with a save.
     */
    static boolean isLoading(ContextWrapper wrapper){
        PlaylistStatus st = readStatus(wrapper);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper){
        PlaylistStatus st = readStatus(wrapper);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper){
        PlaylistStatus st = readStatus(wrapper);
        return st == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved playlist however old it is, because its
     * age check passes whenever the limit is zero or negative.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Radio264178_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted value rather than the status field, since these static helpers have no
     * service instance; without a stored entry the result is UNKNOWN.
     */
    private static PlaylistStatus readStatus(ContextWrapper wrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        // Must be set before any intent is handled, because every broadcast helper uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // Do not cancel the playlist if we are saving it.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expander != null && expander.isRunning()) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if(INTENT_ACTION_LOAD.equals(action)) {
                // Status is persisted before the filename is checked, so isLoading reports true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeInMilliseconds = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAgeInMilliseconds);
                    // if the method loadPlaylist was successful, then loaded will have been assigned a non null
                    // value. However, this intent may have been cancelled in which case we don't emit the
                    // relevant intent.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        // Stored before the broadcast so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        Radio264178_PlaylistManager.setCurrentPlaylist(loaded);
                        broadcastPlaylistLoaded(filename, loaded.id);
                    } else {
                        // Broadcast the fact that the load request has failed but do not do this if
                        // the request was cancelled.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename is rejected without creating a loader, and
                    // receivers get an error broadcast with status ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if(INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = getCurrentPlaylist();
                // Declared outside the branch so the error broadcasts below can carry the id, or
                // none when there is no current playlist.
                String playlistId = null;
                if(current != null) {
                    playlistId = current.id;
                    // All four array resource ids must be supplied; a missing extra reads as 0.
                    int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // An empty filename turns saving off, while a null one leaves it on and
                    // savePlaylist then reports ERROR_SAVING; for example, a null filename with
                    // the flag true gives save true.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;

                    // Re-expand all the tracks.
                    if (cancelled) {
                        // A cancel that arrived before this request returns here without reading
                        // resources or building anything.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // Stored in the field before addTracks runs so onStartCommand and
                            // onDestroy can cancel it mid-build.
                            expander = new Playlist.PlaylistBuilder(current.id, current.name);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] tracktypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                // Shuffle mode, current index and repeat mode are copied so the
                                // rebuilt playlist keeps the current playlist's position and
                                // modes.
                                builder.shuffleMode = current.shuffleMode;
                                builder.currentIndex = current.currentIndex;
                                builder.repeatMode = current.repeatMode;
                                newPlaylist = builder.addTracks(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }
                    // We may have been cancelled, or possibly the playlist was not fully reloaded.
                    if(this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before broadcastPlaylistExpanded
                        // makes it the current playlist and notifies receivers.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        if(save) {
                            // savePlaylist moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED is not the final status when saving.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if(INTENT_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Write the current Playlist.
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Saves the static current playlist; when it is null savePlaylist sets
                // ERROR_SAVING and broadcasts an error.
                savePlaylist(getCurrentPlaylist(), filename);

            } else if(INTENT_ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier request is still running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if(INTENT_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // A loader that is saving is left alone, as in onDestroy, so a save in progress is
                // not cancelled.
                if(status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; otherwise it returns null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left as LOADING when cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        // Kept in the field so a cancel from the main thread can reach it during load.
        loader  = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is read before load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Only proceed if the loader was neither cancelled nor failed.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A playlist older than the maximum age is not used.
                    if(maxAgeInMilliseconds <= 0 || (age >= 0 && age <= maxAgeInMilliseconds)) {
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

    /**
     * Also reached from the expand path, where status is EXPANDED, which is why SAVING is set
     * again here.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader from an earlier load; the SAVING status keeps onStartCommand and
            // onDestroy from cancelling this one.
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
    }

    private void broadcastPlaylistLoaded(String filename, String playlistId) {
        // Create the intent with data to broadcast
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_PLALIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        // Create the intent with data to broadcast
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers why nothing was loaded, for example STALE or NOT_FOUND
        // as set by loadPlaylist.
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Create the intent with data to broadcast
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            // Create the intent with data to broadcast
            Intent intent = new Intent();
            intent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Besides broadcasting, this replaces the static current playlist, before the intent
            // goes out so receivers see the expanded one.
            Radio264178_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(INTENT_EXTRA_PLALIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Create the intent with data to broadcast
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed or was cancelled, such as ERROR_SAVING
        // or CANCELLED_EXPANDING.
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(INTENT_EXTRA_PLALIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the field for this instance and the preferences for the static checks, in that
     * order.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String preference, PlaylistStatus status){
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(preference, status.name());
                // commit writes synchronously, so the new status is stored before the request
                // continues and readStatus sees it at once.
                editor.commit();
            }
        }
    }

}
