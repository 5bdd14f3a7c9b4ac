/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts. Callers start it with createLoadIntent or the other action intents,
 * and onHandleIntent handles them one at a time, while a cancel intent is acted on in
 * onStartCommand as soon as it arrives. Progress is kept as a PlaylistStatus both in a field and
 * in private SharedPreferences, so the static isLoading, isSaving and isExpanding queries work
 * from any context. Results pass through the static sharedPlaylist and the AudioService callbacks,
 * and expand and save both read sharedPlaylist, so a load or setSharedPlaylist must come first.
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

public class Radio264182_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev641680.app723642.Radio264182.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// Broadcasts these onces are finished
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Receivers register for these names on the LocalBroadcastManager; every broadcast sent here
	 * also carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	// Extras used to store data
	private static final String EXTRA_PREFIX = "com.mivorio.dev641680.app723642.PlaylistManager.extra.";
	/**
	 * Package-visible so receivers can read the filename and the status name from broadcast
	 * intents.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Private preferences file holding one key, STATUS, whose value is a PlaylistStatus name.
	 */
	private static final String PLAYLIST_MANAGER_OPTIONS_NAME = "com.mivorio.dev641680.app723642.Radio264182.PlaylistManager";
	private static final String PLAYLIST_MANAGER_OPTION_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read these while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private static Playlist sharedPlaylist; // Shared by broadcastPlaylistLoaded and broadcastPlaylistExpanded

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a loaded playlist is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio264182_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus stored = getStoredStatus(context);
		return stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING;
    }

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus stored = getStoredStatus(context);
		return stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING;
    }

	static void setSharedPlaylist(Playlist newPlaylist) {
		sharedPlaylist = newPlaylist;
	}

	public Radio264182_PlaylistManager() {
		super("Radio264182_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when the key is absent; otherwise valueOf rebuilds the enum from the name
	 * that saveStatus wrote.
	 */
	private static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences options = context.getSharedPreferences(
				PLAYLIST_MANAGER_OPTIONS_NAME,
				android.content.Context.MODE_PRIVATE);
		if (options != null && options.contains(PLAYLIST_MANAGER_OPTION_STATUS)) {
			result = PlaylistStatus.valueOf(options.getString(
					PLAYLIST_MANAGER_OPTION_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    // Every broadcast method uses this manager, so it must exist before any intent is handled.
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, because during a save it holds the playlist being
		// written.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		String filename = null;
		String playlistID = null;
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is missing; createLoadIntent always sets 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation can show up through the flag or through either worker; then an
				// error broadcast with CANCELLED_LOADING replaces the result, and playlistID is
				// still null here.
				if (cancelled
						|| (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, playlistID);
				} else {
					// A null playlist covers the STALE, NOT_FOUND and ERROR_LOADING outcomes that
					// loadPlaylist records, and receivers tell them apart by EXTRA_STATUS.
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, playlistID);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on whatever playlist was last shared; if there is none the result is
			// ERROR_EXPANDING.
			Playlist source = sharedPlaylist;
			if (source != null) {
				playlistID = source.id;
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test, so with the extra set, savePlaylist is
				// called and reports ERROR_SAVING.
				boolean save = !("".equals(filename)) // If we have a filename then save the results
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					playlist = null;
					return;
				} else {
					Resources res = source != null ? getResources() : null;
					if (res != null) {
						// The builder goes into the field before building, so a cancel arriving
						// through onStartCommand or onDestroy can reach it mid-build.
						this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
						String[] files = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descriptionsResID);
						String[] trackTypes = res.getStringArray(trackTypesResID);
						Playlist.PlaylistBuilder builder = this.expander;
						playlist = builder.addTracks(files, titles,
								descriptions, trackTypes).build();
					} else {
						playlist = null;
					}
				}
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded result.
						AudioService.onPlaylistExpanded(playlist);

						broadcastPlaylistExpanded(playlist);
						if (save) {
							// Saving runs after the broadcast, and its SAVED or ERROR_SAVING
							// status overwrites EXPANDED.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the currently shared playlist; a null playlist or a null or empty filename
			// ends in ERROR_SAVING.
			playlist = sharedPlaylist;
			filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread as each intent arrives, before it is queued, so a cancel
    	// takes effect while onHandleIntent is busy. The cancel intent is still passed to super
    	// and queued, and onHandleIntent then ignores it.
    	if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (status != PlaylistStatus.SAVING && this.loader != null) {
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

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so load duration does not add to the age. For
				// example, with maxAgeMillis 1000 and a timestamp 5000 ms before now, loadAge is
				// 5000, which is over 1000, so the status is STALE and null is returned.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					long loadAge = now - this.loader.timestamp;
					// A negative age means the timestamp is later than now and is treated as stale
					// too.
					if (maxAgeMillis > 0L && (loadAge < 0L || loadAge > maxAgeMillis)) {
						// If the loaded playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
				} else if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This must come before the IOException handler because FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so any receiver calling getSharedPlaylist sees this playlist.
		sharedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sharedPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Any failure, including bad arguments or an IOException, ends with ERROR_SAVING and an error
	 * broadcast; SAVED is broadcast only after save returns normally.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if (!(playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field together with the SAVING status keeps cancel and
			// onDestroy from marking this save cancelled.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					this.loader.save(this, filename);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field serves this instance, and the preference serves the static queries and later
	 * instances.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PLAYLIST_MANAGER_OPTION_STATUS, status);
	}

	private void saveStatus(String option, PlaylistStatus status) {
		SharedPreferences optionsPref = getSharedPreferences(
				PLAYLIST_MANAGER_OPTIONS_NAME,
				android.content.Context.MODE_PRIVATE);
		if (optionsPref != null) {
			SharedPreferences.Editor optionsEdit = optionsPref.edit();
			if (optionsEdit != null) {
				optionsEdit.putString(option, status.name());
				// commit writes before returning, so the stored status is current before the
				// broadcast that usually follows.
				optionsEdit.commit();
			}
		}
	}
}
