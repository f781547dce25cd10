package com.meltedex.worker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * MeltedexGCMBroadcastReceiver is a broadcastreceiver registered to receive messages from GCM.
 * this is started when android fires an intent to the application.
 * To handle notifications in the foreground or when the app 
 * is inactive we intercept the GCM messages using MeltedexGCMBroadcastReceiver.
 * This class automatically starts the MeltedexGCMIntentService that displays the Alert message receive from GCM. 
 *
 */
public class MeltedexGCMBroadcastReceiver
        extends WakefulBroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that MeltedexGCMIntentService will handle the intent.
    	// Start the service, keeping the device awake while it is launching.
        ComponentName comp = new ComponentName(context.getPackageName(),
                MeltedexGCMIntentService.class.getName());
        // The component is set on the incoming intent, so the service gets the original GCM
        // extras. It must call completeWakefulIntent to release the wake lock.
        startWakefulService(context, intent.setComponent(comp));
        // Marks the broadcast as handled for any ordered-broadcast sender.
        setResultCode(Activity.RESULT_OK);
    } 
}
