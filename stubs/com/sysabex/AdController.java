// Stand-in for the ad network's AdController (an ad service, not rebuilt): caching reports cached
// at once, loading an ad reports it shown, then closed; decode returns its argument unchanged.
package com.sysabex;

import android.content.Context;

public class AdController {
    private final String zoneId;
    private final AdListener listener;

    public AdController(Context context, String zoneId) {
        this(context, zoneId, null);
    }

    public AdController(Context context, String zoneId, AdListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public static String decode(String s) {
        return s;
    }

    public void loadAd() {
        AdLog.d("AdController", "loadAd " + zoneId);
        if (listener != null) {
            listener.onAdLoaded();
            listener.onAdClosed();
        }
    }

    public void loadAudioAd() {
        loadAd();
    }

    public void loadAdToCache() {
        AdLog.d("AdController", "loadAdToCache " + zoneId);
        if (listener != null) {
            listener.onAdCached();
        }
    }

    public void loadAudioAdToCache() {
        loadAdToCache();
    }

    public void loadReEngagement() {
        AdLog.d("AdController", "loadReEngagement " + zoneId);
    }

    public void destroyAd() {
    }
}
