package com.dev.app.aghani.chadia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileRemoverTask extends AsyncTask<String, Void, Boolean>
{

    public interface RemoveCallback
    {
        void onRemoved(boolean success);
    }

    private final RemoveCallback callback;

    public FileRemoverTask(RemoveCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            // a file that is already missing counts as removed
            if (file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
            callback.onRemoved(success);
    }
}
