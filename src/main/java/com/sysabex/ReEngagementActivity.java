/*
 * Shows a loading dialog while an ad loads for the zone id taken from the launching intent, then
 * starts an activity of this app once the ad fails or is closed. Without extras it skips the ad
 * and starts that activity at once. launchTargetActivity looks up activities in this package that
 * match an intent built from decoded action and category strings, starts one of them and finishes.
 */
package com.sysabex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

public class ReEngagementActivity extends Activity
{
	
	private ProgressDialog loadingDialog;
	
	private void  launchTargetActivity()
	{
		final PackageManager pm = getPackageManager();		
		final Intent mainIntent = new Intent(AdJSInterface.decode(""), null);
		mainIntent.addCategory(AdController.decode(""));
		mainIntent.setPackage(getPackageName());
		// setPackage limits the matches to this app's own activities.
		final List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
				
		AdLog.i("", AdJSInterface.decode("") + pkgAppsList.size());
		
		Class<?> activityClass = null;
		
		// Each match overwrites activityClass, so the last one whose class loads is started; ones
		// that fail to load are skipped.
		for (ResolveInfo resolveInfo : pkgAppsList)
		{			
			try 
			{
				activityClass = Class.forName(resolveInfo.activityInfo.name);
			} 
			catch (Exception e) 
			{
				// Do nothing
			}
		}
		
		// With no loadable match nothing is started, but the activity still finishes.
		if (activityClass != null)
		{
			startActivity(new Intent(ReEngagementActivity.this, activityClass));			
		}
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		
		try {			
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{	
				String zoneId = extras.getString(AdController.decode(""));
				AdLog.d("", AdJSInterface.decode("") + zoneId);
									
				// Indeterminate dialog, dismissed by the loaded, failed and closed callbacks.
				loadingDialog = ProgressDialog.show(this, "", AdController.decode(""), true);
				
				// Load ad
				AdController adController = new AdController(this, zoneId,
						new AdListener() {
							
							@Override
							public void onAdLoaded() {
								// Dismiss dialog
								loadingDialog.dismiss();
							}
							
							@Override
							public void onAdFailed() {
								// Dismiss dialog
								loadingDialog.dismiss();
								
								// Only failure and close move on to the target activity; a loaded
								// ad keeps this activity until the ad is closed.
								launchTargetActivity();
							}
							
							@Override
							public void onAdClosed() {
								// Dismiss dialog
								loadingDialog.dismiss();
								
								launchTargetActivity();
							}
							
							@Override
							public void onAdCached() {
								// Do nothing
								
							}

							@Override
							public void onAdClicked() {
								// Do nothing
								
							}
						});
				
				adController.loadAd();	
				
			} else {
				launchTargetActivity();
			}	
		} catch (Exception e) {
			
		}
	}
}
