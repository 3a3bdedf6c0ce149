package com.galmelia.forex.bitcoin;

/**
 * SKELETON: one entry of the download cache.
 */
public class CacheItem {
  public enum CacheItemStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  public boolean favorite;
  public boolean downloaded;
  public CacheItemStatus status = CacheItemStatus.NONE;
  public String localPath = "";
  public int progress;

  public static CacheItem empty() {
    return new CacheItem();
  }
}
