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
 * A background ("intent") service for processing long running tasks relating to playlists.
 */
public class Shoutcastradio_1619694772_f56093d443_PlaylistManager extends IntentService
{
	// -----------------------------------------------------------------------||
	// Public Constants -----------------------------------------------------||
	// -----------------------------------------------------------------------|

	/** Intent action to load a playlist */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
						// Required extra additions:
						//   EXTRA_FILENAME

	/** Intent action to expand a playlist. */
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
						// Required extra additions:
						//  EXTRA_FILES_RES_ID
						//  EXTRA_TITLES_RES_ID
						//  EXTRA_DESCRIPTIONS_RES_ID
						//  EXTRA_TRACK_TYPES_RES_ID

	/** Intent action to save the playlist */
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
						// Required extra additions:
						//   EXTRA_FILENAME

	/** Intent action to cancel a playlist load */
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/** Load/Expand/Save */
	public static final String EXTRA_FILENAME = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME";

	/** Durartion before a cached playlist is considered stale, in milliseconds */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS";	// In milliseconds

	/** Expanding */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Saving */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID";

	/** Status */
	public static final String EXTRA_STATUS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS";

	/** Broadcasts */
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/** Broadcast associated with ACTION_LOAD */
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
						// Include extra additions:
						//   EXTRA_FILENAME
						//   EXTRA_PLAYLIST_ID
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
						// Include extra additions:
						//   EXTRA_FILENAME
						//   EXTRA_STATUS (indicate a PlaylistStatus name)

	/** Broadcast associated with ACTION_EXPAND */
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
						// Include extra additions:
						//   EXTRA_PLAYLIST_ID

	/** Broadcast associated with ACTION_SAVE */
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
						// Include extra additions:
						//   EXTRA_FILENAME


	// -----------------------------------------------------------------------||
	// Private Variables ----------------------------------------------------||
	// -----------------------------------------------------------------------|

	// Local broadcast manager used to send the results
	private LocalBroadcastManager localBroadcastManager;

	// The current processing status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The parsed playlist, shared between activities
	private static Playlist sharedPlaylist;
	
	// Use as a single loader instance for the job
	private volatile Playlist.PlaylistLoader loader;

	// Maintain the expander so it can be cancelled
	private volatile Playlist.PlaylistBuilder expander;
	
	// Cancelled
	private volatile boolean cancelled;
	
	
	// -----------------------------------------------------------------------||
	// Intent Builders ------------------------------------------------------||
	// -----------------------------------------------------------------------|

	/** Generate an intent to LOAD the playlist */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1619694772_f56093d443_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
		// cached file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	// -----------------------------------------------------------------------||
	// Static Accessors -----------------------------------------------------||
	// -----------------------------------------------------------------------|

	/** Is the current playlist expanding? */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** The shared playlist */
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	/** Is the current playlist loading? */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand may end by
		// saving the result.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Is the current playlist saving? */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** The current status */
	private static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status is kept in shared preferences so activities can query it without binding to the
		// service; a stored name that is not a PlaylistStatus constant makes valueOf throw.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev641680.app723642.Shoutcastradio_1619694772_f56093d443.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Prefix of this service's actions and broadcasts */
	public static String getPrefix()
	{
		return "com.mivorio.dev641680.app723642.Shoutcastradio_1619694772_f56093d443.PlaylistManager.";
	}


	// -----------------------------------------------------------------------||
	// Constructor ----------------------------------------------------------||
	// -----------------------------------------------------------------------|

	public Shoutcastradio_1619694772_f56093d443_PlaylistManager()
	{
		super("Shoutcastradio_1619694772_f56093d443_PlaylistManager");
	}


	// -----------------------------------------------------------------------||
	// Lifecycle Callbacks --------------------------------------------------||
	// -----------------------------------------------------------------------|

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is not cancelled on destroy, so the file is not cut off partway through
		// writing.
		if (status != PlaylistStatus.SAVING)
		{
			// If playlist is still processing, notify it to quit
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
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

			// ACTION_LOAD
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, a cached playlist older than one day (86400000 ms) is
				// reported as STALE instead of parsed.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Load
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Check for cancellation
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// Broadcast results
					if (playlist != null)
						broadcastPlaylistLoaded(playlist, filename);
					else
						broadcastPlaylistNotLoaded(status, filename);
				}
			}
			// ACTION_EXPAND
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String originalPlaylistId = null;

				// Precheck
				Playlist original = sharedPlaylist;
				if (original == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					originalPlaylistId = original.id;

					// Get extra parameters
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Build the playlist
					Playlist playlist;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else if (original != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistBuilder(original.id, original.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = original.author;
								expander.currentIndex = original.currentIndex;
								expander.imageUrl = original.imageUrl;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}
					else
						playlist = null;

					// Check for cancellation
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}

					// Report the result
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Notify the audio service
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast success
						broadcastPlaylistExpanded(playlist);

						// Save
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}

					// Broadcast error
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
			}
			// ACTION_SAVE
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// The flag is never reset, so once set every later LOAD or EXPAND handled by this
			// instance reports as cancelled.
			cancelled = true;

			// Cancel loader
			if (status != PlaylistStatus.SAVING && loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			// Cancel expander
			if (expander != null)
				expander.cancel();

			// Stop the service
			stopSelf();
		}
		// ACTION_CANCEL is handled here, before queuing, because onHandleIntent runs on the worker
		// thread and would only see the cancel after the current job ends.
		return super.onStartCommand(intent, flags, startId);
	}


	// -----------------------------------------------------------------------||
	// Private Methods ------------------------------------------------------||
	// -----------------------------------------------------------------------|

	/**
	 * Broadcast that the playlist has been loaded.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the static shared playlist before broadcasting, so receivers reading
			// getSharedPlaylist see the new one.
			setSharedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcast that the playlist has not been loaded.
	 */
	private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast that the playlist has been expanded.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setSharedPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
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
		// Reads the field, so setStatus must be called before this to report the right state.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Activities can share this changing playlist between them.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641680.app723642.Shoutcastradio_1619694772_f56093d443.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a status read straight after from another
				// component already sees it.
				editor.commit();
			}
		}
	}

	/**
	 * Load the playlist from the specified file.
	 * 
	 * @return	The playlist, or null if unable to be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Use as a single loader instance for the job
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Load
				long loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
				{
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					playlist = null;
				}
				else
				{
					// If cache is stale then just return
					long age = loadStart - loader.timestamp;
					// Only a positive max age checks freshness; a negative age means the saved
					// timestamp is later than the load start and is treated as stale too.
					if ((maxAge > 0) && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						// Parse
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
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

	/**
	 * Save the playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Use as a single loader instance for the job
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					// Save
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast that playlist has been successfully saved
					broadcastPlaylistSaved(filename);

					// Exit
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
