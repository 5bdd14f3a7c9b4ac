/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * one intent at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus in shared preferences, so other components can query progress through the static
 * isLoading, isSaving and isExpanding helpers without binding to the service. The playlist that
 * was last loaded or expanded is kept in the static currentPlaylist, and the EXPAND and SAVE
 * actions work on that playlist. A CANCEL intent is acted on in onStartCommand on the main thread,
 * which sets flags and cancels the loader or expander while queued work is still running.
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

public class Radio203431_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
	   
	public Radio203431_PlaylistManager() 
	{
		super("Radio203431_PlaylistManager");
	}
	
	/**
	 * Sets the max age to 0, which loadPlaylist treats as "accept any cache age", so a load
	 * started here is never rejected as STALE.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio203431_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		
		return intent;
	}

	/**
	 * Returns the playlist only when the load succeeds and the cache is young enough; every other
	 * path returns null and leaves the reason in status. Example: start 1000, loader.timestamp 400
	 * gives an age of 600, so a max age of 500 yields STALE and null, while a max age of 0 yields
	 * FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxCacheAgeInMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				long start = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load leaves the status at whatever it was before, a failed load sets
				// ERROR_LOADING, and null is returned.
				if (! loader.isCancelled() && ! loader.isFailed())
				{
					long ageOfCacheInMilliseconds = start - loader.timestamp;
					// A negative age, with the timestamp later than start, passes only when the
					// max age is 0 or less.
					if (maxCacheAgeInMilliseconds <= 0 || 
							(ageOfCacheInMilliseconds >= 0 && ageOfCacheInMilliseconds <= maxCacheAgeInMilliseconds))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		
		return playlist;
	}
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
        Radio203431_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and falls through to
	 * ERROR_SAVING with an error broadcast; an IOException from save ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (! "".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String) null);
	}
	
	/**
	 * Keeps the in-memory field and the persisted preference in step; broadcastError reads the
	 * field, so callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status =  status;
		saveStatusPreference("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
        
        broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatusPreference(String key, PlaylistStatus status)
	{
		// Mode 0 is Context.MODE_PRIVATE; getStatus reads the same file name and the same "STATUS"
		// key.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a status query from another component right
				// after this call sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, letting receivers tell NOT_FOUND, STALE, CANCELLED_*
        // and ERROR_* apart.
        broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        	broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        
        broadcastManager.sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving here, as it does for isLoading.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Falls back to UNKNOWN when the preference file has no status yet.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is left to finish; only a pending or running load, or an expansion, is
		// cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
	    // Status becomes LOADING first, so isLoading reports true for the whole request, including
	    // the empty-filename rejection below.
	    if ("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.action.LOAD".equals(action))
	    {
	    	Playlist loadedPlaylist;
	    	setStatus(PlaylistStatus.LOADING);
	    	
	         String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
	         // Without the extra the max age defaults to 86400000 ms, which is 24 × 60 × 60 ×
	         // 1000, one day.
	         long maxAge = intent.getLongExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	         if (filename == null || "".equals(filename))
	         {
	        	 setStatus(PlaylistStatus.ERROR_LOADING);
	        	 broadcastError(filename, null);
	        	 return;
	         }
	         
	         loadedPlaylist = loadPlaylist(filename, maxAge);
	         
	         // Checked before the null result, so a cancelled load is reported as
	         // CANCELLED_LOADING through the error broadcast rather than as PLAYLIST_NOT_LOADED.
	         if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
	         {
	        	 setStatus(PlaylistStatus.CANCELLED_LOADING);
		         broadcastError(filename, null);
		         return;
	         }
	         
	         // A null result here means STALE, NOT_FOUND or ERROR_LOADING, and the status extra
	         // tells receivers which one.
	         if (loadedPlaylist == null)
	         {
	        	 Intent broadcast = new Intent();
	     		 broadcast.setAction("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	             broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	             broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS", status.name());
	             broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
	             
	             broadcastManager.sendBroadcast(broadcast);
	            return;
	         }
	         
	         if (loadedPlaylist != null)
	         {
	        	 Intent broadcast = new Intent();
	        	 broadcast.setAction("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        	 broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        	 currentPlaylist = loadedPlaylist;
	        	 broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
	        	 if (loadedPlaylist != null)
	        		 broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
	             
	        	 broadcastManager.sendBroadcast(broadcast);
	         }

	         return;
	    }
	    else if ("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.action.EXPAND".equals(action))
	    {
	    	Playlist expandedPlaylist;
	    	setStatus(PlaylistStatus.EXPANDING);
	    	
	         // Expansion builds on whatever load or earlier expansion last set currentPlaylist;
	         // with none set, it fails at once with ERROR_EXPANDING.
	         Playlist basePlaylist = Radio203431_PlaylistManager.currentPlaylist;
	         if (basePlaylist == null)
	         {
	        	 setStatus(PlaylistStatus.ERROR_EXPANDING);
		         broadcastError(null, null);
		         return;
	         }
	         String playlistId = basePlaylist.id;
	         
	         // Resource ids default to 0 when their extras are absent.
	         int filesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", 0);
	         int titlesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", 0);
	         int descriptionsResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	         int trackTypesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	         String saveFilename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME"); 
	         boolean saveRequested = intent.getBooleanExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	         // A missing filename (null) still makes this true, because only the empty string is
	         // excluded; savePlaylist then reports ERROR_SAVING.
	         boolean saveAfterwards = saveRequested && !"".equals(saveFilename);
	         expandedPlaylist = null;
	         
	         // a cancelled expansion is reported once here and builds no playlist
	         if (cancelled)
	         {
	        	 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		         broadcastError(null, playlistId);
		         return;
	         }
	         else if (basePlaylist != null) {
                 Resources resources = getResources();
                 if (resources != null) {

                     // The new builder keeps the base playlist's id and name and copies its
                     // author, description and image, with tracks added from the four string
                     // arrays.
                     expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                     if (expander != null) {
                         String[] files = resources.getStringArray(filesResId);

                         String[] titles = resources.getStringArray(titlesResId);
                         String[] descriptions = resources.getStringArray(descriptionsResId);
                         String[] trackTypes = resources.getStringArray(trackTypesResId);

                         expander.author = basePlaylist.author;
                         expander.description = basePlaylist.description;
                         expander.imageUrl = basePlaylist.imageUrl;

                         expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                 .build();
                     }
                 }
             }
	         
	         // Cancelling during build leaves expandedPlaylist possibly non-null, so this must come
	         // before the success branch.
	         if (expander != null && expander.isCancelled())
	         {
	        	 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		         broadcastError(null, playlistId);
		         return;
	         }
	         
	         // On success the audio service is told first, then currentPlaylist is replaced and
	         // PLAYLIST_EXPANDED is sent; the optional save afterwards moves the status on to
	         // SAVED or ERROR_SAVING.
	         if (expandedPlaylist != null)
	         {
	        	 setStatus(PlaylistStatus.EXPANDED);
	        	 // The audio service is given the expanded playlist.
	        	 AudioService.onPlaylistExpanded(expandedPlaylist);
	        	 
	        	 if (expandedPlaylist != null)
	        	 {
		        	 Intent broadcast = new Intent();
		        	 broadcast.setAction("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        	 broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        	 currentPlaylist = expandedPlaylist;
		        	 broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		             
		        	 broadcastManager.sendBroadcast(broadcast);
	        	 }
	        	 
	        	 if (saveAfterwards)
	        	 {
	        		 savePlaylist(expandedPlaylist, saveFilename);
	        	 }
	         }
	         else
	         {
	        	 setStatus(PlaylistStatus.ERROR_EXPANDING);
		         broadcastError(null, playlistId);
	         }

	         return;
	    }
	    else if ("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.action.SAVE".equals(action))
	    {
	    	// Saves the current static playlist; savePlaylist handles a null playlist or filename
	    	// by reporting ERROR_SAVING.
	    	setStatus(PlaylistStatus.SAVING);
	    	
	         Playlist playlist = Radio203431_PlaylistManager.currentPlaylist;
	         String saveFilename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME"); 
	         savePlaylist(playlist, saveFilename);
	         return;
	    }
	    else if ("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.action.CANCEL".equals(action))
	    {
	    	// cancellation is handled in onStartCommand
	    	return;
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// IntentService queues intents for onHandleIntent one at a time, so CANCEL is caught here
		// to take effect while an earlier LOAD or EXPAND is still running.
		if (intent != null)
		{
			final String action = intent.getAction();
		    if ("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.action.CANCEL".equals(action))
		    {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service also runs onDestroy, which cancels any loader or expander
				// that is still pending.
				stopSelf();
		    }
		}
		
	    return super.onStartCommand(intent, flags, startId);
	}
}
