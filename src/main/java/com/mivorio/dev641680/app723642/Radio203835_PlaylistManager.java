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
 * Provides methods to perform playlist management operations on a background thread:
 * load, save, expand.
 * <p/>
 * Also provides static methods to provide information about the status of the
 * operations that are performed by this intentService.
 * <p/>
 * <br> Applications can initiate a service operation by calling
 * {@link Context#startService(android.content.Intent) Context.startService()} with an
 * Intent that specifies {@link #createLoadIntent(android.content.Context, String)}
 * (to load/refresh a playlist) and other operations on this Service. Additional parameters
 * are passed to the service to identify the operation to be performed and the datasource, if any.
 * <p/>
 * Results from the operation are obtained by registering a BroadcastReceiver to receive the
 * broadcasts defined within this class.
 * <p/>
 * <br> Information about the status of the Service operations can also be obtained by
 * calling a number of methods within this class.
 */
public class Radio203835_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
        return "com.mivorio.dev641680.app723642.Radio203835" + ACTION_PREFIX;
    }

    public static final String ACTION_PREFIX =
            ".PlaylistManager.";

    /**
     * Every action and broadcast name is built from getActionPrefix(), so ACTION_PREFIX must be
     * initialised before these fields. Being a compile-time constant, it is inlined and is already
     * set here despite being declared below its first use.
     */
    static final String PLAYLIST_LOADED_BROADCAST_ACTION =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED_BROADCAST_ACTION =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_ERROR_BROADCAST_ACTION =
            getActionPrefix() + "broadcast.ERROR";

    private static final String CANCEL_ACTION =
            getActionPrefix() + "action.CANCEL";

    private static final String LOAD_ACTION =
            getActionPrefix() + "action.LOAD";

    private static final String SAVE_ACTION =
            getActionPrefix() + "action.SAVE";

    private static final String EXPAND_ACTION =
            getActionPrefix() + "action.EXPAND";

    private static final String PREFERENCES_NAME =
            "com.mivorio.dev641680.app723642.Radio203835.PlaylistManager";

    static final String STATUS_PREFERENCE_NAME =
            "STATUS";

    static final String EXTRA_PREFIX =
            "com.mivorio.dev641680.app723642.PlaylistManager.";

    private static final String EXTRA_FILE_NAME
            = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * This field is static, so it outlives any one service instance and is shared with callers
     * through getCurrentPlaylist and setCurrentPlaylist. It is replaced only after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     *  Default maximum age of a playlist (24 hours); an older one is reported as stale.
     */
    private static final long DEFAULT_LOAD_MAX_AGE_MILLISECS = 24 * 3600 * 1000;

    private LocalBroadcastManager broadcastManager;

    /**
     * The status is kept both here and in shared preferences. The field feeds broadcast extras and
     * onDestroy, while other components read the preference through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;

    public Radio203835_PlaylistManager() {
        super("Radio203835_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(LOAD_ACTION,
                null, context, Radio203835_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        // A max age of 0 turns the staleness check off, so an explicit load returns the playlist
        // however old it is. The 24 hour default applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXPANDING counts as both loading and saving, because an expand may end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currStatus = getStatus(context);
        return (currStatus == PlaylistStatus.LOADING
                || currStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currStatus = getStatus(context);
        return (currStatus == PlaylistStatus.SAVING
                || currStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * This reads the persisted status, so callers see the last state written by any instance of
     * the service. It returns UNKNOWN when nothing has been stored yet. valueOf throws if the
     * stored string is not a PlaylistStatus name.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS_PREFERENCE_NAME)) {
                String statusStr = sharedPrefs.getString(STATUS_PREFERENCE_NAME, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * Gets the current playlist if it has been loaded or expanded by this service.
     *
     * @return playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * This returns null when the load is cancelled, has failed, is stale, or the file is missing
     * or unreadable. The reason is left in status, except on cancel, which the caller reports.
     */
    private Playlist loadPlaylist(String fileName, long loadMaxAgeMillisecs) {

        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Get the timestamp before loading
                long timeBeforeLoad = System.currentTimeMillis();
                // Load the playlist
                playlistLoader.load(this, fileName);

                // If neither cancelled nor failed...
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

                    // Age is measured from just before the load began, so time spent parsing never
                    // counts toward staleness. A negative age means the saved timestamp is in the
                    // future, which is treated as stale too.
                    long ageOfLoadedPlaylist = timeBeforeLoad - playlistLoader.timestamp;
                    // It wasn't cancelled, so check if it's too old, and if it is, don't give it back!
                    // However if the maximum age is not positive, always return the playlist regardless of its age.
                    if (loadMaxAgeMillisecs > 0 && (ageOfLoadedPlaylist < 0
                            || ageOfLoadedPlaylist > loadMaxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            //Save the playlist to file
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is reached on a null playlist, a null or empty file name, or an IOException during
        // save. The null file name is still passed on; broadcastError simply omits it.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREFERENCE_NAME, status);

    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is visible to getStatus before
                // the broadcast that follows it.
                editor.commit();
            }
        }
    }

    // Broadcasts
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // Optional extras (only if not null):-
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is handled here rather than in onHandleIntent. onStartCommand runs on the main thread
     * while the worker thread is busy, so it can interrupt an operation that is in progress.
     * Queued intents would only see the cancel after the current operation finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                // Set cancelled flag true so that the operation can be cancelled in this object's methods.
                cancelled = true;
                // Also mark playlistLoader as cancelled in case parsing is still ongoing
                // so that parsing is cancelled there also.
                if (status != PlaylistStatus.SAVING && playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // Now also call playlistExpander's cancel method in case expansion is still ongoing
                // so that expansion is cancelled there also.
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Now also stop the service
                stopSelf();
            }
        }
        // The cancel intent is still passed to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // If still loading and not saving, then cancel loading
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // If still expanding, then cancel expanding
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // The default is used only for intents that lack this extra; createLoadIntent
                // always supplies 0L.
                final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_MAX_AGE_MILLISECS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxPlaylistAgeMillisecs);

                    // Only report the result if the operation wasn't cancelled
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {

                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra tells receivers why nothing was loaded, for example
                            // STALE or NOT_FOUND.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expand the tracks of the current basePlaylist and then,
                // if requested, save them.

                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    // There is no basePlaylist so don't continue.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {

                    String playlistId = basePlaylist.id;
                    // Resource ids default to 0 when missing; passing 0 to getStringArray throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                    // A null file name passes this check, so save may be true with no file name;
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Create a playlistExpander to expand the basePlaylist
                            playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expandedPlaylist = playlistExpander
                                        .addTracks(files, titles, descs, trackTypes)
                                        .build();
                            }
                        }
                    }

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // It was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Expand finished (but not cancelled)
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The listener is passed expandedPlaylist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // Now broadcast the expanded playlist
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast goes out, so
                                // receivers calling getCurrentPlaylist see the expanded version.
                                currentPlaylist = expandedPlaylist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (save) {
                                // Save the playlist to file
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (SAVE_ACTION.equals(action)) {

                // savePlaylist sets SAVING again itself; setting it here marks the status even on
                // paths where savePlaylist fails at once.
                setStatus(PlaylistStatus.SAVING);
                // Save the playlist to file
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                savePlaylist(playlist, fileName);

            } else if (CANCEL_ACTION.equals(action)) {

                // Ignore here this is handled in onStartCommand()
            }
        }
    }
}
