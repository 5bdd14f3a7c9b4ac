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
 * Work runs on the single IntentService worker thread, one intent at a time; only CANCEL is also
 * acted on at once, in onStartCommand on the main thread.
 */
public class Radio264171_PlaylistManager extends IntentService {

	// Actions to listen for
	static final String ACTION_PREFIX = "com.mivorio.dev641680.app723642.Radio264171.PlaylistManager";
	static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	// Types of broadcasts to use
	static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + ".ERROR";
	
	// Extra's to use
	static final String EXTRA_PREFIX = "com.mivorio.dev641680.app723642.PlaylistManager";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	static final String STATUS_KEY = "STATUS";
	static final String PREFS_NAME = ACTION_PREFIX;

	//*** State variables
	// Status of loading/expanding/saving
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Currently loaded store
	private static Playlist loadedPlaylist;

	// Used on background threads
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy read these from the main thread to cancel work
	 * in progress on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	// Broadcast manager
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/// Constructor
	public Radio264171_PlaylistManager() {
		super("Radio264171_PlaylistManager");
	}
	
	// Create an intent to load the store
	static Intent createLoadIntent(Context context, String filename) {
		// Create the intent
		Intent result = new Intent(ACTION_LOAD, null, context, Radio264171_PlaylistManager.class);
		// Put extras in the intent
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the freshness check in loadPlaylist, so this intent loads the
		// store however old it is; with no extra at all, onHandleIntent falls back to one day.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Load a playlist from the store
	 *
	 * @param filename		filename of the store to load
	 * @param maxAgeMillis 		maximum age in milliseconds that is considered to be 'fresh'
	 * @return			the playlist if it was loaded, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Create a loader
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		// Only the FRESH path hands the playlist on; cancelled, failed, stale, missing and
		// unreadable stores all return null.
		try {
			// Get the current time
			long currentTimeMillis = System.currentTimeMillis();
			// Load the store and read the stored date
			loader.load(this, filename);
			// Was the loading cancelled or unsuccessful?
			if (loader.isCancelled() || loader.isFailed()) {
				// A failed load is an error; a cancelled one is reported by onHandleIntent
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Work how long its been since the store was saved
			long age = currentTimeMillis - loader.timestamp;
			// Is the store too old?
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				// Store is stale
				setStatus(PlaylistStatus.STALE);
				// Nothing more to do
				return null;
			}
			// Use the loader to read the playlist
			Playlist playlist = loader.getPlaylist(this);
			// Set the status
			setStatus(PlaylistStatus.FRESH);
			// Pass the loaded playlist to the audio service
			AudioService.onPlaylistLoaded(playlist);
			// Return the playlist
			return playlist;
		} catch (FileNotFoundException e) {
			// File does not exist
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Not good, but no point crashing
			e.printStackTrace();
			// A stale store returns null without an error status, so the caller reports it as
			// NOT_LOADED with status STALE, not as an error.
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Return null
		return null;
	}

	/**
	 * Save a playlist to the store
	 *
	 * @param playlist		The playlist to save
	 * @param filename		filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Can we save with the given parameters?
		if (playlist == null || filename == null || "".equals(filename)) {
			// A null or empty filename or playlist fails before any loader is created, so the
			// error broadcast carries whatever filename was given, possibly null.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set the status
		setStatus(PlaylistStatus.SAVING);
		// Create a loader
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			// SAVING is set before writing so onDestroy leaves this loader running instead of
			// cancelling a write in progress.
			loader.save(this, filename);
			// Update the status
			setStatus(PlaylistStatus.SAVED);
			// Send a broadcast to the activity with its status
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			// Not good, but no point crashing
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Save the status
	private void setStatus(PlaylistStatus newStatus) {
		// Update the status
		status = newStatus;
		// Save it to the preferences
		saveStatus(STATUS_KEY, status);
	}

	// Broadcast that the playlist was saved
	private void broadcastPlaylistSaved(String Filename) {
		// Create the intent
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, Filename);
		// Broadcast the intent
		broadcastManager.sendBroadcast(intent);
	}

	// Save status
	private void saveStatus(String key, PlaylistStatus newStatus) {
		// Get the preferences
		SharedPreferences preferences = getSharedPreferences(Radio264171_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
	    SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		// Store the status
	    editor.putString(key, newStatus.name());
	    // commit writes synchronously, so getStatus called from another component right after sees
	    // the new value.
	    editor.commit();
	}	

	// Broadcast an error
	private void broadcastError(String filename, String playlistID) {
		// Create the intent
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read after setStatus, so the broadcast reports the error or cancel state
		// just set.
		intent.putExtra(EXTRA_STATUS, status.name());
		// Broadcast the ID for loading and error
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Prefix shared by the actions and broadcasts of this service
	public static String getActionPrefix() {
		// Adds the trailing dot so callers can prefix-match both the ".action." and ".broadcast."
		// names.
		return ACTION_PREFIX + ".";
	}

	/*
	 * Status helpers
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Status is read from shared preferences rather than the instance field, so callers
		// outside the service see it without binding.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		// Get the status
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		// Are we loading or expanding?
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		// Get the status
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		// Are we saving or expanding?
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static private PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Get the preferences
		SharedPreferences preferences = contextWrapper.getSharedPreferences(Radio264171_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			// Get the stored status
			if (preferences.contains(STATUS_KEY)) {
				// valueOf throws if the stored name is not a PlaylistStatus constant, e.g. after a
				// constant is renamed.
				result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/// Overrides
	@Override
	public void onCreate() {
		super.onCreate();
		// Create the broadcast manager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Was the stop command sent?
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Request cancellation of load
			cancelled = true;
			// Setting the state directly is what makes loader.isCancelled() true for the worker
			// thread's checks; a loader that is saving is left to finish.
			if (status != PlaylistStatus.SAVING && loader != null) {
				//** This is the only way to get the background loading in onHandleIntent to cancel
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stop the service
			stopSelf();
		}
		// Still passed to the superclass so the cancel intent is queued; onHandleIntent then
		// returns at once for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Unless saving, cancel a loader that is still busy
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				//** This is the only way to get the background loading in onHandleIntent to cancel
				if (loader.isPending() || loader.isRunning()) {
					// Cancel the loading
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// Was the LOAD action requested?
		final String action = intent.getAction();
    	// Status is set to LOADING before validation so isLoading reports the request as soon as
    	// it is picked up.
    	if (ACTION_LOAD.equals(action)) {
    		// Update the status
    		setStatus(PlaylistStatus.LOADING);
    		// Get the name of the file to load
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Get the maximum age allowed for the playlist being loaded
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// Are the parameters OK?
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after loading because the loader may stop early and return
			// null; a cancelled load must not be reported as NOT_LOADED.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				// Create the intent
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				// Broadcast the intent
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			// Send a broadcast to the activity with its status
			if (playlist != null) {
				// Create the intent
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// loadedPlaylist is static, so the loaded playlist stays available to later EXPAND
				// and SAVE intents and to other classes.
				loadedPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				// Broadcast the intent
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
    	}
    	// Was the Expand action requested?
    	if (ACTION_EXPAND.equals(action)) {
    		// Update the status
    		setStatus(PlaylistStatus.EXPANDING);
    		// Make sure a store has been loaded
    		Playlist basePlaylist = loadedPlaylist;
    		if (basePlaylist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
    		// Store the playlist ID in case it is needed in an error broadcast
    		String playlistID = basePlaylist.id;
    		
    		// Get the resource IDs of the string arrays holding the files, titles, descriptions and track types
    		int fileResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		
    		// Should the new playlist be saved after it is built?
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs a non-empty filename
			boolean saveAfterBuild = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// A null filename still leaves saving enabled; savePlaylist then reports ERROR_SAVING.
			if ("".equals(filename)) {
				saveAfterBuild = false;
			}
    		
    		// Initialise playlist to result of building extended playlist unless cancelled or error
			Playlist result;
			// A cancel sent before this point stops the expansion before any resource arrays are
			// read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				result = null;
				return;
    		} else if (basePlaylist == null) {
        		result = null;
			} else {
    			Resources resources = getResources();
    			if (resources == null) {
            		result = null;
    			} else {
				// Create a playlist builder
				expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
				if (expander == null) {
        			result = null;
    			} else {
				// Get the files and titles if the new entries
    			String[] files = resources.getStringArray(fileResID);
    			String[] titles = resources.getStringArray(titlesResID);
    			String[] descriptions = resources.getStringArray(descriptionsResID);
    			String[] trackTypes = resources.getStringArray(trackTypesResID);
    			// Build an expanded playlist from the current playlist and the new entries
    			expander.currentIndex = basePlaylist.currentIndex;
    			expander.repeatMode = basePlaylist.repeatMode;
    			expander.shuffleMode = basePlaylist.shuffleMode;
    			// Current track, repeat and shuffle are copied so the expanded playlist
    			// resumes playback where the base one was.
    			result = expander.addTracks(files, titles, descriptions, trackTypes).build();
    			}
    			}
    		}
			// Was the expansion cancelled?
			if (expander != null && expander.isCancelled()) {
	        	// Set the cancelled status and return
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistID);
				return;
    		}
			if (result == null) {
	        	// Set the error status and return
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		// The error broadcast uses the base playlist ID because there is no expanded
	    		// playlist to report.
	    		broadcastError(null, playlistID);
	    		return;
    		}
    		// Update the status of the expanding process to report success
    		setStatus(PlaylistStatus.EXPANDED);
    		// Pass the expanded playlist to the audio service
    		AudioService.onPlaylistExpanded(result);
    		// Send a broadcast to the activity with its status
    		if (result != null) {
    			// Create the intent
    			Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// Update the loaded playlist
    			loadedPlaylist = result;
   				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
    			// Broadcast the intent
    			broadcastManager.sendBroadcast(broadcastIntent);
    		}
    		// Should the expanded playlist be saved?
    		if (saveAfterBuild) {
    			// Save the playlist
        		savePlaylist(result, filename);
    		}
    		// Return from expanding the playlist
			return;
    	}
    	// Was the SAVE action requested?
    	if (ACTION_SAVE.equals(action)) {
    		// Update the status
    		setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Saves whatever playlist is currently held; with none loaded, savePlaylist reports
    		// ERROR_SAVING.
    		Playlist basePlaylist = loadedPlaylist;
    		// Save the playlist to the requested filename
    		savePlaylist(basePlaylist, filename);
        	return;
    	}
    	// Was the cancel action requested?
    	if (ACTION_CANCEL.equals(action)) {
    		// Cancellation is handled in onStartCommand
        	return;
    	}
	}

}
