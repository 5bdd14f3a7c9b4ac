/*
 * Holds a listener told the URL and cache state of each loaded item.
 */
package com.mivorio.dev641680.app723642;

public interface CacheCallbacks {
    interface ItemLoadListener {
        void onItemLoaded(String itemUrl, CacheItem.CacheState cacheState);
    }
}
