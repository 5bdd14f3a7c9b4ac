/*
 * Runs playlist load, expand and save requests on IntentService's single worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the intent action. Loading fills the static currentPlaylist, which the expand and save
 * actions then read, so a load or setCurrentPlaylist must come first. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * isLoading, isSaving and isExpanding queries can answer from any context. A cancel intent is
 * caught in onStartCommand on the main thread, which flags the service and cancels the active
 * loader or builder.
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

public class Radio203362_PlaylistManager extends IntentService {
	/**
	 * Written by setStatus on the worker thread and read by onStartCommand and onDestroy on the
	 * main thread, hence volatile. Its name is also the status put into error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent loader or saver so a cancel or onDestroy can mark it CANCELLED from
	 * the main thread while the worker is still using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent. Once it is set, any load or expand handled afterwards by this
	 * instance ends with a CANCELLED status.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance, which IntentService stops once its queue is
	 * empty. Expand and save act on whatever it holds.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio203362_PlaylistManager() {
		super("Radio203362_PlaylistManager");
	}

	/**
	 * Builds a load request with a maximum age of 0, which loadPlaylist treats as no age limit, so
	 * any file that is read successfully is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Radio203362_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the file is
	 * young enough. Every other path returns null after recording the reason in the status. Age is
	 * the time taken before loading minus the loader's timestamp. Example: with the default of
	 * 86400000 (24 × 60 × 60 × 1000, one day), a file stamped 25 hours ago is over the limit, so
	 * STALE is set and null is returned. A negative age, meaning a future timestamp, is also STALE
	 * unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		try {
			long now = System.currentTimeMillis();
			loader.load(Radio203362_PlaylistManager.this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long age = now - loader.timestamp;
				if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
					// loaded fresh playlist
					playlist = loader.getPlaylist(Radio203362_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller broadcasts, and it is told even if a
					// cancel later turns the result into CANCELLED_LOADING.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Also reached after an expand, where its status writes replace EXPANDED with SAVING and then
	 * SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// a playlist and a non-empty filename are required
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(Radio203362_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here so the field and the stored copy agree. Callers that
	 * broadcast an error call this first, because broadcastError reads the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings == null)
			return;

		SharedPreferences.Editor editor = settings.edit();
		if (editor == null)
			return;

		editor.putString(key, status.name());
		// commit writes synchronously, so a static status query made right afterwards already sees
		// the new value.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null)
			intent.putExtra(FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the copy saved by saveStatus rather than a service field, so it works without a
	 * running instance. With nothing stored it answers UNKNOWN.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings == null || !settings.contains(KEY_STATUS))
			return status;
		status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast below goes through this manager, so it must exist before any intent is
		// handled. The broadcasts stay inside the app's own process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				// cancel loading if we are not writing a file
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status is, unlike the loader above.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		// Intents arrive here one at a time on the worker thread, so a cancel queued behind this
		// one can only act through onStartCommand.
		final String action = intent.getAction();
		if (LOAD_ACTION.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(FILENAME);//m3u filename
			// A missing extra defaults to one day in milliseconds. Intents from createLoadIntent
			// carry 0 instead.
			long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// A cancel wins over a result: even a loaded playlist is dropped and CANCELLED_LOADING
			// is reported.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist == null) {
				Intent failed = new Intent();
				failed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				failed.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name tells receivers why the load produced nothing, such as STALE,
				// NOT_FOUND or ERROR_LOADING.
				failed.putExtra(STATUS, status.name());
				failed.putExtra(FILENAME, filename);
				broadcastManager.sendBroadcast(failed);
				return;
			}

			if (playlist != null) {
				Intent loaded = new Intent();
				loaded.setAction(BROADCAST_PLAYLIST_LOADED);
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				loaded.putExtra(FILENAME, filename);
				loaded.putExtra(PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(loaded);
			}

		} else if (EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			boolean saveAfterExpanding = false;

			String oldPlaylistId = playlistToExpand.id;
			// Each extra names a string-array resource, and a missing one defaults to 0. The four
			// arrays are passed together to addTracks.
			int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(FILENAME);
			// Saving is only considered when the filename differs from the empty string.
			// savePlaylist itself rejects a null or empty one.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
			}

			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder is created from the old playlist's id and name and also copies
					// its description, so the result keeps those details with the extra tracks.
					expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(typesResId);
						expander.name = playlistToExpand.name;
						expander.description = playlistToExpand.description;
						playlist = expander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The expanded playlist is passed on, and currentPlaylist becomes the same one.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent expanded = new Intent();
					expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expanded.putExtra(PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(expanded);
				}
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}

		} else if (SAVE_ACTION.equals(action)) {
			// SAVING is set before savePlaylist checks its inputs, so a missing current playlist
			// ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(FILENAME);
			Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);

		} else if (CANCEL_ACTION.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can interrupt work
			// the worker thread is doing right now. A loader that is saving is left alone so a
			// file is not cut off mid-write.
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (status != PlaylistStatus.SAVING && loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// The cancel intent is still passed to super and queued, and onHandleIntent then
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static final String FILES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * ACTION_PREFIX is a compile-time constant, so it is already set when these fields call
	 * getActionPrefix, even though it is declared below them.
	 */
	static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";

	static final String MAX_AGE_MILLISECS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";

	static final String FILENAME = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME";
	static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";

	static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID";

	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev641680.app723642.Radio203362.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev641680.app723642.Radio203362.PlaylistManager.";
	private static final String KEY_STATUS = "STATUS";
	static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String STATUS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS";

}
