package com.galmelia.forex.bitcoin;

import android.os.AsyncTask;

/**
 * SKELETON: base of the track-info tasks.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
