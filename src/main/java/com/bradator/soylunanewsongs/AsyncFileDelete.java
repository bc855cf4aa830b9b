// Deletes a file off the main thread and reports the result on the UI thread.
package com.bradator.soylunanewsongs;

import android.os.AsyncTask;

import java.io.File;

public class AsyncFileDelete extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultCallback
    {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultCallback callback;

    public AsyncFileDelete(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) callback.onDeleteResult(deleted);
    }
}
