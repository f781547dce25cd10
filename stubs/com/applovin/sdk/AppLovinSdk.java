// Stand-in for the AppLovin SDK (an ad service, not rebuilt): one SDK instance and its ad service.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static AppLovinSdk instance;
    private final AppLovinAdService adService = new AppLovinAdService();

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    /**
     * Does nothing here, unlike the real SDK.
     */
    public void initializeSdk() {
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}
