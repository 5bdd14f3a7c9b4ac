/*
 * Records a finished download in the cache index named by the request and saves that index to its
 * file. The map comes from AudioCacheService's registry when one is registered, else from the
 * saved file, else a new empty map when no file exists. A map read or created here is saved but
 * not registered. Like AudioCacheSaver, it runs in the foreground while it works.
 */
package com.mivorio.dev641680.app723642;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache index other than AudioCacheService's current one (the
 * registered map, else the saved file) and saves that index. Answers with SAVED or ERROR,
 * carrying the request's extras, so AudioCacheService can start the autoplay intent.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests with any other action are dropped without an answer broadcast.
        if (!"com.mivorio.dev641680.app723642.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String fileName = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.load(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // Each of these three setters creates the entry if needed and notifies the map's
            // itemLoadListener, if it has one.
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, cache);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            // A failed load, unparsable JSON or a failed write all leave the result ERROR.
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.mivorio.dev641680.app723642.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
