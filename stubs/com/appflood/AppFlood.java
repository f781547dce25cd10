// Stand-in for the AppFlood SDK (an ad service, not rebuilt): lifecycle calls do nothing.
package com.appflood;

import android.content.Context;

public class AppFlood {
    /**
     * Empty here; the real SDK initializes itself.
     */
    public static void initialize(Context context, String appKey, String secretKey, int adType) {
    }

    public static void destroy() {
    }
}
