/*
 * Downloads files one request at a time on an IntentService worker thread and reports each step by
 * local broadcast. CANCEL intents are recorded in cancelTimes as soon as onStartCommand sees them,
 * before they are queued. The download loop checks that map after every read, so a cancel can stop
 * a transfer already running. Data is streamed into a .part file that is renamed onto TO_PATH only
 * once it is complete. Every broadcast copies the request's extras through broadcast().
 */
package com.welmelix.anthemes.pochinki;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url per intent into TO_PATH, one after the other, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR to AudioCacheService by local broadcast. Each
 * broadcast carries the request's extras. A CANCEL intent cancels the downloads of its url that
 * were requested before it, whether running or still queued.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.welmelix.anthemes.pochinki.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /**
     * Maps a url to the timestamp of its latest CANCEL; requests stamped at or before that time
     * count as cancelled.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded at once, so that the download running on the worker thread sees it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (fromUri != null) {
                // A CANCEL without TIMESTAMP stores Long.MAX_VALUE, so every request for that url
                // counts as cancelled from then on.
                cancelTimes.put(fromUri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", Long.MAX_VALUE));
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String fromUri, long timestamp) {
        Long cancelledAt = cancelTimes.get(fromUri);
        // For example, a CANCEL stamped 1000 cancels requests stamped 900 or 1000, but not one
        // stamped 1100.
        return (cancelledAt != null) && (cancelledAt >= timestamp);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if ((request == null) || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = request.getStringExtra(PREFIX + "extra.TO_PATH");
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its url covers it.
        long timestamp = request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        if ((fromUri == null) || (toPath == null) || isCancelled(fromUri, timestamp)) {
            send("CANCELLED", request, null);
            return;
        }
        send("DOWNLOADING", request, null);
        File target = new File(toPath);
        // Data goes to the .part file, so the target only changes once the whole body has arrived.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an ERROR that names the code and message.
            if ((code < 200) || (code > 299)) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, lower-cased. For example,
            // audio/MPEG; charset=x is compared as audio/mpeg.
            String mime = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if ((refused != null) && refused.contains(mime)) {
                throw new IOException("Unacceptable content type " + mime);
            }
            // getContentLength returns -1 when the length is unknown, and sendProgress then
            // reports a total of 0.
            long total = connection.getContentLength();
            target.getParentFile().mkdirs();
            long done = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long lastReport = SystemClock.elapsedRealtime();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The cancel check runs after every read of up to 16384 bytes, so a CANCEL
                    // stops a running download within one buffer.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress goes out at most every 500 ms, plus once more after the loop with
                    // the final count.
                    if (SystemClock.elapsedRealtime() - lastReport >= 500) {
                        lastReport = SystemClock.elapsedRealtime();
                        sendProgress(request, done, total);
                    }
                }
            }
            if (cancelled) {
                // A cancelled download leaves no .part file and leaves the old target untouched.
                part.delete();
                send("CANCELLED", request, null);
                return;
            }
            sendProgress(request, done, total);
            // If the rename fails, the existing target is deleted and the rename is tried once
            // more; if both fail, the result is an ERROR.
            if (!part.renameTo(target) && !(target.delete() && part.renameTo(target))) {
                throw new IOException("Unable to write " + toPath);
            }
            send("DOWNLOADED", request, null);
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure, including a malformed url or a refused type, removes the
            // partial file.
            part.delete();
            // Falls back to toString when the exception has no message, so ERROR always carries
            // some text.
            send("ERROR", request, (e.getMessage() != null) ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = broadcast("PROGRESS", request);
        intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
        intent.putExtra(PREFIX + "extra.TOTAL_BYTES", Math.max(total, 0));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void send(String event, Intent request, String message) {
        Intent intent = broadcast(event, request);
        if (message != null) {
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static Intent broadcast(String event, Intent request) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets AudioCacheService match each event to its FROM_URI,
        // TO_PATH and TIMESTAMP.
        intent.putExtras(request);
        return intent;
    }
}
