/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so the static helpers can
 * read it from any component through a context. Results go out as local broadcasts that carry the
 * status name, file name and playlist id. A loaded or expanded playlist is kept in a static field
 * that later expand and save requests read. The volatile loader, builder and cancelled fields let
 * the main thread stop work the worker thread is doing.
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

public class Radio265096_PlaylistManager extends IntentService {
    
    /**
     * Last status passed to setStatus; the broadcasts read it, so the STATUS_EXTRA they carry is
     * whatever was set just before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile; holds the most recent loader, whether it was used to load or to save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Shared by every instance and caller and null until set. It is set by setCurrentPlaylist and
     * by the loaded and expanded broadcasts, and read by expand and save requests.
     */
    private static Playlist currentPlaylist;
    
    public static final String PREFS_NAME = "com.mivorio.dev641680.app723642.Radio265096.PlaylistManager";	
	private static final String STATUS_KEY = "STATUS";
    
    /**
     * Set by a cancel request and never cleared in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    
    private static final String BASE_ACTION = "com.mivorio.dev641680.app723642.Radio265096.PlaylistManager.";
    
    private static final String ACTION_LOAD = BASE_ACTION + "action.LOAD";
    private static final String ACTION_CANCEL = BASE_ACTION + "action.CANCEL";
    private static final String ACTION_EXPAND = BASE_ACTION + "action.EXPAND";
    private static final String ACTION_SAVE = BASE_ACTION + "action.SAVE";
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Radio265096_PlaylistManager() {
		super("Radio265096_PlaylistManager");
	}
	
    public static final String BROADCAST_ACTION_BASE = BASE_ACTION + "broadcast.";

    public static final String BROADCAST_ACTION_ERROR
            = BROADCAST_ACTION_BASE + "ERROR";

    public static final String BROADCAST_ACTION_PLAYLIST_SAVED
            = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
    
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
            = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED
	= BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";

    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
	= BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
    
    public static final String EXTRA_ACTION_BASE = "com.mivorio.dev641680.app723642.PlaylistManager.extra.";

    public static final String STATUS_EXTRA = EXTRA_ACTION_BASE + "STATUS";
    
    public static final String FILENAME_EXTRA = EXTRA_ACTION_BASE + "FILENAME";
    public static final String PLAYLIST_ID_EXTRA = EXTRA_ACTION_BASE + "PLAYLIST_ID";

    public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_ACTION_BASE + "MAX_AGE_MILLISECS";
    
    public static final String FILES_RES_ID_EXTRA = EXTRA_ACTION_BASE + "FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = EXTRA_ACTION_BASE + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_ACTION_BASE + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_ACTION_BASE + "TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_ACTION_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * The category applied to the broadcast Intents.
     */
    public static final String CATEGORY = 
            "android.intent.category.DEFAULT";
    
