/*
 * Writes a registered cache index to app storage as UTF-8 JSON and reports the result by local
 * broadcast, carrying the request's extras. The service shows a notification from onCreate and
 * removes it in onDestroy. AudioCacheUpdater also uses its static save and startForeground.
 */
package com.mivorio.dev641680.app723642;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the cache index that AudioCacheService registered under the requested file name to app
 * storage as JSON and answers with SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() { super("AudioCacheSaver"); }

    static void save(Context context, String fileName, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE overwrites an existing file, so each save replaces the whole index.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(cache.toJson().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    // AudioCacheService starts the saver and the updater with startForegroundService, which asks
    // them to enter the foreground.
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground in onCreate, before any request is handled, meets the deadline a
        // service started with startForegroundService has for calling startForeground.
        startForeground(this, R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Stays ERROR when no map is registered under the file name or the write fails.
        String result = "ERROR";
        if (cache != null) {
            try {
                save(this, fileName, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev641680.app723642.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // The argument true also removes the notification shown since onCreate.
        stopForeground(true);
        super.onDestroy();
    }
}
