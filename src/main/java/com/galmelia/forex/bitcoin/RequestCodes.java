package com.galmelia.forex.bitcoin;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, each one used once in the process.
 */
public final class RequestCodes {
  private static final AtomicInteger nextCode = new AtomicInteger(1000);

  private RequestCodes() {
  }

  public static int next() {
    return nextCode.getAndIncrement();
  }
}
