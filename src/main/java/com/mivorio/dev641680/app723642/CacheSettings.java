package com.mivorio.dev641680.app723642;

import android.os.Environment;

/**
 * Whether audio files may be cached: the cache lives on external storage, so caching is on while
 * that storage is mounted and writable.
 */
final class CacheSettings {
    private CacheSettings() {}

    static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
