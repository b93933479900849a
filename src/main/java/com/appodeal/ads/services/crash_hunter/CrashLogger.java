/*
 * Every line goes under the one tag CrashHunter, with the caller's names in the message. For
 * example, log("CrashReportSender", "run", "response 200") prints CrashReportSender.run: response
 * 200 at debug level.
 */
package com.appodeal.ads.services.crash_hunter;

import android.util.Log;

/**
 * Writes the crash service's own log lines to android.util.Log.
 */
class CrashLogger {
    private static final String TAG = "CrashHunter";

    static void log(String tag, String method) {
        Log.d(TAG, tag + "." + method);
    }

    static void log(String tag, String method, String message) {
        Log.d(TAG, tag + "." + method + ": " + message);
    }

    static void logError(Throwable throwable) {
        Log.e(TAG, "error", throwable);
    }
}
