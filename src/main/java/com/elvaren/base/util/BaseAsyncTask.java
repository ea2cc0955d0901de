package com.elvaren.base.util;

import android.os.AsyncTask;

/**
 * AsyncTask base of the library's background jobs (work in doInBackground, progress and result on
 * the main thread).
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
