package com.galmelia.forex.bitcoin;

/**
 * SKELETON: the statistics a stream server gives.
 */
public class IcecastMetadata {
  private static final IcecastMetadata EMPTY = new IcecastMetadata();

  public int streamStatus;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;

  public static IcecastMetadata empty() {
    return EMPTY;
  }

  public String getSongTitle() {
    return "";
  }
}
