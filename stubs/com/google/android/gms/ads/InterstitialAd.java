// Stand-in for Google Mobile Ads' interstitial (not served): loading reports loaded at once,
// showing reports opened, then closed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Reports at once, inside this call; the real one loads over the network and reports later.
     */
    public void loadAd(AdRequest request) {
        loaded = adUnitId != null;
        if (listener != null) {
            if (loaded) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
        }
    }

    public void show() {
        loaded = false;
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
