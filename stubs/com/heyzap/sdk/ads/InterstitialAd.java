// Stand-in for the Heyzap SDK (an ad service, not rebuilt): fetching reports available at once,
// displaying reports shown, then hidden.
package com.heyzap.sdk.ads;

import android.app.Activity;

public class InterstitialAd {
    private static final String TAG = "default";
    private static boolean available;

    public static boolean isAvailable() {
        return available;
    }

    /**
     * Available at once; the real fetch is asynchronous.
     */
    public static void fetch() {
        available = true;
        if (HeyzapAds.listener != null) {
            HeyzapAds.listener.onAvailable(TAG);
        }
    }

    public static void display(Activity activity) {
        available = false;
        if (HeyzapAds.listener != null) {
            HeyzapAds.listener.onShow(TAG);
            HeyzapAds.listener.onHide(TAG);
        }
    }
}
