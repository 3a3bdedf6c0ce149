package com.galmelia.forex.bitcoin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galmelia.forex.bitcoin.CacheItem.CacheItemStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the index AUDIO_CACHE_FILENAME (the map in memory
 * when one is registered under that name, else the file) and saves it, in the foreground; answers
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
  private static final String EXTRA = AudioCacheSaver.EXTRA;

  public AudioCacheUpdater() {
    super(AudioCacheUpdater.class.getSimpleName());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AudioCacheSaver.showInForeground(this);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(EXTRA + "KEY");
    String outcome = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
      if (map == null) {
        try {
          map = AudioCacheMap.load(this, fileName);
        } catch (FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
      }
      map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
      map.setDownloaded(key, true);
      map.setStatus(key, CacheItemStatus.DOWNLOADED);
      map.save(this, fileName);
    } catch (IOException e) {
      outcome = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("com.galmelia.forex.bitcoin.AudioCacheUpdater.broadcast." + outcome).putExtras(intent));
  }
}
