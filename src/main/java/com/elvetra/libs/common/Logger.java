/*
 * Forwards each message to android.util.Log at a fixed level per method (verbose, info, debug,
 * error), with logError as a second name for error.
 */
package com.elvetra.libs.common;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log used across the library.
 */
public class Logger {

    public static void log(String tag, String message) {
        // String.valueOf logs a null message as the text "null".
        Log.v(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message) {
        error(tag, message);
    }
}
