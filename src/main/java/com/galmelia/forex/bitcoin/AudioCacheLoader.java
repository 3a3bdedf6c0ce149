package com.galmelia.forex.bitcoin;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super(AudioCacheLoader.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
  }
}
