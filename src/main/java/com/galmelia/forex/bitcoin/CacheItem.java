package com.galmelia.forex.bitcoin;

/**
 * One entry of the download cache: the state of a track's download and of its playback.
 */
public class CacheItem {
  public enum CacheItemStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  /** Kept offline: the user's download is on this device (set together with downloaded). */
  public boolean favorite;
  /** The file at localPath is complete. */
  public boolean downloaded;
  public CacheItemStatus status = CacheItemStatus.NONE;
  /** The file's name in the cache folder (AudioCacheMap.getDirectory); empty when none. */
  public String localPath = "";
  /** The stored play position in milliseconds. */
  public int progress;

  public static CacheItem empty() {
    return new CacheItem();
  }
}
