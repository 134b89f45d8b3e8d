/*
 * Deletes the given paths on an AsyncTask worker thread and passes one combined result to the
 * callback on the main thread.
 */
package com.dalritec.ringtonemobillelagendes;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and hands the result to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    /**
     * Told whether every file was deleted.
     */
    public interface Callback
    {
        void onDeleted(final boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(final Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        boolean success = true;
        for (final String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success)
    {
        callback.onDeleted(success);
    }
}
