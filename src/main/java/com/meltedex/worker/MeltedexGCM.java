package com.meltedex.worker;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Helper class to support GoogleCloudMessaging 
 * It assists in posting GCM token to the server
 * 
 */
class MeltedexGCM {
	/**
	 * Static state here belongs to the most recent onRegisterGCM call and is shared by every
	 * registration.
	 */
	private static Meltedex _delegate;
    
    static final private int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Sub class instantiation of a GoogleCloudMessaging service
     */
    static private GoogleCloudMessaging gcm;
    /**
     * Google provided regisration id
     */
    static private String regid;
    /**
     * current Android Context
     */
    private static Context context;

    /**
     * Initiates registration with Google Cloud Messaging service
     * @param context current Android Context
     * @param senderId is the GCM senderId an application registration request
     * @param meltedex delegate that posts the registration id
     */
    static void onRegisterGCM(Context context, String senderId, Meltedex meltedex) {
    	_delegate = meltedex;
    	MeltedexGCM.context = context;
        // Without Play Services nothing is registered, and a user-fixable problem shows a dialog
        // instead.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = PrefsStore.getRegistrationId(context);

            // A stored id skips registration, so the token is only posted to the server when a new
            // id is obtained.
            if (regid == null) {
                registerInBackground(senderId);
            }
        } else {
            Logger.debug("No valid Google Play Services APK found.");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private static boolean checkPlayServices() {
    	try{
    		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    // The cast requires the context passed in to be an Activity.
                    GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)context,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show(); 
                } else {
                	Logger.error("This device is not supported.");
                }
                return false;
            }
            return true;
    	}catch(NoClassDefFoundError e){
    		e.printStackTrace();
    		return false;
    	}
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID in the Preference Store
     */
    private static void registerInBackground(String senderId) {
        new AsyncTask<String, Void, Void>() {
             
            @Override
            protected Void doInBackground(String... params) {
                String senderId = params[0];
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register(senderId);

                    Logger.debug(regid);
                    // The token is posted before it is stored, so a failed store only means
                    // another registration next time.
                    sendRegistrationIdToBackend(regid);

                    // Persist the regID - no need to register again.
                    PrefsStore.storeRegistrationId(context, regid);
                } catch (IOException ex) {
                	ex.printStackTrace();
                }
                return null;
            }

        }.execute(senderId, null, null);
    }

    /**
     * Passes the registration ID to the delegate, which posts it to the server.
     */
    private static void sendRegistrationIdToBackend(String registrationId) {
    	if(_delegate != null){
    		_delegate.postPushNotificationToken(registrationId);
    	}
    }
}
