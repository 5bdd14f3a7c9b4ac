/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * reporting each outcome through local broadcasts. Load stores its result in the static
 * currentPlaylist. Expand rebuilds that playlist from four string-array resources and can then
 * save it. Save writes whatever currentPlaylist holds. Every status change is also committed to
 * shared preferences, so other components can query progress through the static checks without a
 * service instance. Cancel requests are caught in onStartCommand on the main thread and set flags
 * that the worker checks between steps.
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

public class Radio259601_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev641680.app723642.Radio259601.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev641680.app723642.Radio259601.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev641680.app723642.PlaylistManager.extra.";
	/**
	 * Key of the status entry inside the PREFS_NAME preferences file, written by persistStatus and
	 * read by readStatus.
	 */
	private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Assigned in onCreate, so every broadcast helper relies on the service having been created
	 * first.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set true by a cancel request in onStartCommand and checked by the load and expand paths
	 * after their long steps.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Static, so the playlist outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio259601_PlaylistManager()
	{
		super("Radio259601_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any component's
	 * context even when the service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	static Intent createLoadIntent(final Context context, final String fileName)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio259601_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent built without
		// this extra falls back to 86400000 ms, which is 24 hours.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null when loading is cancelled, fails, throws, or finds the file stale, and sets a
	 * matching status in each case except cancellation. For example, with maxAgeMillis 1000 and a
	 * timestamp 5000 ms old, age is 5000, which is greater than 1000, so the result is STALE. With
	 * maxAgeMillis 0 the check is skipped.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The clock is read before the load, so the time spent loading is not added to the
				// file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled load returns without setting a status. onHandleIntent then records
				// CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				{
					return null;
				}
				final long age = now - playlistLoader.timestamp;
				// a non-positive maxAgeMillis disables the age check; a
				// negative age (clock moved backwards) counts as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service is told before onHandleIntent stores the playlist in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException ends in ERROR_SAVING and an
	 * error broadcast carrying the file name, which may be null. Success ends in SAVED and a
	 * PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		// commit() writes synchronously, so a readStatus call made right after this returns
		// already sees the new value.
		persistStatus(STATUS_KEY, status);
	}

	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_KEY))
			{
				// valueOf needs the stored string to be an exact enum constant name. persistStatus
				// only ever stores status.name().
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void persistStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so receivers can tell which failure or cancellation
		// occurred.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/***********************************************************************
	 * 
	 *                           SERVICE CODE
	 * 
	 ***********************************************************************/

	/***********************************************************************
	 * onCreate
	 ***********************************************************************/

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/***********************************************************************
	 * onDestroy
	 ***********************************************************************/

	@Override
	public void onDestroy()
	{
		// The loader is left untouched while status is SAVING. Otherwise a loader that is loading
		// or saving is marked CANCELLED, and the load path detects this through isCancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			// An expander that is still running or pending is cancelled, and the expand path
			// checks that flag after building.
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/***********************************************************************
	 * onHandleIntent
	 ***********************************************************************/

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than one day is treated as stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (fileName != null && !"".equals(fileName))
				{
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Checks three cancel sources: the service flag, the loader's state, and an
					// expander left over from an earlier expand on this instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why the load failed, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local snapshot because setCurrentPlaylist can replace the static field
				// from another thread during the build.
				final Playlist unexpanded = currentPlaylist;
				if (unexpanded != null)
				{
					final String playlistId = unexpanded.id;
					// All four array ids must be supplied by the caller, because each one is
					// passed straight to getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns off saving. A null name with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					}
					else if (unexpanded != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							playlistExpander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.name);
							if (playlistExpander != null)
							{
								final String[] filesArray = res.getStringArray(filesResId);
								final String[] titlesArray = res.getStringArray(titlesResId);
								final String[] descriptionsArray = res.getStringArray(descriptionsResId);
								final String[] trackTypesArray = res.getStringArray(trackTypesResId);
								// Copies the position and playback modes, so the expanded playlist
								// resumes where the unexpanded one was.
								playlistExpander.currentIndex = unexpanded.currentIndex;
								playlistExpander.repeatMode = unexpanded.repeatMode;
								playlistExpander.shuffleMode = unexpanded.shuffleMode;
								playlistExpander.autoPlay = unexpanded.autoPlay;
								playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// A cancel that arrives during the build is reported as CANCELLED_EXPANDING,
					// and the built playlist is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the built, expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so status then moves on to
						// SAVING and ends at SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds. If nothing has been loaded or set,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancel requests are handled in onStartCommand
			}
		}
	}

	/***********************************************************************
	 * onStartCommand
	 ***********************************************************************/

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy. The cancel intent is still passed to super, which queues it, and
		// onHandleIntent ignores it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// A loader that is saving is not marked cancelled here, matching the rule in
				// onDestroy.
				if (status != PlaylistStatus.SAVING && playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// stopSelf() asks the service to stop, which leads to onDestroy and the same
				// cancellation checks there.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
