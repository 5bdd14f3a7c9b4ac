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

/**
 * {@link IntentService} subclass for handling asynchronous loading/expansion/saving of the playlist on a background thread.
 */
public class Shoutcastradio_1619696277_1de8867a53_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.mivorio.dev641680.app723642.";
	private static final String PREFIX = PACKAGE_PREFIX + "Shoutcastradio_1619696277_1de8867a53." + "PlaylistManager.";
	private static final String PREFS_NAME = PACKAGE_PREFIX + "Shoutcastradio_1619696277_1de8867a53." + "PlaylistManager";
	private static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// Broadcasts
	private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// LOAD
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// EXPAND
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Broadcast extras
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Key of the status in the shared preferences
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Used only when a LOAD intent carries no max-age extra: 86400000 ms is 24 hours.
	 * createLoadIntent always sets 0, which disables the staleness check.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

	// The current playlist
	private static Playlist playlist;

	// The current status - persist status in a SharedPreferences so polling can test the status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	/**
	 * Used to send this service's broadcasts within the app.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Shoutcastradio_1619696277_1de8867a53_PlaylistManager() {
		super("Shoutcastradio_1619696277_1de8867a53_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load the playlist. If
	 * the service is already performing a task this action will be queued.
	 *
	 * @param context the context from which we are starting.
	 * @param filename The name of the resource from which to load the playlist.
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1619696277_1de8867a53_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp, so playlists
		// loaded through this intent are never treated as stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist file with the given file name from the device's file system.
	 * <p/>
	 * If maxAgeMillis is positive and the playlist is older than maxAgeMillis, the playlist is considered stale and is not loaded.
	 *
	 * @param filename The name of the resource from which to load the playlist.
	 * @param maxAgeMillis How long before the playlist is considered stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)	{
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed open sets CANCELLED_LOADING or ERROR_LOADING and returns
				// null. The caller then checks the cancel flags to decide which broadcast to send.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = startTime - loader.timestamp;
					// A non-positive max age skips the age test. A negative age (the file's
					// timestamp is later than the start of the load) counts as stale, as does any
					// age above the limit.
					if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before the caller stores the playlist with
						// setPlaylist, so it receives the new playlist while getPlaylist still
						// returns the old one.
						AudioService.onPlaylistLoaded(playlist);
					} else {	// The playlist is stale.
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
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
	 * Returns the prefix of this service's actions and broadcasts.
	 *
	 * @return The prefix.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Retrieves the current playlist.
	 *
	 * @return The current playlist.
	 */
	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist The current playlist.
	 */
	static void setPlaylist(Playlist playlist) {
		Shoutcastradio_1619696277_1de8867a53_PlaylistManager.playlist = playlist;
	}

	/**
	 * Saves the playlist with the given file name to device's file system.
	 *
	 * @param filename The name of the file to be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename is rejected the same way as null. The error broadcast then carries
		// whatever filename was given, because broadcastError only omits null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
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
	 * Broadcasts the PLAYLIST_SAVED message.
	 *
	 * @param filename The name of the file saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Update the SharedPreferences with the current PlaylistManager status.
	 *
	 * @param key The key to update.
	 * @param status The new status.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a status read through readStatus right after
				// setStatus returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Saves the current playlist status in the shared preferences.
	 *
	 * @param status The current status of this service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	/**
	 * Broadcasts the ERROR message.
	 *
	 * @param filename The name of the resource from where we were attempting to load the playlist.
	 * @param playlistId The ID of the playlist. Optional - use null if not available.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		// The state lives in SharedPreferences rather than in the service instance, so callers can
		// poll it without binding to the service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		// EXPANDING also counts as loading here, and as saving in isSaving, because an expand may
		// end with a save.
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (prefs != null && prefs.contains(KEY_STATUS)) {
				// valueOf throws if the stored name is not a PlaylistStatus constant, so renaming
				// a constant breaks reads of older stored values.
				result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An ongoing save is not cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);

				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// The cancelled flag is checked before the null test, so a cancel is reported
					// as CANCELLED_LOADING and not as PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status at this point is STALE, NOT_FOUND or ERROR_LOADING, depending
						// on why loadPlaylist returned null.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						// Inform any interested client
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only when a load succeeds. A failed
							// load leaves the previous one in place.
							setPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// Inform any interested client
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = getPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					// A missing resource id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so EXPAND intents must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and then savePlaylist reports ERROR_SAVING
					// if the save flag is set.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								// Get the string arrays from the resources.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Build the expanded playlist from the base playlist and the arrays.
								expander.description = basePlaylist.description;
								expander.author = basePlaylist.author;
								expander.imageUrl = basePlaylist.imageUrl;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never reset, so every later intent handled by this instance sees
				// cancelled as true.
				cancelled = true;
				if (status != PlaylistStatus.SAVING && loader != null) {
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
