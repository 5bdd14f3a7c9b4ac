/*
 * Runs playlist jobs as an IntentService: LOAD reads a playlist file, EXPAND rebuilds the loaded
 * playlist with tracks from string-array resources, SAVE writes it back, and CANCEL stops whatever
 * is running. LOAD, EXPAND and SAVE run one at a time on the worker thread in onHandleIntent,
 * while CANCEL is caught earlier in onStartCommand on the main thread. Each step records its
 * progress through setStatus, both in memory and in shared preferences, so the static isLoading,
 * isSaving and isExpanding checks work from other components. Results go out as local broadcasts.
 * The loaded playlist is kept in a static field, so EXPAND and SAVE work only after a LOAD or a
 * setLoadedPlaylist call in the same process.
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

public class Radio203734_PlaylistManager
		extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread, so
	 * both loader and expander are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only set to true, by onStartCommand; nothing here clears it for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each short-lived service instance and is shared by later LOAD, EXPAND
	 * and SAVE jobs.
	 */
	private static Playlist loadedPlaylist;

	public Radio203734_PlaylistManager()
	{
		// The name is used for the IntentService worker thread.
		super("Radio203734_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(context, Radio203734_PlaylistManager.class);
		intent.setAction("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.action.LOAD");
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; the 24-hour default
		// applies only when this extra is absent.
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the data is stale, missing, failed or cancelled, leaving the reason in
	 * status; a cancelled load sets no status, so the caller checks for cancellation itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long loadStartMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Age of the saved data. For example, with maxAgeMillis of 86,400,000 and a
					// timestamp 90,000,000 ms before the start, the age exceeds the limit and the
					// result is STALE with no playlist returned.
					long loadedMillis = loadStartMillis - loader.timestamp;
					// A negative age means the timestamp is later than now, and it is also treated
					// as stale.
					if (maxAgeMillis > 0 && (loadedMillis < 0 || loadedMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified only for fresh data, before onHandleIntent
						// broadcasts the result.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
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
		return playlist;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// This replaces the loader field, so onStartCommand and onDestroy see the save loader;
		// their status != SAVING check leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this,
				filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The commit in saveStatus is synchronous, so other components reading preferences see the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current field, so callers must call setStatus before
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
				filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as both loading and saving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager", Context.MODE_PRIVATE);
		// If the key is missing the result stays UNKNOWN; a stored name that matches no constant
		// makes valueOf throw.
		if (preferences != null && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any broadcast, because each broadcast helper uses it without a null
		// check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save that is in progress is left to finish; only loading and expanding are
		// interrupted.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
				// When the extra is missing the default is 1000 * 60 * 60 * 24 = 86,400,000 ms,
				// one day.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result, so a playlist that loaded just before a
					// cancel is still reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared copy is stored before the broadcast, so receivers can fetch
						// it with getLoadedPlaylist.
						Radio203734_PlaylistManager.this.setLoadedPlaylist(playlist);
						broadcastIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist loadedPlaylist = getLoadedPlaylist();
				String playlistId = (loadedPlaylist != null)?loadedPlaylist.id:null;
				if (loadedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// A missing extra gives resource id 0, which is not a valid resource id, so
					// all four arrays must be supplied.
					final int filesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = ("".equals(filename) == false && intent.getBooleanExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == true);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Header fields come from the loaded playlist, and the tracks come
							// from the four arrays.
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null)
							{
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								expander.description = loadedPlaylist.description;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.author = loadedPlaylist.author;
								expander.link = loadedPlaylist.link;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives while building discards the built playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The expanded one also
						// replaces the shared copy just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, and savePlaylist then moves
						// status on to SAVING and then SAVED or ERROR_SAVING.
						if (save)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist loadedPlaylist = getLoadedPlaylist();
				final String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
				// With no loaded playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if ("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread for each start request, before the intent is
		// queued, so a CANCEL reaches the loader and expander while the worker is still inside
		// onHandleIntent.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev641680.app723642.Radio203734.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (status != PlaylistStatus.SAVING && loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
