/*
 * Keeps the audio cache index in an access-ordered LinkedHashMap, so each get or put moves an
 * entry to the end and the first entry is the least recently used. The setters create an entry on
 * first use, change one field and notify itemLoadListener. removeEldestEntry evicts past maxSize,
 * deleting the entry's file and telling evictionListener. The accessors and setters synchronize on
 * this object, and merge takes each map's lock in turn. toJson and fromJson keep the entry order,
 * so a reloaded index keeps its use order.
 */
package com.mivorio.dev641680.app723642;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache index: CacheItems by the URL of their audio file, least recently used first.
 * Past maxSize entries the least recently used one is dropped and its file deleted. Every change
 * to an entry is reported to itemLoadListener. The index is saved and loaded as JSON.
 */
public class AudioCacheMap {
    public interface EvictionListener {
        void onEvicted(String key, String path, boolean status);
    }

    /**
     * With a maxSize of 0, removeEldestEntry drops any entry right after it is put, so this map
     * stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    EvictionListener evictionListener;
    CacheCallbacks.ItemLoadListener itemLoadListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        // The third argument true orders entries by access, so lookups through items.get count as
        // use; containsKey in hasEntry does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // The check runs after each put: with maxSize 2, a third distinct key makes size 3
                // and the eldest entry is evicted.
                if (size() <= maxSize) return false;
                evict(eldest.getValue());
                return true;
            }
        };
    }

    private void evict(CacheItem item) {
        // An entry without a file path has nothing to delete and is dropped without notifying
        // evictionListener.
        if (item.localPath.length() == 0) return;
        File file = new File(item.localPath);
        // Counts as deleted when the file is gone either way, for example when it was never
        // written.
        boolean deleted = file.delete() || !file.exists();
        if (evictionListener != null) evictionListener.onEvicted(item.fileName, item.localPath, deleted);
    }

    /**
     * Because the entry is created here, every setter works on an unknown key, and that put can
     * evict another entry.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(CacheItem item) {
        if (itemLoadListener != null) itemLoadListener.onItemLoaded(item.fileName, item.state);
    }

    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() rather than null.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.localPath : "";
    }

    // Where FileHttpClient writes the file while it is being downloaded.
    String getTempPath(String key) {
        // For a path of /x/a.mp3 this gives /x/a.mp3 followed by PARTIAL_SUFFIX; with no path set
        // it stays empty.
        String path = getPath(key);
        return path.length() > 0 ? path + FileHttpClient.PARTIAL_SUFFIX : "";
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev641680.app723642/cache/audio").getAbsolutePath();
    }

    // The file name guessed from the URL, prefixed by the URL's hash so that equal names from
    // different URLs do not collide.
    String newFilePath(String key) {
        // guessFileName gets no content disposition or MIME type, so the name comes from the URL
        // alone.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    synchronized void setPath(String key, String path) {
        CacheItem item = entry(key);
        item.localPath = path != null ? path : "";
        changed(item);
    }

    synchronized void setSize(String key, int size) {
        CacheItem item = entry(key);
        item.size = size;
        changed(item);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = entry(key);
        item.cached = downloaded;
        changed(item);
    }

    synchronized void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        item.state = state;
        changed(item);
    }

    synchronized void setState(String key, int type, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        item.type = type;
        item.state = state;
        changed(item);
    }

    /**
     * Takes in the entries of another map. Where both hold a key, the other map's entry wins
     * unless only this map's entry has its file downloaded.
     */
    void merge(AudioCacheMap other) {
        List<CacheItem> incoming;
        // Copies the other map's entries under its lock and applies them under this lock, so the
        // two locks are never held at once.
        synchronized (other) {
            incoming = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : incoming) {
                CacheItem current = items.get(item.fileName);
                // Only the case where the entry here is downloaded and the incoming one is not
                // keeps the current entry; every other case replaces it. The incoming CacheItem
                // object itself is put, so both maps then share it. These puts can evict entries
                // here, and itemLoadListener is not told.
                if (current == null || item.cached || !current.cached) items.put(item.fileName, item);
            }
        }
    }

    synchronized JSONArray toJson() {
        JSONArray entries = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                entries.put(new JSONObject()
                        .put("fileName", item.fileName)
                        .put("path", item.localPath)
                        .put("cached", item.cached)
                        .put("state", item.state.name())
                        .put("size", item.size)
                        .put("type", item.type));
            }
        } catch (JSONException e) {
            // Turns JSONException into an unchecked exception so callers of toJson need not handle
            // it.
            throw new IllegalStateException(e);
        }
        return entries;
    }

    static AudioCacheMap fromJson(JSONArray entries, int maxSize) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        for (int i = 0; i < entries.length(); i++) {
            CacheItem item = fromJson(entries.getJSONObject(i));
            // Entries are put in array order and keyed by their fileName. With maxSize 2 and three
            // saved entries, the first is evicted on load and its file deleted, unreported because
            // this map has no evictionListener.
            map.items.put(item.fileName, item);
        }
        return map;
    }

    private static CacheItem fromJson(JSONObject entry) {
        CacheItem item = new CacheItem(entry.optString("fileName"));
        item.localPath = entry.optString("path");
        item.cached = entry.optBoolean("cached");
        // A missing state reads as NONE; any other value must be the exact name of a CacheState
        // constant.
        item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
        item.size = entry.optInt("size");
        item.type = entry.optInt("type");
        return item;
    }
}
