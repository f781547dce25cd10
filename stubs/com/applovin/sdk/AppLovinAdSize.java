// Stand-in for the AppLovin SDK (an ad service, not rebuilt): the ad sizes.
package com.applovin.sdk;

public class AppLovinAdSize {
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();
}
