/*
 * Keeps one AudioCacheMap of audio entries in use for a named cache file and downloads entries
 * into it through the FileDownloader service. Work begins from public methods or onStartCommand
 * actions, which start the loader, saver, downloader or updater services. Their replies come back
 * as local broadcasts to the inner receivers registered in onCreate. Those receivers update entry
 * states, the pendingDownloads set, the loading and saving file names and the activity timestamps,
 * then re-announce each change as an AudioCache broadcast. Each download started holds a counted
 * foreground notification, and when the count falls to zero a save starts if anything changed
 * since the last one. Maps are exchanged with other components through a static map keyed by file
 * name.
 */
package com.mivorio.dev641680.app723642;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the service through ServiceBinder, and started clients reach it through the
 * actions handled in onStartCommand. CacheCallbacks is implemented here, but no member in this
 * class is marked as overriding it.
 */
public class AudioCacheService extends Service implements CacheCallbacks {

    /**
     * Assigned in onCreate and used for every outgoing broadcast and for every receiver
     * registration, so none of these work before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    // File names of the caches being used, loaded and saved
    private String currentFileName = "";
    /**
     * Holds the name passed to the running startLoad, or "" once the loader replies. It stays null
     * until onCreate sets it. Loader replies for any other name are dropped.
     */
    private String loadingFileName;
    /**
     * Holds the name passed to the latest startSaver call. Saver replies only count when their
     * name matches it, and it is reset to "" by those replies, onCreate and onDestroy.
     */
    private String savingFileName;
    /**
     * When this is non-empty, any saver reply (SAVED, CANCELLED or ERROR) starts a load of this
     * name and then clears it. A finished load of the same name also clears it.
     */
    private String pendingFileName = "";
    /**
     * isSaveNeeded compares these two stamps. This one moves forward on each item load, each
     * finished load of the current file and each merge.
     */
    private long lastActivityTime;
    /**
     * Set only when the saver reports SAVED for the file being saved, so a cancelled or failed
     * save leaves the changes counted as unsaved.
     */
    private long lastSaveTime;

    // Own receivers
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * onCreate creates and registers these receivers only while the fields are null. onDestroy
     * unregisters them and nulls them again, so one instance of each is registered at a time.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // This is the current cache in use
    private AudioCacheMap cache;

