/*
 * Runs playlist loading, expansion and saving on a background queue, and reports each outcome
 * through local broadcasts and a status value. Each request sets a PlaylistStatus that is held in
 * a field and also committed to private shared preferences, so the static helpers can tell whether
 * work is in progress without a service instance. A load reads a file, checks its age and
 * publishes the result as the static current playlist. An expand builds a new playlist from
 * string-array resources using the current playlist's metadata, and may then save it; a save
 * writes the current playlist to a file. Cancel requests are acted on in onStartCommand as they
 * arrive, by setting a flag and cancelling the active loader or builder.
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

public class Radio259603_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name below begins with this prefix, so a receiver can recognise
     * this service's intents by prefix alone.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.";

    private static final String ACTION_LOAD = "com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev641680.app723642.Radio259603.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and the broadcasts sent back; EXTRA_FILENAME names the
     * file to read or write and is echoed in results, and EXTRA_STATUS carries a PlaylistStatus
     * name.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file holding the latest status under KEY_STATUS; readStatus and
     * saveStatus are its only reader and writer here.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev641680.app723642.Radio259603.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * 86400000 ms is 24 hours; it applies only when a load intent has no EXTRA_MAX_AGE_MILLISECS,
     * and createLoadIntent always sets that extra to 0.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISEC_DEFAULT = 86400000L;

    /**
     * Static so it outlives a single request and service instance; a load or expand replaces it,
     * and an expand or save reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the latest status, written on the worker thread and read by onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * The loader for the current load or save, kept in a field so a cancel request or onDestroy
     * can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builder for the running expand, kept so it can be cancelled from outside the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a cancel request and not cleared anywhere here, so it stays true for the rest of this
     * instance's requests.
     */
    private volatile boolean cancelled;

    public Radio259603_PlaylistManager()
    {
        // IntentService gives this name to its worker thread, which handles queued intents one at
        // a time.
        super("Radio259603_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
        // this intent never ends as STALE.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio259603_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static public String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Radio259603_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the status from shared preferences rather than the instance field, so callers without
     * a service reference still get an answer.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static private PlaylistStatus readStatus(ContextWrapper context)
    {
        // Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is mapped
        // back to the enum with valueOf.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(KEY_STATUS))
        {
            String statusStr = prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());

            return PlaylistStatus.valueOf(statusStr);
        }

        return ret;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Results go through LocalBroadcastManager, so they reach only receivers registered inside
        // this app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left alone so the file write can finish as the service stops;
        // loads and pending or running builds are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null
                && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // LOADING is committed first, so isLoadingOrExpanding reports true while the file is
            // being read.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    PLAYLIST_MAX_AGE_MILLISEC_DEFAULT);
            Playlist playlist = null;

            if (filename != null && !"".equals(filename))
            {
                playlist = loadPlaylist(filename, maxAgeMillisec);

                // Any of three signals turns the outcome into CANCELLED_LOADING: the service flag,
                // the loader's own state, or a cancelled builder left from an earlier expand in
                // this instance.
                if (!cancelled &&
                        (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist becomes current before receivers are told, so a
                            // receiver that calls getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(
                                    broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is whatever loadPlaylist left when it returned null,
                        // such as STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(
                                broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                }
            }
            else
            {
                // A null or empty filename skips loading entirely.
                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from whatever the last load, expand or setCurrentPlaylist left as
            // current.
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;

            if (playlist != null)
            {
                String playlistId = playlist.id;

                // Each id names a string-array resource; the four arrays go to addTracks together
                // as per-track files, titles, descriptions and types.
                int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename is excluded here; savePlaylist itself turns a null
                // filename into ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this request was handled stops it here, before any
                // resources are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources res = getResources();

                    if (res != null)
                    {
                        // The builder is stored in the field before the arrays are read, so a
                        // cancel that arrives during the build can reach it.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                        if (expander != null)
                        {
                            String[] files = res.getStringArray(trackFilesResId);
                            String[] titles = res.getStringArray(trackTitlesResId);
                            String[] descriptions = res.getStringArray(trackDescriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copies the current playlist's descriptive fields onto the builder.
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;

                            expandedPlaylist = expander
                                    .addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result, so a cancelled build is reported as
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null)
                {
                    // EXPANDED is committed first; when saveAfterExpanding is set, the status then
                    // moves on to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Passes the expanded playlist, before currentPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcaster.sendBroadcast(
                                broadcastIntent);
                    }

                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, saveFilename);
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
                // With no current playlist there is nothing to expand, and the error broadcast
                // carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever is current; a null playlist or a null or empty filename ends in
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, saveFilename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
        // while the worker thread is still busy with an earlier request.
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                // As in onDestroy, a loader that is saving is not cancelled.
                if (status != PlaylistStatus.SAVING && loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which again cancels any loader or
                // builder still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On success, sets SAVED and sends PLAYLIST_SAVED. A null playlist, a null or empty filename,
     * or an IOException falls through to ERROR_SAVING and an error broadcast that carries the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String saveFilename)
    {
        if (playlist != null && saveFilename != null && !"".equals(saveFilename))
        {
            setStatus(PlaylistStatus.SAVING);

            // The new loader replaces the field, so cancel paths can see it, while the SAVING
            // status keeps them from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, saveFilename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveFilename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(saveFilename, null);
    }

    /**
     * Every status change goes to both the field and preferences; saveStatus uses commit, which
     * writes before returning, so the static helpers see the change as soon as this method
     * returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(
                broadcastIntent);
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * file is fresh enough. Every other path returns null and leaves a status that says why,
     * except a cancelled loader, which leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                long startTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Age of the stored playlist when the load began. For example, with a max age
                    // of 86400000 and a timestamp 90000000 ms before startTime, diff is 90000000
                    // and the playlist is STALE; a timestamp later than startTime gives a negative
                    // diff and is also STALE.
                    long diff = startTime - loader.timestamp;

                    // A non-positive maximum age disables the staleness check.
                    if (maxAgeMillisec > 0L && (diff < 0 || diff > maxAgeMillisec))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent makes it
                        // current.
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
                // A missing file gets its own NOT_FOUND status; this catch must come before the
                // IOException one because FileNotFoundException is its subclass.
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
     * The status extra is always present, so receivers can tell cancellation from failure; the
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(
                broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());

                editor.commit();
            }
        }
    }
}
