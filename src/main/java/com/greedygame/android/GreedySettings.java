package com.greedygame.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

public class GreedySettings {

	public static Context context = null;

	// device details sent as headers with every api call
	public static String DeviceID = null;
	public static String DeviceOS = null;
	public static String DeviceName = null;
	public static String DeviceModel = null;

	// the theme offered by the init api
	public static String ThemeId = null;
	public static String Random = null;
	public static String Cover = null;
	public static boolean isForce = false;

	/**
	 * Needs context set first. Fills the device fields sent as API headers.
	 */
	public static void setDevice() {
		DeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		DeviceOS = "Android " + Build.VERSION.RELEASE;
		DeviceName = Build.DEVICE;
		DeviceModel = Build.MODEL;
	}

	/**
	 * Last known location of the device as "latitude,longitude", or "" when there is none
	 */
	public static String getLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are tried, in the order getProviders returns them. The first one
		// with a last known fix wins, even if another has a newer fix.
		for (String provider : lm.getProviders(true)) {
			Location location = lm.getLastKnownLocation(provider);
			if (location != null) {
				return location.getLatitude() + "," + location.getLongitude();
			}
		}
		return "";
	}
}
