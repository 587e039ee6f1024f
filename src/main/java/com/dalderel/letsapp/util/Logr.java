/*
 * Passes every log call straight to android.util.Log with the caller's tag and message, one static
 * method per log level, adding nothing of its own.
 */
package com.dalderel.letsapp.util;

import android.util.Log;

/**
 * The app's logger, writing to the Android log
 */
public class Logr {

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * The throwable goes on to Log.e, which appends its stack trace to the message.
     */
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
