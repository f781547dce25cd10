/*
 * Keeps SDK state in one private SharedPreferences file: install state, tournament id, live flag,
 * button label, arbitrary string pairs and a registration id. Every accessor first calls
 * initPrefs, which creates the shared instance on first use from the context it is given. Writes
 * use commit, so each save is synchronous. The registration id is stored with the app version code
 * and SDK level, and is returned only while both still match the current values.
 */
package com.meltedex.worker;

import android.content.Context;
import android.content.SharedPreferences;

class PrefsStore {

    private static final String PROPERTY_APP_VERSION = "meltedex_appVersion";
    private static final String PROPERTY_OS_VERSION = "meltedex_osVersion";
    private static final String PROPERTY_REG_ID = "meltedex_registration_id";

    /**
     * Shared by all calls and created once, from the first context passed in; later contexts are
     * only used for the version lookups.
     */
    private static SharedPreferences prefs;

    static void saveInstallState(Context context, String installState) {
        initPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Install state lives under the key "bbbbbb"; getInstallState reads it back, null when
        // never saved.
        editor.putString("bbbbbb", installState);
        editor.commit();
    }

    static String getInstallState(Context context) {
        initPrefs(context);
        return prefs.getString("bbbbbb", null);
    }

    /**
     * Tournament id lives under the key "aaaaa"; null until saveTournamentId runs.
     */
    static String getTournamentId(Context context) {
        initPrefs(context);
        return prefs.getString("aaaaa", null);
    }

    static void saveTournamentId(Context context, String tournamentId) {
        initPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("aaaaa", tournamentId);
        editor.commit();

    }

    /**
     * Defaults to false before any status has been saved.
     */
    static boolean isTournamentLive(Context context) {
        initPrefs(context);
        return prefs.getBoolean("ffff", false);
    }

    static void setTournamentStatus(Context context, boolean status) {
        initPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ffff", status);
        editor.commit();
    }

    /**
     * Stores the id together with the current version code and SDK level so getRegistrationId can
     * invalidate it after an app or OS update.
     */
    static void storeRegistrationId(Context context, String regId) {
        initPrefs(context);
        int appVersion = DeviceUtils.getAppVersion(context);
        Logger.debug("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putInt(PROPERTY_OS_VERSION, DeviceUtils.getSdkVersion());
        editor.commit();
    }

    /**
     * Returns null when the stored app version or SDK level differs from the current one: saved on
     * version 12 and read on 13 gives null. Without a saved id both stored versions read back as
     * Integer.MIN_VALUE, so that case gives null too.
     */
    static String getRegistrationId(Context context) {
        initPrefs(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId == null) {
            Logger.debug("Registration not found.");
            return null;
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                Integer.MIN_VALUE);
        int currentVersion = DeviceUtils.getAppVersion(context);

        int registeredOSVersion = prefs.getInt(PROPERTY_OS_VERSION,
                Integer.MIN_VALUE);
        int currentOSVersion = DeviceUtils.getSdkVersion();

        if (registeredVersion != currentVersion) {
            Logger.debug("App version changed.");
            return null;
        } else if (registeredOSVersion != currentOSVersion) {
            Logger.debug("OS version changed.");
            return null;
        }
        return registrationId;

    }

    /**
     * Written under "Meltedex_button" by the same commit path as the other setters.
     */
    static void saveButtonLabel(String buttonText, Context context) {
        initPrefs(context);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("Meltedex_button", buttonText);
        prefEditor.commit();
    }

    static void save(Context context, String k, String v) {
        initPrefs(context);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(k, v);
        prefEditor.commit();
    }

    static String get(Context context, String k) {
        initPrefs(context);
        return prefs.getString(k, null);
    }

    /**
     * Checked twice, the second time under the class lock, so two threads starting together still
     * create a single instance.
     */
    private static void initPrefs(Context context) {
        if (prefs == null) {
            synchronized (PrefsStore.class) {
                if (prefs == null)
                    prefs = context.getSharedPreferences("meltedex_master",
                            Context.MODE_PRIVATE);
            }
        }
    }

}
