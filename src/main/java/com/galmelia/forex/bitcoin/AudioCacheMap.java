package com.galmelia.forex.bitcoin;

/**
 * SKELETON: the download cache's index, keyed by source uri.
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onDeleteResult(String key, String path, boolean deleted);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  public volatile StatusListener statusListener;
  public volatile DeleteListener deleteListener;

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  public void merge(AudioCacheMap other) {
  }

  public boolean hasItem(String key) {
    return false;
  }

  public boolean hasFile(String key) {
    return false;
  }

  public CacheItem getItem(String key) {
    return CacheItem.empty();
  }

  public CacheItem.CacheItemStatus getStatus(String key) {
    return CacheItem.CacheItemStatus.NONE;
  }

  public void setStatus(String key, CacheItem.CacheItemStatus status) {
  }

  public void setDownloaded(String key, boolean downloaded) {
  }

  public void setProgress(String key, int progress) {
  }

  public String getFilePath(String key) {
    return "";
  }

  public void setFilePath(String key, String path) {
  }

  public String newFilePath(String key) {
    return "";
  }

  public String getDirectory() {
    return "";
  }
}
