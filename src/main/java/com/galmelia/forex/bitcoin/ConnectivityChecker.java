package com.galmelia.forex.bitcoin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network. The application context is set where the app starts.
 */
public final class ConnectivityChecker {
  private static Context appContext;

  private ConnectivityChecker() {
  }

  public static void setContext(Context context) {
    appContext = context.getApplicationContext();
  }

  private static NetworkInfo activeNetwork() {
    if (appContext == null) {
      return null;
    }
    ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager != null ? manager.getActiveNetworkInfo() : null;
  }

  /** Whether a network is there, connected or about to be. */
  public static boolean isAvailable() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isAvailable();
  }

  public static boolean isConnected() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isConnected();
  }
}