    /**
     * Handles replies from the AudioCacheLoader service. A reply is either for a merge load,
     * flagged MERGE_AND_DELETE and started by mergeAdditionalCache, or for a plain load started by
     * startLoad. Merge loads never touch loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // For a merge load, LOADED is broadcast only when migrateAdditionalCache finds
                    // the loaded map and adopts it. A false result sends nothing.
                    if (intent.getBooleanExtra("com.mivorio.dev641680.app723642.extra.MERGE_AND_DELETE", false)) {
                        if (migrateAdditionalCache(filename)) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName)) {
                        // The loaded file is still the current one, so switchCache finds it in the
                        // static map and hands the map that was in use to its merge. A LOADED
                        // reply for any other name, without the merge flag, is ignored, and
                        // loadingFileName keeps its value.
                        switchCache(filename, true);
                        if (filename.equals(pendingFileName)) pendingFileName = "";
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev641680.app723642.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FILENAME");
                // A cancel only counts for the load in progress. Replies for older loads return
                // before any broadcast.
                if (filename == null || !filename.equals(loadingFileName)) return;
                broadcastCancelled(filename);
                loadingFileName = "";
            }
            else if ("com.mivorio.dev641680.app723642.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FILENAME");
                // A merge source that does not exist is marked not found, so isMigrationNeeded
                // blocks later merges of that name. Nothing is broadcast, because no client is
                // waiting on a merge.
                if (intent.getBooleanExtra("com.mivorio.dev641680.app723642.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // A missing file on a plain load is reported with the generic error broadcast,
                    // with no name, and frees loadingFileName for a later startLoad.
                    if (filename == null || !filename.equals(loadingFileName)) return;
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev641680.app723642.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FILENAME");
                // Errors on merge loads are dropped silently. A plain load's error frees
                // loadingFileName the same way FILE_NOT_FOUND does.
                if (!intent.getBooleanExtra("com.mivorio.dev641680.app723642.extra.MERGE_AND_DELETE", false)) {
                    if (filename == null || !filename.equals(loadingFileName)) return;
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies from the AudioCacheSaver service. Every outcome for the tracked file ends
     * the save and then starts any pending load. The order matters: savingFileName is cleared
     * before startLoad runs.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FILENAME");
                // Only the save last started by startSaver is tracked. If a save of another name
                // started later, the earlier save's reply is ignored here.
                if (filename == null || !filename.equals(savingFileName)) return;
                // Setting lastSaveTime makes isSaveNeeded false until the next activity, so
                // stopForegroundNotification and onDestroy skip a redundant save.
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(filename);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.mivorio.dev641680.app723642.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;

                broadcastCancelled(filename);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.mivorio.dev641680.app723642.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;
                broadcastError();
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast touches the map in use when its
     * AUDIO_CACHE_FILENAME equals currentFileName or the map already has the key. startDownload
     * tags each download with the file name that was current when it started, so a download
     * started before a cache switch comes back tagged with the old name.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            String key;
            boolean isCurrentType = false;

            filename = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.AUDIO_CACHE_FILENAME");

            // isCurrentType is fixed once here and shared by every action branch below. The
            // branches are separate ifs, but only one can match the single action string.
            if (filename != null && filename.equals(currentFileName)) isCurrentType = true;
            if ("com.mivorio.dev641680.app723642.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FROM_URI");
                // A DOWNLOADING report for a key this map does not know, from another cache file,
                // changes no state here.
                if (key != null && key.length() > 0 && (isCurrentType || cache.hasEntry(key))) {
                    String path = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.TO_PATH");

                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // startDownload already added the key, and ArraySet keeps it once, so the set
                    // stays one entry per key.
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.mivorio.dev641680.app723642.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentType || cache.hasEntry(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        // Auto play if necessary
                        if (intent.getBooleanExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false)) {
                            // A cancelled PendingIntent throws CanceledException. The exception is
                            // caught so the state update, the broadcast and the foreground release
                            // below still run.
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // This must be computed before the key is removed below, because
                        // isDownloading is false after removal. Example: a non-current key still
                        // in pendingDownloads gives true here; after the removal it would give
                        // false, and the foreground count would never drop.
                        boolean doForeground = isCurrentType || isDownloading(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Balances the count added by startDownload for this download, and may
                        // trigger a save when it was the last active download.
                        if (doForeground) {
                            stopForegroundNotification();
                        }
                    }

                    // Is this a different cache?
                    if (!isCurrentType) {
                        // The entry belongs to another cache file, so the update is handed to the
                        // AudioCacheUpdater service. All the downloader's extras are copied,
                        // including the autoplay ones, plus file name, key and path. Its reply
                        // arrives at AudioCacheUpdaterReceiver. When the map in use also has the
                        // key, the branch above and this one both run.
                        String path = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent intentDownloaded = new Intent("com.mivorio.dev641680.app723642.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                intentDownloaded.putExtras(intent.getExtras());
                            }
                            intentDownloaded.putExtra("com.mivorio.dev641680.app723642.extra.AUDIO_CACHE_FILENAME", filename);
                            intentDownloaded.putExtra("com.mivorio.dev641680.app723642.extra.KEY", key);
                            intentDownloaded.putExtra("com.mivorio.dev641680.app723642.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentDownloaded);
                        }
                    }
                }
            }
            // Progress only updates the notification. No cache state changes and nothing is
            // broadcast.
            if ("com.mivorio.dev641680.app723642.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentType || cache.hasEntry(key))) {
                    // Both byte counts default to 0 when the extras are missing, and both are
                    // narrowed to int for setProgress.
                    long bytesRead = intent.getLongExtra("com.mivorio.dev641680.app723642.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.mivorio.dev641680.app723642.extra.TOTAL_BYTES", 0);
                    String destFilename = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.TO_PATH");
                    String statusText = "";
                    if (destFilename != null) {
                        // The notification shows only the last path segment. Example:
                        // "/data/files/audio/track.mp3" becomes "track.mp3". A backslash is tried
                        // only when there is no forward slash, and a name with neither is shown
                        // whole.
                        int separatorIndex = destFilename.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = destFilename.lastIndexOf('\\');
                        }
                        statusText = destFilename;
                        if (separatorIndex >= 0) {
                            statusText = destFilename.substring(separatorIndex + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                                                            .setContentText(statusText)
                                                            .setProgress((int)bytesTotal, (int)bytesRead, false)
                                                            .build();
                    // Posting with the foreground notification's id replaces that notification's
                    // content instead of adding a second notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // A cancel marks the entry CANCELLED. The foreground count drops only when the key was
            // pending or belongs to the current file, which matches the downloads that took a
            // count in startDownload.
            if ("com.mivorio.dev641680.app723642.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentType || cache.hasEntry(key)) {
                        cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                        if (isCurrentType || isDownloading(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            stopForegroundNotification();
                        }
                    }
                }
            }

            if ("com.mivorio.dev641680.app723642.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentType || cache.hasEntry(key)) {
                        cache.setStatus(key, CacheItem.CacheState.ERROR);

                        // Check for an error message
                        String errorMsg = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                        // When the downloader gives a message, it is sent as the FILE extra of the
                        // ERROR broadcast. Without a message, broadcastError sends an empty FILE
                        // extra.
                        if (errorMsg != null && errorMsg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev641680.app723642.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev641680.app723642.extra.FILE", errorMsg);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        if (isCurrentType || isDownloading(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            stopForegroundNotification();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that belong to another cache file. SAVED
     * sends the autoplay intent, if any, and always broadcasts DOWNLOADED. CANCELLED and ERROR
     * only release the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.mivorio.dev641680.app723642.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.KEY");
                if (key == null || key.length() == 0) return;

                String path = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.PATH");

                // Auto play if necessary
                if (intent.getBooleanExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false)) {
                    PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        }
                        catch (PendingIntent.CanceledException ce) {
                        }
                    }
                }
                // A key is still pending here when FileDownloaderReceiver skipped it. For example,
                // a download tagged with a file that is no longer current and whose key is not in
                // the map in use stays in pendingDownloads until this reply removes it and drops
                // the count. If the downloader receiver already released it, only the broadcast is
                // sent.
                if (isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    stopForegroundNotification();
                }
                else {
                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.mivorio.dev641680.app723642.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.KEY");
                if (key == null || key.length() == 0) return;
                if (isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    stopForegroundNotification();
                }
            }
            else if ("com.mivorio.dev641680.app723642.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.KEY");
                if (key == null || key.length() == 0) return;
                if (isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    stopForegroundNotification();
                }
            }
        }
    }

    // Receives item status changes
    private ItemLoadListener listener;

    /**
     * Assigned in onCreate. The PROGRESS handler posts to it directly.
     */
    private NotificationManager notificationManager;
    /**
     * Created on first use and reused for every notification, so each caller must set the content
     * text it wants.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts the downloads that hold the foreground notification. It is never negative, because
     * stopForegroundNotification clamps it at zero.
     */
    private int activeDownloads = 0;
    /**
     * Keys started or reported as downloading and not yet finished. Every removal site sets the
     * field back to null once the set is empty, so a null field means no pending downloads.
     */
    private Set<String> pendingDownloads;

