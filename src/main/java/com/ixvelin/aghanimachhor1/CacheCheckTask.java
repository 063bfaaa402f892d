/*
 * Deletes the given paths on the AsyncTask worker thread. onPostExecute reports back on the main
 * thread, where the callback gets onDeleted, or onError with the first failure message.
 */
package com.ixvelin.aghanimachhor1;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and hands the outcome to a {@link CacheCheckCallback} on the
 * main thread.
 */
public class CacheCheckTask extends AsyncTask<String, Void, String> {

    private final CacheCheckCallback callback;

    /**
     * @param callback told of the outcome
     */
    public CacheCheckTask(CacheCheckCallback callback) {
        this.callback = callback;
    }

    /**
     * @return null when every file was deleted, otherwise the message for the first that was not
     */
    @Override
    protected String doInBackground(String... paths) {
        for (String path : paths) {
            // File.delete also returns false for a path that does not exist, so that counts as an
            // error; later paths are left as they are.
            if (!new File(path).delete())
                return "Could not delete " + path;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String error) {
        if (error == null)
            callback.onDeleted();
        else
            callback.onError(error);
    }
}
