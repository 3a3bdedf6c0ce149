package com.galmelia.forex.bitcoin;

/**
 * SKELETON: the tags of an audio file.
 */
public class AudioInfo {
  public String getTitle() {
    return "";
  }

  public String getArtist() {
    return "";
  }

  public String getAlbum() {
    return "";
  }

  public String getYear() {
    return "";
  }
}
