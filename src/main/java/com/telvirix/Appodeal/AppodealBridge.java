/*
 * Connects the Appodeal SDK to native code through JNI in both directions. Native code calls the
 * public static methods, which post SDK work (initialisation, showing and hiding ads) to the UI
 * thread of the activity given to initBridge. SDK events arrive in three static callback objects,
 * which log them and hand them to native methods, again on the UI thread. initBridge must come
 * first, then init, then any show or hide call. Events for failed shows and expired ads are only
 * logged and never reach native code.
 */
package com.telvirix.Appodeal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;

import java.lang.ref.WeakReference;

public class AppodealBridge {
    private static final String TAG = "Appodeal";

    /**
     * Implemented on the native side. They are only ever called from runnables passed to
     * runOnUiThread, so native code receives every event on the main thread.
     */
    private native static void onInterstitialLoaded(boolean precache);
    private native static void onInterstitialFailedToLoad();
    private native static void onInterstitialShown();
    private native static void onInterstitialClicked();
    private native static void onInterstitialClosed();

    private native static void onRewardedVideoLoaded(boolean precache);
    private native static void onRewardedVideoFailedToLoad();
    private native static void onRewardedVideoShown();
    /**
     * Carries the reward amount and name reported by the SDK when a rewarded video completes.
     */
    private native static void onRewardedVideoFinished(final double amount, final String name);
    private native static void onRewardedVideoClosed(final boolean finished);

    /**
     * The banner height from the SDK is passed on so native code can reserve room for it.
     */
    private native static void onBannerLoaded(final int height, final boolean precache);
    private native static void onBannerFailedToLoad();
    private native static void onBannerShown();
    private native static void onBannerClicked();

    /**
     * Held weakly so the bridge does not keep the activity alive. initBridge must run before init,
     * any show or hide call, or any forwarded callback, because all of them dereference it. Once the
     * activity is collected, forwarded callbacks go through the main looper instead.
     */
    private static WeakReference<Activity> s_activity;
    /**
     * The interstitial callbacks forward load, failure, shown, clicked and closed. Show-failed and
     * expired are only logged.
     */
    private static InterstitialCallbacks s_interstitialCallbacks = new InterstitialCallbacks() {
        @Override public void onInterstitialLoaded(final boolean isPrecache) { Log.d(TAG, "onInterstitialLoaded"); runOnUiThread(new Runnable() { @Override public void run() { AppodealBridge.onInterstitialLoaded(isPrecache); } }); }
        @Override public void onInterstitialFailedToLoad()                   { Log.d(TAG, "onInterstitialFailedToLoad"); runOnUiThread(new Runnable() { @Override public void run() { AppodealBridge.onInterstitialFailedToLoad(); } }); }
        @Override public void onInterstitialShown()                          { Log.d(TAG, "onInterstitialShown"); runOnUiThread(new Runnable() { @Override public void run() { AppodealBridge.onInterstitialShown(); } }); }
        @Override public void onInterstitialShowFailed()                     { Log.d(TAG, "onInterstitialShowFailed"); }
        @Override public void onInterstitialClicked()                        { Log.d(TAG, "onInterstitialClicked"); runOnUiThread(new Runnable() { @Override public void run() { AppodealBridge.onInterstitialClicked(); } }); }
        @Override public void onInterstitialClosed()                         { Log.d(TAG, "onInterstitialClosed"); runOnUiThread(new Runnable() { @Override public void run() { AppodealBridge.onInterstitialClosed(); } }); }
        @Override public void onInterstitialExpired()                        { Log.d(TAG, "onInterstitialExpired"); }
    };
    /**
     * The rewarded callbacks forward all events except show-failed and expired, which are only
     * logged, and clicked, which is neither logged nor forwarded.
     */
    private static RewardedVideoCallbacks s_rewardedVideoCallbacks = new RewardedVideoCallbacks() {
        @Override public void onRewardedVideoLoaded(final boolean isPrecache)          { Log.d(TAG, "onRewardedVideoLoaded"); runOnUiThread(new Runnable() { @Override public void run() { AppodealBridge.onRewardedVideoLoaded(isPrecache); } }); }
        @Override public void onRewardedVideoFailedToLoad()                            { Log.d(TAG, "onRewardedVideoFailedToLoad"); runOnUiThread(new Runnable() { @Override public void run() { AppodealBridge.onRewardedVideoFailedToLoad(); } }); }
        @Override public void onRewardedVideoShown()                                   { Log.d(TAG, "onRewardedVideoShown"); runOnUiThread(new Runnable() { @Override public void run() { AppodealBridge.onRewardedVideoShown(); } }); }
        @Override public void onRewardedVideoShowFailed()                              { Log.d(TAG, "onRewardedVideoShowFailed"); }
        @Override public void onRewardedVideoFinished(final double amount, final String name) { Log.d(TAG, "onRewardedVideoFinished"); runOnUiThread(new Runnable() { @Override public void run() { AppodealBridge.onRewardedVideoFinished(amount, name); } }); }
        @Override public void onRewardedVideoClosed(final boolean finished)           { Log.d(TAG, "onRewardedVideoClosed"); runOnUiThread(new Runnable() { @Override public void run() { AppodealBridge.onRewardedVideoClosed(finished); } }); }
        @Override public void onRewardedVideoExpired()                                 { Log.d(TAG, "onRewardedVideoExpired"); }
        @Override public void onRewardedVideoClicked() { }
    };
    /**
     * The banner callbacks forward loaded, failed, shown and clicked. Show-failed and expired are
     * only logged.
     */
    private static BannerCallbacks s_bannerCallbacks = new BannerCallbacks() {
        @Override public void onBannerLoaded(final int height, final boolean isPrecache) { Log.d(TAG, "onBannerLoaded"); runOnUiThread(new Runnable() { @Override public void run() { AppodealBridge.onBannerLoaded(height, isPrecache); } }); }
        @Override public void onBannerFailedToLoad()                                { Log.d(TAG, "onBannerFailedToLoad"); runOnUiThread(new Runnable() { @Override public void run() { AppodealBridge.onBannerFailedToLoad(); } }); }
        @Override public void onBannerShown()                                       { Log.d(TAG, "onBannerShown"); runOnUiThread(new Runnable() { @Override public void run() { AppodealBridge.onBannerShown(); } }); }
        @Override public void onBannerShowFailed()                                  { Log.d(TAG, "onBannerShowFailed"); }
        @Override public void onBannerClicked()                                     { Log.d(TAG, "onBannerClicked"); runOnUiThread(new Runnable() { @Override public void run() { AppodealBridge.onBannerClicked(); } }); }
        @Override public void onBannerExpired()                                     { Log.d(TAG, "onBannerExpired"); }
    };

