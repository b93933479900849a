/*
 * Runs the bridge and then the crash service once in order and asserts nothing. Native calls, and
 * every log line through ShadowLog.stream, are printed so the flow can be read. The crash part
 * points the manifest meta-data at a local collector, starts at level all, records one non-fatal
 * with a cause and prints the uploaded body.
 */
package com.telvirix.Appodeal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import collector.ReportCollector;

import com.appodeal.ads.ApdServiceInitParams;
import com.appodeal.ads.services.crash_hunter.CrashHunterService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The start, as the native host and the SDK core: mvn -B test -Dtest=BridgeExample */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.telvirix.Appodeal", shadows = ShadowAppodealBridge.class)
public class BridgeExample {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, the Appodeal and CrashHunter lines included, to standard
        // out.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AppodealBridge.initBridge(activity);
        AppodealBridge.init("example-app-key");
        AppodealBridge.showInterstitial();
        AppodealBridge.showRewardedVideo();
        AppodealBridge.showBanner(1);
        AppodealBridge.showBanner(0);
        AppodealBridge.hideBanner();

        ReportCollector collector = new ReportCollector();
        Bundle metaData = new Bundle();
        metaData.putString("crash_hunter_url", collector.getUrl());
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        CrashHunterService.init(activity, new ApdServiceInitParams("example-app-key", new JSONObject().put("crash_log_level", "all")));
        CrashHunterService.recordNonFatal(new RuntimeException("example", new IllegalStateException("cause")));
        // poll gives null if nothing arrives within 3 s, which then prints as null.
        System.out.println("collector received: " + collector.poll(3000));

        // Level none stops the service before the collector goes away.
        CrashHunterService.applyConfig(activity, new JSONObject().put("crash_log_level", "none"));
        collector.stop();
    }
}
