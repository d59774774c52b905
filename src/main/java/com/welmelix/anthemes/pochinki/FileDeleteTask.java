/*
 * Deletes files on an AsyncTask worker thread. The result reaches the optional callback on the
 * main thread.
 */
package com.welmelix.anthemes.pochinki;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread; the callback gets true when all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback {
        void onResult(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            // A path with no file counts as deleted. One failure makes the result false, but the
            // loop still tries the remaining paths.
            ok &= !file.exists() || file.delete();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null) {
            callback.onResult(ok);
        }
    }
}
