/*
 * Started service that, for each start command, sets a boolean flag in private shared preferences
 * and asks an AdController for the intent's zone id to load a re-engagement ad. It then releases
 * AdWakeLock and stops itself for that start id. The lock is released on every path, including
 * errors.
 */
package com.sysabex;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

public class ReEngagementService extends Service
{	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is refused, so the service is only driven through start commands.
		return null;
	}
	
	private void handleIntent(Intent intent)
	{	
		if (intent != null)
		{		
			try {
				Bundle extras = intent.getExtras();
				String zoneId = extras.getString(AdWakeLock.decode(""));
				AdLog.d("", AdJSInterface.decode("") + zoneId);			
				SharedPreferences sp = getApplicationContext().getSharedPreferences(AdWakeLock.decode(""), Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(AdJSInterface.decode(""), true);
				AdUtils.apply(editor);
				
				AdController adController = new AdController(getApplicationContext(), zoneId);		
				adController.loadReEngagement();	
				
			} catch (Exception e) {
				// An Exception such as null extras is dropped after the release; any other
				// Throwable is released and rethrown.
				AdWakeLock.release();
				return;
			} catch (Throwable e) {
				AdWakeLock.release();
				throw e;
			}
		}
		
		AdWakeLock.release();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{	
		handleIntent(intent);
		// stopSelf(startId) stops only if no newer start arrived; START_STICKY restarts can
		// deliver a null intent, which handleIntent meets by only releasing the lock.
		stopSelf(startId);
		return START_STICKY;
	}
}
