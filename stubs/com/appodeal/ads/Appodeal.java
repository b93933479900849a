// Stand-in for the ad SDK: it fetches and shows no ads. Each type that setAutoCache caches is
// "loaded" at once when the app key is not empty and fails to load when it is; show and hide
// answer through the registered callbacks as the SDK would. Every call is logged.
package com.appodeal.ads;

import android.app.Activity;
import android.util.Log;

public class Appodeal {
    private static final String TAG = "AppodealStandIn";

    public static final int INTERSTITIAL = 3;
    public static final int BANNER = 4;
    public static final int BANNER_BOTTOM = 8;
    public static final int BANNER_TOP = 16;
    public static final int REWARDED_VIDEO = 128;

    private static final int BANNER_HEIGHT = 50;

    private static InterstitialCallbacks interstitialCallbacks;
    private static RewardedVideoCallbacks rewardedVideoCallbacks;
    private static BannerCallbacks bannerCallbacks;
    private static String appKey;
    private static int initializedTypes;
    private static int cachedTypes;
    private static int shownBanner;

    public static void disableLocationPermissionCheck() {
        Log.d(TAG, "disableLocationPermissionCheck()");
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        Log.d(TAG, "setInterstitialCallbacks()");
        interstitialCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        Log.d(TAG, "setRewardedVideoCallbacks()");
        rewardedVideoCallbacks = callbacks;
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
        Log.d(TAG, "setBannerCallbacks()");
        bannerCallbacks = callbacks;
    }

    /**
     * The activity is ignored and nothing starts loading, unlike the Appodeal SDK, which uses the
     * activity and begins fetching ads.
     */
    public static void initialize(Activity activity, String key, int adTypes) {
        Log.d(TAG, "initialize(" + key + ", " + adTypes + ")");
        appKey = key;
        initializedTypes = adTypes;
        cachedTypes = 0;
    }

    public static void setSmartBanners(boolean enabled) {
        Log.d(TAG, "setSmartBanners(" + enabled + ")");
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
        Log.d(TAG, "setAutoCache(" + adTypes + ", " + autoCache + ")");
        if (!autoCache) {
            return;
        }
        int types = adTypes & initializedTypes;
        boolean loads = appKey != null && !appKey.isEmpty();
        if (loads) {
            cachedTypes |= types;
        }
        // These callbacks run on the caller's thread inside setAutoCache; the Appodeal SDK calls
        // back later, after its network requests.
        if ((types & INTERSTITIAL) == INTERSTITIAL) {
            if (loads) interstitialCallbacks.onInterstitialLoaded(false); else interstitialCallbacks.onInterstitialFailedToLoad();
        }
        if ((types & REWARDED_VIDEO) == REWARDED_VIDEO) {
            if (loads) rewardedVideoCallbacks.onRewardedVideoLoaded(false); else rewardedVideoCallbacks.onRewardedVideoFailedToLoad();
        }
        if ((types & BANNER) == BANNER) {
            if (loads) bannerCallbacks.onBannerLoaded(BANNER_HEIGHT, false); else bannerCallbacks.onBannerFailedToLoad();
        }
    }

    public static boolean isLoaded(int adType) {
        boolean loaded = (cachedTypes & adType) == adType;
        Log.d(TAG, "isLoaded(" + adType + ") = " + loaded);
        return loaded;
    }

    public static void show(Activity activity, int adType) {
        Log.d(TAG, "show(" + adType + ")");
        if (adType == INTERSTITIAL && isLoaded(INTERSTITIAL)) {
            cachedTypes &= ~INTERSTITIAL;
            interstitialCallbacks.onInterstitialShown();
            interstitialCallbacks.onInterstitialClosed();
        } else if (adType == REWARDED_VIDEO && isLoaded(REWARDED_VIDEO)) {
            cachedTypes &= ~REWARDED_VIDEO;
            rewardedVideoCallbacks.onRewardedVideoShown();
            // A fixed reward of 1 named reward, unlike the Appodeal SDK, which passes the amount
            // and currency set up for the placement.
            rewardedVideoCallbacks.onRewardedVideoFinished(1, "reward");
            rewardedVideoCallbacks.onRewardedVideoClosed(true);
        } else if ((adType == BANNER_BOTTOM || adType == BANNER_TOP) && isLoaded(BANNER)) {
            shownBanner = adType;
            bannerCallbacks.onBannerShown();
        }
    }

    public static void hide(Activity activity, int adType) {
        // Only the recorded banner is cleared and no view is removed, unlike the Appodeal SDK,
        // which takes the banner off screen.
        Log.d(TAG, "hide(" + adType + "), shown banner: " + shownBanner);
        if ((adType & BANNER) == BANNER) {
            shownBanner = 0;
        }
    }
}
