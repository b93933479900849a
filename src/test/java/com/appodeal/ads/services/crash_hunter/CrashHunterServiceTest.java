/*
 * Robolectric tests that drive CrashHunterService end to end. Each test installs a recording
 * default handler, starts a local ReportCollector and points the manifest meta-data at it. Fatal
 * crashes are thrown on real threads so the uncaught-exception chain runs. Uploads are confirmed
 * by polling the collector and then waiting for the store to empty. tearDown sets the level to
 * none, which also ends the watchdog between tests.
 */
package com.appodeal.ads.services.crash_hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import collector.ReportCollector;

import com.appodeal.ads.ApdServiceInitParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHunterServiceTest {
    private static final List<Throwable> passedOn = new ArrayList<>();
    /**
     * The default handler in place before the service starts; the tests check that crashes are
     * passed on to it and that level none puts it back.
     */
    private static final Thread.UncaughtExceptionHandler first = (thread, e) -> passedOn.add(e);
    private final Context context = RuntimeEnvironment.getApplication();
    private final CrashStore store = new CrashStore(context);
    private ReportCollector collector;

    @Before
    public void setUp() throws Exception {
        // Set before any init so that the service finds first as the handler to pass crashes on
        // to.
        Thread.setDefaultUncaughtExceptionHandler(first);
        passedOn.clear();
        collector = new ReportCollector();
        setUrl(collector.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        CrashHunterService.applyConfig(context, level("none"));
        collector.stop();
    }

    private void setUrl(String url) {
        Bundle metaData = new Bundle();
        metaData.putString(CrashStore.URL_META_DATA, url);
        // Writes into Robolectric's package info, so CrashStore.getUrl sees the change on its next
        // call; a null url leaves the meta-data without an address.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
    }

    private static JSONObject level(String level) throws Exception {
        return new JSONObject().put("crash_log_level", level);
    }

    private void init(String level) throws Exception {
        CrashHunterService.init(context, new ApdServiceInitParams("app-key", level(level)));
    }

    private static void crashOnThread(Throwable e) throws Exception {
        // The exception escapes run, so the default uncaught handler gets it on this thread;
        // callers pass only RuntimeExceptions, which the cast requires.
        Thread thread = new Thread(() -> { throw (RuntimeException) e; });
        thread.start();
        // join waits for the thread to end, so the handler has finished and the report is saved
        // before the asserts run.
        thread.join();
    }

    /** The reports of the next upload, waiting until the collector accepted it. */
    private JSONArray received() throws Exception {
        // The collector answers before it queues the body, so the sender may still be removing
        // keys when poll returns; the next line waits up to about 3 s for the store to empty.
        JSONArray reports = new JSONArray(collector.poll(3000));
        for (int i = 0; i < 30 && !store.isEmpty(); i++) Thread.sleep(100);
        assertTrue(store.isEmpty());
        return reports;
    }

    @Test
    public void configIsAppliedAndKeptAndARepeatedStartDoesNotChainTwice() throws Exception {
        init("fatal");
        assertEquals(CrashStore.CrashLogLevel.FATAL, store.getLogLevel());
        CrashHunterService.applyConfig(context, level("all"));
        // An unknown level leaves the level as it was, so ALL from the line before still holds.
        CrashHunterService.applyConfig(context, level("unknown"));
        assertEquals(CrashStore.CrashLogLevel.ALL, store.getLogLevel());
        assertNotSame(first, Thread.getDefaultUncaughtExceptionHandler());

        // A count of 1 in both places shows that the crash went through the service's handler
        // exactly once.
        crashOnThread(new IllegalStateException("crash"));
        assertEquals(1, passedOn.size());
        assertEquals(1, store.getReports().size());

        // Level none puts first back, empties the store and ends the AnrWatchdog thread, which the
        // loop below allows about 3 s.
        CrashHunterService.applyConfig(context, level("none"));
        assertSame(first, Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(store.isEmpty());
        for (int i = 0; i < 30 && watchdogsAlive() > 0; i++) Thread.sleep(100);
        assertEquals(0, watchdogsAlive());
    }

    private static long watchdogsAlive() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("AnrWatchdog")).count();
    }

    @Test
    public void fatalCrashIsSavedPassedOnAndSentAtTheNextStart() throws Exception {
        init("all");
        RuntimeException crash = new RuntimeException("outer", new IllegalStateException("inner"));
        crashOnThread(crash);
        assertEquals(List.of(crash), passedOn);
        assertEquals(1, store.getReports().size());

        // A second init uploads what the crash stored, as a new process would at start.
        init("all");
        JSONObject report = received().getJSONObject(0);
        assertTrue(report.getBoolean("fatal"));
        assertEquals("app-key", report.getString("app_key"));
        JSONArray errors = report.getJSONArray("errors");
        // The cause chain is listed outermost first: the RuntimeException, then its
        // IllegalStateException cause.
        assertEquals(2, errors.length());
        assertEquals("java.lang.RuntimeException", errors.getJSONObject(0).getString("error_name"));
        assertEquals("java.lang.IllegalStateException", errors.getJSONObject(1).getString("error_name"));
    }

    @Test
    public void blockedMainThreadIsSentAsAnr() throws Exception {
        init("all");
        // Under Robolectric the test thread is the main looper's thread. While it waits in poll,
        // the posted tick cannot run, so the watchdog reports a block. Up to 8 s is allowed for
        // the timeout and the upload.
        JSONObject error = new JSONArray(collector.poll(8000)).getJSONObject(0).getJSONArray("errors").getJSONObject(0);
        assertEquals("anr", error.getString("type"));
        // Finding this method's name in the trace shows that the stack is the main thread's.
        assertTrue(error.getJSONArray("error_trace").toString().contains("blockedMainThreadIsSentAsAnr"));
    }

    @Test
    public void nonFatalIsSentUnlessFatalOnly() throws Exception {
        init("all");
        CrashHunterService.recordNonFatal(new Exception("non-fatal"));
        assertEquals(false, received().getJSONObject(0).getBoolean("fatal"));

        CrashHunterService.applyConfig(context, level("fatal"));
        // At FATAL a non-fatal is dropped before it is stored.
        CrashHunterService.recordNonFatal(new Exception("dropped"));
        assertTrue(store.isEmpty());
    }

    @Test
    public void reportsLeaveTheStoreOnlyWhenTheCollectorAcceptsThem() throws Exception {
        // With no address, the report stays stored and is not sent.
        setUrl(null);
        init("all");
        CrashHunterService.recordNonFatal(new Exception("no address"));

        setUrl(collector.getUrl());
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the report stays and nothing is posted within 300 ms.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CrashHunterService.recordNonFatal(new Exception("no network"));
        assertNull(collector.poll(300));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the collector stopped, the upload fails and all three reports stay; the sleep gives
        // that attempt time to end.
        collector.stop();
        CrashHunterService.recordNonFatal(new Exception("collector down"));
        Thread.sleep(500);
        assertEquals(3, store.getReports().size());

        collector = new ReportCollector();
        setUrl(collector.getUrl());
        // With a new collector, this call sends all four stored reports in one array.
        CrashHunterService.recordNonFatal(new Exception("sent"));
        assertEquals(4, received().length());
    }
}
