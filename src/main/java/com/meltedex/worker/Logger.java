/*
 * Thin wrappers over android.util.Log under one fixed tag: error, warn and info always log, while
 * debug and verbose log only when Config.isLogging equals "true", ignoring case.
 */
package com.meltedex.worker;

import android.util.Log;

class Logger {
    private final static String TAG = "meltedex";

    static void error(String message) {
    	Log.e(TAG, message);
    }

    static void warn(String message) {
    	Log.w(TAG, message);
    }

    static void info(String message) {
    	Log.i(TAG, message);
    }

    // debug and verbose output is switched off
    static void debug(String message) {
        if("true".equalsIgnoreCase(Config.isLogging)){
    	Log.d(TAG, message);
        }
    }

    static void verbose(String message) {
        if("true".equalsIgnoreCase(Config.isLogging)){
    	Log.v(TAG, message);
        }
    }
}
