// Stand-in for the ad network's AdUtils (an ad service, not rebuilt): applies preference edits.
package com.sysabex;

import android.content.SharedPreferences;

public class AdUtils {
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
