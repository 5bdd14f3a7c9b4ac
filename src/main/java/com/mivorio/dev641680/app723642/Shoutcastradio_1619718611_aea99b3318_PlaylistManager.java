/*
 * An IntentService that loads, expands and saves playlists on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents whose names start with getActionPrefix(). Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static queries such as isLoading can read it from other components. Outcomes go out as local
 * broadcasts carrying filename, status or playlist id extras. A loaded or expanded playlist
 * becomes the static currentPlaylist, which EXPAND and SAVE later read, so they need a prior LOAD,
 * EXPAND or setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, which sets
 * flags the worker checks between steps.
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

public class Shoutcastradio_1619718611_aea99b3318_PlaylistManager extends IntentService {

    /**
     * Written by setStatus on the worker thread and read by onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * builder and loader hold the latest expand and load work so the cancel paths on the main
     * thread can reach it; neither is cleared after use, so each may refer to finished work.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so the playlist is shared by every instance of the service and outlives each one.
     */
    private static Playlist currentPlaylist;
    /**
     * Set when a CANCEL arrives in onStartCommand; the LOAD branch checks it after loading and the
     * EXPAND branch before building.
     */
    private volatile boolean cancelled;

    /**
     * Returns null for every outcome except a fresh load, leaving the reason in status:
     * CANCELLED_LOADING, ERROR_LOADING, STALE or NOT_FOUND.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {

            try {
                
                // Taken before load so the age is measured against when loading began, not after
                // the time the read itself took.
                long startTime = System.currentTimeMillis();
                
                loader.load(this, filename);
            
                // When both flags are set the ternary reports cancellation rather than failure.
                if (loader.isCancelled() || loader.isFailed()) {

                    // Nothing to return when loading was cancelled or failed
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                
                } else {
                
                    // Treat the file as stale when it is older than maxAge
                
                    long age = startTime - loader.timestamp;
                    // maxAge 0 turns the check off, as buildLoadIntent does. Example: maxAge
                    // 86400000 and a file timestamp two days back gives age 172800000, which
                    // exceeds maxAge, so STALE and null. A timestamp in the future gives a
                    // negative age, which is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {

                        setStatus(PlaylistStatus.STALE);
                        
                    } else {
                    

                        // Only a fresh file is turned into a Playlist and handed to AudioService.
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Let the audio service know we've got a new playlist

                        AudioService.onPlaylistLoaded(playlist);
                    
                    }

                }
                
            } catch (FileNotFoundException e) {
                
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass; reversed, a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            
            } catch (IOException e) {
                
                setStatus(PlaylistStatus.ERROR_LOADING);

                e.printStackTrace();

            }
            
        }
        
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename up front. On success it sets SAVED and
     * sends PLAYLIST_SAVED; an IOException falls through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // While status is SAVING, onDestroy and onStartCommand leave the loader's state alone, so
        // a write in progress is not marked cancelled.
        setStatus(PlaylistStatus.SAVING);
        
        loader = new Playlist.PlaylistLoader(playlist);
        
        if (loader == null) return;
        
        try {

            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            
            broadcastSaved(filename);

            // Without this return the success path would fall through to the error status and
            // broadcast below.
            return;
            
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
            
        broadcastError(filename, null);
        
    }

    public Shoutcastradio_1619718611_aea99b3318_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Shoutcastradio_1619718611_aea99b3318_PlaylistManager");
    }
    
    

    /**
     * Both action names (prefix + "action.LOAD") and broadcast names (prefix +
     * "broadcast.PLAYLIST_LOADED") are built from this, so senders and receivers must use the same
     * prefix.
     */
    public static String getActionPrefix() {
        
        return "com.mivorio.dev641680.app723642.Shoutcastradio_1619718611_aea99b3318.PlaylistManager.";

    }
    
    /**
     * Lets callers supply the playlist that EXPAND and SAVE work from without a LOAD.
     */
    static void setCurrentPlaylist(Playlist currentPlaylistIn) {
        
        Shoutcastradio_1619718611_aea99b3318_PlaylistManager.currentPlaylist = currentPlaylistIn;
    
    }
    
    private final static String STATUS_PREF_KEY = "STATUS";

    /**
     * Reads the same preferences file and key that saveStatus writes, so it works even when the
     * service is not running; returns UNKNOWN when the key is absent. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    
        PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;
        
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
            "com.mivorio.dev641680.app723642.Shoutcastradio_1619718611_aea99b3318.PlaylistManager", Context.MODE_PRIVATE);
        
        if (preferences != null && preferences.contains(STATUS_PREF_KEY)) {
            statusRead = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return statusRead;

    }

    /**
     * commit() writes synchronously, so a readStatus call made right after sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev641680.app723642.Shoutcastradio_1619718611_aea99b3318.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
        
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }

        }
        
    }

    /**
     * Every status change goes through here so the field used by broadcasts and the persisted
     * value read by the static queries stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        
        this.status = status;

        saveStatus(STATUS_PREF_KEY, status);
        
    }
    
    private void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * The STATUS extra is taken from the status field, so callers set the error status before
     * calling; filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);

    }
    
    /**
     * Puts MAX_AGE 0, which turns the staleness check off; an intent without that extra gets the
     * one-day default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
    
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
            null, context, Shoutcastradio_1619718611_aea99b3318_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }
    
    /**
     * EXPANDING counts as saving here and as loading in isLoading, so both report true during an
     * expand.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        
        PlaylistStatus myStatus = readStatus(contextWrapper);
        
        return (myStatus == PlaylistStatus.SAVING || myStatus == PlaylistStatus.EXPANDING);
        
    }

    static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus myStatus = readStatus(contextWrapper);
        
        return (myStatus == PlaylistStatus.LOADING || myStatus == PlaylistStatus.EXPANDING);
        
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus myStatus = readStatus(contextWrapper);
        
        return (myStatus == PlaylistStatus.EXPANDING);
        
    }
    
    static Playlist getCurrentPlaylist() {
    
        return currentPlaylist;
    
    }
    
    @Override
    public void onCreate() {
        
        super.onCreate();
        
        // Every broadcast in this class goes through this manager; onCreate runs before any intent
        // is handled, so it is set by then.
        localBroadcastManager  = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        
        // Only pending or running work is flagged, and the loader is skipped while SAVING.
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
            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");

                // The default is 1000*60*60*24 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)1000*60L*60L*24L);

                Playlist loadedPlaylist = null;
                
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(filename, null);
                    
                } else {
                    
                    loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Checked after loading because a CANCEL handled on the main thread may have
                    // arrived while load was running; this overrides whatever status loadPlaylist
                    // set.
                    if (cancelled || 
                        (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        broadcastError(filename, null);

                        return;
                    
                    }
                    
                    // A null result covers stale, not found and error cases; the STATUS extra lets
                    // receivers tell them apart.
                    if (loadedPlaylist == null) {
                        
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS", status.name());
                        loadedIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);

                        localBroadcastManager.sendBroadcast(loadedIntent);

                        return;
                        
                    }
  
                }
                
                if (loadedPlaylist != null) {

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    Shoutcastradio_1619718611_aea99b3318_PlaylistManager.currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                    localBroadcastManager.sendBroadcast(loadedIntent);
                
                }
                        
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND rebuilds the current playlist from four parallel string-array resources
                // whose ids come in the intent, keeping the source id, name, author and image.
                final Playlist sourcePlaylist = Shoutcastradio_1619718611_aea99b3318_PlaylistManager.currentPlaylist;
                
                if (sourcePlaylist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;

                }
                
                // Captured up front so the cancel and error broadcasts below can name the source
                // playlist.
                String sourcePlaylistId = sourcePlaylist.id;
                
                final int filesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
          
                Playlist playlist = null;
                    
                // Save only when SAVE_AFTER_EXPANDING is true and the filename is not empty; a
                // null filename passes this test and is then turned down by savePlaylist with
                // ERROR_SAVING.
                boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // A CANCEL that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, sourcePlaylist.id);

                    return;
                    
                } else if (sourcePlaylist != null) {
                
                    Resources resources = getResources();

                    if (resources != null) {

                        builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

                        if (builder != null) {

                            String[] files = resources.getStringArray(filesResId);

                            String[] titles = resources.getStringArray(titlesResId);

                            String[] descriptions = resources.getStringArray(descriptionsResId);

                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            builder.author = sourcePlaylist.author;
                            builder.imageUrl = sourcePlaylist.imageUrl;

                            playlist = builder
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();

                        }
                    }
                }

                // A builder cancelled from onStartCommand during build has its result discarded
                // here.
                if (builder != null && builder.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, sourcePlaylistId);
                    
                    return;
                
                }
                
                if (playlist != null) {
                    
                    // Status moves to EXPANDED, and a save that follows moves it on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                
                    // Let the audio service know the playlist was expanded
                
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {

                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers and a later SAVE see the expanded
                        // playlist.
                        Shoutcastradio_1619718611_aea99b3318_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        localBroadcastManager.sendBroadcast(loadedIntent);

                    }
                
                    if (save) {
                    
                        savePlaylist(playlist, filename);
                    
                    }
                    
                }
                else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, sourcePlaylistId);
                    
                }
                    
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

                // Saves whatever currentPlaylist holds to the FILENAME extra; with no current
                // playlist savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Shoutcastradio_1619718611_aea99b3318_PlaylistManager.currentPlaylist, 
                    intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME"));
            
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                
                // Cancelling is handled in onStartCommand
                
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL can act
        // while an earlier intent is still being handled; it is still passed to super and later
        // reaches onHandleIntent, where it does nothing.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            
            cancelled = true;
            
            if (status != PlaylistStatus.SAVING && loader != null) {
                
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            
            }
            
            if (builder != null) {
            
                builder.cancel();
                
            }
            
            // After stopSelf, onDestroy repeats the cancellation of any pending or running loader
            // and builder.
            stopSelf();
            
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
}
