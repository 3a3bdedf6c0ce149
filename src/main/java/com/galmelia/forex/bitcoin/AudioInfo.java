package com.galmelia.forex.bitcoin;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The title, artist, album and year tags of an audio file, as the platform's retriever reads
 * them; a tag the file lacks is null.
 */
public class AudioInfo {
  private final String title;
  private final String artist;
  private final String album;
  private final String year;

  private AudioInfo(MediaMetadataRetriever retriever) {
    title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
  }

  /** The tags of an asset, or null when it cannot be read. */
  static AudioInfo read(AssetFileDescriptor afd) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return new AudioInfo(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      release(retriever);
      try {
        afd.close();
      } catch (IOException e) {
        // Already closed.
      }
    }
  }

  /** The tags of a web address or a file path, or null when they cannot be read. */
  static AudioInfo read(String uri) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      if (uri.matches("(?i)https?://.*")) {
        retriever.setDataSource(uri, new HashMap<String, String>());
      } else {
        retriever.setDataSource(uri);
      }
      return new AudioInfo(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      release(retriever);
    }
  }

  private static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (IOException e) {
      // Nothing more to free.
    }
  }

  public String getTitle() {
    return title;
  }

  public String getArtist() {
    return artist;
  }

  public String getAlbum() {
    return album;
  }

  public String getYear() {
    return year;
  }
}
