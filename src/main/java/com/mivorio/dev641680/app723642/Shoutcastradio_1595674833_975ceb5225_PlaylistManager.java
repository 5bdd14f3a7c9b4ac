/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome to the app through LocalBroadcastManager broadcasts that carry the file
 * name, playlist id or status name. A LOAD reads a file through a Playlist.PlaylistLoader and may
 * reject it as stale by age; EXPAND rebuilds the static shared playlist with tracks from
 * string-array resources and can then save it; SAVE writes the shared playlist. The shared
 * playlist is a static field, so LOAD and EXPAND results become the input of later EXPAND and SAVE
 * requests and of getSharedPlaylist callers. Each status change is stored in private
 * SharedPreferences, which lets the static isLoading, isExpanding and isSaving queries answer
 * without a running instance, while CANCEL is caught on the main thread in onStartCommand and
 * flags work in progress through volatile fields.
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

public class Shoutcastradio_1595674833_975ceb5225_PlaylistManager
extends IntentService
{

  /**
   * Public through getActionPrefix; the action strings compared in this class begin with this
   * prefix followed by action.LOAD, action.EXPAND, action.SAVE or action.CANCEL.
   */
  static final String ACTION_PREFIX = "com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.";

  /**
   * Same key as the literal used when building and reading LOAD intents, so broadcast receivers
   * find the file name under the key requests put it under.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Every broadcast action is this prefix plus an outcome name, and each broadcast is sent with
   * CATEGORY_DEFAULT.
   */
  private static final String BROADCAST_PREFIX = "com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  /**
   * Name of the private SharedPreferences file that holds the last status under the PERSISTER_MODE
   * key, read back by readStatus.
   */
  private static final String PERSISTER = "com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager";
  private static final String PERSISTER_MODE = "STATUS";

  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
   * hence volatile; the field is replaced for each load and again for each save.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set only by a CANCEL request and not cleared afterwards, so every later LOAD or EXPAND handled
   * by this same instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus; broadcasts read its name, so setStatus must run
   * before each broadcast that reports a status.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives a single service instance; set when a load or expansion succeeds or
   * through setSharedPlaylist, and read by EXPAND and SAVE requests.
   */
  private static Playlist sharedPlaylist;

  public Shoutcastradio_1595674833_975ceb5225_PlaylistManager()
  {
    super("Shoutcastradio_1595674833_975ceb5225_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
   * intent is accepted however old its timestamp is.
   */
  static Intent buildLoadIntent(final Context context, final String fileName)
  {
    final Intent intent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1595674833_975ceb5225_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader field also holds the saving loader (see savePlaylist), which is why the status
    // rather than the loader decides whether to cancel.
    if (status != PlaylistStatus.SAVING//do *not* interrupt save operations
        && loader != null && (loader.isRunning() || loader.isPending()))
    {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    // Unlike the loader, the expander is cancelled whatever the current status is.
    if (expander != null && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    // Runs on the main thread before super queues the intent, so a CANCEL takes effect while
    // onHandleIntent is still busy with earlier work instead of waiting its turn.
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.action.CANCEL".equals(action))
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
    // A CANCEL intent is still passed on and queued here; onHandleIntent reaches it later and does
    // nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted before the file name is checked, so isLoading reports true for the
        // whole request.
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
        // Without the extra the limit is 86400000 ms, one day; buildLoadIntent sets 0 to skip the
        // age check.
        final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (fileName == null || "".equals(fileName))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);/// do the work here
        // Checked after loading because a CANCEL from the main thread can arrive at any point
        // during the load; the cancelled outcome overrides any playlist or status loadPlaylist
        // produced.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          broadcastPlaylistLoaded(fileName, playlist);
        }
        else
        {
          // The status loadPlaylist already set, such as NOT_FOUND, STALE or ERROR_LOADING, goes
          // out with this broadcast.
          broadcastPlaylistNotLoaded(fileName);
        }
      }
      else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = sharedPlaylist;//Keep reference, in case we need to broadcast its id.
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = playlist.id;//sharedPlaylist ID

        // Each id names a string-array resource; the four arrays are passed together to addTracks.
        final int filesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String fileName = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
        // An empty name disables saving; a null name passes this check, and if the flag is set
        // savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        final Playlist expandedPlaylist;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist == null)
        {
          expandedPlaylist = null;
        }
        else
        {
          final Resources resources = getResources();
          if (resources == null)
          {
            expandedPlaylist = null;
          }
          else
          {
            // Stored in the field before building, so a CANCEL or onDestroy can reach it and
            // cancel the build.
            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            if (expander != null)
            {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] types = resources.getStringArray(trackTypesResId);
              final Playlist.PlaylistBuilder builder = expander;
              // Repeat, auto-play and shuffle settings carry over from the shared playlist; only
              // the tracks come from the resources.
              builder.repeatMode = playlist.repeatMode;
              builder.autoPlay = playlist.autoPlay;
              builder.shuffleMode = playlist.shuffleMode;

              expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
        }

        // A build cancelled midway reports CANCELLED_EXPANDING with the id kept earlier, instead
        // of publishing the built playlist.
        if (expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          broadcastPlaylistExpanded(expandedPlaylist);
          if (saveAfterExpanding)
          {
            // The save runs after the expanded broadcast is sent and sends its own SAVED or error
            // broadcast.
            savePlaylist(expandedPlaylist, fileName);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static holds at this moment: the last loaded, expanded or explicitly
        // set playlist.
        final Playlist playlist = sharedPlaylist;
        final String fileName = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, fileName);
      }
      else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.action.CANCEL".equals(action))
      {
        //Handled in onStartCommand
      }
    }
  }

  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
    {
      return null;
    }
    try
    {
      // Taken before the load, so the file age is measured against when the request started.
      final long now = System.currentTimeMillis();
      loader.load(this, fileName);
      // A cancelled load returns null without setting a status; onHandleIntent then turns it into
      // CANCELLED_LOADING.
      if (loader.isCancelled() || loader.isFailed())
      {
        if (loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }
      final long fileAge = now - loader.timestamp;
      // Example: with a limit of 86400000 and a timestamp 90000000 ms before now, fileAge is
      // 90000000 and the file is STALE; a timestamp after now gives a negative age and is also
      // treated as stale.
      if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      // FRESH is set only after the playlist has been obtained from the loader.
      final Playlist playlist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (final FileNotFoundException e)
    {
      // A missing file is reported as NOT_FOUND, apart from other read errors, which become
      // ERROR_LOADING; this catch must come first because FileNotFoundException is a subclass of
      // IOException.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (final IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }

  private void broadcastPlaylistLoaded(String fileName, Playlist playlist)
  {
    if (playlist != null)
    {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Published before sending, so any receiver calling getSharedPlaylist gets this playlist.
      sharedPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      broadcastManager.sendBroadcast(intent);
    }
  }


  private void broadcastPlaylistNotLoaded(String fileName)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, fileName);

    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(final Playlist expandedPlaylist)
  {
    if (expandedPlaylist != null)
    {
      final Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // Replaces the shared playlist before the broadcast, so receivers and later SAVE requests
      // see the expanded version.
      sharedPlaylist = expandedPlaylist;
      intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

      broadcastManager.sendBroadcast(intent);
    }
  }

  private void savePlaylist(final Playlist playlist, final String fileName)
  {
    // Reached from SAVE with whatever the shared playlist holds and from EXPAND; any missing input
    // is reported as ERROR_SAVING.
    if (playlist == null || fileName == null || "".equals(fileName))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The loader field is reused for the save, which is what the SAVING checks in onDestroy and
    // onStartCommand keep from being cancelled.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null)
    {
      return;
    }
    try
    {
      loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(fileName);
    }
    catch (final IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);

    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String fileName, String playlistId)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // Carries the status set just before the call, so a receiver can tell a cancellation from a
    // failure.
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

  /**
   * Reads the status any instance last persisted, or UNKNOWN when nothing is stored; a stored name
   * must match a PlaylistStatus constant, since valueOf throws otherwise.
   */
  private static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences prefs = context.getSharedPreferences(PERSISTER, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PERSISTER_MODE))
    {
      final String statusName = prefs.getString(PERSISTER_MODE, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  /**
   * Updates the in-memory status and persists it, so the static queries match what this instance
   * is doing.
   */
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;
    persistStatus(PERSISTER_MODE, status);
  }

  private void persistStatus(final String key, final PlaylistStatus status)
  {
    final SharedPreferences prefs = getSharedPreferences(PERSISTER, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so the stored status is written before the next step of the
        // request runs.
        editor.commit();
      }
    }
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    // An expansion also counts as loading here.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    // EXPANDING also returns true here, whether or not that expansion will save.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

}//class
