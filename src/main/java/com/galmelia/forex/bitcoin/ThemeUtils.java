package com.galmelia.forex.bitcoin;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the app's theme.
 */
public final class ThemeUtils {
  /** Alpha of primary text (87 %) and of secondary text (54 %). */
  private static final int PRIMARY_ALPHA = 0xDF000000;
  private static final int SECONDARY_ALPHA = 0x8A000000;

  private ThemeUtils() {
  }

  /** The resource a theme attribute points at, or 0 when the theme does not set it. */
  public static int getResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /** The primary text colour of a style, or -1 when it has none. */
  public static int getForegroundColor(Context context, int styleId) {
    TypedArray a = context.obtainStyledAttributes(styleId, new int[]{android.R.attr.textColorPrimary});
    try {
      return a.getColor(0, -1);
    } finally {
      a.recycle();
    }
  }

  public static int toPrimaryColor(int color) {
    return (color & 0x00FFFFFF) | PRIMARY_ALPHA;
  }

  /** The foreground colour at secondary-text strength; the primary colour when there is none. */
  public static int toSecondaryColor(int foregroundColor, int primaryColor) {
    return foregroundColor == -1 ? primaryColor : (foregroundColor & 0x00FFFFFF) | SECONDARY_ALPHA;
  }

  public static int getAttrColor(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[]{attr});
    try {
      return a.getColor(0, 0);
    } finally {
      a.recycle();
    }
  }
}
