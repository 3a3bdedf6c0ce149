package com.galmelia.forex.bitcoin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file FILENAME and registers its map under that name
 * (AudioCacheService.registerCacheMap); answers LOADED, FILE_NOT_FOUND or ERROR with the FILENAME
 * and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {
  private static final String EXTRA = AudioCacheSaver.EXTRA;

  public AudioCacheLoader() {
    super(AudioCacheLoader.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(EXTRA + "FILENAME");
    String outcome = "LOADED";
    try {
      AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
    } catch (FileNotFoundException e) {
      outcome = "FILE_NOT_FOUND";
    } catch (IOException e) {
      outcome = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(
        new Intent("com.galmelia.forex.bitcoin.AudioCacheLoader.broadcast." + outcome)
            .putExtra(EXTRA + "FILENAME", fileName)
            .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
  }
}
