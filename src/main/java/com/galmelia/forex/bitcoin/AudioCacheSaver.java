package com.galmelia.forex.bitcoin;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that index
 * file, in the foreground, and answers SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
  static final String EXTRA = "com.galmelia.forex.bitcoin.extra.";

  public AudioCacheSaver() {
    super(AudioCacheSaver.class.getSimpleName());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    showInForeground(this);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(EXTRA + "FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    String outcome = "ERROR";
    if (map != null) {
      try {
        map.save(this, fileName);
        outcome = "SAVED";
      } catch (IOException e) {
        // answered as ERROR
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("com.galmelia.forex.bitcoin.AudioCacheSaver.broadcast." + outcome).putExtra(EXTRA + "FILENAME", fileName));
  }

  /** A service started by startForegroundService must show itself in the foreground at once. */
  static void showInForeground(Service service) {
    service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
        .setContentTitle(service.getString(R.string.status_saving_downloads))
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .build());
  }
}
