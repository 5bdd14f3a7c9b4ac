/*
 * Runs playlist work in the background, one queued intent at a time, and reports each outcome as a
 * local broadcast. onHandleIntent dispatches on the action: LOAD reads a file through a
 * PlaylistLoader and checks its age, EXPAND rebuilds the current playlist from string-array
 * resources named in the intent, and SAVE writes the current playlist back to a file. The last
 * loaded or expanded playlist is held in a static field that callers read through
 * getCurrentPlaylist. Each status change goes both to a volatile field and to shared preferences,
 * so the static isLoading, isSaving and isExpanding checks work from any context. A CANCEL intent
 * is handled in onStartCommand on the calling thread, so it takes effect while earlier intents are
 * still running.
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

public class Radio203435_PlaylistManager extends IntentService {
	/**
	 * Set by a CANCEL intent on the main thread and read by the worker thread. Nothing here clears
	 * it, so once it is set, every later LOAD or EXPAND handled by this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader in use for either a load or a save, kept so that cancel and onDestroy can mark it
	 * CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The builder from the latest EXPAND, kept so that it can be cancelled from another thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Shared across service instances. A successful LOAD or EXPAND replaces it, as does
	 * setCurrentPlaylist, and it is the source for both EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value passed to setStatus. The broadcasts copy it into EXTRA_STATUS, and
	 * onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String PREFS_NAME =
		"com.mivorio.dev641680.app723642.Radio203435.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_PREFIX =
		"com.mivorio.dev641680.app723642.Radio203435.PlaylistManager.";
	private static final String BROADCAST_PREFIX =
		ACTION_PREFIX + "broadcast.";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies only when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS =
		24 /*hours*/ * 60 /*mins*/ * 60 /*seconds*/ * 1000;

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME = 
		"com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = 
		"com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS";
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

	public Radio203435_PlaylistManager() {
		super("Radio203435_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent with a max age of 0. Because loadPlaylist tests the age only
	 * when the limit is above zero, files loaded this way are never treated as stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// we are using an Intent rather than a PendingIntent because
		// we must allow the same intent to be pending multiple times
		Intent intent = new Intent(
				ACTION_LOAD,
				null, context, Radio203435_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist or null, setting the status to FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled load returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before load() so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before now,
				// the age is 90,000,000, which exceeds the limit, so the result is STALE. A
				// timestamp later than now gives a negative age and is also STALE.
				long age = now - loader.timestamp;
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					// file exceeds max age
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// The playlist is only built from the loader after the age check passes.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
	 * checks return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads from shared preferences rather than from the instance field, so it answers for any
	 * context even when no service is running. Returns UNKNOWN when no status has been stored. A
	 * stored name that matches no constant makes valueOf throw.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		final PlaylistStatus unknownStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			return PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, unknownStatus.name()));
		return unknownStatus;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a new loader stored in the shared field, so that cancel
	 * can reach it. Success gives SAVED and a saved broadcast; an IOException gives ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first and then committed to preferences. commit writes synchronously,
	 * so the stored status is current before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(key, value.name());
		editor.commit();
	}

	/**
	 * The status extra is read from the field, so callers set the status before calling this. A
	 * null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so none of them can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing a save is not marked cancelled, so the file write can finish.
		// Any other active load or save is cancelled, as is a running or pending expansion.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null &&
			(expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = 
				intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing, the 24-hour default applies.
			final long maxAgeMilliseconds = 
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// Cancellation is checked after the load returns. This covers the flag, a cancelled
			// loader, and a builder cancelled during an earlier expand.
			if (cancelled ||
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING or a failed
			// load().
			if (playlist == null) {
				// notify that no playlist could be loaded
				Intent notIntent = new Intent();
				notIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notIntent.putExtra(EXTRA_STATUS, status.name());
				notIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notIntent);
				return;
			}
			if (playlist != null) {
				// notify that the playlist has been loaded and is current
				Intent fileIntent = new Intent();
				fileIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static field is set before the broadcast, so receivers that call
				// getCurrentPlaylist see the new playlist.
				currentPlaylist = playlist;
				fileIntent.putExtra(EXTRA_FILENAME, filename);
				fileIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(fileIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = sourcePlaylist.id;
			final String filename = 
				intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. A null filename passes this test, so with the
			// flag set it reaches savePlaylist and produces ERROR_SAVING.
			final boolean shouldSaveExpandedPlaylist =
				!"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist =
				expand(intent, sourcePlaylist);
			Playlist expandedPlaylist = playlist;
			if (cancelled || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// The order is: status EXPANDED, AudioService notified, currentPlaylist replaced and
			// broadcast, then the optional save, which moves the status on to SAVING and then
			// SAVED or ERROR_SAVING.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					// notify that expansion has completed and the newly
					// expanded Playlist is ready for use
					Intent fileIntent = new Intent();
					fileIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					fileIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(fileIntent);
				}
				if (shouldSaveExpandedPlaylist) {
					savePlaylist(expandedPlaylist, filename); 
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = 
				intent.getStringExtra(EXTRA_FILENAME);
			// If nothing has been loaded or expanded yet, this is null and savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlistToSave = 
				currentPlaylist;
			savePlaylist(playlistToSave, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Builds an expanded playlist from the string-array resources
	 * named in the intent.
	 */
  private Playlist expand(Intent intent, Playlist currentPlaylist) {
		// Each missing extra reads as 0, so the sender must supply all four resource ids.
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	  // When cancelled, nothing is built; onHandleIntent reports the cancel once.
	  if (cancelled) {
		  return null;
	  }

		Resources res;
		Playlist playlist = null;

		// The builder keeps the source playlist's id and name. It is assigned to the shared field
		// inside the condition so that a CANCEL arriving during the build can reach it.
		if (currentPlaylist != null &&
			(res = getResources()) != null &&
			(expander =
				new Playlist.PlaylistBuilder(
					currentPlaylist.id,
					currentPlaylist.name)) != null)
		{
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] trackTypes = res.getStringArray(trackTypesResId);

			playlist =
				expander
					.addTracks(files, titles, descriptions, trackTypes)
					.build();
		}

		return playlist;
  }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so the flag is set, the active
		// work is cancelled and stopSelf is requested immediately. Calling super still queues the
		// CANCEL intent, where onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
