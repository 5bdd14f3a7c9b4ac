/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the result in a static current playlist that other code reads and replaces through the
 * getter and setter. Each request records its progress as a PlaylistStatus in a volatile field and
 * in private shared preferences under "STATUS", so the static isLoading, isSaving and isExpanding
 * checks work from any ContextWrapper without a service instance. Outcomes go out as local
 * broadcasts carrying the filename, playlist id or status name. Cancel intents are caught in
 * onStartCommand on the main thread and flag the in-flight loader or builder, which the worker
 * re-checks after its long steps.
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
 * Fields below are volatile because onStartCommand and onDestroy read and write them on the main
 * thread while onHandleIntent runs on the worker thread.
 */
public class Shoutcastradio_1619695388_bd571b56fc_PlaylistManager extends IntentService {
	private static final String PFX = "com.mivorio.dev641680.app723642.Shoutcastradio_1619695388_bd571b56fc.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev641680.app723642.Shoutcastradio_1619695388_bd571b56fc.PlaylistManager";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance between requests; expand and save both work on
	 * whatever it holds when they start.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing resets this flag, so after a cancel every later load or expand handled by the same
	 * instance ends as cancelled at its check points.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load, or during a save the loader that wraps the playlist
	 * being written.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	public static final String 
		BROADCAST_PLAYLIST_LOADED = PFX + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = PFX + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = PFX + "broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR =  PFX + "broadcast.ERROR",
		BROADCAST_PLAYLIST_EXPANDED = PFX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String
		ACTION_LOAD = PFX + "action.LOAD",
		ACTION_SAVE = PFX + "action.SAVE",
		ACTION_EXPAND = PFX + "action.EXPAND",
		ACTION_CANCEL = PFX + "action.CANCEL";
	public static final String 
		EXTRA_FILES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String 
		EXTRA_STATUS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS",
		EXTRA_FILENAME = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_MAX_AGE = "com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Shoutcastradio_1619695388_bd571b56fc_PlaylistManager() {
        super("Shoutcastradio_1619695388_bd571b56fc_PlaylistManager");
	}
	/**
	 * A max age of 0 turns off the stale check, because loadPlaylist applies the limit only when
	 * it is above 0; an intent without this extra gets one day (86400000 ms) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1619695388_bd571b56fc_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE, 0L);//default to no max age
		return loadIntent;
	}

	public static String getPrefix() {
		return PFX;
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
    /**
     * Returns UNKNOWN when no status has been stored; stored values come only from saveStatus via
     * name(), so valueOf gets a valid constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
    	return status;
    }
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatus("STATUS", newStatus);
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks report busy
     * during an expand.
     */
    static boolean isLoading(ContextWrapper context) { 
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override 
	public void onDestroy() {
		// During a save the loader holds the write in progress and is left alone; otherwise a
		// running or pending load is marked CANCELLED by setting its state directly.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if(builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	if(intent == null) { return; }
    	String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Without the extra, data older than one day, or stamped in the future, comes back as
    		// STALE.
    		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
    		if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		Playlist newPlaylist = loadPlaylist(filename, maxAge);
    		
    		// Checked after the load returns, so a cancel that arrived during loading overrides
    		// whatever status loadPlaylist set.
    		if(cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
    			// cancelling has priority over other statuses
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		
			// Covers the STALE, NOT_FOUND and ERROR_LOADING outcomes. EXTRA_STATUS tells receivers
			// which one it was.
			if(newPlaylist == null) {
				Intent done = new Intent();
		        done.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        done.addCategory(Intent.CATEGORY_DEFAULT);
		        done.putExtra(EXTRA_STATUS, status.name());
		        done.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(done);
				return;
			}
    		
    		if(newPlaylist != null) {
    			Intent done = new Intent();
		        done.setAction(BROADCAST_PLAYLIST_LOADED);
		        done.addCategory(Intent.CATEGORY_DEFAULT);
		        // currentPlaylist is replaced before the broadcast is sent, so receivers that call
		        // getCurrentPlaylist see the new playlist.
		        currentPlaylist = newPlaylist;
		        done.putExtra(EXTRA_FILENAME, filename);
		        done.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		        broadcastManager.sendBroadcast(done);
    		}
    		
    	}else if(ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		Playlist current = currentPlaylist;
    		if(current == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
    		String playlistId = current.id;
    		// Each id defaults to 0, and getStringArray throws Resources.NotFoundException for an
    		// id that does not exist, so callers must supply all four arrays.
    		int entriesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

    		String filename =  intent.getStringExtra(EXTRA_FILENAME);
    		// A null filename passes this test, because "".equals(null) is false; savePlaylist
    		// then reports ERROR_SAVING.
    		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	Playlist newPlaylist = null; 
			Resources res = null;
    		if(cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, current.id);
    			return;
    		} else if(current != null && (res = getResources()) != null) {
    			// The builder is stored in the field before building so onStartCommand or
    			// onDestroy can cancel it mid-build.
    			builder = new Playlist.PlaylistBuilder(current.id, current.name);
				if(builder != null) { 
		    		String[] entries = res.getStringArray(entriesResId);
		    		String[] titles = res.getStringArray(titlesResId);
		    		String[] descriptions = res.getStringArray(descriptionsResId);
		    		String[] trackTypes = res.getStringArray(trackTypesResId);
					
		    		builder.source = current.source;
		    		builder.folder = current.folder;
					newPlaylist = builder
							.addTracks(entries, titles, descriptions, trackTypes)
							.build(); 
		    	}
    		}
    		
    		// Re-checked after build() because a cancel can arrive while tracks are being added.
    		if(builder != null && builder.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlistId);
    			return;
    		}

    		if(newPlaylist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
    		}else {
    			setStatus(PlaylistStatus.EXPANDED);
    			// The audio service is told about the expanded playlist before currentPlaylist is
    			// replaced.
    			AudioService.onPlaylistExpanded(newPlaylist);
    			if(newPlaylist != null) {
	    			Intent done = new Intent();
			        done.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        done.addCategory(Intent.CATEGORY_DEFAULT);
			        currentPlaylist = newPlaylist;
			        done.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			        broadcastManager.sendBroadcast(done);
    			}
    	    	// Saving moves the status from EXPANDED to SAVING and then to SAVED or
    	    	// ERROR_SAVING.
    	    	if(saveAfterExpanding) {
    	    		savePlaylist(newPlaylist, filename);
    	    	}
    		}
    		
    	}else if(ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
    		String filename =  intent.getStringExtra(EXTRA_FILENAME);
    		// currentPlaylist may be null here, which savePlaylist turns into ERROR_SAVING and an
    		// error broadcast.
    		savePlaylist(currentPlaylist, filename);
    	}else if(ACTION_CANCEL.equals(action)) {
    		//this should never happen as written... cancellations are coming in from 
    		//onStartCommand, not here in the intent service
    	}
    }
    
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect while the
    	// worker is busy; the cancel intent is still passed to super and reaches onHandleIntent,
    	// which ignores it.
    	String action = intent != null ? intent.getAction() : "";
		if(ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if(status != PlaylistStatus.SAVING && loader != null) { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
			if(builder != null) { builder.cancel(); }
			// stopSelf ends the service, and onDestroy repeats the loader and builder cancellation
			// for work that is still pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}



	/**
	 * Returns null for a cancelled, failed, stale, missing or unreadable file, and the status set
	 * here tells these apart. Example: with maxAge 86400000 and loadTime minus loader.timestamp
	 * equal to 90000000, the age exceeds the limit and the result is STALE.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds) {
		Playlist newPlaylist = null; 
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.isFailed()) {
					// A cancelled load keeps the LOADING status so that onHandleIntent can set
					// CANCELLED_LOADING.
					if(!loader.isCancelled()) { setStatus(PlaylistStatus.ERROR_LOADING); }
					return null;
				}
				long ageOfData = loadTime - loader.timestamp;
				if(maxAgeMilliseconds > 0 && (ageOfData < 0 || ageOfData > maxAgeMilliseconds)) {
					//too old to read so we stop here
					setStatus(PlaylistStatus.STALE);
					return newPlaylist; 
				}
				newPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH); 
		    	// AudioService is told only about fresh loads; stale or failed loads never reach
		    	// it.
		    	AudioService.onPlaylistLoaded(newPlaylist);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist; 

	}
    
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if(playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field while the status is SAVING keeps onStartCommand and onDestroy
		// from marking this save as cancelled.
		loader = new Playlist.PlaylistLoader(playlist); 
		if(loader == null) {
			return;
		}
		try { 
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	// Reached only after save() throws an IOException; the success path returns above.
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) { 
		Intent done = new Intent();
        done.setAction(BROADCAST_PLAYLIST_SAVED);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(done);
    }
    /**
     * The status is read when the broadcast is built, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) { 
		Intent done = new Intent();
        done.setAction(BROADCAST_ERROR);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
        	done.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
        	done.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(done);
    }

}
