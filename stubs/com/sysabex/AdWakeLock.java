// Stand-in for the ad network's AdWakeLock (an ad service, not rebuilt): holds no lock and logs
// its release; decode returns its argument unchanged.
package com.sysabex;

public class AdWakeLock {
    public static String decode(String s) {
        return s;
    }

    public static void release() {
        AdLog.d("AdWakeLock", "released");
    }
}
