/*
 * Runs an Android service that owns the in-memory map of audio cache entries for the selected
 * cache file and coordinates separate services for downloading, saving, loading and updating cache
 * files, all through local broadcasts. Maps are passed between these services by name through a
 * process-wide static registry: a map is put there before the saver starts, and the loader's
 * result is read from there. Dirty tracking compares timestamps: every state change from the map
 * moves lastChangeTime forward, and a successful save moves lastSaveTime up to the moment that
 * save began. A counter and a set of pending keys keep the service in the foreground while
 * downloads run; when the last one ends, any unsaved changes are saved and the foreground state is
 * dropped. Loader replies are matched against the file being loaded, and saver replies against the
 * file being saved, so stale replies are ignored.
 */
package com.welmelix.anthemes.pochinki;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.welmelix.anthemes.pochinki.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Process-wide registry from cache file name to map. It is created on first put and is not
     * cleared when a service instance is destroyed, so a map put here stays reachable by name
     * afterwards.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Registers or removes a map under a file name: a null map removes the entry, and a null or
     * empty name does nothing at all. The null checks also keep nulls out of the
     * ConcurrentHashMap, which rejects null keys and values.
     */
    public static void putCache(String file, AudioCacheMap cacheMap) {
        if ((file != null) && (file.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(file, cacheMap);
                } else {
                    caches.remove(file);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing was ever registered, or when no
     * map is stored under that name.
     */
    public static AudioCacheMap getCache(String file) {
        if ((file != null) && (file.length() > 0) && (caches != null)) {
            return caches.get(file);
        }
        return null;
    }

    /**
     * Turns the map's delete results into local broadcasts: DELETED with the source key and path
     * on success, otherwise ERROR with a formatted message naming the path. getString runs only
     * when a callback fires, after the service context is attached.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(
                String filename, String toPath, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(filename, toPath);
            } else {
                broadcastError(filename, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapDeleteListener is already set here.
     * statusListener is declared further down and is still null at this point, which is why
     * onCreate attaches it afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Time of the most recent map change, set by statusListener and by the loader receiver. The
     * map counts as unsaved while this is later than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Example: a save starts at 4000 and a change arrives at 4500. When SAVED arrives,
     * lastSaveTime becomes 4000, 4500 > 4000 still holds, and the next saveIfChanged writes again.
     */
    private long lastSaveTime;
    /** When the save in flight started: changes after it are not in that save. */
    private long savingStartTime;
    /**
     * Name of the cache file whose map is current. It starts empty, and only selectCache changes
     * it.
     */
    private String currentFilename = "";
    /**
     * Name of the file the saver is working on, or empty when none is. Saver replies are honoured
     * only when their name equals this.
     */
    private String savingFilename;
    /**
     * Name of the file the loader is working on, or empty when none is. startLoader uses it to
     * skip a second load of the same file.
     */
    private String loadingFilename;
    /**
     * Name of a load that should start once the current save replies. The saver receiver starts it
     * and clears it; startLoader clears it when it starts that same file itself.
     */
    private String pendingLoadFilename = "";
    /**
     * Number of started downloads not yet finished, cancelled or failed. It is raised in download,
     * lowered by terminal download and updater events, and clamped at zero.
     */
    private int activeDownloads;
    /**
     * Keys of downloads this instance is waiting for. The field is set to null whenever the set
     * becomes empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    LocalBroadcastManager broadcastManager;

    public AudioCacheService() { }

    /**
     * Returns a binder built around this instance, so bound clients can call the public methods
     * below directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind rather than onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up network state tracking, the notification channel, the map and the four broadcast
     * receivers. All of these must exist before any command, download or reply arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification must name an existing channel; getNotificationBuilder uses
        // the same "audio_cache" id. The channel is low importance, hidden on the lock screen, and
        // has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the map when it is missing or is the shared EMPTY instance, so the service
        // always edits a map of its own.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        // From here on every state change in the map marks it changed and is broadcast.
        cacheMap.statusCallback = statusListener;

        // Each receiver is created and registered only if absent. onDestroy unregisters it and
        // sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welmelix.anthemes.pochinki.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welmelix.anthemes.pochinki.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save is in flight for a newly registered receiver, so any earlier name is
                // cleared and the first save request is not skipped.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welmelix.anthemes.pochinki.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welmelix.anthemes.pochinki.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.welmelix.anthemes.pochinki.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save. The saver started here therefore runs, but
     * its reply reaches no receiver of this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves only if the map changed after the last completed save. The map was put into the
        // static registry, so the saver can still find it by name after this instance is gone.
        saveIfChanged();

        // Detaches the callbacks so a map kept in the static registry no longer calls into this
        // destroyed instance. selectCache attaches them again when a later instance picks the map
        // up.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Writes the current map under the current file name only when hasChanged reports unsaved
     * changes. An empty currentFilename is ignored by startSaver.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Creates the set lazily because other code sets it to null when it empties. Adding a key that
     * is already there changes nothing.
     */
    private void addPending(String key)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }


    /**
     * Builds one notification builder and reuses it, so progress updates change the same builder
     * and the same notification instead of creating new ones.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            // setOnlyAlertOnce keeps repeated progress updates from alerting the user again, and
            // setOngoing keeps the user from swiping the notification away while downloads run.
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false));
        }
        return notificationBuilder;
    }

    /**
     * Dispatches on the intent action, so callers must send an action. START_NOT_STICKY means the
     * system does not restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // ============ SAVE_CACHE
        String action = intent.getAction();
        if (action.equals("com.welmelix.anthemes.pochinki.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.FILENAME");
            // With no FILENAME extra, the save falls back to the current file. If both are empty,
            // startSaver receives a null or empty name and does nothing.
            if ((file == null) || (file.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    file = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is later than
            // lastSaveTime. Without it, the map is always written.
            if (intent.getBooleanExtra("com.welmelix.anthemes.pochinki.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged()) {
                    saveCache(file);
                }
            } else {
                saveCache(file);
            }
        // ============ LOAD_CACHE
        } else if (action.equals("com.welmelix.anthemes.pochinki.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.FILENAME");
            if ((file == null) || (file.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    file = currentFilename;
                }
            }
            startLoader(file);
        // ============ SET
        } else if (action.equals("com.welmelix.anthemes.pochinki.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        // ============ DOWNLOAD
        } else if (action.equals("com.welmelix.anthemes.pochinki.AudioCache.action.DOWNLOAD")) {
            download(
                    intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI"),
                    intent.getBooleanExtra("com.welmelix.anthemes.pochinki.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.welmelix.anthemes.pochinki.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.welmelix.anthemes.pochinki.extra.AUTOPLAY_INTENT")
            );
        // ============ DELETE
        } else if (action.equals("com.welmelix.anthemes.pochinki.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI"));
        }

        // The same value is returned for every action, including unknown ones, which are simply
        // ignored.
        return START_NOT_STICKY;
    }

    /**
     * Example: a change at 5000 after a save stamped 3000 gives true. Once a SAVED reply records a
     * save that started at 5200, it gives false.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Stores a flag under "notfound_" plus the file name in the service's private preferences.
     * mergeAndDelete reads it to skip files that are already known to be gone or already merged.
     * apply writes asynchronously, and null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Registers the map under the name before starting the saver, so the map is reachable through
     * getCache when the saver runs.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null)) {
            // Skips a second request for the same file while its save is still in flight. A
            // request for another file replaces savingFilename, so the earlier save's reply no
            // longer matches and is ignored.
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, cacheMap);
                intent.putExtra("com.welmelix.anthemes.pochinki.extra.FILENAME", filename);
                savingFilename = filename;
                // Taken before the saver starts: any change stamped after this moment stays
                // pending after SAVED arrives.
                savingStartTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService from API 26, where a background app
                // may not simply start a service, and startService on earlier versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Asks the loader service to read the named file. The reply comes back as an AudioCacheLoader
     * broadcast handled by AudioCacheLoaderReceiver.
     */
    void startLoader(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            // loadingFilename is cleared only by loader replies. Until one arrives, repeated
            // requests for the same file start nothing.
            if (fileName.equals(loadingFilename)) {
                // already loading this file
            } else {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.welmelix.anthemes.pochinki.extra.FILENAME", fileName);
                loadingFilename = fileName;
                startService(intent);
                // A load that was waiting for a save is now running, so it is no longer queued.
                if (fileName.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }


    void broadcastCancelled(String filename) {
        // Every outgoing broadcast carries CATEGORY_DEFAULT. A listener's filter must therefore
        // list that category, because every category of an intent has to appear in the filter for
        // it to match.
        Intent intent = new Intent();
        intent.setAction("com.welmelix.anthemes.pochinki.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welmelix.anthemes.pochinki.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with both the file name and a message. The no-argument overload below sends an
     * empty FILE and no ERROR_MESSAGE.
     */
    void broadcastError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.welmelix.anthemes.pochinki.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welmelix.anthemes.pochinki.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.welmelix.anthemes.pochinki.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.welmelix.anthemes.pochinki.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welmelix.anthemes.pochinki.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that the named file is now the current map's source.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.welmelix.anthemes.pochinki.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welmelix.anthemes.pochinki.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welmelix.anthemes.pochinki.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", fromUri);
        intent.putExtra("com.welmelix.anthemes.pochinki.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welmelix.anthemes.pochinki.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", fromUri);
        intent.putExtra("com.welmelix.anthemes.pochinki.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // ---------------- RECEIVER FOR DOWNLOADER
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles every FileDownloader event. An event is acted on when it names the current cache
         * file, or when its key is tracked in the current map even though it started under another
         * file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The downloader echoes the cache file name that was current when the download was
            // started in download(), which is how events from an earlier selection are told apart.
            String filename = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.AUDIO_CACHE_FILENAME");
            boolean isForCurrentFile = ((filename != null) && filename.equals(currentFilename));

            // Marks the key as downloading, records it as pending, and re-broadcasts the event
            // under the AudioCache namespace with the same source key and target path.
            if ("com.welmelix.anthemes.pochinki.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isForCurrentFile || cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheState.DOWNLOADING);
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(
                            "com.welmelix.anthemes.pochinki.AudioCache.broadcast.DOWNLOADING"
                    );
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.welmelix.anthemes.pochinki.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // A finished download updates the current map when it concerns it. It is also
            // forwarded to the updater whenever it began under a file other than the current one;
            // both parts can run for a key that is tracked but not current.
            if ("com.welmelix.anthemes.pochinki.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {

                    if (isForCurrentFile || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.TO_PATH");
                        cacheMap.setPersisted(fromUri, true);
                        cacheMap.setState(fromUri, CacheState.DOWNLOADED);
                        // The PendingIntent given at download time is fired here. If it was
                        // cancelled meanwhile, the exception is swallowed and nothing plays.
                        if (intent.getBooleanExtra("com.welmelix.anthemes.pochinki.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.welmelix.anthemes.pochinki.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // The decrement decision must be taken before the key leaves
                        // pendingDownloads below, because isPending would report false afterwards.
                        boolean doDecrement = isForCurrentFile;
                        if (!doDecrement) {
                            doDecrement = isPending(fromUri);
                        }
                        // The key is removed even when no decrement happens. Because of this, an
                        // updater SAVED reply for the same key later finds it not pending and only
                        // re-broadcasts.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Example: with two active downloads, the first completion leaves 1 and
                        // nothing else happens. The second leaves 0, saves unsaved changes and
                        // removes the foreground notification.
                        if (doDecrement) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!isForCurrentFile) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.TO_PATH");
                        if ((filename != null) && (!filename.isEmpty())
                                && (fromUri != null) && (!fromUri.isEmpty())
                                && (toPath != null) && (!toPath.isEmpty())
                                ) {

                            // Goes to AudioCacheUpdater with action SET_DOWNLOADED. Copying the
                            // original extras keeps AUTOPLAY and AUTOPLAY_INTENT, which
                            // AudioCacheUpdaterReceiver reads back from the updater's reply.
                            Intent updateIntent = new Intent(
                                    "com.welmelix.anthemes.pochinki.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // The explicit putExtra calls below overwrite the copied values,
                                // so the file name, key and path always come from this event.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.welmelix.anthemes.pochinki.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.welmelix.anthemes.pochinki.extra.KEY", fromUri);
                            updateIntent.putExtra("com.welmelix.anthemes.pochinki.extra.PATH", toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Updates the shared download notification with the target file's short name and the
            // byte counts from the event.
            if ("com.welmelix.anthemes.pochinki.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isForCurrentFile || cacheMap.isTracked(fromUri))) {
                    long downloaded = intent.getLongExtra("com.welmelix.anthemes.pochinki.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.welmelix.anthemes.pochinki.extra.TOTAL_BYTES", 0);
                    String fileShortName = "";
                    String toPath = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.TO_PATH");
                    if (toPath != null) {
                        // Keeps the text after the last separator, trying '/' before '\'. Example:
                        // "cache/audio/a1.mp3" shows as "a1.mp3". A path with no separator is
                        // shown whole.
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            toPath = toPath.substring(pos + 1);
                        }
                        fileShortName = toPath;
                    }

                    // Posting under the same id as startForeground in download replaces the
                    // foreground notification rather than adding a second one.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileShortName)
                            .setProgress((int)total, (int)downloaded, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }


            // A cancelled download marks its key CANCELLED. Unlike DOWNLOADED, the key leaves
            // pendingDownloads only when it is also counted down.
            if ("com.welmelix.anthemes.pochinki.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isForCurrentFile || cacheMap.isTracked(fromUri))) {
                    cacheMap.setState(fromUri, CacheState.CANCELLED);
                    // Counts down when the event names the current file or the key is still
                    // pending here. Otherwise the cancellation belongs to a download this instance
                    // never counted.
                    boolean doDecrement = isForCurrentFile;
                    if (!doDecrement) {
                        doDecrement = isPending(fromUri);
                    }
                    if (doDecrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A failed download marks its key ERROR, reports the failure to listeners, and is
            // counted down under the same rule as a cancellation.
            if ("com.welmelix.anthemes.pochinki.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isForCurrentFile || cacheMap.isTracked(fromUri))) {
                    cacheMap.setState(fromUri, CacheState.ERROR);
                    String message = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.ERROR_MESSAGE");
                    // When the event has no message, an ERROR with an empty FILE and no message is
                    // sent instead.
                    if ((message != null) && (message.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(
                                "com.welmelix.anthemes.pochinki.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FILE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean doDecrement = isForCurrentFile;
                    if (!doDecrement) {
                        doDecrement = isPending(fromUri);
                    }
                    if (doDecrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }
        }
    }

    /**
     * Receives the saver's replies. SAVED marks the map as saved up to the save's start, while
     * CANCELLED and ERROR leave lastSaveTime as it was, so the changes are still reported as
     * unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the reply for the file being saved counts. It marks the map clean as of the
            // save's start, and any queued load starts after the save.
            if ("com.welmelix.anthemes.pochinki.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.welmelix.anthemes.pochinki.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            // Passes the cancellation on to listeners, frees the saver slot, and starts any load
            // that was waiting for this save.
            if ("com.welmelix.anthemes.pochinki.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            // Reports a failed save with the no-argument error broadcast. Like a cancellation, it
            // frees the saver slot and starts any waiting load.
            if ("com.welmelix.anthemes.pochinki.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives loader replies. Replies flagged MERGE_AND_DELETE come from mergeAndDelete; all
     * others answer startLoader and are honoured only for the current or loading file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.welmelix.anthemes.pochinki.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // Merge mode: the loaded file's map takes the current entries and becomes the
                    // current map under currentFilename, and the loaded file is then deleted and
                    // forgotten.
                    if (intent.getBooleanExtra(
                            "com.welmelix.anthemes.pochinki.extra.MERGE_AND_DELETE", false)) {
                        boolean loadSuccess = false;
                        if ((filename != null) && (filename.length() > 0)
                                && (!filename.equals(currentFilename))) {
                            // The loaded map is read from the registry by name. If none is
                            // registered there, nothing is merged and no LOADED is sent.
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = mapDeleteListener;
                                cache.statusCallback = statusListener;
                                // Copies the current entries into the loaded map. The loaded map
                                // then replaces the current one and is registered under the
                                // current file name, not under its own.
                                if ((cache != cacheMap) && (cacheMap != null)) {
                                    cache.mergeFrom(cacheMap);
                                }
                                cacheMap = cache;
                                putCache(currentFilename, cacheMap);
                                loadSuccess = true;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously, and its result
                                // is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean succeeded) { }
                                        }
                                    ).execute(path);
                                }
                                // Marking the file as not found keeps mergeAndDelete from asking
                                // for it again. Removing it from the registry drops the last name
                                // this map was stored under.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                            }
                        }
                        // Moving lastChangeTime forward makes the merged map count as unsaved, so
                        // the next saveIfChanged writes it under the current file.
                        if (loadSuccess) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still the current selection.
                        // A load for a file the user has since left is ignored.
                        if (filename.equals(currentFilename)) {
                            // The loaded map is expected in the registry, and selectCache merges
                            // the current entries into it. If no map is registered, selectCache
                            // makes one and calls startLoader, which does nothing because
                            // loadingFilename still holds this name; it is cleared only below.
                            selectCache(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            // Cancellations and errors of plain loads are honoured only for the file being loaded,
            // and they clear the loading slot.
            if ("com.welmelix.anthemes.pochinki.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // A missing file in merge mode is flagged so mergeAndDelete skips it from then on. For
            // a plain load it is reported as an error.
            if ("com.welmelix.anthemes.pochinki.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.FILENAME");
                if (intent.getBooleanExtra("com.welmelix.anthemes.pochinki.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // Errors in merge mode are ignored and not flagged, so a later mergeAndDelete for the
            // same file will try again.
            if ("com.welmelix.anthemes.pochinki.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.FILENAME");
                if (!intent.getBooleanExtra("com.welmelix.anthemes.pochinki.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Receives AudioCacheUpdater replies for downloads that finished under a file other than the
     * current one. A key is counted down only if it is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // AUTOPLAY and AUTOPLAY_INTENT are read from this reply; they arrive here because the
            // forwarded request copied the downloader's extras.
            if ("com.welmelix.anthemes.pochinki.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.PATH");
                    if (intent.getBooleanExtra("com.welmelix.anthemes.pochinki.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.welmelix.anthemes.pochinki.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // The key is still pending only when the downloader receiver skipped it
                    // because it was untracked, so this is the one place that download is counted
                    // down.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.welmelix.anthemes.pochinki.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.welmelix.anthemes.pochinki.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.welmelix.anthemes.pochinki.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * If no map is registered under this name, a new one (holding the current entries when canCopy
     * is set) is registered and a load is started. Either way, the selection takes effect
     * immediately.
     */
    private void selectCache(String filename, boolean canCopy) {
        AudioCacheMap newMap = getCache(filename);
        if (newMap == null) {
            newMap = new AudioCacheMap(mapDeleteListener);
            newMap.statusCallback = statusListener;
            if (canCopy && (cacheMap != null)) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
            putCache(filename, newMap);
            startLoader(filename);
        } else {
            // Re-attaches both callbacks, because a map taken from the registry may have been
            // detached by an earlier instance's onDestroy.
            newMap.deleteListener = mapDeleteListener;
            newMap.statusCallback = statusListener;
            if (canCopy && (cacheMap != null) && (newMap != cacheMap)) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        // currentFilename changes only after the map is in place. Downloads started from now on
        // carry the new name, and events tagged with the old name are handled only through
        // isTracked.
        currentFilename = filename;
    }

    /**
     * Returns true when a download for the key is already running, when a cached copy still exists
     * on disk, or when a new download was started. It returns false when the key is empty, there
     * is no map, or there is no network.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending is not started twice, and no notification or counter changes.
        if (isPending(fromUri)) {
            return true;
        }

        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // With overwrite false, a cached key whose file still exists is reported as
            // ALREADY_IN_CACHE and set READY. A cached key whose file is gone falls through and is
            // downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getLocalPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setState(fromUri, CacheState.READY);
                    Intent existsIntent = new Intent();
                    existsIntent.setAction("com.welmelix.anthemes.pochinki.AudioCache.broadcast.ALREADY_IN_CACHE");
                    existsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    existsIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", fromUri);
                    existsIntent.putExtra("com.welmelix.anthemes.pochinki.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(existsIntent);
                    return true;
                }
            }

            // The download is queued only with a network connection. Offline, the method returns
            // false and the map is left unchanged.
            if (NetworkState.isConnected()) {
                cacheMap.setState(fromUri, CacheState.QUEUED);
                // Creates the cache directory first, then generates the key's target path and
                // stores it in the map. The downloader is given the path read back from the map.
                new File(cacheMap.cacheDir()).mkdirs();
                String toPath = cacheMap.generatePath(fromUri);
                cacheMap.setPath(fromUri, toPath);
                Intent fileDownLoaderIntent = new Intent(this, FileDownloader.class);
                fileDownLoaderIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", fromUri);
                fileDownLoaderIntent.putExtra("com.welmelix.anthemes.pochinki.extra.TO_PATH", cacheMap.getLocalPath(fromUri));
                fileDownLoaderIntent.putExtra("com.welmelix.anthemes.pochinki.extra.ACCEPT_HEADER", "audio/*");
                fileDownLoaderIntent.putExtra("com.welmelix.anthemes.pochinki.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current at this moment, which
                // FileDownloaderReceiver compares against to tell later events apart.
                fileDownLoaderIntent.putExtra("com.welmelix.anthemes.pochinki.extra.AUDIO_CACHE_FILENAME", currentFilename);
                fileDownLoaderIntent.putExtra("com.welmelix.anthemes.pochinki.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    fileDownLoaderIntent.putExtra("com.welmelix.anthemes.pochinki.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                fileDownLoaderIntent.putExtra("com.welmelix.anthemes.pochinki.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                fileDownLoaderIntent.putStringArrayListExtra("com.welmelix.anthemes.pochinki.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Every download started here counts as an active download and keeps the service in
                // the foreground until the counter drops back to zero.
                activeDownloads += 1;
                // Enters the foreground with the shared notification id before starting the
                // downloader. Progress updates later replace this notification, and the last
                // finished download removes it.
                startForeground(R.id.audio_download_notification, notification);
                startService(fileDownLoaderIntent);
                addPending(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Null-safe, and also safe while pendingDownloads is null because nothing is pending.
     */
    boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri));
    }

    /**
     * Starts a download without overwrite and without autoplay.
     */
    public boolean downloadCache(String fromUri){
        return download(fromUri, false, false, null);
    }

    /**
     * Sends a cancel only for a key that is QUEUED or DOWNLOADING. The result comes back as a
     * CANCELLED broadcast, which updates the state and the counter.
     */
    public void cancelDownload(String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheState state = cacheMap.getState(fromUri);
            if ((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING)) {
                Intent cancelIntent = new Intent(
                        "com.welmelix.anthemes.pochinki.FileDownloader.action.CANCEL", null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.welmelix.anthemes.pochinki.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.welmelix.anthemes.pochinki.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.welmelix.anthemes.pochinki.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Asks the loader to read another cache file in merge mode. file must not be null, because its
     * length is read first.
     */
    public void mergeAndDelete(String file) {
        if (file.length() > 0) {
            boolean canCopyAndDelete = true;
            if (file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    // Files flagged by markNotFound after an earlier merge or missing-file reply
                    // are not requested again.
                    canCopyAndDelete = !prefs.getBoolean("notfound_" + file, false);
                }
            }
            // The current file is never merged into itself.
            if (canCopyAndDelete && !file.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.welmelix.anthemes.pochinki.extra.FILENAME", file);
                intent.putExtra("com.welmelix.anthemes.pochinki.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Removes the local copy of a cached key. It returns true when the key is cached, whether the
     * delete runs asynchronously or the file was already gone. It returns false when there is no
     * map, the key is empty or not cached, or there is no network.
     */
    public boolean deleteCache(String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0) && (NetworkState.isConnected())) {
            if (cacheMap.isCached(fromUri)) {
                final String localPath = cacheMap.getLocalPath(fromUri);

                // An empty local path leaves the entry unchanged but still returns true.
                if ((localPath != null) && (localPath.length() > 0)) {
                    File file = new File(localPath);
                    if (file.exists()) {
                        // onDestroy clears cacheMap while the delete may still run.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            // The captured map is updated even if the service was
                                            // destroyed while the delete ran. Its state goes back
                                            // to READY rather than being removed.
                                            map.setPersisted(fromUri, false);
                                            map.setState(fromUri, CacheState.READY);
                                            broadcastDeleted(fromUri, localPath);
                                        } else {
                                            broadcastError(fromUri, getString(R.string.unable_to_delete_file, localPath));
                                        }
                                    }
                                });
                        task.execute(localPath);
                        return true;
                    }
                    // The file is already gone, so the entry is reset at once without a task.
                    cacheMap.setPersisted(fromUri, false);
                    cacheMap.setState(fromUri, CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    // Stores the current cache under its file name, saves it and switches to the given file
    public void restore(String filename) {
        // filename must not be null. Restoring the current file does nothing.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // With no current file yet, the new selection takes over the current entries,
                // because there is nothing to save them under.
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    selectCache(filename, true);
                    return;
                }
                // Registers and saves the old map under its own name before switching, so the
                // saver can reach it after cacheMap points elsewhere.
                putCache(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            // The old entries are not copied into the new selection. The map is taken from the
            // registry, or a fresh map is loaded from disk.
            selectCache(filename, false);
        }
    }

    /**
     * The setters and getters below act on the current map. After onDestroy, when the map is null,
     * they do nothing or return an empty item, false or an empty path.
     */
    public void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public void setPersisted(String fromUri, boolean isPersisted) {
        if (cacheMap != null) {
            cacheMap.setPersisted(fromUri, isPersisted);
        }
    }

    public void setState(String fromUri, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    public CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    public boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public String getLocalPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getLocalPath(fromUri);
        }
        return "";
    }

    /**
     * Called by the current map for each state change: it marks the map as changed, broadcasts
     * STATUS_CHANGE with the state's name and the key, then notifies the external listener if one
     * is set.
     */
    private AudioCacheListener.StatusCallback statusListener = new AudioCacheListener.StatusCallback() {
        @Override
        public void onStateChanged(String key, CacheItem.CacheState state) {
            // This timestamp makes hasChanged true, so the next saveIfChanged or ONLY_IF_CHANGED
            // save writes the map.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.welmelix.anthemes.pochinki.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.welmelix.anthemes.pochinki.extra.STATUS", state.name());
            intent.putExtra("com.welmelix.anthemes.pochinki.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStateChanged(key, state);
            }
        }
    };

    private AudioCacheListener.StatusCallback externalListener;
}
