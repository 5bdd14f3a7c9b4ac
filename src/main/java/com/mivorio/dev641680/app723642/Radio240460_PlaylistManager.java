/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests on the main thread through volatile fields that the worker checks.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so the
 * static query methods can read the last status from any ContextWrapper without a service
 * instance. Results go out as local broadcasts through LocalBroadcastManager, and the resulting
 * playlist is kept in a static field that later expand and save requests read. onCreate must set
 * the broadcaster before any request is handled.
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

public class Radio240460_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance. It is set after a successful load or
	 * expand, or through setCurrentPlaylist, and it is the input for expand and save requests.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Starts as UNKNOWN. Its name is copied into error and not-loaded broadcasts, so callers set
	 * it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a cancel request. It stays true for the rest of this instance, so
	 * later load or expand requests on the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	private static final String ACTION_LOAD = "com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.action.CANCEL";
	
	/**
	 * Every broadcast action begins with the string returned by getActionPrefix, so receivers can
	 * filter on these full names.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The status is stored under this preferences file and key, and readStatus reads it back from
	 * the same place.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev641680.app723642.Radio240460.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
	
	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Radio240460_PlaylistManager() {
		super("Radio240460_PlaylistManager");
	}
	
    /** 
     * Creates an intent that starts this service to load the playlist with the given filename.<p>
     * The following values are put in the Intent's "extras" property.
     * <ul>
     * <li>FILENAME: the filename of the playlist to load.</li>
     * </ul>
     * The following actions are broadcast:
     * <ul>
     * <li>PLAYLIST_LOADED in the case of successful completion.</li>
     * <li>PLAYLIST_NOT_LOADED if the loading process is not completed.</li>
     * <li>ERROR if there is any problem during the loading process.</li>
     * </ul>
     * 
     * @param context The context that wants to start this process.
     * @param filename The filename of the playlist to load.
     * 
     * @see #getActionPrefix()
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent, so it is delivered only to this service class.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio240460_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Because this is always set, the one-day default in onHandleIntent applies only to load
        // intents that are built without this method.
        intent.putExtra(EXTRA_MAX_AGE, (long)0); /* 0 means max age is not relevant */
        return intent;
    }
	
	/**
	 * Returns a playlist only when it loads fresh, and sets a status on every path. For example,
	 * with maxAge 86400000 and a timestamp two days old, age is 172800000 > maxAge, so the status
	 * is STALE and the method returns null. A timestamp in the future gives a negative age and is
	 * also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	// Kept in the field so that a cancel request or onDestroy can mark it cancelled while load
    	// runs.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	try {
        		// The time is taken before loading, so age is measured from the start of the
        		// request.
        		long time = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (!loader.isCancelled() && !loader.isFailed()) {
        			long age = time - loader.timestamp;
        			if (maxAge > 0 && (age < 0 || age > maxAge))
        				setStatus(PlaylistStatus.STALE);
        			else {
        				playlist = loader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				// AudioService is told about the playlist before it is returned and
        				// broadcast.
        				AudioService.onPlaylistLoaded(playlist);
        			}
        		} else
        			setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
    		} catch (FileNotFoundException ex) {
    			// This catch comes before the IOException catch because FileNotFoundException is a
    			// subclass of IOException.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }
	
    /**
     * Returns the prefix of all actions that might be broadcast by this service.
     * Broadcast receivers should do intent filtering using the filter actions:
     * <ul>
     * <li>{@link #getActionPrefix()} + BROADCAST_PLAYLIST_LOADED</li>
     * <li>{@link #getActionPrefix()} + BROADCAST_PLAYLIST_NOT_LOADED</li>
     * <li>{@link #getActionPrefix()} + BROADCAST_PLAYLIST_SAVED</li>
     * <li>{@link #getActionPrefix()} + BROADCAST_PLAYLIST_EXPANDED</li>
     * <li>{@link #getActionPrefix()} + BROADCAST_ERROR</li>
     * </ul>
     */
    public static String getActionPrefix() {
		return "com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.";
	}
	
    /** 
     * Sets the given playlist as the current playlist.
     */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    /**
     * Any null playlist, null or empty filename, or IOException ends in ERROR_SAVING and an error
     * broadcast that carries the filename. Only a completed save broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// While the status is SAVING, this loader is excluded from cancellation in
    		// onStartCommand and onDestroy, so a save is not cut off.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
	        	try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
		    		saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	if (saved)
    		broadcastPlaylistSaved(filename);
    	else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * Keeps the field and the stored copy in step, so the static status queries see each change.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(PLAYLIST_MANAGER_STATUS_KEY, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Local broadcast, delivered only to receivers registered in this app process.
		broadcaster.sendBroadcast(intent);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null) {
    			// The enum name is stored so that readStatus can turn it back into a value with
    			// valueOf.
    			edit.putString(key, status.name());
    			// commit writes synchronously on the worker thread, so the status is stored before
    			// the following broadcast goes out.
    			edit.commit();
    		}
    	}
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field is included, so callers set the failure status before calling
		// this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
    }
    
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * This reads the last stored status. That status stays in preferences after this service
     * instance ends.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus lastStatus = readStatus(context);
    	return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
	}
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus lastStatus = readStatus(context);
    	return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
	}
    
    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not an enum constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_KEY))
    		lastStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	return lastStatus;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any onHandleIntent call, and every broadcast
		// depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// When the service is stopped, any pending or running load is flagged cancelled and any
		// active expansion is cancelled, but a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
        		/* Load action */
        		setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// The one-day default is used only when the intent has no max-age extra.
        		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24*60*60*1000 /* 1 day */);
				Playlist playlist = null;
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		} else {
        			playlist = loadPlaylist(filename, maxAge);
            		// Any cancellation flag takes priority over a loaded playlist, so a load
            		// cancelled late still reports CANCELLED_LOADING.
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else if (playlist != null) {
            			if (playlist != null) {
                    		Intent broadcast = new Intent();
                    		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		// The current playlist is replaced before the broadcast, so receivers
                    		// calling getCurrentPlaylist see the new playlist.
                    		currentPlaylist = playlist;
                    		broadcast.putExtra(EXTRA_FILENAME, filename);
                    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    		broadcaster.sendBroadcast(broadcast);
                    	}
        			} else {
                		Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// Carries the status that loadPlaylist set, for example STALE, NOT_FOUND,
                		// CANCELLED_LOADING or ERROR_LOADING, so receivers can tell why no
                		// playlist arrived.
                		broadcast.putExtra(EXTRA_STATUS, status.name());
                		broadcast.putExtra(EXTRA_FILENAME, filename);
                		broadcaster.sendBroadcast(broadcast);
        			}
        		}
            } else if (ACTION_EXPAND.equals(action)) {
            	/* Expand action */
        		setStatus(PlaylistStatus.EXPANDING);
            	Playlist expandedPlaylist = null;
            	// Expansion works from the shared current playlist. Without one, the request ends
            	// with ERROR_EXPANDING and a broadcast that has no filename or id.
            	Playlist playlist = currentPlaylist;
           		if (playlist != null) {
           			String playlistId = playlist.id;
            		// All four ids must name string arrays. A missing extra leaves the id at 0.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// Saving afterwards needs both the extra set to true and a filename that is
            		// not empty. A null filename passes this check, and savePlaylist then reports
            		// the error.
            		boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		// This checks for a cancel that arrived before any building starts, and
            		// returns without touching the expander.
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.id);
            			return;
            		} else if (playlist != null) {
            			Resources resources = getResources();
            			if (resources != null) {
            				// Stored in the field so that onStartCommand and onDestroy can cancel
            				// it while addTracks or build runs.
            				expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            				if (expander != null) {
                				String[] files = resources.getStringArray(filesResId);
                				String[] titles = resources.getStringArray(titlesResId);
                				String[] descriptions = resources.getStringArray(descriptionsResId);
                				String[] trackTypes = resources.getStringArray(trackTypesResId);
                				Playlist.PlaylistBuilder builder = expander;
                				// The builder copies the original folder, name and description, so
                				// the expanded playlist keeps them and only the tracks come from
                				// the resource arrays.
                				builder.folder = playlist.folder;
                				builder.name = playlist.name;
                				builder.description = playlist.description;
                				expandedPlaylist = builder
                						.addTracks(files, titles, descriptions, trackTypes)
                						.build();
            				}
            			}
            		}
            		// A cancel during building is checked first, so a built playlist is dropped if
            		// the expander was cancelled.
            		if ((expander != null) && (expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		} else if (expandedPlaylist != null) {
            			setStatus(PlaylistStatus.EXPANDED);
            			// AudioService gets the expanded playlist before it becomes the current
            			// playlist and before it is broadcast.
            			AudioService.onPlaylistExpanded(expandedPlaylist);
                		if (expandedPlaylist != null) {
                    		Intent broadcast = new Intent();
                    		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		currentPlaylist = expandedPlaylist;
                    		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    		broadcaster.sendBroadcast(broadcast);
                    	}
                		// The save runs on the same worker thread after the broadcast, so its
                		// SAVED or error broadcast always follows EXPANDED.
                		if (saveAfter)
                    		savePlaylist(expandedPlaylist, filename);
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
        	} else if (ACTION_SAVE.equals(action)) {
        		/* Save action */
        		setStatus(PlaylistStatus.SAVING);
        		// Saves whatever playlist is current at the moment this request is handled.
        		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        	} else if (ACTION_CANCEL.equals(action)) {
        		// Cancel requests are handled in onStartCommand()
        	}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as soon as the intent arrives, so a cancel can reach a load or
    	// expansion that the worker is still running. onHandleIntent ignores the queued cancel
    	// intent.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		// The loader is left alone while saving, for the same reason as in onDestroy.
    		if (status != PlaylistStatus.SAVING && loader != null)
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		if (expander != null)
    			expander.cancel();
    		// stopSelf leads to onDestroy, which repeats the cancellation checks.
    		stopSelf();
    	}
        // The super call still passes the intent to the IntentService queue, as for every other
        // action.
        return super.onStartCommand(intent, flags, startId);
    }
}
