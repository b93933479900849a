/*
 * Records crashes, ANRs and reported non-fatal errors as JSON, stores them through CrashStore and
 * uploads them on a background executor. The constructor calls applyConfig, so building an
 * instance already starts or stops handling according to the stored log level. Three entry points
 * all reach the synchronized storeThrowable: the installed default uncaught-exception handler, the
 * ANR watchdog and recordNonFatal. storeThrowable serialises the cause chain, adds device info
 * from CrashInfoBuilder, saves the report, and for most reports triggers sendStoredExceptions.
 * sendStoredExceptions runs at most one CrashReportSender at a time.
 */
package com.appodeal.ads.services.crash_hunter;

import android.content.Context;

import com.appodeal.ads.ApdServiceInitParams;
import com.appodeal.ads.NetworkState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ExceptionHandler {

    private final Context context;

    private final CrashStore store;
    private final CrashInfoBuilder infoBuilder;

    private ExecutorService executor;
    private Future<?> sendTask;

    private Thread.UncaughtExceptionHandler defaultHandler;
    private AnrWatchdog anrWatchdog;

    ExceptionHandler(Context context, ApdServiceInitParams configParams) {
        this.context = context;
        this.store = new CrashStore(context);
        this.infoBuilder = new CrashInfoBuilder(configParams);
        applyConfig(context, configParams.getJsonData());
    }

    /**
     * A report is kept only when the store is enabled and either every level is recorded or the
     * error is fatal. The cause chain is written outermost first: a RuntimeException caused by an
     * IOException gives an "errors" array of two, the wrapper at index 0. A fatal non-ANR crash is
     * only saved, not uploaded here, and waits for the sendStoredExceptions call in a later start.
     * ANRs and non-fatal errors upload at once. Any failure is logged and swallowed, so recording
     * never throws back into a crashing thread.
     */
    private synchronized void storeThrowable(Throwable throwable, boolean isFatal) {
        try {
            if (throwable != null && store.isEnabled() && (!store.isFatalOnly() || isFatal)) {
                CrashLogger.log("ExceptionHandler", "storeThrowable", throwable.getMessage());
                boolean isAnr = throwable instanceof AnrException;
                JSONArray jsonErrors = new JSONArray();
                do {
                    jsonErrors.put(throwableToJson(throwable));
                    throwable = throwable.getCause();
                } while (throwable != null);

                JSONObject jsonExceptionInfo = infoBuilder.build(context);
                jsonExceptionInfo.put("fatal", isFatal);
                jsonExceptionInfo.put("errors", jsonErrors);

                store.save(jsonExceptionInfo.toString());

                boolean sendLog = !(isFatal && !isAnr);
                if (sendLog) {
                    sendStoredExceptions();
                }
            }
        } catch (Throwable t) {
            CrashLogger.logError(t);
        }
    }

    private JSONObject throwableToJson(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("error_name", throwable.getClass().getName());
            json.put("error_message", throwable.getLocalizedMessage());
            // ANR entries are marked with "type" and filled by the exception itself instead of
            // getStackTrace.
            if (throwable instanceof AnrException) {
                json.put("type", "anr");
                ((AnrException)throwable).fillJson(json);
            } else {
                json.put("error_trace", stackToJson(throwable.getStackTrace()));
            }
        } catch (Throwable t) {
            CrashLogger.logError(t);
        }
        return json;
    }

    /** The shape of "error_trace", which AnrException gives its stack too. */
    static JSONArray stackToJson(StackTraceElement[] stack) throws JSONException {
        JSONArray jsonStack = new JSONArray();
        // For a frame in method run of class a.B with no file name, this gives
        // {"method":"a.B.run","file":"Unknown","line_number":…}.
        for (StackTraceElement stackElement : stack) {
            JSONObject jsonElement = new JSONObject();
            jsonElement.put("method", stackElement.getClassName() + "." + stackElement.getMethodName());
            jsonElement.put("file", stackElement.getFileName() == null ? "Unknown" : stackElement.getFileName());
            jsonElement.put("line_number", stackElement.getLineNumber());
            jsonStack.put(jsonElement);
        }
        return jsonStack;
    }

    /**
     * Created lazily on the first send. It is a single thread, so uploads never run in parallel.
     */
    private ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * stop leaves anrWatchdog set, so a later start skips re-saving the previous handler and keeps
     * the one saved first.
     */
    void stop() {
        CrashLogger.log("ExceptionHandler", "stopExceptionHandler");

        if (defaultHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }

        if (anrWatchdog != null) {
            anrWatchdog.stopWatching();
        }
    }

    void start(Context context) {
        CrashLogger.log("ExceptionHandler", "startExceptionHandler");

        // The previous handler is saved so stop can restore it and so each crash is still passed
        // on to it after being stored. A later start keeps the handler saved first and ends the
        // watchdog started before, so neither the handler chain nor the watchdogs grow.
        if (anrWatchdog == null) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        } else {
            anrWatchdog.stopWatching();
        }
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // Stored as fatal before forwarding, because the forwarded handler may end the
                // process.
                storeThrowable(e, true);

                // The equals check keeps this handler from calling itself if it was saved as the
                // previous one.
                if (defaultHandler != null && !defaultHandler.equals(this)) {
                    try {
                        defaultHandler.uncaughtException(thread, e);
                    } catch (Throwable ignore) {}
                }
            }
        });

        // The watchdog is created with a new listener each start. Detected ANRs are stored as
        // fatal, and they still upload immediately because storeThrowable exempts ANRs from the
        // fatal-only deferral.
        anrWatchdog = new AnrWatchdog(context, 5000, false, new AnrWatchdog.Listener() {
            @Override
            public void onAnrDetected(AnrException anr) {
                storeThrowable(anr, true);
            }
        });
        anrWatchdog.start();

        // Uploads reports left by earlier runs, including fatal crashes that storeThrowable only
        // saved.
        sendStoredExceptions();
    }

    void applyConfig(Context context, JSONObject configData) {
        try {
            if (configData != null && configData.has("crash_log_level")) {
                // The config string is upper-cased to match the enum constant name. An unknown
                // value makes valueOf throw, and that is caught below, so the old level stays.
                CrashStore.CrashLogLevel newLevel = CrashStore.CrashLogLevel.valueOf(configData.optString("crash_log_level").toUpperCase());
                CrashStore.CrashLogLevel oldLevel = store.getLogLevel();
                if (newLevel != oldLevel) {
                    store.setLogLevel(newLevel);
                }
                CrashLogger.log("ExceptionHandler", "switchCrashLogLevel", String.format("%s -> %s", oldLevel, newLevel));
            }
        } catch (Throwable t) {
            CrashLogger.logError(t);
        } finally {
            // Start or stop handling according to the (possibly updated) level
            if (store.isEnabled()) {
                start(context);
            } else {
                stop();
                store.clear();
            }
        }
    }

    /**
     * storeThrowable applies the fatal-only filter again, so non-fatal errors are dropped under a
     * fatal-only level.
     */
    synchronized void recordNonFatal(Throwable throwable) {
        try {
            if (throwable != null && store.isEnabled()) {
                storeThrowable(throwable, false);
            }
        } catch (Throwable t) {
            CrashLogger.logError(t);
        }
    }

    void sendStoredExceptions() {
        try {
            // The checks run cheapest-first. The upload is skipped without a context, without a
            // connection, when the store refuses sending, when it is empty, or while a previous
            // upload is still running.
            if (context == null) {
                CrashLogger.log("ExceptionHandler", "sendExceptions", "skip: no context");
                return;
            }
            if (!NetworkState.isConnected(context)) {
                CrashLogger.log("ExceptionHandler", "sendExceptions", "skip: no network connection");
                return;
            }
            if (!store.canSend()) {
                CrashLogger.log("ExceptionHandler", "sendExceptions", "skip: no network connection");
                return;
            }
            if (store.isEmpty()) {
                CrashLogger.log("ExceptionHandler", "sendExceptions", "skip: store is empty");
                return;
            }
            if (sendTask != null && !sendTask.isDone()) {
                CrashLogger.log("ExceptionHandler", "sendExceptions", "skip: previous task not finished");
                return;
            }

            CrashLogger.log("ExceptionHandler", "sendExceptions", "start");
            sendTask = getExecutor().submit(new CrashReportSender(store));
        } catch (Throwable t) {
            CrashLogger.logError(t);
        }
    }
}
