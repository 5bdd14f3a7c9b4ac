package com.mivorio.dev641680.app723642;

/**
 * One entry of the audio cache index. An entry is stored under the URL of its audio file, and
 * fileName holds that key, so a caller can pass it back to AudioCacheService.getEntryPath to find
 * the local copy.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public final String fileName;
    public CacheState state = CacheState.NONE;
    // Set once the whole file has been downloaded to localPath.
    public boolean cached;
    String localPath = "";
    int size;
    int type;

    CacheItem(String fileName) {
        // The key under which the index stores this entry; it can't change after construction.
        this.fileName = fileName;
    }

    /**
     * An entry with an empty key, standing for no entry.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
