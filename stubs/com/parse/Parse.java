// Stand-in for the Parse SDK (the hosted service is retired): objects live in memory, in this process.
package com.parse;

import android.content.Context;
import android.util.Log;

public class Parse {
    /**
     * Only logs; the real call sets up the SDK.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
        Log.d("Parse", "initialised for " + applicationId);
    }
}
