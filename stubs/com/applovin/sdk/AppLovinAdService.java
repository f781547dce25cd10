// Stand-in for the AppLovin SDK (an ad service, not rebuilt): loading gives an ad at once.
package com.applovin.sdk;

public class AppLovinAdService {
    /**
     * Answers at once; the real load is asynchronous.
     */
    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        listener.adReceived(new AppLovinAd());
    }
}
