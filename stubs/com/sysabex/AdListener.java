// Stand-in for the ad network's AdListener (an ad service, not rebuilt): the events of an ad.
package com.sysabex;

public interface AdListener {
    void onAdLoaded();

    void onAdFailed();

    void onAdClosed();

    void onAdCached();

    void onAdClicked();
}
