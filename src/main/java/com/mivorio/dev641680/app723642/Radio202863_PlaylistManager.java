/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the expand branch or savePlaylist. A successful load or expand becomes the static
 * currentPlaylist before its broadcast goes out, and SAVE and EXPAND both work on that shared
 * playlist. Each action records its PlaylistStatus through setStatus, which also writes it to
 * SharedPreferences so the static isLoading, isSaving and isExpanding checks can read it from any
 * Context. Cancel requests act in onStartCommand on the main thread, flagging the loader or
 * expander while the worker is still busy.
 */
package com.mivorio.dev641680.app723642;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio202863_PlaylistManager extends IntentService {
	/**
	 * Obtained in onCreate and used by every send helper, so broadcasts reach only receivers
	 * registered in this process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Loader of the current load or save; volatile because onStartCommand and onDestroy read and
	 * cancel it on the main thread while the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Builder of the current expand, cancelled from the main thread in the same way as
	 * playlistLoader.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by an ACTION_CANCEL in onStartCommand and checked by the worker after a load and before
	 * an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Request actions; onHandleIntent and onStartCommand compare them with equals, so senders must
	 * use these exact strings.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev641680.app723642.Radio202863.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Prefix for every extra key read or written here, on request intents and on outgoing
	 * broadcasts alike.
	 */
	public static final String EXTRA_PREFIX = "com.mivorio.dev641680.app723642.PlaylistManager.extra.";
	/**
	 * Broadcast actions are this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Starts at UNKNOWN for each instance, while the copy in SharedPreferences may still hold the
	 * last status of an earlier instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load from this intent
	 * accepts a playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio202863_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it is FRESH; every other outcome returns null after setting a
	 * status that onHandleIntent reports. The clock is read before load, so time spent loading
	 * does not add to the playlist's age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Cancelled and failed loads return null. onHandleIntent reports a cancelled one as
				// CANCELLED_LOADING; a failed one sets ERROR_LOADING here and is reported as
				// PLAYLIST_NOT_LOADED.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// nothing to load
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example with the 86400000 ms default: a playlist stamped 25 hours ago has an
					// age of 90000000, above the limit, so it is STALE; a timestamp later than now
					// gives a negative age and is also STALE.
					long playlistAge = now - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMillisecs)) {
						// playlist is older than max allowed age, consider it stale
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears of the playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static Playlist currentPlaylist;
	
	/**
	 * Chooses the playlist that a later EXPAND or SAVE request works on; the field is static, so
	 * it outlives each service instance.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Radio202863_PlaylistManager() {
		// The name is given to the worker thread on which onHandleIntent runs.
		super("Radio202863_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any request is handled, because every send helper uses it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Repeats the cancel from onStartCommand without setting the cancelled flag; while status
		// is SAVING the loader is the one savePlaylist created and is left alone.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Uses commit, which writes synchronously, so readStatusPref elsewhere sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.saveStatusPref("STATUS", status);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the worker thread one intent at a time, so load, expand and save never overlap;
		// only onStartCommand and onDestroy run alongside it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// A missing max-age extra defaults to 86400000 ms, which is 24 hours;
				// createLoadIntent passes 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals turns even a finished load into
					// CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (loadedPlaylist != null) {
							sendLoadedBroadcast(filename, loadedPlaylist);
						} else {
							// Sent for STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra lets
							// receivers tell them apart.
							final Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
				    		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				            broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on whatever the last successful load or expand, or setCurrentPlaylist,
				// left in currentPlaylist.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each id defaults to 0, which names no resource, so getStringArray throws
					// Resources.NotFoundException unless the sender supplies all four.
					final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
					        // The builder copies id, name and the metadata below from the current
					        // playlist, then adds tracks from the four parallel string arrays.
					        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] urls = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;
								expandedPlaylist = playlistExpander.addTracks(urls, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel that arrives during the build is reported
					// instead of the result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The listener, the broadcast and currentPlaylist all receive the expanded
						// playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						sendExpandedBroadcast(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Writes whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING if it
				// is null.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// ACTION_CANCEL is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Status stays SAVING while the loader writes, which keeps onStartCommand and onDestroy from
	 * marking it cancelled. Success returns early after SAVED; a null playlist, a null or empty
	 * filename or an IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	private void sendSavedBroadcast(final String filename) {
		final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
	}

	private void sendLoadedBroadcast(final String filename, final Playlist loadedPlaylist) {
		if (loadedPlaylist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Updated before sending, so a receiver that calls getCurrentPlaylist gets the new
			// playlist.
			currentPlaylist = loadedPlaylist;
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void sendExpandedBroadcast(final Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Updated before sending, as in sendLoadedBroadcast.
			currentPlaylist = expandedPlaylist;
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so callers run setStatus first; a null filename or
	 * playlist id leaves that extra out.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// ACTION_CANCEL is handled here rather than in onHandleIntent(), so it takes effect while a request is running
				cancelled = true;
				// The loader is not marked during SAVING, when it holds the playlist being
				// written.
				if (status != PlaylistStatus.SAVING && playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which checks the loader and expander again.
				stopSelf();
			}
        }
		
		// The superclass still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatusPref(context);
		// Reads the persisted status, so it needs no running service; a status left by a stopped
		// instance still counts.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatusPref(context);
		// EXPANDING counts as saving here as well.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatusPref(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus readStatusPref(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev641680.app723642.Radio202863.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored text comes from status.name() in saveStatusPref, under the same
				// preferences name, so valueOf maps it back to the same constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void saveStatusPref(final String name, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641680.app723642.Radio202863.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			final Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
