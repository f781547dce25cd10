package com.meltedex.worker;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;

class RootDetector {

    /**
     * Short-circuits on the first positive check; returned as "true" or "false" text.
     */
    static String hasRootIndicators() {
        return String.valueOf(hasTestKeys() || hasSuperuserApk() || hasSuBinary());
    }

    /**
     * Checks if build has test keys.
     *
     * @return true if test-keys found.
     */
    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * Checks if Superuser app exists in system app.
     *
     * @return true if apk exists else false.
     */
    private static boolean hasSuperuserApk() {
        boolean result;
        try {
            File file = new File("/system/app/Superuser.apk");
            result = file.exists();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Runs /system/xbin/which su.
     *
     * @return true if the command could be executed.
     */
    private static boolean hasSuBinary() {

        ShellExecutor shellUtils = new ShellExecutor();
        ArrayList<String> cmdResult = shellUtils.execute(ShellExecutor.SHELL_CMD.check_su_binary);
        // True even when which prints nothing.
        return cmdResult != null; // Non-null means /system/xbin/which could be run.
        // Please always check for root using a number of ways before concluding device is not rooted.
    }
}
