/*
 * Static entry that owns a single ExceptionHandler. init builds it from the params and stops any
 * earlier one first. applyConfig and recordNonFatal forward to it, so both need init to have run,
 * since exceptionHandler is null until then.
 */
package com.appodeal.ads.services.crash_hunter;

import android.content.Context;

import com.appodeal.ads.ApdServiceInitParams;

import org.json.JSONObject;

/**
 * The crash service's entry for the ad SDK's core.
 */
public class CrashHunterService {
    private static ExceptionHandler exceptionHandler;

    /** Starts the service with its config; a new start replaces the one before. */
    public static void init(Context context, ApdServiceInitParams params) {
        if (exceptionHandler != null) {
            exceptionHandler.stop();
        }
        exceptionHandler = new ExceptionHandler(context, params);
    }

    public static void applyConfig(Context context, JSONObject config) {
        exceptionHandler.applyConfig(context, config);
    }

    public static void recordNonFatal(Throwable throwable) {
        exceptionHandler.recordNonFatal(throwable);
    }
}
