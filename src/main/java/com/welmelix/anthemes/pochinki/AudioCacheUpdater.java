/*
 * Records one finished download in a cache file, from a background intent service. Each
 * SET_DOWNLOADED intent is handled on the worker thread. The map comes from AudioCacheService's
 * registry, else from the file on disk, else a new empty map. The entry for KEY then gets its
 * path, the persisted flag and the DOWNLOADED state, and the whole map is rewritten through
 * AudioCacheSaver.write. The outcome goes out as a local SAVED or ERROR broadcast that carries all
 * the request's extras.
 */
package com.welmelix.anthemes.pochinki;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.welmelix.anthemes.pochinki.CacheItem.CacheState;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME
 * that it was started for, when that file is not the current one, and broadcasts SAVED (or
 * ERROR) with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.welmelix.anthemes.pochinki.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without any broadcast.
        if ((intent == null) || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "ERROR";
        try {
            // The registered map is the one a later restore() selects, so it is updated too.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = AudioCacheLoader.read(this, filename);
            }
            // Neither a registered map nor a readable file gives a new map built with null, so the
            // first download recorded for a file still creates that file.
            if (map == null) {
                map = new AudioCacheMap(null);
            }
            // An IllegalArgumentException thrown anywhere in this block is reported as ERROR, the
            // same as an I/O or JSON failure.
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setPersisted(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // reported as ERROR
        }
        Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the request lets the receiver match the reply to its KEY and
        // AUDIO_CACHE_FILENAME.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