    /**
     * 86,400,000 ms; used only when a load intent carries no max-age extra.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a saved copy of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent playlistManagerIntent =
		          new Intent(ACTION_LOAD, null, context,
		                     Radio265096_PlaylistManager.class);
		  playlistManagerIntent.putExtra(FILENAME_EXTRA, filename);
		  playlistManagerIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

		  return playlistManagerIntent; 
	}
	
    /**
     * Returns the action prefix.
     * @return the action prefix.
     */
    public static String getActionPrefix() {
        return BASE_ACTION;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Needs a playlist and a non-empty file name; without them, or when the save throws
     * IOException, it ends in ERROR_SAVING with an error broadcast. Success ends in SAVED with a
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	} else {
        	setStatus(PlaylistStatus.SAVING);

            // Replaces the shared field, so a cancel arriving now finds this saving loader;
            // because the status is SAVING, onStartCommand and onDestroy leave it unmarked.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
	    		try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// The file was saved
			        broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(filename, null);
				}
            }
    	}
    }

	/**
	 * Every status change goes through here, so the field and the stored copy stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(STATUS_KEY, this.status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);

        intent.addCategory(CATEGORY);
        intent.putExtra(FILENAME_EXTRA, filename);

        broadcaster.sendBroadcast(intent);
    }
	
    /**
     * commit writes synchronously, so the status is stored before the caller goes on to broadcast;
     * mode 0 is private.
     */
    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Callers set the error status first, since the broadcast carries the current status name as
     * the reason; a null file name or id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);

        intent.addCategory(CATEGORY);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }
	
    /**
     * Reads the stored status rather than the field, so it works without a running service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;

        PlaylistStatus status = loadStatus(context);
        expanding = (status == PlaylistStatus.EXPANDING);

        return expanding;
    }

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;

        PlaylistStatus status = loadStatus(context);
        loadingOrExpanding = (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);

        return loadingOrExpanding;
    }
	
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean SavingOrExpanding = false;

        PlaylistStatus status = loadStatus(context);
        SavingOrExpanding = (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);

        return SavingOrExpanding;
    }
    

    /**
     * Gives UNKNOWN when the key was never written; otherwise the stored name is turned back into
     * the enum with valueOf.
     */
    private static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if ((settings != null) && settings.contains(STATUS_KEY)) {
            String statusString = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set up the local broadcast manager
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);        	        
    }
    
    @Override
    public void onDestroy() {
        // Stop any running loading or expanding operations.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
            	if (loader.isPending() || loader.isRunning()) {
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            }
        }
        if (builder != null) {
        	if (builder.isPending() || builder.isRunning()) {
        		builder.cancel();
        	}
        }

        super.onDestroy();
    }

	/**
	 * Called on the worker thread, one intent at a time in arrival order; each branch sets a
	 * starting status first so the static helpers see the work under way.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        String action;
        
		if (intent != null) {
	        action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	            String filename =
	                intent.getStringExtra(FILENAME_EXTRA);
	        	long maxAgeMillisecs =
	                intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
	                                    DEFAULT_MAX_AGE_MILLISECS);
	        	
	        	// A missing or empty name fails at once without creating a loader.
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
	        	} else {
	        		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        		// Cancellation is checked before the result, so a cancelled load is reported
	        		// as CANCELLED_LOADING even when a playlist came back.
	        		if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
	        		} else if (playlist == null) {
	        			// Broadcast not loaded
	                    Intent broadcastIntent = new Intent();
	                    // The status carried here gives the reason set in loadPlaylist, such as
	                    // STALE, NOT_FOUND or ERROR_LOADING.
	                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
	                    broadcastIntent.addCategory(CATEGORY);
	                    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
	                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);

	                    broadcaster.sendBroadcast(broadcastIntent);

	        		} else {
	        			// The playlist was loaded successfully
	                    broadcastPlaylistLoaded(playlist, filename);
	        		}
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);

	            // Expands the playlist last loaded, expanded or set; with none it fails with
	            // ERROR_EXPANDING and no id.
	            Playlist playlist = currentPlaylist;
	        	if (playlist != null) {
		        	String playlistId = playlist.id;
		        	int filesResId =
		                intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
		        	int titlesResId =
		                intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
		        	int descriptionsResId =
		                intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
		        	int trackTypesResId =
		                intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
		            String filename =
		                intent.getStringExtra(FILENAME_EXTRA);
		            // Saving is off only for an empty name; a null name with the flag set still
		            // calls savePlaylist, which then reports ERROR_SAVING.
		            boolean saveAfterExpanding = !"".equals(filename)
		            											&&
		            							 intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

		            Playlist expandedPlaylist = null;
		            
		            if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlist.id);
		            } else {
		                Resources res = getResources();
		
		                if (res != null) {
		                    // The builder is stored in the field before the arrays are read, so a
		                    // cancel arriving during the build can reach it.
		                    builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
		                    if (builder != null) {
		                        // The four extras are array resource ids for files, titles,
		                        // descriptions and track types, passed to addTracks in that order.
		                        String[] playlistFiles = res.getStringArray(filesResId);
		                		String[] playlistTitles = res.getStringArray(titlesResId);
		                		String[] playlistDescriptions = res.getStringArray(descriptionsResId);
		                		String[] trackTypes = res.getStringArray(trackTypesResId);
		                		builder.description = playlist.description;
		                		builder.imageUrl = playlist.imageUrl;
		                		builder.author = playlist.author;
		                		builder.link = playlist.link;
		        
		                		expandedPlaylist = builder.addTracks(playlistFiles,
		                								 playlistTitles,
		                								 playlistDescriptions,
		                								 trackTypes).build();
		                    }
		                }
		            }
		            
	            	// A cancelled build is reported even if build returned a playlist.
	            	if (builder != null && builder.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlistId);
		            } else if (expandedPlaylist != null) {
	        			// The playlist was expanded successfully
	                    setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is told about the expanded playlist.
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
	                    // Also replaces currentPlaylist, so the save below and later requests use
	                    // the expanded list.
	                    broadcastPlaylistExpanded(expandedPlaylist);
	                    // After a save the stored status moves on from EXPANDED to SAVING and then
	                    // SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding) {
	                    	savePlaylist(expandedPlaylist, filename);
	                    }
	                } else if (!cancelled) {
		        		// Reached only without a cancel flag; when the flag was set, the cancel
		        		// error was already broadcast above.
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlistId);
	                }
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	// Saves whatever playlist is current; with none, savePlaylist reports
	        	// ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	            String filename =
	                    intent.getStringExtra(FILENAME_EXTRA);
	            savePlaylist(currentPlaylist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	            // Cancellation is handled in onStartCommand.
	        }
		}
	}

    /**
     * Handles cancel requests as soon as they arrive, before any queued
     * Intents are processed.
     *
     * @param	intent				Intent that was used to start the Service
     * @param	flags				Service start flags provided in the start
     * @param	startId				Unique start identifier for this particular
     * 						   		start request
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags, 
    						  final int startId) {
		// Runs on the main thread as each start request arrives, so a cancel takes effect while an
		// earlier intent is still being handled on the worker thread.
		if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	            // A loader used for saving is not marked cancelled.
	            if (status != PlaylistStatus.SAVING && loader != null) {
		        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            }
	            if (builder != null) {
		        	builder.cancel();
	            }
	        	// stopSelf is asked for before the intent is handed to super, which queues it like
	        	// any other; onHandleIntent then ignores it.
	        	stopSelf();
	        }
		}

        return super.onStartCommand(intent, flags, startId);
    }
    
    // Private methods
	
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		// Returns the playlist only for a successful, fresh load; otherwise it returns null with
		// the reason left in status, except a cancel, which leaves it LOADING.
		Playlist playlist = null;
		
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
    		try {
                // The time is taken before the load, so the load's own duration does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()
                	||
                	loader.isFailed()) {
                	// A failed load is an error; a cancelled one is reported by onHandleIntent
                	if (loader.isFailed()) {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                } else {
	                // Example: with max age 86,400,000 and a timestamp 90,000,000 ms before now,
	                // age is 90,000,000, over the limit, so STALE; a timestamp after now gives a
	                // negative age, also STALE. A max age of 0 or less accepts any age.
	                long age = now - loader.timestamp;
	                if (maxAgeMillisecs > 0
	                	&&
	                	(age < 0 || age > maxAgeMillisecs)) {
	        			setStatus(PlaylistStatus.STALE);
	        		} else {
	    				playlist = loader.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				// AudioService hears of the playlist before the loaded broadcast goes out
	    				// from onHandleIntent.
	    				AudioService.onPlaylistLoaded(playlist);
	        		}
    			}
    		} catch (FileNotFoundException e) {
    			// FileNotFoundException is caught before its superclass IOException, so a missing
    			// file gives NOT_FOUND rather than ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();

    			setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}

		return playlist;
	}

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        intent.addCategory(CATEGORY);

        // Set before sending, so a receiver can already read it through getCurrentPlaylist.
        currentPlaylist = playlist;
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(PLAYLIST_ID_EXTRA, currentPlaylist.id);
        
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);

        intent.addCategory(CATEGORY);
        currentPlaylist = playlist;
        intent.putExtra(PLAYLIST_ID_EXTRA, currentPlaylist.id);

        broadcaster.sendBroadcast(intent);
    }
}
