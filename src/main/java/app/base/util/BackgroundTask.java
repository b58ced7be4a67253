package app.base.util;

import android.os.AsyncTask;

/**
 * Runs doInBackground off the main thread and the other steps on it; the fragments override the
 * steps as public methods.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
