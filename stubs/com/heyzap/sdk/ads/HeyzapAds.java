// Stand-in for the Heyzap SDK (an ad service, not rebuilt): start keeps the status listener.
package com.heyzap.sdk.ads;

import android.app.Activity;

public class HeyzapAds {
    static OnStatusListener listener;

    /**
     * Only keeps the listener; the real call starts the SDK.
     */
    public static void start(String publisherId, Activity activity, int flags, OnStatusListener statusListener) {
        listener = statusListener;
    }

    public interface OnStatusListener {
        void onShow(String tag);

        void onClick(String tag);

        void onHide(String tag);

        void onFailedToShow(String tag);

        void onAvailable(String tag);

        void onFailedToFetch(String tag);

        void onAudioStarted();

        void onAudioFinished();
    }
}