    /**
     * Activity.runOnUiThread runs the task at once if the caller is already on the UI thread and
     * queues it otherwise. The main-looper Handler always queues, so ordering can differ once the
     * activity is gone. Calling this before initBridge throws NullPointerException because
     * s_activity is still null.
     */
    private static void runOnUiThread(Runnable runnable) {
        Activity activity = s_activity.get();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void initBridge(final Activity activity) {
        Log.v(TAG, "initBridge() is called...");
        s_activity = new WeakReference<Activity>(activity);
    }

    public static void init(final String key) {
        // A bit mask of the three ad types. The runnable captures it, and the same mask drives
        // both initialize and auto-caching.
        int adTypes = Appodeal.BANNER | Appodeal.INTERSTITIAL | Appodeal.REWARDED_VIDEO;
        Log.v(TAG, "init() is called...");
        // Callbacks are registered before initialize, so the SDK has them from the start of
        // initialisation. s_activity is read again inside run, so it is the activity held at run
        // time.
        s_activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Appodeal.disableLocationPermissionCheck();
                Appodeal.setInterstitialCallbacks(s_interstitialCallbacks);
                Appodeal.setRewardedVideoCallbacks(s_rewardedVideoCallbacks);
                Appodeal.setBannerCallbacks(s_bannerCallbacks);
                Appodeal.initialize(s_activity.get(), key, adTypes);
                Appodeal.setSmartBanners(true);
                Appodeal.setAutoCache(adTypes, true);
            }
        });
    }

    public static void showInterstitial() {
        Log.v(TAG, "showInterstitial() is called...");
        s_activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When nothing is loaded the call only logs. Native code gets no callback telling
                // it the show did not happen.
                if(Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                    Appodeal.show(s_activity.get(), Appodeal.INTERSTITIAL);
                } else {
                    Log.v(TAG, "interstitial is not available...");
                }
            }
        });
    }

    public static void showRewardedVideo() {
        Log.v(TAG, "showRewardedVideo() is called...");
        s_activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
                    Appodeal.show(s_activity.get(), Appodeal.REWARDED_VIDEO);
                } else {
                    Log.v(TAG, "rewarded video is not available...");
                }
            }
        });
    }

    public static void showBanner(final int position) {
        Log.v(TAG, "showBanner() is called...");
        s_activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only 1 selects the bottom position. Any other value, such as 0 or 2, shows the
                // banner at the top.
                if(position==1) {
                    Appodeal.show(s_activity.get(), Appodeal.BANNER_BOTTOM);
                } else {
                    Appodeal.show(s_activity.get(), Appodeal.BANNER_TOP);
                }
            }
        });
    }

    public static void hideBanner() {
        Log.v(TAG, "hideBanner() is called...");
        s_activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The general BANNER type is hidden, which covers a banner shown at either
                // position.
                Appodeal.hide(s_activity.get(), Appodeal.BANNER);
            }
        });
    }
}
