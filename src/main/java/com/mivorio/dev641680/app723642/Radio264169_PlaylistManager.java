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
 * IntentService runs one intent at a time on a worker thread, so LOAD, EXPAND and SAVE never
 * overlap; only CANCEL is acted on early, in onStartCommand on the main thread.
 */
public class Radio264169_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev641680.app723642.Radio264169.PlaylistManager.";

	/** The playlist which is currently available to the application. It may be <code>null</code>,
	 * which means the application does not have a current playlist. */
	private static Playlist currentPlaylist = null;

	/** Current status of the background service. Starts with UNKNOWN. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Object responsible for loading the playlist XML file */
	private volatile Playlist.PlaylistLoader loader = null;

	/** Object responsible for expanding a track type array */
	private volatile Playlist.PlaylistBuilder expander = null;

	/** Used to broadcast messages to local recipients */
	private LocalBroadcastManager broadcastManager;

	/** Flag which indicates that the current operation has been cancelled. */
	private volatile boolean cancelled = false;

	public Radio264169_PlaylistManager() {
		super("Radio264169_PlaylistManager");
	}

	/**
	 * Creates an intent which can be used to cause the playlist manager to load a playlist XML
	 * file.
	 * @param playlistFilename Name of the XML file which contains the playlist.
	 * @param context Used to create the returned intent.
	 * @return Intent which may be passed to `context.startService()`.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio264169_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", playlistFilename);
		// A zero max age disables the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is always accepted however old it is.
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(final String playlistFilename, final long maxPlaylistAgeMillis) {
		long playlistAge = 0; Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) { try {
			// Holds the wall-clock time before loading; after the load the file's timestamp is
			// subtracted to give the age. For example, now 1,000,000 and timestamp 400,000 give an
			// age of 600,000 ms.
			playlistAge = System.currentTimeMillis(); // we'll fix this up after loading the playlist
			loader.load(this, playlistFilename); // can throw IOException
			if (!loader.isCancelled() && !loader.isFailed()) {
				playlistAge -= loader.timestamp;
				// The stale check applies only when a positive max age is given. A negative age,
				// meaning a timestamp in the future, also counts as stale; a stale playlist
				// returns null and the caller broadcasts PLAYLIST_NOT_LOADED.
				if ((maxPlaylistAgeMillis > 0) && ((playlistAge < 0L) || (playlistAge > maxPlaylistAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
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
		} }
		return playlist;
	}

	/**
	 * Gets the prefix which should be used when creating actions for Intents to be handled by the
	 * playlist manager. The prefix is the package-qualified name of the playlist manager followed
	 * by a dot. Callers should append one of the action types of the PlaylistManager class to
	 * create a fully qualified action name.
	 * @return String representing action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist. After invoking this method, the given {@code playlist} should be
	 * available via the {@link #getCurrentPlaylist()} method until such time
	 * as a new playlist is loaded.
	 * @param playlist The playlist which the caller wishes to assign as the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Method to save a playlist to disk.
	 * @param playlist Playlist to be saved.
	 * @param filename Desired name of resulting playlist XML file
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) { try {
			loader.save(this, filename); // can throw IOException
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		} }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the unified playlist status so that it is consistent both in the service and locally.
	 * @param status New status value.
	 */
	private void setStatus(final PlaylistStatus status) {
		// Status is kept in the field for this service's own broadcasts and written to preferences
		// so static readers in other components (isLoading, isSaving, isExpanding) can see it.
		this.status = status; saveStatus("STATUS", status);
	}

	/**
	 * Broadcasts a notification that a playlist has been successfully saved to disk.
	 * @param filename The name of the saved XML file.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent saveIntent = new Intent();
		saveIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(saveIntent);
	}

	/**
	 * Saves the status value to preferences so that it can be obtained by looking there if desired.
	 * @param key Key by which to save status.
	 * @param status Status to be saved.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		// The preferences file name is the action prefix without its trailing dot; readStatus must
		// use the same name or it will always read UNKNOWN.
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) { SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is on disk before the broadcast
				// that follows it is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message to local receivers.
	 * @param filename The name of the XML file.
	 * @param playlistId The ID of the playlist, if relevant and available.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status as it stands when it is sent, so setStatus has to be
		// called before broadcastError.
		errorIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Use this to check whether the playlist manager context is in the process of expanding an
	 * array. You should do this before starting an expansion operation.
	 * @param context The context of some activity.
	 * @return Returns {@code true} if an expand operation is currently running, {@code false} if an
	 * expand operation is not running and a new one could be started.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the application's current playlist.
	 * @return If the application has a current playlist, the playlist is returned. Otherwise,
	 * {@code null}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gets a flag indicating whether the current status of the playlist manager indicates we are
	 * loading or expanding.
	 * @param context The context of some activity.
	 * @return Returns {@code true} if the status is currently {@link PlaylistStatus#LOADING} or
	 * {@link PlaylistStatus#EXPANDING}, or {@code false} otherwise.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || 
			(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Gets a flag indicating whether the current status of the playlist manager indicates we are
	 * saving or expanding.
	 * @param context The context of some activity.
	 * @return Returns {@code true} if the status is currently {@link PlaylistStatus#SAVING} or
	 * {@link PlaylistStatus#EXPANDING}, or {@code false} otherwise.
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || 
			(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Retrieves the current status of the playlist manager.
	 * @param context The context of some activity or other process.
	 * @return Returns the last status set, or UNKNOWN if the status can't be read.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant, so renaming a constant breaks reading a value already
				// saved.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {

		// stop loading as long as we haven't started saving yet
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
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

	@Override protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// load the main playlist file
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
				// Falls back to one day only when the extra is absent; createLoadIntent always
				// supplies 0, which turns the age check off.
				final long maxPlaylistAgeMillis = intent.getLongExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L); // one day in milliseconds
				if ((playlistFilename == null) || ("".equals(playlistFilename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null); return;
				}
				final Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillis); 
				// Cancellation is checked after loading because CANCEL may arrive from
				// onStartCommand on another thread while the load runs; the fields involved are
				// volatile for that reason.
				if (cancelled || ((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null); return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only after a load that was neither
						// cancelled nor failed, so earlier failures leave the previous playlist in
						// place.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", playlistFilename);
						broadcastIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", playlistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}

			// expand the current playlist with tracks from string array resources (this requires a
			// previously loaded playlist, otherwise there is nothing to expand)
			if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot swap the
				// playlist halfway through the expansion.
				Playlist thisPlaylist = currentPlaylist;
				if (thisPlaylist != null) {
					String playlistId = thisPlaylist.id;
					// A missing resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for id 0, so callers must supply all four array
					// ids.
					int filesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean savePlaylist = (!"".equals(saveFilename)) &&
						intent.getBooleanExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.id); return;
					} else if (thisPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(thisPlaylist.id, thisPlaylist.name);
							if (expander != null) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								// The builder is seeded with the old playlist's id, title and
								// metadata so the expanded playlist keeps the same identity and
								// only gains tracks.
								expander.author = thisPlaylist.author;
								expander.link = thisPlaylist.link;
								expander.description = thisPlaylist.description;
								expander.imageUrl = thisPlaylist.imageUrl;
								playlist = expander
									.addTracks(filesArray, titlesArray, descsArray, trackTypesArray)
									.build();
							}
						}
					}

					// see whether we've been cancelled
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId); return;
					}

					// check whether expanding the track type array was successful
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one only after
							// AudioService has been told; savePlaylist then writes this new
							// instance.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (savePlaylist) {
							savePlaylist(playlist, saveFilename);
						} 
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}

			// save the current playlist to disk
			if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVING is set before savePlaylist so onDestroy, which may run concurrently, will
				// not cancel the loader during the write.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME")); return;
			}

			// cancellation is handled in onStartCommand
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				
			}
		}
	}

	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// CANCEL is acted on here on the main thread; waiting for onHandleIntent would leave
			// it queued behind the running job and too late to matter. The intent is still passed
			// to super and reaches onHandleIntent, which ignores it.
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (status != PlaylistStatus.SAVING && loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf triggers onDestroy, which cancels the loader and expander again if they
				// are still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
