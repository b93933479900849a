/*
 * Each @Implementation takes the place of the AppodealBridge native method with the same signature
 * and turns the call into a string with its arguments, such as onBannerLoaded(50, false). Tests
 * compare the whole calls list, so both order and count matter.
 */
package com.telvirix.Appodeal;

import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's native code: records and prints each native call, marking those off the
 * main thread. Used with @Config(instrumentedPackages = "com.telvirix.Appodeal", shadows = ...).
 */
@Implements(AppodealBridge.class)
public class ShadowAppodealBridge {
    /**
     * Shared by every test in the JVM, so each test clears it before use.
     */
    public static final List<String> calls = new ArrayList<>();

    private static void record(String call) {
        // Looper.myLooper is null on a thread without a looper, so such calls also get the suffix;
        // a test checks for its absence to show delivery on the main thread.
        String entry = Looper.myLooper() == Looper.getMainLooper() ? call : call + " off the main thread";
        System.out.println("native <- " + entry);
        calls.add(entry);
    }

    /**
     * Robolectric runs these bodies in place of the native methods, which have no Java body of
     * their own.
     */
    @Implementation protected static void onInterstitialLoaded(boolean precache) { record("onInterstitialLoaded(" + precache + ")"); }
    @Implementation protected static void onInterstitialFailedToLoad() { record("onInterstitialFailedToLoad()"); }
    @Implementation protected static void onInterstitialShown() { record("onInterstitialShown()"); }
    @Implementation protected static void onInterstitialClicked() { record("onInterstitialClicked()"); }
    @Implementation protected static void onInterstitialClosed() { record("onInterstitialClosed()"); }

    @Implementation protected static void onRewardedVideoLoaded(boolean precache) { record("onRewardedVideoLoaded(" + precache + ")"); }
    @Implementation protected static void onRewardedVideoFailedToLoad() { record("onRewardedVideoFailedToLoad()"); }
    @Implementation protected static void onRewardedVideoShown() { record("onRewardedVideoShown()"); }
    /**
     * A double prints with a decimal point, so a reward of 1 is recorded as 1.0.
     */
    @Implementation protected static void onRewardedVideoFinished(double amount, String name) { record("onRewardedVideoFinished(" + amount + ", " + name + ")"); }
    @Implementation protected static void onRewardedVideoClosed(boolean finished) { record("onRewardedVideoClosed(" + finished + ")"); }

    @Implementation protected static void onBannerLoaded(int height, boolean precache) { record("onBannerLoaded(" + height + ", " + precache + ")"); }
    @Implementation protected static void onBannerFailedToLoad() { record("onBannerFailedToLoad()"); }
    @Implementation protected static void onBannerShown() { record("onBannerShown()"); }
    @Implementation protected static void onBannerClicked() { record("onBannerClicked()"); }
}
