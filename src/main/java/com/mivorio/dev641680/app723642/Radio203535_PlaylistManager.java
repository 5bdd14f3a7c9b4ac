/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences under "STATUS", so the static status checks can read
 * progress from any context, even when the service is not running. The current playlist sits in a
 * static field shared across service instances: a successful load or expand replaces it, and
 * expand and save both start from it. A cancel request is handled on the main thread in
 * onStartCommand by setting the cancelled flag and cancelling the active loader or builder, and
 * the worker checks those signals after each long step.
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

public class Radio203535_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the last value passed to setStatus; volatile because onStartCommand and onDestroy
	 * run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a cancel intent, and never cleared for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader from the latest load or save, kept so that cancel and onDestroy can reach it
	 * while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The builder from the latest expand, kept so that cancel and onDestroy can stop it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Static so it outlives a single service instance; it is written by setCurrentPlaylist and by
	 * the loaded and expanded broadcasts.
	 */
	private static Playlist _currentPlaylist;
	private LocalBroadcastManager broadcaster;

	
	
	/**
	 * Updates the field and the preferences together; commit writes synchronously, so a readStatus
	 * call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		// This preference file name must match the one in readStatus, or the static status checks
		// will always see UNKNOWN.
		SharedPreferences c_settings = getSharedPreferences("com.mivorio.dev641680.app723642.Radio203535.PlaylistManager", Context.MODE_PRIVATE);
        if (c_settings != null) {
        	SharedPreferences.Editor editor = c_settings.edit();
        	if (editor != null) {
        		editor.putString(key, status.name());
        		editor.commit();
        	}
        }
	}
	
	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent intent = new Intent();
		intent.setAction(Radio203535_PlaylistManager.getActionPrefix() + "broadcast." + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This key is spelled out but equals EXTRA_FILENAME, so receivers read it with the same
		// constant.
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", playlistFileName);
		this.broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio203535_PlaylistManager.getActionPrefix() + "broadcast." + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, which tells receivers which step failed or
		// was cancelled.
		intent.putExtra(Radio203535_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (playlistFileName != null) {
			intent.putExtra(Radio203535_PlaylistManager.EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			intent.putExtra(Radio203535_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
        return _currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	_currentPlaylist = playlist;
    }
	
    public static String getActionPrefix() {
		return "com.mivorio.dev641680.app723642.Radio203535.PlaylistManager.";
	}
	
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio203535_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 switches off the staleness check in loadPlaylist; the one-day default in
		// onHandleIntent applies only when this extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	private static final String EXTRA_STATUS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID";
	
	
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	
	public Radio203535_PlaylistManager() {
		super("Radio203535_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread as soon as an intent arrives, so a cancel takes effect at once
	 * instead of waiting behind the running job. The cancel intent is still passed to super and
	 * queued, where onHandleIntent matches no action and ignores it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		this.cancelled = true;
        		if (this.loader != null) {
        			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
        		if (this.expander != null) {
        			this.expander.cancel();
        		}
        		stopSelf();
        	}
		}
        return super.onStartCommand(intent, flags, startId);
    }
    
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 60·60·24·1000 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (60 * 60 * 24 * 1000));
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// A cancel from any of the three sources overrides the result, even a playlist
					// that loaded fine. An uncancelled null result goes to
					// broadcastLoadedPlaylist, which sends PLAYLIST_NOT_LOADED with the status
					// left by loadPlaylist.
					if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled())
							&& ((this.expander == null) || !this.expander.isCancelled())) {
						broadcastLoadedPlaylist(loadedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String currentPlaylistID = currentPlaylist.id;
					// The resource ids default to 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException when an extra is
					// missing.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, but savePlaylist then ends in
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals(fileName) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					final Playlist playlist = expandCurrentPlaylist(currentPlaylist,
							filesResID, titlesResID, descriptionsResID, trackTypesResID);
					// Cancellation is checked before the result so that it wins even when a
					// playlist was built.
					if (this.cancelled || ((this.expander != null) && (this.expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told about the expanded playlist. It becomes
						// current in broadcastExpandedPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						broadcastExpandedPlaylist(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; a null playlist or a null or empty name ends
				// in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Expands the current playlist
	 * @return the expanded playlist
	 */
	private Playlist expandCurrentPlaylist(Playlist currentPlaylist, int filesResID, int titlesResID, int descriptionsResID, int trackTypesResID) {
		Playlist result = null;
		// When cancelled, nothing is built and null is returned; the caller reports the cancel.
		if (!this.cancelled && (currentPlaylist != null)) {
			Resources resources = getResources();
			if (resources != null) {
				// The builder is stored in the field before its tracks are added, so a cancel can
				// reach it while addTracks runs.
				this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
				if (this.expander != null) {
					String[] a_file_names = resources.getStringArray(filesResID);
					String[] a_titles = resources.getStringArray(titlesResID);
					String[] a_descriptions = resources.getStringArray(descriptionsResID);
					String[] a_types = resources.getStringArray(trackTypesResID);
					Playlist.PlaylistBuilder builder = this.expander;
					builder.name = currentPlaylist.name;
					builder.description = currentPlaylist.description;
					builder.author = currentPlaylist.author;
					builder.source = currentPlaylist.source;
					// The four arrays are handed over in parallel; PlaylistBuilder decides how
					// their entries are matched.
					result = builder
							.addTracks(a_file_names, a_titles, a_descriptions, a_types)
							.build();
				}
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field, but onDestroy leaves the loader alone while the status is
			// SAVING, so a write in progress is not cancelled there.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				// Falls through to the ERROR_SAVING report below.
				e.printStackTrace();
			}
		}
		// Reached on invalid input or a failed write; a successful save returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastExpandedPlaylist(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Radio203535_PlaylistManager.getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before the broadcast, so receivers that call
			// getCurrentPlaylist see the new one.
			_currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Returns null when the playlist is not found, is stale, was aborted, or failed to read. The status then tells which.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			
		} else {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				this.loader.load(this, playlistFileName);
				if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
					setStatus(this.loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					
				} else { 
					long age = now - this.loader.timestamp;
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds maxAge
					// and the status is STALE with a null result. A timestamp in the future gives
					// a negative age, which is also stale, and maxAge 0 skips the check.
					if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void broadcastLoadedPlaylist(Playlist loadedPlaylist, String filename) {
		if (loadedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(Radio203535_PlaylistManager.getActionPrefix() + "broadcast." + "PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As in the expanded case, the static playlist is set before receivers are notified.
			_currentPlaylist = loadedPlaylist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(Radio203535_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			this.broadcaster.sendBroadcast(intent);
		} else {
			Intent intent = new Intent();
			intent.setAction(Radio203535_PlaylistManager.getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status left by loadPlaylist (NOT_FOUND, STALE, ERROR_LOADING or
			// CANCELLED_LOADING) tells receivers why nothing was loaded.
			intent.putExtra(EXTRA_STATUS, this.status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			this.broadcaster.sendBroadcast(intent);
		}
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// An expand in progress counts as loading.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, because an expand can end with a save.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences c_settings = context.getSharedPreferences("com.mivorio.dev641680.app723642.Radio203535.PlaylistManager", Context.MODE_PRIVATE);
        if (c_settings != null) {
        	// Without the key the result is UNKNOWN; valueOf throws IllegalArgumentException if
        	// the stored text is not a constant name.
        	if (c_settings.contains("STATUS")) {
        		status = PlaylistStatus.valueOf(c_settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return status;
	}
	
	@Override
	public void onDestroy() {
		// The loader is cancelled only when the status is not SAVING, so a save in progress is
		// left to finish.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
}
