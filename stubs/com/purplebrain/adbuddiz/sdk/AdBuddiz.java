// Stand-in for the AdBuddiz SDK (an ad service, not rebuilt): caching reports cached at once,
// showing reports shown, then hidden.
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;

public class AdBuddiz {
    private static AdBuddizDelegate delegate;
    private static boolean ready;

    public static void setPublisherKey(String publisherKey) {
    }

    public static void setDelegate(AdBuddizDelegate adBuddizDelegate) {
        delegate = adBuddizDelegate;
    }

    /**
     * Ready at once; the real SDK downloads ads first.
     */
    public static void cacheAds(Activity activity) {
        ready = true;
        if (delegate != null) {
            delegate.didCacheAd();
        }
    }

    public static boolean isReadyToShowAd(Activity activity) {
        return ready;
    }

    public static void showAd(Activity activity) {
        ready = false;
        if (delegate != null) {
            delegate.didShowAd();
            delegate.didHideAd();
        }
    }
}
