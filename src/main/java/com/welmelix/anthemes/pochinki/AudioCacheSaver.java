/*
 * Saves one audio cache map to disk in a background intent service and reports the outcome.
 * onStartCommand puts the service in the foreground before the base class queues the intent.
 * onHandleIntent then looks up the map registered under the FILENAME extra, writes it through
 * write, and broadcasts SAVED or ERROR locally. AudioCacheUpdater calls write and notification
 * directly, so both services use the same temp-file-then-rename step and the same ongoing
 * notification.
 */
package com.welmelix.anthemes.pochinki;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map that AudioCacheService registered under FILENAME (AudioCacheService.putCache)
 * to that file in the app's files dir, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.welmelix.anthemes.pochinki.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification that AudioCacheSaver and AudioCacheUpdater show while they run. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        // Calling the base class after startForeground is what queues the intent for
        // onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Written to a temporary file first, so a failed save leaves the old file whole. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // The temp file sits beside the target in the same directory, so a filename of x is first
        // written as x.tmp and then renamed over x.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
        }
        // When the rename fails, the temp file is removed and the caller gets an IOException,
        // which onHandleIntent turns into ERROR.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a missing extra leaves filename null, and the registry lookup then
        // decides whether any map is found. Without a map the result stays ERROR.
        String filename = (intent != null) ? intent.getStringExtra(PREFIX + "extra.FILENAME") : null;
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default, so any path that does not get through write reports failure.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        // The action ends in SAVED or ERROR, and FILENAME is echoed back, possibly null, so
        // listeners can tell which save finished.
        Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
