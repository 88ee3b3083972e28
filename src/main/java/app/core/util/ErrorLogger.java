/*
 * Static wrappers over android.util.Log with one fixed tag. log writes the exception's string form
 * as the message, followed by its stack trace.
 */
package app.core.util;

import android.util.Log;

/** Writes caught errors and debug notes to the system log. */
public final class ErrorLogger {

    private static final String TAG = "PapersHub";

    private ErrorLogger() {
    }

    public static void log(Throwable ex) {
        Log.e(TAG, String.valueOf(ex), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
