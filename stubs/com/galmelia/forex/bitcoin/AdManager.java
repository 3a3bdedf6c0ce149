package com.galmelia.forex.bitcoin;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not part of this project: it shows no ads and
 * leaves the ad layout empty.
 */
public final class AdManager {
  private AdManager() {
  }

  public static void loadAd(Activity activity, LinearLayout adLayout) {
  }

  public static void reset() {
  }
}
