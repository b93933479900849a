/*
 * A daemon thread checks the main looper with a heartbeat. It posts ticker, sleeps for one
 * timeout, and treats the main thread as blocked if ticked is still false when it wakes. ticked is
 * volatile because the main thread writes it and this thread reads it. A new tick is posted only
 * after the last one has run. stopWatching interrupts the thread, which ends run at the sleep or
 * at the loop check, and drops a pending tick.
 */
package com.appodeal.ads.services.crash_hunter;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

/**
 * Posts a tick to the main looper and reports an ANR when the tick has not run within the
 * timeout. Each blocked spell is reported once.
 */
class AnrWatchdog extends Thread {

    interface Listener {
        void onAnrDetected(AnrException anr);
    }

    private final Looper mainLooper;
    private final Handler mainHandler;
    private final int timeoutMs;
    private final boolean ignoreDebugger;
    private final Listener listener;

    /**
     * Starts true so that the first pass posts a tick at once.
     */
    private volatile boolean ticked = true;
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            ticked = true;
        }
    };

    AnrWatchdog(Context context, int timeoutMs, boolean ignoreDebugger, Listener listener) {
        super("AnrWatchdog");
        this.mainLooper = context.getMainLooper();
        this.mainHandler = new Handler(mainLooper);
        this.timeoutMs = timeoutMs;
        this.ignoreDebugger = ignoreDebugger;
        this.listener = listener;
        setDaemon(true);
    }

    @Override
    public void run() {
        boolean reported = false;
        while (!isInterrupted()) {
            if (ticked) {
                // The main thread ran the last tick, so any blocked spell is over.
                ticked = false;
                reported = false;
                mainHandler.post(ticker);
            }
            try {
                Thread.sleep(timeoutMs);
            } catch (InterruptedException e) {
                return;
            }
            // Example with a 5000 ms timeout: a 20 s block gives one report, not four, because
            // reported stays true until a tick runs. With a debugger attached and ignoreDebugger
            // false, nothing is reported.
            if (!ticked && !reported && (ignoreDebugger || !Debug.isDebuggerConnected())) {
                reported = true;
                listener.onAnrDetected(new AnrException(timeoutMs, mainLooper.getThread()));
            }
        }
    }

    void stopWatching() {
        interrupt();
        mainHandler.removeCallbacks(ticker);
    }
}
