/*
 * Gathers device and app facts for requests: build and locale values, Android ID, IMEI, account
 * emails, network type, Bluetooth address, version codes, and a numeric status for root, emulator
 * and install source. Three members are native and come from the library loaded in the static
 * block; getApkMd5 and getIv turn their "null" or empty replies into Java null. getRootStatus
 * chains the native root check, RootDetector and an installed-package scan, then combines the
 * outcome with emulator, installer and debuggable checks into one status code. Permission-gated
 * getters return fallback values and log a warning rather than throwing.
 */
package com.meltedex.worker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class DeviceUtils {

    static {
        // Runs at class load, so a missing library surfaces as UnsatisfiedLinkError the first time
        // any DeviceUtils member is used, not only the native ones.
        System.loadLibrary("native");
    }

    /**
     * Passes the app's files directory and its installed APK path to the native getMd5.
     */
    static String getApkMd5(Context context) {
        // Storage Directory + "/" + Apk Path = Final Path
        String storagePath = context.getFilesDir().toString();
        String apkPath = context.getApplicationInfo().sourceDir;
        String md5val = getMd5(storagePath, apkPath);
        // "null" in any letter case and the empty string both become null, so callers only need
        // one null check before omitting the md5 field.
        md5val = "null".equalsIgnoreCase(md5val) ? null : "".equalsIgnoreCase(md5val) ? null : md5val;

        return md5val;
    }

    static String getIv() {
        String iv = getIV();
        // Same normalisation as getApkMd5: "null" or empty from the native side means no IV.
        iv = "null".equalsIgnoreCase(iv) ? null : "".equalsIgnoreCase(iv) ? null : iv;
        return iv;
    }

    /**
     * Each root check runs only when the previous one returned something other than "true", so the
     * package scan is skipped once a cheaper check has found root. Codes: store installs give 2
     * rooted, 3 emulator, 0 neither; other installs give 6, 4, 5 when not debuggable and 8, 9, 7
     * when debuggable. Root outranks emulator, so a rooted emulator from the store is "2".
     * Example: a sideloaded debuggable build on a clean phone returns "7".
     */
    static String getRootStatus(Context context) {
        String rooted = isRooted();
        Logger.debug("root status: after native check: " + rooted);
        if (!Boolean.parseBoolean(rooted)) {
            rooted = RootDetector.hasRootIndicators();
            Logger.debug("root status: after initial 3 checks: " + rooted);
            if (!Boolean.parseBoolean(rooted)) {
                // only if PKG is present return true else false;
                rooted = isXposedInstalled(context);
                Logger.debug("root status: de.robv package exists: " + rooted);
            }
        }

        boolean isEmulator = isRunningOnEmulator();
        boolean isInstalledFromStore = isInstalledFromStore(context);
        String status = null;
        if (isInstalledFromStore) {

            if (Boolean.parseBoolean(rooted)) {
                status = "2";
            } else if (isEmulator) {
                status = "3";
            } else {
                status = "0";
            }

        } else {
            boolean notDebuggable = isNotDebuggable(context);
            if (notDebuggable) {
                if (Boolean.parseBoolean(rooted)) {
                    status = "6";
                } else if (isEmulator) {
                    status = "4";
                } else {
                    status = "5";
                }
            } else {
                if (Boolean.parseBoolean(rooted)) {
                    status = "8";
                } else if (isEmulator) {
                    status = "9";
                } else {
                    status = "7";
                }
            }
        }

        return status;
    }

    /**
     * Heuristics over Build fields; any single match counts as an emulator, and the checks stop at
     * the first group that matches.
     */
    private static boolean isRunningOnEmulator() {
        boolean result = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion");
        if (result)
            return true;
        result |= Build.BRAND.startsWith("generic")
                && Build.DEVICE.startsWith("generic");
        if (result)
            return true;
        result |= "google_sdk".equals(Build.PRODUCT);
        return result;
    }

    /**
     * A null installer, as for an adb or sideloaded install, matches neither name and yields
     * false.
     */
    private static boolean isInstalledFromStore(Context context) {
        String installer = context.getPackageManager()
                .getInstallerPackageName(context.getPackageName());
        boolean isStore = "com.android.vending".equalsIgnoreCase(installer)
                || "com.amazon.venezia".equalsIgnoreCase(installer);
        return isStore;
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The app's own package is always present, so a lookup failure is treated as fatal and
     * rethrown unchecked.
     */
    static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    // False when the app is debuggable or the package info cannot be read.
    private static boolean isNotDebuggable(Context context){
    	boolean notDebuggable = false;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            // Not debuggable only when the FLAG_DEBUGGABLE bit is clear; the default false also
            // covers a failed lookup.
            notDebuggable = (0 == (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
            e.printStackTrace(); 
        }
        
        return notDebuggable;
    }
    
    static int getSdkVersion() {
    	return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Gets device OS version;
     */
    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Gets device Model Name;
     */
    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Gets device manufacturer;
     */
    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * Gets device Default Language;
     */
    public static String getLanguage() {
        String lan = Locale.getDefault().getLanguage();
        return lan;
    }

    /**
     * Gets device Android ID;
     */
    public static String getAndroidId(Context context) {
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return android_id;
    }

    /**
     * Gets email id for device android;
     */
    public static Set<String> getAccountEmails(Context context) {

        // A Set, so an address listed under several accounts appears once; without the permission
        // it stays empty.
        Set<String> emails = new HashSet<String>();

        if (hasPermission(context, "android.permission.GET_ACCOUNTS")) {
            Account[] accounts = AccountManager.get(context).getAccounts();
            for (int i = 0; i < accounts.length; i++) {
                String possibleEmail = accounts[i].name;
                // Only account names shaped like an email address are kept; other account names
                // are skipped.
                if (Patterns.EMAIL_ADDRESS.matcher(possibleEmail).matches()) {
                    emails.add(possibleEmail);
                }
            }
        } else {
            Logger.warn("Permission android.permission.GET_ACCOUNTS: missing in AndroidManifest.xml file.");
        }

        return emails;
    }

    /**
     * Gets Network status of device;
     */
    public static String getNetworkStatus(Context context) {
        // Possible results: "Permission Denied" without the permission, "Network Denied" with no
        // active network, otherwise the type name, with "-" and the subtype appended when the
        // subtype is non-empty, such as "MOBILE-LTE".
        String network = "Permission Denied";
        if (hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            ConnectivityManager cManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cManager.getActiveNetworkInfo() == null) {
                network = "Network Denied";
            } else {
                network = cManager.getActiveNetworkInfo().getTypeName();
                if (cManager.getActiveNetworkInfo().getSubtypeName().length() > 0) {
                    network = network.concat("-"
                            + cManager.getActiveNetworkInfo().getSubtypeName());
                }
                if (network == null)
                    network = "Internet not connected";
            }
        } else {
            Logger.warn("Permission android.permission.ACCESS_NETWORK_STATE: missing in AndroidManifest.xml file.");
        }
        return network;
    }

    /**
     * Check if the calling context has a permission.
     *
     * @param context    The calling context.
     * @param permission The permission.
     * @return true if the permission is granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getAppVersionName(Context context) {
        // Stays the empty string if the package lookup fails.
        String appVersion = "";
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    public static String getBluetoothAddress() {
        // No adapter, as on a device without Bluetooth, yields null.
        BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothadapter != null) {
            return bluetoothadapter.getAddress();
        }
        return null;
    }

    /**
     * Leading zeros are stripped, so "00123" becomes "123"; a missing telephony service or a null
     * device id throws RuntimeException instead of returning null.
     */
    public static String imei(Context context) {

        String imei = null;
        TelephonyManager telephonymanager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonymanager != null) {
            String deviceId = telephonymanager.getDeviceId();
            if (deviceId != null) {
                // trim zeros from the beginning of the IMEI
                imei = deviceId.replaceFirst("^0*", "");
            }
        }
        if (null == imei) {
            throw new RuntimeException("Unable to get imei from device");
        }
        return imei;
    }

    protected static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        // True while connecting as well as when connected; false when no network is active.
        return ni != null && ni.isConnectedOrConnecting();
    }

    private static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // The lookup itself is the test: NameNotFoundException means the package is absent.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private static List<String> allPackageNamesInstalled(Context context) {
        final PackageManager pm = context.getPackageManager();
        // Returns package names only; the metadata flag does not change which packages are listed.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        List<String> lst = new ArrayList<String>();
        for (ApplicationInfo packageInfo : packages) {
            lst.add(packageInfo.packageName);
        }
        return lst;
    }

    /**
     * Returns "true" or "false" as a string so getRootStatus can treat it like the other checks;
     * any package whose name starts with "de.robv" counts.
     */
    private static String isXposedInstalled(Context context) {
        List<String> lst = allPackageNamesInstalled(context);
        String status = "false";
        for (String pkg : lst) {
            if (pkg.startsWith("de.robv")) {
                // xposed installed
                status = "true";
                break;
            }
        }
        return status;
    }

    /**
     * Native root check; its string is read with Boolean.parseBoolean, so anything other than
     * "true" in any letter case means not rooted.
     */
    public native static String isRooted();

    /**
     * Native IV source; read only through getIv, which normalises "null" and empty to null.
     */
    public native static String getIV();

    /**
     * Native digest of the file at the given path; read only through getApkMd5.
     */
    public native static String getMd5(String path, String file);
}
