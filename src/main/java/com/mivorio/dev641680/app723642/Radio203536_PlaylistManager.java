/*
 * Loads, expands and saves playlists as an IntentService, so that each request runs in turn on a
 * worker thread, and reports each outcome through local broadcasts. onStartCommand sees every
 * intent on the main thread first, which lets a cancel request flag the loader or builder that the
 * worker is busy with. The loaded or expanded playlist is kept in a static field that expand and
 * save read and that other classes reach through the static accessors. Every status change is also
 * written to private shared preferences, so the static isLoading, isExpanding and isSaving helpers
 * can answer without a reference to the running service.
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

public class Radio203536_PlaylistManager extends IntentService {
    /**
     * getPrefix() is static and returns a literal, so it can be called while these static
     * constants are being initialised.
     */
    private static final String ACTION_PREFIX = Radio203536_PlaylistManager.getPrefix() + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX +  "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX +  "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX +  "CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX +  "SAVE";

    private static final String BROADCAST_PREFIX = Radio203536_PlaylistManager.getPrefix() + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use their own fixed prefix rather than getPrefix(), so senders and receivers must
     * use exactly these constants.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev641680.app723642.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // One day in milliseconds
    private static final long DEFAULT_MAX_AGE = 86400000L;
    /**
     * Preferences file holding the last status under PREF_STATUS; the service writes it and
     * readStatus reads it.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev641680.app723642.Radio203536.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, so volatile makes each write visible to the other thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives a single service instance; load and expand replace it on
     * success, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist = null;

    public static String getPrefix() { return "com.mivorio.dev641680.app723642.Radio203536.PlaylistManager."; }

    static Playlist getCurrentPlaylist() {
        return Radio203536_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio203536_PlaylistManager.currentPlaylist = playlist;
    }

    public Radio203536_PlaylistManager() {
        super("Radio203536_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check; an intent without this extra falls
     * back to DEFAULT_MAX_AGE instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio203536_PlaylistManager.ACTION_LOAD, null, context, Radio203536_PlaylistManager.class);
        intent.putExtra(Radio203536_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio203536_PlaylistManager.EXTRA_MAX_AGE, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Returns a playlist only when the loader is neither cancelled nor failed and the file is
     * young enough; otherwise it returns null and leaves the reason in status. A cancelled,
     * unfailed load changes no status, so it is still LOADING and the caller detects the
     * cancellation itself.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Time is taken before load() so the time spent loading is not counted against
                // maxAge.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
                    long age = now - this.playlistLoader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 1000 ms before now, age is
                    // 1000 and the playlist is FRESH. A timestamp in the future gives a negative
                    // age, which counts as STALE unless maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.playlistLoader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistLoader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Radio203536_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                // playlistLoader is also used by savePlaylist, so during SAVING it holds the saver
                // and is deliberately not marked cancelled.
                if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // Marks an unfinished load as cancelled when the service goes away, with the same SAVING
        // guard as onStartCommand.
        if (this.status != PlaylistStatus.SAVING
                && this.playlistLoader != null 
                && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {

            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // LOADING is persisted first so isLoading returns true while the file is read.
            if (Radio203536_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Radio203536_PlaylistManager.EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(Radio203536_PlaylistManager.EXTRA_MAX_AGE, Radio203536_PlaylistManager.DEFAULT_MAX_AGE);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename passed here may be null or empty, so the error broadcast may
                    // carry no filename, or an empty one.
                    this.broadcastError(filename, null);
                    
                } else {
                    playlist = this.loadPlaylist(filename, maxAge);

                    // Checked after loading because a cancel can arrive while load() runs; the
                    // expander check also covers an expansion cancelled earlier in this same
                    // instance.
                    if (this.cancelled 
                            || (this.playlistLoader != null 
                                && this.playlistLoader.isCancelled())
                            || (this.playlistExpander != null 
                                && this.playlistExpander.isCancelled())) {

                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio203536_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is made current before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist() see the new one.
                            Radio203536_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(Radio203536_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Radio203536_PlaylistManager.EXTRA_PLAYLIST_ID, 
                                playlist.id);
                                
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Sent when no cancellation was detected but loadPlaylist returned null;
                        // the status extra tells receivers whether the cause was STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio203536_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(Radio203536_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(Radio203536_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                
            } else if (Radio203536_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the current one plus tracks taken from four
                // string-array resources whose ids come in the intent.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Resources res = null;
                Playlist basePlaylist = Radio203536_PlaylistManager.currentPlaylist;
                
                if (basePlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);

                } else {
                    String playlistId = basePlaylist.id;
                    boolean saveAfterExpanding = false;
                    // Each of the four ids must name a string-array resource, because
                    // getStringArray is called with whatever the extras hold, including the
                    // default of 0.
                    int filesResId = intent.getIntExtra(Radio203536_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Radio203536_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Radio203536_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Radio203536_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Radio203536_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this test ("".equals(null) is false), so the flag is
                    // still read, and a requested save then fails in savePlaylist with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(Radio203536_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylist.id);
                        return;

                    } else if (basePlaylist != null && (res = this.getResources()) != null) {
                        String[] files = null;
                        String[] titles = null; 
                        String[] descriptions = null; 
                        String[] trackTypes = null;

                        // The builder is stored in the field before tracks are added, so a cancel
                        // or onDestroy on the main thread can stop it mid-build; id, name,
                        // description, author and image carry over from the base playlist.
                        if ((this.playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name)) != null) {
                            files = res.getStringArray(filesResId); 
                            titles = res.getStringArray(titlesResId); 
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            this.playlistExpander.description = basePlaylist.description;
                            this.playlistExpander.author = basePlaylist.author;
                            this.playlistExpander.imageUrl = basePlaylist.imageUrl;
                            newPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Checked again after build() because cancellation can happen while tracks are
                    // being added.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);

                    } else if (newPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio203536_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replacing the current playlist means a later SAVE intent writes the
                            // expanded version.
                            Radio203536_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(Radio203536_PlaylistManager.EXTRA_PLAYLIST_ID, 
                                newPlaylist.id);
                                
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving afterwards moves the status on from EXPANDED to SAVING and then
                        // SAVED or ERROR_SAVING, each persisted by setStatus.
                        if (saveAfterExpanding) {
                            this.savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }

            } else if (Radio203536_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; the first lets isSaving report
                // true even when the arguments are rejected straight away.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Radio203536_PlaylistManager.currentPlaylist, 
                    intent.getStringExtra(Radio203536_PlaylistManager.EXTRA_FILENAME));

            } else if (Radio203536_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
        // If Intent is null or Action is unrecognized, just don't do anything
    }
    
    /**
     * The field and the stored preference are always updated together, so the service and the
     * static readers see the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(PREF_STATUS, status);
    }
    
    /**
     * Requires a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING
     * with no file work done.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);

        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader and stored in playlistLoader; status is already
            // SAVING, so the cancel paths leave it untouched.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);

                } catch(IOException ex) {
                    ex.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio203536_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio203536_PlaylistManager.EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the next step of the
     * worker runs; its boolean result is ignored.
     */
    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences sharedPreferences = 
                this.getSharedPreferences(
                    Radio203536_PlaylistManager.PLAYLIST_MANAGER_PREFS, 
                    Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
                
        if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
            editor.putString(statusKey, status.name());
            editor.commit();
        }
    }

    /**
     * Every error broadcast carries the current status name, which tells receivers which operation
     * failed; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String expandingPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio203536_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(Radio203536_PlaylistManager.EXTRA_STATUS, this.status.name());

        if (filename != null) {
            broadcastIntent.putExtra(Radio203536_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (expandingPlaylistId != null) {
            broadcastIntent.putExtra(Radio203536_PlaylistManager.EXTRA_PLAYLIST_ID, expandingPlaylistId);
        }

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values come only from
     * status.name() in saveStatus, so valueOf receives a constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = 
                context.getSharedPreferences(
                    Radio203536_PlaylistManager.PLAYLIST_MANAGER_PREFS, 
                    Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return Radio203536_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading, so a caller waiting for a load also waits for an
     * expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Radio203536_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING 
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expansion can end with a save when the
     * save-after-expanding extra is set.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Radio203536_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING 
                || status == PlaylistStatus.EXPANDING;
    }
}
