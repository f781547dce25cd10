// Stand-in for the AppLovin SDK (an ad service, not rebuilt): showing only logs.
package com.applovin.adview;

import android.util.Log;

import com.applovin.sdk.AppLovinAd;

public class AppLovinInterstitialAdDialog {
    /**
     * Only logs; the real dialog shows an ad.
     */
    public void show() {
        Log.d("AppLovin", "interstitial shown");
    }

    public void showAndRender(AppLovinAd ad) {
        Log.d("AppLovin", "interstitial shown: " + ad);
    }
}
