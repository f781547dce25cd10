// Stand-in for the AdBuddiz SDK (an ad service, not rebuilt): the events of an ad.
package com.purplebrain.adbuddiz.sdk;

public interface AdBuddizDelegate {
    void didCacheAd();

    void didShowAd();

    void didFailToShowAd(AdBuddizError error);

    void didHideAd();

    void didClick();
}
