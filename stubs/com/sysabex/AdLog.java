// Stand-in for the ad network's AdLog (an ad service, not rebuilt): writes to the Android log.
package com.sysabex;

import android.util.Log;

public class AdLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
