/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome both through local broadcasts and through a status name kept in private
 * shared preferences. LOAD reads a playlist file through the loader, rejects it if it is older
 * than the allowed age, and keeps the result in a static field. EXPAND rebuilds that stored
 * playlist with tracks taken from four string-array resources named in the intent, and can then
 * save it. SAVE writes the stored playlist to a file. CANCEL is acted on in onStartCommand, on the
 * main thread, by setting volatile fields that the worker thread checks.
 */
package com.mivorio.dev641680.app723642;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1619695815_2b0ad1803b_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives a single service instance; EXPAND and SAVE read it, and a
	 * successful LOAD or EXPAND replaces it.
	 */
	private static Playlist loadedPlaylist; 
	/**
	 * The fields marked volatile are written on the main thread by onStartCommand or onDestroy and
	 * read on the worker thread by onHandleIntent.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Once a CANCEL sets this, it stays set for the rest of this instance's life, so any later
	 * LOAD or EXPAND handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	public Shoutcastradio_1619695815_2b0ad1803b_PlaylistManager()
    {
        super("Shoutcastradio_1619695815_2b0ad1803b_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

	/**
	 * Max age 0 turns off the age check in loadPlaylist, so a file of any age is accepted; without
	 * the extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filePath)
	{
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Shoutcastradio_1619695815_2b0ad1803b_PlaylistManager.class);
		i.putExtra(getExtraPrefix() + "FILENAME", filePath);
		i.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", (long) 0);
		return i;
	}
	
	/**
	 * Returns null on cancel, failure, staleness or a missing file; status is set for every
	 * outcome.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The start time is taken before loading, so the playlist's age is measured
				// against when the request began.
				long loadStart = System.currentTimeMillis();
				playlistLoader.load(this, filePath);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long playlistAge = loadStart - playlistLoader.timestamp;
					// && binds tighter than ||. With a one-day limit of 86,400,000 ms and a
					// timestamp 7,200,000 ms before loadStart, the age is within range and the
					// playlist is accepted. A timestamp later than loadStart gives a negative age
					// and is rejected, unless the limit is 0 or less.
					if (maxAgeMillis <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillis)
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent checks for
						// cancellation and broadcasts the result.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else
				{
					setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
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
		return "com.mivorio.dev641680.app723642.Shoutcastradio_1619695815_2b0ad1803b.PlaylistManager.";
	}

	private static String getExtraPrefix()
	{
		return "com.mivorio.dev641680.app723642.PlaylistManager.extra.";
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist or an empty or null file name skips straight to the ERROR_SAVING path at
		// the end.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// Returning here keeps a successful save from reaching the error status and error
				// broadcast below.
				return;
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	@Override
    public void onCreate() 
	{
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() 
	{
		// The loader also performs saves, so a save in progress is not cancelled when the service
		// is destroyed.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filePath = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				long maxAgeMillis = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // load entries less than a day old by default
				if (filePath != null && !"".equals(filePath))
				{
					Playlist playlist = loadPlaylist(filePath, maxAgeMillis);
					// These checks run after loadPlaylist. Even a playlist that loaded is then
					// reported as CANCELLED_LOADING, and loadedPlaylist is left unchanged.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent responseIntent = new Intent();
								responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								responseIntent.putExtra(getExtraPrefix() + "FILENAME", filePath);
								responseIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(responseIntent);
							}
						}
						else
						{
							Intent responseIntent = new Intent();
							// The status name in the extra lets receivers tell STALE, NOT_FOUND,
							// CANCELLED_LOADING and ERROR_LOADING apart.
							responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							responseIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
							responseIntent.putExtra(getExtraPrefix() + "FILENAME", filePath);
							broadcastManager.sendBroadcast(responseIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					}
				}
				else
				{
					// A missing or empty file name counts as a load error, and no load is
					// attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				Playlist newPlaylist = null; 
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String fileName = null;
				boolean saveAfterExpanding = false;
				if (playlist != null)
				{
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);					
					fileName = intent.getStringExtra(getExtraPrefix() + "FILENAME");
					// A null file name passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false));

					if (cancelled)
					{
						// stop early
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistExpander != null)
							{
								// Each resource id extra defaults to 0 when absent, so every one
								// of the four must name an existing string-array for these lookups
								// to succeed.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								newPlaylist = playlistExpander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
				}
				// The checks run in order: no stored playlist, then cancellation, then success,
				// and anything else counts as an expansion error.
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, newPlaylist.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null)
					{						
						Intent responseIntent = new Intent();
						responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the stored playlist means a later SAVE writes the expanded
						// version.
						loadedPlaylist = newPlaylist;
						responseIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(responseIntent);
					}
					// The save comes after the expanded broadcast, so status moves from EXPANDED
					// to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(newPlaylist, fileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// If the playlist or file name is invalid, savePlaylist replaces this SAVING
				// status with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String fileName = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				savePlaylist(playlist, fileName);				
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// no-op
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) 
		{
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (status != PlaylistStatus.SAVING && playlistLoader != null)
				{
					// A loader that is saving is left running, for the same reason as in
					// onDestroy.
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// stopSelf without a start id asks the service to stop no matter which requests
				// are still queued; onDestroy then cancels any active loader or builder.
				this.stopSelf();
			}
		}
		// super is still called, so IntentService queues CANCEL like any other intent and
		// onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(getExtraPrefix() + "FILENAME", fileName);
		broadcastManager.sendBroadcast(responseIntent);
	}

	/**
	 * Every status change is kept in memory for broadcastError and also written to preferences for
	 * the static query methods.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		saveStatus("STATUS", value);
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		// This preferences file name must match the one in readStatus, or the queries would read a
		// different file.
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev641680.app723642.Shoutcastradio_1619695815_2b0ad1803b.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, which is acceptable because setStatus runs on the
				// worker thread, apart from the one call that onCreate does not make.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries the current status, so each caller sets the status before
		// broadcasting.
		responseIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
		if (fileName != null)
		{
			responseIntent.putExtra(getExtraPrefix() + "FILENAME", fileName);			
		}
		if (playlistId != null)
		{
			responseIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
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
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev641680.app723642.Shoutcastradio_1619695815_2b0ad1803b.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			String key = "STATUS";
			if (prefs.contains(key))
			{
				// valueOf needs the stored string to be a constant name; setStatus only ever
				// stores value.name().
				status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}	
	
}
