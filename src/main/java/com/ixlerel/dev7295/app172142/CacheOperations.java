package com.ixlerel.dev7295.app172142;

/**
 * The audio cache as the screens use it; AudioCacheService implements it.
 */
public interface CacheOperations {

    CacheItem getCacheItem(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
