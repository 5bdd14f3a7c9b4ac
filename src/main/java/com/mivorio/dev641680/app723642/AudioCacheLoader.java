/*
 * Reads a saved cache index file from app storage, parses it into an AudioCacheMap capped at
 * AudioCacheService.getMaxCacheSize(), and registers it under its file name. onHandleIntent runs
 * on the IntentService worker thread, one request at a time, and ends with a local broadcast whose
 * action ends in the result.
 */
package com.mivorio.dev641680.app723642;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a saved cache index from app storage into AudioCacheService's registry (putCache) and
 * answers with LOADED, FILE_NOT_FOUND or ERROR, carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() { super("AudioCacheLoader"); }

    /**
     * Reads the whole file into memory in 8 KB chunks and decodes it only afterwards, so a
     * multi-byte UTF-8 character split across two reads is still decoded whole.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        InputStream in = context.openFileInput(fileName);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) text.write(buffer, 0, read);
        } finally {
            in.close();
        }
        return AudioCacheMap.fromJson(new JSONArray(text.toString("UTF-8")), AudioCacheService.getMaxCacheSize());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCache(fileName, load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so its catch must stay before the
            // IOException one for a missing file to be reported on its own.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev641680.app723642.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras, file name included, lets a receiver tell which request
        // this answer belongs to.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
