package com.mivorio.dev641680.app723642;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each request on one worker thread, one at a time, and reports results through local
 * broadcasts, but a cancel request is handled in onStartCommand so it can reach an operation
 * already running.
 */
public class Radio203434_PlaylistManager
		extends IntentService {
	
	private static final String ACTION_LOAD = 
			"com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
			"com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
			"com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = 
			"com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = 
			"com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String SHARED_PREF_NAME = 
			"com.mivorio.dev641680.app723642.Radio203434.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Broadcasts a {@link #BROADCAST_PLAYLIST_SAVED} intent to indicate that
	 * a new {@link Playlist} file has been saved.
	 * 
	 * @param playlistFileName  value to put as extra ({@link #EXTRA_FILENAME})
	 * of the saved Playlist file.
	 */
	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		// The method a on the broadcast manager is the only call used to send; every result of
		// this service goes out through it.
		broadcastManager.sendBroadcast(bcastIntent);
	}
	
	/**
	 * Broadcasts a {@link #BROADCAST_ERROR} intent to indicate that an error
	 * occurred.
	 * <p>
	 * Extras {@link #EXTRA_FILENAME fileName} and {@link #EXTRA_PLAYLIST_ID
	 * playlist ID} are sent iff the corresponding arguments are non-null.
	 * 
	 * @param fileName  value to put as extra ({@link #EXTRA_FILENAME}).
	 * 
	 * @param playlistId  value to put as extra ({@link #EXTRA_PLAYLIST_ID}).
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name travels with every error, so receivers can tell which step failed
		// without reading the preferences.
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			bcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bcastIntent);
	}
	
	/**
	 * If the indicated name is neither {@code null} nor empty, saves the given 
	 * media {@link Playlist} to a file with the indicated name as file name.
	 * 
	 * @param playlistToSave  the {@link Playlist} to save.
	 * 
	 * @param fileName  name of the file to save the {@link Playlist} to.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		// A null playlist or a null or empty name is refused before any file is touched, and still
		// reports an error so listeners are never left waiting.
		if ((playlistToSave == null) 
				|| (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is replaced by this saving loader, so onDestroy and a cancel from then
		// on act on the save and no longer on any earlier load.
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} 
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * Builds an Intent to (asynchronously) load the {@link Playlist} file 
	 * whose name is supplied.
	 * <p>
	 * The returned Intent will have
	 * <UL>
	 * <LI>{@code action: {@link #ACTION_LOAD}} and
	 * <LI>{@code extra: {@link #EXTRA_FILENAME} = name}.
	 * <LI>{@code extra: {@link #EXTRA_MAX_AGE_MILLISECS} = 0L}.
	 * </UL>
	 * 
	 * @param context
	 * 
	 * @param baseFileName  name of the file to load.
	 * 
	 * @return Intent with above "action" and "extra".  The value 0 of
	 * {@link #EXTRA_MAX_AGE_MILLISECS} means that the age of the loaded
	 * {@link Playlist} is not used to determine whether it is stale.
	 *
	 */
	static Intent buildLoadIntent(
			Context context, 
			String baseFileName) {
		Intent intent = new Intent(
				ACTION_LOAD, 
				null, 
				context, 
				Radio203434_PlaylistManager.class);
		intent.putExtra(
				EXTRA_FILENAME, 
				baseFileName);
		// The 0 here turns the age check off; a load intent without this extra falls back to one
		// day in onHandleIntent instead.
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS, 
				0L);
		return intent;
	}

	/**
	 * Attempts to load a {@link Playlist} from the indicated file.
	 * <p>
	 * Will return {@code null} and set {@link #status} to
	 * {@link PlaylistStatus#NOT_FOUND NOT_FOUND},
	 * {@link PlaylistStatus#ERROR_LOADING ERROR_LOADING} or
	 * {@link PlaylistStatus#STALE STALE} if the indicated file does not exist,
	 * an error occurs while it is read, or the loaded {@link Playlist} is too
	 * old. Also returns {@code null}, without changing the status, when the
	 * loading was cancelled or interrupted.
	 * 
	 * @param fileName  name of a file (without directory path) containing 
	 * the {@link Playlist} to load.
	 * 
	 * @param maxAgeMillisecs  when positive, maximum age in milliseconds of
	 * the Playlist loaded for it to be considered valid.  Otherwise the age
	 * is not checked.
	 * 
	 * @return the {@link Playlist} loaded from the file, or 
	 * {@code null} if the operation failed.
	 *
	 */
	private Playlist loadPlaylist(
			String fileName, 
			long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			// The time is taken before reading, so a long read does not add to the computed age.
			long refTime = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			// After a cancel the status is left as it is and null is returned; onHandleIntent then
			// sees the cancelled loader and reports CANCELLED_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				; // cancelled or failed
				if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			else {
				// A negative age means the creation time lies in the future and is treated as
				// stale whenever a maximum age is set. Example: created at 1000, read at 90000000
				// with a one-day limit of 86400000 gives age 89999000, so the playlist is stale.
				long age = refTime - playlistLoader.timestamp;
				if ((maxAgeMillisecs > 0) 
						&& ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service hears about a fresh playlist only; a stale or failed load
					// never reaches it.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException fileNotFoundEx) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioEx) {
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
     * Prefix of the action and broadcast names used by this service.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev641680.app723642.Radio203434.PlaylistManager.";
    }
	
    /**
     * Persists an {@link PlaylistStatus} to the shared preferences that can be
     * retrieved by the {@link #readStatus} method.
     * 
     * @param key
     * 
     * @param status
     */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = 
				getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if ((prefs == null)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, status.name());
		// commit writes synchronously, so a status set here can be read at once by readStatus from
		// another component.
		editor.commit();
	}

	/**
     * Sets the current status and persists it to the shared preferences so
     * that it can be retrieved by the {@link #readStatus} method.
     * 
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
    	// Every change is both kept in memory and written to the preferences; the static is...
    	// methods read only the written copy.
    	this.status = status;
        saveStatus(PREF_STATUS, status);
    }
	
	/**
	 * Whether an {@link PlaylistStatus#EXPANDING EXPANDING} activity is
	 * currently in progress.
	 * <p>
	 * This method can safely be called before a PlaylistManager exists: it
	 * will look at the persisted {@link #status status}.
	 * 
	 * @param context
	 * 
	 * @return {@code true} iff the PlaylistManager is currently expanding a {@link Playlist}.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The current playlist is static so it lives beyond a single service instance and links a load
	 * or expand to a later expand or save.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Whether a {@link PlaylistStatus#LOADING LOADING} activity is currently
	 * in progress.
	 * <p>
	 * This method can safely be called before a PlaylistManager exists: it
	 * will look at the persisted {@link #status status}.
	 * 
	 * @param context
	 * 
	 * @return {@code true} iff the PlaylistManager is currently loading or expanding a {@link Playlist}.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return 
				(current == PlaylistStatus.LOADING) 
				|| (current == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether a {@link PlaylistStatus#SAVING SAVING} activity is currently
	 * in progress.
	 * <p>
	 * This method can safely be called before a PlaylistManager exists: it
	 * will look at the persisted {@link #status status}.
	 * <p>
	 * As an {@link PlaylistStatus#EXPANDING EXPANDING} activity optionally
	 * results in a saving activity, this method also returns {@code true}
	 * while expanding.
	 * 
	 * @param context
	 * 
	 * @return {@code true} iff the PlaylistManager is currently saving or expanding a {@link Playlist}.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return 
				(current == PlaylistStatus.SAVING)
				|| (current == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted {@link #status} of the PlaylistManager.
	 * <p>
	 * Can safely be called before the PlaylistManager instance exists.
	 * 
	 * @param context
	 * 
	 * @return the persisted status, or {@link PlaylistStatus#UNKNOWN UNKNOWN}
	 * if none was persisted.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		// A stored name that no longer matches a PlaylistStatus constant makes valueOf throw.
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			result = 
					PlaylistStatus.valueOf(
							prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * No-args constructor is required by {@link IntentService}.
	 */
	public Radio203434_PlaylistManager() {
		super("Radio203434_PlaylistManager");
	}
	
	/**
	 * Broadcast manager attached to this context.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Current status of the PlaylistManager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
	 * The loader responsible for loading {@link Playlist}s from and saving
	 * them to files.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	static private Playlist currentPlaylist;
	
	/**
	 * {@code true} when the current "operation" was cancelled.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish so the file is not cut off halfway; only a load or
		// pending load is marked cancelled.
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null) 
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			
			// Signal that no more loading must be attempted if a load is in 
			// progress.
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent inputIntent) {
		if (inputIntent != null) {
			final String action = inputIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = 
						inputIntent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = 
						inputIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// LOADING is set first, so a missing name still passes through LOADING before
				// ERROR_LOADING.
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// ***************************************************************
				// This is where data are retrieved and processed
				// ***************************************************************
				Playlist playlist =  
						loadPlaylist(fileName, maxAgeMillisecs);
				
				// Has the operation been cancelled?
				if (cancelled 
						|| ((playlistLoader != null) && playlistLoader.isCancelled())
						|| ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Make the loaded playlist available to the receivers
						// of the broadcast.
						currentPlaylist = playlist;
						bcastIntent.putExtra(EXTRA_FILENAME, fileName);
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				}
				else {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The extra carries the reason set by loadPlaylist: NOT_FOUND, ERROR_LOADING
					// or STALE.
					bcastIntent.putExtra(EXTRA_STATUS, status.name());
					bcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(bcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				/*
				 * Parameters:
				 * 
				 * - fileResId, titleResId, descriptionResId, trackTypeResId =
				 * string array resources with information to be "added" to the
				 * currently loaded Playlist.
				 * 
				 * - fileName = file to save the result to when saving after
				 * expanding is requested.
				 */
				Playlist freshPlaylist = currentPlaylist;
				if (freshPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String freshPlaylistId = freshPlaylist.id;
				final int fileResId = 
						inputIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleResId = 
						inputIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionResId = 
						inputIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeResId = 
						inputIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = 
						inputIntent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test, and savePlaylist then reports ERROR_SAVING if
				// saving was asked for.
				final boolean saveAfterExpanding = 
						(!"".equals(fileName) && 
								inputIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// Has the operation been cancelled?
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, freshPlaylistId);
					return;
				}
				else if (freshPlaylist != null) { 
					Resources res = getResources();
					if (res != null) {
						playlistBuilder = 
								new Playlist.PlaylistBuilder(
										freshPlaylist.id, 
										freshPlaylist.name);
						if (playlistBuilder != null) {
							// The resource ids default to 0 when an extra is missing, and
							// getStringArray on such an id throws instead of returning null.
							String[] fileNames = 
									res.getStringArray(fileResId);
							String[] titles = 
									res.getStringArray(titleResId);
							String[] descriptions = 
									res.getStringArray(descriptionResId);
							String[] trackTypes = 
									res.getStringArray(trackTypeResId);
							
							Playlist.PlaylistBuilder expandedPlaylistBuilder = 
									playlistBuilder;
							expandedPlaylistBuilder.description = 
									freshPlaylist.description;
							expandedPlaylistBuilder.imageUrl = 
									freshPlaylist.imageUrl;
							expandedPlaylistBuilder.author = 
									freshPlaylist.author;
							expandedPlaylistBuilder.link = 
									freshPlaylist.link;
							
							/*
							 * This is where data are retrieved and processed
							 */
							expandedPlaylist = 
									expandedPlaylistBuilder.addTracks(fileNames, titles, 
											descriptions, trackTypes).build();
						}
					}
				} // end of expanding operation
				
				// Has the operation been cancelled?
				if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, freshPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service and the receivers of the broadcast both get the
					// expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Make the expanded playlist available to the receivers
						// of the broadcast.
						currentPlaylist = expandedPlaylist;
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					}
					
					if (saveAfterExpanding) {
						// Saving follows the EXPANDED broadcast, so the status moves on to SAVING
						// and then SAVED or ERROR_SAVING after it.
						savePlaylist(expandedPlaylist, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, freshPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and also handles a null current playlist or a
				// missing name.
				savePlaylist(currentPlaylist, inputIntent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				; // handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread while onHandleIntent may be busy, so the shared fields
			// are volatile and the running step sees the flag.
			cancelled = true;
			if (playlistLoader != null) {
				// Signal that no more loading must be attempted if a load is in 
				// progress.
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// After stopSelf, onDestroy also cancels any builder or load that is still running.
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
