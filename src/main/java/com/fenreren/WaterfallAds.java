/*
 * Runs an interstitial ad waterfall over several ad SDKs through one shared singleton, configured
 * per app version from Parse. prepare initialises Parse from manifest keys and gives every real
 * network a default weight of 25. onCreate starts a background thread that resolves the device id,
 * loads the Device and Game rows and reads the active Frequency rows; those rows set each
 * network's weight and initialise its SDK on the UI thread. showAd applies the game's occurrence
 * rule and draws a network by weight. SDK callbacks update availability flags, notify the optional
 * delegate, log Impressions rows and re-cache.
 */
package com.fenreren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.appfireworks.android.listener.AppModuleListener;
import com.appfireworks.android.track.AppTracker;
import com.appflood.AppFlood;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.sysabex.AdAudioListener;
import com.sysabex.AdController;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.heyzap.sdk.ads.HeyzapAds;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizDelegate;
import com.purplebrain.adbuddiz.sdk.AdBuddizError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class WaterfallAds 
{
	/**
	 * Each constant carries an int code, and that code is what crosses the delegate calls and the
	 * public showAd(int) and cacheAd(int). Those methods map the code back to a constant by a
	 * linear scan over values(). Random and NullValue are markers, not networks, so they never get
	 * an entry in networkMap.
	 */
	public enum AdNetwork
	{
		Chartboost(0), Heyzap(1), Applovin(2), Admob(3), LeadBoltInterstitial(4), LeadBoltWall(5), LeadBoltAudio(6), LeadBoltAlert(7), 
		AdbuddizAdAlert(8), AppFloodAdAlert(9), Random(10), NullValue(11), AdmobBanner(12);  
		
		public int value;
		
		private AdNetwork(int pValue) 
		{
			this.value = pValue;
		}	
	}
	
	/**
	 * Callers pass these as int codes to showAdmobBannerAd, which compares them against the value
	 * field rather than using the constants directly.
	 */
	enum BannerPosition
	{
		Top(0), Bottom(1), None(2);
		private BannerPosition(int pValue) 
		{
			this.value = pValue;
		}
		private int value;
	}
	
	/**
	 * In showAdmobBannerAd only the code 0 selects the standard banner size; any other code gives
	 * a smart banner.
	 */
	enum BannerAdType
	{
		Banner(0), SmartBanner(1);
		private BannerAdType(int pValue) 
		{
			this.value = pValue;
		}
		private int value;
	}
	
	//--- constants ---
	private static final String TAG = "adnetwork4";
	
	//--- delegate ---
	AdNetworkInterface s_fenreRenDelegate 		= null;

	/**
	 * The Game row matched on package name and version. It stays null until the background thread
	 * has fetched it. Until then showAd does nothing, Chartboost gets no start or stop calls, and
	 * no impressions are logged.
	 */
	private ParseObject m_gameParseObject 		= null;
	/**
	 * The Device row for the advertising or Android id, found or created by the background thread.
	 * Impression and Install rows point at it.
	 */
	private ParseObject m_deviceParseObject 	= null;
	//--- private variables ---
	private int adCounter 						= 0;
	/**
	 * Set when Chartboost reports a cached interstitial and cleared when one is displayed. It
	 * gates the non-forced Chartboost show.
	 */
	private boolean s_chartboostAvailable 	 	= false;
	/**
	 * The activity from the latest onCreate. The SDKs, the UI-thread SDK initialisation and the
	 * banner layout all use it, and the lifecycle methods only log an error while it is null.
	 */
	private Activity s_activity;
	
	
	/**
	 * Written by both the interstitial and the banner initialisers, so whichever Frequency row is
	 * processed last decides the unit the banner uses.
	 */
	private String s_AdmobUnit; 
	private AppLovinSdk s_applovinSDK;
	/**
	 * Holds the AppLovin ad delivered by the load listener in cacheAd. When it is non-null, showAd
	 * renders this ad instead of asking the SDK to fetch one.
	 */
	private AppLovinAd s_applovinCachedAd;
	private AdController s_LeadboltInterstitialSDK;
	private AdController s_LeadboltWallSDK;
	private AdController s_LeadboltAudioSDK;
	private AdController s_LeadboltAlertSDK;
	/**
	 * Each flag turns true in its controller's onAdCached and false in onAdLoaded, which these
	 * listeners treat as the moment the ad is shown.
	 */
	private boolean s_LeadboltInterstitialAvailable = false;
	private boolean s_LeadboltAudioAvailable 		= false; 
	private boolean s_LeadboltWallAvailable 		= false; 
	private boolean s_LeadboltAlertAvailable 		= false; 

	/**
	 * Holds one entry per network except Random and NullValue, built in prepare. Weights are reset
	 * to 0 and refilled from the active Frequency rows, and showAdForSure draws from a copy of its
	 * values.
	 */
	private Map<AdNetwork, NetworkToBeShown> networkMap;
	
	/**
	 * Only the isInstalled flag is kept here; it makes installDevice write a single Install row
	 * per installation.
	 */
	private SharedPreferences sharedpreferences;
	/**
	 * Built lazily by showAdmobBannerAd and rebuilt when the activity changes. Once it exists,
	 * setAdmobBannerPosition and enableBanner act on it.
	 */
	private AdView s_admobBannerView = null;
	private InterstitialAd s_admobInterstitialAd; 

	//----------------------------------------------------------------
	//		SINGLETON
	//----------------------------------------------------------------
	private static WaterfallAds _instance 		= null;
	/**
	 * Returns the existing instance without locking. Only the first callers enter the synchronized
	 * block, and the second null check there stops two racing threads from each creating an
	 * instance.
	 */
	public static WaterfallAds instance() {
		if (_instance != null) {
			return _instance;
		}
		synchronized (WaterfallAds.class) {
			if (_instance == null) {
				_instance = new WaterfallAds();
			}
		}
		return _instance;
	}
	
	private WaterfallAds() {}

	/**
	 * Every call starts another background lookup. prepare must already have initialised Parse and
	 * built networkMap before that thread reaches the frequency step; otherwise the failure is
	 * only printed by the thread's catch block.
	 */
	public void onCreate( Activity activity ) {
		Log.d(TAG, "onCreate called");
		s_activity = activity;
		
		// The preferences object is bound once, so a later onCreate with a new activity keeps
		// reading the same private file.
		if(sharedpreferences == null){
			sharedpreferences = s_activity.getSharedPreferences("FenreRenPreferences", Context.MODE_PRIVATE);
		}
		
		getIdThread(s_activity);
	}
	
	/**
	 * The manifest value must hold at least two comma-separated parts, the Parse application id
	 * and then the client key. For example, " abc , xyz " becomes "abc" and "xyz" after trimming.
	 * Without the value nothing here runs, so Parse stays uninitialised and networkMap stays null.
	 */
	public void prepare(Context c) {
		Log.d(TAG, "prepare called");
		String[] parseKeys = readParseKeys(c);
		if(parseKeys!=null){
			Log.d(TAG, "initialising Parse with id:"+parseKeys[0].trim() );
			Parse.initialize(c, parseKeys[0].trim(), parseKeys[1].trim());  
			// The map is built once, so repeated prepare calls keep the weights already loaded
			// from Parse.
			if (networkMap == null ) {
				networkMap = new HashMap<AdNetwork, NetworkToBeShown>();			
				AdNetwork[] values = AdNetwork.values();
				
				for ( AdNetwork value : values) {
					if (value != AdNetwork.Random && value != AdNetwork.NullValue) {
						networkMap.put(value, new NetworkToBeShown(value, 25, null)); 
					}
				}
			}
			registerForPush(c);
		}
	}
	
	/**
	 * Reads the parseKeys meta-data and splits it on commas, with no trimming here. It returns
	 * null when the package lookup fails, when the key is absent, or when the application has no
	 * meta-data bundle at all. In that last case the resulting NullPointerException is caught and
	 * logged.
	 */
	private String[] readParseKeys(Context c){
		String[] parseKeys = null;
		try {
			ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			String keyString = ai.metaData.getString("parseKeys");
			Log.i(TAG, "Parse keys found in manifest: " + (keyString != null));
			if (keyString != null)
				parseKeys = keyString.split(",");
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Meta data for Parse keys missing in AndroidManifest.xml file!");
		} catch (NullPointerException e) {
			Log.e(TAG, e.toString());
		}
		return parseKeys;
	}
	
	/**
	 * Releases the Chartboost, LeadBolt tracker, three LeadBolt controller and AppFlood resources
	 * tied to the stored activity. It logs an error instead when onCreate has never run.
	 */
	void onDestroy() {
		if ( s_activity == null)
		{
			Log.e(TAG, "activity is not yet initialised!");
		}
		else
		{
			//chartboost
			Chartboost.onDestroy(s_activity);
			
			//leadbolt
			AppTracker.closeSession(s_activity, true);			
			if (s_LeadboltAudioSDK != null) { s_LeadboltAudioSDK.destroyAd(); }
			if (s_LeadboltInterstitialSDK != null) { s_LeadboltInterstitialSDK.destroyAd(); }
			if (s_LeadboltWallSDK != null) { s_LeadboltWallSDK.destroyAd(); }
						
			//AppFlood
			AppFlood.destroy();
		}
	}
	
	void onStart() {
		if ( s_activity == null)
		{
			Log.e(TAG, "activity is not yet initialised!");
		}
		else
		{
			// Chartboost is only started inside its own initialiser, after the game row has
			// loaded, so lifecycle calls are forwarded only once that row exists.
			if (m_gameParseObject!=null) {
				Chartboost.onStart(s_activity);
			}
		}
	}
	
	void onStop() {
		if ( s_activity == null)
		{
			Log.e(TAG, "activity is not yet initialised!");
		}
		else
		{
			if (m_gameParseObject!=null) {
				Chartboost.onStop(s_activity);
			}
		}
	}
	
	/**
	 * Only the LeadBolt tracker session follows pause and resume; the other SDKs get no call here.
	 */
	void onPause() {
		if ( s_activity == null)
		{
			Log.e(TAG, "activity is not yet initialised!");
		}
		else
		{
			AppTracker.pause(s_activity);
		}
	}
	
	void onResume() {
		if ( s_activity == null)
		{
			Log.e(TAG, "activity is not yet initialised!");
		}
		else
		{
			AppTracker.resume(s_activity);
		}
	}

	/**
	 * Called on the UI thread from initAdNetwork after the activity has already started. That is
	 * why it calls Chartboost.onCreate and onStart itself once the delegate is set.
	 */
	private void initializeChartboostSDK(Activity activity, String appId, String appSignature){
		Log.d(TAG, "initialising chartboost with appId: "+appId);
		Chartboost.startWithAppId(activity, appId, appSignature);
		Chartboost.setLoggingLevel(CBLogging.Level.ALL);
		Chartboost.setDelegate(new ChartboostDelegate(){
	        @Override
	        public void didCacheInterstitial( String location )
	        {
	            Log.d(TAG, "didCacheInterstitial" +location);
	            s_chartboostAvailable = true;
	            if(s_fenreRenDelegate!=null) {
                	s_fenreRenDelegate.adLoadedDL(AdNetwork.Chartboost.value);
                }
	        }
	        
	        @Override
	        public boolean shouldDisplayInterstitial( String location )
	        {
	            // Lets the delegate veto a Chartboost interstitial; with no delegate the ad is
	            // always allowed.
	            return s_fenreRenDelegate!= null ? s_fenreRenDelegate.shouldDisplayInterStitialAdDL(): true;
	        }	        
	        @Override
	        public void didDisplayInterstitial( String location )
	        {
	            Log.d(TAG, "didShowInterstitial" +location);
	            s_chartboostAvailable = false;
	            if(s_fenreRenDelegate!=null) {
                	s_fenreRenDelegate.adDisplayedDL(AdNetwork.Chartboost.value);
                }
	            // The impression is logged only when Chartboost reports the display, not when the
	            // waterfall asks for the show.
	            updateImpressionToParsefor(AdNetwork.Chartboost );
	            
	            if(s_fenreRenDelegate!= null) {
       		        if (s_fenreRenDelegate.isAutoCacheDL()) {
       		        	cacheAd(AdNetwork.Chartboost.value);
       		        }
       		    }
	        }
	        
	        @Override
	        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
	        	Log.d(TAG, "Chartboost didFailToLoadInterstitial " +error.toString());
	        }
	        
	    });
		Chartboost.onCreate(activity);
		Chartboost.onStart(activity);
	}
	
	/**
	 * Heyzap reports availability through onAvailable and display through onShow. A replacement ad
	 * is fetched on onHide, after the user dismisses the current one, rather than on show.
	 */
	private void initializeHeyzapSDK(Activity activity, String publisherKey){
		Log.d(TAG, "initialising heyzap with key: "+publisherKey);
		HeyzapAds.start( publisherKey, activity, 8, new HeyzapAds.OnStatusListener() {
		    public void onShow( String tag )
		    {
		    	Log.d(TAG, "Heyzap onShow " +tag );
		    	if(s_fenreRenDelegate!=null) {
                	s_fenreRenDelegate.adDisplayedDL(AdNetwork.Heyzap.value);
                }
		    	updateImpressionToParsefor(AdNetwork.Heyzap); 	
		    }
		    public void onClick( String tag )
		    {
		    	Log.d(TAG, "Heyzap onClick" +tag );
		    }
		    public void onHide( String tag )
		    {
		    	Log.d(TAG, "Heyzap onHide" +tag);
		    	if(s_fenreRenDelegate!= null) {
    		        if (s_fenreRenDelegate.isAutoCacheDL()) {
    		        	cacheAd(AdNetwork.Heyzap.value);
    		        }
    		    }
		    }
		    public void onFailedToShow( String tag )
		    {
		    	Log.d(TAG, "Heyzap onFailedToShow" +tag);		    	
		    }
		    public void onAvailable( String tag )
		    {
		    	Log.d(TAG, "Heyzap onAvailable" +tag );
		    	
		    	if(s_fenreRenDelegate!=null) {
                	s_fenreRenDelegate.adLoadedDL(AdNetwork.Heyzap.value); 
                }
		    }
		    public void onFailedToFetch( String tag )  { 
		    	Log.d(TAG, "Heyzap onFailedToFetch " +tag );
		    }
			public void onAudioStarted() { }
			public void onAudioFinished() { }
		} );
	}
	
	/**
	 * Only stores the unit id. The banner view itself is created on the first showAdmobBannerAd
	 * call.
	 */
	private void initialiseAdmobBannerSDK(String publisherKey){
		Log.d(TAG, "initialising admob banner with key: "+publisherKey);
		s_AdmobUnit = publisherKey;
	}
	
	/**
	 * Creates the interstitial but loads nothing; the first ad arrives when cacheAd(Admob) runs.
	 * The listener reports loads, logs an impression on open and re-caches on close when
	 * auto-caching is on.
	 */
	private void initializeAdmobSDK(Context c, String publisherKey){
		Log.d(TAG, "initialising admob with key: "+publisherKey);
		s_AdmobUnit = publisherKey;
		s_admobInterstitialAd = new InterstitialAd(c);
		s_admobInterstitialAd.setAdUnitId(s_AdmobUnit);
		s_admobInterstitialAd.setAdListener(new AdListener() {
		    @Override
		    public void onAdLoaded() {
		    	Log.d(TAG, "Admob onAdLoaded");
		    	if(s_fenreRenDelegate!=null) {
                	s_fenreRenDelegate.adLoadedDL(AdNetwork.Admob.value);
                }
		    }

		    @Override
		    public void onAdFailedToLoad(int errorCode) {
		      String message = String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode));
		      Log.d(TAG, message);
		    }

		    @Override
		    public void onAdOpened() {
		    	Log.d(TAG, "Admob onAdOpened");
		    	if(s_fenreRenDelegate!=null) {
                	s_fenreRenDelegate.adDisplayedDL(AdNetwork.Admob.value);
                }
		    	updateImpressionToParsefor(AdNetwork.Admob);
		    }

		    @Override
		    public void onAdClosed() {
		      Log.d(TAG, "onAdClosed");
		      if(s_fenreRenDelegate!= null) {
		          if (s_fenreRenDelegate.isAutoCacheDL()) {
		           	cacheAd(AdNetwork.Admob.value);
		          }
		      }
		    }

		    @Override
		    public void onAdLeftApplication() {
		    	Log.d(TAG, "onAdLeftApplication");
		    }

		    // Turns the SDK's error code into a log text. Any code outside the four known request
		    // errors reads as Unknown error.
		    private String getErrorReason(int errorCode) {
			      String errorReason = "";
			      switch(errorCode) {
			        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			          errorReason = "Internal error";
			          break;
			        case AdRequest.ERROR_CODE_INVALID_REQUEST:
			          errorReason = "Invalid request";
			          break;
			        case AdRequest.ERROR_CODE_NETWORK_ERROR:
			          errorReason = "Network Error";
			          break;
			        case AdRequest.ERROR_CODE_NO_FILL:
			          errorReason = "No fill";
			          break;
			        default : errorReason = "Unknown error";
			      }
			      return errorReason;
			    }
		});
	}
	
	/**
	 * The SDK key comes from the manifest, so the Frequency row's adKeys are ignored. No ad is
	 * requested here; s_applovinCachedAd is filled only through cacheAd(Applovin).
	 */
	private void initializeApplovinSDK(Context c){
		Log.d(TAG, "initialising apploving with default key from manifest");
		s_applovinSDK = AppLovinSdk.getInstance(c);
		s_applovinSDK.initializeSdk();
	}
	
	private void initializeAdbuddizSDK(String publisherKey){
		Log.d(TAG, "initialising adbuddiz with key: "+publisherKey);
		AdBuddiz.setPublisherKey(publisherKey);
		// A successful show logs the impression and immediately requests the next ad when
		// auto-caching is on. Failures are only logged.
		AdBuddiz.setDelegate(new AdBuddizDelegate() {
		    public void didCacheAd() {
		    	Log.d(TAG, "AdBuddiz didCacheAd ");
		    	if(s_fenreRenDelegate!=null) {
                	s_fenreRenDelegate.adLoadedDL(AdNetwork.AdbuddizAdAlert.value);
                }
		    }
		    public void didShowAd() {
		    	if(s_fenreRenDelegate!=null) {
                	s_fenreRenDelegate.adDisplayedDL(AdNetwork.AdbuddizAdAlert.value);
                }
		    	updateImpressionToParsefor(AdNetwork.AdbuddizAdAlert); 
		    	if(s_fenreRenDelegate!= null) {
       		        if (s_fenreRenDelegate.isAutoCacheDL()) {
       		         	cacheAd(AdNetwork.AdbuddizAdAlert.value);
       		        }
       		    }
		    }
		    public void didFailToShowAd(AdBuddizError error) {
	        	Log.d(TAG, "AdBuddiz didFailToShowAd " +error.toString());
	        }
		    public void didHideAd() {}
		    public void didClick() {}
		});
	}
	
	/**
	 * The zoneId and adNetwork choose which of the four controllers is built, and every other
	 * controller field is left untouched. A non-null tracker code also starts a tracker session,
	 * so each LeadBolt row in the Frequency table starts one.
	 */
	private void initializeLeadboltSDK(Activity activity,String codeAppTracker, String zoneId, final AdNetwork adNetwork){
		Log.d(TAG, "initialising leadbolt with key: "+codeAppTracker);
		if(codeAppTracker!=null){
			Log.d(TAG, "AppTracker StartSession");
			AppTracker.startSession(activity, codeAppTracker, new AppModuleListener() {
				@Override
				public void onModuleLoaded() {Log.d(TAG, "AppTracker onModuleLoaded");}
					@Override
					public void onModuleFailed() {Log.d(TAG, "AppTracker onModuleFailed");	}
				@Override
				public void onModuleClosed() {Log.d(TAG, "AppTracker onModuleClosed");	}
				@Override
				public void onModuleCached() {Log.d(TAG, "AppTracker onModuleCached");	}
			});
		}
	 	if ( adNetwork == AdNetwork.LeadBoltInterstitial ) {
	 		s_LeadboltInterstitialSDK = new AdController(activity, zoneId, new com.sysabex.AdListener() {
	 			// In this listener onAdLoaded stands for the ad being shown. It clears
	 			// availability, reports the display and logs the impression; onAdCached is the
	 			// real "ready" signal.
	 			public void onAdLoaded() {
	 				s_LeadboltInterstitialAvailable = false;
	 				Log.d(TAG, "Leadbolt interstitial ad shown");
	 				if(s_fenreRenDelegate!=null) {
	                	s_fenreRenDelegate.adDisplayedDL(AdNetwork.LeadBoltInterstitial.value);
	                }
	 				
	 				updateImpressionToParsefor(AdNetwork.LeadBoltInterstitial); 								 				
	 			}
	 			
	 			public void onAdFailed() {
	 				Log.d(TAG, "Leadbolt interstitial ad failed");
	 			}
	 			
	 			@Override
	 			public void onAdClosed() {
	 				Log.d(TAG, "Leadbolt interstitial ad closed");
	 				if(s_fenreRenDelegate!= null) {
	    		        if (s_fenreRenDelegate.isAutoCacheDL()) {
	    		        	cacheAd(AdNetwork.LeadBoltInterstitial.value);
	    		        }
	    		    }
	 			}
	 			
	 			// A click re-caches as well as a close, because either one ends the current
	 			// LeadBolt ad.
	 			@Override
	 			public void onAdClicked() {
	 				Log.d(TAG, "Leadbolt interstitial ad clicked");
	 				if(s_fenreRenDelegate!= null) {
	    		        if (s_fenreRenDelegate.isAutoCacheDL()) {
	    		        	cacheAd(AdNetwork.LeadBoltInterstitial.value);
	    		        }
	    		    }
	 			}
	 			
	 			@Override
	 			public void onAdCached() {
		 			s_LeadboltInterstitialAvailable = true;
	 				Log.d(TAG, "Leadbolt interstitial ad cached");
	 				if(s_fenreRenDelegate!=null) {
	                	s_fenreRenDelegate.adLoadedDL(AdNetwork.LeadBoltInterstitial.value);
	                }
	 			}
	 		});
	 	}
		
	 	if ( adNetwork == AdNetwork.LeadBoltWall ) {
	 		s_LeadboltWallSDK = new AdController(activity, zoneId, new com.sysabex.AdListener() {
	 			public void onAdLoaded() {
		 			s_LeadboltWallAvailable = false;
	 				Log.d(TAG, "Leadbolt wall ad shown");
	 				if(s_fenreRenDelegate!=null) {
	                	s_fenreRenDelegate.adDisplayedDL(AdNetwork.LeadBoltWall.value);
	                }
	 				updateImpressionToParsefor(AdNetwork.LeadBoltWall); 
	 			}
	 			
	 			public void onAdFailed() {
	 				Log.d(TAG, "Leadbolt wall ad failed");
	 			}
	 			
	 			@Override
	 			public void onAdClosed() {
	 				Log.d(TAG, "Leadbolt wall ad closed");
	 				if(s_fenreRenDelegate!= null) {
	    		        if (s_fenreRenDelegate.isAutoCacheDL()) {
	    		        	cacheAd(AdNetwork.LeadBoltWall.value);
	    		        }
	    		    }
	 			}
	 			
	 			@Override
	 			public void onAdClicked() {
	 				Log.d(TAG, "Leadbolt wall ad clicked");
	 				if(s_fenreRenDelegate!= null) {
	    		        if (s_fenreRenDelegate.isAutoCacheDL()) {
	    		        	cacheAd(AdNetwork.LeadBoltWall.value);
	    		        }
	    		    }
	 			}
	 			
	 			@Override
	 			public void onAdCached() {
		 			s_LeadboltWallAvailable = true;
	 				Log.d(TAG, "Leadbolt wall ad cached");
	 				if(s_fenreRenDelegate!=null) {
	                	s_fenreRenDelegate.adLoadedDL(AdNetwork.LeadBoltWall.value);
	                }
	 			}
	 		});
	 	}

	 	if ( adNetwork == AdNetwork.LeadBoltAudio) {
	 		// The audio controller needs the AdAudioListener variant. Its progress and finish
	 		// callbacks are left empty, so only caching, display and close matter.
	 		s_LeadboltAudioSDK = new AdController(activity, zoneId, new AdAudioListener() {
	 			public void onAdLoaded() {
	 				Log.d(TAG, "Leadbolt audio ad shown");
		 			s_LeadboltAudioAvailable = false;
		 			if(s_fenreRenDelegate!=null) {
		 				s_fenreRenDelegate.adDisplayedDL(AdNetwork.LeadBoltAudio.value);
		 			}
	 				updateImpressionToParsefor(AdNetwork.LeadBoltAudio); 
	 			}
	 			
	 			public void onAdFailed() {
	 				Log.d(TAG, "Leadbolt audio ad failed");
	 			}
	 			
	 			@Override
	 			public void onAdClosed() {
	 				if(s_fenreRenDelegate!= null) {
	    		        if (s_fenreRenDelegate.isAutoCacheDL()) {
	    		        	cacheAd(AdNetwork.LeadBoltAudio.value);
	    		        }
	    		    }
	 			}
	 			
	 			@Override
	 			public void onAdClicked() {
	 				if(s_fenreRenDelegate!= null) {
	    		        if (s_fenreRenDelegate.isAutoCacheDL()) {
	    		        	cacheAd(AdNetwork.LeadBoltAudio.value);
	    		        }
	    		    }
	 			}
	 			
	 			@Override
	 			public void onAdCached() {
		 			s_LeadboltAudioAvailable = true;
	 				Log.d(TAG, "Leadbolt audio ad cached");
	 				if(s_fenreRenDelegate!=null) {
	                	s_fenreRenDelegate.adLoadedDL(AdNetwork.LeadBoltAudio.value);
	                }
	 			}

				@Override
				public void onAdProgress() { }

				@Override
				public void onAdFinished() { }
	 		});
	 	}
	 	
	 	if ( adNetwork == AdNetwork.LeadBoltAlert ) {
	 		s_LeadboltAlertSDK = new AdController(activity, zoneId, new com.sysabex.AdListener() {
	 			public void onAdLoaded() {
		 			s_LeadboltAlertAvailable = false;
	 				Log.d(TAG, "Leadbolt Alert ad shown");
	 				if(s_fenreRenDelegate!=null) {
	 					s_fenreRenDelegate.adDisplayedDL(AdNetwork.LeadBoltAlert.value);
	 				}
	 				updateImpressionToParsefor(AdNetwork.LeadBoltAlert); 
	 			}
	 			
	 			public void onAdFailed() {
	 				Log.d(TAG, "Leadbolt Alert ad failed");
	 			}
	 			
	 			@Override
	 			public void onAdClosed() {
	 				Log.d(TAG, "Leadbolt Alert ad closed");
	 				if(s_fenreRenDelegate!= null) {
	    		        if (s_fenreRenDelegate.isAutoCacheDL()) {
	    		        	cacheAd(AdNetwork.LeadBoltAlert.value );
	    		        }
	    		    }
	 			}
	 			
	 			@Override
	 			public void onAdClicked() {
	 				Log.d(TAG, "Leadbolt Alert ad clicked");
	 				if(s_fenreRenDelegate!= null) {
	    		        if (s_fenreRenDelegate.isAutoCacheDL()) {
	    		        	cacheAd(AdNetwork.LeadBoltAlert.value);
	    		        }
	    		    }
	 			}
	 			
	 			@Override
	 			public void onAdCached() {
		 			s_LeadboltAlertAvailable = true;
	 				Log.d(TAG, "Leadbolt Alert ad cached");
	 				if(s_fenreRenDelegate!=null) {
	                	s_fenreRenDelegate.adLoadedDL(AdNetwork.LeadBoltAlert.value);
	                }
	 			}
	 		});
	 	}
	}

	/**
	 * Only registers the keys with AppFlood. This network has no show or cache branch in showAd or
	 * cacheAd, so nothing else here drives it.
	 */
	private void initializeAppFloodSDK(Context c, String appKey, String secret){
		Log.d(TAG, "initialising appflood with appId: "+appKey);
		AppFlood.initialize(c, appKey, secret, 671);
	}
	
	/**
	 * The game's occurrence field decides whether to show. -1 never shows, 0 always shows, and n >
	 * 0 shows on every nth call counting from the first. With occurrence 3, calls 1, 4 and 7 show,
	 * because adCounter starts at 0 and 0 % 3 == 0. Any other negative value shows nothing and
	 * leaves the counter unchanged.
	 */
	public void showAd() {

		Log.d(TAG, "showAd called");
		if ( m_gameParseObject == null)
		{
			Log.e(TAG, "m_gameParseObject hasn't been initialised yet!");
		}
		else
		{
			int occurrence = m_gameParseObject.getInt("occurrence");
			Log.d(TAG, "occurrence: "+occurrence);
			if ( occurrence == -1)
			{
				Log.d(TAG, "ad not to be shown as occurrence=-1");
			}
			else if ( occurrence == 0 )
			{
				showAdForSure();
			}
			else if ( occurrence > 0)
			{
				if ( adCounter % occurrence == 0 )
				{
					showAdForSure();
				}
				adCounter++;
			}
		}
	}

	/**
	 * A weighted draw without replacement over networkMap, working on a copy so removals last only
	 * for this call. Networks whose ad is not ready are re-cached and dropped, and the draw
	 * repeats among the rest. The loop ends once a network reports a show or the remaining weights
	 * sum to 0 or less.
	 */
	private void showAdForSure() 
	{
		
		List<NetworkToBeShown> networksToBeShownThisTime = new ArrayList<NetworkToBeShown>(networkMap.values());
		
		while (true)
		{		
			int totalFreq = 0;
			
			for( NetworkToBeShown n : networksToBeShownThisTime)
			{
				totalFreq += n.m_freq;
			}
			// When every network has weight 0, for example before the Frequency rows load or when
			// none are active, no ad is shown.
			if ( totalFreq <= 0 )
			{
				break;
			}			
			Random r 	= new Random();
			// The pick lies in 1..totalFreq. The next loop walks the cumulative weights, so a
			// network's chance equals its share of the total. With Chartboost 50, Admob 30 and
			// Heyzap 20, a pick of 65 passes 50 and stops at 80, choosing Admob. A weight-0 entry
			// never adds to the sum, so it is never chosen.
			int random 		= r.nextInt( totalFreq ) + 1;
			Log.d(TAG, "random no. = "+random+", total freq = "+totalFreq );
			int freqTraverse = 0;
								
			NetworkToBeShown networkToBeShown = null;
			for( NetworkToBeShown n : networksToBeShownThisTime )
			{
				freqTraverse += n.m_freq;
				if ( freqTraverse >= random )
				{
					networkToBeShown = n;
					break;
				}
			}
			
			Log.d(TAG, "networkToBeShown = "+networkToBeShown );
			if(networkToBeShown!=null){
				// Passing false means only a network with a cached or available ad counts as
				// shown.
				boolean isAdShown = showAd(networkToBeShown.m_adType.value, false);
				if(isAdShown){
					break;
				}else{
					// With no delegate, re-caching is the default; with one, its auto-cache
					// setting decides.
					if(s_fenreRenDelegate==null || s_fenreRenDelegate.isAutoCacheDL()){
						cacheAd(networkToBeShown.m_adType.value);
					}
					networksToBeShownThisTime.remove(networkToBeShown);
				}
			}

		}
	}
	
	/**
	 * Random reaches showAd() through the private overload, so the occurrence rule and the
	 * weighted draw both apply.
	 */
	public void showAnyAd(){
		Log.i(TAG, "showing any ad");
		showAd(AdNetwork.Random.value);
	}
	
	/**
	 * Naming a concrete network forces the show even without a cached ad. Random goes through the
	 * waterfall instead.
	 */
	public void showAd(int adNetworkValue) {
		Log.d(TAG, "ShowAd final called = "+adNetworkValue);
		showAd(adNetworkValue, adNetworkValue != AdNetwork.Random.value);
	}
	
	/**
	 * Returns whether a show was started, not whether the SDK displayed anything; most SDKs report
	 * that later through their callbacks. An int that matches no constant returns false. The
	 * Random branch also returns false, even when the waterfall it runs shows an ad.
	 */
	private boolean showAd(int adNetworkValue, boolean showWithoutCache) {
		boolean adShown=false;
		if  ( adNetworkValue != AdNetwork.Random.value) {
			AdNetwork adNetwork = null;
			AdNetwork[] values = AdNetwork.values();
			for ( AdNetwork value : values) {
	    		if (value.value == adNetworkValue) {
	    			adNetwork = value;
	    			break;
	    		}
			}
			if (adNetwork != null) {
				Log.d(TAG, "Ad network selected: " + adNetwork.name());
				switch ( adNetwork ) {
				
					case Chartboost:
						if (!s_chartboostAvailable && !showWithoutCache){
							break;
						}
						Chartboost.showInterstitial("Leaderboard");
			            adShown=true;
						break;
						
					case Heyzap:
						if (!com.heyzap.sdk.ads.InterstitialAd.isAvailable() && !showWithoutCache){
							break;
						}
			            com.heyzap.sdk.ads.InterstitialAd.display(s_activity);
			            adShown=true;
						break;
						
					case Applovin:
						// Shows only when the SDK exists and there is either a cached ad or a
						// forced show.
						if (s_applovinSDK == null || !(s_applovinCachedAd!=null || showWithoutCache)){
							break;
						}
						AppLovinInterstitialAdDialog adDialog = AppLovinInterstitialAd.create( s_applovinSDK, s_activity );
						if(s_applovinCachedAd!=null){
							adDialog.showAndRender( s_applovinCachedAd );
						}else if(showWithoutCache){
							adDialog.show();
						}
						// This network has no display callback here, so the display report, the
						// impression log and the next load all happen right after the dialog is
						// opened.
						if(s_fenreRenDelegate!=null) {
		                	s_fenreRenDelegate.adDisplayedDL(AdNetwork.Applovin.value);
		                }
						updateImpressionToParsefor(AdNetwork.Applovin);
						cacheAd(AdNetwork.Applovin.value);
			            adShown=true;
						break;
						
					case Admob:// ADMOB INTERSTITIAL
						if (s_admobInterstitialAd == null || !(s_admobInterstitialAd.isLoaded() || showWithoutCache)){
							break;
						}
						s_admobInterstitialAd.show();
			            adShown=true;
						break;
						
					case LeadBoltInterstitial:
						if (s_LeadboltInterstitialSDK == null || !(s_LeadboltInterstitialAvailable || showWithoutCache)){
							break;
						}
						// For LeadBolt, loadAd is the show call; its onAdLoaded callback then
						// records the display.
						s_LeadboltInterstitialSDK.loadAd();
			            adShown=true;
						break;
						
					case LeadBoltWall:
						if (s_LeadboltWallSDK == null || !(s_LeadboltWallAvailable || showWithoutCache)){
							break;
						}
						s_LeadboltWallSDK.loadAd();
			            adShown=true;
						break;
						
					case LeadBoltAudio:
						if (s_LeadboltAudioSDK == null || !(s_LeadboltAudioAvailable || showWithoutCache)){
							break;
						}
		         		s_LeadboltAudioSDK.loadAudioAd();
			            adShown=true;
						break;
						 
					case LeadBoltAlert:
						if (s_LeadboltAlertSDK == null || !(s_LeadboltAlertAvailable || showWithoutCache)){
							break;
						}
						s_LeadboltAlertSDK.loadAd() ; 
			            adShown=true;
						break;
						
					case AdbuddizAdAlert:
						if (!AdBuddiz.isReadyToShowAd(s_activity) && !showWithoutCache){
							break;
						}
						AdBuddiz.showAd(s_activity);
			            adShown=true;
						break;
						
					default:
						// networks without a show path still count as shown
						adShown=true;
						break;
				}
			}			
		}else {
			showAd();
		}
		return adShown;
	}

	/**
	 * The banner unit must have come from an Admob banner or Admob Frequency row; until then the
	 * call only logs. A position code of None keeps the current placement, Top moves the banner
	 * up, and any other code moves it to the bottom. Visibility is set last, so for example (1, 0,
	 * true) builds a standard banner, docks it at the bottom and shows it.
	 */
	void showAdmobBannerAd(int bannerPositionValue, int bannerTypeValue, boolean show){
		Log.d(TAG, "showAdmobBannerAd called: "+show);
		if(s_AdmobUnit == null){
			Log.d(TAG, "admob not initialised yet!");
		}else{
			Activity activity = s_activity;
			// The banner view and its layout are built on the first call and again for a new
			// activity; later calls only reposition it and toggle it.
			if(s_admobBannerView==null || s_admobBannerView.getContext()!=activity){
				s_admobBannerView = new AdView(activity);
				
				if(bannerTypeValue==BannerAdType.Banner.value){
					s_admobBannerView.setAdSize(AdSize.BANNER);
				}else{
					s_admobBannerView.setAdSize(AdSize.SMART_BANNER);
				}

				s_admobBannerView.setAdUnitId(s_AdmobUnit);
				
				// for testing
				String deviceId = "920672FBDBD731ADC72131AC5024CEC5";
				AdRequest adRequest = new AdRequest.Builder().addTestDevice(deviceId).build();
	
				// relative layout for banner ad
				RelativeLayout relativeLayout = new RelativeLayout(activity);
				// layout params to align the banner to top of the screen
				FrameLayout fLayout = (FrameLayout) activity.getWindow().getDecorView().getRootView();
				RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The banner sits in a new RelativeLayout added on top of the window's root frame
				// layout. That parent is what lets setAdmobBannerPosition work through
				// RelativeLayout rules.
				fLayout.addView(relativeLayout);
				adViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				adViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				relativeLayout.addView(s_admobBannerView,adViewParams);
				// The ad starts loading right after the view is attached, before position and
				// visibility are applied below.
				s_admobBannerView.loadAd(adRequest);
				s_admobBannerView.setBackgroundColor(Color.BLACK);
			}
			
			if(bannerPositionValue!=BannerPosition.None.value){
				BannerPosition bannerPosition = bannerPositionValue==BannerPosition.Top.value ? BannerPosition.Top : BannerPosition.Bottom;
				setAdmobBannerPosition(bannerPosition);
			}
			
			enableBanner(show);
		}
	}
	
	/**
	 * Swaps the banner's layout params for ones that center it at the top or bottom of its
	 * RelativeLayout parent. It does nothing before the banner exists.
	 */
	private void setAdmobBannerPosition(BannerPosition bannerPosition) {
		if ( s_admobBannerView != null) {
			if (bannerPosition == BannerPosition.Top) {
				// layout params to align the banner to top of the screen
				RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				adViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				adViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				s_admobBannerView.setLayoutParams(adViewParams);
			} else {
				// layout params to align the banner to bottom of the screen
				RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				adViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				s_admobBannerView.setLayoutParams(adViewParams);
			}
		}
	}
		
	/**
	 * Toggles both the enabled state and the visibility, and writes each only when it differs from
	 * the target. Hiding uses INVISIBLE, so the banner keeps its space. Showing only restores a
	 * view that is INVISIBLE, so a view set to GONE elsewhere stays hidden.
	 */
	void enableBanner(boolean isActive) {
		
		if ( s_admobBannerView != null) {
			if ( isActive ) {
				Log.d(TAG, "showing banner ad");
				if ( !s_admobBannerView.isEnabled()){
					s_admobBannerView.setEnabled(true);
				}
				if ( s_admobBannerView.getVisibility() == View.INVISIBLE) {
					s_admobBannerView.setVisibility(View.VISIBLE);
				}
				
			} else {
				if ( s_admobBannerView.isEnabled()) {
					s_admobBannerView.setEnabled(false);
				}
				if ( s_admobBannerView.getVisibility() != View.INVISIBLE ) {
					s_admobBannerView.setVisibility(View.INVISIBLE);
				}
				Log.d(TAG, "hiding banner ad");
			}
		}
	}
	
	/**
	 * With the Random code, every real network is cached in enum order; the break never fires
	 * because no real network carries Random's code. With a concrete code, only that network is
	 * cached and the scan stops. A code matching nothing caches nothing.
	 */
	void cacheAd(int adNetworkValue) {
		AdNetwork[] values = AdNetwork.values();
		for ( AdNetwork value : values) {
			if (value != AdNetwork.Random && value != AdNetwork.NullValue) {
				if(adNetworkValue == AdNetwork.Random.value || value.value == adNetworkValue){
					cacheAd(value);
					if(value.value == adNetworkValue) {
						break;
					}
				}
			}
		}
	}
	
	/**
	 * NullValue is ignored. Random defers to the int form, which caches every network, and then
	 * falls through to the switch's default branch. Networks without a case, such as AppFlood and
	 * the Admob banner, are no-ops here.
	 */
	private void cacheAd(AdNetwork adNetwork) {
		if ( adNetwork != AdNetwork.NullValue ) {
			
			if ( adNetwork == AdNetwork.Random) {
				cacheAd(adNetwork.value);
			}
			
			Log.d(TAG, "Cache called for" + adNetwork.name());

			switch ( adNetwork )
			{
				case Applovin:
					if (s_applovinSDK != null)
					{
						final AppLovinAdLoadListener adLoadListener = new AppLovinAdLoadListener() {  
							@Override
							public void failedToReceiveAd( int errorCode ) {
								Log.d(TAG, "Applovin Error code "+ errorCode);
							}

							// Storing the ad is what turns later non-forced AppLovin shows on;
							// each successful load replaces the previous one.
							@Override
							public void adReceived(AppLovinAd ad) {
								Log.d(TAG, "Applovin Success  " + ad);
								s_applovinCachedAd = ad;
								if (s_fenreRenDelegate != null) {
									 s_fenreRenDelegate.adLoadedDL(AdNetwork.Applovin.value);
								}
							}
						};		

						s_applovinSDK.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, adLoadListener );
					}
					break;
					
				case LeadBoltInterstitial:
					if (s_LeadboltInterstitialSDK != null) { s_LeadboltInterstitialSDK.loadAdToCache(); }
					break;
					
				case LeadBoltWall:
					if (s_LeadboltWallSDK != null) { s_LeadboltWallSDK.loadAdToCache(); }
					break;
					
				case LeadBoltAudio:
					if (s_LeadboltAudioSDK != null) { s_LeadboltAudioSDK.loadAudioAdToCache(); }
					break;
					
				case LeadBoltAlert:
					if (s_LeadboltAlertSDK != null) { s_LeadboltAlertSDK.loadAdToCache(); }
					break;

				case Chartboost:
					Chartboost.cacheInterstitial("Default");
					break;
				case Heyzap:
					com.heyzap.sdk.ads.InterstitialAd.fetch();
			        break;
				case Admob:// ADMOB Interstitial
					// for testing
					String deviceId = "920672FBDBD731ADC72131AC5024CEC5";
					AdRequest adRequest = new AdRequest.Builder().addTestDevice(deviceId).build();
					if(s_admobInterstitialAd!=null){
						s_admobInterstitialAd.loadAd(adRequest);
					}
			        break;
			    case AdbuddizAdAlert:
			    	AdBuddiz.cacheAds(s_activity); 
			    	break;	    	
			    default:
			    	break;
			}
		}
	}
	

	// ---------------------------------------------------------------
	// Internal functions: Helpers
	// ---------------------------------------------------------------
	private void installDevice(){
		// Writes one Install row linking device and game. The flag is committed only after a
		// successful save, so a failed save is retried on the next launch.
		Log.d(TAG, "Checking install table");
		boolean isInstalled = sharedpreferences.getBoolean("isInstalled", false);
		if(!isInstalled){
			final ParseObject androidGameInstall = new ParseObject("Install");
			androidGameInstall.put("device", m_deviceParseObject);
			androidGameInstall.put("game", m_gameParseObject);
			androidGameInstall.saveInBackground(new SaveCallback(){
			    public void done(ParseException ex){
			         if(ex !=null){
			        	 Log.d(TAG, "saving to install: Parse exception thrown :"+ex.getMessage());
			         }else{
				         Log.d(TAG, "saving to install: Successfuly done");
				         SharedPreferences.Editor sharedPreferencesEditor = sharedpreferences.edit();
				         sharedPreferencesEditor.putBoolean("isInstalled", true);
				         sharedPreferencesEditor.commit();
			         }
			    }
			});
		}
	}
	
	
	/**
	 * Matches Parse network names case-insensitively; for example "admob banner" gives
	 * AdmobBanner. Any unknown name gives NullValue, which has no map entry and which
	 * initAdNetwork ignores.
	 */
	private AdNetwork getAdNetworkTypeFor(String adNetwork){
		return "AdMob".equalsIgnoreCase(adNetwork) ? AdNetwork.Admob
				: "Admob banner".equalsIgnoreCase(adNetwork) ? AdNetwork.AdmobBanner
						: "Chartboost".equalsIgnoreCase(adNetwork) ? AdNetwork.Chartboost
								: "AppLovin".equalsIgnoreCase(adNetwork) ? AdNetwork.Applovin
										: adNetwork.equalsIgnoreCase("HeyZap") ? AdNetwork.Heyzap
												: adNetwork.equalsIgnoreCase("LeadBoltAudio") ? AdNetwork.LeadBoltAudio 
														: adNetwork.equalsIgnoreCase("LeadBoltInterstitial") ? AdNetwork.LeadBoltInterstitial
																: adNetwork.equalsIgnoreCase("LeadBoltWall") ? AdNetwork.LeadBoltWall
																		: adNetwork.equalsIgnoreCase("LeadBoltAlert") ? AdNetwork.LeadBoltAlert
																				: adNetwork.equalsIgnoreCase("AdBuddiz") ? AdNetwork.AdbuddizAdAlert
																						: adNetwork.equalsIgnoreCase("AppFlood") ? AdNetwork.AppFloodAdAlert
																								: AdNetwork.NullValue;
	}
	
	/**
	 * Runs on the background thread, and both find and fetchIfNeeded block on the network. Weights
	 * are zeroed before the query, so a network without an active row drops out of the draw. A row
	 * without adKeys leaves its network at 0 as well.
	 */
	private void setFrequenciesForGame(ParseObject gameObject) throws ParseException {
		
		installDevice();
		
		Log.d(TAG, "Fetching frequencies of various ad networks configured for this game");
		final ParseQuery<ParseObject> adFrequency = new ParseQuery<ParseObject>("Frequency");
		adFrequency.whereEqualTo("game", gameObject);
		adFrequency.whereEqualTo("isActive", true );
		resetInitialFrequencies();
		List<ParseObject> list = adFrequency.find();
		if ( list != null && list.size() > 0) {
			for ( ParseObject row : list ) {
				ParseObject adNetwork = row.getParseObject("adNetwork");
				final String adNetworkName;
				try {
					adNetworkName = adNetwork.fetchIfNeeded().getString("name");
				} catch (ParseException e) {
					// one row that can not be fetched leaves the other rows' networks in the waterfall
					Log.e(TAG, "exception: "+e);
					continue;
				}
				int frequency = row.getInt("frequency");
				final String adKeys = row.getString("adKeys");
				if(adKeys!=null){
					final AdNetwork ad = getAdNetworkTypeFor(adNetworkName);
					// SDK setup needs the UI thread, so it is posted there. The weight below is
					// set at once, which means a network can enter the draw before its SDK exists;
					// the null checks in showAd and cacheAd cover that gap.
					s_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "start: initialise ad network " + adNetworkName);
							initAdNetwork(ad, adKeys);
							Log.d(TAG, "finish: initialise ad network " + adNetworkName);
						}
					});
					
					// When two rows name the same network, the later row's weight and Parse object
					// win, and its SDK is initialised again.
					NetworkToBeShown networkTobeShown = networkMap.get(ad); 
					if ( networkTobeShown != null) {
						networkTobeShown.m_freq = frequency;
						Log.d(TAG, "networkTobeShown.m_freq = " + networkTobeShown.m_freq);
						networkTobeShown.m_adType = ad;
						networkTobeShown.m_AdnetworkParseObject = adNetwork;					
					}
				}else{
					Log.d(TAG, "Can not initialise. Keys missing for ad network: "+adNetworkName);
				}
			}
		}
	}
	
	/**
	 * The adKeys format depends on the network. LeadBolt expects "trackerCode,zoneId", Chartboost
	 * "appId,signature" (trimmed) and AppFlood "key,secret" (untrimmed); these need at least two
	 * comma-separated parts. Heyzap, AdBuddiz and both Admob kinds take the whole string, and
	 * AppLovin ignores it.
	 */
	private void initAdNetwork(AdNetwork ad, String adKeys){
		if ( s_activity == null){
			Log.e(TAG, "activity is not yet initialised!");
		}else {
			switch ( ad ){
				case Heyzap:
					initializeHeyzapSDK( s_activity, adKeys );
					break;
				case LeadBoltInterstitial:
				case LeadBoltWall:
				case LeadBoltAudio:
				case LeadBoltAlert:
					String[] leadboltKeys = adKeys.split(",");
					initializeLeadboltSDK( s_activity, leadboltKeys[0], leadboltKeys[1], ad );
					break;
				case AdbuddizAdAlert:
					initializeAdbuddizSDK( adKeys );
					break;	
				case Applovin:
					initializeApplovinSDK( s_activity );
					break;
				case Admob: // ADMOB INTERSTITIAL
					initializeAdmobSDK( s_activity, adKeys );
					break;
				case Chartboost:
					String[] chartboostKeys = adKeys.split(",");
					initializeChartboostSDK( s_activity, chartboostKeys[0].trim(), chartboostKeys[1].trim() );
					break;
				case AppFloodAdAlert:
					String[] appFloodKeys = adKeys.split(",");
					initializeAppFloodSDK( s_activity, appFloodKeys[0], appFloodKeys[1] );
					break;
				case AdmobBanner:
					initialiseAdmobBannerSDK( adKeys );
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Sets every weight to 0 but keeps each entry's network and Parse object.
	 * updateImpressionToParsefor can therefore still log for a network whose row later turned
	 * inactive.
	 */
	private void resetInitialFrequencies() {
		Set<AdNetwork> keySet = networkMap.keySet();
		for ( AdNetwork key : keySet ) {
			NetworkToBeShown n = networkMap.get(key);
			n.m_freq = 0;
		}		
	}

	/**
	 * Logs an impression only when the game and device rows are loaded and the network has a Parse
	 * object from a Frequency row. The save runs in the background and its outcome is only logged.
	 */
	private void updateImpressionToParsefor(AdNetwork adNetwork) {
		if ( m_gameParseObject != null && m_deviceParseObject != null)
		{
			final NetworkToBeShown networkTobeShown = networkMap.get(adNetwork);
			if ( networkTobeShown == null ) {
				Log.d(TAG, "Network to update not found: " + adNetwork);
			} else if (networkTobeShown.m_AdnetworkParseObject == null) {
				Log.d(TAG, "Parse object for Network to update not found: " + adNetwork);
			} 
			else
			{
				final ParseObject androidGameImpressionsLog = new ParseObject("Impressions");
				androidGameImpressionsLog.put("game", m_gameParseObject);
				androidGameImpressionsLog.put("adNetwork", networkTobeShown.m_AdnetworkParseObject);
				androidGameImpressionsLog.put("device", m_deviceParseObject);
				androidGameImpressionsLog.saveInBackground(new SaveCallback() {
				  public void done(ParseException ex) {
				    if (ex != null) {
				    	Log.d(TAG, "Exception in saving"+ ex.getMessage());
				    } else {
				      Log.d(TAG, "Parse object updated in Impression");
				    }
				  }
				});
			}
		}		
	}

	/**
	 * The advertising id lookup and the Parse finds block, so they run on a new thread. The steps
	 * run in a fixed order: device row, then game row, then a fresh fetch of the game, then the
	 * frequencies. Any exception stops the remaining steps and is only printed.
	 */
	@SuppressLint("NewApi")
	private void getIdThread(final Context c){
		Log.d(TAG, "getIdThread");
         Thread t1= new Thread(new Runnable(){
            public void run(){
            	Log.d(TAG, "getIdThread started");
                // Prepares a message queue on this worker thread for code here that needs one.
                Looper.prepare(); //For Preparing Message Pool for the child Thread
                String device_id = null;
                //Get Google Play service's advertising id
                AdvertisingIdClient.Info adInfo;
                try {
                  adInfo = AdvertisingIdClient.getAdvertisingIdInfo(c);
                  if (adInfo != null) {
                      device_id = adInfo.getId();
                  }
                } catch (IOException e) {
                  //Error connecting to Google Play services, fall back to the Android id
                  device_id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (GooglePlayServicesRepairableException e) {
                } catch ( GooglePlayServicesNotAvailableException e) {
                  Log.e(TAG, "exception: "+e);
                }
                Log.d(TAG, "saving parse current installation in background");
                ParseInstallation.getCurrentInstallation().saveInBackground();
      
				try {
					m_deviceParseObject = getDeviceParseObject(device_id);
					m_gameParseObject = getGameParseObject(c);
					if ( m_gameParseObject != null) {
						m_gameParseObject.fetch();						
						setFrequenciesForGame(m_gameParseObject);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 

            }
        });
        t1.start(); //Starting of the child Thread.

	}
	
	

	/**
	 * Matches both the package name and the installed versionName, so each app version needs its
	 * own Game row. Only the first match is used. With no match it returns null, and the waterfall
	 * stays off.
	 */
	private ParseObject getGameParseObject(Context c) throws PackageManager.NameNotFoundException, ParseException {
		Log.d(TAG, "fetching game object");
		ParseQuery<ParseObject> pQuery = new ParseQuery<ParseObject>("Game");
        String bundle = c.getApplicationInfo().packageName;
        pQuery.whereEqualTo("bundleName", bundle); 
        String versionName = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        pQuery.whereEqualTo("version", versionName);
        
        List<ParseObject> games = pQuery.find();
        if (games != null && games.size() > 0){
        	Log.i(TAG, "Game's config found in Parse for version " + versionName + " :)");
        	return games.get(0);
        } else {
        	Log.e(TAG, "Game's config missing in Parse for version " + versionName + "!");
        	return null;
        }
	}
	

	/**
	 * Finds the Device row by id or creates and saves one synchronously. Two rows with the same id
	 * resolve to the first one returned.
	 */
	private ParseObject getDeviceParseObject(String device_id) throws ParseException{
		Log.d(TAG, "fetching device object with deviceId: "+device_id);
		ParseObject po = null;
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Device");
		query.whereEqualTo("deviceId", device_id);
		List<ParseObject> devices = query.find();
		if(devices !=null && devices.size()>0){
			Log.d(TAG, "fetched device object");
			po =  devices.get(0);
		}else{
			Log.d(TAG, "saving device object");
			po = new ParseObject("Device");
			po.put("deviceId", device_id);
			po.save();
		}
		return po;
	}
	
	/**
	 * Subscribes to a push channel named after the app label, with spaces and underscores removed,
	 * so "My Cool_Game" becomes "MyCoolGame". Errors from the subscription are only printed.
	 */
	public void registerForPush(Context c){
		PackageManager pm = c.getPackageManager();
        ApplicationInfo ai;
        try {
        	ai = pm.getApplicationInfo( c.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "");
	    if(applicationName!=null){
		    final String channel = applicationName.replaceAll(" ", "").replaceAll("_", "");
		    ParsePush.subscribeInBackground(channel, new SaveCallback() {
		        public void done(ParseException e) {
		          if (e != null) {
		            e.printStackTrace();
		          } else {
		        	  Log.i(TAG, "successfully subscribed to the channel " + channel);
		          }
		        }
		      });
	    }else{
	    	Log.w(TAG, "applicationName null, can not register for PUSH");
	    }
	}

}
