package com.mivorio.dev641680.app723642;

/**
 * Whether audio files may be cached: the cache lives on external storage, so caching is on while
 * that storage is mounted.
 */
final class CacheSettings {
    private CacheSettings() {}

    static boolean isEnabled() {
        // Checked at each call, so the answer can change while the app runs.
        return DeviceStatus.isStorageAvailable();
    }
}
