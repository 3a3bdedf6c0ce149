package com.galmelia.forex.bitcoin;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Test data: leaves the screen's playlist in the app's files folder as an earlier run would have
 * saved it, so the next start loads these tracks (for web addresses that a test serves).
 */
final class TestPlaylists {
  private TestPlaylists() {
  }

  static void seed(Context context, String[] files, String[] titles, String[] types) throws IOException {
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
    builder.path = "Audio564387/playlist_1004713_880682_564387";
    builder.ownerClassName = Audio564387.class.getName();
    builder.setTracks(files, titles, new String[files.length], types);
    try (DataOutputStream out = new DataOutputStream(context.openFileOutput("Audio564387_playlist.json", 0))) {
      new Playlist.PlaylistFile(builder.build()).write(out);
    }
  }
}
