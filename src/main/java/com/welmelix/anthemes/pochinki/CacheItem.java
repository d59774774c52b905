/*
 * Holds one cached track's kept flag, local path, state and last position. copy duplicates these
 * field by field, so changing one record does not change the other.
 */
package com.welmelix.anthemes.pochinki;

/**
 * One record of the download cache, keyed by the track url in AudioCacheMap.
 */
public class CacheItem
{
    public enum CacheState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR}

    /** True while the downloaded copy at fileName is kept. */
    public boolean persisted;
    /** Local path of the cached copy, "" when none. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Playback position in ms, as the screens report it. */
    public int progress;

    /** A blank record for urls that are not tracked. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.persisted = persisted;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