    /**
     * Posts on the "audio_cache" channel, which onCreate creates on Android O and later.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set lazily. ArraySet ignores a duplicate key, so adding the same key twice
     * leaves one entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    private void startForegroundNotification(Notification notification) {
        // Each call adds one to the count, and the count must be matched by one
        // stopForegroundNotification call. startDownload calls this before its checks and calls
        // stopForegroundNotification itself when it returns early without downloading.
        activeDownloads ++;
        // Every download uses the same notification id, so a second download replaces the shown
        // notification instead of adding another one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Example: two downloads raise the count to 2. The first finish brings it to 1 and nothing
     * else happens. The second brings it to 0, which starts a save if needed and then removes the
     * notification. Extra calls at zero stay at zero.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Safe to call with a null key or an empty set, and returns false in both cases.
     */
    boolean isDownloading(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * AudioCacheMap calls this listener for an evicted entry. A true status is announced as
     * DELETED, and a false one as an unable-to-delete error that carries the path.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String key, String path, boolean status) {
            if (status) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Marks activity so the next isSaveNeeded check sees a change. It then broadcasts
     * STATUS_CHANGE with the state's enum name and forwards the call to listener when one is set.
     */
    private ItemLoadListener itemLoadListener = new ItemLoadListener() {
        @Override
        public void onItemLoaded(String filename, CacheItem.CacheState state) {
            lastActivityTime = System.currentTimeMillis();

            // Broadcast
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev641680.app723642.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);

            // Run the listener
            if (listener != null) {
                listener.onItemLoaded(filename, state);
            }
        }
    };

