package com.mivorio.dev492494.app700707;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, off the main thread, and hands the result to
 * the callback on the main thread: true when the file is gone afterwards.
 */
public class FileDeleteTask
  extends AsyncTask<String, Void, Boolean>
{
  private final DeleteCallback callback;
  
  public FileDeleteTask(DeleteCallback callback)
  {
    this.callback = callback;
  }
  
  @Override
  protected Boolean doInBackground(String... paths)
  {
    // Only the first path is used; executing with no path throws.
    File file = new File(paths[0]);
    // A file that is already missing also counts as deleted, so deleting the same path twice
    // reports true both times.
    return Boolean.valueOf((file.delete()) || (!file.exists()));
  }
  
  @Override
  protected void onPostExecute(Boolean deleted)
  {
    // The callback may be null; the file is still deleted.
    if (this.callback != null) {
      this.callback.onResult(deleted.booleanValue());
    }
  }
  
  public interface DeleteCallback
  {
    void onResult(boolean deleted);
  }
}
