/*
 * Declares the callback that reports a url's cache state changes, as AudioCacheMap.setState does.
 */
package com.welmelix.anthemes.pochinki;

/**
 * Implemented by AudioCacheService; the screens hold the bound service under this type.
 */
public interface AudioCacheListener
{
    interface StatusCallback {
        void onStateChanged(String uri, CacheItem.CacheState state);
    }
}
