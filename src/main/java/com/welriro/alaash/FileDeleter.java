package com.welriro.alaash;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute on a background thread, and tells its callback on
 * the main thread whether the file was deleted.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean>
{
  interface DeleteCallback
  {
    void onDeleted(boolean deleted);
  }

  private final DeleteCallback callback;

  FileDeleter(DeleteCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean deleted)
  {
    callback.onDeleted(deleted);
  }
}
