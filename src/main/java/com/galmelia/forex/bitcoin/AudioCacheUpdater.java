package com.galmelia.forex.bitcoin;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super(AudioCacheUpdater.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
  }
}
