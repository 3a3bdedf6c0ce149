package com.galmelia.forex.bitcoin;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every {@link #delay} milliseconds while {@link #running} is set. The owner starts the
 * chain by posting {@link #runnable} on {@link #handler} and stops it by removing it.
 */
public class Blinker {
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final Runnable runnable;
  public long delay = 500L;
  public volatile boolean running;

  public Blinker(final Runnable task) {
    runnable = new Runnable() {
      @Override
      public void run() {
        if (running) {
          task.run();
          handler.postDelayed(this, delay);
        }
      }
    };
  }
}
