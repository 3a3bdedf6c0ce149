package com.galmelia.forex.bitcoin;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super(AudioCacheSaver.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
  }
}
