/*
 * Turns a blocked main thread into a Throwable that a report can carry like any other crash, and
 * fillJson writes its captured stack through ExceptionHandler.stackToJson.
 */
package com.appodeal.ads.services.crash_hunter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What AnrWatchdog reports when the main thread is blocked. Its stack trace is the main thread's
 * stack at the time it was found blocked.
 */
class AnrException extends Throwable {

    AnrException(long blockedMs, Thread mainThread) {
        super("Main thread blocked for at least " + blockedMs + " ms");
        // Replaces the watchdog thread's own trace, filled in when this object was built, with the
        // main thread's.
        setStackTrace(mainThread.getStackTrace());
    }

    /** Adds the main thread's stack as "error_trace". */
    void fillJson(JSONObject json) throws JSONException {
        json.put("error_trace", ExceptionHandler.stackToJson(getStackTrace()));
    }
}
