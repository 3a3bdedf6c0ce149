package com.galmelia.forex.bitcoin;

/**
 * Told when an item of the download cache changes status.
 */
public interface StatusListener {
  void onStatusChanged(String filename, CacheItem.CacheItemStatus status);
}