    /**
     * The capacity passed to every AudioCacheMap this service creates.
     */
    final private static int iMaxSize = 1024;
    static int getMaxCacheSize() {
        return iMaxSize;
    }

    //=====================================
    // Caches by file name
    //=====================================
    private static Map<String, AudioCacheMap> caches;
    /**
     * The map is static, so it is shared by every service instance and outlives onDestroy. A null
     * cache removes the name, and an empty or null name is ignored. ConcurrentHashMap rejects null
     * keys and values, and these checks keep both out.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) return;
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) return;
        if (cache != null) {
            caches.put(fileName, cache);
        } else {
            caches.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name or before any putCache. Callers take null to mean no map is
     * held for that name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) return null;
        if (caches == null) return null;
        return caches.get(fileName);
    }

    /**
     * Writes a lasting flag named "notfound_" plus the file name to the "AudioCacheService"
     * preferences. Example: "old.cache" becomes "notfound_old.cache". apply() writes in the
     * background, and isMigrationNeeded reads the flag back.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * fileName must not be null, because its length is read first. The loader is started with
     * MERGE_AND_DELETE, and its LOADED reply leads to migrateAdditionalCache.
     */
    public void mergeAdditionalCache(String fileName) {
        if (fileName.length() <= 0) return;
        // Is it one that's known to be missing, or the current cache?
        if (!isMigrationNeeded(fileName) || fileName.equals(currentFileName)) return;

        // Start the merge process
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev641680.app723642.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev641680.app723642.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Adopts the loaded map for fileName as the current cache. It attaches this service's
     * listeners, merges the map in use into it, stores it under currentFileName, deletes the
     * source file, marks it not found and drops the old name from the static map. Returns false
     * when the loader left no map under that name.
     */
    private boolean migrateAdditionalCache(String fileName) {
        // Missing or the same as the current cache?
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName)) return false;
        AudioCacheMap other = getCache(fileName);
        if (other == null) return false;

        // Switch cache
        other.evictionListener = evictionListener;
        other.itemLoadListener = itemLoadListener;
        // The merge is skipped when both references are the same map, and when no map is in use.
        if (other != cache && cache != null) {
            other.merge(cache);
        }

        // Use the merged cache under the current file name
        cache = other;
        // After this, the merged map is reachable only under the current name. The old name's
        // entry is removed further down.
        putCache(currentFileName, cache);

