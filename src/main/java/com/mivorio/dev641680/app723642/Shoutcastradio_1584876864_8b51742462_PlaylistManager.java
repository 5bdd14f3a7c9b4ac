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
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * results through local broadcasts. The status is also written to shared preferences so other
 * components can read it through the static methods.
 */
public class Shoutcastradio_1584876864_8b51742462_PlaylistManager
        extends IntentService
{
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static and shared by every caller; load and expand replace it, and save writes whatever it
     * holds at that moment.
     */
    private static Playlist currentPlaylist;




    private static String PREFERENCES_NAME = "com.mivorio.dev641680.app723642.Shoutcastradio_1584876864_8b51742462.PlaylistManager";

    private static final String PKG_PREFIX = "com.mivorio.dev641680.app723642.Shoutcastradio_1584876864_8b51742462.PlaylistManager.";

    public static String getPrefix()
    {
        return PKG_PREFIX;
    }

    private static final String PreferenceSTATUSName = "STATUS";

    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";


    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";


    // Broadcasts.
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix()
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix()
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix()
            + "broadcast.ERROR";


    // Extras.
    // The resource id of the String array of playlist file names.
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // The resource id of the String array of track titles.
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS";


    public Shoutcastradio_1584876864_8b51742462_PlaylistManager()
    {
        super("Shoutcastradio_1584876864_8b51742462_PlaylistManager");
    }


    /**
     * Creates an intent to load the named playlist.
     *
     * @param context the context to use.
     * @param filename the name of the playlist to load.
     * @return an <code>Intent</code> that can be started using the context.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Shoutcastradio_1584876864_8b51742462_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of 0 accepts a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Loads the named playlist from its saved file.
     * <p/>
     * If <code>maxAgeMillisecs</code> is positive and the saved playlist is
     * older than that, or its age is negative, loading fails with the status
     * <code>STALE</code>.
     *
     * @param filename the base name of the playlist file to look for.
     * @param maxAgeMillisecs the maximum age of an existing file in
     *                        milliseconds.
     * @return the list or <code>null</code> if it is not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Stored in the field before loading starts so that a cancel request can mark this loader
        // as cancelled while load runs.
        this.loader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader loader = this.loader;

        if (loader == null)
            return null;

        Playlist loadedPlaylist = null;
        try
        {
            // Use current time for checking against the saved time of the
            // playlist.
            final long now = System.currentTimeMillis();

            loader.load(this, filename);
            // Only continue if loading was neither cancelled nor failed.
            if (!this.loader.isCancelled() && !this.loader.isFailed())
            {
                // With maxAgeMillisecs = 86,400,000, a playlist saved 90,000,000 ms ago is stale,
                // and so is one stamped in the future.
                final long age = now - loader.timestamp;

                // If time travel (okay, probably not possible, but--)...
                // Or data is too old...
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
                {
                    // Never completed loading. Return null to indicate such to listener.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is set only after getPlaylist returns, so an unchecked exception from it
                // leaves the status as LOADING.
                loadedPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the playlist before the LOADED broadcast goes out.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
            else if (this.loader.isFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e)
        {
            // Never loaded. Return null to indicate such to listener.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            // On IOException the status becomes ERROR_LOADING and null is returned; the caller
            // broadcasts NOT_LOADED.
            e.printStackTrace();
            // Never loaded. Return null to indicate such to listener.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist)
    {
        Shoutcastradio_1584876864_8b51742462_PlaylistManager.currentPlaylist = playlist;
    }


    /**
     * Saves the playlist into a file for later retrieval.
     *
     * @param playlist the playlist to save.
     * @param filename the filename to use.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Check for existence of the parameters.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null)
            return;

        try
        {
            // SAVED and its broadcast follow only a save that returns; every IOException falls
            // through to ERROR_SAVING.
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Never saved.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current playlist manager status and persists it to the
     * Shared Preferences.
     *
     * @param status the playlist manager status to set and persist.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PreferenceSTATUSName, status);
    }


    /**
     * Broadcasts the success in saving, or updating, a given named playlist.
     *
     * @param filename the name of the saved playlist, if any.
     */
    private void broadcastSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Saves the status under the given key in the manager's Shared
     * Preferences.
     *
     * @param key the key name of the Shared Preference.
     * @param status the value to save associated with the key.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString(key, status.name());
        editor.commit();
    }


    /**
     * Broadcasts the error in loading, expanding or saving a playlist.
     *
     * @param filename the name of the saved playlist, if any.
     * @param playlistId the ID of the playlist for which an error occurred.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so setStatus must be called before this to report the right
        // failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Gets whether tracks within the current playlist are being expanded.
     *
     * @param context the context to use.
     * @return true if tracks within the current playlist are being expanded.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }



    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted playlist manager status.
     *
     * @param context the context to use.
     */

    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PreferenceSTATUSName))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PreferenceSTATUSName, PlaylistStatus.UNKNOWN
                            .name()));
        }
        return status;
    }





    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is left to finish; a load is cancelled only if it is pending or running.
     */
    @Override
    public void onDestroy()
    {
        // Cancel loading unless saving, and cancel expanding of playlist.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();

        // Sets LOADING first, so even an empty filename is seen as loading until ERROR_LOADING
        // replaces it.
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent puts 0, which accepts any age; the one-day default applies only
            // when the extra is missing.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);


            // A cancel wins over the result: a playlist that did load is thrown away and reported
            // as CANCELLED_LOADING.
            if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }


            if (playlist != null)
            {
                final Intent broadcastIntent = new Intent();

                if (playlist != null)
                {
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared current playlist is replaced only on a successful, uncancelled
                    // load.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                }

            }
            else
            {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
                // so receivers can tell why.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }

        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands the shared current playlist; with none loaded the request fails with
            // ERROR_EXPANDING and no id.
            final Playlist playlistToExpand = this.currentPlaylist;

            Playlist playlist = null;
            if (playlistToExpand == null)
            {
                // Exit if no playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }


            final String playlistId = playlistToExpand.id;

            // Each resource id defaults to 0 when the extra is missing, and getStringArray throws
            // Resources.NotFoundException for an id it cannot find.
            final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                    0);

            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                    0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving after expanding even when the extra asks for it.
            final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false);


            // A cancel that came in before this point skips the build and ends the request.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            }
            else
            {

                if (playlistToExpand != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null)
                        {
                            final String[] fileNames = resources.getStringArray(fileNamesResId);

                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);

                            final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                            // Copies the playlist's metadata over so the expanded playlist keeps
                            // it.
                            expander.author = playlistToExpand.author;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.link = playlistToExpand.link;

                            final Playlist expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypesArray)
                                    .build();
                            playlist = expandedPlaylist;
                        }
                    }
                }
            }


            // Checked after the build, so a cancel during expanding discards the result and leaves
            // currentPlaylist as it was.
            if (this.expander != null && this.expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist, as do currentPlaylist and the
                // broadcast.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null)
                {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding)
                {
                    // Runs on this same worker thread after the EXPANDED broadcast, so status
                    // moves on to SAVING and then SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; with none, the save fails with ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // do nothing here, handled in onStartCommand
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is handled here on the main thread, because onHandleIntent would only see it
        // after the running request ends.
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                // The flag is never reset, so each later request handled by this instance is
                // reported as cancelled.
                cancelled = true;
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The intent is still passed to the superclass, so it is queued and reaches
                // onHandleIntent, where it does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
