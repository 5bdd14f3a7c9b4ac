/*
 * Loads, expands and saves playlists on the IntentService worker thread. It reports each step
 * through a status that is held in a volatile field, persisted to shared preferences and sent in
 * local broadcasts. onHandleIntent dispatches on the action: LOAD reads a file through
 * Playlist.PlaylistLoader and, if the file is fresh enough, publishes it as the static current
 * playlist; EXPAND rebuilds the current playlist from four resource string arrays with
 * Playlist.PlaylistBuilder and can save it afterwards; SAVE writes the current playlist to a file.
 * CANCEL is acted on in onStartCommand on the main thread, so it can flag a loader or builder that
 * is already working. Static helpers read the persisted status without a reference to the service.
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

public class Radio243352_PlaylistManager extends IntentService {
    // Constants
	private static final String PACKAGE_NAME = "com.mivorio.dev641680.app723642.";

	/**
	 * Preferences file holding the status; saveStatus writes it and the static getStatus reads it,
	 * so both must use this name.
	 */
	private static final String PREF_NAME = PACKAGE_NAME + "Radio243352" + ".PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

    /**
     * Every action and broadcast name begins with the prefix returned by getActionPrefix.
     */
    public static final String ACTION_LOAD = PACKAGE_NAME + "Radio243352" + ".PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = PACKAGE_NAME + "Radio243352" + ".PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_NAME + "Radio243352" + ".PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = PACKAGE_NAME + "Radio243352" + ".PlaylistManager.action.EXPAND";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + "Radio243352" + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "Radio243352" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + "Radio243352" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + "Radio243352" + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE_NAME + "Radio243352" + ".PlaylistManager.broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = PACKAGE_NAME + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When this extra is absent, LOAD uses 86400000 ms (one day); a value of 0 or less turns the
     * age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = PACKAGE_NAME + "PlaylistManager.extra.STATUS";
    
    // Member variables
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread by setStatus and read on the main thread by onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each load and each save; the main thread may set its state to CANCELLED while
     * the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, in onStartCommand, so every later LOAD or EXPAND handled by the same
     * instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    // Static methods
    public static String getActionPrefix() {
        return PACKAGE_NAME + "Radio243352" + ".PlaylistManager.";
    }

    /**
     * Static, so it outlives a service instance; LOAD and EXPAND replace it only on success.
     */
    static Playlist getCurrentPlaylist() {
         return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * EXPANDING counts as both loading and saving here and in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
       
    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored text names no PlaylistStatus constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            storedStatus = PlaylistStatus.valueOf(statusName);
        }
        return storedStatus;
    }


    // Instance methods
    public Radio243352_PlaylistManager() {
        super("Radio243352_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any file read without
     * failure is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio243352_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns the playlist only when the loader finished without cancelling or failing and the
     * file is fresh enough. Otherwise it returns null, with status STALE, ERROR_LOADING or
     * NOT_FOUND, or with status left at LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
		    	// Taken before the read, so age is measured from the start of the load.
		    	final long now = System.currentTimeMillis();
				loader.load(this, filename);
		    	if (!loader.isCancelled() && !loader.isFailed()) {
			    	final long age = now - loader.timestamp; // millisecs
			    	// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
			    	// age exceeds the limit and the result is STALE; a timestamp later than now
			    	// gives a negative age and is also STALE.
			    	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
			        	setStatus(PlaylistStatus.STALE);
			    	} else {
					    playlist = loader.getPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
			    		// AudioService hears of the playlist before onHandleIntent sends the
			    		// loaded broadcast.
			    		AudioService.onPlaylistLoaded(playlist);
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
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast; an IOException falls through to the same ending.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
	    	// Stored in the shared field, but onStartCommand and onDestroy skip cancelling it
	    	// while status is SAVING.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
		    	try {
					loader.save(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
		            broadcastPlaylistSaved(filename);
		            return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	} else {
	    		return;
	    	}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, so receivers can tell which step failed.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so static readers see the new status once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
 	   status = newStatus;
 	   saveStatus(PREF_STATUS, newStatus);
   }

   private void saveStatus(String key, PlaylistStatus status) {
       SharedPreferences prefs = getSharedPreferences(PREF_NAME, 0);
       if (prefs != null) {
           SharedPreferences.Editor editor = prefs.edit();
           if (editor != null) {
               editor.putString(key, status.name());
               editor.commit();
           }
       }
   }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish, while a pending or running load is marked cancelled
        // and the builder is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onHandleIntent handles requests one at a time, so CANCEL is handled here, where it
            // can reach a load or expand that is already running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by super; its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
	            // Set before the extras are read, so isLoading is true for the whole request,
	            // including the empty-filename failure.
	            setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		        if (filename != null && !"".equals(filename)) {
		        	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		    		// The result is reported only if neither the service flag, the loader nor the
		    		// builder shows a cancel; otherwise the request ends as CANCELLED_LOADING.
		    		if (!cancelled && 
		    			(loader == null || !loader.isCancelled()) && 
		    			(expander == null || !expander.isCancelled()) ) {
		    			if (playlist != null) {
		    	            if (playlist != null) {
		    	                Intent broadcast = new Intent();
		    	                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		    	                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    	                // Published before the broadcast, so receivers calling
		    	                // getCurrentPlaylist get this playlist.
		    	                currentPlaylist = playlist;
		    	                broadcast.putExtra(EXTRA_FILENAME, filename);
		    	                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    	                broadcastManager.sendBroadcast(broadcast);
		    	            }
		    			} else {
		    	            Intent broadcast = new Intent();
		    	            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    	            // Carries the reason from loadPlaylist, such as STALE or NOT_FOUND.
		    	            broadcast.putExtra(EXTRA_STATUS, status.name());
		    	            if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		    	            broadcastManager.sendBroadcast(broadcast);
		    			}
		    		} else {
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
		    		}
		    	} else {
		            // A null or empty filename is reported as ERROR_LOADING without touching the
		            // loader.
		            setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
		    	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Taken once so the whole request works on one playlist, even if the static is
            	// replaced meanwhile.
            	final Playlist playlist = currentPlaylist;
            	if (playlist != null) {
            		final String playlistId = playlist.id;
	                // Each id defaults to 0 and is passed to getStringArray, so callers must
	                // supply all four resource ids.
	                final int idxFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int idxTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int idxDescription = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int idxTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty filename turns the save off; a null filename passes this test, and
	                // savePlaylist then reports ERROR_SAVING.
	                final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				    Playlist expandedPlaylist = null;
		    		// A CANCEL received earlier stops the expand before any resources are read.
		    		if (cancelled) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlist.id);
		                return;
		    		} else if (playlist != null) {
		    			Resources resources = getResources();
		    			if (resources != null) {
		    				expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
		    				if (expander != null) {
				    			String[] files = resources.getStringArray(idxFiles);
		    	                String[] titles = resources.getStringArray(idxTitles);
		    	                String[] descriptions = resources.getStringArray(idxDescription);
		    	                String[] trackTypes = resources.getStringArray(idxTrackTypes);
		    	    	        // The four arrays go to the builder together, and build produces
		    	    	        // the new playlist.
		    	    	        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		    				}
		    			}
		    		}
		    		// Checked after build, because onStartCommand may have cancelled the builder
		    		// while it ran.
		    		if (expander != null && expander.isCancelled()) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlistId);
		    			return;
		    		}
	                if (expandedPlaylist != null) {
	                	// Save status in shared prefs
		                setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is told about the expanded playlist, as is the
	                	// broadcast.
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
		                // Broadcast it
		                if (expandedPlaylist != null) {
		                    Intent broadcast = new Intent();
		                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Replaced before the broadcast is sent, so receivers see the expanded
		                    // playlist.
		                    currentPlaylist = expandedPlaylist;
		                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                    broadcastManager.sendBroadcast(broadcast);
		                }
		                // Save it
		                if (saveAfter) {
		                	// Runs in the same request, so the status moves from EXPANDED to
		                	// SAVING, then to SAVED or ERROR_SAVING.
		                	savePlaylist(expandedPlaylist, filename);
		                }
	                } else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
            	} else {
                    // With no current playlist there is neither a filename nor an id to put in the
                    // error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds when this request runs; a null playlist
            	// ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
   }
}
