/*
 * Runs playlist work as an IntentService. LOAD reads a stored playlist and may reject it as stale.
 * EXPAND rebuilds the current playlist with tracks from four string-array resources and may then
 * save it, and SAVE writes the current playlist to a file. Intents are handled one at a time on
 * the worker thread, while CANCEL is caught in onStartCommand so it can flag the running job. Each
 * action records a PlaylistStatus in memory and in shared preferences, where the static isLoading,
 * isSaving and isExpanding read it. Results go out as local broadcasts.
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

public class Shoutcastradio_1620106669_c91ddbec97_PlaylistManager
	extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist. A successful LOAD or EXPAND replaces it, and EXPAND and SAVE both read
	 * it as their input.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These four are volatile because onHandleIntent writes them on the worker thread, while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;
	/**
	 * Starts as UNKNOWN in each new instance and is not read back from preferences, so
	 * onStartCommand and onDestroy see only statuses set by this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate, which runs before any onHandleIntent call, so every broadcast path can use
	 * it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private static final String ACTION_PREFIX = "com.mivorio.dev641680.app723642.Shoutcastradio_1620106669_c91ddbec97.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev641680.app723642.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String PREFS_FILE = "com.mivorio.dev641680.app723642.Shoutcastradio_1620106669_c91ddbec97.PlaylistManager";

	private static final String PERSIST_STATUS = "STATUS";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which needs a positive limit.
	 * Without this extra, onHandleIntent would apply its 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1620106669_c91ddbec97_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load was cancelled or failed, when the file is missing, on a read
	 * error, or when the file is stale. In each error case the status says which one happened.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge)
	{
		Playlist playlist = null;
		// A new loader per call replaces playlistStore, so a cancel from onStartCommand or
		// onDestroy marks the loader that is running now.
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null)
		{
			PlaylistStatus loadStatus = null;
			try
			{
				// Read before load, so the time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed load sets CANCELLED_LOADING or ERROR_LOADING, and null is
				// returned.
				if(playlistStore.isCancelled() || playlistStore.isFailed()) {
					loadStatus = playlistStore.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING;
				} else {
					long age = now - playlistStore.timestamp;
					// Example with the 86,400,000 ms default: a timestamp 90,000,000 ms old gives
					// an age above the limit and STALE. A timestamp in the future gives a negative
					// age and is also STALE. A limit of 0 or less accepts any age.
					if(maxPlaylistAge > 0 && (age < 0 || age > maxPlaylistAge))
					{
						loadStatus = PlaylistStatus.STALE;
					}
					else
					{
						// On success FRESH is set here and AudioService is told of the playlist
						// before it is returned. loadStatus stays null, so the block below keeps
						// FRESH.
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException fne)
			{
				loadStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}

			if(loadStatus != null)
			{
				setStatus(loadStatus);
			}
		}

		return playlist;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers choose the playlist that a later EXPAND or SAVE intent works on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
		if((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if(playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here keeps the success path out of the ERROR_SAVING code below.
					// Every failure reaches that code, including an IOException from save.
					return;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first and then the preference. broadcastError reads the field, so callers
	 * must set the status before broadcasting it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(PERSIST_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the static readers see the
				// new value as soon as setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * These static checks read the persisted status, so they work from any ContextWrapper without
	 * a running service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if((prefs != null) && prefs.contains(PERSIST_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
			// constant. A missing key yields UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString(PERSIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Shoutcastradio_1620106669_c91ddbec97_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Shoutcastradio_1620106669_c91ddbec97_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so that a save in progress is not marked
		// cancelled. A pending or running builder is cancelled in every case.
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			{
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on one worker thread, one intent at a time, so a LOAD, EXPAND or
	 * SAVE waits for the previous one to finish.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the limit is 24 × 3600 × 1000 = 86,400,000 ms.
				// createLoadIntent passes 0 instead.
				final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);

				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxPlaylistAge);

					// The cancel flag, a cancelled loader, or a cancelled builder left from an
					// earlier EXPAND turns the result into CANCELLED_LOADING even when a playlist
					// was read. In that case currentPlaylist is not replaced.
					if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if(playlist == null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status here holds the reason set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast is sent, so a receiver
							// calling getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					// A null or empty filename fails without creating a loader. When the filename
					// is null, the error broadcast carries no filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the static currentPlaylist. With none set, it ends in
				// ERROR_EXPANDING and an error broadcast with no playlist id.
				Playlist playlist = currentPlaylist;

				String playlistId = null;
				if(playlist != null)
				{
					playlistId = playlist.id;
					// A missing resource id reads as 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String postExpandFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty-string test, so with the save flag
					// set it reaches savePlaylist and ends in ERROR_SAVING. An empty filename
					// skips the save.
					final boolean doPostExpandSave = !"".equals(postExpandFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null)
					{
						Resources resources = getResources();
						if(resources != null)
						{
							// The rebuilt playlist keeps the old id, name, description, author and
							// image URL, and gains the tracks from the four arrays.
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if(playlistBuilder != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistBuilder.description = playlist.description;
								playlistBuilder.author = playlist.author;
								playlistBuilder.imageUrl = playlist.imageUrl;
								playlist = playlistBuilder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
						else
						{
							playlist = null;
						}
					}

					// The builder can be cancelled from the main thread while build runs.
					// playlistId was taken from the old playlist, so the error broadcast still
					// names it.
					if(playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if(playlist != null)
						{
							// EXPANDED is recorded and AudioService notified before
							// currentPlaylist is swapped and the broadcast is sent.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);

							if(playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}

							// The save sets SAVING and then SAVED or ERROR_SAVING, so after an
							// expand followed by a save the persisted status is no longer
							// EXPANDED.
							if(doPostExpandSave)
							{
								savePlaylist(playlist, postExpandFilename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// error - failed to retrieve current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING. A null
				// currentPlaylist gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can act
	 * while another intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			// As in onDestroy, the loader is not marked cancelled during a save.
			if(status != PlaylistStatus.SAVING && playlistStore != null)
			{
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(playlistBuilder != null)
			{
				playlistBuilder.cancel();
			}
			// stopSelf without a start id asks the service to stop regardless of other pending
			// starts.
			stopSelf();
		}
		// The CANCEL intent still goes to super and so is queued. onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
