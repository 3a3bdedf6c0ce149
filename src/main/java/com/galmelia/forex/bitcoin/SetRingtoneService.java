package com.galmelia.forex.bitcoin;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: sets a track as ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
  public SetRingtoneService() {
    super(SetRingtoneService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
  }
}