        // Delete the merged cache file
        File cacheFile = getFileStreamPath(fileName);
        String path = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean status) {
                }
            });
            deleter.execute(path);
        }
        // Marking the name not found keeps mergeAdditionalCache from trying the deleted file
        // again.
        markNotFound(AudioCacheService.this, fileName);
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                caches.remove(fileName);
            }
        }
        return true;
    }

    // Check whether the cache file is not already known to be missing
    private boolean isMigrationNeeded(String fileName) {
        // When the preferences cannot be read, the merge is attempted.
        SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (settings == null) return true;
        return !settings.getBoolean("notfound_" + fileName, false);
    }

    /**
     * With no map stored under fileName, a fresh empty map is installed and stored at once and a
     * load is started. The load's LOADED reply comes back through this method with checkOldCache
     * true, finds the map by name and skips the merge if it is the same map already in use.
     * currentFileName is set last, but the reply arrives only after this method returns, so it
     * matches the new name.
     */
    private void switchCache(String fileName, boolean checkOldCache) {
        AudioCacheMap other = getCache(fileName);
        if (other == null) {
            cache = new AudioCacheMap(getMaxCacheSize(), evictionListener);
            cache.itemLoadListener = itemLoadListener;
            putCache(fileName, cache);
            startLoad(fileName);
        } else {
            other.evictionListener = evictionListener;
            other.itemLoadListener = itemLoadListener;
            if (checkOldCache && cache != null && other != cache) {
                other.merge(cache);
            }
            cache = other;
        }
        currentFileName = fileName;
    }

    /**
     * fileName must not be null. Passing the current name again does nothing.
     */
    public void setCurrentFile(String fileName) {
        // Missing?
        if (fileName.length() <= 0) return;

        // The constructor sets cache, so it is null here only after onDestroy.
        if (cache == null) {
            switchCache(fileName, false);
        }
        // Same as last one?
        else if (!fileName.equals(currentFileName)) {
            // Set the new value if there wasn't anything to load
            if (currentFileName == null || currentFileName.length() <= 0) {
                // With no name set yet, the map from the constructor belongs to no file, so its
                // entries are merged into the named cache.
                switchCache(fileName, true);
            } else {
                // Save the current change
                putCache(currentFileName, cache);
                saveCache(currentFileName);
                switchCache(fileName, false);
            }
        }
    }

    /**
     * Saves the map in use under currentFileName. startSaver ignores an empty name, so nothing is
     * saved before setCurrentFile has run.
     */
    private void saveIfChanged() {
        // Do we have unsaved changes?
        if (isSaveNeeded()) {
            long currTime = System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
    }

    /**
     * The value sent is the file name of the cancelled load or save, not an entry key.
     */
    void broadcastCancelled(String key) {
        // Broadcast this to listeners
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app723642.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app723642.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both after deleteCache removes a file and when the map reports a successful eviction.
     */
    void broadcastDeleted(String fromUri, String destFile) {
        // Broadcast the fact that a file was deleted
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev641680.app723642.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.TO_PATH", destFile);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent only after the saver confirms a save of the tracked file.
     */
    private void broadcastSaved(String key) {
        // Broadcast this to listeners
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app723642.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app723642.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a finished load of the current file and for a finished merge.
     */
    void broadcastLoaded(String key) {
        // Broadcast this to listeners
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app723642.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app723642.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error. FILE is empty and ERROR_MESSAGE is absent, so listeners cannot tell which
     * file failed.
     */
    void broadcastError() {
        // Broadcast this to listeners
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app723642.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app723642.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same action as broadcastError but fills FILE with the entry and ERROR_MESSAGE with
     * the text.
     */
    void broadcastErrorMessage(String filename, String status) {
        // Broadcast this to listeners
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641680.app723642.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE", status);
        intent.putExtra("com.mivorio.dev641680.app723642.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the entry's file already exists and overwrite was not requested.
     */
    private void broadcastAlreadyInCache(String fromUri, String destFile) {
        // Broadcast the "already in cache" to listeners
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev641680.app723642.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.TO_PATH", destFile);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent for downloads into the current map and for saves reported by the updater for other
     * caches.
     */
    void broadcastDownloaded(String fromUri, String destFile) {
        // Broadcast the download to listeners
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev641680.app723642.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.TO_PATH", destFile);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when the downloader reports that a transfer has begun.
     */
    private void broadcastDownloading(String fromUri, String destFile) {
        // Broadcast the download to listeners
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev641680.app723642.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.TO_PATH", destFile);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    // =================================
    // Methods to get information (public)
    // =================================
    public boolean hasEntry(String key) {
        // Every getter in this group checks for a null map, which happens only after onDestroy,
        // and then returns false, CacheItem.empty() or "" instead of null.
        if (cache != null) {
            return cache.hasEntry(key);
        }
        return false;
    }
    public boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }
    public CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public String getEntryPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }
    public String getTempPath(String key) {
        if (cache != null) {
            return cache.getTempPath(key);
        }
        return "";
    }
    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    // =================================
    // Methods to set values (public)
    // =================================
    public void setEntrySize(String key, int size) {
        // The setters in this group do nothing when no map is held, and they change only the map
        // in use, not a cache stored under another name.
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    public void setEntryFlag(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }
    /**
     * type is passed through to the map unchanged.
     */
    public void setEntryState(String key, int type, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, type, state);
        }
    }
    public void setEntryStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(key, state);
        }
    }

    // =================================
    // Methods for saving/loading of data
    // =================================
    void startLoad(String key) {
        // Missing or already loading?
        if (key == null || key.length() <= 0 || key.equals(loadingFileName)) return;

        // Load the cache in the background
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev641680.app723642.extra.FILENAME", key);
        // loadingFileName is set before the service starts, so a second startLoad for the same
        // name is refused until a loader reply clears it.
        loadingFileName = key;
        startService(intent);
        // Is this one currently queued up?
        if (key.equals(pendingFileName)) pendingFileName = "";
    }

    private void startSaver(String key, AudioCacheMap cache) {
        // Missing or saving now?
        if (key == null || key.length() <= 0 || cache == null || key.equals(savingFileName)) return;

        // Hand the cache to the saver service
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver receives only the file name. The map itself goes to it through the static map,
        // which is why it is stored under that name first.
        putCache(key, cache);
        intent.putExtra("com.mivorio.dev641680.app723642.extra.FILENAME", key);
        savingFileName = key;
        // startForegroundService requires the started service to call startForeground soon after
        // it starts on Android O and later.
        ContextCompat.startForegroundService(this, intent);
    }

    private void saveCache(String key) {
        // Always saves the map in use, whatever name is given. A SAVE_CACHE action with another
        // name writes the current map under that name.
        startSaver(key, cache);
    }

    // =================================
    // Methods for downloading of data
    // =================================
    // Start downloading a file (in case it's not cached)
    public boolean downloadFile(String key) {
        // Never overwrites and never autoplays. It returns startDownload's result.
        return startDownload(key, false, false, null);
    }

    // Queue up or start a new download. Pass in an intent for automatic playback
    public boolean startDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
        // Is the download currently running?
        if (isDownloading(key)) return true;
        // Show the download notification in the foreground
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        // The notification was counted before these checks, so each early return calls
        // stopForegroundNotification to undo it. The successful path keeps the count until a
        // downloader or updater reply releases it. A key already downloading returns true before
        // any count is added.
        if (cache == null || key == null || key.length() <= 0) {
            stopForegroundNotification();
            return false;
        }
        // Skip the download if the file is already cached and not to be overwritten
        if (!overwrite && cache.isCached(key)) {
            // A cached entry whose file is gone from disk falls through and is downloaded again.
            String file = cache.getPath(key);
            if (new File(file).exists()) {
                // If so, nothing to do here.
                cache.setStatus(key, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(key, file);
                stopForegroundNotification();
                return true;
            }
        }

        // Only download if caching is enabled
        if (!CacheSettings.isEnabled()) {
            // With caching disabled, false is returned after the count is released and before any
            // state changes.
            stopForegroundNotification();
            return false;
        }

        // cancelDownload only acts on entries in QUEUED or DOWNLOADING, so from this point the
        // download can be cancelled.
        cache.setStatus(key, CacheItem.CacheState.QUEUED);
        // Start the downloads from here...
        String dir = cache.getDirectory();
        File targetDir = new File(dir);
        // The result of mkdirs is ignored. It returns false when the directory already exists.
        targetDir.mkdirs();

        // Assign a new file path to the entry
        String destFile = cache.newFilePath(key);
        // Each new download gets a fresh path from the map, and the intent below reads it back
        // from the entry.
        cache.setPath(key, destFile);

        // Start the download
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev641680.app723642.extra.TO_PATH", cache.getPath(key));
        intent.putExtra("com.mivorio.dev641680.app723642.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", autoPlay);
        // Tags the download with the file name current at start, which the receivers use to route
        // replies even after the current cache changes.
        intent.putExtra("com.mivorio.dev641680.app723642.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.mivorio.dev641680.app723642.extra.TIMESTAMP", System.currentTimeMillis());
        // Pass along the autoplay intent, if any
        if (playIntent != null) {
            intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", playIntent);
        }
        // The downloader is always told not to overwrite. The overwrite argument only decides
        // whether the cached-file check above can skip the download.
        intent.putExtra("com.mivorio.dev641680.app723642.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev641680.app723642.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        // Receivers run on the main thread through LocalBroadcastManager, so the key is in the set
        // before any reply to this download is handled.
        addPendingDownload(key);
        return true;
    }

    /**
     * Returns true once the reset or deletion has started, before the background delete finishes.
     * It returns false with no map, an empty key, caching disabled or an entry that is not cached.
     * An entry with an empty path returns true and changes nothing.
     */
    public boolean deleteCache(final String key) {
        if (cache == null || key == null || key.length() <= 0) return false;
        // Only delete if caching is enabled
        if (!CacheSettings.isEnabled()) return false;

        if (!cache.isCached(key)) return false;
        // Reset the value as required
        final String file = cache.getPath(key);
        if (file != null && file.length() > 0) {
            // A file already missing from disk only has its entry reset, and no DELETED broadcast
            // is sent.
            if (!new File(file).exists()) {
                cache.setDownloaded(key, false);
                cache.setStatus(key, CacheItem.CacheState.READY);
            } else {
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean status) {
                        // The file was deleted
                        if (status) {
                            // The callback reads the cache field when it runs, so it updates
                            // whichever map is current at that moment.
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, file);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
                        }
                    }
                });
                deleter.execute(file);
            }
        }
        return true;
    }

    // Runs after the field initializers, so the eviction listener is set
    public AudioCacheService() {
        // The map made here has no itemLoadListener. onCreate attaches it.
        cache = new AudioCacheMap(getMaxCacheSize(), evictionListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the receiver registrations below and every broadcast use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        // On Android O and later a notification must name an existing channel, so "audio_cache" is
        // created here before any download notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map from the constructor and replaces it only when it is null or the shared
        // EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getMaxCacheSize(), evictionListener);
        }
        // From here on, item loads in the map update lastActivityTime and are broadcast.
        cache.itemLoadListener = itemLoadListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev641680.app723642.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev641680.app723642.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev641680.app723642.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev641680.app723642.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Set up a shared listener
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev641680.app723642.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev641680.app723642.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the name lets the first startSaver call go ahead. The load name is
                // cleared the same way below.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev641680.app723642.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev641680.app723642.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // AudioCacheUpdater intents
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev641680.app723642.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev641680.app723642.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Adds no handling of its own when the task is removed.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance never sees that
        // save's reply. startSaver still stores the map in the static map for the saver to read.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        // Detaching the listeners keeps a map left in the static map from calling back into the
        // destroyed service.
        if (cache != null) {
            cache.itemLoadListener = null;
            cache.evictionListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // Expects a non-null intent with an action. Returning START_NOT_STICKY means the system
        // does not restart the service with a null intent after killing it.
        String command = i.getAction();

        if (command.equals("com.mivorio.dev641680.app723642.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (command.equals("com.mivorio.dev641680.app723642.AudioCache.action.SAVE_CACHE")) {
            String filename = i.getStringExtra("com.mivorio.dev641680.app723642.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file name.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            boolean onlyIfChanged = i.getBooleanExtra("com.mivorio.dev641680.app723642.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when activity is newer than the last
            // save. Otherwise it always runs.
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCache(filename);
            }
        }
        else if (command.equals("com.mivorio.dev641680.app723642.AudioCache.action.LOAD_CACHE")) {
            String filename = i.getStringExtra("com.mivorio.dev641680.app723642.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // startLoad ignores an empty name and a name that is already loading.
            startLoad(filename);
        }
        else if (command.equals("com.mivorio.dev641680.app723642.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (command.equals("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD")) {
            String downloadUri = i.getStringExtra("com.mivorio.dev641680.app723642.extra.FROM_URI");
            // The result of startDownload is not used by this action.
            startDownload(downloadUri,
                          i.getBooleanExtra("com.mivorio.dev641680.app723642.extra.OVERWRITE", false),
                          i.getBooleanExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false),
                          i.<PendingIntent>getParcelableExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT"));
        }
        else if (command.equals("com.mivorio.dev641680.app723642.AudioCache.action.DELETE")) {
            String downloadUri = i.getStringExtra("com.mivorio.dev641680.app723642.extra.FROM_URI");
            // The result of deleteCache is not used by this action.
            deleteCache(downloadUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Asks the downloader to cancel only when the entry is QUEUED or DOWNLOADING. The downloader's
     * CANCELLED reply then updates the state and releases the foreground count.
     */
    public void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev641680.app723642.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev641680.app723642.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Example: activity at time 1000 and a last save at 900 give true. A SAVED reply at 1200 makes
     * it false until new activity is recorded after that.
     */
    private boolean isSaveNeeded() {
        // Check that an update is required
        return lastActivityTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        ServiceBinder<AudioCacheService> result = new ServiceBinder<>(this);
        return result;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again. That method is
        // not overridden, so it does nothing.
        return true;
    }
}
