// Stand-in for the Chartboost SDK (an ad service, not rebuilt): caching reports cached at once,
// showing asks the delegate and reports shown; lifecycle calls do nothing.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Libraries.CBLogging;

public class Chartboost {
    private static ChartboostDelegate delegate;

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Log.d("Chartboost", "started with " + appId);
    }

    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /**
     * Reports cached at once; the real SDK loads first.
     */
    public static void cacheInterstitial(String location) {
        if (delegate != null) {
            delegate.didCacheInterstitial(location);
        }
    }

    /**
     * Shows nothing here.
     */
    public static void showInterstitial(String location) {
        if (delegate != null && delegate.shouldDisplayInterstitial(location)) {
            delegate.didDisplayInterstitial(location);
        }
    }
}
