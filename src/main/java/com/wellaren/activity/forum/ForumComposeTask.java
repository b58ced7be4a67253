/*
 * Runs one forum request off the main thread and reports the outcome on the hosting screen.
 * Subclasses supply send, and doInBackground turns any exception into a logged null. onPostExecute
 * then sees either null or a result and either closes the screen or shows a toast.
 */
package com.wellaren.activity.forum;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.termmetro.social.plus.R;

import app.base.api.ForumClient;
import app.base.helper.ErrorLogger;
import app.base.util.BackgroundTask;

/**
 * Sends a forum screen's request (sign-in, new topic, new conversation); on success the screen
 * closes with result 1, else the server's message (or the standard one) shows and it stays.
 */
public abstract class ForumComposeTask extends BackgroundTask<Void, Void, ForumClient.ActionResult> {
    public final Activity activity;

    public ForumComposeTask(Activity activity) {
        this.activity = activity;
    }

    public abstract ForumClient.ActionResult send() throws Exception;

    @Override
    public ForumClient.ActionResult doInBackground(Void... voids) {
        try {
            return send();
        } catch (Exception ex) {
            // Logging and returning null sends the failure into the toast branch with the standard
            // message.
            ErrorLogger.log(ex);
        }
        return null;
    }

    @Override
    public void onPostExecute(ForumClient.ActionResult result) {
        if (result != null && result.success) {
            activity.setResult(1);
            activity.finish();
        } else {
            // A null or empty server message also falls back to the standard text.
            String message = result != null && !TextUtils.isEmpty(result.message) ? result.message : activity.getString(R.string.standard_error_message);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
