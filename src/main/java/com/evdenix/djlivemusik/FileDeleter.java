/*
 * Runs File.delete on the AsyncTask background thread and hands its boolean result to a
 * DeleteCallback on the main thread.
 */
package com.evdenix.djlivemusik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the outcome on it.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /** deleted is true when the file is gone. */
        void onResult(boolean deleted);
    } // interface DeleteCallback

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    } // FileDeleter()

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete also returns false when the file does not
        // exist, so a missing file is reported as not deleted.
        return new File(paths[0]).delete();
    } // doInBackground()

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    } // onPostExecute()

} // class FileDeleter
