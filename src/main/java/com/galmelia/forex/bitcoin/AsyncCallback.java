package com.galmelia.forex.bitcoin;

/**
 * Receives the result of a background task.
 */
public interface AsyncCallback<T> {
  void handleEvent(T result);
}
