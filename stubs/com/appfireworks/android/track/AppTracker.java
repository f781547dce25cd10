// Stand-in for the AppTracker SDK (an ad service, not rebuilt): session calls do nothing.
package com.appfireworks.android.track;

import android.content.Context;

import com.appfireworks.android.listener.AppModuleListener;

public class AppTracker {
    /**
     * Empty here; the real SDK starts a session.
     */
    public static void startSession(Context context, String appKey, AppModuleListener listener) {
    }

    public static void closeSession(Context context, boolean endSession) {
    }

    public static void pause(Context context) {
    }

    public static void resume(Context context) {
    }
}
