// Stand-in for the Chartboost SDK (an ad service, not rebuilt): the events of an interstitial.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate {
    public void didCacheInterstitial(String location) {
    }

    public boolean shouldDisplayInterstitial(String location) {
        return true;
    }

    public void didDisplayInterstitial(String location) {
    }

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
    }
}
