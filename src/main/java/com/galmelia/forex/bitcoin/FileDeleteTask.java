package com.galmelia.forex.bitcoin;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then tells the callback on the main thread whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface FileDeleteCallback {
    void onResult(boolean result);
  }

  private final FileDeleteCallback callback;

  public FileDeleteTask(FileDeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      deleted &= new File(path).delete();
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    callback.onResult(deleted);
  }
}
