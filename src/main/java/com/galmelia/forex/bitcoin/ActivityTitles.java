package com.galmelia.forex.bitcoin;

import android.content.Context;

/**
 * Names the app's screens: the index is a position in R.array.activity_000_classes, and each
 * entry's title is the string resource named "<entry>_activity_title".
 */
public final class ActivityTitles {
  private ActivityTitles() {
  }

  public static String getTitle(Context context, int index) {
    String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
    if (index < 0 || index >= classes.length) {
      return context.getString(R.string.app_name);
    }
    int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
    return id != 0 ? context.getString(id) : classes[index];
  }
}
