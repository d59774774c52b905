/*
 * Holds per-url cache records in insertion order for several threads to query and update. Setters
 * create a record on first use through item, getters return defaults for unknown urls, and
 * setState notifies statusCallback outside the lock. mergeFrom folds in another map and deletes
 * files left without a record, while toJson and fromJson convert the records to and from one JSON
 * object keyed by url.
 */
package com.welmelix.anthemes.pochinki;

import com.welmelix.anthemes.pochinki.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache records, keyed by track url. AudioCacheSaver writes it as JSON and
 * AudioCacheLoader reads it back. The screens read it from worker threads, so access is
 * synchronized.
 */
public class AudioCacheMap
{
    public interface DeleteListener {
        void onDeleted(String filename, String toPath, boolean ok);
    }

    /**
     * A single shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheListener.StatusCallback statusCallback;
    public DeleteListener deleteListener;

    /**
     * Insertion order is kept, so toJson writes records in the order their urls were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Not synchronized itself: every caller holds the lock except fromJson, which fills a map no
     * other thread holds yet.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /** A url is cached while its downloaded copy is kept. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // An empty fileName counts as not cached even when persisted is set.
        return (item != null) && item.persisted && (item.fileName.length() > 0);
    }

    public void setState(String uri, CacheState state) {
        // Only the write is locked, and the callback runs after the lock is released, so it is
        // never called while this map is held.
        synchronized (this) {
            item(uri).state = state;
        }
        AudioCacheListener.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStateChanged(uri, state);
        }
    }

    public synchronized CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheState.NONE;
    }

    public synchronized void setPersisted(String uri, boolean persisted) {
        item(uri).persisted = persisted;
    }

    public synchronized String getLocalPath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.fileName : "";
    }

    public synchronized void setPath(String uri, String path) {
        // Null is stored as an empty string, which isCached and mergeFrom read as no file.
        item(uri).fileName = (path != null) ? path : "";
    }

    /** The same url always maps to the same file in cacheDir(). */
    public String generatePath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int end = name.indexOf('?');
        name = (end >= 0) ? name.substring(0, end) : name;
        name = Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(cacheDir(), name).getPath();
    }

    public String cacheDir() {
        return NetworkState.cacheDir().getPath();
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /** A copy of the record; a blank one for urls that are not tracked. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /**
     * Takes the other map's records, except that a kept download here is not replaced by one that
     * is not kept. A downloaded file that no record points at any more is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            // The other map's entries are copied under its own lock, which is released before this
            // map's lock is taken, so the two are never held together.
            others = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            CacheItem theirs = entry.getValue().copy();
            CacheItem loser;
            synchronized (this) {
                CacheItem ours = items.get(entry.getKey());
                // Example: ours is persisted with a.mp3 and theirs is not persisted with b.mp3, so
                // ours stays and b.mp3 is the loser. In every other case theirs replaces ours, and
                // ours, if any, is the loser.
                if ((ours != null) && ours.persisted && !theirs.persisted) {
                    loser = theirs;
                } else {
                    items.put(entry.getKey(), theirs);
                    loser = ours;
                }
            }
            // Read after the lock is released. A loser file equal to the kept path is never
            // deleted, since the surviving record still points at it.
            String kept = getLocalPath(entry.getKey());
            if ((loser != null) && (loser.fileName.length() > 0) && !loser.fileName.equals(kept)) {
                File file = new File(loser.fileName);
                if (file.exists()) {
                    boolean ok = file.delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(entry.getKey(), loser.fileName, ok);
                    }
                }
            }
        }
    }

    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each record becomes an object with file, persisted, state and progress keys, which
            // fromJson reads back.
            json.put(entry.getKey(), new JSONObject()
                    .put("file", item.fileName)
                    .put("persisted", item.persisted)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
        }
        return json.toString();
    }

    /** No download survives a restart, so one that was under way is queued again. */
    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = map.item(key);
            // Missing keys fall back to an empty file name, false, NONE and 0.
            item.fileName = record.optString("file", "");
            item.persisted = record.optBoolean("persisted");
            // An unknown state name makes valueOf throw IllegalArgumentException, which
            // AudioCacheLoader reports as ERROR.
            item.state = CacheState.valueOf(record.optString("state", "NONE"));
            if (item.state == CacheState.DOWNLOADING) {
                item.state = CacheState.QUEUED;
            }
            item.progress = record.optInt("progress");
        }
        return map;
    }
}
