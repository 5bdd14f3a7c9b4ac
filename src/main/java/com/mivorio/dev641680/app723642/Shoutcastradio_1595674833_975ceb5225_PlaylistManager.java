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
 * IntentService that loads, expands and saves one playlist at a time on its worker thread,
 * broadcasting results locally and persisting its status so other components can query it.
 */
public class Shoutcastradio_1595674833_975ceb5225_PlaylistManager
extends IntentService
{

  static final String ACTION_PREFIX = "com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.";

  private static final String EXTRA_FILENAME = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID";

  private static final String BROADCAST_PREFIX = "com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  private static final String PERSISTER = "com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager";
  private static final String PERSISTER_MODE = "STATUS";

  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so activities read the same playlist this service last loaded or expanded; set only by
   * broadcasts and setSharedPlaylist.
   */
  private static Playlist sharedPlaylist;

  public Shoutcastradio_1595674833_975ceb5225_PlaylistManager()
  {
    super("Shoutcastradio_1595674833_975ceb5225_PlaylistManager");
  }

  static Intent buildLoadIntent(final Context pContext, final String pFileFromAssets)
  {
    final Intent lIntent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.action.LOAD", null, pContext, Shoutcastradio_1595674833_975ceb5225_PlaylistManager.class);
    lIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", pFileFromAssets);
    // A zero max age disables the staleness check in loadPlaylist, so playlists loaded through
    // this intent are never reported as STALE.
    lIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return lIntent;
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
    // A save in progress is left to finish so the file is not left half written; loads and
    // expansions are cancelled.
    if (status != PlaylistStatus.SAVING//do *not* interrupt save operations
        && loader != null && (loader.isRunning() || loader.isPending()))
    {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if (expander != null && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(final Intent pIntent, final int pFlags, final int pStartId)
  {
    // CANCEL is handled here on the main thread because onHandleIntent runs queued intents one at
    // a time and would only see it after the current job ends.
    if (pIntent != null)
    {
      final String lAction = pIntent.getAction();
      if ("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.action.CANCEL".equals(lAction))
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
    return super.onStartCommand(pIntent, pFlags, pStartId);
  }

  @Override
  protected void onHandleIntent(final Intent pIntent)
  {
    if (pIntent != null)
    {
      final String lAction = pIntent.getAction();
      if ("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.action.LOAD".equals(lAction))
      {
        setStatus(PlaylistStatus.LOADING);
        final String lFileFromAssets = pIntent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
        // Without the extra, a file older than one day (86400000 ms) counts as stale.
        final long lMaxAgeMillis = pIntent.getLongExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (lFileFromAssets == null || "".equals(lFileFromAssets))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(lFileFromAssets, null);
          return;
        }
        final Playlist lPlaylist = loadPlaylist(lFileFromAssets, lMaxAgeMillis);/// do the work here
        // Cancellation is checked after the load returns, so a cancelled load reports
        // CANCELLED_LOADING even if a playlist was read.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(lFileFromAssets, null);
          return;
        }
        if (lPlaylist != null)
        {
          broadcastPlaylistLoaded(lFileFromAssets, lPlaylist);
        }
        else
        {
          broadcastPlaylistNotLoaded(lFileFromAssets);
        }
      }
      else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.action.EXPAND".equals(lAction))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Local copy so the ID stays available for the error broadcast even if sharedPlaylist is
        // replaced while expanding.
        Playlist lPlaylistToBeExpanded = sharedPlaylist;//Keep reference, in case we need to broadcast pId.
        if (lPlaylistToBeExpanded == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String lId = lPlaylistToBeExpanded.id;//sharedPlaylist ID

        // A missing resource ID stays 0, which getStringArray rejects with an exception, so every
        // EXPAND intent must supply all four arrays.
        final int lFilesResId = pIntent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", 0);
        final int lTitlesResId = pIntent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int lDescriptionsResId = pIntent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int lTrackTypesResId = pIntent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String lFileFromAssets = pIntent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
        // Saving requires a non-empty file name; a null name still passes here and is rejected
        // later by savePlaylist with ERROR_SAVING.
        final boolean lSaveAfterExpanding = !"".equals(lFileFromAssets) && pIntent.getBooleanExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        final Playlist lExpandedPlaylist;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, lPlaylistToBeExpanded.id);
          return;
        }
        else if (lPlaylistToBeExpanded == null)
        {
          lExpandedPlaylist = null;
        }
        else
        {
          final Resources lResources = getResources();
          if (lResources == null)
          {
            lExpandedPlaylist = null;
          }
          else
          {
            expander = new Playlist.PlaylistBuilder(lPlaylistToBeExpanded.id, lPlaylistToBeExpanded.name);
            if (expander != null)
            {
              final String[] lFiles = lResources.getStringArray(lFilesResId);
              final String[] lTitles = lResources.getStringArray(lTitlesResId);
              final String[] lDescriptions = lResources.getStringArray(lDescriptionsResId);
              final String[] lTypes = lResources.getStringArray(lTrackTypesResId);
              final Playlist.PlaylistBuilder lExpander = expander;
              // Playback flags are carried over so the expanded playlist behaves like the one it
              // replaces.
              lExpander.repeatMode = lPlaylistToBeExpanded.repeatMode;
              lExpander.autoPlay = lPlaylistToBeExpanded.autoPlay;
              lExpander.shuffleMode = lPlaylistToBeExpanded.shuffleMode;

              lExpandedPlaylist = lExpander.addTracks(lFiles, lTitles, lDescriptions, lTypes).build();
            }
            else
            {
              lExpandedPlaylist = null;
            }
          }
        }

        if (expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, lId);
          return;
        }

        if (lExpandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before listeners receive the broadcast that swaps sharedPlaylist.
          AudioService.onPlaylistExpanded(lExpandedPlaylist);
          broadcastPlaylistExpanded(lExpandedPlaylist);
          if (lSaveAfterExpanding)
          {
            savePlaylist(lExpandedPlaylist, lFileFromAssets);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, lId);
        }
      }
      else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.action.SAVE".equals(lAction))
      {
        setStatus(PlaylistStatus.SAVING);
        final Playlist lPlaylist = sharedPlaylist;
        final String lFileFromAssets = pIntent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
        savePlaylist(lPlaylist, lFileFromAssets);
      }
      else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1595674833_975ceb5225.PlaylistManager.action.CANCEL".equals(lAction))
      {
        //Handled in onStartCommand
      }
    }
  }

  private Playlist loadPlaylist(String pFileFromAssets, long pMaxAgeMilliSecs)
  {
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
    {
      return null;
    }
    try
    {
      final long lNow = System.currentTimeMillis();
      loader.load(this, pFileFromAssets);
      if (loader.isCancelled() || loader.isFailed())
      {
        if (loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }
      // A negative age means the file timestamp lies in the future, which is also treated as
      // stale.
      final long lFileAge = lNow - loader.timestamp;
      if (pMaxAgeMilliSecs > 0 && (lFileAge < 0 || lFileAge > pMaxAgeMilliSecs))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      final Playlist lResult = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(lResult);
      return lResult;
    }
    catch (final FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (final IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }

  private void broadcastPlaylistLoaded(String pFileFromAssets, Playlist pResult)
  {
    if (pResult != null)
    {
      final Intent lIntent = new Intent();
      lIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      lIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // sharedPlaylist is updated before sending, so receivers can read it by the ID in the
      // broadcast.
      sharedPlaylist = pResult;
      lIntent.putExtra(EXTRA_FILENAME, pFileFromAssets);
      lIntent.putExtra(EXTRA_PLAYLIST_ID, pResult.id);

      broadcastManager.sendBroadcast(lIntent);
    }
  }


  private void broadcastPlaylistNotLoaded(String pFileFromAssets)
  {
    final Intent lIntent = new Intent();
    lIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    lIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // Receivers learn the reason (for example STALE or NOT_FOUND) from the status name.
    lIntent.putExtra(EXTRA_STATUS, status.name());
    lIntent.putExtra(EXTRA_FILENAME, pFileFromAssets);

    broadcastManager.sendBroadcast(lIntent);
  }

  private void broadcastPlaylistExpanded(final Playlist pExpandedPlaylist)
  {
    if (pExpandedPlaylist != null)
    {
      final Intent lIntent = new Intent();
      lIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      lIntent.addCategory(Intent.CATEGORY_DEFAULT);

      sharedPlaylist = pExpandedPlaylist;
      lIntent.putExtra(EXTRA_PLAYLIST_ID, pExpandedPlaylist.id);

      broadcastManager.sendBroadcast(lIntent);
    }
  }

  private void savePlaylist(final Playlist pPlaylist, final String pFileFromAssets)
  {
    // A null or empty file name or a missing playlist is reported as ERROR_SAVING without touching
    // storage.
    if (pPlaylist == null || pFileFromAssets == null || "".equals(pFileFromAssets))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(pFileFromAssets, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Reusing the loader field lets onDestroy see that a save is running and leave it alone.
    loader = new Playlist.PlaylistLoader(pPlaylist);
    if (loader == null)
    {
      return;
    }
    try
    {
      loader.save(this, pFileFromAssets);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(pFileFromAssets);
    }
    catch (final IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(pFileFromAssets, null);
    }
  }

  private void broadcastPlaylistSaved(String pFileFromAssets)
  {
    final Intent lIntent = new Intent();
    lIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    lIntent.addCategory(Intent.CATEGORY_DEFAULT);
    lIntent.putExtra(EXTRA_FILENAME, pFileFromAssets);

    broadcastManager.sendBroadcast(lIntent);
  }

  /**
   * Either argument may be null; the matching extra is then left out of the broadcast.
   */
  private void broadcastError(String pFileFromAssets, String pPlaylist_ID)
  {
    final Intent lIntent = new Intent();
    lIntent.setAction(BROADCAST_ERROR);
    lIntent.addCategory(Intent.CATEGORY_DEFAULT);

    lIntent.putExtra(EXTRA_STATUS, status.name());
    if (pFileFromAssets != null)
    {
      lIntent.putExtra(EXTRA_FILENAME, pFileFromAssets);
    }
    if (pPlaylist_ID != null)
    {
      lIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylist_ID);
    }
    broadcastManager.sendBroadcast(lIntent);
  }

  private static PlaylistStatus readStatus(final ContextWrapper pContextWrapper)
  {
    PlaylistStatus lStatus = PlaylistStatus.UNKNOWN;

    final SharedPreferences lPrefs = pContextWrapper.getSharedPreferences(PERSISTER, Context.MODE_PRIVATE);
    if (lPrefs != null && lPrefs.contains(PERSISTER_MODE))
    {
      final String lStatusString = lPrefs.getString(PERSISTER_MODE, PlaylistStatus.UNKNOWN.name());
      // valueOf throws if the stored string is not a constant of PlaylistStatus.
      lStatus = PlaylistStatus.valueOf(lStatusString);
    }
    return lStatus;
  }

  private void setStatus(final PlaylistStatus pStatus)
  {
    status = pStatus;
    // Status is written to preferences on every change so static queries from other components see
    // it without binding to the service.
    persistStatus(PERSISTER_MODE, pStatus);
  }

  private void persistStatus(final String pAttribute, final PlaylistStatus pStatus)
  {
    final SharedPreferences lPrefs = getSharedPreferences(PERSISTER, Context.MODE_PRIVATE);
    if (lPrefs != null)
    {
      final SharedPreferences.Editor lEditor = lPrefs.edit();
      if (lEditor != null)
      {
        lEditor.putString(pAttribute, pStatus.name());
        // commit is synchronous, so the status is on disk before the next step runs on the worker
        // thread.
        lEditor.commit();
      }
    }
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  static void setSharedPlaylist(Playlist pPlaylist)
  {
    sharedPlaylist = pPlaylist;
  }

  static boolean isExpanding(ContextWrapper pContextWrapper)
  {
    final PlaylistStatus lStatus = readStatus(pContextWrapper);
    return lStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper pContextWrapper)
  {
    final PlaylistStatus lStatus = readStatus(pContextWrapper);
    // An expansion also counts as loading.
    return lStatus == PlaylistStatus.LOADING || lStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper pContextWrapper)
  {
    final PlaylistStatus lStatus = readStatus(pContextWrapper);
    // An expansion counts as saving because it may be followed by a save.
    return lStatus == PlaylistStatus.SAVING || lStatus == PlaylistStatus.EXPANDING;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

}//class
