package com.appodeal.ads.services.crash_hunter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What AnrWatchdog reports when the main thread is blocked. Its stack trace is the main thread's
 * stack at the time it was found blocked.
 */
class AnrException extends Throwable {

    AnrException(long blockedMs, Thread mainThread) {
        super("Main thread blocked for at least " + blockedMs + " ms");
        setStackTrace(mainThread.getStackTrace());
    }

    /**
     * Adds the main thread's stack as "error_trace", in the shape ExceptionHandler gives other
     * errors.
     */
    void fillJson(JSONObject json) throws JSONException {
        JSONArray jsonStack = new JSONArray();
        for (StackTraceElement stackElement : getStackTrace()) {
            JSONObject jsonElement = new JSONObject();
            jsonElement.put("method", stackElement.getClassName() + "." + stackElement.getMethodName());
            jsonElement.put("file", stackElement.getFileName() == null ? "Unknown" : stackElement.getFileName());
            jsonElement.put("line_number", stackElement.getLineNumber());
            jsonStack.put(jsonElement);
        }
        json.put("error_trace", jsonStack);
    }
}
