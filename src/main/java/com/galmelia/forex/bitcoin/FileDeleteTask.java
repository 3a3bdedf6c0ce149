package com.galmelia.forex.bitcoin;

import android.os.AsyncTask;

/**
 * SKELETON: deletes a file in the background.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface FileDeleteCallback {
    void onResult(boolean result);
  }

  public FileDeleteTask(FileDeleteCallback callback) {
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    return Boolean.FALSE;
  }
}
