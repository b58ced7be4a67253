/*
 * Writes exceptions and errors to the Android error log with their stack traces; String.valueOf
 * turns a null message into "null".
 */
package app.base.helper;

import android.util.Log;

public class ErrorLogger {
    public static final String TAG = "ErrorLogger";

    public static void log(Exception ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logError(Error error) {
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }
}
