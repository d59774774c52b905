/*
 * Loads a saved cache map on the IntentService worker thread and reports the outcome by local
 * broadcast. read turns the JSON file into an AudioCacheMap. onHandleIntent then hands the map to
 * AudioCacheService and replies with an action ending in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.welmelix.anthemes.pochinki;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache map file FILENAME from the app's files dir, registers the map with
 * AudioCacheService.putCache and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. FILENAME
 * and MERGE_AND_DELETE are echoed back.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Used for both the extra names and the reply action, so senders and receivers must build
     * their strings with the same prefix.
     */
    private static final String PREFIX = "com.welmelix.anthemes.pochinki.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Returns null when the file does not exist. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // Reads the whole file in 8 KB chunks. The bytes are decoded as UTF-8 only at the end,
            // so a multi-byte character split across two chunks stays intact.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        return AudioCacheMap.fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            // A null or empty filename is treated like a missing file and gives FILE_NOT_FOUND
            // without touching disk.
            AudioCacheMap map = ((filename != null) && (filename.length() > 0)) ? read(this, filename) : null;
            if (map == null) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Also reached by IllegalArgumentException, which fromJson raises through
            // CacheState.valueOf for an unknown state name.
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", filename);
        reply.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
