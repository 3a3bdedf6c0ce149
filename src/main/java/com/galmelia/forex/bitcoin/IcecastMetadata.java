package com.galmelia.forex.bitcoin;

/**
 * The statistics a stream's server gives on its status page: listeners, stream status, bitrate
 * and the song now playing. empty() is the one instance that stands for no statistics.
 */
public class IcecastMetadata {
  private static final IcecastMetadata EMPTY = new IcecastMetadata();

  public int streamStatus;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  private String songTitle = "";

  public static IcecastMetadata empty() {
    return EMPTY;
  }

  /**
   * Reads the status page's line "current listeners,stream status,peak listeners,max listeners,
   * unique listeners,bitrate,song title" (the song title may hold commas); empty() when the line
   * has another form.
   */
  static IcecastMetadata parse(String line) {
    String[] fields = line.split(",", 7);
    if (fields.length != 7) {
      return EMPTY;
    }
    IcecastMetadata metadata = new IcecastMetadata();
    try {
      metadata.currentListeners = Integer.parseInt(fields[0].trim());
      metadata.streamStatus = Integer.parseInt(fields[1].trim());
      metadata.peakListeners = Integer.parseInt(fields[2].trim());
      metadata.maxListeners = Integer.parseInt(fields[3].trim());
      metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
      metadata.bitrate = Integer.parseInt(fields[5].trim());
    } catch (NumberFormatException e) {
      return EMPTY;
    }
    metadata.songTitle = fields[6].trim();
    return metadata;
  }

  public String getSongTitle() {
    return songTitle;
  }
}
