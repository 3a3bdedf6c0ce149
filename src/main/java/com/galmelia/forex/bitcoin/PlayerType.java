package com.galmelia.forex.bitcoin;

/**
 * How the audio screen plays its tracks.
 */
public enum PlayerType {
  STREAM,
  DOWNLOAD
}
