/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, one request at
 * a time. Each outcome is reported as a local broadcast. It is also recorded as a status name in
 * private shared preferences, which the static isLoading, isSaving and isExpanding checks read.
 * The playlist being worked on sits in a static field that expand and save read, so a load or
 * setCurrentPlaylist call must come first. CANCEL requests are handled on arrival in
 * onStartCommand, which flags the active loader or builder, and the worker checks those flags
 * after each long step.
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

public class Shoutcastradio_1587930104_6c7f7eca94_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance between requests; only a successful load or
   * expand, or setCurrentPlaylist, replaces it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent uses
   * these fields on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;
  /**
   * The in-memory copy supplies the STATUS extra in error and not-loaded broadcasts; setStatus
   * keeps it in step with the persisted copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Assigned in onCreate, which the service runs before any intent is handled, so every broadcast
   * below can rely on it.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Shoutcastradio_1587930104_6c7f7eca94_PlaylistManager()
  {
    super("Shoutcastradio_1587930104_6c7f7eca94_PlaylistManager");
  }

  /**
   * Sets the max age to 0, which turns off the staleness check; an intent without this extra would
   * fall back to one day (86400000 ms) in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1587930104_6c7f7eca94_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
    loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  /**
   * Returns the playlist only when it loaded and is fresh enough; otherwise it returns null and
   * the status says why. Example: with maxAgeMillis 86400000 and a playlist saved 90000000 ms ago,
   * age exceeds the limit and the result is STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null) {
      try {
        // Taken before the read starts, so time spent loading does not count toward the playlist's
        // age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A cancelled load sets no status here and returns null; onHandleIntent then sees the
        // loader's cancelled flag and reports CANCELLED_LOADING.
        if (!this.loader.isCancelled()) {
          if (this.loader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
          }
          // A negative age means the saved timestamp lies after now, and that is treated as stale
          // too.
          long age = now - this.loader.timestamp;
          // A non-positive max age accepts a saved playlist of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the new playlist before onHandleIntent stores it and
          // broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  public static String getActionPrefix() {
    return "com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.";
  }
  /**
   * Lets callers install a playlist directly so EXPAND and SAVE can run without a prior LOAD.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Shoutcastradio_1587930104_6c7f7eca94_PlaylistManager.currentPlaylist = currentPlaylist;
  }
  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
   * broadcast that may carry no filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      // Status becomes SAVING before the loader is replaced, so a concurrent cancel, which skips
      // the loader while SAVING, leaves the write running.
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null) {
        try {
          this.loader.save(this, filename);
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
    }
  }
  /**
   * The field is set first so any broadcast built right after reads the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus("STATUS", status);
  }
  private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcast);
  }
  private void persistStatus(String key, PlaylistStatus status) {
    // The same preferences file is read by readStatus, so both must keep this name and the STATUS
    // key.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager", MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor ed = prefs.edit();
    if (ed == null) {
      return;
    }
    ed.putString(key, status.name());
    // commit writes synchronously, so a component polling right after this returns sees the new
    // status.
    ed.commit();
  }
  /**
   * The STATUS extra comes from the current status, so callers call setStatus before this;
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcast.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  /**
   * EXPANDING counts as busy here, as it does in isSaving.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  /**
   * Reads the last persisted status, so the answer can reflect an earlier service instance; a
   * missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored string is not
   * a constant name.
   */
  private static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus rv = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      rv = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return rv;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  @Override
  public void onDestroy() {
    // Marks a load in progress as cancelled unless a save is running, so a write is not cut short;
    // a pending or running builder is cancelled too.
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.loader != null) && 
      ((this.loader.isLoading()) || (this.loader.isSaving()))) {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if ((this.expander != null) && 
      ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the worker thread; IntentService hands over one intent at a time, so these branches
    // never overlap one another.
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked from three sources after the load, and CANCELLED_LOADING
          // overrides whatever status loadPlaylist set.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null); } else {
            if (playlist != null)
            {
              if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Stored before the broadcast so receivers that call getCurrentPlaylist get the
                // new playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
            }
            else {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              // STATUS tells receivers why nothing was loaded, for example NOT_FOUND, STALE or
              // ERROR_LOADING.
              notLoadedIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", filename);
              this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
          }
        }
      } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Reads the shared playlist once, so later writes to the static field during the build do
        // not affect this expansion.
        Playlist basePlaylist = currentPlaylist;

        Playlist expandedPlaylist = null;
        String basePlaylistId = null;

        if (basePlaylist != null) {
          basePlaylistId = basePlaylist.id;
          // Each of the four ids is read as a string array below and passed to addTracks in this
          // order.
          int filesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
          // An empty filename turns off saving. A null filename passes this test ("".equals(null)
          // is false), so with the flag set savePlaylist runs and reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          // A cancel that arrived before the build returns early, and no builder is created.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          } else if (basePlaylist != null) {
            Resources res = getResources();

            if (res != null)
            {
              // Kept in the field rather than a local so onStartCommand and onDestroy can cancel
              // it mid-build.
              this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
              if (this.expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] subTitles = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                Playlist.PlaylistBuilder builder = this.expander;
                // Author, image URL and description are copied from the base playlist; only the
                // tracks come from the resources.
                builder.author = basePlaylist.author;
                builder.imageUrl = basePlaylist.imageUrl;
                builder.description = basePlaylist.description;
                expandedPlaylist = builder.addTracks(files, titles, subTitles, trackTypes).build();
              }
            }

          }

          // The builder's cancel flag is checked after build returns, so a cancel during the build
          // wins over any result.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Notified with the expanded playlist, not the base one.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the base one before the broadcast goes out.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
            // first, then PLAYLIST_SAVED or an error.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else {
            // Reached when getResources returned null or build produced no playlist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
        }
        else
        {
          // No current playlist exists, so the error broadcast carries neither a filename nor a
          // playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, basePlaylistId);
        }
      } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the shared field holds; if nothing is loaded, savePlaylist reports
        // ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      } else if ("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancellation is handled here, before the request is queued behind running work
    if ((intent != null) && ("com.mivorio.dev641680.app723642.Shoutcastradio_1587930104_6c7f7eca94.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      // Read by the worker thread after its current step, which then reports a cancelled load or
      // expansion.
      this.cancelled = true;

      // A save in progress is left to finish, matching the rule in onDestroy.
      if ((this.status != PlaylistStatus.SAVING) && (this.loader != null))
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Stopping the service ends it after the current request; IntentService quits its worker
      // looper on destroy, so requests still queued are not run.
      stopSelf();
    }

    // The CANCEL intent still reaches the base class and is queued; onHandleIntent takes no action
    // for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
