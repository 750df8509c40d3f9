/*
 * Runs work on a background thread through AsyncTask and routes its three hooks to methods that
 * subclasses can override. doInBackground calls runInBackground, onProgressUpdate calls
 * onProgress, and onPostExecute calls onTaskDone. onTaskDone then notifies the TaskCallback passed
 * to the constructor.
 */
package de.norlalin.htd.android.lib.util;

import android.os.AsyncTask;

/**
 * Task für Hintergrundverarbeitung mit Callback zum Aufrufer nach Abschluss.
 */
public class AsyncCallbackTask extends AsyncTask<String, Integer, Void>
{
    /**
     * Listener for completion. It may be null, and then completion is silent.
     */
    private TaskCallback callback = null;

    public AsyncCallbackTask(TaskCallback caller)
    {
        callback = caller;
    }
    @Override
    protected Void doInBackground(String... params)
    {
        return runInBackground(params);
    }

    @Override
    protected void onPostExecute(Void result)
    {
        onTaskDone(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        onProgress(values);
    }

    /**
     * By default this does no work and returns null. Subclasses override it with the real work,
     * which runs off the UI thread and receives the strings passed to execute.
     */
    protected Void runInBackground(String... params)
    {
        return null;
    }

    /**
     * Runs on the UI thread after runInBackground returns. Subclasses that override it keep the
     * callback only if they call super.
     */
    protected void onTaskDone(Void result)
    {
        if (callback != null) callback.onDone();
    }

    protected void onProgress(Integer... values)
    {
    }    

}
