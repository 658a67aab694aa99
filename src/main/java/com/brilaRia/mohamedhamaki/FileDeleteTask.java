package com.brilaRia.mohamedhamaki;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports the outcome back on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onResult(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted. delete answers false when the file is missing or can't
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread; the listener is called without a null check, so one is
        // required.
        listener.onResult(success);
    }
}
