package com.meltedex.worker;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Intent Service class for Meltedex GCM
 * It is responsible for showing Alert Messages received from GCM (Google Cloud Messaging)
 *
 */
public class MeltedexGCMIntentService extends IntentService {

    NotificationCompat.Builder builder;
    
	private NotificationManager mNotificationManager;
    
    public MeltedexGCMIntentService() {
        super("MeltedexGCMIntentService");
    }
    
    

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // A message with no extras is ignored, but the wake lock is still released below.
        if (extras != null) {
            /**
             * Filter messages based on message type and ignore any message
             * types that are not handled here.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString());
                
            // If it is a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Only the "alert" extra is shown, and an empty alert posts nothing.
                String message = extras.getString("alert");
                if(message!=null && message.length()>0){
                    // Post notification of received message.
                    sendNotification(message);
                }
                Logger.debug("Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        MeltedexGCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    //Put the message into a notification and post it.
    private void sendNotification(String msg) {

		String packageName = this.getPackageName();
		// An icon id of 0 is left in place if the package lookup fails.
		int iconID = 0;
		try {
			ApplicationInfo ai = this.getPackageManager().getApplicationInfo(
					packageName, 0);
			iconID = ai.icon; // default icon
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Tapping the notification opens the host app's launch activity and clears the activities
		// above it.
		Intent notificationIntent = this.getPackageManager()
				.getLaunchIntentForPackage(packageName);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		String title = DeviceUtils.getApplicationName(this);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(iconID).setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg).setAutoCancel(true).setSound(soundUri);
		mBuilder.setContentIntent(contentIntent);
		// Always using id 0 means each new notification replaces the one before.
		mNotificationManager.notify(0, mBuilder.build());

	}
}
