/*
 * Holds the application context in a static field that init sets. From it, the class answers three
 * questions: whether external storage is mounted, whether an active network is connected, and
 * which directory downloads go to.
 */
package com.welmelix.anthemes.pochinki;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Static answers about storage and connectivity for the download cache. AudioCacheService
 * hands in the application context when it is created.
 */
public class NetworkState
{
    /**
     * Holds getApplicationContext(), so the static field keeps no activity alive.
     */
    private static Context appContext;

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The cache lives on external storage, so caching needs it mounted. */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isConnected() {
        // Until init has run there is no context, so the answer is "not connected".
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /** The app's directory for downloaded tracks; internal storage when no external one is there. */
    static File cacheDir() {
        // appContext is dereferenced without a check, so init must have run first.
        // getExternalFilesDir gives null when external storage is unavailable.
        File dir = appContext.getExternalFilesDir("audio_cache");
        return (dir != null) ? dir : new File(appContext.getFilesDir(), "audio_cache");
    }
}
