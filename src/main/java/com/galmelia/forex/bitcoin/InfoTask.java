package com.galmelia.forex.bitcoin;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks: works in the background and hands the result to its callback.
 * A cancelled task does not call back.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
  private final AsyncCallback<Result> callback;

  protected InfoTask(AsyncCallback<Result> callback) {
    this.callback = callback;
  }

  @Override
  protected void onPostExecute(Result result) {
    callback.handleEvent(result);
  }
}
