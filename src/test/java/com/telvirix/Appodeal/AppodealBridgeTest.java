/*
 * Robolectric tests of AppodealBridge against Appodeal, with ShadowAppodealBridge in place of its
 * native methods so each call to native is recorded in order. setUp clears the record and gives
 * the bridge a fresh activity. initLoaded clears it again after init, so a test sees only the
 * calls it causes.
 */
package com.telvirix.Appodeal;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.appodeal.ads.BannerCallbacks;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * instrumentedPackages lets Robolectric apply a shadow to a class outside the Android framework.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.telvirix.Appodeal", shadows = ShadowAppodealBridge.class)
public class AppodealBridgeTest {

    @Before
    public void setUp() {
        ShadowAppodealBridge.calls.clear();
        AppodealBridge.initBridge(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private void initLoaded() {
        AppodealBridge.init("app-key");
        ShadowAppodealBridge.calls.clear();
    }

    /**
     * Reads the lines Appodeal logs under its tag, so a test can check what the bridge asked the
     * SDK to do.
     */
    private boolean standInLogged(String message) {
        return ShadowLog.getLogsForTag("AppodealStandIn").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void initRegistersCallbacksAndRelaysEachTypeLoaded() {
        AppodealBridge.init("app-key");

        // Each type is reported loaded once, from setAutoCache; 50 is Appodeal's BANNER_HEIGHT.
        assertEquals(asList("onInterstitialLoaded(false)", "onRewardedVideoLoaded(false)", "onBannerLoaded(50, false)"),
                ShadowAppodealBridge.calls);
        // 135 is INTERSTITIAL 3 + BANNER 4 + REWARDED_VIDEO 128.
        assertTrue(standInLogged("initialize(app-key, 135)"));
        assertTrue(standInLogged("setSmartBanners(true)"));
    }

    @Test
    public void withoutLoadedAdsShowsNothing() {
        AppodealBridge.showInterstitial();
        AppodealBridge.init("");
        AppodealBridge.showInterstitial();
        AppodealBridge.showRewardedVideo();

        // The show before init and both shows after an empty-key init reach no native call; only
        // the three load failures do.
        assertEquals(asList("onInterstitialFailedToLoad()", "onRewardedVideoFailedToLoad()", "onBannerFailedToLoad()"),
                ShadowAppodealBridge.calls);
    }

    @Test
    public void showInterstitialRelaysShownAndClosedOnce() {
        initLoaded();
        AppodealBridge.showInterstitial();
        AppodealBridge.showInterstitial();

        // Showing clears the cached interstitial, so the second show finds nothing loaded and adds
        // no call.
        assertEquals(asList("onInterstitialShown()", "onInterstitialClosed()"), ShadowAppodealBridge.calls);
    }

    @Test
    public void showRewardedVideoRelaysShownFinishedAndClosedOnce() {
        initLoaded();
        AppodealBridge.showRewardedVideo();
        AppodealBridge.showRewardedVideo();

        // The reward is Appodeal's fixed 1 named reward, recorded as a double.
        assertEquals(asList("onRewardedVideoShown()", "onRewardedVideoFinished(1.0, reward)", "onRewardedVideoClosed(true)"),
                ShadowAppodealBridge.calls);
    }

    @Test
    public void showBannerPicksBottomOnlyForOne() {
        initLoaded();
        // 1 becomes BANNER_BOTTOM 8, and 0 becomes BANNER_TOP 16.
        AppodealBridge.showBanner(1);
        assertTrue(standInLogged("show(8)"));
        AppodealBridge.showBanner(0);
        assertTrue(standInLogged("show(16)"));

        assertEquals(asList("onBannerShown()", "onBannerShown()"), ShadowAppodealBridge.calls);
    }

    @Test
    public void hideBannerAsksTheSdkToHideIt() {
        initLoaded();
        AppodealBridge.hideBanner();

        // 4 is BANNER; the shown banner is still 0 because initLoaded shows none.
        assertTrue(standInLogged("hide(4), shown banner: 0"));
    }

    @Test
    public void eventsFromOtherThreadsReachNativeOnTheUiThread() throws Exception {
        // Reads the private callbacks the bridge registered, so the test can fire an event from
        // another thread as the SDK may.
        Field field = AppodealBridge.class.getDeclaredField("s_bannerCallbacks");
        field.setAccessible(true);
        BannerCallbacks callbacks = (BannerCallbacks) field.get(null);

        Thread sdkThread = new Thread(callbacks::onBannerClicked);
        sdkThread.start();
        sdkThread.join();
        // Nothing reaches native until the main looper runs, so the bridge posts events there
        // rather than calling at once.
        assertEquals(Collections.emptyList(), ShadowAppodealBridge.calls);

        shadowOf(Looper.getMainLooper()).idle();
        // The entry has no off-thread mark, so the call ran on the main thread.
        assertEquals(asList("onBannerClicked()"), ShadowAppodealBridge.calls);

        // Events still reach native with no activity set.
        AppodealBridge.initBridge(null); // as after the activity is collected
        callbacks.onBannerShown();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("onBannerClicked()", "onBannerShown()"), ShadowAppodealBridge.calls);
    }
}
