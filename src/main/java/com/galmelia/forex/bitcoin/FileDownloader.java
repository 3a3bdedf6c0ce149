package com.galmelia.forex.bitcoin;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON.
 */
public class FileDownloader extends IntentService {
  public FileDownloader() {
    super(FileDownloader.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
  }
}
