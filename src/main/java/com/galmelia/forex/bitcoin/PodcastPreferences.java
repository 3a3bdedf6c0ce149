/*
 * Reads the user's chosen player type from private preferences, stored by enum name.
 */
package com.galmelia.forex.bitcoin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {
  private PodcastPreferences() {
  }

  public static PlayerType getPlayerType(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("com.galmelia.forex.bitcoin.PodcastPreferences", Context.MODE_PRIVATE);
    try {
      return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    } catch (IllegalArgumentException e) {
      return PlayerType.STREAM;
    }
  }
}
